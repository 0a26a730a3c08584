/*
 * Runs the real client screen through the Launcher's screen, click, type and key commands to check
 * the Nation screen from start to finish. click reads the dump of drawn strings and waits until a
 * label stops moving before clicking it. The test opens every tab and checks for text it should
 * draw, then uses the Settings, Members, Nations and Guide controls and reads their results from
 * both the screen and NationData. It finishes with the periodic menu sync, stopping it by closing
 * the screen, bob's view without the operator entry, and opening the screen with a key.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Nation screen draws every tab from the menu sync, and its buttons act on the server. */
class MenuTest {
    /**
     * Matches a screen-dump line made of two spaces, "(x,y)", two tokens without spaces, and then
     * the drawn text, which is captured in group 3.
     */
    private static final Pattern AT = Pattern.compile("^ {2}\\((\\d+),(\\d+)\\) \\S+ \\S+ (.*)$");

    /** Clicks the first drawn string that reads exactly {@code text}, once the slide-in animations let it rest. */
    static void click(Launcher host, String text) {
        String last = null;
        for (int i = 0; i < 20; i++) {
            String at = null;
            for (String line : host.run("screen")) {
                Matcher m = AT.matcher(line);
                // at == null keeps the first matching line, so later duplicates don't change the
                // target.
                if (at == null && m.matches() && m.group(3).equals(text))
                    at = (Integer.parseInt(m.group(1)) + 3) + " " + (Integer.parseInt(m.group(2)) + 3);
            }
            if (at != null && at.equals(last)) {
                host.run("click " + at);
                return;
            }
            last = at;
            try { Thread.sleep(60); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("nothing draws " + text);
    }

    static String screen(Launcher host) {
        return String.join("\n", host.run("screen"));
    }

    private static boolean synced(List<String> out, String name) {
        // Only a sync line for that player counts. Its prefix is "[name sync] menu".
        return out.stream().anyMatch(l -> l.startsWith("[" + name + " sync] menu"));
    }

    @Test
    void everyTabDrawsAndButtonsActThroughTheRefreshedSync(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("op alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 5 65 5");
        host.run("@bob nation");
        assertTrue(synced(host.run("@alice nation menu"), "alice"));
        // Each pair is a tab label followed by text that must appear on screen once that tab is
        // open.
        String[][] tabs = {{"Members", "alice (you)"}, {"Citizens", "0 citizens"}, {"Party", "Citizens following you"},
            {"Jobs", "No workstations yet"}, {"Land", "Your land"}, {"Treasury", "Vaults: 0"},
            {"Nations", "alice's Nation"}, {"Season", "Season 1"}, {"Titles", "Ruler of alice's Nation"},
            {"Settings", "Disband nation"}, {"Guide", "Founding a nation"}, {"Admin", "Go to core"},
            {"Overview", "you are Ruler"}};
        for (String[] tab : tabs) {
            click(host, tab[0]);
            assertTrue(screen(host).contains(tab[1]), tab[0]);
        }

        click(host, "Settings");
        click(host, "New name");
        host.run("type Avalon");
        click(host, "Rename");
        Nation nation = NationData.get(host.server).byName("Avalon");
        assertTrue(nation != null && screen(host).contains("✦ Avalon ✦"));
        click(host, "Can't use anything");
        // Clicking the current visitor setting turns on door use for visitors in the nation data.
        assertTrue(nation.visitorsUseDoors);
        assertTrue(screen(host).contains("Visitors can now use doors, gates, buttons and levers."));

        click(host, "Members");
        click(host, "Player name");
        host.run("type bob");
        click(host, "Send invite");
        assertTrue(screen(host).contains("Invited bob."));

        click(host, "Nations");
        click(host, "i");
        assertTrue(screen(host).contains("Ruler: alice"));
        click(host, "Close");
        // Close hides the details panel that the "i" button opened.
        assertFalse(screen(host).contains("Ruler: alice"));
        click(host, "Guide");
        click(host, "Circle blueprints");
        assertTrue(screen(host).contains("Revival Focus"));

        // Refreshed every 40 ticks while open; closing stops it. The Admin tab is for operators only.
        assertTrue(synced(host.run("tick 40"), "alice"));
        host.run("close");
        assertFalse(synced(host.run("tick 80"), "alice"));
        // Bob isn't an operator, and his menu output has no " op," entry.
        assertTrue(host.run("@bob nation menu").stream().noneMatch(l -> l.contains(" op,")));
        host.run("key p");
        assertTrue(screen(host).startsWith("[screen] NationScreen"));
    }
}
