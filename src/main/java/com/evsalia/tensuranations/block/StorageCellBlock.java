/*
 * A storage cell whose LEVEL property shows its upgrade level. Right-click goes to
 * WorkService.useCell and removal to WorkService.forget; getDrops then takes any level held for
 * this position by WorkService.takeCellDropLevel and writes it onto the dropped cell item with
 * markCellLevel.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.WorkService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A cell of the nation's shared storage. It shows its upgrade level, and its item keeps it. */
public final class StorageCellBlock extends ServiceBlock {

    /** The cell's upgrade level as shown, 1 to 4. */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 4);

    public StorageCellBlock() {
        super(BlockBehaviour.Properties.of().strength(2.5f),
                (player, pos, sneaking) -> WorkService.useCell(player, pos),
                WorkService::forget);
        // New cells start at level 1, the lowest the property allows.
        registerDefaultState(defaultBlockState().setValue(LEVEL, 1));
    }

    @Override
    protected void createBlockStateDefinition(
            final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected List<ItemStack> getDrops(final BlockState state,
            final LootParams.Builder params) {
        final List<ItemStack> drops = super.getDrops(state, params);
        final Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
        // Without an origin the position is unknown, so the drops go out unmarked.
        if (origin == null) {
            return drops;
        }
        // The removal stashed the cell's level. Only a dropped cell item takes it; left
        // unclaimed, the service refunds the upgrades instead.
        for (final ItemStack stack : drops) {
            if (stack.is(asItem())) {
                // The level is looked up by the block position containing the loot origin, and
                // only for the first cell item found, so it is taken once.
                final int level = WorkService.takeCellDropLevel(
                        BlockPos.containing(origin));
                // Level 1 is the base, so only an upgraded cell is marked: a stashed 3 is written
                // onto the stack as 3.
                if (level > 1) {
                    WorkService.markCellLevel(stack, level);
                }
                break;
            }
        }
        return drops;
    }
}
