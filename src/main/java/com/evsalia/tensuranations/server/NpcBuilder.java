/*
 * Grows an NPC nation's settlement around its core block in stages chosen by an integer step.
 * build is the only entry point. It runs the step's village pieces, then the workstations listed
 * in PLAN, then the perimeter wall or the corner towers, and it catches any RuntimeException so a
 * failed step only logs a warning. Most placement helpers choose ground through findSite, which
 * tries candidate spots in widening rings and judges each with siteHeight against the core's
 * height. Ground height comes from the motion-blocking-no-leaves heightmap through top. The
 * helpers share no fields: each reads the world and writes blocks directly, so later pieces
 * overwrite earlier ones where they overlap.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.Workstations;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Builds the physical footprint of an NPC nation, one step at a time. Step 0
 * lays a plinth and a guard post next to the core; every step adds village
 * pieces and workstations, step 3 adds a perimeter wall and later steps add
 * corner towers.
 */
final class NpcBuilder {
    /**
     * Only static helpers, so instances are never needed.
     */
    private NpcBuilder() {}

    /**
     * kind is the key for both Workstations.get and TensuraNations.CORES, dx/dz are offsets from
     * the core, and tier is passed to def.tier.
     */
    private record Spot(String kind, int dx, int dz, int tier) {}

    /**
     * One row per build step; build clamps the index, so every step past the last row reuses that
     * row. The same kind returns at the same offset with a higher tier: farm at (0, -18) is tier 1
     * at step 0, tier 2 at step 2 and tier 3 at step 4, and each time it is built again on
     * whatever site findSite then picks.
     */
    private static final Spot[][] PLAN = {
            {new Spot("farm", 0, -18, 1)},
            {new Spot("mine", -18, 0, 1), new Spot("cook", 18, 0, 1)},
            {new Spot("forge", 0, 18, 1), new Spot("hunting", -20, -20, 1), new Spot("farm", 0, -18, 2), new Spot("mine", -18, 0, 2), new Spot("cook", 18, 0, 2)},
            {new Spot("fishing", 20, 20, 1), new Spot("hunting", -20, -20, 2), new Spot("forge", 0, 18, 2)},
            {new Spot("farm", 0, -18, 3), new Spot("mine", -18, 0, 3), new Spot("cook", 18, 0, 3), new Spot("forge", 0, 18, 3), new Spot("hunting", -20, -20, 3), new Spot("fishing", 20, 20, 2)}
    };

    /**
     * Work per call: step 0 adds the plinth and guard post, every step adds its village pieces and
     * PLAN stations, step 3 adds the wall and steps 4 and up add towers. Calling again with a step
     * of 4 or more places the default house, the last PLAN row and all four towers again.
     */
    static void build(ServerLevel level, Nation nation, int step) {
        BlockPos core = nation.core;
        try {
            // The guard post sits three blocks west of the core at core height, just outside the
            // 5x5 plinth, which spans -2 to 2.
            if (step == 0) {
                plinth(level, core);
                set(level, core.offset(-3, 0, 0), TensuraNations.GUARD_POST.get());
            }
            // Village pieces go first, so station clearing can later cut into them where the
            // footprints overlap.
            village(level, core, step);
            // For a step of 7 this reads PLAN[4]. A negative step reaches the village default
            // house first and then throws here; the catch logs it, and the house stays.
            Spot[] plan = PLAN[Math.min(step, PLAN.length - 1)];
            for (Spot spot : plan) {
                station(level, core, spot);
            }
            if (step == 3) {
                // Radius 44 puts the wall on the same square whose corners receive the towers from
                // step 4.
                wall(level, core, 44);
            }
            if (step >= 4) {
                tower(level, core, -44, -44);
                tower(level, core, 44, 44);
                tower(level, core, -44, 44);
                tower(level, core, 44, -44);
            }
        } catch (RuntimeException ex) {
            // Blocks placed before the failure are kept; nothing is rolled back.
            LogUtils.getLogger().warn("NPC nation building failed", ex);
        }
    }

