// Stand-in for net.minecraft.world.item.Items (Minecraft): vanilla items registered as "minecraft:<id>", block items for the vanilla blocks.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * A selection of the game's items with their game values (stack sizes, food, tool tiers and
 * damage). Block items read their Blocks constant on first use, so this class may be initialised
 * while Blocks is. At the end, every block already registered that has no item yet (and has one
 * in the game) gets a plain block item under the block's id. Tools are put into the vanilla item
 * tags (swords, axes, pickaxes, shovels, hoes).
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // ---- block items ----
    public static final Item STONE = registerBlock("stone", () -> Blocks.STONE);
    public static final Item GRASS_BLOCK = registerBlock("grass_block", () -> Blocks.GRASS_BLOCK);
    public static final Item DIRT = registerBlock("dirt", () -> Blocks.DIRT);
    public static final Item COARSE_DIRT = registerBlock("coarse_dirt", () -> Blocks.COARSE_DIRT);
    public static final Item PODZOL = registerBlock("podzol", () -> Blocks.PODZOL);
    public static final Item COBBLESTONE = registerBlock("cobblestone", () -> Blocks.COBBLESTONE);
    public static final Item COBBLESTONE_SLAB = registerBlock("cobblestone_slab", () -> Blocks.COBBLESTONE_SLAB);
    public static final Item COBBLESTONE_WALL = registerBlock("cobblestone_wall", () -> Blocks.COBBLESTONE_WALL);
    public static final Item BEDROCK = registerBlock("bedrock", () -> Blocks.BEDROCK);
    public static final Item OAK_LOG = registerBlock("oak_log", () -> Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = registerBlock("oak_planks", () -> Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = registerBlock("spruce_planks", () -> Blocks.SPRUCE_PLANKS);
    public static final Item OAK_STAIRS = registerBlock("oak_stairs", () -> Blocks.OAK_STAIRS);
    public static final Item OAK_FENCE = registerBlock("oak_fence", () -> Blocks.OAK_FENCE);
    public static final Item OAK_DOOR = registerBlock("oak_door", () -> Blocks.OAK_DOOR);
    public static final Item STONE_BRICKS = registerBlock("stone_bricks", () -> Blocks.STONE_BRICKS);
    public static final Item POLISHED_ANDESITE = registerBlock("polished_andesite", () -> Blocks.POLISHED_ANDESITE);
    public static final Item GLASS_PANE = registerBlock("glass_pane", () -> Blocks.GLASS_PANE);
    public static final Item IRON_BARS = registerBlock("iron_bars", () -> Blocks.IRON_BARS);
    public static final Item LANTERN = registerBlock("lantern", () -> Blocks.LANTERN);
    public static final Item CHEST = registerBlock("chest", () -> Blocks.CHEST);
    public static final Item BARREL = registerBlock("barrel", () -> Blocks.BARREL);
    public static final Item CRAFTING_TABLE = registerBlock("crafting_table", () -> Blocks.CRAFTING_TABLE);
    public static final Item FARMLAND = registerBlock("farmland", () -> Blocks.FARMLAND);
    public static final Item DIRT_PATH = registerBlock("dirt_path", () -> Blocks.DIRT_PATH);
    public static final Item LODESTONE = registerBlock("lodestone", () -> Blocks.LODESTONE);
    public static final Item RED_BED = registerBlock("red_bed", () -> Blocks.RED_BED);
    public static final Item BARRIER = registerBlock("barrier", () -> Blocks.BARRIER);
    public static final Item STRUCTURE_VOID = registerBlock("structure_void", () -> Blocks.STRUCTURE_VOID);
    /**
     * The game makes this an ItemNameBlockItem, named after the item rather than after the wheat
     * block; here it is a plain BlockItem.
     */
    public static final Item WHEAT_SEEDS = registerBlock("wheat_seeds", () -> Blocks.WHEAT);

    // ---- materials ----
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    /**
     * In the game netherite scrap is fire resistant; this stub leaves out fireResistant().
     */
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    /**
     * In the game the netherite ingot is fire resistant; this stub leaves out fireResistant().
     */
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    /**
     * The game uses BoneMealItem, which fertilises blocks; here it is a plain Item.
     */
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * The game uses EggItem, which can be thrown; here it is a plain Item that only has the stack
     * size of 16.
     */
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    /**
     * The game uses EnderpearlItem, which can be thrown; here it is a plain Item that only has the
     * stack size of 16.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item(new Item.Properties()));
    public static final Item NETHER_WART = register("nether_wart", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item(new Item.Properties()));
    /**
     * The game uses ArrowItem, which bows and crossbows need to build projectiles; here it is a
     * plain Item.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item SHULKER_SHELL = register("shulker_shell", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item DRAGON_BREATH = register("dragon_breath",
            new Item(new Item.Properties().craftRemainder(GLASS_BOTTLE).rarity(Rarity.UNCOMMON)));
    /**
     * The game uses BucketItem with the water fluid, which places water; here it is a plain Item
     * with only the remainder and the stack size.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * The game uses MilkBucketItem, which clears effects when drunk; here it is a plain Item.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * The game uses PotionItem, which has a potion contents component; here all three potions are
     * plain Items with no contents.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    /**
     * The game uses ExperienceBottleItem, which can be thrown and has an enchantment glint; here
     * it is a plain Item with only the rarity.
     */
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    // ---- food ----
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F).build())));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    /**
     * The game makes carrots and potatoes ItemNameBlockItems; here they are plain BlockItems.
     */
    public static final Item CARROT = register("carrot",
            new BlockItem(() -> Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F).build())));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F).build())));
    public static final Item POTATO = register("potato",
            new BlockItem(() -> Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F).build())));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(food(1, 0.6F).build())));
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties().food(food(2, 0.3F).build())));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F).build())));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8F).build())));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(food(3, 0.3F).build())));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(food(8, 0.8F).build())));
    /**
     * Raw chicken in the game can give a hunger effect when eaten; this food has no effects.
     */
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(food(2, 0.3F).build())));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(food(6, 0.6F).build())));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties().food(food(2, 0.3F).build())));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(food(6, 0.8F).build())));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().food(food(3, 0.3F).build())));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(food(6, 0.8F).build())));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties().food(food(1, 0.1F).build())));
    /**
     * Pufferfish in the game gives poison, hunger and nausea when eaten; this food has no effects.
     */
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(food(1, 0.1F).build())));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(food(8, 0.3F).build())));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(new Item.Properties().food(food(1, 0.3F).fast().build())));
    /**
     * Rotten flesh in the game often gives a hunger effect; this food has no effects.
     */
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F).build())));
    /**
     * Spider eye in the game gives poison when eaten; this food has no effects.
     */
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(food(2, 0.8F).build())));
    /**
     * The golden apple in the game gives regeneration and absorption; this food has only
     * nutrition, saturation and alwaysEdible.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple",
            new Item(new Item.Properties().rarity(Rarity.RARE).food(food(4, 1.2F).alwaysEdible().build())));
    /**
     * The enchanted golden apple in the game gives regeneration, absorption, resistance and fire
     * resistance; this food has none of those effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple",
            new Item(new Item.Properties().rarity(Rarity.EPIC).component(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .food(food(4, 1.2F).alwaysEdible().build())));
    public static final Item MUSHROOM_STEW = register("mushroom_stew",
            new Item(new Item.Properties().stacksTo(1).food(food(6, 0.6F).build())));
    /**
     * The game uses HoneyBottleItem, which removes poison when drunk; here it is a plain Item.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle",
            new Item(new Item.Properties().craftRemainder(GLASS_BOTTLE).stacksTo(16).food(food(6, 0.1F).build())));

    // ---- tools and weapons ----
    public static final Item WOODEN_SWORD = register("wooden_sword",
            new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel",
            new ShovelItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 1.5F, -3.0F))));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe",
            new PickaxeItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 1.0F, -2.8F))));
    public static final Item WOODEN_AXE = register("wooden_axe",
            new AxeItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 6.0F, -3.2F))));
    public static final Item WOODEN_HOE = register("wooden_hoe",
            new HoeItem(Tiers.WOOD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 0.0F, -3.0F))));
    public static final Item STONE_SWORD = register("stone_sword",
            new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item STONE_SHOVEL = register("stone_shovel",
            new ShovelItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 1.5F, -3.0F))));
    public static final Item STONE_PICKAXE = register("stone_pickaxe",
            new PickaxeItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 1.0F, -2.8F))));
    public static final Item STONE_AXE = register("stone_axe",
            new AxeItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 7.0F, -3.2F))));
    public static final Item STONE_HOE = register("stone_hoe",
            new HoeItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, -1.0F, -2.0F))));
    public static final Item IRON_SWORD = register("iron_sword",
            new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item IRON_SHOVEL = register("iron_shovel",
            new ShovelItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.5F, -3.0F))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe",
            new PickaxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item IRON_AXE = register("iron_axe",
            new AxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item IRON_HOE = register("iron_hoe",
            new HoeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, -2.0F, -1.0F))));
    public static final Item GOLDEN_SWORD = register("golden_sword",
            new SwordItem(Tiers.GOLD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel",
            new ShovelItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 1.5F, -3.0F))));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe",
            new PickaxeItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 1.0F, -2.8F))));
    public static final Item GOLDEN_AXE = register("golden_axe",
            new AxeItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 6.0F, -3.0F))));
    public static final Item GOLDEN_HOE = register("golden_hoe",
            new HoeItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 0.0F, -3.0F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword",
            new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel",
            new ShovelItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe",
            new PickaxeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F))));
    public static final Item DIAMOND_AXE = register("diamond_axe",
            new AxeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F))));
    public static final Item DIAMOND_HOE = register("diamond_hoe",
            new HoeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, -3.0F, 0.0F))));
    public static final Item NETHERITE_SWORD = register("netherite_sword",
            new SwordItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel",
            new ShovelItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 1.5F, -3.0F))));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe",
            new PickaxeItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 1.0F, -2.8F))));
    public static final Item NETHERITE_AXE = register("netherite_axe",
            new AxeItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 5.0F, -3.0F))));
    public static final Item NETHERITE_HOE = register("netherite_hoe",
            new HoeItem(Tiers.NETHERITE, new Item.Properties().fireResistant().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, -4.0F, 0.0F))));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));

    /** Blocks that have no item of their own in the game (crops and the like are placed by another item). */
    private static final Set<String> NO_ITEM = Set.of("air", "cave_air", "void_air", "water", "lava", "fire", "soul_fire",
            "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem", "redstone_wire", "tripwire",
            "nether_portal", "end_portal", "end_gateway", "piston_head", "moving_piston", "bubble_column", "cocoa",
            "sweet_berry_bush", "frosted_ice", "kelp_plant", "tall_seagrass", "cave_vines", "cave_vines_plant");

    static {
        registerMissingBlockItems();
        bootstrapTags();
    }

    /** The vanilla tool tags; the host calls this again after a reload clears the tags. */
    public static void bootstrapTags() {
        // In the game, item tags come from data pack tag files rather than from code in Items;
        // this stub fills only these five tool tags, so every other item tag stays empty here.
        tag(ItemTags.SWORDS, WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD);
        tag(ItemTags.SHOVELS, WOODEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, GOLDEN_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL);
        tag(ItemTags.PICKAXES, WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE,
                NETHERITE_PICKAXE);
        tag(ItemTags.AXES, WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE);
        tag(ItemTags.HOES, WOODEN_HOE, STONE_HOE, IRON_HOE, GOLDEN_HOE, DIAMOND_HOE, NETHERITE_HOE);
    }

    private Items() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static Item registerBlock(String id, Supplier<Block> block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static FoodProperties.Builder food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier);
    }

    private static void tag(TagKey<Item> tag, Item... items) {
        for (Item item : items) {
            TagKey.addMember(tag, BuiltInRegistries.ITEM.getKey(item));
        }
    }

    /** A plain block item for each registered block that has an item in the game but none here yet. */
    private static void registerMissingBlockItems() {
        BlockItem.resolvePending();
        List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.BLOCK.keySet());
        for (ResourceLocation id : ids) {
            String path = id.getPath();
            if (!id.getNamespace().equals("minecraft") || BuiltInRegistries.ITEM.containsKey(id) || NO_ITEM.contains(path)
                    || path.startsWith("potted_") || path.startsWith("attached_") || path.contains("wall_torch")
                    || path.endsWith("_wall_sign") || path.endsWith("_wall_hanging_sign") || path.endsWith("_wall_banner")
                    || path.endsWith("_wall_head") || path.endsWith("_wall_skull") || path.endsWith("_wall_fan")) {
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (!Item.BY_BLOCK.containsKey(block)) {
                register(path, new BlockItem(block, new Item.Properties()));
            }
        }
    }
}
