// Stand-in for net.minecraft.world.effect.MobEffectCategory (Minecraft): whether an effect helps, harms or neither.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
