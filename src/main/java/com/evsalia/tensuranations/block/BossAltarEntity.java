/*
 * Keeps a boss altar's setup and cooldown state as block-entity NBT. BossAltarBlock reads boss,
 * calls wants on the held stack, and reads and writes usedAt against cooldown. offering resolves
 * the crystal id against the item registry on every call, so a changed crystal takes effect at
 * once.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.TensuraNations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a boss altar summons and for what offering, set from its NBT as in
 * {@code {boss:"mod:entity",crystal:"mod:item",cooldown:-1L}}.
 */
public final class BossAltarEntity extends BlockEntity {

    /** The boss's entity type id. */
    public String boss = "";

    /** The offering's item id. */
    public String crystal = "";

    /** Ticks after a summoning before the altar can be used again; negative means never. */
    public long cooldown = -1;

    /** Game time of the last summoning, or -1 when the altar is ready. */
    public long usedAt = -1;

    public BossAltarEntity(final BlockPos pos, final BlockState state) {
        super(TensuraNations.BOSS_ALTAR_ENTITY.get(), pos, state);
    }

    /** The offering's item, or null when none or an unknown one is set. */
    public Item offering() {
        // tryParse gives null for a malformed id; that, an empty crystal or an unregistered item
        // all end in null, and wants then rejects every stack.
        final ResourceLocation id = ResourceLocation.tryParse(crystal);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id)
                : null;
    }

    /** Is this stack the altar's offering? */
    public boolean wants(final ItemStack stack) {
        final Item item = offering();
        return item != null && stack.is(item);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag,
            final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boss = tag.getString("boss");
        crystal = tag.getString("crystal");
        // A missing key loads as -1 (single use, or ready), since getLong alone would give 0: no
        // cooldown, or a summoning at time 0.
        cooldown = tag.contains("cooldown") ? tag.getLong("cooldown") : -1;
        usedAt = tag.contains("usedAt") ? tag.getLong("usedAt") : -1;
    }

    @Override
    protected void saveAdditional(final CompoundTag tag,
            final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("boss", boss);
        tag.putString("crystal", crystal);
        // All four fields are always written, so a reload restores the exact cooldown state.
        tag.putLong("cooldown", cooldown);
        tag.putLong("usedAt", usedAt);
    }
}
