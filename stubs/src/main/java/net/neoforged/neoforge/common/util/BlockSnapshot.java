// Stand-in for net.neoforged.neoforge.common.util.BlockSnapshot (NeoForge): a block state captured at a position of a level (e.g. what a placement replaced).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    /**
     * The caller supplies the state, whereas NeoForge's create reads it from the level at the
     * position.
     */
    public static BlockSnapshot create(LevelAccessor level, BlockPos pos, BlockState state) {
        return new BlockSnapshot(level, pos, state);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state that was captured. */
    public BlockState getState() {
        return state;
    }
}
