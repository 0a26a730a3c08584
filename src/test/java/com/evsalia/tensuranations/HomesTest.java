/*
 * Builds plank rooms with beds straight into the overworld and checks what the nation counts as a
 * home. The first test covers three rooms: one with an oak door, one with a Threshold Veil, and
 * one with no opening at all. It forces the timed home scan, then moves citizens between beds and
 * homes with sethome, and rescans after knocking a hole in a roof. The second test covers
 * refugees: arrivals refused when there are no free beds, arrivals from the admin command, from
 * the per-minute roll and from the operator action, and acceptance, sending away and giving up.
 * Shared helpers such as found, spawn, mob and said come from CitizensTest.
 */
package com.evsalia.tensuranations;

import static com.evsalia.tensuranations.CitizensTest.found;
import static com.evsalia.tensuranations.CitizensTest.mob;
import static com.evsalia.tensuranations.CitizensTest.said;
import static com.evsalia.tensuranations.CitizensTest.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.block.ThresholdVeilBlock;
import com.evsalia.tensuranations.data.Nation;
import host.Launcher;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes and refugees, through the launcher. */
class HomesTest {
    /** A 4x3x2 room of planks at x0..x0+5, z0..z0+4 with a bed; returns the bed's head. */
    static BlockPos room(ServerLevel level, int x0, int z0, BlockState door) {
        // The walls sit on the outer rows and the roof is at y=67. This leaves an empty interior
        // of x0+1..x0+4, z0+1..z0+3, y 65..66, which is the 4×3×2 space. No floor is placed, so
        // the room stands on whatever ground is already below y=65.
        for (int x = x0; x <= x0 + 5; x++) for (int y = 65; y <= 67; y++) for (int z = z0; z <= z0 + 4; z++)
            if (y == 67 || x == x0 || x == x0 + 5 || z == z0 || z == z0 + 4)
                level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // The opening is in the z0 wall at x0+2, two blocks high. A door block gets its lower half
        // at y=65 and its upper half at y=66. Any other state, such as the veil or planks, is
        // placed unchanged in both spots, and planks close the gap completely.
        for (int y = 65; y <= 66; y++) level.setBlock(new BlockPos(x0 + 2, y, z0), !door.hasProperty(DoorBlock.HALF) ? door
                : door.setValue(DoorBlock.HALF, y == 65 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER), 3);
        // FACING south with the foot at z0+2 and the head at z0+3, so the head lies one block
        // south (+z) of the foot inside the room.
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        level.setBlock(new BlockPos(x0 + 2, 65, z0 + 2), bed, 3);
        level.setBlock(new BlockPos(x0 + 2, 65, z0 + 3), bed.setValue(BedBlock.PART, BedPart.HEAD), 3);
        return new BlockPos(x0 + 2, 65, z0 + 3);
    }

    @Test
    void closedRoomsWithBedsBecomeHomes(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        Nation nation = found(host);
        ServerLevel level = host.server.overworld();
        String goblin = spawn(host, "tensura:goblin", 2, 2), bear = spawn(host, "tensura:horned_bear", 4, 2);
        host.tick(45);
        host.run("@alice tame " + goblin);
        host.run("@alice tame " + bear);
        BlockPos doorBed = room(level, 9, 9, Blocks.OAK_DOOR.defaultBlockState());
        BlockPos veilBed = room(level, -14, 9, TensuraNations.THRESHOLD_VEIL.get().defaultBlockState());
        room(level, 9, -14, Blocks.OAK_PLANKS.defaultBlockState()); // no door: not a home
        // The helper returns the bed's head, and these packed head positions are what the roster's
        // home field is compared against below.
        nation.lastHomeScan = 0; // the timed scan is due
        // Ticks forward to the next multiple of 200 server ticks. For example, a tick count of 350
        // runs 50 ticks to reach 400, while a count of exactly 400 runs a full 200.
        host.tick(200 - host.server.getTickCount() % 200);
        assertEquals(2, nation.homesFound);
        // The veil room was built at x0=-14, so its opening is at x=-12, and y=66 is the upper
        // block of that opening.
        assertTrue(level.getBlockState(new BlockPos(-12, 66, 9)).getValue(ThresholdVeilBlock.SEALED));
        UUID gob = mob(host, goblin).getUUID();
        long first = nation.roster.get(gob).home;
        assertTrue(first == doorBed.asLong() || first == veilBed.asLong());
        // The two counted homes hold one bed each, so the goblin has one and the bear has the
        // other.
        long other = first == doorBed.asLong() ? veilBed.asLong() : doorBed.asLong();

        // "bed:<packed pos>" targets one exact bed. That bed is the bear's, so the two citizens
        // trade beds.
        assertTrue(said(host.run("@alice action sethome " + goblin + " bed:" + other), "Goblin takes the bed at"));
        assertEquals(first, nation.roster.get(mob(host, bear).getUUID()).home); // the bear swapped beds
        assertTrue(said(host.run("@alice action sethome " + goblin + " auto"), "Goblin was given a home automatically."));
        // homeBeds maps a bed's packed position to the key of the home it belongs to. That home
        // key is what the plain numeric form of sethome takes.
        long key = nation.homeBeds.get(first);
        // After auto, the goblin sits elsewhere and the bear holds the only bed of this home, so
        // the home is full until the bear is released.
        assertTrue(said(host.run("@alice action sethome " + goblin + " " + key), "Every bed in that home is taken."));
        host.run("@alice action release " + bear);
        assertTrue(said(host.run("@alice action sethome " + goblin + " " + key), "Goblin moves into the home at"));
        // (10, 67, 10) is in the roof of the door room built at x0=9, so after the rescan only the
        // veil room still counts.
        level.setBlock(new BlockPos(10, 67, 10), Blocks.AIR.defaultBlockState(), 3); // a hole in the roof
        assertTrue(said(host.run("@alice action rescan"), "Checked your land: 1 homes, 1 beds that count, 0 free."));
        host.run("@alice tp 40 65 40");
        // Alice has moved to 40 65 40, and from there the same sethome is refused.
        assertTrue(said(host.run("@alice action sethome " + goblin + " auto"), "Do this at one of your Command Lecterns."));
    }

