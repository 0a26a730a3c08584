/*
 * Drives a launched game through text commands to check the operator-only nation tools. founded
 * gives every test an operator named alice and a nation founded by placing a core at 5,65,5. The
 * tests then look that nation up as "alice's Nation". Each check either reads a reply line through
 * said or reads state directly: Nation fields, the Protection sets, and Tensura skill, race and
 * existence storage. A non-operator, bob, is used to check that the same commands and menu actions
 * are refused and change nothing.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.Protection;
import host.Launcher;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /nation admin, the Admin tab's nation and player tools, and the Tensura editor; operators only. */
class AdminTest {
    /**
     * Matches a substring of any output line, so a check can name just the start of a longer
     * reply.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    private static Launcher founded(Path run) {
        // Runs as a client with no optional mods. Each test gets its own temp run folder, so
        // nations never carry over between tests.
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("op alice");
        host.run("@alice give nation_core");
        // The core's position is where admin_tp later sends players, which is why the last test
        // expects x = 5.
        host.run("@alice place nation_core 5 65 5");
        return host;
    }

    @Test
    void adminCommandsChangeNationsAndNonOperatorsAreRefused(@TempDir Path run) {
        Launcher host = founded(run);
        Nation nation = NationData.get(host.server).byName("alice's Nation");
        // The nation name is quoted because it holds a space and an apostrophe. The reply is
        // checked by prefix, and the field is then read back.
        assertTrue(said(host.run("nation admin treasury \"alice's Nation\" 5000"), "[server] alice's Nation's treasury:"));
        assertEquals(5000, nation.treasury);
        assertTrue(said(host.run("nation admin stat \"alice's Nation\" citizens 3"), "[server] Set. alice's Nation is a"));
        assertEquals(3, nation.citizens);
        // Only the "No refugees came" branch is checked, since a new nation here yields no
        // refugees.
        assertTrue(said(host.run("nation admin refugee alice's Nation"), "[server] No refugees came:"));
        assertTrue(said(host.run("nation admin syncmap"), "Nation land re-sent to the FTB Chunks map."));
        // No AI nation exists in a new world, so the list reply is the empty-case message.
        assertTrue(said(host.run("nation npc list"), "[server] No AI nations yet."));
        ServerPlayer alice = host.player("alice");
        host.run("@alice nation admin visitor");
        assertTrue(Protection.VISITOR.contains(alice.getUUID()));
        host.run("@alice nation admin bypass");
        // Switching to bypass also removes alice from VISITOR, so the two modes are never held
        // together after this order of calls.
        assertTrue(Protection.BYPASS.contains(alice.getUUID()) && !Protection.VISITOR.contains(alice.getUUID()));

        // bob was never opped. Both the command and the admin_money action must leave the treasury
        // at the 5000 set above.
        host.run("@bob nation admin treasury \"alice's Nation\" 5000");
        assertTrue(said(host.run("@bob action admin_money " + nation.id + " 100"), "Only operators can do that."));
        assertEquals(5000, nation.treasury);
    }

    @Test
    void adminTabToolsActOnNationsPlayersAndTensuraData(@TempDir Path run) {
        Launcher host = founded(run);
        Nation nation = NationData.get(host.server).byName("alice's Nation");
        host.run("@carol quit"); // known from the world's playerdata once gone
        ServerPlayer bob = host.player("bob");
        String id = bob.getUUID().toString();
        host.run("@alice nation menu");
        MenuTest.click(host, "Admin");
        MenuTest.click(host, "Players");
        // carol shows in the Players list even though she is offline, so the list must come from
        // saved player data and not from online players only.
        assertTrue(MenuTest.screen(host).contains("carol"));
        MenuTest.click(host, "bob");
        MenuTest.click(host, "Gamemode");
        // A single click of Gamemode takes bob to creative.
        assertEquals(GameType.CREATIVE, bob.gameMode.getGameModeForPlayer());
        bob.setHealth(5);
        MenuTest.click(host, "Heal & feed");
        // Health set to 5 comes back to the full max health after one click.
        assertEquals(bob.getMaxHealth(), bob.getHealth());
        MenuTest.click(host, "Open editor: stats, skills, race, titles");
        assertTrue(MenuTest.screen(host).contains("Edit bob"));
        MenuTest.click(host, "Give"); // the first skill listed: Great Sage
        ResourceLocation sage = ResourceLocation.fromNamespaceAndPath("tensura", "great_sage");
        assertTrue(SkillAPI.getSkillsFrom(bob).getSkill(sage).isPresent());
        // The editor's actions take bob's UUID string first and then a value: a race id, a
        // key=value stat, or a flag name.
        host.run("@alice action admin_e_race " + id + " tensura:goblin");
        assertTrue(RaceAPI.getRaceFrom(bob).getRace().isPresent());
        host.run("@alice action admin_e_stat " + id + " magicule=500");
        assertEquals(500, TensuraStorages.getExistenceFrom(bob).getMagicule());
        host.run("@alice action admin_e_flag " + id + " trueHero");
        assertTrue(TensuraStorages.getExistenceFrom(bob).isTrueHero());
        assertTrue(said(host.run("@alice action admin_p_tensura " + id + " reset"), "Reset everything of bob"));
        // The reset clears both the skill given through the menu and the race set by action.
        assertFalse(SkillAPI.getSkillsFrom(bob).getSkill(sage).isPresent() || RaceAPI.getRaceFrom(bob).getRace().isPresent());

        // Admin actions name the nation by its id, not by its quoted display name.
        host.run("@alice action admin_p_join " + id + " " + nation.id);
        assertTrue(nation.members.containsKey(bob.getUUID()));
        host.run("@alice action admin_money " + nation.id + " 700");
        assertEquals(700, nation.treasury);
        host.run("@alice tp 100 65 100");
        // alice is first moved far away to 100,65,100, so landing at x = 5 shows the teleport went
        // to the core's position.
        host.run("@alice action admin_tp " + nation.id);
        assertEquals(5, host.player("alice").blockPosition().getX());
    }
}
