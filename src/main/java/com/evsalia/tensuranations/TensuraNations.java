/*
 * Registers the mod's blocks, items, storage-terminal menu and boss-altar block entity, then wires
 * them and the rest of the mod into NeoForge from the constructor. The static fields fill the
 * deferred registers as the class loads, in textual order. Nothing reaches the game registries
 * until the constructor attaches each register to the mod bus. The constructor also sets up
 * config, network and capability listeners, creative-tab entries, optional FTB Chunks and
 * Lightman's Currency integrations, data reload listeners, commands and server services. The
 * static mirror and money fields start as defaults and are swapped once, during construction, when
 * the matching mods are loaded.
 */
package com.evsalia.tensuranations;

import com.evsalia.tensuranations.block.AncientCircleBlock;
import com.evsalia.tensuranations.block.BossAltarBlock;
import com.evsalia.tensuranations.block.BossAltarEntity;
import com.evsalia.tensuranations.block.CircleFocusBlock;
import com.evsalia.tensuranations.block.CircleFocusItem;
import com.evsalia.tensuranations.block.CommandLecternBlock;
import com.evsalia.tensuranations.block.CommandLecternItem;
import com.evsalia.tensuranations.block.CoreSealItem;
import com.evsalia.tensuranations.block.DescribedBlockItem;
import com.evsalia.tensuranations.block.EvolutionAltarBlock;
import com.evsalia.tensuranations.block.ExpeditionBoardBlock;
import com.evsalia.tensuranations.block.GuardPostBlock;
import com.evsalia.tensuranations.block.LeaseCrateBlock;
import com.evsalia.tensuranations.block.LetterItem;
import com.evsalia.tensuranations.block.MailboxBlock;
import com.evsalia.tensuranations.block.NationCoreBlock;
import com.evsalia.tensuranations.block.NationCoreItem;
import com.evsalia.tensuranations.block.PactAltarBlock;
import com.evsalia.tensuranations.block.StationPortBlock;
import com.evsalia.tensuranations.block.StorageCellBlock;
import com.evsalia.tensuranations.block.StorageInterfaceBlock;
import com.evsalia.tensuranations.block.StorageTerminalBlock;
import com.evsalia.tensuranations.block.ThresholdVeilBlock;
import com.evsalia.tensuranations.block.TradingPostBlock;
import com.evsalia.tensuranations.block.TreasuryVaultBlock;
import com.evsalia.tensuranations.block.TreasuryVaultItem;
import com.evsalia.tensuranations.block.VeldoraSigilItem;
import com.evsalia.tensuranations.block.WarBannerBlock;
import com.evsalia.tensuranations.block.WarBannerItem;
import com.evsalia.tensuranations.block.WarTableBlock;
import com.evsalia.tensuranations.block.WarTableItem;
import com.evsalia.tensuranations.block.WorkstationBlock;
import com.evsalia.tensuranations.block.WorkstationItem;
import com.evsalia.tensuranations.client.ClientSetup;
import com.evsalia.tensuranations.compat.FtbChunksMirror;
import com.evsalia.tensuranations.compat.LightmansMoney;
import com.evsalia.tensuranations.compat.Mirror;
import com.evsalia.tensuranations.compat.Money;
import com.evsalia.tensuranations.data.Circles;
import com.evsalia.tensuranations.data.Evolutions;
import com.evsalia.tensuranations.data.Expeditions;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Market;
import com.evsalia.tensuranations.data.Refugees;
import com.evsalia.tensuranations.data.Workstations;
import com.evsalia.tensuranations.net.NationNet;
import com.evsalia.tensuranations.server.AncientService;
import com.evsalia.tensuranations.server.BossScaling;
import com.evsalia.tensuranations.server.CircleService;
import com.evsalia.tensuranations.server.CitizenService;
import com.evsalia.tensuranations.server.DonorService;
import com.evsalia.tensuranations.server.EpAttunementBoost;
import com.evsalia.tensuranations.server.EvolutionService;
import com.evsalia.tensuranations.server.ExpeditionService;
import com.evsalia.tensuranations.server.GearStats;
import com.evsalia.tensuranations.server.HomeService;
import com.evsalia.tensuranations.server.LinkService;
import com.evsalia.tensuranations.server.MailService;
import com.evsalia.tensuranations.server.MenuService;
import com.evsalia.tensuranations.server.NationCommands;
import com.evsalia.tensuranations.server.NationService;
import com.evsalia.tensuranations.server.NationTicker;
import com.evsalia.tensuranations.server.NpcService;
import com.evsalia.tensuranations.server.Owed;
import com.evsalia.tensuranations.server.PactService;
import com.evsalia.tensuranations.server.Protection;
import com.evsalia.tensuranations.server.QuestService;
import com.evsalia.tensuranations.server.RefugeeService;
import com.evsalia.tensuranations.server.SeasonService;
import com.evsalia.tensuranations.server.StorageNetService;
import com.evsalia.tensuranations.server.StorePoller;
import com.evsalia.tensuranations.server.TempForce;
import com.evsalia.tensuranations.server.TerminalMenu;
import com.evsalia.tensuranations.server.TitleService;
import com.evsalia.tensuranations.server.VaultService;
import com.evsalia.tensuranations.server.VeldoraRitual;
import com.evsalia.tensuranations.server.WarService;
import com.evsalia.tensuranations.server.WorkService;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Entry point: registers the Nation system's blocks and items, and ties the
 * sub-modules together. The heavy lifting lives in:
 * <ul>
 *   <li>{@code data/}   — JSON-driven definitions (levels, refugee types)</li>
 *   <li>{@code server/} — nation logic, ticking, menu, citizen harvest, homes</li>
 * </ul>
 *
 * <p>Client-only classes are set up separately through {@link ClientSetup}.
 */
