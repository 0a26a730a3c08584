// Stand-in for net.minecraft.world.item.alchemy.PotionContents (Minecraft): which potion a bottle holds, plus custom effects (minecraft:potion_contents).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft's PotionContents also has getColor for the bottle tint, which this stub lacks.
 */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor,
        List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    /** A stack of the item (potion, splash potion, ...) holding the potion. */
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    public PotionContents withPotion(Holder<Potion> other) {
        return new PotionContents(Optional.of(other), customColor, customEffects);
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> effects = new ArrayList<>(customEffects);
        effects.add(effect);
        return new PotionContents(potion, customColor, List.copyOf(effects));
    }

    /** The potion's effects followed by the custom ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> out.addAll(p.value().getEffects()));
        out.addAll(customEffects);
        return out;
    }

    public boolean hasEffects() {
        return getAllEffects().iterator().hasNext();
    }

    /** {potion: id, custom_color?, custom_effects?}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        potion.flatMap(Holder::unwrapKey).ifPresent(key -> tag.putString("potion", key.location().toString()));
        customColor.ifPresent(color -> tag.putInt("custom_color", color));
        if (!customEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : customEffects) {
                effects.add(effect.save());
            }
            tag.put("custom_effects", effects);
        }
        return tag;
    }

    public static PotionContents load(CompoundTag tag) {
        Optional<Holder<Potion>> potion = Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("potion"));
        if (id != null) {
            potion = BuiltInRegistries.POTION.getHolder(id).map(h -> (Holder<Potion>) h);
        }
        Optional<Integer> color = tag.contains("custom_color") ? Optional.of(tag.getInt("custom_color")) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        ListTag list = tag.getList("custom_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(list.getCompound(i));
            if (effect != null) {
                effects.add(effect);
            }
        }
        return new PotionContents(potion, color, List.copyOf(effects));
    }
}
