/*
 * Founds a nation through the dedicated-server Launcher's text commands, places an Expedition
 * Board and tames one goblin as its only citizen, then sends that citizen out with the board's
 * exp_send action. The first test follows a Grassland Patrol party from departure to its timed
 * return. The second test walks through the refusals: an area the nation isn't ready for, an empty
 * party, a second party while one is out, and a recall at peace. Both tests read the Nation object
 * directly, so its roster and expeditions list show each action's effect as soon as the command
 * returns.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A party leaves from the Expedition Board, comes back on the timer, and the refusals on the way. */
class ExpeditionsTest {
    /**
     * The board's block position packed with BlockPos.asLong and written as a decimal string;
     * exp_send names the board this way, so it has to match the placement at 3 65 3 in
     * nationWithCitizen.
     */
    static final String BOARD = Long.toString(new BlockPos(3, 65, 3).asLong());

    /**
     * Matches a substring of any output line, so the expected text can be just part of a longer
     * message.
     */
    private static boolean said(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /** A nation with a board and one tamed goblin citizen; returns the nation. */
    static Nation nationWithCitizen(Launcher host) {
        host.run("@alice give nation_core");
        host.run("@alice place nation_core 8 65 8");
        host.run("@alice give expedition_board");
        assertTrue(said(host.run("@alice place expedition_board 3 65 3"), "Expedition Board placed"));
        // The fourth space-separated word of spawn's first output line is kept as the handle that
        // tame takes.
        String goblin = host.run("spawn tensura:goblin 5 65 5").get(0).split(" ")[3];
        host.tick(41);
        host.run("@alice tame " + goblin);
        // Only alice has placed a core, so the first nation in all() is hers.
        Nation nation = NationData.get(host.server).all().iterator().next();
        assertEquals(1, nation.roster.size());
        return nation;
    }

    @Test
    void partyLeavesAndReturnsOnTheTimer(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        Nation nation = nationWithCitizen(host);
        String citizen = nation.roster.keySet().iterator().next().toString();
        // The quoted argument is pipe-separated, with the area id first and the party's citizen
        // ids in the last field.
        assertTrue(said(host.run("@alice action exp_send " + BOARD + " \"grassland_patrol|0|" + citizen + "\""),
                "1 citizen set out for Grassland Patrol. Back in 20 minutes."));
        host.tick(20);
        // One second after leaving, the citizen's record points at its expedition.
        assertTrue(nation.roster.get(nation.roster.keySet().iterator().next()).expedition != null);
        // 20 × 60 × 20 = 24,000 ticks, which is 20 minutes at 20 ticks a second, matching "Back in
        // 20 minutes".
        host.tick(20 * 60 * 20);
        assertTrue(said(host.drain(), "The party from Grassland Patrol returned"));
        assertTrue(nation.expeditions.isEmpty());
    }

    @Test
    void sendingIsRefusedOutsideTheRules(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        Nation nation = nationWithCitizen(host);
        String citizen = nation.roster.keySet().iterator().next().toString();
        assertTrue(said(host.run("@alice action exp_send " + BOARD + " \"dragon_lands|0|" + citizen + "\""),
                "Your nation isn't ready for Dragon Lands yet."));
        // The citizen field is empty here, so the party has no members.
        assertTrue(said(host.run("@alice action exp_send " + BOARD + " \"grassland_patrol|0|\""), "Pick 1 to 5"));
        // This send succeeds, so the next one runs into the limit of one expedition at a time.
        host.run("@alice action exp_send " + BOARD + " \"grassland_patrol|0|" + citizen + "\"");
        assertTrue(said(host.run("@alice action exp_send " + BOARD + " \"forest_of_jura|0|" + citizen + "\""),
                "Your nation can only have 1 expedition out at once."));
        String party = nation.expeditions.get(0).id.toString();
        assertTrue(said(host.run("@alice action exp_recall " + party),
                "Parties can only be called back while your nation is at war."));
        // After moving away from the board, another send leaves the expedition count at one.
        host.run("@alice tp 60 65 60");
        host.run("@alice action exp_send " + BOARD + " \"grassland_patrol|0|" + citizen + "\"");
        assertEquals(1, nation.expeditions.size());
    }
}