    @Test
    void refugeesArriveWaitAndAreAnswered(@TempDir Path run) {
        Launcher host = new Launcher(Dist.DEDICATED_SERVER, run, Set.of()).start();
        Nation nation = found(host);
        // No rooms have been built yet, so the admin arrival is refused.
        assertTrue(said(host.run("nation admin refugee alice's Nation"), "there are no free beds in valid homes"));
        room(host.server.overworld(), 9, 9, Blocks.OAK_DOOR.defaultBlockState());
        room(host.server.overworld(), -14, 9, Blocks.OAK_DOOR.defaultBlockState());
        // The rooms only count after a scan, so without this rescan the next arrival would still
        // find no free beds.
        host.run("@alice action rescan");
        assertTrue(said(host.run("nation admin refugee alice's Nation"), "arrived at your Nation Core seeking refuge."));
        UUID first = nation.refugees.keySet().iterator().next();
        host.run("@alice tp 40 65 40");
        // Accepting is refused while alice stands at 40 65 40, and then works once she is back at
        // 1 65 1.
        assertTrue(said(host.run("@alice action accept " + first), "Do this at one of your Command Lecterns."));
        host.run("@alice tp 1 65 1");
        assertTrue(said(host.run("@alice action accept " + first), "is now yours."));
        assertTrue(nation.roster.containsKey(first));
        // An accepted refugee joins the roster owned by the player who accepted it.
        assertEquals(host.player("alice").getUUID(), nation.roster.get(first).owner);

        nation.refugees.clear();
        Config.REFUGEE_MINUTES.set(1); // the minute's roll always comes up
        // 1,200 ticks is one minute at 20 ticks a second, which is enough for the roll set up
        // above to run once.
        host.tick(1200);
        assertTrue(said(host.drain(), "arrived at your Nation Core seeking refuge."));
        Nation.Waiting waiting = nation.refugees.values().iterator().next();
        assertTrue(said(host.run("@alice action sendaway " + waiting.id()), "went on its way."));
        // Sending a refugee away also removes its entity from the overworld.
        assertNull(host.server.overworld().getEntity(waiting.id()));

        Config.REFUGEE_MINUTES.set(0);
        // This action is refused until alice is made an operator on the next line.
        assertTrue(said(host.run("@alice action admin_refugees " + nation.id), "Only operators can do that."));
        host.run("op alice");
        assertTrue(said(host.run("@alice action admin_refugees " + nation.id), "Refugees arrived at alice's Nation's core."));
        waiting = nation.refugees.values().iterator().next();
        // Re-stores the waiting entry with its arrival moved 49 hours earlier (49 × 3,600,000 ms).
        // The next minute of ticks then makes it give up and leave.
        nation.refugees.put(waiting.id(), new Nation.Waiting(waiting.id(), waiting.type(), waiting.name(),
                waiting.tier(), waiting.arrivedAt() - 49 * 3_600_000L));
        host.tick(1200);
        assertTrue(said(host.drain(), "gave up and left."));
        assertFalse(nation.refugees.containsKey(waiting.id()));
    }
}
