/*
 * Tests land protection. founded places alice's core at 5, 65, 5 with a door, farmland and stone
 * inside her land. bob, an outsider, then tries to break, place, use, attack and trample, and each
 * attempt must be refused or leave the world unchanged. Explosions, creepers, visitor mode,
 * operator bypass and the entry titles are checked through host commands, while the fire test
 * calls FireRules.check on chosen positions. FireRules answers NORMAL, PUT_OUT or KEEP depending
 * on whether the spot is nation land, sits on netherrack or belongs to a built station, and
 * whether the nation is in its war window.
 */
package com.evsalia.tensuranations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.mixin.FireBlockMixin;
import com.evsalia.tensuranations.server.FireRules;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.Inject;

/** Nation land refuses outsiders, explosions, griefing mobs and PvP; bypass, visitor mode and fire rules. */
class ProtectionTest {
    /**
     * The prefix bob sees on every refused action.
     */
    private static final String REFUSED = "[bob] This land belongs to alice's Nation";

    private static Launcher founded(Path run) {
        Launcher host = new Launcher(Dist.CLIENT, run, Set.of()).start();
        host.run("op alice");
        // Each entry is an item and then a position; the first word serves as the item to give.
        for (String line : List.of("nation_core 5 65 5", "oak_door 8 65 8", "farmland 10 65 10", "stone 12 65 12")) {
            host.run("@alice give " + line.split(" ")[0]);
            host.run("@alice place " + line);
        }
        return host;
    }

    @Test
    void outsidersExplosionsMobsAndFightsAreRefusedInNationLand(@TempDir Path run) {
        Launcher host = founded(run);
        ServerLevel level = host.server.overworld();
        // Keeps only the #id from the spawn line, the form that the attack and interact commands
        // take.
        String stand = host.run("spawn minecraft:armor_stand 3 65 3").get(0).replaceAll(".*#(\\d+).*", "#$1");
        host.run("@bob tp 8 65 9");
        assertTrue(host.run("@bob break 12 65 12").contains(REFUSED));
        assertTrue(level.getBlockState(new BlockPos(12, 65, 12)).is(Blocks.STONE));
        host.run("tick 40");
        host.run("@bob give stone");
        assertTrue(host.run("@bob place stone 13 65 13").contains(REFUSED));
        assertTrue(level.getBlockState(new BlockPos(13, 65, 13)).isAir());
        host.run("tick 40");
        assertTrue(host.run("@bob use 8 65 8").contains(REFUSED));
        host.run("tick 40");
        assertTrue(host.run("@bob attack " + stand).contains("[host] the attack on " + stand + " was stopped"));
        assertTrue(host.run("@bob interact " + stand).contains("[host] using " + stand + " was stopped"));
        host.run("@bob trample 10 65 10");
        // Trampling is stopped, so the farmland stays.
        assertTrue(level.getBlockState(new BlockPos(10, 65, 10)).is(Blocks.FARMLAND));
        assertTrue(host.run("@bob attack @alice").contains("[bob] No fighting in nation land outside a war."));
        assertTrue(host.run("@alice break 5 65 5").contains(
                "[alice] The Nation Core can't be broken. The Ruler can move it with /nation relocate."));

        // Doors open for visitors once the nation allows it.
        host.run("@alice nation settings visitors on");
        host.run("@bob use 8 65 8");
        assertTrue(level.getBlockState(new BlockPos(8, 65, 8)).getValue(DoorBlock.OPEN));

        // A blast at the border breaks only the wilderness side; a creeper in the land breaks nothing.
        assertTrue(host.run("explode 12 66 12 2").contains("[host] the explosion broke 0 blocks"));
        // x 31 is the last column of chunk 1, the east edge of the land, so a radius-2 blast
        // reaches wilderness at x 32 and 33 and breaks blocks there.
        assertFalse(host.run("explode 31 65 20 2").contains("[host] the explosion broke 0 blocks"));
        String creeper = host.run("spawn minecraft:creeper 31 65 10").get(0).replaceAll(".*#(\\d+).*", "#$1");
        // With the creeper passed as the source, a blast inside the land breaks nothing.
        assertTrue(host.run("explode 31 65 10 2 " + creeper).contains("[host] the explosion broke 0 blocks"));

        // Entry messages on the way out and back in.
        host.run("@bob tp 60 65 60");
        // Going to 60, 60 shows bob the wilderness title.
        assertTrue(host.run("tick 20").contains("[bob] Wilderness"));
        host.run("@bob tp 8 65 9");
        assertTrue(host.run("tick 20").contains("[bob] ✦ alice's Nation ✦"));

        // Visitor mode makes a member an outsider; bypass lets an operator through.
        host.run("@alice nation admin visitor");
        // In visitor mode alice is refused like an outsider.
        assertTrue(host.run("@alice break 12 65 12").contains("[alice] This land belongs to alice's Nation"));
        host.run("op bob");
        // bob, now an operator, turns bypass on and then breaks the stone.
        host.run("@bob nation admin bypass");
        host.run("@bob break 12 65 12");
        assertTrue(level.getBlockState(new BlockPos(12, 65, 12)).isAir());
    }

    @Test
    void fireIsPutOutInPeaceKeptOnNetherrackAndInBuildingsAndFreeAtWar(@TempDir Path run) throws Exception {
        // The mixin's target is the stand-in's FireBlock.tick(BlockState, ServerLevel, BlockPos, RandomSource).
        FireBlock.class.getDeclaredMethod("tick", BlockState.class, ServerLevel.class, BlockPos.class, RandomSource.class);
        // The mixin's first declared method carries the Inject annotation aimed at tick.
        assertEquals("tick", FireBlockMixin.class.getDeclaredMethods()[0].getAnnotation(Inject.class).method()[0]);

        Launcher host = founded(run);
        ServerLevel level = host.server.overworld();
        Nation nation = NationData.get(host.server).byName("alice's Nation");
        // A built station whose blocks include 20, 65, 20, stored under the position below it.
        Nation.Station station = new Nation.Station("mine");
        station.built = true;
        station.blocks.add(new BlockPos(20, 65, 20).asLong());
        nation.stations.put(new BlockPos(20, 64, 20).asLong(), station);
        // invalidate is private, so reflection opens it; it is static, hence the null receiver.
        var invalidate = Class.forName("com.evsalia.tensuranations.server.WorkService").getDeclaredMethod("invalidate");
        invalidate.setAccessible(true);
        invalidate.invoke(null); // the building cache, as building a station drops it
        // Netherrack under 14, 65, 14.
        level.setBlock(new BlockPos(14, 64, 14), Blocks.NETHERRACK.defaultBlockState(), 3);

        // 60, 60 is wilderness.
        assertEquals(FireRules.NORMAL, FireRules.check(level, new BlockPos(60, 65, 60)));
        // Fire in nation land at peace is put out.
        assertEquals(FireRules.PUT_OUT, FireRules.check(level, new BlockPos(12, 66, 12)));
        // Fire on netherrack is kept, even in nation land.
        assertEquals(FireRules.KEEP, FireRules.check(level, new BlockPos(14, 65, 14)));
        nation.inWarWindow = true;
        // During the war window, fire in the land burns as normal.
        assertEquals(FireRules.NORMAL, FireRules.check(level, new BlockPos(12, 66, 12)));
        nation.inWarWindow = false;
        // Fire at a station block is kept.
        assertEquals(FireRules.KEEP, FireRules.check(level, new BlockPos(20, 65, 20)));
    }
}
