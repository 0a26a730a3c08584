// Stand-in for net.minecraft.world.item.ProjectileWeaponItem (Minecraft): a ranged weapon (bow, crossbow) and the ammunition it takes.
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Only plain arrows count here; Minecraft's version tests the arrows tag, which also includes
     * tipped and spectral arrows.
     */
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.is(Items.ARROW);
    /**
     * This is the same predicate as ARROW_ONLY, whereas Minecraft's version also accepts firework
     * rockets.
     */
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY;

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    public abstract int getDefaultProjectileRange();

    @Override
    public int getEnchantmentValue() {
        return 1;
    }
}
