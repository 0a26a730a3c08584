/*
 * Tests AI nations: neighbours created by command or by the spawn timer, then grown, made to send
 * envoys, peopled and driven to war. Their npcNext timestamps are set to 1 so that the next tick
 * finds them due. Each test starts with alice's nation at 8, 65, 8, because AI nations appear only
 * near player nations. The Config values set before ticking raise chances to 100 and cut delays to
 * zero, so the outcomes are fixed. AI messages reach alice as lines marked ✉ for envoys or ⚔ for
 * war.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AI nations: spawning by command and timer, list, rebuild, remove, growth, envoys, offers, citizens, war, fall. */
class NpcTest {
    private static void has(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing <" + line + "> in " + out);
    }

    private static void starts(List<String> out, String prefix) {
        assertTrue(out.stream().anyMatch(l -> l.startsWith(prefix)), () -> "no line starting <" + prefix + "> in " + out);
    }

    private static Launcher founded(Path run, Dist dist) {
        Launcher host = new Launcher(dist, run, Set.of()).start();
        // Checked before founding: with no player nation there is nowhere to put a neighbour.
        has(host.run("nation npc spawn"), "[server] Found a nation first: neighbours appear near player nations.");
        host.run("@alice tp 8 65 10");
        host.run("@alice give tensura_nations:nation_core");
        host.run("@alice place tensura_nations:nation_core 8 65 8");
        return host;
    }

    /**
     * The first record with the npc flag set; each test creates at most one.
     */
    private static Nation npc(Launcher host) {
        return NationData.get(host.server).all().stream().filter(n -> n.npc).findFirst().orElseThrow();
    }

    @Test
    void spawnListRebuildRemove(@TempDir Path run) {
        Launcher host = founded(run, Dist.CLIENT);
        // bob is not an operator, so the command parser rejects the npc subcommand for him.
        has(host.run("@bob nation npc list"), "[bob] Incorrect argument for command");
        List<String> out = host.run("nation npc spawn peaceful");
        starts(out, "[server] <<Voice of the World>> Notice. A new settlement, ");
        has(out, "[server] A neighbour was founded.");
        Nation n = npc(host);
        // 49 chunks make a 7x7 square.
        assertEquals(49, n.chunks.size());
        assertEquals(TensuraNations.NATION_CORE.get(), host.server.overworld().getBlockState(n.core).getBlock());
        assertEquals(1, n.vaults.size());
        var lvl = host.server.overworld();
        // A guard post stands three blocks west of the core.
        assertEquals(TensuraNations.GUARD_POST.get(), lvl.getBlockState(n.core.offset(-3, 0, 0)).getBlock());
        // The farm is searched for in a box north of the core, from 6 to 30 blocks out.
        assertTrue(net.minecraft.core.BlockPos.betweenClosedStream(n.core.offset(-12, -3, -30), n.core.offset(12, 6, -6))
                .anyMatch(p -> lvl.getBlockState(p).getBlock() == TensuraNations.CORES.get("farm").get()), "farm built");
        // The expected list line, built from the record's own name and core position.
        String line = n.name + " (peaceful, Settlement 0/9): 3 citizens, 800 EP, 49 chunks, core "
                + n.core.getX() + " " + n.core.getY() + " " + n.core.getZ();
        has(host.run("nation npc list"), "[server] " + line);
        host.run("op alice");
        // alice, once an operator, gets the same line through the menu action.
        has(host.run("@alice action admin_npc_list"), "[alice] " + line);
        has(host.run("nation npc rebuild"), "[server] Rebuilt 1 AI nation(s).");
        has(host.run("@alice action admin_npc_remove"),
                "[alice] Removed 1 AI nation(s). Their buildings stay standing; break them by hand.");
        has(host.run("nation npc list"), "[server] No AI nations yet.");
    }

