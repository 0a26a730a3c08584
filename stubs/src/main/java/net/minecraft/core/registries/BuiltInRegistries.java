// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft): the game's registries, filled by the constant classes
// (Blocks, Items, ...) that this class loads at the end of its static init, and by the mod's DeferredRegisters.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;

/**
 * The constant classes are loaded at the end of the static init, or (when a constant class was touched first and
 * is still being made) on the first read of any registry; {@link #bootStrap()} forces it.
 * Besides the public registries, {@link #REGISTRY} also holds the data-driven registries the code asks a
 * RegistryAccess for (structures, enchantments, damage types); they start empty and a data-pack step may fill them.
 */
public final class BuiltInRegistries {
    /** The registry of registries, keyed by registry id (minecraft:block, ...). */
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<SoundEvent> SOUND_EVENT = simple(Registries.SOUND_EVENT);
    public static final DefaultedRegistry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<MobEffect> MOB_EFFECT = simple(Registries.MOB_EFFECT);
    public static final DefaultedRegistry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = defaulted(Registries.ENTITY_TYPE, "pig");
    public static final DefaultedRegistry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = simple(Registries.PARTICLE_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = simple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = simple(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = simple(Registries.RECIPE_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = simple(Registries.ATTRIBUTE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = simple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = simple(Registries.POTION);

    /** Data-driven registries reachable only through REGISTRY / RegistryAccess. */
    private static final Registry<Structure> STRUCTURE = simple(Registries.STRUCTURE);
    private static final Registry<Enchantment> ENCHANTMENT = simple(Registries.ENCHANTMENT);
    private static final Registry<DamageType> DAMAGE_TYPE = simple(Registries.DAMAGE_TYPE);

    /** The classes whose static constants register vanilla and Tensura content, loaded in this order. */
    private static final String[] CONSTANT_CLASSES = {
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.world.item.enchantment.Enchantments",
            "io.github.manasmods.tensura.registry.attribute.TensuraAttributes",
            "io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents",
            "io.github.manasmods.tensura.registry.item.TensuraItems",
            "io.github.manasmods.tensura.registry.effect.TensuraMobEffects",
            "io.github.manasmods.tensura.registry.entity.TensuraEntityTypes",
    };

    private static volatile boolean loaded;
    private static boolean loading;

    static {
        for (Registry<?> registry : REGISTRY) ((MappedRegistry<?>) registry).setBeforeRead(BuiltInRegistries::loadConstants);
        REGISTRY.setBeforeRead(BuiltInRegistries::loadConstants);
        loadConstants();
    }

    private BuiltInRegistries() {
    }

    /** Makes sure the registries exist and the constant classes have registered their entries. */
    public static void bootStrap() {
        // Unlike Minecraft's bootStrap, which also freezes every built-in registry so that later
        // registrations fail, this stub only loads the constant classes and never freezes
        // anything, so entries can still be added after it runs.
        loadConstants();
    }

    /**
     * Loads the constant classes once. When one of them is still being initialised on this thread (it was touched
     * first and its registrations started this class), loading waits for the next registry read, so that no
     * constant class sees another one half-made.
     */
    private static void loadConstants() {
        if (loaded || loading || constantClassInitialising()) return;
        loading = true;
        try {
            ClassLoader loader = BuiltInRegistries.class.getClassLoader();
            for (String name : CONSTANT_CLASSES) {
                try {
                    Class.forName(name, true, loader);
                } catch (ClassNotFoundException absent) {
                    // Not stood in: nothing to register.
                }
            }
            loaded = true;
        } finally {
            loading = false;
        }
    }

    private static boolean constantClassInitialising() {
        java.util.Set<String> names = java.util.Set.of(CONSTANT_CLASSES);
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(
                f -> f.getMethodName().equals("<clinit>") && names.contains(f.getClassName())));
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register(key.location(), registry);
        return registry;
    }

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultId) {
        DefaultedMappedRegistry<T> registry = new DefaultedMappedRegistry<>(defaultId, key);
        REGISTRY.register(key.location(), registry);
        return registry;
    }
}