    /**
     * Skips the spot when the kind has no definition or no core block. Otherwise it sizes the site
     * from a trial layout, finds ground, orients the workstation away from the core, clears and
     * underfills its bounding box, places the blocks, and puts the core block on the origin last.
     */
    private static void station(ServerLevel level, BlockPos core, Spot spot) {
        Workstations.Def def = Workstations.get(spot.kind());
        DeferredBlock<?> coreBlock = TensuraNations.CORES.get(spot.kind());
        if (def == null || coreBlock == null) {
            return;
        }
        int targetX = core.getX() + spot.dx();
        int targetZ = core.getZ() + spot.dz();
        // Loads the chunk holding the target column before any heights are sampled there.
        level.getChunk(targetX >> 4, targetZ >> 4);
        // A trial layout at the world origin facing north, used only to measure how far the
        // footprint reaches.
        List<Workstations.Placed> footprint = def.tier(spot.tier()).at(new BlockPos(0, 0, 0), Direction.NORTH, "minecraft:oak");
        // Starting at 3 makes even a one-block footprint check a 7x7 area. A footprint reaching x
        // = -6 gives radius 6, and anything past 9 is capped at the findSite call.
        int radius = 3;
        for (Workstations.Placed placed : footprint) {
            radius = Math.max(radius, Math.max(Math.abs(placed.rel().getX()), Math.abs(placed.rel().getZ())));
        }
        // The result holds x, z and the ground block's y; a drop of up to 5 blocks across the
        // samples is accepted.
        int[] site = findSite(level, core, targetX, targetZ, Math.min(radius, 9), Math.min(radius, 9), 5);
        if (site == null) {
            return;
        }
        int x = site[0];
        int z = site[1];
        int y = site[2];
        BlockPos origin = new BlockPos(x, y, z);
        // The larger axis of the offset decides the facing: (-18, 0) gives WEST and (0, 18) gives
        // SOUTH. A tie such as (20, 20) favours x and gives EAST, while (-20, -20) gives WEST.
        Direction facing = Math.abs(spot.dx()) >= Math.abs(spot.dz())
                ? (spot.dx() < 0 ? Direction.WEST : Direction.EAST)
                : (spot.dz() < 0 ? Direction.NORTH : Direction.SOUTH);
        // These placement positions are passed straight to setBlock below, so they are world
        // coordinates around origin.
        List<Workstations.Placed> placements = def.tier(spot.tier()).at(origin, facing, "minecraft:oak");
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // Y bounds start at the ground height, and the x/z bounds are widened to the origin below,
        // so the box covers the origin even when no placement lands on it.
        int minY = y;
        int maxY = y;
        for (Workstations.Placed placed : placements) {
            BlockPos pos = placed.rel();
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        minX = Math.min(minX, origin.getX());
        maxX = Math.max(maxX, origin.getX());
        minZ = Math.min(minZ, origin.getZ());
        maxZ = Math.max(maxZ, origin.getZ());
        // Clears from the lowest placement up to three blocks above the highest, then props up
        // each column.
        for (int bx = minX; bx <= maxX; bx++) {
            for (int bz = minZ; bz <= maxZ; bz++) {
                for (int by = minY; by <= maxY + 3; by++) {
                    BlockPos clear = new BlockPos(bx, by, bz);
                    // Blocks with a block entity are left standing. Flag 2 sends the change to
                    // clients without neighbour updates.
                    if (!level.getBlockState(clear).isAir() && level.getBlockEntity(clear) == null) {
                        level.setBlock(clear, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
                // Fills at most 8 blocks below the footprint with dirt through air, fluid or
                // replaceable blocks, stopping at the first solid block, so shallow gaps are
                // bridged but deeper holes keep their lower part.
                for (int gy = minY - 1; gy >= minY - 8; gy--) {
                    BlockPos pos = new BlockPos(bx, gy, bz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()) {
                        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 2);
                    } else {
                        break;
                    }
                }
            }
        }
        // Flag 3 also notifies neighbours, so the workstation blocks react to their surroundings.
        for (Workstations.Placed placed : placements) {
            level.setBlock(placed.rel(), placed.state(), 3);
        }
        // Written after the placements, so it replaces any placement at the origin.
        level.setBlock(origin, coreBlock.get().defaultBlockState(), 3);
    }

    /**
     * Per-step village pieces at fixed offsets from the core; house arguments are offset x, offset
     * z, width, depth and wall height. Every step from 4 up lands on the default house at the same
     * offset.
     */
    private static void village(ServerLevel level, BlockPos core, int step) {
        switch (step) {
            case 0 -> {
                paths(level, core);
                well(level, core, 7, 6);
                house(level, core, -10, 8, 5, 5, 3);
            }
            case 1 -> {
                house(level, core, 11, -9, 5, 5, 3);
                house(level, core, 12, 11, 7, 5, 3);
                crops(level, core, -13, -9);
                // One lamp on each diagonal, five blocks out along both axes.
                for (int[] off : new int[][] {{5, -5}, {-5, 5}, {-5, -5}, {5, 5}}) {
                    lamp(level, core, off[0], off[1]);
                }
            }
            case 2 -> {
                house(level, core, -4, -11, 7, 5, 4);
                house(level, core, 5, -12, 7, 5, 4);
                crops(level, core, -13, 0);
            }
            case 3 -> house(level, core, -2, 13, 9, 7, 4);
            default -> house(level, core, -13, -18, 7, 7, 5);
        }
    }

    /** True when the ground around this spot is buildable and within 10
     *  blocks of the core's height. */
    private static boolean flat(ServerLevel level, BlockPos core, int tx, int tz) {
        // Samples a 3-block half extent and allows a 3-block drop; the 10-block window matches
        // findSite's.
        int h = siteHeight(level, tx, tz, 3, 3, 3);
        return h != Integer.MIN_VALUE && Math.abs(h - core.getY()) <= 10;
    }

    /** Dirt paths running outward from the core along the four axes. */
    private static void paths(ServerLevel level, BlockPos core) {
        // Four horizontal directions from 3 to 40 blocks out. Only grass, dirt, coarse dirt and
        // podzol become path, so the path has gaps over stone, sand or water.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 3; i <= 40; i++) {
                int x = core.getX() + d.getStepX() * i;
                int z = core.getZ() + d.getStepZ() * i;
                // top gives the first free block, so one below is the ground surface.
                int y = top(level, x, z) - 1;
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                        || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL)) {
                    level.setBlock(pos, Blocks.DIRT_PATH.defaultBlockState(), 2);
                }
            }
        }
    }

    /** A lantern on a short fence post. Skipped when the ground at the spot
     *  is not flat. */
    private static void lamp(ServerLevel level, BlockPos core, int ox, int oz) {
        // Placed at the exact offset with no site search; uneven ground skips the lamp instead.
        int x = core.getX() + ox;
        int z = core.getZ() + oz;
        if (!flat(level, core, x, z)) {
            return;
        }
        // Two fence blocks stand on the ground, and the lantern sits on top at three above ground.
        int y = top(level, x, z) - 1;
        level.setBlock(new BlockPos(x, y + 1, z), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(x, y + 2, z), Blocks.OAK_FENCE.defaultBlockState(), 2);
        level.setBlock(new BlockPos(x, y + 3, z), Blocks.LANTERN.defaultBlockState(), 2);
    }

    /** The village well: a two-deep water hole in a cobblestone curb, with
     *  fence posts on the corners and a slab roof. */
    private static void well(ServerLevel level, BlockPos core, int ox, int oz) {
        // Half extents of 2 check a 5x5 area around the 3x3 curb; cy is the ground block's height.
        int[] site = findSite(level, core, core.getX() + ox, core.getZ() + oz, 2, 2, 2);
        if (site == null) {
            return;
        }
        int cx = site[0];
        int cz = site[1];
        int cy = site[2];
        // Clears four blocks above the 3x3 and lays two layers of cobblestone. The centre is
        // switched to water afterwards, so the curb surrounds a two-deep pool.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 1; y <= 4; y++) {
                    level.setBlock(new BlockPos(cx + x, cy + y, cz + z), Blocks.AIR.defaultBlockState(), 2);
                }
                level.setBlock(new BlockPos(cx + x, cy, cz + z), Blocks.COBBLESTONE.defaultBlockState(), 2);
                level.setBlock(new BlockPos(cx + x, cy - 1, cz + z), Blocks.COBBLESTONE.defaultBlockState(), 2);
            }
        }
        level.setBlock(new BlockPos(cx, cy, cz), Blocks.WATER.defaultBlockState(), 2);
        level.setBlock(new BlockPos(cx, cy - 1, cz), Blocks.WATER.defaultBlockState(), 2);
        // Corner posts two high hold the slab roof, which sits at cy + 3.
        for (int[] corner : new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            level.setBlock(new BlockPos(cx + corner[0], cy + 1, cz + corner[1]),
                    Blocks.OAK_FENCE.defaultBlockState(), 2);
            level.setBlock(new BlockPos(cx + corner[0], cy + 2, cz + corner[1]),
                    Blocks.OAK_FENCE.defaultBlockState(), 2);
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlock(new BlockPos(cx + x, cy + 3, cz + z),
                        Blocks.COBBLESTONE_SLAB.defaultBlockState(), 2);
            }
        }
    }

    /** A small hydrated wheat field: moist farmland with ripe wheat on both
     *  sides of a water trench, fenced along its long sides. */
    private static void crops(ServerLevel level, BlockPos core, int ox, int oz) {
        // Half extents of 3 and 4 cover the fenced 7x7 plot plus a one-block margin along z.
        int[] site = findSite(level, core, core.getX() + ox, core.getZ() + oz, 3, 4, 2);
        if (site == null) {
            return;
        }
        int cx = site[0];
        int cz = site[1];
        int cy = site[2];
        // 5 wide x 7 deep, with the water trench down the middle column.
        for (int x = -2; x <= 2; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos plot = new BlockPos(cx + x, cy, cz + z);
                for (int h = 1; h <= 3; h++) {
                    level.setBlock(plot.above(h), Blocks.AIR.defaultBlockState(), 2);
                }
                // The centre column is water, and every farmland block is within two blocks of it,
                // which keeps it hydrated; its moisture is also set to 7 directly.
                if (x == 0) {
                    level.setBlock(plot, Blocks.WATER.defaultBlockState(), 2);
                } else {
                    level.setBlock(plot,
                            Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), 2);
                    level.setBlock(plot.above(),
                            Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), 2);
                }
            }
        }
        // Fences stand only at x = -3 and 3, beside the planted columns, leaving both z ends open.
        for (int z = -3; z <= 3; z++) {
            for (int x : new int[] {-3, 3}) {
                level.setBlock(new BlockPos(cx + x, cy + 1, cz + z),
                        Blocks.OAK_FENCE.defaultBlockState(), 2);
            }
        }
    }

    /** A small house: cobblestone foundation, plank walls with corner logs
     *  and glass-pane windows, a gabled stair roof, a two-block oak door on
     *  the wall facing the core, a bed, a crafting table, and a lantern. */
    private static void house(ServerLevel level, BlockPos core, int ox, int oz, int width, int depth, int height) {
        // Integer halving: width 5 gives halfW 2 and width 9 gives 4. The house spans -half to
        // +half, so it is 2 * half + 1 blocks across, matching odd sizes.
        int halfW = width / 2;
        int halfD = depth / 2;
        // One extra block along x and two along z leave room around the walls and the roof
        // overhang.
        int[] site = findSite(level, core, core.getX() + ox, core.getZ() + oz, halfW + 1, halfD + 2, 3);
        if (site == null) {
            return;
        }
        int x0 = site[0];
        int z0 = site[1];
        int y0 = site[2];
        // Puts the door on the side facing the core. A house whose site is south of the core (z0 >
        // core z) opens north; one north of it or level with it opens south.
        int entry = (z0 - core.getZ()) > 0 ? -1 : 1; // -1 = door on the north (-z) wall, toward the core
        Direction inward = entry < 0 ? Direction.NORTH : Direction.SOUTH;
        // Clear and floor the whole footprint including the roof overhang.
        for (int x = -halfW; x <= halfW; x++) {
            for (int z = -halfD - 1; z <= halfD + 1; z++) {
                BlockPos floor = new BlockPos(x0 + x, y0, z0 + z);
                // Clears high enough for the roof: height 4 and depth 7 (halfD 3) clear 10 blocks
                // above the floor.
                for (int y = 1; y <= height + halfD + 3; y++) {
                    if (!level.getBlockState(floor.above(y)).isAir()) {
                        level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
                // The floor level is always set to cobblestone, and below it the column is filled
                // down to 5 blocks through air, fluid or replaceable blocks until solid ground
                // stops it.
                for (int fy = 0; fy >= -5; fy--) {
                    BlockPos under = floor.above(fy);
                    BlockState state = level.getBlockState(under);
                    if (fy == 0 || state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()) {
                        level.setBlock(under, Blocks.COBBLESTONE.defaultBlockState(), 2);
                    } else {
                        break;
                    }
                }
            }
        }
        // Floor, wall ring, corner logs.
        for (int x = -halfW; x <= halfW; x++) {
            for (int z = -halfD; z <= halfD; z++) {
                BlockPos floor = new BlockPos(x0 + x, y0, z0 + z);
                // Only the outer ring gets walls; interior cells keep a plank floor with open
                // space above.
                boolean wall = Math.abs(x) == halfW || Math.abs(z) == halfD;
                boolean corner = Math.abs(x) == halfW && Math.abs(z) == halfD;
                level.setBlock(floor, wall ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState(), 2);
                for (int y = 1; y <= height; y++) {
                    BlockPos pos = floor.above(y);
                    if (wall) {
                        BlockState block = corner ? Blocks.OAK_LOG.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
                        // Windows sit only at height 2. Each end wall gets one in its centre; the
                        // front and back walls get them at even x inside the corners, skipping the
                        // door wall. Width 7 gives back-wall windows at x = -2, 0 and 2.
                        boolean window = !corner && y == 2 && (Math.abs(x) == halfW ? z == 0
                                : (x % 2 == 0 && Math.abs(x) < halfW && z != entry * halfD));
                        if (window) {
                            block = Blocks.GLASS_PANE.defaultBlockState();
                        }
                        level.setBlock(pos, block, 2);
                    }
                }
            }
        }
        // Two-block door with a path block outside it.
        BlockPos doorLow = new BlockPos(x0, y0 + 1, z0 + entry * halfD);
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, inward);
        level.setBlock(doorLow, door, 2);
        level.setBlock(doorLow.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
        level.setBlock(doorLow.relative(inward), Blocks.DIRT_PATH.defaultBlockState(), 2);
        // Gabled roof: stairs along each slope, ridge of planks.
        int roofY = y0 + height + 1;
        for (int layer = 0; layer <= halfD + 1; layer++) {
            int sz = halfD + 1 - layer;
            // The roof spans only the wall's x range, with no overhang past the gable ends.
            for (int x = -halfW - 0; x <= halfW; x++) {
                BlockPos north = new BlockPos(x0 + x, roofY + layer - 1, z0 - sz);
                BlockPos south = new BlockPos(x0 + x, roofY + layer - 1, z0 + sz);
                if (sz == 0) {
                    level.setBlock(north, Blocks.OAK_PLANKS.defaultBlockState(), 2);
                } else {
                    level.setBlock(north, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 2);
                    level.setBlock(south, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 2);
                }
            }
        }
        // Gable-end walls under the roof.
        for (int x : new int[] {-halfW, halfW}) {
            for (int layer = 0; layer <= halfD; layer++) {
                for (int z = -(halfD - layer); z <= halfD - layer; z++) {
                    if (roofY + layer - 1 <= y0 + height) {
                        continue;
                    }
                    level.setBlock(new BlockPos(x0 + x, roofY + layer - 1, z0 + z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
                }
            }
        }
        // Furnishings: a bed toward the back, a crafting table, a lantern in the middle.
        BlockPos bed = new BlockPos(x0 - halfW + 1, y0 + 1, z0 - entry * (halfD - 2));
        // The head points away from the door.
        Direction headward = entry < 0 ? Direction.SOUTH : Direction.NORTH;
        BlockState red = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, headward);
        // Shallower houses get no bed, because the head would fall into the back wall.
        if (halfD >= 2) {
            level.setBlock(bed, red.setValue(BedBlock.PART, BedPart.FOOT), 2);
            level.setBlock(bed.relative(headward), red.setValue(BedBlock.PART, BedPart.HEAD), 2);
        }
        // The crafting table is in the opposite corner, one row in from the back wall.
        level.setBlock(new BlockPos(x0 + halfW - 1, y0 + 1, z0 - entry * (halfD - 1)), Blocks.CRAFTING_TABLE.defaultBlockState(), 2);
        // The lantern is on the floor in the house's centre.
        level.setBlock(new BlockPos(x0, y0 + 1, z0), Blocks.LANTERN.defaultBlockState(), 2);
    }

    /** Median ground height over a sampled box around (x, z), or Integer.MIN_VALUE when a
     *  sample hits fluid or air, lies under water at sea level, or the
     *  samples differ by more than maxDrop. */
    private static int siteHeight(ServerLevel level, int x, int z, int sx, int sz, int maxDrop) {
        // Stepping by the half extent samples the corners, edge midpoints and centre, at most nine
        // points, so the 64-slot array never fills. A half extent of 0 gives a single sample.
        int[] heights = new int[64];
        int n = 0;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int dx = -sx; dx <= sx; dx += Math.max(1, sx)) {
            for (int dz = -sz; dz <= sz; dz += Math.max(1, sz)) {
                // Height of the ground block itself: one below the heightmap value.
                int y = top(level, x + dx, z + dz) - 1;
                BlockState ground = level.getBlockState(new BlockPos(x + dx, y, z + dz));
                // Rejects the site when a sample lands on fluid or air, or on ground at or below
                // sea level minus one with fluid directly above.
                if (!ground.getFluidState().isEmpty() || ground.isAir()
                        || (y <= level.getSeaLevel() - 1 && !level.getBlockState(new BlockPos(x + dx, y + 1, z + dz)).getFluidState().isEmpty())) {
                    return Integer.MIN_VALUE;
                }
                if (n < heights.length) {
                    heights[n++] = y;
                }
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
        }
        // Heights 64 to 68 with maxDrop 3 differ by 4 and are rejected.
        if (hi - lo > maxDrop) {
            return Integer.MIN_VALUE;
        }
        Arrays.sort(heights, 0, n);
        // Median of the samples: the 9 heights 64,64,65,65,65,66,66,67,67 give 65. Callers test h
        // against Integer.MIN_VALUE, which marks a miss.
        return heights[n / 2];
    }

    /** Near-first site search: the requested spot, then growing rings of
     *  alternate candidates, accepting only ground within 10 blocks of the
     *  core's height. */
    private static int[] findSite(ServerLevel level, BlockPos core, int tx, int tz, int sx, int sz, int maxDrop) {
        // Rings of 0, 3, 6, 9 and 12 blocks, sampled on a 3-block grid. Only points on each ring's
        // square edge are tried, giving 1, 8, 16, 24 and 32 candidates: 81 in all, near rings
        // first and, within a ring, by ascending x then z. The returned height is the ground
        // block's y, so structures sit at ground level.
        for (int radius = 0; radius <= 12; radius += 3) {
            for (int x = -radius; x <= radius; x += 3) {
                for (int z = -radius; z <= radius; z += 3) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    int height = siteHeight(level, tx + x, tz + z, sx, sz, maxDrop);
                    if (height != Integer.MIN_VALUE && Math.abs(height - core.getY()) <= 10) {
                        return new int[] {tx + x, tz + z, height};
                    }
                }
            }
        }
        return null;
    }

    /**
     * The heightmap value is the first free y above the highest motion-blocking, non-leaf block.
     */
    private static int top(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients.
     */
    private static void set(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /**
     * A 5x5 pad at the core's height, polished andesite rim and stone brick inside, with three
     * blocks cleared above, then a wall post with a lantern on each corner.
     */
    private static void plinth(ServerLevel level, BlockPos core) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x == 0 && z == 0) {
                    continue; // the core owns this cell
                }
                BlockPos pos = new BlockPos(core.getX() + x, core.getY(), core.getZ() + z);
                set(level, pos, Math.abs(x) == 2 || Math.abs(z) == 2
                        ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS);
                for (int y = 1; y <= 3; y++) {
                    if (!level.getBlockState(pos.above(y)).isAir()) {
                        set(level, pos.above(y), Blocks.AIR);
                    }
                }
            }
        }
        for (int x : new int[] {-2, 2}) {
            for (int z : new int[] {-2, 2}) {
                BlockPos pos = new BlockPos(core.getX() + x, core.getY() + 1, core.getZ() + z);
                set(level, pos, Blocks.COBBLESTONE_WALL);
                set(level, pos.above(), Blocks.LANTERN);
            }
        }
    }

    /**
     * A 5x5 hut centred at the offset, built from the first free block above ground, or from one
     * above the core when that is more than 6 blocks from the core's height. It fills up to four
     * blocks below with dirt through air or fluid, lays a cobblestone floor, builds three-high
     * walls with log corners and a plank roof, and clears three blocks above that.
     */
    private static void hut(ServerLevel level, BlockPos core, int ox, int oz, Block wall, Block accentA, Block accentB) {
        int x = core.getX() + ox;
        int z = core.getZ() + oz;
        int y = top(level, x, z);
        if (Math.abs(y - core.getY()) > 6) {
            y = core.getY() + 1;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int px = x + dx;
                int pz = z + dz;
                for (int fill = -4; fill < 0; fill++) {
                    if (level.getBlockState(new BlockPos(px, y + fill, pz)).isAir()
                            || !level.getBlockState(new BlockPos(px, y + fill, pz)).getFluidState().isEmpty()) {
                        set(level, new BlockPos(px, y + fill, pz), Blocks.DIRT);
                    }
                }
                set(level, new BlockPos(px, y - 1, pz), Blocks.COBBLESTONE);
                boolean perimeter = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos pos = new BlockPos(px, y + dy, pz);
                    if (dy == 3) {
                        set(level, pos, Blocks.OAK_PLANKS);
                    } else if (perimeter) {
                        set(level, pos, Math.abs(dx) == 2 && Math.abs(dz) == 2 ? Blocks.OAK_LOG : wall);
                    } else {
                        set(level, pos, Blocks.AIR);
                    }
                }
                for (int dy = 4; dy <= 6; dy++) {
                    set(level, new BlockPos(px, y + dy, pz), Blocks.AIR);
                }
            }
        }
        // The door faces the core along the larger axis of the offset: ox = -10, oz = 4 gives
        // doorX 1 and doorZ 0, so the doorway opens in the east wall at x + 2.
        int doorX = Integer.signum(-ox);
        int doorZ = Integer.signum(-oz);
        if (Math.abs(ox) >= Math.abs(oz)) {
            doorZ = 0;
        } else {
            doorX = 0;
        }
        BlockPos door = new BlockPos(x + doorX * 2, y, z + doorZ * 2);
        set(level, door, Blocks.AIR);
        set(level, door.above(), Blocks.AIR);
        set(level, new BlockPos(x - doorX * 1, y, z - doorZ * 1 + (doorX != 0 ? 1 : 0)), accentA);
        set(level, new BlockPos(x - doorX * 1, y, z - doorZ * 1 - (doorX != 0 ? 1 : 0)), accentB);
        set(level, new BlockPos(x, y + 2, z), Blocks.LANTERN);
    }

    /**
     * Places wall columns on the square's four sides at distance radius. Offsets -1 to 1 are
     * skipped, so each side has a three-wide gate at its middle. A column is placed only when the
     * surface is within 8 blocks of the core's height and the ground below holds no fluid.
     */
    private static void wall(ServerLevel level, BlockPos core, int radius) {
        for (int t = -radius; t <= radius; t++) {
            if (Math.abs(t) <= 1) {
                continue; // the gate
            }
            for (int[] side : new int[][] {{t, -radius}, {t, radius}, {-radius, t}, {radius, t}}) {
                int x = core.getX() + side[0];
                int z = core.getZ() + side[1];
                // The two wall blocks and any lantern start at the first free block above the
                // ground.
                int y = top(level, x, z);
                if (Math.abs(y - core.getY()) <= 8
                        && level.getBlockState(new BlockPos(x, y - 1, z)).getFluidState().isEmpty()) {
                    set(level, new BlockPos(x, y, z), Blocks.COBBLESTONE_WALL);
                    set(level, new BlockPos(x, y + 1, z), Blocks.COBBLESTONE_WALL);
                    // A lantern tops every sixth column: t = 6, 12 through 42 on either side. The
                    // corner at 44 is not a multiple of 6, so it gets none.
                    if (Math.abs(t) % 6 == 0) {
                        set(level, new BlockPos(x, y + 2, z), Blocks.LANTERN);
                    }
                }
            }
        }
    }

    /**
     * A 5x5 stone brick tower. It has three layers of foundation below, a hollow lower room with
     * iron bars at the middle of each side at height 3, a full spruce floor at height 5, walls at
     * 6 and 7, and alternating merlons at 8 and 9. The base height uses the same fallback as hut.
     */
    private static void tower(ServerLevel level, BlockPos core, int ox, int oz) {
        int x = core.getX() + ox;
        int z = core.getZ() + oz;
        int y = top(level, x, z);
        if (Math.abs(y - core.getY()) > 6) {
            y = core.getY() + 1;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean perimeter = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                for (int dy = -3; dy <= 9; dy++) {
                    BlockPos pos = new BlockPos(x + dx, y + dy, z + dz);
                    if (dy < 0) {
                        set(level, pos, Blocks.STONE_BRICKS);
                    } else if (dy == 5) {
                        set(level, pos, Blocks.SPRUCE_PLANKS);
                    } else if (dy >= 8) {
                        // Merlons go where dx + dz is even. The corner (2, 2) gives 4 and gets
                        // one; (2, 1) gives 3 and stays open. Negative odd sums give -1 in Java
                        // and stay open as well.
                        if (perimeter && (dx + dz) % 2 == 0) {
                            set(level, pos, Blocks.STONE_BRICKS);
                        } else {
                            set(level, pos, Blocks.AIR);
                        }
                    } else {
                        set(level, pos, perimeter ? (dy == 3 && (dx == 0 || dz == 0) ? Blocks.IRON_BARS : Blocks.STONE_BRICKS) : Blocks.AIR);
                    }
                }
            }
        }
        set(level, new BlockPos(x, y + 9, z), Blocks.LANTERN);
        // The doorway is on the x side toward the core: ox = -44 gives door 1, which opens the
        // east wall at x + 2 at heights 0 and 1.
        int door = Integer.signum(-ox);
        set(level, new BlockPos(x + door * 2, y, z), Blocks.AIR);
        set(level, new BlockPos(x + door * 2, y + 1, z), Blocks.AIR);
    }

}