@Mod(TensuraNations.MODID)
public final class TensuraNations {
    public static final String MODID = "tensura_nations";
    /**
     * Shared logger for the whole mod, obtained once at class load.
     */
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * The three registers only collect suppliers; entries are created when the registry events
     * fire after register(modBus) is called in the constructor.
     */
    public static final DeferredRegister.Blocks    BLOCKS  = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items     ITEMS   = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MODID);

    /**
     * IMenuTypeExtension.create gives a factory that also receives the network buffer; it is
     * ignored here, so the client-side menu is built from the window id and player inventory
     * alone.
     */
    public static final Supplier<net.minecraft.world.inventory.MenuType<TerminalMenu>> TERMINAL_MENU = MENUS.register("storage_terminal", () -> IMenuTypeExtension.create(
            (id, inv, buf) -> new TerminalMenu(id, inv)));

    public static final DeferredBlock<Block> NATION_CORE = BLOCKS.register("nation_core", NationCoreBlock::new);

    /**
     * The supplier calls NATION_CORE.get() lazily; it runs during item registration, after the
     * block registry is filled, so the block exists by then. The same holds for every block item
     * below.
     */
    public static final DeferredItem<Item> NATION_CORE_ITEM = ITEMS.register("nation_core",
            () -> new NationCoreItem(NATION_CORE.get(), new Item.Properties().rarity(Rarity.EPIC)));

    public static final DeferredBlock<Block> TREASURY_VAULT = BLOCKS.register("treasury_vault", TreasuryVaultBlock::new);

    public static final DeferredItem<Item> TREASURY_VAULT_ITEM = ITEMS.register("treasury_vault",
            () -> new TreasuryVaultItem(TREASURY_VAULT.get(), new Item.Properties().rarity(Rarity.RARE)));

    public static final DeferredBlock<Block> COMMAND_LECTERN = BLOCKS.register("command_lectern", CommandLecternBlock::new);

    public static final DeferredItem<Item> COMMAND_LECTERN_ITEM = ITEMS.register("command_lectern",
            () -> new CommandLecternItem(COMMAND_LECTERN.get(), new Item.Properties().rarity(Rarity.RARE)));

    public static final DeferredBlock<Block> THRESHOLD_VEIL = BLOCKS.register("threshold_veil", ThresholdVeilBlock::new);

    /**
     * DescribedBlockItem takes the block, its properties and two text lines shown for the item.
     */
    public static final DeferredItem<Item> THRESHOLD_VEIL_ITEM = ITEMS.register("threshold_veil",
            () -> new DescribedBlockItem(THRESHOLD_VEIL.get(), new Item.Properties(),
                    "A curtain that counts as a wall and a door for a home.",
                    "Creatures walk through it. Veils side by side blend into one."));

    /**
     * One CircleFocusBlock class serves both foci; the string passed in ("revival" or "teleport")
     * is the only difference between the two blocks.
     */
    public static final DeferredBlock<CircleFocusBlock> REVIVAL_FOCUS = BLOCKS.register("revival_focus", () -> new CircleFocusBlock("revival"));
    public static final DeferredItem<Item> REVIVAL_FOCUS_ITEM = ITEMS.register("revival_focus",
            () -> new CircleFocusItem(REVIVAL_FOCUS.get(), new Item.Properties().rarity(Rarity.EPIC)));

    public static final DeferredBlock<CircleFocusBlock> TELEPORT_FOCUS = BLOCKS.register("teleport_focus", () -> new CircleFocusBlock("teleport"));
    public static final DeferredItem<Item> TELEPORT_FOCUS_ITEM = ITEMS.register("teleport_focus",
            () -> new CircleFocusItem(TELEPORT_FOCUS.get(), new Item.Properties().rarity(Rarity.RARE)));

    /** The six workstation cores, by line. */
    public static final Map<String, DeferredBlock<WorkstationBlock>> CORES = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating CORE_ITEMS yields the loop order mine,
     * farm, hunting, fishing, cook, forge; the creative tab relies on that order.
     */
    public static final Map<String, DeferredItem<Item>> CORE_ITEMS = new LinkedHashMap<>();
    static {
        // Static blocks run in textual order with the field initializers, so these six cores
        // register after the foci and before STATION_PORT. Each name gets "_core" appended, e.g.
        // "mine" gives the id tensura_nations:mine_core.
        for (String line : new String[]{"mine", "farm", "hunting", "fishing", "cook", "forge"}) {
            // The enhanced-for variable is a fresh effectively-final value on each pass, so each
            // lambda keeps its own line.
            DeferredBlock<WorkstationBlock> block = BLOCKS.register(line + "_core", () -> new WorkstationBlock(line));
            CORES.put(line, block);
            // The item supplier captures this iteration's DeferredBlock and resolves it only when
            // items register.
            CORE_ITEMS.put(line, ITEMS.register(line + "_core",
                    () -> new WorkstationItem(block.get(), line, new Item.Properties().rarity(Rarity.UNCOMMON))));
        }
    }

    public static final DeferredBlock<Block> STATION_PORT = BLOCKS.register("station_port", StationPortBlock::new);

    /**
     * WorkstationItem is reused for non-line blocks by passing a key such as "station_port" in
     * place of a line name.
     */
    public static final DeferredItem<Item> STATION_PORT_ITEM = ITEMS.register("station_port",
            () -> new WorkstationItem(STATION_PORT.get(), "station_port", new Item.Properties()));

    public static final DeferredBlock<Block> EXPEDITION_BOARD = BLOCKS.register("expedition_board", ExpeditionBoardBlock::new);

    public static final DeferredItem<Item> EXPEDITION_BOARD_ITEM = ITEMS.register("expedition_board",
            () -> new WorkstationItem(EXPEDITION_BOARD.get(), "expedition_board", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> GUARD_POST = BLOCKS.register("guard_post", GuardPostBlock::new);

    public static final DeferredItem<Item> GUARD_POST_ITEM = ITEMS.register("guard_post",
            () -> new WorkstationItem(GUARD_POST.get(), "guard_post", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> STORAGE_CELL = BLOCKS.register("storage_cell", StorageCellBlock::new);

    public static final DeferredItem<Item> STORAGE_CELL_ITEM = ITEMS.register("storage_cell",
            () -> new WorkstationItem(STORAGE_CELL.get(), "storage_cell", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> STORAGE_TERMINAL = BLOCKS.register("storage_terminal", StorageTerminalBlock::new);

    public static final DeferredItem<Item> STORAGE_TERMINAL_ITEM = ITEMS.register("storage_terminal",
            () -> new WorkstationItem(STORAGE_TERMINAL.get(), "storage_terminal", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> STORAGE_INTERFACE = BLOCKS.register("storage_interface", StorageInterfaceBlock::new);

    public static final DeferredItem<Item> STORAGE_INTERFACE_ITEM = ITEMS.register("storage_interface",
            () -> new WorkstationItem(STORAGE_INTERFACE.get(), "storage_interface", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> TRADING_POST = BLOCKS.register("trading_post", TradingPostBlock::new);

    public static final DeferredItem<Item> TRADING_POST_ITEM = ITEMS.register("trading_post",
            () -> new WorkstationItem(TRADING_POST.get(), "trading_post", new Item.Properties().rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> WAR_TABLE = BLOCKS.register("war_table", WarTableBlock::new);

    public static final DeferredItem<Item> WAR_TABLE_ITEM = ITEMS.register("war_table",
            () -> new WarTableItem(WAR_TABLE.get(), new Item.Properties().rarity(Rarity.RARE)));

    public static final DeferredBlock<Block> WAR_BANNER = BLOCKS.register("war_banner", WarBannerBlock::new);

    /**
     * War banners stack to four instead of the default stack size.
     */
    public static final DeferredItem<Item> WAR_BANNER_ITEM = ITEMS.register("war_banner",
            () -> new WarBannerItem(WAR_BANNER.get(), new Item.Properties().stacksTo(4).rarity(Rarity.UNCOMMON)));

    public static final DeferredBlock<Block> LEASE_CRATE = BLOCKS.register("lease_crate", LeaseCrateBlock::new);

    public static final DeferredItem<Item> LEASE_CRATE_ITEM = ITEMS.register("lease_crate",
            () -> new DescribedBlockItem(LEASE_CRATE.get(), new Item.Properties(),
                    "Holds what was packed up from rented land when a lease ends.",
                    "Open it to collect your things."));

    public static final DeferredBlock<Block> MAILBOX = BLOCKS.register("mailbox", MailboxBlock::new);

    public static final DeferredItem<Item> MAILBOX_ITEM = ITEMS.register("mailbox",
            () -> new DescribedBlockItem(MAILBOX.get(), new Item.Properties(),
                    "Send letters by post and read your mail.",
                    "Post a letter you are holding, or collect what other players and nations sent you."));

    /**
     * Standalone item with no block, limited to one per stack.
     */
    public static final DeferredItem<Item> LETTER = ITEMS.register("letter",
            () -> new LetterItem(new Item.Properties().stacksTo(1)));

    /**
     * Must be initialized before BOSS_ALTAR_ENTITY below; static initializers run top to bottom,
     * so moving it lower would leave it null when that field calls register.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    public static final DeferredBlock<Block> BOSS_ALTAR = BLOCKS.register("boss_altar", BossAltarBlock::new);

    /**
     * The block entity type is valid only on BOSS_ALTAR. build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<BossAltarEntity>> BOSS_ALTAR_ENTITY = BLOCK_ENTITIES.register("boss_altar",
            () -> BlockEntityType.Builder.of(BossAltarEntity::new, BOSS_ALTAR.get()).build(null));

    /**
     * The second text line shows the block-entity NBT the altar reads: a boss entity id, a crystal
     * item id and a cooldown given as a long.
     */
    public static final DeferredItem<Item> BOSS_ALTAR_ITEM = ITEMS.register("boss_altar",
            () -> new DescribedBlockItem(BOSS_ALTAR.get(), new Item.Properties().rarity(Rarity.EPIC),
                    "Boss Altar", "Found in boss shrines. Set it with /setblock ... tensura_nations:boss_altar"
                    + "{boss:\"mod:entity\",crystal:\"mod:item\",cooldown:-1L}."));

    public static final DeferredBlock<Block> EVOLUTION_ALTAR = BLOCKS.register("evolution_altar", EvolutionAltarBlock::new);

    public static final DeferredItem<Item> EVOLUTION_ALTAR_ITEM = ITEMS.register("evolution_altar",
            () -> new DescribedBlockItem(EVOLUTION_ALTAR.get(), new Item.Properties().rarity(Rarity.RARE),
                    "Evolution Altar", "Evolve charged gear along the path you choose,"
                    + " and infuse magicule into it. Weapons and armor come only from here."));

    /**
     * The same PactAltarBlock class backs both altars; the flag is false here and true for
     * HERO_ALTAR, matching the demon lord and hero descriptions of their items.
     */
    public static final DeferredBlock<Block> PACT_ALTAR = BLOCKS.register("pact_altar", () -> new PactAltarBlock(false));
    public static final DeferredBlock<Block> HERO_ALTAR = BLOCKS.register("hero_altar", () -> new PactAltarBlock(true));
    public static final DeferredItem<Item> HERO_ALTAR_ITEM = ITEMS.register("hero_altar",
            () -> new DescribedBlockItem(HERO_ALTAR.get(), new Item.Properties().rarity(Rarity.EPIC),
                    "Hero's Altar", "Pick two blessings of the hero's path, make an offering"
                    + " and accept a random curse."));
    public static final DeferredItem<Item> PACT_ALTAR_ITEM = ITEMS.register("pact_altar",
            () -> new DescribedBlockItem(PACT_ALTAR.get(), new Item.Properties().rarity(Rarity.EPIC),
                    "Demon Lord's Altar", "Pick two blessings of the demon lord's path,"
                    + " make an offering and accept a random curse."));
    public static final DeferredBlock<Block> ANCIENT_CIRCLE = BLOCKS.register("ancient_circle", AncientCircleBlock::new);

    public static final DeferredItem<Item> ANCIENT_CIRCLE_ITEM = ITEMS.register("ancient_circle",
            () -> new DescribedBlockItem(ANCIENT_CIRCLE.get(), new Item.Properties().rarity(Rarity.EPIC),
                    "Ancient Circle", "Travel to your nation's teleportation circles,"
                    + " and return here once."));

    /**
     * VeldoraSigilItem is shared by three single-stack items, told apart only by the key string
     * ("milim", "leon", "veldora").
     */
    public static final DeferredItem<Item> MILIM_CRYSTAL = ITEMS.register("milim_crystal",
            () -> new VeldoraSigilItem(new Item.Properties().rarity(Rarity.EPIC).stacksTo(1), "milim"));
    public static final DeferredItem<Item> LEON_CRYSTAL = ITEMS.register("leon_crystal",
            () -> new VeldoraSigilItem(new Item.Properties().rarity(Rarity.EPIC).stacksTo(1), "leon"));

    public static final DeferredItem<Item> VELDORA_SIGIL = ITEMS.register("veldora_sigil",
            () -> new VeldoraSigilItem(new Item.Properties().rarity(Rarity.EPIC).stacksTo(1), "veldora"));

    /**
     * Core seals stack to one and are fire resistant, so they survive fire and lava as dropped
     * items.
     */
    public static final DeferredItem<Item> CORE_SEAL = ITEMS.register("core_seal",
            () -> new CoreSealItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    /** Mirrors nation data into FTB Chunks when present. No-op without it. */
    public static Mirror mirror = Mirror.NONE;

    /** Money from Lightman's Currency when present, item money otherwise. */
    public static Money money = Money.ITEMS;

    public TensuraNations(IEventBus modBus, ModContainer container) {
        // Config.SPEC is registered as a COMMON config under the given file name.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC, "tensura_nations-server.toml");
        modBus.addListener(GearStats::onModify);
        // Attaching the registers here is what makes the static entries above real; it has to
        // happen during construction, before the registry events fire.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // NationNet, the capability hooks and GearStats listen on the mod bus; each event type is
        // inferred from the method reference.
        modBus.addListener(NationNet::register);
        modBus.addListener(VaultService::registerCaps);
        modBus.addListener(WorkService::registerCaps);
        modBus.addListener(ExpeditionService::registerCaps);
        modBus.addListener(StorageNetService::registerCaps);
        // ClientSetup is called only on the physical client, so its client-only code is never
        // reached on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) ClientSetup.init(modBus);

        // Adds items to the vanilla functional_blocks tab in the order of the accept calls.
        // LEASE_CRATE, LETTER and CORE_SEAL are not placed in this tab.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey().location().equals(ResourceLocation.withDefaultNamespace("functional_blocks"))) {
                e.accept(NATION_CORE_ITEM.get());
                e.accept(TREASURY_VAULT_ITEM.get());
                e.accept(COMMAND_LECTERN_ITEM.get());
                e.accept(THRESHOLD_VEIL_ITEM.get());
                e.accept(REVIVAL_FOCUS_ITEM.get());
                e.accept(TELEPORT_FOCUS_ITEM.get());
                // Follows the LinkedHashMap order, so the six cores appear mine through forge
                // between the teleport focus and the guard post.
                CORE_ITEMS.values().forEach(i -> e.accept(i.get()));
                e.accept(GUARD_POST_ITEM.get());
                e.accept(STORAGE_CELL_ITEM.get());
                e.accept(STORAGE_TERMINAL_ITEM.get());
                e.accept(STORAGE_INTERFACE_ITEM.get());
                e.accept(TRADING_POST_ITEM.get());
                e.accept(STATION_PORT_ITEM.get());
                e.accept(EXPEDITION_BOARD_ITEM.get());
                e.accept(WAR_TABLE_ITEM.get());
                e.accept(WAR_BANNER_ITEM.get());
                e.accept(MAILBOX_ITEM.get());
                e.accept(VELDORA_SIGIL.get());
                e.accept(BOSS_ALTAR_ITEM.get());
                e.accept(ANCIENT_CIRCLE_ITEM.get());
                e.accept(PACT_ALTAR_ITEM.get());
                e.accept(EVOLUTION_ALTAR_ITEM.get());
                e.accept(HERO_ALTAR_ITEM.get());
                e.accept(MILIM_CRYSTAL.get());
                e.accept(LEON_CRYSTAL.get());
            }
        });

        // Both FTB mods must be present; the mirror's init() runs once here, before any server
        // starts.
        if (ModList.get().isLoaded("ftbchunks") && ModList.get().isLoaded("ftbteams")) {
            mirror = new FtbChunksMirror();
            mirror.init();
        }
        // Only the presence of the mod decides the swap; there is no config switch in this code.
        if (ModList.get().isLoaded("lightmanscurrency")) {
            money = new LightmansMoney();
        }

        // This event fires on every data load, including /reload, so the seven data singletons are
        // added as reload listeners each time and reread their data.
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent e) -> {
            e.addListener(Levels.INSTANCE);
            e.addListener(Refugees.INSTANCE);
            e.addListener(Circles.INSTANCE);
            e.addListener(Evolutions.INSTANCE);
            e.addListener(Workstations.INSTANCE);
            e.addListener(Expeditions.INSTANCE);
            e.addListener(Market.INSTANCE);
        });
        // Command trees are rebuilt whenever commands are registered; DonorService, PactService
        // and SeasonService add commands next to NationCommands on the same dispatcher.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
            NationCommands.register(e.getDispatcher());
            DonorService.registerCommands(e.getDispatcher());
            PactService.registerCommands(e.getDispatcher());
            SeasonService.registerCommands(e.getDispatcher());
        });

        // The lambda reads mirror when the server starts, so it uses whatever instance the
        // constructor picked above, or Mirror.NONE.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> mirror.syncAll(e.getServer()));
        // Each service's register() is called exactly once, during construction. If any of them
        // add listeners for the same event and priority, those listeners run in the order listed
        // here.
        NationService.registerEvents();
        NationTicker.register();
        MenuService.register();
        CitizenService.register();
        HomeService.register();
        RefugeeService.register();
        CircleService.register();
        Owed.register();
        TempForce.register();
        WorkService.register();
        ExpeditionService.register();
        WarService.register();
        MailService.register();
        TitleService.register();
        SeasonService.register();
        LinkService.register();
        DonorService.register();
        StorePoller.register();
        QuestService.register();
        NpcService.register();
        VeldoraRitual.register();
        PactService.register();
        AncientService.register();
        Protection.register();
        EvolutionService.register();
        BossScaling.register();
        EpAttunementBoost.register();

    }

    /** A ResourceLocation in this mod's namespace. */
    public static ResourceLocation id(String path) {
        // Builds an id in this mod's namespace, e.g. id("nation_core") gives
        // tensura_nations:nation_core.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
