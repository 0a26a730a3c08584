/*
 * Tests the revival and teleport circles, the Ancient Circle and Waystones destinations by driving
 * a launched client with text commands. place gives an item and places it. circle sets a focus
 * plus the four pattern blocks around it. spawnTamed spawns a goblin and tames it by its printed
 * reference. Most checks match reply text through said, or read the Nation's circles, fallen,
 * roster and gateAccess fields, or check player positions and inventory counts. Teleports are
 * requested by gate_go actions that name the source focus as a packed BlockPos long and the
 * destination as a short tagged string.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.server.AncientService;
import host.Launcher;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Revival and teleport circles, the Ancient Circle and Waystones destinations. */
class CirclesTest {
    private static boolean said(List<String> out, String text) {
        // Matches a substring of any line, so only part of a reply needs to be named.
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** The player is given the item and places it. */
    private static List<String> place(Launcher host, String who, String item, String at) {
        host.run("@" + who + " give " + item);
        // The reply lines from placing are returned so a refusal or confirmation can be checked.
        return host.run("@" + who + " place " + item + " " + at);
    }

    /** A focus at (x, 65, z) with the shipped pattern's blocks built around it. */
    private static void circle(Launcher host, String who, String kind, int x, int z) {
        place(host, who, kind + "_focus", x + " 65 " + z);
        boolean revival = kind.equals("revival");
        // Revival cells are the four diagonals next to the focus, and teleport cells sit two
        // blocks out on each axis. A focus at (5,-5) therefore gets lodestones at (4,-6), (6,-6),
        // (4,-4) and (6,-4).
        int[][] cells = revival ? new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}} : new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] c : cells)
            place(host, who, revival ? "lodestone" : "stone_bricks", (x + c[0]) + " 65 " + (z + c[1]));
    }

    private static Nation nation(Launcher host, String who) {
        // Looks the nation up by the player's UUID, so the player must already belong to one.
        return NationData.get(host.server).of(host.player(who).getUUID());
    }

    private static String spawnTamed(Launcher host, String who, int x, int z) {
        String out = host.run("spawn tensura:goblin " + x + " 65 " + z).get(0);
        // The entity reference runs from '#' to the next space on the spawn reply's first line.
        String ref = out.substring(out.indexOf('#')).split(" ")[0];
        // Waits 40 ticks between spawning and taming.
        host.run("tick 40");
        host.run("@" + who + " tame " + ref);
        return ref;
    }

    @Test
    void focusNeedsNationLandAndRoomAndIsPackedOrForgotten(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        // bob has no nation, so the focus is refused before any land check.
        assertTrue(said(place(host, "bob", "teleport_focus", "5 65 5"), "Found or join a nation before building a Teleportation Circle."));
        place(host, "alice", "nation_core", "0 65 0");
        // 100,65,100 lies outside the land of the core at 0,0.
        assertTrue(said(place(host, "alice", "revival_focus", "100 65 100"), "has to be built inside your nation's land."));
        List<String> out = host.run("@alice place revival_focus 5 65 -5"); // the one refused above
        assertTrue(said(out, "The focus is set.") && said(out, "[alice sync] ghost"));
        // The count of 4 matches the four lodestones that circle() would add.
        assertTrue(said(host.run("@alice use 5 65 -5"), "The Revival Circle isn't finished: 4 blocks to go."));
        host.run("@alice sneak on");
        // A sneaking use packs the focus: the item goes back to the inventory and the nation's
        // circle list empties.
        assertTrue(said(host.run("@alice use 5 65 -5"), "Packed up the focus."));
        ServerPlayer alice = host.player("alice");
        assertEquals(1, alice.getInventory().countItem(TensuraNations.REVIVAL_FOCUS_ITEM.get()));
        assertTrue(nation(host, "alice").circles.isEmpty());
        host.run("@alice sneak off");
        host.run("@alice place revival_focus 5 65 -5");
        // The first revival focus at 5,65,-5 fills the limit of one, so a second one is refused.
        assertTrue(said(place(host, "alice", "revival_focus", "-5 65 5"), "A nation can have 1 Revival Circle, and yours already has one."));
        place(host, "alice", "teleport_focus", "5 65 5");
        assertEquals(2, nation(host, "alice").circles.size());
        host.run("@alice break 5 65 5");
        // Breaking the teleport focus removes its entry, leaving only the revival circle.
        assertEquals(1, nation(host, "alice").circles.size());
    }

    @Test
    void fallenCitizenIsRevivedForAnOfferingReturnedOnAbort(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        place(host, "alice", "nation_core", "0 65 0");
        circle(host, "alice", "revival", 5, -5);
        // Two tamed goblins are killed, so the nation has two fallen entries, in kill order.
        host.run("kill " + spawnTamed(host, "alice", 2, 2));
        host.run("kill " + spawnTamed(host, "alice", 3, 3));
        Nation nation = nation(host, "alice");
        UUID first = nation.fallen.get(0).id(), second = nation.fallen.get(1).id();
        List<String> menu = host.run("@alice use 5 65 -5");
        assertTrue(said(menu, "[alice sync] menu"));
        // The trailing 0 picks the tier, whose cost is 4 crystals. Without them the revival is
        // refused.
        assertTrue(said(host.run("@alice action revive " + first + " 0"), "The Basic needs 4 × Medium Quality Magic Crystal."));
        // Eight crystals are given, enough for two revivals at 4 each.
        host.run("@alice give tensura:medium_quality_magic_crystal 8");
        host.run("@alice tp 40 65 40");
        assertTrue(said(host.run("@alice action revive " + first + " 0"), "Stand at a finished Revival Circle to revive a citizen."));
        // Standing at 5,65,-3, inside the finished circle, the same request now starts.
        host.run("@alice tp 5 65 -3");
        assertTrue(said(host.run("@alice action revive " + first + " 0"), "reaches for Goblin's soul"));
        List<String> end = host.run("tick 100");
        // The outcome is random, so each branch is checked: success moves the goblin to the
        // roster, and failure leaves it marked noRevive.
        if (said(end, "has returned from death! It lost")) {
            assertEquals(1, nation.roster.size());
            assertTrue(nation.fallen.stream().noneMatch(f -> f.id().equals(first)));
        } else {
            assertTrue(said(end, "came back corrupted!") || said(end, "soul has passed on"));
            assertTrue(nation.fallen.stream().filter(f -> f.id().equals(first)).allMatch(Citizen.Fallen::noRevive));
        }
        ServerPlayer alice = host.player("alice");
        host.run("@alice action revive " + second + " 0");
        // The second revival takes the remaining 4, since 8 - 4 - 4 = 0.
        assertEquals(0, alice.getInventory().countItem(TensuraItems.MEDIUM_QUALITY_MAGIC_CRYSTAL));
        host.run("stop");
        // Stopping the server during the second revival returns just its 4 crystals.
        assertEquals(4, alice.getInventory().countItem(TensuraItems.MEDIUM_QUALITY_MAGIC_CRYSTAL));
    }

    @Test
    void gateTakesTheGroupAndOtherNationsOnlyWhenAllowed(@TempDir Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        place(host, "alice", "nation_core", "0 65 0");
        circle(host, "alice", "teleport", 5, 5);
        circle(host, "alice", "teleport", -10, -10);
        place(host, "bob", "nation_core", "200 65 200");
        circle(host, "bob", "teleport", 205, 205);
        Nation a = nation(host, "alice"), b = nation(host, "bob");
        // Sources and destinations are packed with BlockPos.asLong. A circle destination is
        // written as c|nationId|packedPos.
        long here = BlockPos.asLong(5, 65, 5), there = BlockPos.asLong(-10, 65, -10);
        String go = "@alice action gate_go " + here + " c|" + a.id + "|" + there;
        host.run("@alice tp 20 65 20");
        // The player must stand inside the source circle, so the request from 20,65,20 is refused.
        assertTrue(said(host.run(go), "Step inside the circle first."));
        host.run("@alice tp 6 65 6");
        spawnTamed(host, "alice", 4, 6);
        assertTrue(said(host.run("@alice use 5 65 5"), "[alice sync] gate"));
        host.run(go);
        // The goblin tamed next to the circle travels with alice and counts as "1 other".
        assertTrue(said(host.run("tick 60"), "Arrived at Circle 2 with 1 other."));
        ServerPlayer alice = host.player("alice");
        // alice stood at offset (+1,+1) from the focus at (5,5), so she arrives at -10 + 1 = -9 on
        // both axes.
        assertEquals(-9.0, alice.getX(), 0.01);
        assertEquals(-9.0, alice.getZ(), 0.01);
        // A return from the arrival circle right away is refused while it settles.
        assertTrue(said(host.run("@alice action gate_go " + there + " c|" + a.id + "|" + here), "The circle is still settling."));
        assertTrue(said(host.run("@alice action gate_rename " + there + " Home"), "This circle is now called Home."));
        // Only Circle 2, now Home, is made public. bob's request below still targets Circle 1.
        assertTrue(said(host.run("@alice action gate_public " + there), "Home is open to everyone"));

        String bobGo = "@bob action gate_go " + BlockPos.asLong(205, 65, 205) + " c|" + a.id + "|" + here;
        host.run("@bob tp 205 65 206");
        assertTrue(said(host.run(bobGo), "alice's Nation no longer lets you teleport in."));
        assertTrue(said(host.run("@alice action gate_allow \"bob's Nation\""), "[bob] alice's Nation opened their Teleportation Circles to you."));
        host.run("@alice quit");
        // With alice gone, the allowance alone is not enough: someone of her nation must be
        // online.
        assertTrue(said(host.run(bobGo), "No one from alice's Nation is online"));
        // war_ally_offline lets bob's nation in with no one of alice's nation online, and the next
        // trip goes through after she quits again.
        assertTrue(said(host.run("@alice action war_ally_offline " + b.id), "can now visit even while none of you is online."));
        host.run("@alice quit");
        host.run(bobGo);
        assertTrue(said(host.run("tick 60"), "[bob] Arrived at Circle 1."));
        // bob stood one block off in z from his focus at 205, so he arrives at 5 + 1 = 6.
        assertEquals(6.0, host.player("bob").getZ(), 0.01); // kept its offset from the focus
        assertTrue(said(host.run("@alice action gate_revoke " + b.id), "bob's Nation can't teleport to your circles anymore."));
        // Revoking the allowance leaves the nation's gate access list empty.
        assertTrue(a.gateAccess.isEmpty());
    }

    @Test
    void ancientCircleTicketAndWaystones(@TempDir Path run) {
        // The "waystones" entry is passed to the launcher so a waystone can be made and offered as
        // a destination.
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of("waystones")).start();
        // Other players than above: teleport cooldowns are kept in memory, per player, for the JVM.
        place(host, "carol", "nation_core", "200 65 200");
        circle(host, "carol", "teleport", 205, 205);
        host.run("@carol waystone Riverside 300 65 300");
        host.run("@carol tp 205 65 206");
        host.run("@carol use 205 65 205");
        // Using her circle lists the activated waystone on the screen.
        assertTrue(said(host.run("screen"), "Riverside"));
        UUID stone = net.blay09.mods.waystones.api.WaystonesAPI.getActivatedWaystones(host.player("carol")).get(0).getWaystoneUid();
        // A waystone destination is written as w|uuid, with the uuid taken from carol's activated
        // list.
        host.run("@carol action gate_go " + BlockPos.asLong(205, 65, 205) + " w|" + stone);
        host.run("tick 60");
        // She lands at 300.5, 299.5, the centres of blocks 300 and 299, beside the stone at
        // 300,300.
        assertEquals(300.5, host.player("carol").getX(), 0.01);
        assertEquals(299.5, host.player("carol").getZ(), 0.01);

        place(host, "dora", "nation_core", "0 65 0");
        circle(host, "dora", "teleport", 5, 5);
        // The Ancient Circle at 60,60 is placed outside dora's land.
        place(host, "dora", "ancient_circle", "60 65 60");
        host.run("@dora tp 60 66 61");
        assertTrue(said(host.run("@dora use 60 65 60"), "[dora sync] gate"));
        long here = BlockPos.asLong(5, 65, 5);
        host.run("@dora action gate_go " + BlockPos.asLong(60, 65, 60) + " c|" + nation(host, "dora").id + "|" + here);
        assertTrue(said(host.run("tick 60"), "Arrived at Circle 1. Step into any of your teleportation circles"));
        ServerPlayer dora = host.player("dora");
        // She lands at 5.5 in x, so no offset was kept from the Ancient Circle she left.
        assertEquals(5.5, dora.getX(), 0.01);
        // The trip leaves a ticket that names where she came from.
        assertNotNull(AncientService.ticketPos(dora));
        // a|r from her own circle spends the ticket and returns her to the Ancient Circle at 60.5,
        // after which the ticket is null.
        host.run("@dora action gate_go " + here + " a|r");
        assertTrue(said(host.run("tick 60"), "You are back at the Ancient Circle. The ticket is spent."));
        assertEquals(60.5, dora.getX(), 0.01);
        assertNull(AncientService.ticketPos(dora));
    }
}
