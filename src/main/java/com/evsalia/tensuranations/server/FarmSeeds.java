package com.evsalia.tensuranations.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Which items are crop seeds, derived from the game rather than a hand list: the item must place
 *  a bush block that has a loot table and an integer "age" property. The grown state is the
 *  block's default state with "age" set to its highest possible value. */
public final class FarmSeeds {
    /**
     * Static helpers only, never instantiated.
     */
    private FarmSeeds() { }

    /** The fully-grown state that item would plant, or null if it is not a bush / is no seed. */
    public static BlockState grown(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem bi)) return null;
        Block block = bi.getBlock();
        if (!(block instanceof BushBlock)) return null;                  //  only plants
        // Blocks with the empty loot table drop nothing, so they are not crops.
        if (block.getLootTable() == BuiltInLootTables.EMPTY) return null; // must drop something
        BlockState s = block.defaultBlockState();
        for (Property<?> p : s.getProperties()) {
            // Only an integer property named "age" counts, and the first one found is used.
            if (p instanceof IntegerProperty i && i.getName().equals("age")) {
                int max = 0;
                // Highest possible value, e.g. wheat's age 0–7 gives 7.
                for (int v : i.getPossibleValues()) max = Math.max(max, v);
                return s.setValue(i, max);
            }
        }
        return null; // no growth stage → not a crop we can shortcut
    }

    /** True if this item plants a bush with a loot table and an age property. */
    public static boolean isSeed(ItemStack stack) {
        return grown(stack) != null;
    }

    /** A pure seed is a seed without a food component; edible seeds are excluded. */
    public static boolean isPureSeed(ItemStack stack) {
        // Seeds that are also food, such as carrots and potatoes, are excluded.
        return isSeed(stack) && stack.get(DataComponents.FOOD) == null;
    }

    /** Run the grown block's real loot table with a virtual iron hoe and return its drops.
     *  Empty if it is not a crop. */
    public static List<ItemStack> harvest(ServerLevel level, ItemStack seed, BlockPos pos) {
        BlockState state = grown(seed);
        if (state == null) return List.of();
        var table = level.getServer().reloadableRegistries()
                .getLootTable(state.getBlock().getLootTable());
        // The hoe has no enchantments, so enchantment-based bonuses in the table do not apply.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, pos.getCenter())
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.TOOL, new ItemStack(Items.IRON_HOE))
                .create(LootContextParamSets.BLOCK);
        // Copied into a mutable list for callers.
        return new ArrayList<>(table.getRandomItems(params));
    }
}
