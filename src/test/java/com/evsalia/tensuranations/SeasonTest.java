/*
 * Boots a Launcher per test in its own temporary run folder, types command lines into it, and
 * checks the printed replies, the scoreboard and the files written. Titles are checked as a
 * scoreboard team prefix that is dropped when the player quits, and custom titles as something an
 * op must grant first. Seasons are checked through the countdown warning, the end that only an op
 * can trigger, the claim lock and archive file that follow, the single-player rollover into Season
 * 2, and the salt written into an exported ruin.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Titles on the team prefix, and seasons: warnings, the end, the next season. */
class SeasonTest {
    /**
     * True when any printed line contains the text, so a reply that carries extra lines or a
     * prefix around the expected one still matches.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void titlesShowAsTheTeamPrefix(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice nation tag ALP");
        assertTrue(host.run("@alice nation title role").contains("[alice] Title updated."));
        // Forty ticks let the server apply the new title to the team before the scoreboard is
        // read.
        host.tick(40);
        PlayerTeam team = host.server.getScoreboard().getPlayersTeam("alice");
        // The second argument of assertTrue is the failure message, so a wrong prefix is shown in
        // the report.
        assertTrue(team.getName().startsWith("tn_"));
        assertTrue(team.getPlayerPrefix().getString().startsWith("[ALP] "), team.getPlayerPrefix().getString());
        // alice was never granted this custom title, so choosing it is refused.
        assertTrue(said(host.run("@alice action title custom:Hero"), "You can't use that title."));
        host.run("@alice quit");
        // Quitting removes alice from the team, so the lookup returns null.
        assertNull(host.server.getScoreboard().getPlayersTeam("alice"));
    }

    @Test
    void titleCommandTakesAColouredCustomTitle(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("op alice");
        // An op grants bob the coloured title; bob then picks it by custom_ followed by the same
        // &-coded text.
        host.run("@alice action admin_p_title_add " + host.player("bob").getUUID() + " &bStormcaller");
        assertTrue(host.run("@bob nation title custom_&bStormcaller").contains("[bob] Title updated."));
    }

    @Test
    void seasonWarnsAtTheNearestMarkEndsAndIsArchived(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("op alice");
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        assertTrue(said(host.run("@alice season"), "Season 1 - "));
        // After endin 3, one 1200-tick batch is enough for a warning, and the expected text names
        // 7 days.
        host.run("@alice season endin 3");
        List<String> out = host.run("tick 1200");
        assertTrue(said(out, "Season 1 ends in 7 days."), out.toString());
        // bob is not an op, so his end confirm prints no line containing has ended.
        assertEquals(0, host.run("@bob season end confirm").stream().filter(l -> l.contains("has ended")).count());
        host.run("@alice season end confirm");
        // The treasury is filled so that a refused claim can only come from the ended season, not
        // from a lack of funds.
        host.run("nation admin treasury \"alice's Nation\" 100000");
        assertTrue(said(host.run("@alice action claim_many \"2,0\""), "[alice] The season has ended. Claiming opens again"));
        // Ending Season 1 writes season_1.json under tensura_nations/season_results in the run
        // folder.
        assertTrue(Files.exists(run.resolve("tensura_nations/season_results/season_1.json")));
    }

    @Test
    void singlePlayerSeasonEndsIntoTheNext(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("op alice");
        // In single player, ending the season rolls straight into Season 2.
        assertTrue(said(host.run("@alice season end confirm"), "[server] Season 1 has ended."));
        assertTrue(said(host.run("@alice season"), "Season 2 - "));
    }

    @Test
    void ruinIsExportedWithAValidSalt(@TempDir Path run) throws java.io.IOException {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        host.run("op alice");
        host.run("@alice give stone_bricks 2");
        host.run("@alice place stone_bricks 1 65 1");
        host.run("@alice place stone_bricks 2 65 1");
        // The box from 0 64 0 to 4 68 4 holds the two bricks placed above, and is saved as the
        // ruin castle.
        assertTrue(said(host.run("@alice season ruin save castle 0 64 0 4 68 4"), "Saved ruin 'castle'"));
        assertTrue(said(host.run("@alice season ruin list"), "1 ruin(s): castle"));
        Path set = run.resolve("tensura_nations/ruin_export/data/tensura_nations/worldgen/structure_set/winner_castle.json");
        // The structure set for castle is read back with Gson, and its placement salt must be
        // strictly positive.
        long salt = com.google.gson.JsonParser.parseString(Files.readString(set)).getAsJsonObject()
                .getAsJsonObject("placement").get("salt").getAsLong();
        assertTrue(salt > 0, "salt " + salt);
    }
}
