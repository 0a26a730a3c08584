// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft): the vanilla blocks the code and the flat world use, registered as minecraft:<id>, plus their vanilla block tags.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Besides the named constants, whole wood families (planks, logs, stairs, slabs, fences, gates,
 * doors, trapdoors, plates, buttons) are registered for every vanilla wood, and beds in every
 * colour, so registry lookups by id find them as in the game.
 */
public final class Blocks {
    // ----- air and fluids -----
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0f).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0f).lightLevel(s -> 15)
                    .noLootTable().liquid()));

    // ----- stone and ground -----
    public static final Block STONE = register("stone", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block GRANITE = register("granite", stone(MapColor.DIRT, 1.5f, 6.0f));
    public static final Block DIORITE = register("diorite", stone(MapColor.QUARTZ, 1.5f, 6.0f));
    public static final Block ANDESITE = register("andesite", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(Properties.of()
            .mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(3.0f, 6.0f)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE)
            .strength(-1.0f, 3600000.0f).noLootTable()));
    /**
     * Plain Block here, so despite randomTicks it never spreads or turns to dirt, unlike
     * Minecraft's GrassBlock.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS)
            .randomTicks().strength(0.6f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(0.5f)));
    public static final Block DIRT_PATH = register("dirt_path", new DirtPathBlock(Properties.of().mapColor(MapColor.DIRT)
            .strength(0.65f)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().mapColor(MapColor.DIRT)
            .randomTicks().strength(0.6f)));
    /**
     * Sand, red sand and gravel are plain Blocks here and never fall, unlike Minecraft's falling
     * blocks.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5f)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(0.5f)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6f)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.CLAY).strength(0.6f)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW)
            .requiresCorrectToolForDrops().strength(0.2f)));
    /**
     * Plain Block: it neither melts near light nor leaves water when broken, unlike Minecraft's
     * IceBlock.
     */
    public static final Block ICE = register("ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(0.5f)
            .noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(0.5f)));
    public static final Block NETHERRACK = register("netherrack", stone(MapColor.NETHER, 0.4f, 0.4f));
    /**
     * Plain Block: standing on it does no damage here, unlike Minecraft's MagmaBlock.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER)
            .requiresCorrectToolForDrops().lightLevel(s -> 3).strength(0.5f)));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", new Block(Properties.of()
            .mapColor(MapColor.COLOR_RED).strength(1.0f)));
    /**
     * Plain stone blocks, so coal, diamond and emerald ores give no experience here, unlike
     * Minecraft, where they are experience-dropping blocks.
     */
    public static final Block COAL_ORE = register("coal_ore", stone(MapColor.STONE, 3.0f, 3.0f));
    public static final Block IRON_ORE = register("iron_ore", stone(MapColor.STONE, 3.0f, 3.0f));
    public static final Block GOLD_ORE = register("gold_ore", stone(MapColor.STONE, 3.0f, 3.0f));
    public static final Block DIAMOND_ORE = register("diamond_ore", stone(MapColor.STONE, 3.0f, 3.0f));
    public static final Block EMERALD_ORE = register("emerald_ore", stone(MapColor.STONE, 3.0f, 3.0f));

    // ----- building blocks -----
    public static final Block COBBLESTONE = register("cobblestone", stone(MapColor.STONE, 2.0f, 6.0f));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", stone(MapColor.STONE, 2.0f, 6.0f));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs", new StairBlock(
            COBBLESTONE.defaultBlockState(), Properties.ofFullCopy(COBBLESTONE)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(Properties.ofFullCopy(COBBLESTONE)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(Properties.ofFullCopy(COBBLESTONE)
            .forceSolidOn()));
    public static final Block STONE_BRICKS = register("stone_bricks", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", stone(MapColor.STONE, 1.5f, 6.0f));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(
            STONE_BRICKS.defaultBlockState(), Properties.ofFullCopy(STONE_BRICKS)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.ofFullCopy(STONE_BRICKS)));
    public static final Block IRON_BLOCK = register("iron_block", metal(MapColor.METAL));
    public static final Block GOLD_BLOCK = register("gold_block", metal(MapColor.GOLD));
    public static final Block DIAMOND_BLOCK = register("diamond_block", metal(MapColor.DIAMOND));
    public static final Block EMERALD_BLOCK = register("emerald_block", metal(MapColor.EMERALD));
    /**
     * With noLootTable, glass and glass panes never drop, even when mined with silk touch; in
     * Minecraft they then drop themselves.
     */
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).noOcclusion().noLootTable()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().strength(0.3f)
            .noOcclusion().noLootTable()));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().mapColor(MapColor.NONE)
            .requiresCorrectToolForDrops().strength(5.0f, 6.0f).noOcclusion()));
    /**
     * Plain Block: entities inside are not slowed, unlike Minecraft's web block.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).noCollission()
            .requiresCorrectToolForDrops().strength(4.0f)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0f, 3600000.8f)
            .noLootTable().noOcclusion()));
    public static final Block STRUCTURE_VOID = register("structure_void", new StructureVoidBlock(Properties.of()
            .replaceable().noCollission().noLootTable()));
    public static final Block LODESTONE = register("lodestone", new Block(Properties.of().mapColor(MapColor.METAL)
            .requiresCorrectToolForDrops().strength(3.5f)));

    // ----- wood (oak and spruce named; the other woods come from woodFamily) -----
    public static final Block OAK_PLANKS = register("oak_planks", planks(MapColor.WOOD));
    public static final Block OAK_LOG = register("oak_log", log(MapColor.WOOD));
    public static final Block OAK_LEAVES = register("oak_leaves", leaves());
    public static final Block OAK_SAPLING = register("oak_sapling", plant());
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(),
            Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.ofFullCopy(OAK_PLANKS)
            .forceSolidOn()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(true, Properties.of().mapColor(MapColor.WOOD)
            .strength(3.0f).noOcclusion()));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(true, Properties.of()
            .mapColor(MapColor.WOOD).strength(3.0f).noOcclusion()));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new PressurePlateBlock(Properties.of()
            .mapColor(MapColor.WOOD).noCollission().strength(0.5f)));
    public static final Block OAK_BUTTON = register("oak_button", new ButtonBlock(30, Properties.of().noCollission()
            .strength(0.5f)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", planks(MapColor.PODZOL));
    public static final Block SPRUCE_LOG = register("spruce_log", log(MapColor.PODZOL));

    // ----- plants -----
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().mapColor(MapColor.PLANT)
            .replaceable().noCollission().instabreak()));
    public static final Block DANDELION = register("dandelion", plant());
    public static final Block POPPY = register("poppy", plant());
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT)
            .noCollission().randomTicks().instabreak()));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().mapColor(MapColor.PLANT)
            .noCollission().randomTicks().instabreak()));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().mapColor(MapColor.PLANT)
            .noCollission().randomTicks().instabreak()));

    // ----- furnishings and functional blocks -----
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.5f)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5f)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5f)));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL)
            .requiresCorrectToolForDrops().strength(3.5f).lightLevel(s -> 15).noOcclusion()));
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollission().instabreak()
            .lightLevel(s -> 14)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, Properties.of()
            .mapColor(MapColor.PODZOL).strength(2.0f).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)
            .noOcclusion()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(false, 2, Properties.of()
            .mapColor(MapColor.PODZOL).strength(2.0f).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)
            .noOcclusion()));
    public static final Block CAULDRON = register("cauldron", new CauldronBlock(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(2.0f).noOcclusion()));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable()
            .noCollission().instabreak().lightLevel(s -> 15).noLootTable()));
    public static final Block SOUL_FIRE = register("soul_fire", new SoulFireBlock(Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollission().instabreak().lightLevel(s -> 10).noLootTable()));
    public static final Block TNT = register("tnt", new TntBlock(Properties.of().mapColor(MapColor.FIRE).instabreak()));

    // ----- redstone -----
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of()
            .noCollission().instabreak()));
    public static final Block REPEATER = register("repeater", new RepeaterBlock(Properties.of().instabreak()));
    public static final Block OBSERVER = register("observer", new ObserverBlock(Properties.of().mapColor(MapColor.STONE)
            .strength(3.0f).requiresCorrectToolForDrops()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, Properties.of()
            .mapColor(MapColor.STONE).strength(1.5f)));
    public static final Block STICKY_PISTON = register("sticky_piston", new PistonBaseBlock(true, Properties.of()
            .mapColor(MapColor.STONE).strength(1.5f)));
    public static final Block PISTON_HEAD = register("piston_head", new PistonHeadBlock(Properties.of()
            .mapColor(MapColor.STONE).strength(1.5f).noLootTable()));
    public static final Block MOVING_PISTON = register("moving_piston", new MovingPistonBlock(Properties.of()
            .mapColor(MapColor.STONE).strength(-1.0f).noLootTable().noOcclusion()));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollission().strength(0.5f)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(20, Properties.of().noCollission()
            .strength(0.5f)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock(Properties.of()
            .mapColor(MapColor.STONE).noCollission().requiresCorrectToolForDrops().strength(0.5f)));

    // ----- beds (red named; every colour registered) -----
    public static final Block WHITE_BED = register("white_bed", bed("white"));
    public static final Block RED_BED = register("red_bed", bed("red"));

    private static final String[] OTHER_BED_COLORS = {"orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "black"};

    static {
        for (String color : OTHER_BED_COLORS) register(color + "_bed", bed(color));
        // No call covers oak, so oak_wood, stripped_oak_log and stripped_oak_wood are not
        // registered, though Minecraft has them.
        woodFamily("spruce", false, false);
        for (String wood : List.of("birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry")) {
            woodFamily(wood, true, false);
        }
        woodFamily("crimson", true, true);
        woodFamily("warped", true, true);
        bambooFamily();
        bootstrapTags();
    }

    private Blocks() {
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static Block stone(MapColor color, float hardness, float resistance) {
        return new Block(Properties.of().mapColor(color).requiresCorrectToolForDrops().strength(hardness, resistance));
    }

    private static Block metal(MapColor color) {
        return new Block(Properties.of().mapColor(color).requiresCorrectToolForDrops().strength(5.0f, 6.0f));
    }

    private static Block planks(MapColor color) {
        return new Block(Properties.of().mapColor(color).strength(2.0f, 3.0f).ignitedByLava());
    }

    private static Block log(MapColor color) {
        return new RotatedPillarBlock(Properties.of().mapColor(color).strength(2.0f).ignitedByLava());
    }

    private static Block leaves() {
        return new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2f).randomTicks().noOcclusion()
                .ignitedByLava());
    }

    private static Block plant() {
        return new BushBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak());
    }

    private static Block bed(String color) {
        // Both halves map as wool here; in Minecraft the foot takes the dye's map colour and only
        // the head is wool.
        return new BedBlock(color, Properties.of().mapColor(MapColor.WOOL).strength(0.2f).noOcclusion().ignitedByLava());
    }

    /**
     * Registers a wood's blocks not named above. {@code withBase} adds planks, log and (for
     * trees) leaves and sapling; nether woods use stem/hyphae and have no leaves or sapling.
     */
    private static void woodFamily(String wood, boolean withBase, boolean nether) {
        // Overworld woods all get MapColor.WOOD here, while Minecraft gives birch, jungle, acacia,
        // dark oak, mangrove and cherry their own map colours.
        MapColor color = nether ? (wood.equals("crimson") ? MapColor.CRIMSON_STEM : MapColor.WARPED_STEM) : MapColor.WOOD;
        String log = nether ? "_stem" : "_log";
        String whole = nether ? "_hyphae" : "_wood";
        // planks() and log() add ignitedByLava, so crimson and warped planks, stems and hyphae
        // catch fire from lava here; in Minecraft nether wood does not burn.
        Block planks = withBase ? register(wood + "_planks", planks(color))
                : BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(wood + "_planks"));
        if (withBase) register(wood + log, log(color));
        register("stripped_" + wood + log, log(color));
        register(wood + whole, log(color));
        register("stripped_" + wood + whole, log(color));
        if (!nether) {
            register(wood + "_leaves", leaves());
            register(wood + "_sapling", plant());
        }
        woodShapes(wood, planks, color);
    }

    private static void bambooFamily() {
        Block planks = register("bamboo_planks", planks(MapColor.COLOR_YELLOW));
        register("bamboo_block", log(MapColor.COLOR_YELLOW));
        register("stripped_bamboo_block", log(MapColor.COLOR_YELLOW));
        woodShapes("bamboo", planks, MapColor.COLOR_YELLOW);
    }

    private static void woodShapes(String wood, Block planks, MapColor color) {
        register(wood + "_stairs", new StairBlock(planks.defaultBlockState(), Properties.ofFullCopy(planks)));
        register(wood + "_slab", new SlabBlock(Properties.ofFullCopy(planks)));
        register(wood + "_fence", new FenceBlock(Properties.ofFullCopy(planks)));
        register(wood + "_fence_gate", new FenceGateBlock(Properties.ofFullCopy(planks).forceSolidOn()));
        register(wood + "_door", new DoorBlock(true, Properties.of().mapColor(color).strength(3.0f).noOcclusion()));
        register(wood + "_trapdoor", new TrapDoorBlock(true, Properties.of().mapColor(color).strength(3.0f).noOcclusion()));
        register(wood + "_pressure_plate", new PressurePlateBlock(Properties.of().mapColor(color).noCollission()
                .strength(0.5f)));
        register(wood + "_button", new ButtonBlock(30, Properties.of().noCollission().strength(0.5f)));
    }

    // ----- vanilla block tags -----

    /**
     * Puts the vanilla block tag members (for the blocks that exist here) in the tag table; runs
     * at class init and may be run again after the table was cleared.
     */
    public static void bootstrapTags() {
        // Tags are built from block classes and id suffixes here, not from data pack tag files as
        // in Minecraft, so a block joins a tag only by matching one of these rules or the lists
        // below.
        Function<String, TagKey<Block>> tag = id -> TagKey.create(Registries.BLOCK, ResourceLocation.parse(id));
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block b = BuiltInRegistries.BLOCK.get(id);
            String path = id.getPath();
            if (b instanceof LeavesBlock) add(BlockTags.LEAVES, b);
            if (b instanceof BedBlock) add(BlockTags.BEDS, b);
            if (path.endsWith("_sapling")) add(BlockTags.SAPLINGS, b);
            if (path.endsWith("_planks")) add(tag.apply("minecraft:planks"), b);
            if (b instanceof DoorBlock) add(tag.apply("minecraft:doors"), b);
            if (b instanceof TrapDoorBlock) add(tag.apply("minecraft:trapdoors"), b);
            if (b instanceof FenceGateBlock) add(tag.apply("minecraft:fence_gates"), b);
            if (b instanceof FenceBlock) add(tag.apply("minecraft:fences"), b);
            if (b instanceof StairBlock) add(tag.apply("minecraft:stairs"), b);
            if (b instanceof SlabBlock) add(tag.apply("minecraft:slabs"), b);
            if (b instanceof WallBlock) add(tag.apply("minecraft:walls"), b);
            if (b instanceof ButtonBlock) add(tag.apply("minecraft:buttons"), b);
            if (b instanceof PressurePlateBlock) add(tag.apply("minecraft:pressure_plates"), b);
            if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")) {
                add(tag.apply("minecraft:logs"), b);
            }
            if (path.endsWith("_ore")) add(tag.apply("c:ores"), b);
        }
        add(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT);
        add(BlockTags.BASE_STONE_OVERWORLD, STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE);
        add(BlockTags.BASE_STONE_NETHER, NETHERRACK);
        add(BlockTags.SAND, SAND, RED_SAND);
        add(BlockTags.SNOW, SNOW_BLOCK);
        add(BlockTags.ICE, ICE, PACKED_ICE);
        add(BlockTags.REPLACEABLE, AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, SHORT_GRASS, STRUCTURE_VOID, FIRE, SOUL_FIRE);
        add(BlockTags.FLOWERS, DANDELION, POPPY);
        add(BlockTags.CROPS, WHEAT, CARROTS, POTATOES);
        add(BlockTags.WART_BLOCKS, NETHER_WART_BLOCK);
        TagKey.bind(BlockTags.CORALS);
        TagKey.bind(BlockTags.ALL_SIGNS);
        TagKey.bind(BlockTags.BANNERS);
        add(tag.apply("c:gravels"), GRAVEL);
        add(tag.apply("minecraft:infiniburn_overworld"), NETHERRACK, MAGMA_BLOCK);
        add(tag.apply("minecraft:infiniburn_nether"), NETHERRACK, MAGMA_BLOCK);
        add(tag.apply("minecraft:infiniburn_end"), NETHERRACK, MAGMA_BLOCK, BEDROCK);
        add(tag.apply("minecraft:campfires"), CAMPFIRE, SOUL_CAMPFIRE);
        add(tag.apply("minecraft:fire"), FIRE, SOUL_FIRE);
    }

    private static void add(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) TagKey.addMember(tag, BuiltInRegistries.BLOCK.getKey(b));
    }
}
