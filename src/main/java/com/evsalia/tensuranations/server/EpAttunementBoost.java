package com.evsalia.tensuranations.server;

import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.storage.AreaMagiculeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * refills the EP durability of equipped items enchanted with Ascension's EP Attunement, using the
 * area magicule around the player scaled by the server's area magicule regen and {@link #BONUS}.
 *
 * it never overcharges anything: the refill stops at the item's EP value.
 */
public final class EpAttunementBoost {

    private EpAttunementBoost() {}

    /** multiplier on the per-second area magicule refill. */
    public static final double BONUS = 2.0;

    /**
     * the enchantment is matched by key. If the ascension mod is absent, no item matches and
     * nothing is refilled.
     */
    private static final ResourceKey<Enchantment> KEY = ResourceKey.create(Registries.ENCHANTMENT,
            ResourceLocation.fromNamespaceAndPath("ascension", "ep_attunement"));

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // once a second
            if (player.tickCount % 20 != 0) return;

            // magicule is read once per pass, not per item. once it cannot pay for one item,
            // the next will not do any better, so the pass stops.
            double magicule = -1;

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                // has() runs before the EP components are read.
                if (stack.isEmpty() || !has(stack)) continue;

                // cap is the item's EP value and the ceiling for the refill.
                Double cap = stack.get(TensuraDataComponents.EP.get());
                if (cap == null || cap <= 0) continue;
                // missing durability counts as 0.
                double durability = stack.getOrDefault(TensuraDataComponents.EP_DURABILITY.get(), 0.0);
                if (durability >= cap) continue;

                // if the area magicule cannot be read, skip this pass
                if (magicule < 0) {
                    try {
                        // the 20 matches the 20 ticks between passes. Magicule 100 with regen 0.01
                        // refills 100 × 0.01 × 20 × 2 = 40.
                        magicule = AreaMagiculeHelper.getMagicule(player, true)
                                * EnergyHelper.CONFIG.areaMagiculeRegen * 20.0 * BONUS;
                    } catch (RuntimeException unavailable) {
                        // a failed read ends this pass for every item.
                        return;
                    }
                }
                // magicule is never spent. Each item in the pass gets the same full refill.
                if (magicule <= 0) return;

                // min keeps the refill at or below the cap.
                stack.set(TensuraDataComponents.EP_DURABILITY.get(), Math.min(cap, durability + magicule));
            }
        });
    }

    private static boolean has(ItemStack stack) {
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            // any level of the enchantment counts.
            if (entry.getKey().is(KEY)) return true;
        }
        return false;
    }
}