    @Test
    void timerSpawnsGrowsSendsEnvoysAnswersAndPeoplesItsLand(@TempDir Path run, @TempDir Path dedicated) {
        // On a dedicated server the timer stays off (singlePlayerOnly).
        Launcher host = founded(dedicated, Dist.DEDICATED_SERVER);
        Config.NPC_FIRST_DELAY_MINUTES.set(0);
        Config.NPC_SPAWN_CHANCE.set(100);
        // On a dedicated server no settlement appears, even with zero delay and a chance of 100.
        assertTrue(host.run("tick 200").stream().noneMatch(l -> l.contains("A new settlement")));
        host.run("stop");
        host = founded(run, Dist.CLIENT);
        Config.NPC_FIRST_DELAY_MINUTES.set(0);
        Config.NPC_SPAWN_CHANCE.set(100);
        Config.NPC_STEPS_PER_LEVEL.set(1);
        Config.NPC_GROW_CHANCE.set(100);
        starts(host.run("tick 200"), "[server] <<Voice of the World>> Notice. A new settlement, ");
        Nation n = npc(host), alice = NationData.get(host.server).byName("alice's Nation");
        // A value of 1 lies far in the past, so growth and the envoy are both due on the next
        // pass.
        n.npcNextGrow = 1;
        n.npcNextEnvoy = 1;
        // A vassal offer from alice, dated 1, is answered on the same pass.
        n.vassalOffers.put(alice.id, 1L);
        List<String> out = host.run("tick 200");
        // With one step per level and a grow chance of 100, one pass lifts the level to 1 and
        // citizens to 10.
        assertEquals(1, n.level);
        assertEquals(10, n.citizens);
        assertTrue(n.chunks.size() > 49);
        starts(out, "[alice] ✉ " + n.name + ": " + (n.npcStyle.equals("warlike") ? "We have seen your banners."
                : "Greetings, neighbours."));
        has(out, "[alice] ✉ " + n.name + ": We kneel to nobody. Earn it in battle.");
        // Citizens come only while a player is within 128 blocks of the core.
        assertTrue(n.roster.isEmpty());
        // Four blocks south of the core, well within 128.
        host.run("@alice tp " + n.core.getX() + " 65 " + (n.core.getZ() + 4));
        host.run("tick 200");
        // Two citizens join the roster on this pass.
        assertEquals(2, n.roster.size());
        Citizen c = n.roster.values().iterator().next();
        Entity mob = host.server.overworld().getEntity(c.id);
        // The mob's owner is the nation's ruler.
        assertEquals(n.ruler(), ((io.github.manasmods.tensura.entity.template.subclass.ISubordinate) mob).getOwnerUUID());
        // Neither naming nor taming takes.
        has(host.run("@bob name #" + mob.getId() + " Steve"), "[host] #" + mob.getId() + " can't be named");
        has(host.run("@bob tame #" + mob.getId()), "[host] #" + mob.getId() + " can't be tamed");
    }

    @Test
    void warlikeNeighbourDeclaresRaidsRefusesPeaceAndFalls(@TempDir Path run) {
        Launcher host = founded(run, Dist.CLIENT);
        // These settings let the second growth pass reach Town and declare war, and let the war
        // begin at once, with no warning hours and an empty weekend-day list.
        Config.NPC_STEPS_PER_LEVEL.set(1);
        Config.NPC_GROW_CHANCE.set(100);
        Config.NPC_LEAD_LEVELS.set(2);
        Config.NPC_PEACE_MINUTES.set(0);
        Config.NPC_WAR_STANDING.set(1);
        Config.WAR_BAND_MIN.set(0.0);
        Config.WAR_WARNING_HOURS.set(0);
        Config.WAR_WEEKEND_DAYS.set(List.of());
        host.run("nation npc spawn warlike");
        Nation n = npc(host), alice = NationData.get(host.server).byName("alice's Nation");
        List<String> out = null;
        for (int i = 0; i < 2; i++) { // two levels, to Town, which may declare war; first contact, then the declaration
            n.npcNextGrow = 1;
            n.npcNextEnvoy = 1;
            out = host.run("tick 200");
        }
        has(out, "[alice] ✉ " + n.name + ": Your patience has run out, and so has ours. Prepare for war.");
        // The live war is fetched after the declaration so its fields can be set directly.
        War w = NationData.get(host.server).liveWarBetween(n.id, alice.id);
        out = host.run("tick 200");
        // The next pass brings a raid scored +22 for the AI side.
        has(out, "[alice] ⚔ " + n.name + "'s warriors strike at your borders (+22 for them).");
        // alice's peace offer is refused while the AI leads, and the offer is cleared.
        w.peaceFrom = alice.id;
        has(host.run("tick 200"), "[alice] ✉ " + n.name + ": We are winning. There will be no peace.");
        assertNull(w.peaceFrom);
        // Alice wins clearly: the AI nation falls and its treasury goes to her.
        w.addScore(alice.id, 200);
        // The sum of both treasuries, all of which should end up with alice.
        long before = alice.treasury + n.treasury;
        host.run("op alice");
        // Ending the war as admin settles it on the score.
        out = host.run("@alice action admin_war_end " + w.id);
        starts(out, "[server] <<Voice of the World>> Notice. alice's Nation has destroyed " + n.name + ".");
        assertNull(NationData.get(host.server).byName(n.name));
        assertEquals(before, alice.treasury);
    }
}
