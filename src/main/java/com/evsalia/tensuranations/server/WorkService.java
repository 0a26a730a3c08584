/*
 * Keeps a nation's workstations, guard posts, storage cells, terminals, interfaces and trading
 * posts in step with the world, and drives the citizens assigned to them. Placement goes through
 * checkPlace and then placed. An unbuilt station gets a ghost preview from plan and preview, and
 * build or upgrade then stamps its template into the world and records the blocks. structure()
 * caches those blocks as a block-to-core map, which the break, place and explosion hooks and the
 * item capabilities all read. Four server-tick loops share the Nation data: workTick produces or
 * processes goods, guardTick picks foes, scheduleTick flags workers and sends them to their spot,
 * and moveTick walks, shelters and fights. Static maps keyed by player or citizen UUID hold
 * session state such as open panels, terminal views, walking progress and guard targets, and every
 * change to persistent data is followed by setDirty so the save picks it up.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.WorkstationBlock;
import com.evsalia.tensuranations.data.Circles;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Dishes;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.StationStorage;
import com.evsalia.tensuranations.data.Woods;
import com.evsalia.tensuranations.data.Workstations;
import com.evsalia.tensuranations.net.NationNet;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Workstations, guard posts and the nation's storage network: placing,
 * building and upgrading them, and the work, guard, schedule and movement
 * ticks that drive the citizens assigned to them.
 */
public final class WorkService {
    /**
     * Only static members; nothing creates an instance.
     */
    private WorkService() {
    }

    /** Guard posts and their job id. */
    public static final String GUARD = "guard";

    /**
     * Kind strings for the blocks that are not workstations. checkPlace and placed test for them
     * first, and each is stored in its own nation collection rather than in nation.stations.
     */
    public static final String POST = "guard_post";
    /**
     * A placed cell adds slots to the shared nation storage through recalcStorage, and its upgrade
     * level lives in nation.storageLevels.
     */
    public static final String STORAGE_CELL = "storage_cell";
    /**
     * Terminals give deposit and withdraw reach: nearTerminal treats anyone within 12 blocks of
     * one as close enough.
     */
    public static final String STORAGE_TERMINAL = "storage_terminal";
    /** Lets hoppers and pipes reach the nation's storage. */
    public static final String STORAGE_INTERFACE = "storage_interface";
    /**
     * When the last Trading Post is removed, forget calls TradeService.shutDown for the nation.
     */
    public static final String TRADING_POST = "trading_post";

    /** Persistent-data flag on non-guard workers; they are invulnerable while it is set. */
    static final String SAFE_TAG = "tensura_nations_worker";

    /** The last spot each citizen was sent to, so it isn't sent there again every schedule tick. */
    private static final Map<UUID, Long> LAST_SPOT = new HashMap<>();
    /** block → its core, rebuilt whenever buildings change. */
    private static Map<Long, Long> STRUCT;
    /** Custom stations' port blocks → their core. */
    private static Map<Long, Long> PORTS = new HashMap<>();
    /** Who has a workstation open, so refreshOpen can update it. */
    private static final Map<UUID, Long> WORK_OPEN = new HashMap<>();
    /** The level of a removed storage cell, kept for its dropped item. */
    private record CellDrop(UUID nation, int level) {}

    /**
     * Keyed by packed cell position. stashCellLevel fills it, and whichever runs first removes the
     * entry: takeCellDropLevel for the dropped item, or the next-tick refund task. So a level is
     * never both restored and refunded.
     */
    private static final Map<Long, CellDrop> CELL_DROPS = new HashMap<>();
    /**
     * The guard post panel each player last opened, by packed position. openPost records it on a
     * first open, and refreshOpen re-sends it or drops it.
     */
    private static final Map<UUID, Long> POST_OPEN = new HashMap<>();

    /** Skills that count as "works well at X", by substring of the skill name. */
    static final Map<String, List<String>> SKILLS = Map.of(
            "miner", List.of("earth", "dig", "strength", "stone", "steel"),
            "farmer", List.of("plant", "nature", "growth", "earth", "water"),
            "hunter", List.of("sense", "heat", "shadow", "stealth", "magic sense", "bow"),
            "fisher", List.of("water", "sense", "patience"),
            "cook", List.of("fire", "flame", "heat", "gourmet", "glutton", "cook"),
            "smith", List.of("fire", "flame", "steel", "earth", "craft", "artisan"),
            GUARD, List.of("sense", "heat", "body armor", "strength", "sword", "steel"));

    /**
     * Races that work a job well, by the same substring match as skills.
     * A matching citizen gets one extra roll.
     */
    static final Map<String, List<String>> RACES = Map.of(
            "miner", List.of("dwarf", "golem", "kobold"),
            "farmer", List.of("goblin", "human", "elf", "dryad", "kobold"),
            "hunter", List.of("direwolf", "wolf", "elf", "goblin", "lizardman", "kijin"),
            "fisher", List.of("lizardman", "merfolk", "human", "slime"),
            "cook", List.of("human", "kijin", "goblin", "orc"),
            "smith", List.of("dwarf", "kijin", "ogre", "golem"),
            GUARD, List.of("direwolf", "wolf", "ogre", "orc", "lizardman", "dragonewt", "knight"));

    /** Storage entries sent per terminal sync; the rest scrolls. */
    static final int WINDOW = 126;

    /** Per-player view of the storage panel: search text and scroll offset. */
    private static final Map<UUID, View> VIEWS = new HashMap<>();

    /**
     * setView trims the query, lower-cases it, cuts it to 32 characters and floors the offset at
     * 0. openTerminal clamps the offset again against the filtered count.
     */
    record View(String query, int offset) {
    }

    /** Coalesces the terminal refreshes a burst of clicks would otherwise fire. */
    private static final Set<UUID> REFRESH_SOON = new HashSet<>();

    /** Which mob a guard is currently fighting. */
    private static final Map<UUID, UUID> GUARD_TARGET = new HashMap<>();

    /** A citizen walking to a spot: best distance so far and how long it has
     *  stalled. If it stops getting closer it is teleported there. */
    private static final Map<UUID, double[]> WALKING = new HashMap<>();
    /** Citizens who have been herded to shelter for this war window. */
    private static final Set<UUID> SHELTERED = new HashSet<>();
    /** When each guard last struck, so the swings land on a cooldown. */
    private static final Map<UUID, Integer> LAST_HIT = new HashMap<>();

    /** Drop the cached structure after any building changes. */
    static void invalidate() {
        // The next structure() call replaces both STRUCT and PORTS. Callers invoke this after any
        // change to a station's blocks, ports or built state.
        STRUCT = null;
    }

    /**
     * Built once per invalidation: maps every block of every built station in every nation to that
     * station's core position, and replaces PORTS with each custom station's ports in the same
     * pass. Unbuilt stations add nothing, so blueprint footprints are not guarded by the break and
     * place hooks.
     */
    static Map<Long, Long> structure(MinecraftServer server) {
        // The cached result stands until invalidate() or the server-stop hook clears it.
        if (STRUCT != null) return STRUCT;
        Map<Long, Long> m = new HashMap<>();
        Map<Long, Long> p = new HashMap<>();
        // Keys of nation.stations are packed core positions from BlockPos.asLong.
        for (Nation n : NationData.get(server).all()) for (var e : n.stations.entrySet()) {
            Nation.Station st = e.getValue();
            // Unbuilt blueprints are left out, so a ghost's spots can still be broken or built
            // over.
            if (!st.built) continue;
            if (st.blocks.isEmpty() && !st.custom) {
                // Older builds lack the list; derive it once for this station's level (a custom
                // building has no template blocks).
                Workstations.Def dd = Workstations.get(st.kind);
                // Keeps only non-air template blocks, the same rule build() uses. They are written
                // back onto st.blocks, so later rebuilds reuse them.
                if (dd != null) for (var rpl : dd.tier(st.level).at(
                        BlockPos.of(e.getKey()), Direction.from2DDataValue(st.facing), st.wood)) {
                    if (!rpl.state().isAir()) st.blocks.add(rpl.rel().asLong());
                }
            }
            // Each block maps to one core; if two stations listed the same block, the later one in
            // iteration order would win.
            for (long b : st.blocks) m.put(b, e.getKey());
            // Ports are tracked here only for custom stations; an official station's port blocks
            // are already in st.blocks because build() records them there.
            if (st.custom) for (long b : st.ports) p.put(b, e.getKey());
        }
        STRUCT = m;
        // PORTS is swapped in only here, so code that reads it without calling structure() first
        // can see an older map.
        PORTS = p;
        return m;
    }

    /** The workstation core a block belongs to, or null. */
    static Long coreOf(Level level, BlockPos pos) {
        // Client levels and levels without a server get null, so every event hook and capability
        // treats the block as ordinary.
        if (level.isClientSide || level.getServer() == null) return null;
        // A miss here means the block belongs to no built station.
        Long core = structure(level.getServer()).get(pos.asLong());
        if (core == null) return null;
        // The block only counts while its workstation still exists.
        Nation nat = NationData.get(level.getServer()).stationAt(level, BlockPos.of(core));
        // Returns the core only while stationAt still finds a nation with a station there, so a
        // cached entry for a vanished core counts for nothing.
        return nat == null ? null : core;
    }

    /** Station for a core position, or for any block of its building. */
    static Nation.Station stationFor(ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        // stationAt succeeds when pos is itself a core; otherwise pos is a building block or a
        // port.
        Nation nation = data.stationAt(level, pos);
        if (nation == null) {
            // Building blocks resolve through the structure cache.
            Long core = coreOf(level, pos);
            if (core == null) {
                // Refreshes the cache so PORTS matches it before the port lookup.
                structure(level.getServer());
                core = PORTS.get(pos.asLong());
            }
            if (core == null) return null;
            nation = data.stationAt(level, BlockPos.of(core));
            if (nation == null) return null;
            // From here pos is the core, which is the key nation.stations uses.
            pos = BlockPos.of(core);
        }
        Nation.Station st = nation.stations.get(pos.asLong());
        // Sizes and wires the station's pools on every lookup, so capabilities always see the
        // current tier's slot counts.
        if (st != null) prepStorage(level.getServer(), nation, st);
        return st;
    }

    /** Farms are the stations of the farmer job. */
    static boolean isFarm(Workstations.Def def) {
        return "farmer".equals(def.job());
    }

    /** Does this station take pipe/hopper input at all? Farms only eat seeds. */
    static boolean hasInput(Workstations.Def def) {
        // Processing stations take raw input and farms take seeds; any other station exposes its
        // storage only.
        return def.process() != null || isFarm(def);
    }

    /** Bottles, potion inputs and potion ingredients belong with the brewer. */
    static boolean isBrewItem(ItemStack stack) {
        // The method is static and has no level, so it asks the running server for its brewing
        // rules; with no server, or with an empty stack, nothing counts as brew stock.
        MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null || stack.isEmpty()) return false;
        // Empty bottles are accepted outright.
        if (stack.is(net.minecraft.world.item.Items.GLASS_BOTTLE)) return true;
        net.minecraft.world.item.alchemy.PotionBrewing brewing = server.potionBrewing();
        // Anything potion brewing accepts as a base input counts.
        if (brewing.isInput(stack)) return true;
        // Ingredients pass only if they are neither food nor sugar, so sugar goes to the cook's
        // input even though it is a brewing ingredient.
        if (!brewing.isIngredient(stack)) return false;
        // Sugar and other food stay with the cook.
        return stack.get(net.minecraft.core.component.DataComponents.FOOD) == null
                && !stack.is(net.minecraft.world.item.Items.SUGAR);
    }

    /** Where items pushed into this station go: the brew pool for potion
     *  stock on level 2+ cooking stations, the input for everything else. */
    static StationStorage routeInput(Workstations.Def def, Nation.Station st, ItemStack stack) {
        // Both conditions matter. A level 1 cooking station, or any non-cooking station, sends a
        // glass bottle to st.input like everything else; a cooking station at level 2 or more
        // routes it to st.brew.
        return "smoking".equals(def.process()) && st.level >= 2 && isBrewItem(stack)
                ? st.brew : st.input;
    }

    /** Size a station's stock and input to its level, wired to the save. */
    static void prepStorage(MinecraftServer server, Nation nation, Nation.Station st) {
        // Every caller that is about to read or fill a pool calls this first, so the sizes follow
        // the station's current tier and level.
        Workstations.Def def = Workstations.get(st.kind);
        Workstations.Tier t = def == null ? null : def.tier(st.level);
        // A missing def or tier falls back to 27 slots holding single stacks.
        int slots = t == null ? 27 : t.storage();
        int stack = t == null ? 1 : t.stack();
        st.storage.resize(slots, stack);
        // One callback marks the nation data dirty for every change to stock, input or brew.
        st.storage.onChange = () -> NationData.get(server).setDirty();
        // Input grows with the building too.
        int inputSlots = def != null && isFarm(def)
                ? 3 * Math.max(1, st.level)   // seeds: three slots per level
                : Math.max(9, slots / 3);
        // Example: a level 2 farm gets 3 × 2 = 6 seed slots; a station with 54 storage slots gets
        // max(9, 18) = 18 input slots, and one with 27 gets max(9, 9) = 9.
        st.input.resize(inputSlots, stack);
        st.input.onChange = st.storage.onChange;
        // Cooking stations from level 2 keep a second pool for bottles
        // and other potion stock.
        if (def != null && "smoking".equals(def.process()) && st.level >= 2) {
            // Example: 54 storage slots give max(9, 9) = 9 brew slots and 27 give max(9, 4) = 9,
            // so the pool never has fewer than nine.
            st.brew.resize(Math.max(9, slots / 6), stack);
            st.brew.onChange = st.storage.onChange;
        }
    }

    /** Storage and input seen as one handler: storage slots first, then
     *  input slots. Only storage can be pulled from; inserts go to the input
     *  (farms: seeds only; potion stock goes to the brew pool). */
    record Both(Nation.Station st) implements IItemHandler {
        @Override
        public int getSlots() {
            return st.storage.getSlots() + st.input.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int i) {
            // Index mapping example: with 27 storage and 9 input slots, index 26 is the last
            // storage slot and index 30 is input slot 3.
            return i < st.storage.getSlots() ? st.storage.getStackInSlot(i)
                    : st.input.getStackInSlot(i - st.storage.getSlots());
        }

        /**
         * Fills only the input slot the pipe aimed at instead of going through StationStorage.add,
         * except for farm and brew routing.
         */
        @Override
        public ItemStack insertItem(int i, ItemStack stack, boolean sim) {
            // Storage indexes never accept items, so automation can only feed the input side.
            if (i < st.storage.getSlots() || stack.isEmpty()) return stack;
            Workstations.Def def = Workstations.get(st.kind);
            // Farms refuse anything FarmSeeds does not call a seed and return the whole stack.
            if (def != null && isFarm(def) && !FarmSeeds.isSeed(stack)) return stack;
            // Bottles and brewing stock belong with the brewer, whichever
            // slot the pipe aimed at.
            if (def != null && "smoking".equals(def.process())
                    && st.level >= 2 && isBrewItem(stack)) return st.brew.add(stack.copy(), sim);
            // Converts the handler index to an input slot index.
            int side = i - st.storage.getSlots();
            StationStorage.Slot sl = st.input.slots.get(side);
            // Each slot holds one item kind; a different item offered to an occupied slot is
            // refused whole.
            if (sl.count > 0 && !ItemStack.isSameItemSameComponents(sl.item, stack)) return stack;
            // cap gives the per-item limit of an input slot. Example: cap 128, slot holding 100,
            // stack of 64: 28 move and 36 come back.
            int room = st.input.cap(stack) - sl.count;
            int moved = Math.min(stack.getCount(), room);
            if (moved <= 0) return stack;
            if (!sim) {
                // The slot keeps a one-count template in item and the real amount in count.
                if (sl.count == 0) sl.item = stack.copyWithCount(1);
                sl.count += moved;
                // Only a real insert fires onChange; a simulation leaves the data and the dirty
                // flag alone.
                st.input.onChange.run();
            }
            // Returns EMPTY when everything fit, or a new stack with the leftover count; the
            // caller's stack is never shrunk here.
            return stack.getCount() == moved ? ItemStack.EMPTY
                    : stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int i, int amount, boolean sim) {
            // Input and brew slots cannot be drained through the handler, so pipes only pull
            // finished products.
            return i < st.storage.getSlots() ? st.storage.extractItem(i, amount, sim) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int i) {
            return i < st.storage.getSlots() ? st.storage.getSlotLimit(i)
                    : st.input.getSlotLimit(i - st.storage.getSlots());
        }

        @Override
        public boolean isItemValid(int i, ItemStack stack) {
            // Reports only input indexes as valid, though insertItem can still reject an item
            // there because of its content.
            return i >= st.storage.getSlots();
        }
    }

    /**
     * Registers NeoForge event-bus listeners that keep station buildings intact, reset caches when
     * the server stops, and run the four periodic loops.
     */
    public static void register() {
        // Nobody walks off with someone's smelter by breaking it.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.BlockEvent.BreakEvent e) -> {
            // Events on the client side are ignored; only the server knows the structure.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            // Any block that coreOf maps to a live station is protected.
            if (coreOf(sl, e.getPos()) != null) {
                // Cancelling keeps the block and its drops where they are; the message points to
                // packing, which returns everything.
                e.setCanceled(true);
                e.getPlayer().displayClientMessage(Component.literal(
                        "This is part of a workstation. Sneak + right-click its core to pack it all up.")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        });
        // Nothing gets placed over them either.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent placed) -> {
            if (!(placed.getLevel() instanceof ServerLevel sl)) return;
            // A single-block placement into a mapped spot is refused without a message.
            if (coreOf(sl, placed.getPos()) != null) placed.setCanceled(true);
        });
        // Multi-block placements are checked by their reported position.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent placed) -> {
            if (!(placed.getLevel() instanceof ServerLevel sl)) return;
            if (coreOf(sl, placed.getPos()) != null) placed.setCanceled(true);
        });
        // Explosions leave them standing.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ExplosionEvent.Detonate boom) -> {
            if (!(boom.getLevel() instanceof ServerLevel sl)) return;
            // Removing the positions from the affected list keeps them standing while the rest of
            // the blast goes ahead.
            boom.getAffectedBlocks().removeIf(pos -> coreOf(sl, pos) != null);
        });
        // Static caches must not carry over into the next world.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> {
            // Between server sessions, clears the structure cache, open work panels, last-sent
            // spots and hit cooldowns.
            STRUCT = null;
            WORK_OPEN.clear();
            LAST_SPOT.clear();
            LAST_HIT.clear();
        });

        // The slow loops: work, guards, schedules and movement.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post tick) -> {
            MinecraftServer server = tick.getServer();
            // The server tick count drives all four loops; each remainder places a loop at a fixed
            // point within its period.
            int t = server.getTickCount();
            // Runs once a second, which is why st.progress counts seconds against cycleSeconds.
            if (t % 20 == 7) workTick(server);       // work cycles and loot
            if (t % 40 == 13) guardTick(server);     // defend the posts
            if (t % 100 == 31) scheduleTick(server); // send citizens to work or home
            // Runs every half second; walk() relies on this period when it adds half a second of
            // stall per call.
            if (t % 10 == 3) moveTick(server);       // walk where they belong
        });
    }

    /** Pipes, hoppers and Create talk to the blocks inside a building. */
    public static void registerCaps(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
        // Collects every workstation core block plus the shared port block, and registers one
        // provider for all of them.
        java.util.List<Block> blocks = new java.util.ArrayList<>();
        TensuraNations.CORES.values().forEach(h -> blocks.add(h.get()));
        blocks.add(TensuraNations.STATION_PORT.get());
        for (Block b : blocks) {
            event.registerBlock(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                    (level, pos, state, be, side) -> {
                        // Capabilities resolve only on the server; clients get null.
                        if (!(level instanceof ServerLevel sl)) return null;
                        // stationFor accepts a core, a building block or a port, so all of them
                        // reach the same station.
                        Nation.Station st = stationFor(sl, pos);
                        // Blueprints expose nothing until built.
                        if (st == null || !st.built) return null;
                        // Stations that take input expose it next to their storage.
                        Workstations.Def def = Workstations.get(st.kind);
                        // Stations with input expose the combined Both view. All others expose
                        // their stock directly, which lets pipes pull from it but not insert.
                        return def != null && hasInput(def) ? new Both(st) : st.storage;
                    }, b);
        }
    }

    /** The core block for a workstation kind, or null. */
    static Block blockFor(String kind) {
        // Looks the kind up in the registered cores; an unknown kind gives null.
        return switch (kind) {
            default -> TensuraNations.CORES.containsKey(kind) ? TensuraNations.CORES.get(kind).get() : null;
        };
    }

    /** The item that places this kind; the guard post item for anything else. */
    static ItemStack itemFor(String kind) {
        return switch (kind) {
            // Any kind missing from CORE_ITEMS gets the guard post item.
            default -> TensuraNations.CORE_ITEMS.containsKey(kind)
                    ? new ItemStack(TensuraNations.CORE_ITEMS.get(kind).get())
                    : new ItemStack(TensuraNations.GUARD_POST_ITEM.get());
        };
    }

    /**
     * Display name for a job id; null means no job.
     */
    static String jobName(String job) {
        return job == null ? "No job" : switch (job) {
            case "miner" -> "Miner";
            case "farmer" -> "Farmer";
            case "hunter" -> "Hunter";
            case "fisher" -> "Fisher";
            case "cook" -> "Cook";
            case "smith" -> "Smith";
            case GUARD -> "Guard";
            // Any other id is capitalised; for example "brewer" becomes "Brewer".
            default -> Character.toUpperCase(job.charAt(0)) + job.substring(1);
        };
    }

    /** Why a spot cannot take this workstation or post, or null if it can. */
    public static Component checkPlace(ServerPlayer player, ServerLevel level, BlockPos pos, String kind) {
        // Runs the checks in a fixed order and returns the first failure: membership, management
        // rank, land ownership, then the cap for the kind. Workstations are also checked for
        // datapack presence, the nation-wide station cap and same-kind spacing.
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        // One noun feeds every message below.
        String noun = kind.equals(WorkService.POST) ? "a guard post"
                : kind.equals(WorkService.STORAGE_CELL) ? "a Storage Cell"
                : kind.equals(STORAGE_TERMINAL) ? "a Storage Terminal"
                : kind.equals(STORAGE_INTERFACE) ? "a Storage Interface"
                : kind.equals(TRADING_POST) ? "a Trading Post"
                : "a workstation";
        if (nation == null) return NationService.err("Found or join a nation before placing " + noun + ".");
        if (!nation.powerOf(player.getUUID()).canManage())
            return NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can place " + noun + ".");
        // Compares by identity: the land's owner must be this exact Nation object.
        if (data.ownerAt(level, pos) != nation)
            return NationService.err("Place " + noun + " inside your nation's land.");
        if (kind.equals(WorkService.POST)) {
            // Guard posts are capped by config alone, not by nation level.
            int cap = Config.MAX_GUARD_POSTS.get();
            if (nation.guardPosts.size() >= cap)
                return NationService.err("Your nation already has " + nation.guardPosts.size()
                        + " guard posts, the most it can have.");
            return null;
        }
        if (kind.equals(STORAGE_CELL)) {
            // Cells, terminals, trading posts and interfaces are capped by the nation's level
            // through Levels.
            int cap = Levels.cellCap(nation);
            if (nation.storageCells.size() >= cap)
                return NationService.err("Your nation already has " + nation.storageCells.size()
                        + " Storage Cells, the most a " + Levels.nameOf(nation)
                        + " can have. Grow your nation for more.");
            return null;
        }
        if (kind.equals(STORAGE_TERMINAL)) {
            int cap = Levels.terminalCap(nation);
            if (nation.storageTerminals.size() >= cap)
                return NationService.err("Your nation already has " + nation.storageTerminals.size()
                        + " Storage Terminals, the most a " + Levels.nameOf(nation)
                        + " can have. Grow your nation for more.");
            return null;
        }
        if (kind.equals(TRADING_POST)) {
            int cap = Levels.tradingPostCap(nation);
            if (nation.tradingPosts.size() >= cap)
                return NationService.err("Your nation already has " + nation.tradingPosts.size()
                        + " Trading Posts, the most a " + Levels.nameOf(nation)
                        + " can have. Grow your nation for more.");
            return null;
        }
        if (kind.equals(STORAGE_INTERFACE)) {
            int cap = Levels.interfaceCap(nation);
            if (nation.storageInterfaces.size() >= cap)
                return NationService.err("Your nation already has " + nation.storageInterfaces.size()
                        + " Storage Interfaces, the most a " + Levels.nameOf(nation)
                        + " can have. Grow your nation for more.");
            return null;
        }
        Workstations.Def def = Workstations.get(kind);
        if (def == null) return NationService.err("The " + kind + " workstation is missing from the datapack.");
        // The cap counts every station, built or still a blueprint.
        int cap = Config.MAX_WORKSTATIONS.get();
        if (nation.stations.size() >= cap)
            return NationService.err("Your nation already has " + nation.stations.size()
                    + " workstations, the most it can have.");
        int spacing = Config.SAME_KIND_SPACING.get();
        for (var e : nation.stations.entrySet()) {
            if (!e.getValue().kind.equals(kind)) continue;
            double d = Math.sqrt(BlockPos.of(e.getKey()).distSqr(pos));
            if (d < spacing)
                return NationService.err("Another " + Workstations.get(kind).name() + " is " + (int) d
                        + " blocks away. Keep the same kind of workstation at least " + spacing + " blocks apart.");
        }
        // Null means the spot is acceptable.
        return null;
    }

    /** The level stored on a workstation or cell item, at least 1. */
    public static int levelOf(ItemStack stack) {
        // No custom data means level 1; a tag without stationLevel reads as 0 and is raised to 1.
        net.minecraft.world.item.component.CustomData cd = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        return cd == null ? 1 : Math.max(1, cd.copyTag().getInt("stationLevel"));
    }

    /** A workstation, post or storage block got placed: record it and tell the player. */
    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos, String kind) {
        // Default for items that carry no stored level.
        placed(player, level, pos, kind, 1);
    }

    /** As above, restoring an upgrade level stored on the item. */
    public static void placed(ServerPlayer player, ServerLevel level, BlockPos pos, String kind, int stored) {
        // Records the block in the placer's nation without checking again; checkPlace must have
        // passed before this call.
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        // A placer without a nation leaves nothing recorded.
        if (nation == null) return;
        if (kind.equals(POST)) {
            nation.guardPosts.add(pos.asLong());
            data.setDirty();
            player.sendSystemMessage(NationService.info("Guard post placed. Give citizens the Guard job at a Command Lectern and they'll patrol from here."));
            return;
        }
        if (kind.equals(STORAGE_CELL)) {
            nation.storageCells.add(pos.asLong());
            // Clamps the carried level to between 1 and the number of configured cell levels.
            // Example: five configured levels and a level 7 item give 5, while an empty list makes
            // max(1, 0) = 1 and forces level 1.
            int slv = Math.max(1, Math.min(Math.max(1, ((java.util.List<?>) Config.STORAGE_SLOTS_PER_LEVEL.get()).size()), stored));
            // Level 1 is the default, so nothing is stored for it.
            if (slv > 1) {
                nation.storageLevels.put(pos.asLong(), slv);
                var st = level.getBlockState(pos);
                // Only a real cell block is restyled, and its shown level stops at 4.
                if (st.is(TensuraNations.STORAGE_CELL.get()))
                    level.setBlock(pos, st.setValue(com.evsalia.tensuranations.block.StorageCellBlock.LEVEL, Math.min(4, slv)), 3);
            }
            // Every cell changes capacity, so the shared storage is resized right away.
            recalcStorage(nation);
            data.setDirty();
            player.sendSystemMessage(NationService.info(
                    "Storage Cell placed" + (slv > 1 ? " at level " + slv : "")
                            + ". Right-click it to upgrade it; everything it stores shows up at any Storage Terminal."));
            return;
        }
        if (kind.equals(TRADING_POST)) {
            nation.tradingPosts.add(pos.asLong());
            data.setDirty();
            player.sendSystemMessage(NationService.info(
                    "Trading Post placed. Right-click it to list items from your storage, buy from "
                            + "other nations or barter. Only the Ruler, Co-Ruler and Stewards can trade; "
                            + "everyone can browse."));
            return;
        }
        if (kind.equals(STORAGE_INTERFACE)) {
            nation.storageInterfaces.put(pos.asLong(), new Nation.Iface());
            data.setDirty();
            player.sendSystemMessage(NationService.info(
                    "Storage Interface placed. Hoppers, pipes and Create can put items into the "
                            + "nation's storage and pull them out here. Right-click it to set a filter."));
            return;
        }
        if (kind.equals(STORAGE_TERMINAL)) {
            nation.storageTerminals.add(pos.asLong());
            data.setDirty();
            player.sendSystemMessage(NationService.info("Storage Terminal placed. Right-click it to deposit and withdraw from the nation's storage network."));
            return;
        }
        // Any other kind is a workstation and starts as an unbuilt blueprint.
        Nation.Station st = new Nation.Station(kind);
        // Facing comes from the placed core's block state, and the template's orientation follows
        // it.
        st.facing = level.getBlockState(pos).getValue(WorkstationBlock.FACING).get2DDataValue();
        // Keep the level the item carried.
        Workstations.Def d = Workstations.get(kind);
        // The carried level is clamped to the def's range; an unknown def leaves the Station's
        // default level.
        if (d != null) st.level = Math.max(1, Math.min(stored, d.maxLevel()));
        nation.stations.put(pos.asLong(), st);
        data.setDirty();
        // Opens the blueprint at once, so the player sees the ghost and any problems.
        preview(player, nation, pos);
    }

    /** Tear a station's building down: drop the contents of whatever is still
     *  there and empty the spots. */
    static void removeBuilding(ServerLevel level, Nation.Station st) {
        // Containers are spilled before each block is cleared, because replacing the block with
        // air would discard its block entity and items.
        for (long b : st.blocks) {
            BlockPos pos = BlockPos.of(b);
            dropContents(level, pos);
            // Flag 18 is UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: clients see the change, but
            // neighbours get no shape updates.
            if (!level.getBlockState(pos).isAir())
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
        }
        // The station record stays but owns no blocks or ports; invalidate then lets the break
        // protection lapse.
        st.blocks.clear();
        st.ports.clear();
        invalidate();
    }

    /** A nation block at this spot is gone: forget it, refund its upgrades and idle its workers. */
    public static void forget(Level level, BlockPos pos) {
        // Scans every nation and stops at the first one that had anything recorded at pos.
        NationData data = NationData.get(level.getServer());
        for (Nation n : data.all()) {
            // A cell's level is stashed for its dropped item; other upgrades are refunded.
            if (n.storageCells.contains(pos.asLong()))
                stashCellLevel(level.getServer(), n, pos.asLong(), storageLevel(n, pos.asLong()));
            else refundUpgrades(n, pos.asLong());
            // A station there is dropped from the nation, and its building is torn down when the
            // level is a server level.
            Nation.Station st = n.stations.remove(pos.asLong());
            if (st != null && level instanceof ServerLevel sl) removeBuilding(sl, st);
            boolean wasCell = n.storageCells.remove(pos.asLong());
            // The non-short-circuit | makes every remove run, so the spot is cleared from all
            // collections even after an earlier one matched.
            boolean was = st != null | n.guardPosts.remove(pos.asLong()) | wasCell
                    | n.storageTerminals.remove(pos.asLong())
                    | n.storageInterfaces.remove(pos.asLong()) != null | n.tradingPosts.remove(pos.asLong());
            // Guard and storage levels are dropped unconditionally; the refund or stash above has
            // already read them.
            n.guardLevels.remove(pos.asLong());
            n.storageLevels.remove(pos.asLong());
            // Capacity is recomputed only after the cell is out of storageCells.
            if (wasCell) recalcStorage(n);
            // A nation with nothing at pos passes on to the next nation.
            if (!was) continue;
            // This runs after the removal, so losing the last post shuts trading down; it also
            // runs for any other removal while the nation has no posts.
            if (n.tradingPosts.isEmpty()) TradeService.shutDown(level.getServer(), data, n);
            // Workers on a spot that is gone go idle.
            for (Citizen c : n.roster.values())
                if (c.job != null && c.workAt == pos.asLong()) { c.job = null; c.workAt = 0L; }
            data.setDirty();
            // The scan ends at the first nation that owned the spot.
            return;
        }
    }

    /** Keep a removed cell's level for its dropped item to pick up; if nothing
     *  claims it by the next tick, refund the upgrades instead. */
    private static void stashCellLevel(MinecraftServer server, Nation n, long pos, int level) {
        // A level 1 cell has nothing to restore or refund.
        if (level <= 1) return;
        CELL_DROPS.put(pos, new CellDrop(n.id, level));
        // Runs on the next tick, which gives the block's drop handler one tick to claim the level
        // through takeCellDropLevel.
        server.tell(new net.minecraft.server.TickTask(server.getTickCount() + 1, () -> {
            // The entry is removed first, so a level already claimed yields null here and no
            // refund.
            CellDrop stored = CELL_DROPS.remove(pos);
            if (stored == null) return;
            // The nation may be gone by then, in which case nothing is refunded.
            var nat = com.evsalia.tensuranations.data.NationData.get(server).byId(stored.nation());
            if (nat == null) return;
            // No drop claimed the level: give back what the upgrades cost.
            long back = paidFor(Config.STORAGE_UPGRADE_COST.get(), stored.level());
            // Example with costs [100, 250]: a level 3 cell refunds 100 + 250 = 350.
            if (back <= 0) return;
            nat.treasury += back;
            nat.addLog("Nation", back, "refund for a lost Storage Cell's upgrades");
            com.evsalia.tensuranations.data.NationData.get(server).setDirty();
        }));
    }

    /** The level stashed for a cell removed at this spot, or 1. */
    public static int takeCellDropLevel(BlockPos pos) {
        // Removes the stash, so a second call for the same spot gets 1 and the pending refund task
        // finds nothing.
        CellDrop stored = CELL_DROPS.remove(pos.asLong());
        return stored == null ? 1 : stored.level();
    }

    /** Mark a dropped cell item with its level. */
    public static void markCellLevel(ItemStack stack, int level) {
        // Writes the same stationLevel key that levelOf reads back when the item is placed.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("stationLevel", level);
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
        // Replaces any lore on the stack with one line naming the level.
        stack.set(net.minecraft.core.component.DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(
                        java.util.List.of(Component.literal("Level " + level
                                + ": place it to put the cell back at this level.")
                                .withStyle(ChatFormatting.GOLD))));
    }

    /** Refund what the treasury paid for a removed guard post's or cell's upgrades. */
    private static void refundUpgrades(Nation n, long post) {
        // Only guard posts and storage cells carry paid upgrades; any other position refunds
        // nothing.
        long total = 0;
        String what = null;
        if (n.guardPosts.contains(post)) {
            total = paidFor(Config.GUARD_UPGRADE_COST.get(), guardLevel(n, post));
            what = "guard post";
        } else if (n.storageCells.contains(post)) {
            total = paidFor(Config.STORAGE_UPGRADE_COST.get(), storageLevel(n, post));
            what = "Storage Cell";
        }
        // A level 1 post or cell refunds nothing and leaves no log line.
        if (total <= 0) return;
        n.treasury += total;
        n.addLog("Nation", total, "refund for a removed " + what + "'s upgrades");
    }

    /** Sum the upgrade costs to bring something up to this level. */
    private static long paidFor(java.util.List<? extends Number> costs, int level) {
        // Adds the cost of each step from level 1 up to level, repeating the last cost once level
        // runs past the list. Example: costs [100, 250] and level 4 give 100 + 250 + 250 = 600;
        // level 1 gives 0.
        long total = 0;
        // No configured costs means nothing was ever paid.
        if (costs.isEmpty()) return 0;
        for (int l = 1; l < level; l++)
            total += costs.get(Math.min(costs.size() - 1, l - 1)).longValue();
        return total;
    }

    /** Remove every workstation, post and storage block a nation has,
     *  tearing down the workstation buildings when the level is given. */
    public static void removeAll(ServerLevel level, Nation nation) {
        // Cores are cleared first, but only where a WorkstationBlock still stands, so a position
        // already used for something else is left alone.
        if (level != null) for (long b : nation.stations.keySet()) {
            BlockPos p = BlockPos.of(b);
            if (level.getBlockState(p).getBlock() instanceof WorkstationBlock)
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        // Then every recorded building is torn down and its containers are spilled.
        if (level != null) for (Nation.Station st : nation.stations.values()) removeBuilding(level, st);
        // With a null level the world edits are skipped, but every record is still forgotten.
        nation.stations.clear();
        nation.guardPosts.clear();
        nation.storageCells.clear();
        nation.storageLevels.clear();
        nation.storageTerminals.clear();
        nation.storageInterfaces.clear();
        nation.tradingPosts.clear();
        // The storage goes with the cells.
        nation.storage.resize(0, 1);
        // Drops the structure cache so the cleared buildings stop being protected.
        invalidate();
    }

    // ---- build a workstation ----------------------------------------------

    /** Blocks to place, why it cannot go, and how many blocks it would clear. */
    record Plan(List<Workstations.Placed> blocks, List<String> problems, int cleared) {
    }

    /** A rule on a custom building: how much was found and how much is needed. */
    record Check(String label, int have, int need, boolean ok) {
    }

    /**
     * Plans the station's current level.
     */
    static Plan plan(ServerLevel level, Nation nation, BlockPos core, Nation.Station st) {
        return plan(level, nation, core, st, st.level);
    }

    /** tier selects which building's footprint we measure in the world */
    static Plan plan(ServerLevel level, Nation nation, BlockPos core, Nation.Station st, int tier) {
        // Checks every block of the chosen tier's footprint, placed at core with the station's
        // facing and wood. It collects why the building cannot go there and counts how many solid
        // blocks would be cleared.
        Workstations.Def def = Workstations.get(st.kind);
        List<String> problems = new ArrayList<>();
        int cleared = 0;
        // The tier argument lets upgradePreview and upgrade measure the next level's footprint
        // with the same checks.
        List<Workstations.Placed> blocks = def.tier(tier).at(core, Direction.from2DDataValue(st.facing), st.wood);
        NationData data = NationData.get(level.getServer());
        // Set once the land problem is reported, so it appears only once.
        boolean owned = false;
        for (Workstations.Placed p : blocks) {
            BlockPos pos = p.rel();
            // The footprint has to stay inside the nation's land (reported once).
            if (!owned && data.ownerAt(level, pos) != nation) {
                problems.add("It reaches outside your nation's land.");
                owned = true;
            }
            BlockState existing = level.getBlockState(pos);
            // A spot that already holds the exact target state needs nothing.
            if (existing.equals(p.state())) continue;          // already as built
            if (p.state().isAir() && existing.isAir()) continue; // either way, empty
            // Blocks of this station's own building are fine.
            Long owner = coreOf(level, pos);
            // Blocks this station already owns may be built over, which lets an upgrade reuse its
            // old building.
            if (owner != null && owner == core.asLong()) continue;
            // A chest or furnace has to be emptied by hand: we will not
            // silently eat a player's storage.
            if (level.getBlockEntity(pos) != null) {
                // Location problems stop being added once the list has six entries, but the
                // remaining blocks are still checked.
                if (problems.size() < 6) problems.add(existing.getBlock().getName().getString()
                        + " in the way at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                        + " (empty or move it first)");
                continue;
            }
            // Blocks owned by a different core are never taken.
            if (owner != null) {
                if (problems.size() < 6) problems.add("Another workstation's building is in the way at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                continue;
            }
            // Nation pieces (another core, a lectern, the vault, a focus) are
            // never cut out of the ground.
            if (isNationBlock(existing)) {
                if (problems.size() < 6) problems.add(existing.getBlock().getName().getString()
                        + " in the way at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                continue;
            }
            // A negative destroy speed marks unbreakable blocks such as bedrock.
            if (existing.getDestroySpeed(level, pos) < 0) {
                if (problems.size() < 6) problems.add("Unbreakable " + existing.getBlock().getName().getString()
                        + " in the way at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
                continue;
            }
            // Anything solid in the way is cleared and dropped when building.
            if (!existing.isAir() && !existing.canBeReplaced()) cleared++;
        }
        // The plan always carries the full block list; callers decide whether its problems block
        // building.
        return new Plan(blocks, problems, cleared);
    }

    /** Nation blocks a building never cuts out. */
    static boolean isNationBlock(BlockState state) {
        // Matched by exact block, except that any WorkstationBlock counts.
        net.minecraft.world.level.block.Block b = state.getBlock();
        return b == TensuraNations.NATION_CORE.get()
                || b == TensuraNations.TREASURY_VAULT.get()
                || b == TensuraNations.COMMAND_LECTERN.get()
                || b == TensuraNations.REVIVAL_FOCUS.get()
                || b == TensuraNations.TELEPORT_FOCUS.get()
                || b instanceof WorkstationBlock
                || b == TensuraNations.GUARD_POST.get();
    }

    /** Show the planned building to the player as a transparent ghost. */
    static void preview(ServerPlayer player, Nation nation, BlockPos core) {
        // Sends two packets: the ghost blocks, then the build panel.
        Nation.Station st = nation.stations.get(core.asLong());
        Workstations.Def def = st == null ? null : Workstations.get(st.kind);
        // Nothing is shown for a position without a station, or for a kind missing from the
        // datapack.
        if (def == null) return;
        ServerLevel level = player.serverLevel();
        Plan plan = plan(level, nation, core, st);
        List<long[]> at = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        // Only spots that would change become ghosts; a spot already in its target state, or air
        // that stays air, is skipped.
        for (Workstations.Placed p : plan.blocks()) {
            BlockState existing = level.getBlockState(p.rel());
            if (existing.equals(p.state()) || (p.state().isAir() && existing.isAir())) continue;
            at.add(new long[]{p.rel().asLong()});
            // States travel as numeric ids from Block.getId.
            states.add(net.minecraft.world.level.block.Block.getId(p.state()));
        }
        CompoundTag ghost = new CompoundTag();
        ghost.putString("kind", "ghost");
        long[] arr = new long[at.size()];
        int[] ids = new int[states.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = at.get(i)[0];
            ids[i] = states.get(i);
        }
        ghost.putLongArray("at", arr);
        ghost.putIntArray("states", ids);
        ghost.putLong("focus", core.asLong());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(ghost));

        CompoundTag t = new CompoundTag();
        t.putString("kind", "build");
        t.putLong("pos", core.asLong());
        t.putString("name", def.name());
        t.putString("facing", Direction.from2DDataValue(st.facing).getName());
        t.putInt("cleared", plan.cleared());
        t.putInt("blocks", plan.blocks().size());
        t.putString("wood", Woods.label(st.wood));
        ListTag probs = new ListTag();
        for (String s : plan.problems()) probs.add(StringTag.valueOf(s));
        t.put("problems", probs);
        // canBuild tells the client whether this player may build; build() checks the rank again
        // itself.
        t.putBoolean("canBuild", nation.powerOf(player.getUUID()).canManage());
        // Only kinds whose def has custom rules offer the custom-building route.
        t.putBoolean("canCustom", def.custom() != null);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
    }

    /** Step an unbuilt blueprint's wood by delta, in the order of Woods.all().
     *  Returns 1 when the wood changed. */
    public static int cycleWood(ServerPlayer player, BlockPos core, int delta) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), core);
        // Only managers of the nation that owns the station may change it.
        if (nation == null || nation != data.of(player.getUUID())
                || !nation.powerOf(player.getUUID()).canManage()) return 0;
        Nation.Station st = nation.stations.get(core.asLong());
        // A built station keeps its wood.
        if (st.built) return 0;
        List<String> woods = Woods.all();
        int i = woods.indexOf(st.wood);
        // An unknown wood (index -1) counts as the first entry, and floorMod wraps both ways.
        // Example: four woods, index 0 and delta -1 give index 3.
        i = Math.floorMod(Math.max(0, i) + delta, woods.size());
        st.wood = woods.get(i);
        data.setDirty();
        // The ghost is sent again so the player sees the new wood.
        preview(player, nation, core);
        return 1;
    }

    /**
     * Turn a planned building by 90° clockwise around its core.
     */
    public static int rotate(ServerPlayer player, BlockPos core) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), core);
        if (nation == null || nation != data.of(player.getUUID())
                || !nation.powerOf(player.getUUID()).canManage()) return 0;
        Nation.Station st = nation.stations.get(core.asLong());
        if (st.built) return 0;
        // Facing is the 2D data value; a clockwise turn goes north to east, east to south, and so
        // on.
        Direction d = Direction.from2DDataValue(st.facing).getClockWise();
        st.facing = d.get2DDataValue();
        // The core block turns with it.
        ServerLevel level = player.serverLevel();
        var state = level.getBlockState(core);
        // The core block's FACING follows, with flag 2, which updates clients only.
        if (state.getBlock() instanceof WorkstationBlock)
            level.setBlock(core, state.setValue(WorkstationBlock.FACING, d), 2);
        data.setDirty();
        preview(player, nation, core);
        return 1;
    }

    /** The blueprint's Build button. */
    public static int build(ServerPlayer player, BlockPos core) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), core);
        if (nation == null || nation != data.of(player.getUUID())
                || !nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can build this."));
            return 0;
        }
        Nation.Station st = nation.stations.get(core.asLong());
        // A second click on a built station does nothing.
        if (st.built) return 0;
        ServerLevel level = player.serverLevel();
        // The plan is made again here, since the world may have changed since the preview.
        Plan plan = plan(level, nation, core, st);
        if (!plan.problems().isEmpty()) {
            // Only the first problem is quoted; the preview sent below lists them all.
            NationService.say(player, NationService.err("Can't build yet: " + plan.problems().get(0)));
            preview(player, nation, core);
            return 0;
        }
        // The station's block and port lists are rebuilt from the plan, including spots that
        // already matched.
        st.blocks.clear();   // recorded below, straight off the plan
        st.ports.clear();
        for (Workstations.Placed p : plan.blocks()) {
            BlockState existing = level.getBlockState(p.rel());
            // Air entries in the template are cleared in the world but never recorded as part of
            // the building.
            if (!p.state().isAir()) {
                st.blocks.add(p.rel().asLong());
                // A port block on a built station is that station's pipe entrance.
                if (p.state().is(TensuraNations.STATION_PORT.get()))
                    st.ports.add(p.rel().asLong());
            }
            // Matching spots are recorded above but not written again.
            if (existing.equals(p.state()) || (p.state().isAir() && existing.isAir())) continue;
            // drop whatever we are writing over
            if (!existing.isAir() && !existing.canBeReplaced()) Block.dropResources(existing, level, p.rel(), null);
            // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: clients see the block, but no neighbour shape
            // updates run during placement.
            level.setBlock(p.rel(), p.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Neighbour updates only once every block is in place.
        for (Workstations.Placed p : plan.blocks())
            level.blockUpdated(p.rel(), p.state().getBlock());
        // Marked built only after every block is placed.
        st.built = true;
        // The next structure() call protects the new blocks.
        invalidate();
        data.setDirty();
        level.playSound(null, core, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.8f, 1.2f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                core.getX() + 0.5, core.getY() + 1.2, core.getZ() + 0.5, 20, 2.0, 1.0, 2.0, 0.0);
        // The ghost is removed now that the real blocks stand.
        clearGhosts(player);

        // The close packet tells the client to shut the build panel.
        CompoundTag close = new CompoundTag();
        close.putString("kind", "build");
        close.putBoolean("close", true);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(close));
        Workstations.Def def = Workstations.get(st.kind);
        NationService.say(player, NationService.ok("The " + def.name()
                + " is built" + (plan.cleared() > 0 ? "; " + plan.cleared() + " cleared blocks dropped as items" : "")
                + ". Give citizens the " + jobName(def.job()) + " job at a Command Lectern."));
        return 1;
    }

    /** Forget every ghost this player was shown. */
    static void clearGhosts(ServerPlayer player) {
        // An empty position list replaces whatever ghost the client was showing.
        CompoundTag ghost = new CompoundTag();
        ghost.putString("kind", "ghost");
        ghost.putLongArray("at", new long[0]);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(ghost));
    }

    // ---- the work panel ---------------------------------------------------

    /** Right-clicking the core block of a workstation. */
    public static void use(ServerPlayer player, BlockPos pos, boolean sneaking, ItemStack held) {
        // Decides in order: orphaned core, captured land, outsider, sneak-pack, blueprint, failing
        // custom building, tool swap, input drop, and finally the work panel.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), pos);
        // A core that no nation records is removed and handed back as its item.
        if (nation == null) {
            // Stale core never cleaned up: remove it and return the item.
            ServerLevel sl = player.serverLevel();
            Block was = sl.getBlockState(pos).getBlock();
            // Flag 3 updates clients and neighbours.
            sl.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            if (was instanceof WorkstationBlock ws) {
                ItemStack back = itemFor(ws.kind);
                // If the inventory is full, the item is dropped at the player instead.
                if (!player.getInventory().add(back)) player.drop(back, false);
            }
            player.sendSystemMessage(NationService.info("This workstation belonged to no nation, so you packed it up."));
            return;
        }
        // Captured land: its workstation follows the holder.
        Nation holder = WarService.capturedHolder(data, nation, pos);
        if (holder != null) {
            // Members of the holding nation open the owner's station panel as if it were their
            // own; the owners get an explanation and anyone else a name.
            if (holder.members.containsKey(player.getUUID())) openWork(player, nation, pos, false);
            else if (nation.members.containsKey(player.getUUID()))
                player.sendSystemMessage(NationService.err(holder.name
                        + " holds this land, so its workstation is theirs to use until the war ends or you take the chunk back."));
            else player.sendSystemMessage(NationService.info("This workstation belongs to ").append(nation.displayName()));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("This workstation belongs to ").append(nation.displayName()));
            return;
        }
        Nation.Station st = nation.stations.get(pos.asLong());
        boolean canManage = nation.powerOf(player.getUUID()).canManage();
        // Sneak + right-click packs a station back up, contents and all.
        if (sneaking && canManage) { pack(player, nation, pos, st); return; }
        // A blueprint opens the build preview instead of the panel.
        if (!st.built) { preview(player, nation, pos); return; }
        // A custom building that fails its rules shows what is missing to an empty hand.
        if (st.custom && !st.customOk && held.isEmpty()) { customCheck(player, pos, false); return; }

        Workstations.Def def = Workstations.get(st.kind);
        // Right-clicking the core with the matching tool swaps it in.
        if (!held.isEmpty() && def != null && toolFits(held, def.tool())) {
            // The old tool is swapped out in the same click and returned to the player.
            ItemStack old = st.tool;
            // Only one item of the held stack is taken.
            st.tool = held.copyWithCount(1);
            held.shrink(1);
            if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
            data.setDirty();
            player.sendSystemMessage(NationService.ok("The " + def.name() + " now uses "
                    + st.tool.getHoverName().getString() + " (tier " + toolTier(st.tool, def.tool()) + ")."));
            return;
        }
        // Holding something worth processing drops it on the workers' pile.
        // Farms take seeds the same way.
        if (!held.isEmpty() && def != null && hasInput(def)
                && (!isFarm(def) || FarmSeeds.isSeed(held))) {
            // Sizes the pools before adding, so the item lands in the current tier's slots.
            prepStorage(player.getServer(), nation, st);
            // Potion stock goes to the brew pool.
            int before = held.getCount();
            // add returns what did not fit. It is given a copy, so the hand shrinks only by the
            // amount actually moved.
            ItemStack rest = routeInput(def, st, held).add(held.copy());
            // Example: 64 held and 20 left over means 44 moved.
            int moved = before - rest.getCount();
            if (moved > 0) {
                held.shrink(moved);
                data.setDirty();
                player.sendSystemMessage(NationService.ok("Put " + moved + " in the "
                        + def.name() + "'s input."));
            } else player.sendSystemMessage(NationService.err("The " + def.name() + "'s input is full."));
            return;
        }
        // Any other click opens the work panel.
        openWork(player, nation, pos, false);
    }

    /** Pack a station up: its storage, input, brew pool and tool go to the
     *  player, the building comes down, and the core returns as an item
     *  carrying its level. */
    static void pack(ServerPlayer player, Nation nation, BlockPos pos, Nation.Station st) {
        ServerLevel level = player.serverLevel();
        // A single take may hand back less than the slot holds, so the inner loop repeats until
        // the slot yields an empty stack; the input and brew pools are drained the same way below.
        for (int i = 0; i < st.storage.getSlots(); i++)
            for (ItemStack s; !(s = st.storage.take(i, Integer.MAX_VALUE, false)).isEmpty(); ) {
                if (!player.getInventory().add(s)) player.drop(s, false);
            }
        for (int i = 0; i < st.input.getSlots(); i++)
            for (ItemStack s; !(s = st.input.take(i, Integer.MAX_VALUE, false)).isEmpty(); ) {
                if (!player.getInventory().add(s)) player.drop(s, false);
            }
        for (int i = 0; i < st.brew.getSlots(); i++)
            for (ItemStack s; !(s = st.brew.take(i, Integer.MAX_VALUE, false)).isEmpty(); ) {
                if (!player.getInventory().add(s)) player.drop(s, false);
            }
        // The building comes down after the pools are emptied, and any containers in it are
        // spilled.
        removeBuilding(level, st);
        if (!st.tool.isEmpty() && !player.getInventory().add(st.tool)) player.drop(st.tool, false);
        st.tool = ItemStack.EMPTY;
        // The returned item carries the station's level only above level 1, under the same key
        // levelOf reads.
        ItemStack back = itemFor(st.kind);
        // The level goes back on the item, where placing reads it off.
        if (st.level > 1) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putInt("stationLevel", st.level);
            back.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.of(tag));
            back.set(net.minecraft.core.component.DataComponents.LORE,
                    new net.minecraft.world.item.component.ItemLore(java.util.List.of(
                            Component.literal("Level " + st.level
                                    + ": place it to put the station back up at this level.")
                                    .withStyle(ChatFormatting.GOLD))));
        }
        // Removes the core block, then the station record.
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        nation.stations.remove(pos.asLong());
        if (!player.getInventory().add(back)) player.drop(back, false);
        NationData.get(player.getServer()).setDirty();
        clearGhosts(player);
        // Drops the structure cache so the spots lose their protection.
        invalidate();
        // Everyone assigned here goes idle, the same rule forget applies.
        for (Citizen c : nation.roster.values())
            if (c.job != null && c.workAt == pos.asLong()) { c.job = null; c.workAt = 0L; }
        player.sendSystemMessage(NationService.info("Packed up the workstation and its building. Its storage and tool went to you."));
    }

    /** A guard post's panel: its guards, and what upgrading buys. */
    public static void usePost(ServerPlayer player, BlockPos pos) {
        // Finds the nation as the land's owner, not through the player's membership, so outsiders
        // get the name and members get the panel.
        Nation nation = NationData.get(player.getServer()).ownerAt(player.level(), pos);
        if (nation == null || !nation.guardPosts.contains(pos.asLong())) {
            player.sendSystemMessage(NationService.info("This guard post isn't part of a nation. Break it and place it again in your land."));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("A guard post of ").append(nation.displayName()));
            return;
        }
        openPost(player, nation, pos, false);
    }

    /**
     * Builds the post panel: level, capacity, range, the next level's cap and cost, manage rights,
     * and one row per guard showing what it is doing now.
     */
    static void openPost(ServerPlayer player, Nation nation, BlockPos pos, boolean refresh) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "post");
        t.putBoolean("refresh", refresh);
        t.putLong("pos", pos.asLong());
        int level = guardLevel(nation, pos.asLong());
        List<? extends Number> caps = Config.GUARDS_PER_LEVEL.get();
        List<? extends Number> costs = Config.GUARD_UPGRADE_COST.get();
        t.putInt("level", level);
        // The highest level equals the number of configured caps, at least 1.
        t.putInt("maxLevel", Math.max(1, caps.size()));
        t.putInt("cap", guardCap(nation, pos.asLong()));
        t.putInt("range", Config.GUARD_RANGE.get());
        // Next-level data exists only below the top level. Example: caps [2, 4, 6] at level 1 show
        // nextCap 4 and the first cost.
        if (level < caps.size()) {
            t.putInt("nextCap", caps.get(level).intValue());
            t.putString("nextCost", NationService.fmt(costs.isEmpty() ? 0
                    : costs.get(Math.min(costs.size() - 1, level - 1)).longValue()));
        }
        // Managing is turned off on captured land, even for managers.
        t.putBoolean("canManage", nation.powerOf(player.getUUID()) != null
                && nation.powerOf(player.getUUID()).canManage()
                && WarService.capturedHolder(NationData.get(player.getServer()), nation, pos) == null);

        // Guard entities are looked up in the nation's own level; an unloaded area yields null,
        // which reads as resting.
        ServerLevel coreLevel = NationService.levelOf(player.getServer(), nation);
        ListTag list = new ListTag();
        for (Citizen c : nation.roster.values()) {
            // Only guards stationed at this post are listed.
            if (!"guard".equals(c.job) || c.workAt != pos.asLong()) continue;
            CompoundTag row = new CompoundTag();
            row.putString("name", c.name);
            row.putString("type", c.type == null ? "" : c.type);
            row.putDouble("ep", c.ep);
            row.putFloat("health", c.health);
            row.putFloat("maxHealth", c.maxHealth);
            row.putFloat("attack", (float) c.attack);
            // What the guard is up to right now.
            Entity e = coreLevel == null ? null : coreLevel.getEntity(c.id);
            String doing;
            if (c.follower) doing = "following its owner";
            else if (e == null) doing = "resting (area unloaded)";
            else if (e instanceof net.minecraft.world.entity.Mob m && m.getTarget() != null)
                doing = "fighting " + m.getTarget().getName().getString();
            else doing = "on patrol";
            row.putString("state", doing);
            // A race or skill fit earns a badge.
            row.putString("bonus", raceBonus(c, "guard") || skillBonus(c, "guard")
                    ? "fits the job" : "");
            list.add(row);
        }
        t.put("guards", list);
        // A refresh keeps whatever POST_OPEN already holds.
        if (!refresh) POST_OPEN.put(player.getUUID(), pos.asLong());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
    }

    // ---- automation: ports -------------------------------------------------

    /** Why this block cannot be a port, or null if it can. */
    public static Component checkPort(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        // The player's nation must own the spot.
        if (nation == null || data.ownerAt(level, pos) != nation)
            return NationService.err("Place it in your nation's land, next to a workstation you built yourself.");
        // A port needs a built custom station within reach; official stations get their ports from
        // the template.
        if (portTarget(nation, pos) == null)
            return NationService.err("There's no workstation you built yourself within 10 blocks. Official buildings come with their own outputs.");
        return null;
    }

    /** The nearest built custom workstation in reach of a port at this spot. */
    static Long portTarget(Nation n, BlockPos pos) {
        // Picks the closest built custom station whose radius covers pos, comparing squared
        // distances. Example: radius 10 allows up to 100; stations at squared distances 64 and 81
        // both qualify, and the one at 64 wins.
        Long best = null;
        double bestDist = Double.MAX_VALUE;
        for (var e : n.stations.entrySet()) {
            Nation.Station st = e.getValue();
            if (!st.built || !st.custom) continue;
            Workstations.Def d = Workstations.get(st.kind);
            // A def without custom rules falls back to a 10-block radius.
            int r = d != null && d.custom() != null ? d.custom().radius() : 10;
            double dd = BlockPos.of(e.getKey()).distSqr(pos);
            if (dd <= (double) r * r && dd < bestDist) { bestDist = dd; best = e.getKey(); }
        }
        return best;
    }

    public static void portPlaced(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NationData data = NationData.get(level.getServer());
        Nation n = data.of(player.getUUID());
        // portTarget runs again here, so the port links to whichever station is nearest at
        // placement time.
        Long core = n == null ? null : portTarget(n, pos);
        // Does nothing when no station is in reach; checkPort reports that case before placement.
        if (core == null) return;
        Nation.Station st = n.stations.get(core);
        st.ports.add(pos.asLong());
        // PORTS is rebuilt on the next structure() call, so the new port then resolves to its
        // core.
        invalidate();
        data.setDirty();
        Workstations.Def d = Workstations.get(st.kind);
        player.sendSystemMessage(NationService.ok("Linked to your " + (d == null ? "workstation" : d.name())
                + ". Hoppers and Create can use it"
                + (d != null && hasInput(d) ? " to put things in and take results out." : " to take its items out.")));
    }

    /** A port went; forget it. */
    public static void portRemoved(Level level, BlockPos pos) {
        // Searches every nation's custom stations and stops at the first that listed the port.
        if (level.getServer() == null) return;
        for (Nation n : NationData.get(level.getServer()).all())
            for (Nation.Station st : n.stations.values())
                if (st.custom && st.ports.remove(pos.asLong())) {
                    invalidate();
                    NationData.get(level.getServer()).setDirty();
                    return;
                }
    }

    // ---- take items out ----------------------------------------------------

    /** Move a station's items into the player's inventory. slot is an index
     *  or "all", optionally prefixed "in:" or "brew:" for the input or brew
     *  pool. Returns how many were taken. */
    public static int takeItems(ServerPlayer player, BlockPos pos, String slot) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), pos);
        if (nation == null) return 0;
        // On captured land, the holding nation's members may take items and the owners may not.
        Nation holder = WarService.capturedHolder(data, nation, pos);
        boolean mine = holder != null ? holder.members.containsKey(player.getUUID())
                : nation.members.containsKey(player.getUUID());
        if (!mine) return 0;
        // Within 10 blocks of the core.
        if (player.distanceToSqr(pos.getCenter()) > 100.0) {
            NationService.say(player, NationService.err("Stand next to the workstation to take its items."));
            return 0;
        }
        Nation.Station st = nation.stations.get(pos.asLong());
        // Sizes the pools before slot indexes from the client are used.
        prepStorage(player.getServer(), nation, st);
        int taken = 0;
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        var pool = st.storage;
        // Example: "in:all" drains every input slot, "brew:2" takes brew slot 2, and "5" takes
        // storage slot 5.
        if (slot.startsWith("in:")) { pool = st.input; slot = slot.substring(3); }
        else if (slot.startsWith("brew:")) { pool = st.brew; slot = slot.substring(5); }
        if (slot.equals("all")) {
            for (int i = 0; i < pool.getSlots(); i++) slots.add(i);
        } else slots.add(Integer.parseInt(slot));
        outer:
        for (int i : slots) {
            while (true) {
                // Simulates first to learn how much the slot would give.
                ItemStack probe = pool.take(i, Integer.MAX_VALUE, true);
                if (probe.isEmpty()) break;
                ItemStack moved = probe.copy();
                // Inventory.add shrinks moved by what it stored, so the difference is what
                // actually landed. Example: a probe of 64 with room for 40 leaves moved at 24, so
                // got is 40.
                player.getInventory().add(moved);
                int got = probe.getCount() - moved.getCount();
                // Nothing fit, so the whole request stops, not just this slot.
                if (got <= 0) {
                    NationService.say(player, NationService.err("Your inventory is full."));
                    break outer;
                }
                // Only the amount that landed leaves the pool, so a partly full inventory loses
                // nothing.
                pool.take(i, got, false);
                taken += got;
                // "all" keeps draining a slot; a single slot takes one pass.
                if (!slot.equals("all")) break;
            }
        }
        if (taken > 0) data.setDirty();
        return taken;
    }

    /** Toggle whether this farm keeps the pure seeds its crops drop. */
    public static void toggleSeeds(ServerPlayer player, BlockPos pos) {
        // Only managers can change it, and only on farms.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), pos);
        if (nation == null || !nation.powerOf(player.getUUID()).canManage()) return;
        Nation.Station st = nation.stations.get(pos.asLong());
        Workstations.Def def = st == null ? null : Workstations.get(st.kind);
        if (def == null || !isFarm(def)) return;
        st.seedsBack = !st.seedsBack;
        data.setDirty();
        NationService.say(player, NationService.ok(st.seedsBack
                ? "The Farm now keeps the seeds its crops drop."
                : "The Farm no longer keeps the seeds its crops drop."));
    }

    // ---- cook from one recipe (level 3 Kitchen) ---------------------------

    /** Set or clear what an upgraded Kitchen should only ever make. */
    public static void setRecipe(ServerPlayer player, BlockPos pos, String id) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), pos);
        if (nation == null || !nation.members.containsKey(player.getUUID())) return;
        Nation.Station st = nation.stations.get(pos.asLong());
        Workstations.Def def = st == null ? null : Workstations.get(st.kind);
        // Requires a cooking station at level 3 or more.
        if (def == null || !"smoking".equals(def.process()) || st.level < 3) {
            NationService.say(player, NationService.err("Only a level 3 Kitchen can be set to one recipe."));
            return;
        }
        // An empty id clears the recipe and needs no check.
        if (!id.isEmpty()) {
            // An unparsable id or an unknown item fails the check below.
            ResourceLocation rl = ResourceLocation.tryParse(id);
            net.minecraft.world.item.Item item = rl == null ? null
                    : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
            // Only dishes the Kitchen offers as selectable.
            boolean ok = item != null && KitchenRecipes.pool(player.serverLevel())
                    .byResult.getOrDefault(item, java.util.List.of())
                    .stream().anyMatch(Dishes.Dish::selectable);
            // The item must appear in the Kitchen's pool with at least one selectable dish for it.
            if (!ok) {
                NationService.say(player, NationService.err("The Kitchen can't make that."));
                return;
            }
        }
        st.recipe = id;
        // Progress restarts, so the new recipe begins a fresh cycle.
        st.progress = 0;
        data.setDirty();
        NationService.say(player, NationService.ok(id.isEmpty()
                ? "The Kitchen will cook whatever is in its input."
                : "The Kitchen will now only make "
                + BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)).getDescription().getString()
                + ", cooking or crafting what it's missing."));
    }

    // ---- take the tool out -------------------------------------------------

    /** Pull the workstation's tool back into the inventory. */
    public static int takeTool(ServerPlayer player, BlockPos pos) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), pos);
        if (nation == null || !nation.members.containsKey(player.getUUID())) return 0;
        Nation.Station st = nation.stations.get(pos.asLong());
        // There is nothing to return when the station has no tool.
        if (st.tool.isEmpty()) return 0;
        if (!player.getInventory().add(st.tool)) player.drop(st.tool, false);
        st.tool = ItemStack.EMPTY;
        data.setDirty();
        NationService.say(player, NationService.ok("Took the tool back."));
        return 1;
    }

    /**
     * Builds and sends the full work panel: station and tool data, storage, input and brew
     * contents, next-level costs, custom status and worker rows. refresh marks a periodic update
     * from refreshOpen rather than a fresh open.
     */
    static void openWork(ServerPlayer player, Nation nation, BlockPos pos, boolean refresh) {
        Nation.Station st = nation.stations.get(pos.asLong());
        Workstations.Def def = st == null ? null : Workstations.get(st.kind);
        // An unknown station or kind sends nothing.
        if (def == null) return;
        CompoundTag t = new CompoundTag();
        t.putString("kind", "work");
        t.putBoolean("refresh", refresh);
        t.putLong("pos", pos.asLong());
        t.putString("name", def.name());
        t.putString("job", jobName(def.job()));
        t.putString("toolType", def.tool());
        // The panel shows at least tier 1 even without a fitting tool; the work itself treats tier
        // 0 as slower.
        t.putInt("tier", Math.max(1, toolTier(st.tool, def.tool())));
        t.putString("tool", st.tool.isEmpty() ? "" :
                st.tool.getHoverName().getString());
        // Wear is the used fraction of durability; for example, 100 damage out of 250 gives 0.4.
        if (!st.tool.isEmpty() && st.tool.isDamageableItem())
            t.putFloat("toolWear", (float) st.tool.getDamageValue() / st.tool.getMaxDamage());
        t.putInt("progress", st.progress);
        t.putInt("cycle", cycleSeconds(st));
        t.putString("status", st.status);
        // Pools are sized before the used count, size and multiplier are read.
        prepStorage(player.getServer(), nation, st);
        t.putInt("used", st.storage.used());
        t.putInt("size", st.storage.getSlots());
        t.putInt("mult", st.storage.multiplier);
        t.putInt("ports", st.ports.size());
        t.putInt("levelBonus", def.tier(st.level).bonus());
        t.putInt("level", st.level);
        t.putInt("maxLevel", def.maxLevel());
        // Share as a whole percent. Example: a diminishing factor of 0.5 and a season multiplier
        // of 1.0 show 50.
        t.putInt("share", (int) Math.round(share(nation, pos.asLong(), st.kind) * 100));
        // One-based position of this station among the built stations of its kind.
        t.putInt("sameKind", sameKindIndex(nation, pos.asLong(), st.kind) + 1);

        // Next-level data is sent only below the kind's max level.
        if (st.level < def.maxLevel()) {
            Workstations.Tier next = def.tier(st.level + 1);
            t.putString("nextCost", NationService.fmt(next.cost()));
            t.putString("nextMaterials", next.materialText());
            t.putInt("nextNation", next.nationLevel());
            Levels.Level nl = Levels.get(next.nationLevel());
            t.putString("nextNationName", nl == null ? "level " + next.nationLevel() : nl.name());
            // Whether the nation's level already allows the next tier.
            t.putBoolean("nextNationOk", nation.level >= next.nationLevel());
            t.putInt("nextSlots", next.slots());
            t.putInt("nextStorage", next.storage());
            t.putInt("nextStack", next.stack());
            t.putInt("nextBonus", next.bonus());
        }
        // Managing is turned off on captured land.
        t.putBoolean("canManage", nation.powerOf(player.getUUID()) != null
                && nation.powerOf(player.getUUID()).canManage()
                && WarService.capturedHolder(NationData.get(player.getServer()), nation, pos) == null);
        t.putBoolean("custom", st.custom);
        t.putBoolean("customOk", st.customOk);
        // How many custom levels the def defines.
        if (st.custom && def.custom() != null) t.putInt("customMax", def.custom().levels().size());
        ListTag items = new ListTag();
        // Empty slots are skipped; each row keeps its real slot index so a click can address it
        // through takeItems.
        for (int i = 0; i < st.storage.slots.size(); i++) {
            StationStorage.Slot s = st.storage.slots.get(i);
            if (s.count <= 0) continue;
            CompoundTag row = new CompoundTag();
            row.putInt("slot", i);
            // Each row sends a one-count copy of the template plus the real count, so counts above
            // a normal stack size still travel.
            row.put("item", s.item.copyWithCount(1).save(player.registryAccess()));
            row.putInt("count", s.count);
            row.putInt("cap", st.storage.cap(s.item));
            items.add(row);
        }
        t.put("items", items);
        if (hasInput(def)) {
            t.putBoolean("process", true);
            t.putBoolean("repair", def.repair());
            if (isFarm(def)) {
                // the input is seed stock, not cooking input
                t.putString("inTitle", "Seeds");
                t.putBoolean("seedsBack", st.seedsBack);
                t.putString("inHint", "seeds to grow, " + st.input.getSlots()
                        + " slots \u00b7 right-click the core with seeds, click one to take it back");
            } else if (!def.repair()) {
                // Level 3 cooks what you tell it to, crafting what it is missing.
                if (st.level >= 3) {
                    // Lets the client offer the recipe picker and the configured dish types.
                    t.putBoolean("canPick", true);
                    t.putString("recipe", st.recipe);
                    net.minecraft.nbt.ListTag types = new net.minecraft.nbt.ListTag();
                    for (String c : Config.KITCHEN_RECIPE_TYPES.get())
                        types.add(net.minecraft.nbt.StringTag.valueOf(c));
                    t.put("dishTypes", types);
                }
                t.putString("inHint", st.level >= 3
                        ? "raw food and dish ingredients (bottles and potion ingredients go to the Potions screen on their own)"
                        : st.level >= 2
                        ? "raw food to cook (bottles and potion ingredients go to the Potions screen on their own)"
                        : "raw food to cook");
            }
            t.putInt("inSize", st.input.getSlots());
            ListTag ins = new ListTag();
            for (int i = 0; i < st.input.slots.size(); i++) {
                StationStorage.Slot s = st.input.slots.get(i);
                if (s.count <= 0) continue;
                CompoundTag row = new CompoundTag();
                row.putInt("slot", i);
                row.put("item", s.item.copyWithCount(1).save(player.registryAccess()));
                row.putInt("count", s.count);
                row.putInt("cap", st.input.cap(s.item));
                ins.add(row);
            }
            t.put("inputs", ins);
        }
        // The brew pool of level 2+ cooking stations.
        if ("smoking".equals(def.process()) && st.level >= 2) {
            t.putBoolean("hasBrew", true);
            t.putInt("brewSize", st.brew.getSlots());
            ListTag bins = new ListTag();
            for (int i = 0; i < st.brew.slots.size(); i++) {
                StationStorage.Slot s = st.brew.slots.get(i);
                if (s.count <= 0) continue;
                CompoundTag row = new CompoundTag();
                row.putInt("slot", i);
                row.put("item", s.item.copyWithCount(1).save(player.registryAccess()));
                row.putInt("count", s.count);
                row.putInt("cap", st.brew.cap(s.item));
                bins.add(row);
            }
            t.put("brewInputs", bins);
        }
        // Only a real open records which station this player is viewing; refreshes keep the
        // existing entry.
        if (!refresh) WORK_OPEN.put(player.getUUID(), pos.asLong());
        // Worker capacity of the current tier.
        t.putInt("slots", def.tier(st.level).slots());
        ListTag rows = new ListTag();
        for (Citizen c : workers(nation, pos, def.job())) {
            CompoundTag row = new CompoundTag();
            row.putString("name", c.name);
            row.putString("type", c.type == null ? "" : c.type);
            row.putDouble("ep", c.ep);
            // The rolls shown include the tier bonus but not the share scaling applied during
            // work.
            row.putInt("rolls", rolls(c, def.job()) + def.tier(st.level).bonus());
            // Where the rolls come from.
            row.putString("bonus", bonusText(c, def.job()));
            rows.add(row);
        }
        t.put("workers", rows);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
    }

    public static int setJob(ServerPlayer player, UUID citizen, String who) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        Citizen c = nation == null ? null : nation.roster.get(citizen);
        if (c == null) {
            NationService.say(player, NationService.err("That citizen isn't in your nation."));
            return 0;
        }
        // The citizen's owner may always assign it; anyone else needs Ruler or Co-Ruler rank.
        if (!player.getUUID().equals(c.owner) && !nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only its owner, the Ruler or the Co-Ruler can give " + c.name + " a job."));
            return 0;
        }
        // The player must also be at a Command Lectern.
        if (!CitizenService.requireLectern(player)) return 0;
        // An empty who, or "none", takes the job away.
        if (who == null || who.isEmpty() || who.equals("none")) {
            c.job = null;
            c.workAt = 0L;
            data.setDirty();
            NationService.say(player, NationService.ok(c.name + " has no job now."));
            return 1;
        }
        // Otherwise who carries a packed position as a decimal string.
        long pos = Long.parseLong(who);
        String job;
        int capacity;
        // Guard posts are checked before stations.
        if (nation.guardPosts.contains(pos)) {
            job = GUARD;
            capacity = guardCap(nation, pos);
        } else {
            Nation.Station st = nation.stations.get(pos);
            Workstations.Def def = st == null ? null : Workstations.get(st.kind);
            if (def == null) {
                NationService.say(player, NationService.err("That workstation is gone."));
                return 0;
            }
            if (!st.built) {
                NationService.say(player, NationService.err("Build the " + def.name() + " first."));
                return 0;
            }
            job = def.job();
            capacity = def.tier(st.level).slots();
        }
        // Re-assigning to the same spot is always allowed.
        if (!(job.equals(c.job) && c.workAt == pos)
                && workers(nation, BlockPos.of(pos), job).size() >= capacity) {
            NationService.say(player, NationService.err("That spot is full (" + capacity + " workers)."));
            return 0;
        }
        c.job = job;
        c.workAt = pos;
        data.setDirty();
        // Forgets the last spot, so the next schedule tick sends the citizen to the new place.
        LAST_SPOT.remove(c.id);
        NationService.say(player, NationService.ok(c.name + " is now a " + jobName(job) + "."
                + (c.follower ? " It starts once it stops following you." : "")));
        return 1;
    }

    // ---- the work cycle ----------------------------------------------------

    static List<Citizen> workers(Nation nation, BlockPos pos, String job) {
        // Everyone with this job at pos, including followers and resting citizens; workTick
        // filters those out itself.
        List<Citizen> out = new ArrayList<>();
        for (Citizen c : nation.roster.values())
            if (job.equals(c.job) && c.workAt == pos.asLong()) out.add(c);
        return out;
    }

    static boolean toolFits(ItemStack tool, String kind) {
        if (tool.isEmpty()) return false;
        // Matches the def's tool kind; an empty or unknown kind never fits.
        return switch (kind) {
            case "pickaxe" -> tool.is(ItemTags.PICKAXES);
            case "axe" -> tool.is(ItemTags.AXES);
            case "hoe" -> tool.is(ItemTags.HOES);
            case "sword" -> tool.is(ItemTags.SWORDS);
            // A guard takes any real weapon, but not a pickaxe.
            case "weapon" -> tool.is(ItemTags.SWORDS) || tool.is(ItemTags.AXES)
                    || tool.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem
                    || tool.getItem() instanceof net.minecraft.world.item.SwordItem
                    || (!tool.is(ItemTags.PICKAXES) && !tool.is(ItemTags.SHOVELS)
                            && !tool.is(ItemTags.HOES) && attackDamage(tool) >= 7);
            case "fishing_rod" -> tool.getItem() instanceof net.minecraft.world.item.FishingRodItem;
            case "hammer" -> isHammer(tool);
            default -> false;
        };
    }

    /** Hammers by the c: or forge: hammers tag, or by "hammer" in the item id. */
    private static boolean isHammer(ItemStack stack) {
        // Two hammer tags are tried, then the item id's path.
        if (stack.is(TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("c", "hammers")))) return true;
        if (stack.is(TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("forge", "hammers")))) return true;
        // Any id whose path contains "hammer", such as "stone_hammer", counts.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("hammer");
    }

    /** Sum of the item's flat attack damage modifiers. */
    static double attackDamage(ItemStack stack) {
        // Sums only the flat ADD_VALUE attack-damage modifiers in the item's components;
        // multiplying modifiers are ignored, and an item with no modifiers gives 0.
        double total = 0;
        for (var e : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).modifiers())
            if (e.attribute().equals(Attributes.ATTACK_DAMAGE)
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE)
                total += e.modifier().amount();
        return total;
    }

    /** How good the tool is at this job: 0 if it doesn't fit, up to 6. */
    public static int toolTier(ItemStack tool, String kind) {
        // Ranks a fitting tool from 1 to 6. Config-named ids and very high damage give 6, weapons
        // off the vanilla tiers rank by damage, magisteel by its id, ranged weapons and fishing
        // rods by type and material, and tiered tools by vanilla tier or mining speed.
        if (!toolFits(tool, kind)) return 0;
        String id = BuiltInRegistries.ITEM.getKey(tool.getItem()).getPath();
        // Ascension: named items and very hard hits.
        for (String k : Config.ASCENDED_IDS.get())
            if (!k.isEmpty() && id.contains(k)) return 6;
        // Damage is measured only for weapon and sword kinds; other kinds skip the damage rules.
        double d = "weapon".equals(kind) || "sword".equals(kind) ? attackDamage(tool) : 0;
        if (d >= Config.ASCENDED_DAMAGE.get()) return 6;
        // Weapons off the vanilla tiers (and not magisteel) rank by their damage.
        if (d > 0 && !(tool.getItem() instanceof net.minecraft.world.item.TieredItem ti
                && ti.getTier() instanceof net.minecraft.world.item.Tiers) && !id.contains("magisteel")) {
            // Example: a modded sword with 10 damage is tier 3, and one with 5 damage is tier 1.
            if (d >= 35) return 5;
            if (d >= 12) return 4;
            if (d >= 8) return 3;
            if (d >= 6) return 2;
            return 1;
        }
        // Magisteel items skipped the damage rule above and rank by name here.
        if (id.contains("pure_magisteel") || id.contains("high_magisteel")) return 5;
        if (id.contains("magisteel")) return 4;
        // Crossbows outrank other projectile weapons.
        if (tool.getItem() instanceof net.minecraft.world.item.CrossbowItem) return 3;
        if (tool.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem) return 2;
        // Rods rank by the material in their id and by their enchantment levels.
        if (tool.getItem() instanceof net.minecraft.world.item.FishingRodItem) {
            int luck = 0;
            // luck is the sum of all enchantment levels on the rod.
            for (var e : tool.getEnchantments().entrySet()) luck += e.getIntValue();
            int base = id.contains("neptunium") ? 5 : id.contains("diamond") ? 4
                    : id.contains("gold") ? 3 : id.contains("iron") ? 2 : 1;
            // Enchantments can lift a rod above its material, up to 5.
            int hero = Math.max(base, Math.min(5, 1 + luck));
            // Example: a diamond rod (base 4) with 3 enchantment levels gives max(4, min(5, 4)) =
            // 4; a base 5 rod with 4 or more levels ascends to 6.
            return base == 5 && luck >= 4 ? 6 : hero;
        }
        if (tool.getItem() instanceof net.minecraft.world.item.TieredItem t) {
            var tier = t.getTier();
            if (tier == net.minecraft.world.item.Tiers.NETHERITE) return 4;
            if (tier == net.minecraft.world.item.Tiers.DIAMOND) return 3;
            if (tier == net.minecraft.world.item.Tiers.IRON) return 2;
            // Any remaining vanilla tier, such as stone or wood, is 1.
            if (tier instanceof net.minecraft.world.item.Tiers) return 1;
            // Modded tiers rank by mining speed.
            float speed = tier.getSpeed();
            // Example: a modded tier with speed 8.5 is tier 3.
            return speed >= 10 ? 5 : speed >= 9 ? 4 : speed >= 8 ? 3 : speed >= 6 ? 2 : 1;
        }
        return 1;
    }

    /** Seconds per cycle for this station: base, or the tool's speed. */
    static int cycleSeconds(Nation.Station st) {
        // Cycle length in seconds, because workTick adds one progress point per second.
        Workstations.Def def = Workstations.get(st.kind);
        if (def == null) return Config.WORK_CYCLE_SECONDS.get();
        // A def cycle of 0 or less uses the config default.
        int base = def.cycle() > 0 ? def.cycle() : Config.WORK_CYCLE_SECONDS.get();
        // Stations that use no tool get the base time, never under 10 seconds.
        if (def.tool().isEmpty()) return Math.max(10, base);
        int tier = toolTier(st.tool, def.tool());
        // Without a tool the work takes half again as long.
        if (tier == 0) return Math.max(10, (int) Math.round(base * 1.5));
        // Each tier above 1 cuts 8%. Example: base 60 with tier 4 gives round(60 × 0.76) = 46,
        // tier 6 gives 36, and no tool gives 90.
        return Math.max(10, (int) Math.round(base * (1.0 - 0.08 * (tier - 1))));
    }

    /** Does this citizen's skill list name something that fits the job? */
    static boolean skillBonus(Citizen c, String job) {
        // True at the first skill whose lower-cased name contains any hint for the job; unknown
        // jobs have no hints.
        for (String s : c.skills) {
            String l = s.toLowerCase();
            for (String hint : SKILLS.getOrDefault(job, List.of()))
                if (l.contains(hint)) return true;
        }
        return false;
    }

    static boolean raceBonus(Citizen c, String job) {
        // Substring match, so "wolf" also matches "direwolf"; a citizen without a type never
        // matches.
        String l = c.type == null ? "" : c.type.toLowerCase();
        for (String hint : RACES.getOrDefault(job, List.of()))
            if (l.contains(hint)) return true;
        return false;
    }

    /** Loot rolls one worker gets per cycle, 1 to 6: one, up to three more
     *  for EP, one for a fitting skill and one for a fitting race. */
    static int rolls(Citizen c, String job) {
        // The EP bonus is floor(log10(ep + 1) − 2), clamped to 0..3. Example: ep 500 gives 0, ep
        // 1000 gives 1, ep 99,999 gives 3, and anything larger stays at 3.
        int epBonus = (int) Math.max(0, Math.min(3, Math.floor(Math.log10(c.ep + 1) - 2)));
        return 1 + epBonus + (skillBonus(c, job) ? 1 : 0) + (raceBonus(c, job) ? 1 : 0);
    }

    /** Why a worker rolls what it rolls. */
    static String bonusText(Citizen c, String job) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        // Uses the same EP formula as rolls, so the text matches the roll count.
        int ep = (int) Math.max(0, Math.min(3, Math.floor(Math.log10(c.ep + 1) - 2)));
        if (ep > 0) parts.add("+" + ep + " EP");
        if (skillBonus(c, job)) parts.add("+1 skill");
        if (raceBonus(c, job)) parts.add("+1 race");
        // Parts are joined with spaces; a worker with no bonus gets an empty string.
        return String.join(" ", parts);
    }

    /**
     * Runs once a second for every nation that is awake and online. Each built station either
     * stays idle with a status, or advances its progress and, on a full cycle, produces loot,
     * harvests crops or processes input.
     */
    private static void workTick(MinecraftServer server) {
        NationData data = NationData.get(server);
        for (Nation n : data.all()) {
            // Nations with no stations, or marked dormant, are skipped.
            if (n.stations.isEmpty() || n.dormant) continue;
            if (!CircleService.online(server, n)) continue;   // idle
            // Stations run in the nation's level; a missing level skips the nation.
            ServerLevel level = NationService.levelOf(server, n);
            if (level == null) continue;
            // This tick fires when t % 20 == 7, so t % 200 runs 7, 27, ... 187, and dividing by 20
            // gives 0 to 9; slot 0 comes round once every ten runs.
            int slot = server.getTickCount() % 200 / 20;       // 0 once every ten seconds
            for (var e : n.stations.entrySet()) {
                Nation.Station st = e.getValue();
                Workstations.Def def = Workstations.get(st.kind);
                // Blueprints and kinds missing from the datapack never work.
                if (def == null || !st.built) continue;
                if (st.custom) {
                    // Custom buildings are re-checked every 300 cycles and
                    // stand idle while they fail a rule.
                    if (--st.checkTimer <= 0 && level.isLoaded(BlockPos.of(e.getKey()))) {
                        // The timer counts down once per second, so a check comes every 300
                        // seconds, and the check itself runs only when the core's chunk is loaded.
                        st.checkTimer = 300;
                        // Checks the current level, capped at the number of custom levels defined.
                        int lv = Math.min(st.level, def.custom() == null ? 1
                                : def.custom().levels().size());
                        List<Check> checks = checkCustom(level, n, BlockPos.of(e.getKey()), def, lv);
                        boolean ok = allOk(checks);
                        // Members are told only when the station goes from passing to failing; a
                        // station that passes again recovers without a message.
                        if (ok != st.customOk) {
                            st.customOk = ok;
                            data.setDirty();
                            if (!ok) NationService.tellMembers(server, n, NationService.err(
                                    "Your " + def.name() + " no longer meets its requirements, so its workers stopped."
                                            + " Right-click its core to see what's missing."));
                        }
                        // The status lists each failing rule as have/need, for example "Building
                        // doesn't meet the rules: <label> 1/2, roofed over (%) 40/60".
                        if (!ok) {
                            StringBuilder why = new StringBuilder();
                            for (Check c : checks) if (!c.ok()) {
                                if (why.length() > 0) why.append(", ");
                                why.append(c.label()).append(" ").append(c.have()).append("/").append(c.need());
                            }
                            st.status = "Building doesn't meet the rules: " + why;
                        }
                    }
                    // A failing custom station does no work until a later check passes.
                    if (!st.customOk) continue;
                } else {
                    // Official buildings repair themselves.
                    if (slot == 0) tend(level, st, BlockPos.of(e.getKey()));
                }
                // Captured land's workstation stops for its owner.
                Nation occupier = WarService.capturedHolder(data, n, BlockPos.of(e.getKey()));
                if (occupier != null) {
                    st.status = "Captured by " + occupier.name
                            + ": no work until the chunk is taken back or the war ends.";
                    continue;
                }
                // Workers shelter during a war window, so no station makes progress then.
                if (n.inWarWindow) { st.status = "Workers are sheltering at home during the war window."; continue; }
                var workers = workers(n, BlockPos.of(e.getKey()), def.job());
                // Followers, citizens on an expedition and resting ones don't work.
                long now = System.currentTimeMillis();
                // Drops followers, citizens on an expedition and resting citizens; restUntil is
                // compared with wall-clock milliseconds.
                workers.removeIf(c -> c.follower || c.expedition != null || c.restUntil > now);
                if (workers.isEmpty()) { st.status = "No workers. Assign some at a Command Lectern."; continue; }
                prepStorage(server, n, st);
                // Progress counts whole seconds of staffed time and resets at the cycle length.
                st.progress++;
                st.status = "Working";
                if (st.progress < cycleSeconds(st)) continue;
                st.progress = 0;
                // Processing stations hand the cycle to process, which pools the workers' rolls
                // into one budget.
                if (def.process() != null) {
                    process(server, level, n, st, def, workers, BlockPos.of(e.getKey()));
                    data.setDirty();
                    continue;
                }
                // share is the same diminishing-and-season factor that process applies.
                double share = share(n, e.getKey(), st.kind);
                if (isFarm(def)) {
                    List<ItemStack> seeds = new java.util.ArrayList<>();
                    for (StationStorage.Slot s : st.input.slots)
                        if (s.count > 0 && FarmSeeds.isSeed(s.item)) seeds.add(s.item);
                    if (seeds.isEmpty()) {
                        st.status = "No seeds planted. Put seeds in the Seeds slots to grow crops.";
                        continue;
                    }
                    boolean full = false;
                    for (Citizen c : workers) {
                        // Each worker's rolls include the tier bonus and are scaled by share.
                        int rolls = scaled(rolls(c, def.job()) + def.tier(st.level).bonus(),
                                share, level.getRandom());
                        // Harvest rounds per roll grow with the farm's level.
                        List<? extends Number> yields = Config.FARM_HARVESTS.get();
                        // FARM_HARVESTS picks the harvest rounds per roll by farm level. Example:
                        // [1, 2, 3] at level 2 gives 2, and a level beyond the list uses the last
                        // entry.
                        int rounds = yields.isEmpty() ? 1
                                : yields.get(Math.min(yields.size() - 1, Math.max(0, st.level - 1))).intValue();
                        for (int i = 0; i < rolls; i++) {
                            // Each roll grows one random seed kind from the input; this loop never
                            // takes seeds out of the input.
                            ItemStack seed = seeds.get(level.getRandom().nextInt(seeds.size()));
                            for (int r = 0; r < rounds; r++) for (ItemStack crop : FarmSeeds.harvest(level, seed, BlockPos.of(e.getKey()))) {
                                // Pure seeds are kept only when the farm is set to keep them.
                                if (!st.seedsBack && FarmSeeds.isPureSeed(crop)) continue;
                                // Any leftover sets the full flag.
                                if (!st.storage.add(crop).isEmpty()) full = true;
                            }
                            // Tool wear is applied once per roll, not once per crop.
                            wearTool(server, n, st, def);
                        }
                    }
                    if (full) st.status = "Storage full. Empty it, or pull items out with a hopper.";
                    data.setDirty();
                    continue;
                }
                // The tool tier picks the loot table.
                int tier = Math.max(1, toolTier(st.tool, def.tool()));
                // The table id is the def's loot path plus "/tier" and the tier; a tier 3 tool
                // reads "<loot>/tier3".
                LootTable table = server.reloadableRegistries().getLootTable(
                        ResourceKey.create(Registries.LOOT_TABLE,
                                ResourceLocation.parse(def.loot() + "/tier" + tier)));
                // An empty parameter set: no entity, tool or origin is passed to the table.
                LootParams params = new LootParams.Builder(level).create(LootContextParamSets.EMPTY);
                boolean full = false;
                for (Citizen c : workers) {
                    int rolls = scaled(rolls(c, def.job()) + def.tier(st.level).bonus(),
                            share, level.getRandom());
                    for (int r = 0; r < rolls; r++) {
                        for (ItemStack drop : table.getRandomItems(params)) {
                            if (!st.storage.add(drop).isEmpty()) full = true;
                        }
                        wearTool(server, n, st, def);
                    }
                }
                if (full) st.status = "Storage full. Empty it, or pull items out with a hopper.";
                data.setDirty();
            }
        }
    }

    /** A processing station's cycle: brewing (cooking stations from level 2),
     *  a set recipe (level 3), otherwise smelting or cooking the input slot by
     *  slot (repairing tools on repair stations), then dishes (level 3).
     *  A full storage waits instead of eating the input. */
    static void process(MinecraftServer server, ServerLevel level, Nation n,
                        Nation.Station st, Workstations.Def def,
                        List<Citizen> workers, BlockPos core) {
        // All workers' rolls are pooled into one budget, and each processed item, repair step or
        // brew spends from it.
        int rolls = 0;
        // batch multiplies each worker's rolls. Example: two workers with 2 rolls each, tier bonus
        // 1 and batch 4 give (3 + 3) × 4 = 24 before scaling.
        for (Citizen c : workers)
            rolls += (rolls(c, def.job()) + def.tier(st.level).bonus())
                    * Math.max(1, def.batch());
        // Scaled by the same share as loot.
        rolls = scaled(rolls, share(n, core.asLong(), st.kind), level.getRandom());
        // Cooking stations brew from their own pool first.
        int brewed = 0;
        boolean brewFull = false;
        // Brewing spends first, so a busy brew pool leaves fewer rolls for cooking.
        if (def.process().equals("smoking") && st.level >= 2 && rolls > 0) {
            var used = KitchenRecipes.brew(level, st.brew, st.input, st.storage, rolls);
            // cost is how many rolls the brew used; full tells whether output space ran out.
            rolls -= used.cost();
            brewed = used.cost();
            brewFull = used.full();
        }
        // Level 3 with a set recipe makes exactly that, or nothing.
        if (def.process().equals("smoking") && st.level >= 3 && !st.recipe.isEmpty()) {
            // A set recipe ends the cycle here: plain cooking and dishes are skipped even if rolls
            // remain.
            var used = KitchenRecipes.cookTarget(level, st.input, st.storage, rolls, st.recipe);
            String name = BuiltInRegistries.ITEM.get(ResourceLocation.parse(st.recipe))
                    .getDescription().getString();
            st.status = used.full() || brewFull
                    ? "Storage full. Empty it, or pull items out with a hopper."
                    : used.cost() > 0
                    ? "Making " + name + (brewed > 0 ? " and brewing" : "")
                    : brewed > 0 ? "Brewing (waiting for ingredients for " + name + ")"
                    : "Waiting for ingredients for " + name + ". Put them in the input.";
            return;
        }
        RecipeManager rm = server.getRecipeManager();
        // Blasting stations use blasting recipes; everything else uses smoking recipes.
        var type = def.process().equals("blasting") ? RecipeType.BLASTING : RecipeType.SMOKING;
        // Fall back to plain smelting or campfire recipes.
        var fallback = def.process().equals("blasting") ? RecipeType.SMELTING : RecipeType.CAMPFIRE_COOKING;
        // A full brew output already counts as full, so the input loop does not start.
        boolean full = brewFull;
        boolean consumed = brewed > 0;
        // Slots are worked in order, and the loop stops when rolls run out or storage fills.
        for (int i = 0; i < st.input.getSlots() && rolls > 0 && !full; i++) {
            StationStorage.Slot sl = st.input.slots.get(i);
            while (sl.count > 0 && rolls > 0) {
                // Repair stations mend a damaged tool with its repair
                // material, a quarter of its durability per item.
                ItemStack one = sl.item.copyWithCount(1);
                // On a repair station, a damaged item in the input is mended instead of cooked.
                if (def.repair() && one.isDamageableItem()) {
                    // The item is taken out of its slot while it is worked on.
                    ItemStack mend = st.input.take(i, 1, false);
                    int partner = -1;
                    for (int j = 0; j < st.input.getSlots(); j++) {
                        StationStorage.Slot cand = st.input.slots.get(j);
                        // The first input slot holding a valid repair material becomes the
                        // partner.
                        if (cand.count > 0 && mend.getItem().isValidRepairItem(mend, cand.item)) {
                            partner = j;
                            break;
                        }
                    }
                    // Each unit of material spends one roll and one item.
                    while (mend.isDamaged() && partner >= 0 && rolls > 0
                            && st.input.slots.get(partner).count > 0) {
                        st.input.take(partner, 1, false);
                        // Each item restores a quarter of max durability. Example: max 250 gives
                        // 62 per item, so damage 200 goes to 138, 76, 14 and 0 over four items.
                        mend.setDamageValue(Math.max(0, mend.getDamageValue() - mend.getMaxDamage() / 4));
                        rolls--;
                        consumed = true;
                    }
                    // A tool that is still damaged goes back to the input; a mended one goes to
                    // storage.
                    ItemStack rest = mend.isDamaged() ? st.input.add(mend) : st.storage.add(mend);
                    if (!rest.isEmpty()) {
                        // Whatever did not fit goes back into the input, and the cycle stops as
                        // full.
                        st.input.add(rest);
                        full = true;
                    }
                    // One repair per slot; the slot loop moves on.
                    break;
                }
                SingleRecipeInput single = new SingleRecipeInput(one);
                // Tries the station's own recipe type first, then the plain fallback type.
                var h = rm.getRecipeFor(type, single, level).map(r -> (Recipe<SingleRecipeInput>) r.value())
                        .or(() -> rm.getRecipeFor(fallback, single, level).map(r -> r.value()));
                if (h.isEmpty()) break;   // nothing here cooks this
                ItemStack result = h.get().assemble(single, level.registryAccess());
                if (result.isEmpty()) break;
                // The result goes in before the input is taken, so a full storage leaves the input
                // untouched.
                if (!st.storage.add(result.copy()).isEmpty()) {
                    full = true;      // no room: do not eat the input
                    break;
                }
                st.input.take(i, 1, false);
                rolls--;
                consumed = true;
            }
        }
        // Dishes come last, from whatever the recipes above could not use.
        if (def.process().equals("smoking") && !full && st.level >= 3 && rolls > 0 && !full) {
            // Dishes use only what the loops above left in the input.
            var used = KitchenRecipes.cook(level, st.input, st.storage, rolls);
            rolls -= used.cost();
            if (used.cost() > 0) consumed = true;
            if (used.full()) full = true;
        }
        // Status priority: full storage, then nothing used, then working.
        st.status = full ? "Storage full. Empty it, or pull items out with a hopper."
                : !consumed ? "Waiting for things to " + (def.process().equals("blasting") ? "smelt or repair" : "cook")
                + ". Right-click the core with them, or pipe them in." : "Working";
    }

    /** Restore an official building's missing blocks, and relight its fires,
     *  campfires and cauldrons. */
    static void tend(ServerLevel level, Nation.Station st, BlockPos core) {
        // Walks the current tier's template and restores what is missing, only in loaded chunks.
        Workstations.Def def = Workstations.get(st.kind);
        if (def == null) return;
        for (Workstations.Placed p : def.tier(st.level).at(core, Direction.from2DDataValue(st.facing), st.wood)) {
            BlockState state = p.state();
            // Fires, cauldrons and campfires are reset to their template state when their spot is
            // air or holds another cauldron or campfire, which relights or refills them.
            boolean special = state.getBlock() instanceof BaseFireBlock
                    || state.getBlock() instanceof net.minecraft.world.level.block.AbstractCauldronBlock
                    || state.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock;
            // Only loaded chunks; block-entity blocks are left alone.
            if (!level.isLoaded(p.rel())) continue;
            if (!special) {
                // refill spots that are empty or replaceable
                if (state.isAir() || state.getBlock() instanceof net.minecraft.world.level.block.BaseEntityBlock) continue;
                BlockState cur = level.getBlockState(p.rel());
                // A spot holding a non-replaceable block, or already holding the right block in
                // any state, is left as it is.
                if (!cur.isAir() && (!cur.canBeReplaced() || cur.is(state.getBlock()))) continue;
                // UPDATE_ALL notifies neighbours and clients.
                level.setBlock(p.rel(), state, Block.UPDATE_ALL);
                continue;
            }
            BlockState cur = level.getBlockState(p.rel());
            if (cur.equals(state)) continue;
            // Any other block in a fire spot is kept; only air, cauldrons and campfires are
            // overwritten.
            if (cur.isAir() || cur.getBlock() instanceof net.minecraft.world.level.block.AbstractCauldronBlock
                    || cur.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock)
                level.setBlock(p.rel(), state, Block.UPDATE_ALL);
        }
    }

    /** A worker used the station's tool and may have worn it out. */
    static void wearTool(MinecraftServer server, Nation n, Nation.Station st, Workstations.Def def) {
        // Only damageable tools wear, one point per call.
        if (st.tool.isEmpty() || !st.tool.isDamageableItem()) return;
        st.tool.setDamageValue(st.tool.getDamageValue() + 1);
        // At max damage the tool is gone and the members are told.
        if (st.tool.getDamageValue() >= st.tool.getMaxDamage()) {
            String name = st.tool.getHoverName().getString();
            st.tool = ItemStack.EMPTY;
            NationService.tellMembers(server, n, NationService.info("The " + def.name()
                    + "'s " + name + " broke. Give it a new tool to keep it fast."));
        }
    }

    /** Check a custom building against one level's rules: count each rule's
     *  blocks in the nation's land within the round radius around the core,
     *  and the share of columns with a roof over them. */
    static List<Check> checkCustom(ServerLevel level, Nation n, BlockPos core, Workstations.Def def, int lv) {
        // For each (dx, dz) column inside the circle on the nation's own land, counts the non-air
        // blocks that match each rule. For roof rules it also measures the share of those columns
        // with a solid block 2 to 12 above the core.
        List<Check> out = new ArrayList<>();
        Workstations.Custom cd = def.custom();
        // No custom rules, or a level beyond them, gives an empty list, which allOk treats as
        // failing.
        if (cd == null || lv > cd.levels().size()) return out;
        Workstations.CustomLevel cl = cd.levels().get(lv - 1);
        int r = cd.radius();
        int[] counts = new int[cl.rules().size()];
        NationData data = NationData.get(level.getServer());
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int columns = 0, roofed = 0;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Example r = 3: (2, 2) gives 8 ≤ 9 and is counted; (3, 1) gives 10 and is not.
            if (dx * dx + dz * dz > r * r) continue;       // a round radius, not a box
            mp.set(core.getX() + dx, core.getY(), core.getZ() + dz);
            // Columns outside the nation's land are ignored entirely, roof included.
            if (data.ownerAt(level, mp) != n) continue;
            // Rules count everything in the column from below the core to above it.
            int under = Math.max(3, r / 2), over = r + 2;
            // Example r = 10: each column covers from 5 below the core to 12 above it.
            for (int y = -under; y <= over; y++) {
                mp.setY(core.getY() + y);
                BlockState st = level.getBlockState(mp);
                if (st.isAir()) continue;
                // A block can count toward several rules at once.
                for (int i = 0; i < counts.length; i++)
                    if (cl.rules().get(i).matches(st)) counts[i]++;
            }
            // Only columns on the nation's land count toward the roof share.
            if (cl.roof() > 0) {
                columns++;
                for (int y = 2; y <= 12; y++) {
                    mp.setY(core.getY() + y);
                    BlockState st = level.getBlockState(mp);
                    // The first solid, non-replaceable block in range makes the column roofed.
                    if (!st.isAir() && !st.canBeReplaced()) { roofed++; break; }
                }
            }
        }
        for (int i = 0; i < counts.length; i++) {
            var rule = cl.rules().get(i);
            out.add(new Check(rule.label(), counts[i], rule.count(), counts[i] >= rule.count()));
        }
        if (cl.roof() > 0) {
            // Integer percent. Example: 37 roofed columns out of 50 give 74, against a roof of 0.7
            // that needs 70.
            int pct = columns == 0 ? 0 : roofed * 100 / columns;
            int need = (int) Math.round(cl.roof() * 100);
            out.add(new Check("roofed over (%)", pct, need, pct >= need));
        }
        return out;
    }

    /**
     * An empty list fails, so a building with no rules to check never passes.
     */
    static boolean allOk(List<Check> checks) {
        if (checks.isEmpty()) return false;
        for (Check c : checks) if (!c.ok()) return false;
        return true;
    }

    /** Show a custom building's requirements for the current or next level. */
    public static int customCheck(ServerPlayer player, BlockPos core, boolean forNext) {
        // Sends the check panel for the current level (level 1 for a blueprint) or, with forNext,
        // for the next level, including cost problems for an upgrade.
        NationData data = NationData.get(player.getServer());
        Nation n = data.stationAt(player.level(), core);
        // Only members of the owning nation may see it.
        if (n == null || n != data.of(player.getUUID())) return 0;
        Nation.Station st = n.stations.get(core.asLong());
        Workstations.Def def = Workstations.get(st.kind);
        if (def == null) return 0;
        if (def.custom() == null) {
            NationService.say(player, NationService.err("The " + def.name() + " can only be built from its own building."));
            return 0;
        }
        int lv = forNext ? st.level + 1 : (st.built ? st.level : 1);
        int top = def.custom().levels().size();
        CompoundTag t = new CompoundTag();
        t.putString("kind", "check");
        t.putLong("pos", core.asLong());
        t.putString("name", def.name());
        t.putInt("level", lv);
        t.putBoolean("upgrade", forNext);
        t.putBoolean("recheck", !forNext && st.built);
        t.putInt("radius", def.custom().radius());
        ListTag rows = new ListTag();
        // Rows are computed only for levels the custom rules define.
        if (lv <= top) for (Check c : checkCustom(player.serverLevel(), n, core, def, lv)) {
            CompoundTag row = new CompoundTag();
            row.putString("label", c.label());
            row.putInt("have", c.have());
            row.putInt("need", c.need());
            row.putBoolean("ok", c.ok());
            rows.add(row);
        }
        t.put("rows", rows);
        ListTag probs = new ListTag();
        if (lv > top) probs.add(StringTag.valueOf("Your own buildings go up to level " + top
                + ". For level " + lv + ", pack up the core and build the official level " + lv + " building."));
        // Upgrade costs are listed only for a level the def supports.
        if (forNext && lv <= def.maxLevel()) {
            Workstations.Tier next = def.tier(lv);
            t.putString("cost", NationService.fmt(next.cost()));
            t.putString("materials", next.materialText());
            if (n.level < next.nationLevel()) {
                Levels.Level nl = Levels.get(next.nationLevel());
                probs.add(StringTag.valueOf("Your nation has to be a "
                        + (nl == null ? "higher level" : nl.name()) + " first."));
            }
            if (n.treasury < next.cost())
                probs.add(StringTag.valueOf("The treasury needs " + NationService.fmt(next.cost()) + "."));
            if (!new Circles.Offering("upgrade", next.materials(), 0, 0).canAfford(player))
                probs.add(StringTag.valueOf("You need " + next.materialText() + " with you."));
        }
        t.put("problems", probs);
        t.putBoolean("canBuild", n.powerOf(player.getUUID()).canManage());
        // Any build ghost is cleared while the check panel is shown.
        clearGhosts(player);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
        return 1;
    }

    /** From the custom-building window: convert a blueprint now, or go one up. */
    public static int customMake(ServerPlayer player, BlockPos core, boolean upgrade) {
        // Turns a blueprint, or a failing custom station, into a working custom station, or raises
        // a custom station one level after charging for the upgrade.
        NationData data = NationData.get(player.getServer());
        Nation n = data.stationAt(player.level(), core);
        if (n == null || n != data.of(player.getUUID())
                || !n.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can do that."));
            return 0;
        }
        Nation.Station st = n.stations.get(core.asLong());
        Workstations.Def def = Workstations.get(st.kind);
        if (def == null || def.custom() == null) return 0;
        // Upgrades apply only to built custom stations.
        if (upgrade && (!st.built || !st.custom)) return 0;
        // Converting is refused for a built official station; a blueprint or a built custom
        // station may be confirmed again.
        if (!upgrade && st.built && !st.custom) return 0;
        // Converting a blueprint starts at level 1; confirming a built station again keeps its
        // level.
        int lv = upgrade ? st.level + 1 : (st.built ? st.level : 1);
        if (lv > def.custom().levels().size()) return 0;
        // The rules are checked live before anything is charged.
        List<Check> checks = checkCustom(player.serverLevel(), n, core, def, lv);
        if (!allOk(checks)) {
            NationService.say(player, NationService.err("Your building doesn't meet every requirement yet."));
            customCheck(player, core, upgrade);
            return 0;
        }
        if (upgrade) {
            Workstations.Tier next = def.tier(lv);
            Circles.Offering offering = new Circles.Offering("upgrade", next.materials(), 0, 0);
            // The nation level, treasury and materials are all checked before anything is taken,
            // so a failure charges nothing.
            if (n.level < next.nationLevel() || n.treasury < next.cost() || !offering.canAfford(player)) {
                customCheck(player, core, true);
                return 0;
            }
            offering.take(player);
            n.treasury -= next.cost();
            n.addLog(player.getName().getString(), -next.cost(), "upgraded their own " + def.name() + " to level " + lv);
        }
        st.custom = true;
        // customOk is set now because the check just passed; workTick checks it again later.
        st.customOk = true;
        st.built = true;
        st.level = lv;
        // A custom station owns no template blocks, so the break hooks protect none of its
        // building, and any links to existing ports are dropped.
        st.blocks.clear();
        st.ports.clear();
        invalidate();
        data.setDirty();
        ServerLevel level = player.serverLevel();
        level.playSound(null, core, upgrade ? SoundEvents.PLAYER_LEVELUP : SoundEvents.ANVIL_USE,
                SoundSource.BLOCKS, 0.9f, 1.1f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                core.getX() + 0.5, core.getY() + 1.2, core.getZ() + 0.5, 25, 3.0, 1.5, 3.0, 0.0);
        CompoundTag close = new CompoundTag();
        close.putString("kind", "check");
        close.putBoolean("close", true);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(close));
        NationService.say(player, NationService.ok(upgrade
                ? "Your " + def.name() + " is now level " + lv + "."
                : "Your own " + def.name() + " is now a workstation. It's checked again every few minutes; "
                + "if it stops meeting the rules, work stops until it's fixed."));
        return 1;
    }

    /**
     * Counts the built same-kind stations that come before pos in the map's iteration order; that
     * count is the station's index for diminishing returns. Example: two built farms iterated
     * before a third give the third index 2.
     */
    static int sameKindIndex(Nation n, long pos, String kind) {
        int i = 0;
        for (var e : n.stations.entrySet()) {
            if (e.getKey() == pos) return i;
            if (e.getValue().kind.equals(kind) && e.getValue().built) i++;
        }
        // When pos is not in the map, the count of all built same-kind stations is returned.
        return i;
    }

    /** Output multiplier from diminishing returns and the seasons. */
    static double share(Nation n, long pos, String kind) {
        // Example: DIMINISHING [1.0, 0.7, 0.5] gives the third same-kind station 0.5, and every
        // later one 0.5 too, times the season's income multiplier; entries below 0.05 are raised
        // to 0.05.
        List<? extends Number> d = Config.DIMINISHING.get();
        int index = sameKindIndex(n, pos, kind);
        // No configured list means no diminishing returns and no season effect.
        if (d.isEmpty()) return 1.0;
        return Math.max(0.05, d.get(Math.min(index, d.size() - 1)).doubleValue())
                * SeasonService.mult("income");
    }

    /** a fractional roll pays in expectation instead of rounding every worker off together */
    static int scaled(int rolls, double share, net.minecraft.util.RandomSource random) {
        // Example: 3 rolls at share 0.7 make 2.1, so 2 rolls plus a 10% chance of a third.
        double scaled = rolls * share;
        int whole = (int) Math.floor(scaled);
        return whole + (random.nextDouble() < scaled - whole ? 1 : 0);
    }

    // ---- build levels ------------------------------------------------------

    /** The blueprint for an upgrade: the ghost of the next level's building,
     *  what it costs, and what stands in the way. */
    public static int upgradePreview(ServerPlayer player, BlockPos core) {
        // Sends the next level's ghost and an upgrade panel listing rank, cost, material and
        // placement problems; custom stations get the custom check instead.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), core);
        if (nation == null || nation != data.of(player.getUUID())) return 0;
        Nation.Station st = nation.stations.get(core.asLong());
        Workstations.Def def = Workstations.get(st.kind);
        // Blueprints and stations at their max level have nothing to preview.
        if (def == null || !st.built || st.level >= def.maxLevel()) return 0;
        if (st.custom) return customCheck(player, core, true);
        ServerLevel level = player.serverLevel();
        int next = st.level + 1;
        // Planned against the next tier's footprint, so blocks the current building owns count as
        // fine.
        Plan plan = plan(level, nation, core, st, next);
        Workstations.Tier tier = def.tier(next);
        List<Long> at = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        for (Workstations.Placed p : plan.blocks()) {
            BlockState existing = level.getBlockState(p.rel());
            // Same change filter as preview: spots that would not change are not ghosted.
            if (!existing.equals(p.state()) && !(p.state().isAir() && existing.isAir())) {
                at.add(p.rel().asLong());
                states.add(net.minecraft.world.level.block.Block.getId(p.state()));
            }
        }
        CompoundTag t = new CompoundTag();
        t.putString("kind", "ghost");
        t.putLongArray("at", at.stream().mapToLong(Long::longValue).toArray());
        t.putIntArray("states", states.stream().mapToInt(Integer::intValue).toArray());
        t.putLong("focus", core.asLong());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));

        CompoundTag b = new CompoundTag();
        b.putString("kind", "build");
        b.putBoolean("upgrade", true);
        b.putInt("level", next);
        b.putLong("pos", core.asLong());
        b.putString("name", def.name());
        b.putString("facing", Direction.from2DDataValue(st.facing).getName());
        b.putInt("cleared", plan.cleared());
        b.putInt("blocks", plan.blocks().size());
        b.putString("wood", Woods.label(st.wood));
        b.putString("cost", NationService.fmt(tier.cost()));
        b.putString("materials", tier.materialText());
        ListTag probs = new ListTag();
        // Problems are listed in the order upgrade() checks them, with placement problems last.
        if (nation.level < tier.nationLevel()) {
            Levels.Level nl = Levels.get(tier.nationLevel());
            probs.add(StringTag.valueOf("Your nation has to be a "
                    + (nl == null ? "higher level" : nl.name()) + " first."));
        }
        if (nation.treasury < tier.cost())
            probs.add(StringTag.valueOf("The treasury needs " + NationService.fmt(tier.cost())
                    + " (it has " + NationService.fmt(nation.treasury) + ")."));
        if (!new Circles.Offering("upgrade", tier.materials(), 0, 0).canAfford(player))
            probs.add(StringTag.valueOf("You need " + tier.materialText() + " with you."));
        for (String s : plan.problems()) probs.add(StringTag.valueOf(s));
        b.put("problems", probs);
        b.putBoolean("canBuild", nation.powerOf(player.getUUID()).canManage());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(b));
        return 1;
    }

    /** The blueprint's Upgrade button. */
    public static int upgrade(ServerPlayer player, BlockPos core) {
        return upgrade(player, core, false);
    }

    /** admin skips the ownership check and the costs. */
    public static int upgrade(ServerPlayer player, BlockPos core, boolean admin) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.stationAt(player.level(), core);
        if (nation == null) return 0;
        // Admin calls skip both the nation and the rank check.
        if (!admin && (nation != data.of(player.getUUID())
                || !nation.powerOf(player.getUUID()).canManage())) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can upgrade this."));
            return 0;
        }
        Nation.Station st = nation.stations.get(core.asLong());
        Workstations.Def def = Workstations.get(st.kind);
        if (def == null || !st.built || st.level >= def.maxLevel()) return 0;
        // A custom building upgrades through its own rules.
        if (st.custom && !admin) return customMake(player, core, true);
        int next = st.level + 1;
        Workstations.Tier tier = def.tier(next);
        ServerLevel level = player.serverLevel();
        // An admin just bumps a custom building's level.
        if (st.custom) {
            // An admin raises a custom station's level without checking its rules or costs.
            st.level = next;
            data.setDirty();
            NationService.say(player, NationService.ok("Admin: set to level " + next + "."));
            return 1;
        }
        Plan plan = plan(level, nation, core, st, next);
        Circles.Offering offer = new Circles.Offering("upgrade", tier.materials(), 0, 0);
        // Only the first blocker is reported. Admins skip level, treasury and materials but still
        // need a clear footprint.
        String blocker = admin ? (plan.problems().isEmpty() ? null : plan.problems().get(0))
                : nation.level < tier.nationLevel() ? "your nation isn't a high enough level yet"
                : nation.treasury < tier.cost() ? "the treasury needs " + NationService.fmt(tier.cost())
                : !offer.canAfford(player) ? "you need " + tier.materialText()
                : plan.problems().isEmpty() ? null : plan.problems().get(0);
        if (blocker != null) {
            NationService.say(player, NationService.err("Can't upgrade yet: " + blocker + "."));
            upgradePreview(player, core);
            return 0;
        }
        // Costs are taken only after every check has passed.
        if (!admin) {
            offer.take(player);
            nation.treasury -= tier.cost();
            nation.addLog(player.getName().getString(), -tier.cost(),
                    "upgraded the " + def.name() + " to level " + next);
        }
        // First take away the old parts the new footprint doesn't reuse,
        // spilling their contents.
        java.util.Set<Long> newSpots = new java.util.HashSet<>();
        // Every spot the new tier uses.
        for (Workstations.Placed p : plan.blocks()) newSpots.add(p.rel().asLong());
        // A snapshot of the old building, used below so that blocks already part of it drop no
        // items.
        java.util.Set<Long> allof = new java.util.HashSet<>(st.blocks);
        // Old blocks outside the new footprint are spilled and cleared with flag 18; those inside
        // it are left for the rebuild.
        for (java.util.Iterator<Long> it = st.blocks.iterator(); it.hasNext();) {
            long b = it.next();
            if (newSpots.contains(b)) continue;
            BlockPos pos = BlockPos.of(b);
            dropContents(level, pos);
            if (!level.getBlockState(pos).isAir())
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
        }
        st.blocks.clear();   // rebuilt from the plan below
        st.ports.clear();
        invalidate();
        for (Workstations.Placed p : plan.blocks()) {
            BlockState existing = level.getBlockState(p.rel());
            if (!p.state().isAir()) {
                st.blocks.add(p.rel().asLong());
                // A port block on a built station is that station's pipe entrance.
                if (p.state().is(TensuraNations.STATION_PORT.get()))
                    st.ports.add(p.rel().asLong());
            }
            if (existing.equals(p.state()) || (p.state().isAir() && existing.isAir())) continue;
            // Containers spill; blocks that weren't part of the old building drop as items.
            dropContents(level, p.rel());
            // Blocks that were part of the old building vanish without drops; other solid blocks
            // drop as items.
            if (!existing.isAir() && !existing.canBeReplaced() && !allof.contains(p.rel().asLong()))
                Block.dropResources(existing, level, p.rel(), null);
            level.setBlock(p.rel(), p.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Neighbour updates only once every block is in place.
        for (Workstations.Placed p : plan.blocks())
            level.blockUpdated(p.rel(), p.state().getBlock());
        // The level rises only after the new building stands.
        st.level = next;
        // Invalidated again, so the next structure() call protects the new block list.
        invalidate();
        data.setDirty();
        level.playSound(null, core, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 1.0f, 0.9f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                core.getX() + 0.5, core.getY() + 1.5, core.getZ() + 0.5, 60, 2.0, 1.5, 2.0, 0.3);
        clearGhosts(player);
        CompoundTag close = new CompoundTag();
        close.putString("kind", "build");
        close.putBoolean("close", true);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(close));
        NationService.say(player, NationService.ok("The " + def.name() + " is now level " + next
                + ": " + tier.slots() + " workers, " + tier.storage() + " storage slots holding "
                + tier.stack() + " stacks each, +" + tier.bonus() + " loot roll"
                + (tier.bonus() == 1 ? "" : "s") + " per worker."));
        return 1;
    }

    /** Spill a container block's contents at its spot. */
    static void dropContents(ServerLevel level, BlockPos pos) {
        // Any block entity that is a Container spills its items at pos; other block entities are
        // left alone.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof net.minecraft.world.Container c)
            net.minecraft.world.Containers.dropContents(level, pos, c);
    }

    // ---- guards & storage ---------------------------------------------------

    static int guardLevel(Nation n, long post) {
        // A post without a stored level is level 1.
        return Math.max(1, n.guardLevels.getOrDefault(post, 1));
    }

    /** How many guards one post can hold at its current level. */
    static int guardCap(Nation n, long post) {
        List<? extends Number> caps = Config.GUARDS_PER_LEVEL.get();
        if (caps.isEmpty()) return Config.GUARDS_PER_POST.get();  // legacy fallback
        // Levels past the list use its last cap. Example: caps [2, 4, 6] and level 5 give 6.
        return caps.get(Math.min(caps.size(), guardLevel(n, post)) - 1).intValue();
    }

    public static int upgradePost(ServerPlayer player, BlockPos post) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // The post must belong to the player's own nation.
        if (nation == null || !nation.guardPosts.contains(post.asLong())) return 0;
        if (!nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can upgrade guard posts."));
            return 0;
        }
        // The player must be within 10 blocks of the post, or else at a Command Lectern.
        if (player.distanceToSqr(post.getCenter()) > 100 && !CitizenService.requireLectern(player))
            return 0;   // at the post, or at a Command Lectern
        int level = guardLevel(nation, post.asLong());
        List<? extends Number> caps = Config.GUARDS_PER_LEVEL.get();
        List<? extends Number> costs = Config.GUARD_UPGRADE_COST.get();
        // The top level equals the number of configured caps.
        if (level >= caps.size()) {
            NationService.say(player, NationService.err("That guard post is already at its highest level."));
            return 0;
        }
        // Going from level L to L + 1 costs entry L − 1, with the last entry repeating. Example:
        // costs [100, 250] at level 3 charge 250.
        long cost = costs.isEmpty() ? 0 : costs.get(Math.min(costs.size() - 1, level - 1)).longValue();
        if (nation.treasury < cost) {
            NationService.say(player, NationService.err("The treasury needs " + NationService.fmt(cost) + " to upgrade it."));
            return 0;
        }
        nation.treasury -= cost;
        nation.addLog(player.getName().getString(), -cost, "upgraded a guard post to level " + (level + 1));
        nation.guardLevels.put(post.asLong(), level + 1);
        data.setDirty();
        NationService.say(player, NationService.ok("The guard post is now level " + (level + 1)
                + " and holds " + guardCap(nation, post.asLong()) + " guards."));
        return 1;
    }

    static int storageLevel(Nation n, long cell) {
        return Math.max(1, n.storageLevels.getOrDefault(cell, 1));
    }

    /** Recompute capacity and stack size from all cells. */
    public static void recalcStorage(Nation n) {
        // Rebuilds the nation's storage from all cells: capacity is the sum of each cell's slots,
        // and the stack multiplier is the highest that any cell grants.
        List<? extends Number> slots = Config.STORAGE_SLOTS_PER_LEVEL.get();
        List<? extends Number> mults = Config.STORAGE_MULT_PER_LEVEL.get();
        int cap = 0;
        int mult = 1;
        for (long pos : n.storageCells) {
            int l = storageLevel(n, pos);
            // Example: slots [27, 54, 81] with cells at levels 1 and 3 give 27 + 81 = 108.
            if (!slots.isEmpty()) cap += slots.get(Math.min(slots.size(), l) - 1).intValue();
            if (!mults.isEmpty()) mult = Math.max(mult, mults.get(Math.min(mults.size(), l) - 1).intValue());
        }
        n.storage.capacity = cap;
        // The requested size is never below the current slot count, even when capacity falls.
        n.storage.resize(Math.max(n.storage.slots.size(), cap), mult);
    }

    /** Within 12 blocks of a Storage Terminal, or with the Protection bypass. */
    static boolean nearTerminal(ServerPlayer player, Nation n) {
        // 144 is 12 squared, measured to the terminal block's centre; bypass players count as near
        // anywhere.
        if (Protection.BYPASS.contains(player.getUUID())) return true;
        for (long pos : n.storageTerminals)
            if (player.distanceToSqr(BlockPos.of(pos).getCenter()) <= 144) return true;
        return false;
    }

    /** The placed storage cell looks its level (1 to 4). */
    static void showCellLevel(MinecraftServer server, Nation n, BlockPos pos, int level) {
        ServerLevel sl = NationService.levelOf(server, n);
        if (sl == null || !sl.isLoaded(pos)) return;
        BlockState st = sl.getBlockState(pos);
        if (!st.is(TensuraNations.STORAGE_CELL.get())) return;
        // The shown level is clamped to 1..4, whatever the real level is.
        int want = Math.max(1, Math.min(4, level));
        // Writes only when the state differs, so opening the panel does not cause a block update
        // every time.
        if (st.getValue(com.evsalia.tensuranations.block.StorageCellBlock.LEVEL) != want)
            sl.setBlock(pos, st.setValue(com.evsalia.tensuranations.block.StorageCellBlock.LEVEL, want), 3);
    }

    public static int upgradeCell(ServerPlayer player, BlockPos cell) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nation.storageCells.contains(cell.asLong())) return 0;
        if (!nation.powerOf(player.getUUID()).canManage()) {
            NationService.say(player, NationService.err("Only the Ruler, Co-Ruler, a General or a Steward can upgrade Storage Cells."));
            return 0;
        }
        // Allowed within 10 blocks of the cell, within 12 of any terminal, or at a Command
        // Lectern.
        if (player.distanceToSqr(cell.getCenter()) > 100
                && !nearTerminal(player, nation) && !CitizenService.requireLectern(player))
            return 0;
        int level = storageLevel(nation, cell.asLong());
        List<? extends Number> slots = Config.STORAGE_SLOTS_PER_LEVEL.get();
        List<? extends Number> costs = Config.STORAGE_UPGRADE_COST.get();
        // The top level equals the number of configured slot entries.
        if (level >= slots.size()) {
            NationService.say(player, NationService.err("That Storage Cell is already at its highest level."));
            return 0;
        }
        long cost = costs.isEmpty() ? 0 : costs.get(Math.min(costs.size() - 1, level - 1)).longValue();
        if (nation.treasury < cost) {
            NationService.say(player, NationService.err("The treasury needs " + NationService.fmt(cost) + " to upgrade it."));
            return 0;
        }
        nation.treasury -= cost;
        nation.addLog(player.getName().getString(), -cost, "upgraded a Storage Cell to level " + (level + 1));
        nation.storageLevels.put(cell.asLong(), level + 1);
        // Capacity is recomputed and the block restyled to match the new level.
        recalcStorage(nation);
        showCellLevel(player.getServer(), nation, cell, level + 1);
        data.setDirty();
        NationService.say(player, NationService.ok("The Storage Cell is now level " + (level + 1) + "."));
        return 1;
    }

    /** A placed storage cell's panel: its level and what upgrading buys. */
    public static void useCell(ServerPlayer player, BlockPos pos) {
        Nation nation = NationData.get(player.getServer()).ownerAt(player.level(), pos);
        if (nation == null || !nation.storageCells.contains(pos.asLong())) {
            player.sendSystemMessage(NationService.info("This Storage Cell isn't part of a nation. Break it and place it again in your land."));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("A Storage Cell of ").append(nation.displayName()));
            return;
        }
        // Corrects a cell whose block shows the wrong level before the panel opens.
        showCellLevel(player.getServer(), nation, pos, storageLevel(nation, pos.asLong()));
        openCell(player, nation, pos, false);
    }

    static void openCell(ServerPlayer player, Nation nation, BlockPos pos, boolean refresh) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "cell");
        t.putBoolean("refresh", refresh);
        t.putLong("pos", pos.asLong());
        int level = storageLevel(nation, pos.asLong());
        List<? extends Number> slots = Config.STORAGE_SLOTS_PER_LEVEL.get();
        List<? extends Number> costs = Config.STORAGE_UPGRADE_COST.get();
        t.putInt("level", level);
        t.putInt("maxLevel", Math.max(1, slots.size()));
        t.putInt("slots", nation.storage.slots.size());
        // Slots this one cell contributes at its level.
        t.putInt("cellSlots", slots.isEmpty() ? 0 : slots.get(Math.min(slots.size(), level) - 1).intValue());
        t.putInt("cells", nation.storageCells.size());
        t.putBoolean("canManage", nation.powerOf(player.getUUID()).canManage());
        if (level < slots.size()) {
            // Upgrade info exists only below the top level.
            t.putInt("nextSlots", slots.get(level).intValue());
            t.putString("nextCost", NationService.fmt(costs.isEmpty() ? 0
                    : costs.get(Math.min(costs.size() - 1, level - 1)).longValue()));
        }
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
    }

    public static void useTerminal(ServerPlayer player, BlockPos pos) {
        Nation nation = NationData.get(player.getServer()).ownerAt(player.level(), pos);
        if (nation == null || !nation.storageTerminals.contains(pos.asLong())) {
            player.sendSystemMessage(NationService.info("This Storage Terminal isn't part of a nation. Break it and place it again in your land."));
            return;
        }
        if (!nation.members.containsKey(player.getUUID())) {
            player.sendSystemMessage(NationService.info("A Storage Terminal of ").append(nation.displayName()));
            return;
        }
        // Opens the server menu first; the storage contents are sent separately as a sync packet.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new TerminalMenu(id, inv, pos),
                Component.literal("Storage Network")));
        // Sends the contents only if the menu actually opened.
        if (player.containerMenu instanceof TerminalMenu)
            openTerminal(player, nation, false);
    }

    /** Client asked for a different search or scroll offset. */
    public static void setView(ServerPlayer player, int offset, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.length() > 32) q = q.substring(0, 32);
        // Stored per player and read by openTerminal on refresh.
        VIEWS.put(player.getUUID(), new View(q, Math.max(0, offset)));
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // A player without a nation gets nothing.
        if (nation != null) openTerminal(player, nation, true);
    }

    /**
     * Sends one window of the nation's storage: the filled slots that match the player's query,
     * sorted by display name and then slot, starting at the offset and capped at WINDOW rows, plus
     * cell levels and costs.
     */
    static void openTerminal(ServerPlayer player, Nation nation, boolean refresh) {
        CompoundTag t = new CompoundTag();
        t.putString("kind", "storage");
        t.putBoolean("refresh", refresh);
        // A fresh open ignores any saved view and starts at the top with no query.
        View view = refresh ? VIEWS.getOrDefault(player.getUUID(), new View("", 0)) : new View("", 0);
        // A fresh open also forgets the saved view.
        if (!refresh) VIEWS.remove(player.getUUID());
        // Filter first, page second: counts reflect what the player sees.
        record Row(int slot, String name) {}
        List<Row> rows = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < nation.storage.slots.size(); i++) {
            StationStorage.Slot s = nation.storage.slots.get(i);
            if (s.count <= 0) continue;
            // usedSlots counts every filled slot, before filtering.
            used++;
            String name = s.item.getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
            // Matches either the lower-cased display name or the registry path.
            if (view.query().isEmpty() || name.contains(view.query())
                    || BuiltInRegistries.ITEM.getKey(s.item.getItem()).getPath().contains(view.query()))
                rows.add(new Row(i, name));
        }
        // Sorting by name and then by slot keeps the order stable between refreshes.
        rows.sort(java.util.Comparator.comparing(Row::name).thenComparingInt(Row::slot));
        int total = rows.size();
        // Example: 200 rows with offset 500 clamp to 199; an empty result clamps to 0.
        int offset = Math.max(0, Math.min(view.offset(), Math.max(0, total - 1)));
        ListTag items = new ListTag();
        // At most WINDOW (126) rows are sent; the rest is reached by scrolling.
        for (int i = offset; i < total && i < offset + WINDOW; i++) {
            StationStorage.Slot s = nation.storage.slots.get(rows.get(i).slot());
            CompoundTag row = new CompoundTag();
            row.putInt("slot", rows.get(i).slot());
            row.put("item", s.item.copyWithCount(1).save(Nation.REG));
            row.putInt("count", s.count);
            row.putInt("cap", nation.storage.cap(s.item));
            items.add(row);
        }
        t.putInt("total", total);
        t.putInt("offset", offset);
        t.putString("query", view.query());
        t.put("items", items);
        t.putInt("usedSlots", used);
        // Shows the lesser of the slot list's length and the configured capacity.
        t.putInt("totalSlots", Math.min(nation.storage.slots.size(), nation.storage.capacity));
        // Storage cells: levels, slots and upgrade cost.
        List<? extends Number> cellSlots = Config.STORAGE_SLOTS_PER_LEVEL.get();
        List<? extends Number> cellCosts = Config.STORAGE_UPGRADE_COST.get();
        int maxLv = Math.max(1, cellSlots.size());
        ListTag cellList = new ListTag();
        for (long pos : nation.storageCells) {
            CompoundTag c = new CompoundTag();
            int lv = storageLevel(nation, pos);
            c.putLong("pos", pos);
            c.putInt("level", lv);
            c.putInt("slots", cellSlots.isEmpty() ? 0
                    : cellSlots.get(Math.min(cellSlots.size(), lv) - 1).intValue());
            // An upgrade cost is sent only below the top level.
            if (lv < maxLv) c.putString("cost", NationService.fmt(cellCosts.isEmpty() ? 0
                    : cellCosts.get(Math.min(cellCosts.size() - 1, lv - 1)).longValue()));
            cellList.add(c);
        }
        t.put("cells", cellList);
        t.putInt("maxLevel", maxLv);
        t.putInt("mult", nation.storage.multiplier);
        t.putInt("interfaces", nation.storageInterfaces.size());
        t.putString("treasury", NationService.fmt(nation.treasury));
        t.putBoolean("canManage", nation.powerOf(player.getUUID()).canManage());
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(t));
    }

    /** Deposit what is in the hand. */
    public static void depositHeld(ServerPlayer player) {
        // Moves the main-hand stack into nation storage, and whatever doesn't fit stays in the
        // hand.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            NationService.say(player, NationService.err("Hold the item you want to deposit."));
            return;
        }
        ItemStack before = held.copy();
        // A copy is offered, so the hand changes only by the amount stored.
        ItemStack rest = nation.storage.add(held.copy());
        int moved = before.getCount() - rest.getCount();
        if (moved <= 0) {
            NationService.say(player, NationService.err("The storage network is full for that item."));
            return;
        }
        held.shrink(moved);
        // Puts the shrunk stack back in the hand.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, held);
        data.setDirty();
        NationService.say(player, NationService.ok("Deposited " + moved
                + (rest.isEmpty() ? "" : " (" + rest.getCount() + " didn't fit)") + "."));
        openTerminal(player, nation, true);
    }

    /** Consolidate partial stacks in place: what fits moves, slots free up. */
    public static void restack(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        // restack reports how many slots it freed.
        int freed = nation.storage.restack();
        data.setDirty();
        NationService.say(player, NationService.ok(freed > 0
                ? "Restacked the storage: " + freed + " slot" + (freed == 1 ? "" : "s") + " freed."
                : "Everything was already stacked as far as it goes."));
        openTerminal(player, nation, true);
    }

    /** Deposit a single inventory stack. */
    public static void depositSlot(ServerPlayer player, int index) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // Only indexes 0 to 35, the main inventory and hotbar, are accepted.
        if (nation == null || index < 0 || index >= 36) return;
        if (!nearTerminal(player, nation)) {
            NationService.say(player, NationService.err("Stand next to a Storage Terminal to deposit."));
            return;
        }
        ItemStack stack = player.getInventory().getItem(index);
        if (stack.isEmpty()) return;
        ItemStack before = stack.copy();
        ItemStack rest = nation.storage.add(stack.copy());
        int moved = before.getCount() - rest.getCount();
        if (moved <= 0) {
            NationService.say(player, NationService.err("The storage network is full for that item."));
            return;
        }
        // The inventory stack is shrunk in place and then marked changed, so the client sees it.
        stack.shrink(moved);
        player.getInventory().setChanged();
        data.setDirty();
        openTerminal(player, nation, true);
    }

    /** Deposit whatever is on the cursor while in the Storage Network. */
    public static void depositCursor(ServerPlayer player) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // Works only while a TerminalMenu is open and a terminal is near.
        if (nation == null || !(player.containerMenu instanceof TerminalMenu tm)) return;
        if (!nearTerminal(player, nation)) return;
        ItemStack cursor = tm.getCarried();
        if (cursor.isEmpty()) return;
        ItemStack before = cursor.copy();
        ItemStack rest = nation.storage.add(cursor.copy());
        int moved = before.getCount() - rest.getCount();
        if (moved <= 0) {
            NationService.say(player, NationService.err("The storage network is full for that item."));
            return;
        }
        // The cursor keeps what did not fit.
        tm.setCarried(rest);
        // Pushes the new cursor to the client at once.
        tm.sendAllDataToRemote();
        data.setDirty();
        openTerminal(player, nation, true);
    }

    /** Take a whole slot, addressed by its index (client view is out of
     *  date the moment two ops interleave). */
    public static void takeFromStorage(ServerPlayer player, int slot) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        if (!nearTerminal(player, nation)) {
            NationService.say(player, NationService.err("Stand next to a Storage Terminal to withdraw."));
            return;
        }
        // Simulates to learn the slot's full content, then takes exactly that amount.
        ItemStack probe = nation.storage.take(slot, Integer.MAX_VALUE, true);
        if (probe.isEmpty()) return;
        nation.storage.take(slot, probe.getCount(), false);
        // Items that don't fit in the inventory are dropped at the player.
        if (!player.getInventory().add(probe)) player.drop(probe, false);
        data.setDirty();
        openTerminal(player, nation, true);
    }

    /** After inventory/cursor changes have landed on the server. */
    static void refreshSoon(ServerPlayer player) {
        // Set.add fails for a player already queued, so one refresh covers every change until it
        // runs.
        if (!REFRESH_SOON.add(player.getUUID())) return;   // one pending is enough
        net.minecraft.server.MinecraftServer server = player.getServer();
        // Queued as a server task for the current tick instead of running inside the caller.
        server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> {
            // The flag is cleared first, so a later change can queue a new refresh.
            REFRESH_SOON.remove(player.getUUID());
            Nation nation = NationData.get(server).of(player.getUUID());
            if (nation != null && player.containerMenu instanceof TerminalMenu)
                openTerminal(player, nation, true);
        }));
    }

    /** Pull one of each ingredient from the nation network into empty grid slots. */
    static void refillGrid(ServerPlayer player, TerminalMenu menu,
                           ItemStack[] ingredients) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null) return;
        boolean changed = false;
        for (int i = 0; i < ingredients.length; i++) {
            // Only empty grid slots with a wanted ingredient are filled.
            if (ingredients[i].isEmpty() || !menu.craft.getItem(i).isEmpty()) continue;
            // remove reports how many it took; anything but 1 leaves the slot empty.
            if (nation.storage.remove(ingredients[i], 1) != 1) continue;   // none
            menu.craft.setItem(i, ingredients[i].copyWithCount(1));
            changed = true;
        }
        if (changed) {
            data.setDirty();
            refreshSoon(player);
        }
    }

    /** Return the crafting grid to the network, the rest to the inventory. */
    static void returnGrid(ServerPlayer player, TerminalMenu menu) {
        // Still works with a null nation: then everything goes back to the player's inventory.
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        boolean deposited = false;
        for (int i = 0; i < menu.craft.getContainerSize(); i++) {
            // Each grid stack is taken out without a per-slot menu update; slotsChanged runs once
            // afterwards.
            ItemStack s = menu.craft.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            if (nation != null) {
                ItemStack rest = nation.storage.add(s);
                // Any change in count means at least part of the stack went into storage.
                if (rest.getCount() != s.getCount()) deposited = true;
                s = rest;
            }
            // placeItemBackInInventory drops whatever doesn't fit.
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
        menu.slotsChanged(menu.craft);
        if (deposited) {
            data.setDirty();
            // The terminal view is refreshed only if this menu is still the one open.
            if (player.containerMenu == menu) refreshSoon(player);
        }
    }

    /** Fill the crafting grid from a template: up to nine ";"-separated slots,
     *  each a ","-separated list of item ids to try in order. Ingredients come
     *  from the network first, then the inventory. full repeats up to the
     *  smallest stack size of the slots' first options. */
    static void fillGrid(ServerPlayer player, boolean full, String items) {
        if (!(player.containerMenu instanceof TerminalMenu menu)) return;
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        if (nation == null || !nearTerminal(player, nation)) return;
        // The grid is emptied back into storage first, so filling always starts from an empty
        // grid.
        returnGrid(player, menu);   // a changed template starts from an empty grid
        // Limit -1 keeps trailing empty cells. Example: "a;;b" gives three cells, the middle one
        // empty.
        String[] cells = items.split(";", -1);
        List<List<net.minecraft.world.item.Item>> wanted = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            List<net.minecraft.world.item.Item> opts = new ArrayList<>();
            if (slot < cells.length && !cells[slot].isBlank()) for (String id : cells[slot].split(",")) {
                // At most 32 alternatives per cell.
                if (opts.size() >= 32) break;
                var loc = net.minecraft.resources.ResourceLocation.tryParse(id.trim());
                if (loc == null) continue;
                net.minecraft.world.item.Item it = BuiltInRegistries.ITEM.get(loc);
                // Unknown ids map to AIR and are skipped.
                if (it != net.minecraft.world.item.Items.AIR) opts.add(it);
            }
            wanted.add(opts);
        }
        int crafts = 1;
        if (full) {
            // A full fill repeats up to the smallest max stack size among each cell's first
            // option. Example: sticks (64) and an ender pearl (16) give 16 crafts.
            crafts = 64;
            for (List<net.minecraft.world.item.Item> opts : wanted)
                for (var item : opts) { crafts = Math.min(crafts, item.getDefaultMaxStackSize()); break; }
        }
        boolean starved = false;
        crafting:
        for (int n = 0; n < crafts; n++) {
            boolean complete = true;
            for (int slot = 0; slot < 9; slot++) {
                List<net.minecraft.world.item.Item> opts = wanted.get(slot);
                if (opts.isEmpty()) continue;
                ItemStack existing = menu.craft.getItem(slot);
                ItemStack one = ItemStack.EMPTY;
                for (var pick : opts) {
                    // Once a slot holds an item, only that item is accepted for it.
                    if (!existing.isEmpty() && !existing.is(pick)) continue;
                    ItemStack probe = existing.isEmpty() ? new ItemStack(pick) : existing.copyWithCount(1);
                    // Storage is tried first; for an occupied slot the probe is a copy of its
                    // item, so the components must match.
                    if (nation.storage.remove(probe, 1) == 1) { one = probe.copyWithCount(1); break; }
                    // Else from the inventory, matching what already sits in the slot.
                    net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                    // Falls back to the 36 main inventory slots.
                    for (int i = 0; i < 36; i++) {
                        ItemStack s = inv.getItem(i);
                        if (!s.isEmpty() && (existing.isEmpty() ? s.is(pick)
                                : ItemStack.isSameItemSameComponents(s, existing))) {
                            // split takes one item off the inventory stack in place.
                            one = s.split(1);
                            break;
                        }
                    }
                    if (!one.isEmpty()) break;
                }
                if (one.isEmpty()) {
                    complete = false;
                    // Only a gap on the first pass counts as missing ingredients; a gap on a later
                    // pass just ends the fill.
                    if (n == 0) starved = true;
                    continue;
                }
                if (existing.isEmpty()) menu.craft.setItem(slot, one);
                else { existing.grow(1); menu.craft.setItem(slot, existing); }
            }
            // An incomplete pass ends the fill, so the grid can end with one extra partial set.
            if (!complete) break crafting;
        }
        // Tells the client about the inventory and grid changes.
        player.getInventory().setChanged();
        menu.slotsChanged(menu.craft);
        menu.broadcastChanges();
        data.setDirty();
        if (starved) NationService.say(player, NationService.err("Some ingredients aren't in the network or your inventory."));
        refreshSoon(player);
    }

    /** Clear just the crafting grid back into the network. */
    static void clearGrid(ServerPlayer player) {
        if (!(player.containerMenu instanceof TerminalMenu menu)) return;
        returnGrid(player, menu);
        menu.broadcastChanges();
    }

    // ---- schedules ------------------------------------------------------------

    /** Day is the first half of the 24000-tick day. */
    static boolean day(ServerLevel level) {
        // Example: day time 30000 gives 6000, which is day; 18000 is night.
        return level.getDayTime() % 24000 < 12000;
    }

    /** Every five seconds: flag the workers, and send citizens with a job to
     *  their spot by day and home at night. */
    private static void scheduleTick(MinecraftServer server) {
        // Runs every five seconds over all nations. It first keeps the invulnerability flag in
        // step with each citizen's job, then sends workers to their spot or home, but only when
        // the goal has changed since the last send.
        for (Nation n : NationData.get(server).all()) {
            ServerLevel level = NationService.levelOf(server, n);
            if (level == null) continue;
            for (Citizen c : n.roster.values()) {
                // Citizens whose entity is not loaded are skipped.
                Entity e = level.getEntity(c.id);
                if (!(e instanceof net.minecraft.world.entity.LivingEntity living)) continue;
                // Followers are not counted as workers, whatever their job.
                boolean worker = c.job != null && !c.follower;
                // Non-guard workers are invulnerable while they have a job.
                boolean real = worker && !GUARD.equals(c.job);
                // The flag and invulnerability are set together, and only when the flag is
                // missing.
                if (real && !living.getPersistentData().getBoolean(SAFE_TAG)) {
                    living.getPersistentData().putBoolean(SAFE_TAG, true);
                    living.setInvulnerable(true);
                }
                // Guards, followers and citizens without a job lose the flag and the
                // invulnerability that came with it.
                if (!real && living.getPersistentData().getBoolean(SAFE_TAG)) {
                    living.getPersistentData().remove(SAFE_TAG);
                    living.setInvulnerable(false);
                }
                // Citizens in stasis stay put.
                if (!worker
                        || living.getPersistentData().getBoolean(
                                "tensura_nations_stasis")) continue;
                // In a war window only guards are sent anywhere here.
                if (n.inWarWindow && !GUARD.equals(c.job)) continue;
                // Workers stand at their spot by day; at night, or in a war window, they go home.
                BlockPos goal = GUARD.equals(c.job) || (day(level) && !n.inWarWindow)
                        ? BlockPos.of(c.workAt).above()
                        : CitizenService.homeSpot(n, c);
                // The same goal is sent only once; setJob and the end of sheltering clear the
                // entry, which forces a new send.
                Long last = LAST_SPOT.get(c.id);
                if (last != null && last == goal.asLong()) continue;
                LAST_SPOT.put(c.id, goal.asLong());
                // ISubordinate entities get the goal as their wander spot.
                if (e instanceof ISubordinate) {
                    CitizenService.wanderAt(e, goal);
                    continue;
                }
                // Tamed guards are made to stand up; moveTick does the actual moving.
                if (e instanceof TamableAnimal animal && GUARD.equals(c.job)) {
                    animal.setOrderedToSit(false);
                    animal.setInSittingPose(false);
                }
            }
        }
    }

    // ---- guards --------------------------------------------------------------

    /** Guards defend their post: the nearest hostile within range becomes
     *  their target; without one they return to the post. */
    private static void guardTick(MinecraftServer server) {
        // Every two seconds, each loaded, living guard that is not a follower keeps its current
        // foe, picks the nearest hostile near its post, or drops its target and heads back if it
        // is far away.
        NationData data = NationData.get(server);
        int range = Config.GUARD_RANGE.get();
        for (Nation n : data.all()) {
            if (n.guardPosts.isEmpty()) continue;
            ServerLevel level = NationService.levelOf(server, n);
            if (level == null) continue;
            // Range doubles in a war window.
            boolean war = n.inWarWindow;
            // Example: range 16 becomes 32 during a war window.
            int guarded = war ? range * 2 : range;
            for (Citizen c : n.roster.values()) {
                if (!GUARD.equals(c.job) || c.follower) continue;
                if (!(level.getEntity(c.id) instanceof net.minecraft.world.entity.Mob guard) || !guard.isAlive())
                    continue;
                // A guard in stasis stays put.
                if (guard.getPersistentData().getBoolean("tensura_nations_stasis")) continue;
                BlockPos post = BlockPos.of(c.workAt);
                net.minecraft.world.entity.LivingEntity target = guard.getTarget();
                // The remembered foe is looked up by UUID; it is null if the entity is gone or not
                // in this level.
                Entity foe = GUARD_TARGET.containsKey(c.id)
                        ? level.getEntity(GUARD_TARGET.get(c.id)) : null;
                // Keep fighting until the foe is gone or far from the post.
                if (foe instanceof net.minecraft.world.entity.LivingEntity living && living.isAlive()
                        && living.distanceToSqr(post.getCenter()) < (double) (guarded + 8) * (guarded + 8))
                    continue;
                // Scans a box around the post inflated by the guarded range, so the corners reach
                // farther than the range.
                LivingEntity bestFoe = null;
                double best = Double.MAX_VALUE;
                for (LivingEntity entity : level.getEntitiesOfClass(
                        LivingEntity.class, new net.minecraft.world.phys.AABB(post).inflate(guarded),
                        LivingEntity::isAlive)) {
                    // Unowned monsters always, refugees never; war foes only in a window.
                    if (!((entity instanceof net.minecraft.world.entity.monster.Enemy
                            && CitizenService.ownerOf(entity) == null
                            && !entity.getPersistentData().contains("tensura_nations_refugee"))
                            || (war && warFoe(data, n, entity)))) continue;
                    // Nearest to the guard, not to the post.
                    double dd = entity.distanceToSqr(guard);
                    if (dd < best) { best = dd; bestFoe = entity; }
                }
                if (bestFoe != null) {
                    // The guard stands up before it attacks.
                    if (guard instanceof TamableAnimal t) {
                        t.setOrderedToSit(false);
                        t.setInSittingPose(false);
                    }
                    // The target is set here; moveTick does the chasing and striking.
                    guard.setTarget(bestFoe);
                    GUARD_TARGET.put(c.id, bestFoe.getUUID());
                    continue;
                }
                GUARD_TARGET.remove(c.id);
                if (target != null) guard.setTarget(null);
                // The guard walks back only when it is more than range + 4 from the post. Example:
                // range 16 allows 20 blocks, which is 400 squared.
                if (guard.distanceToSqr(post.getCenter()) > (double) (guarded + 4) * (guarded + 4)) {
                    guard.getNavigation().moveTo(post.getX() + 0.5, post.getY() + 1, post.getZ() + 0.5, 1.0);
                }
            }
        }
    }

    // ---- movement ----------------------------------------------------------------

    /** Twice a second: guards fight their target or hold their post, everyone
     *  shelters at home in a war window, and workers walk to their spot by
     *  day and home at night. */
    private static void moveTick(MinecraftServer server) {
        // Every half second, each loaded citizen that is not a follower or away moves by its role.
        // Guards attack or return to their post; a war window sends everyone else home to sit; the
        // end of the window stands them up; workers walk to their station by day and home by
        // night.
        NationData data = NationData.get(server);
        int now = server.getTickCount();
        for (Nation n : data.all()) {
            ServerLevel level = NationService.levelOf(server, n);
            if (level == null) continue;
            boolean war = n.inWarWindow;
            for (Citizen c : n.roster.values()) {
                // Followers and citizens on an expedition are not moved here.
                if (c.follower || c.expedition != null) continue;
                // Unloaded, dead, stasis, riding or ridden mobs are skipped.
                if (!(level.getEntity(c.id) instanceof Mob mob) || !mob.isAlive()
                        || mob.getPersistentData().getBoolean("tensura_nations_stasis")
                        || mob.isVehicle() || mob.isPassenger()) continue;
                // Only guards whose post still exists are handled as guards; others fall through.
                if (GUARD.equals(c.job) && c.workAt != 0L && n.guardPosts.contains(c.workAt)) {
                    Entity foe = GUARD_TARGET.containsKey(c.id)
                            ? level.getEntity(GUARD_TARGET.get(c.id)) : null;
                    if (foe instanceof LivingEntity living && living.isAlive()) {
                        attack(mob, living, now);
                        continue;
                    }
                    GUARD_TARGET.remove(c.id);
                    // With no live foe, the guard returns to within 10 blocks of its post.
                    walk(mob, c, BlockPos.of(c.workAt).above(), 10.0, true);
                    continue;
                }
                if (war) {
                    BlockPos home = CitizenService.homeSpot(n, c);
                    // Once home, sit down and stay there for the window.
                    if (walk(mob, c, home, 2.0, true) && SHELTERED.add(c.id)) {
                        // When a citizen arrives and is not yet sheltered, it is sat down and
                        // stopped; SHELTERED.add makes this happen once per window.
                        if (mob instanceof ISubordinate sub) {
                            sub.setWanderPos(home);
                            sub.setOrderedToSit(true);
                            sub.setInSittingPose(true);
                        } else if (mob instanceof TamableAnimal animal) {
                            animal.setOrderedToSit(true);
                            animal.setInSittingPose(true);
                        }
                        mob.getNavigation().stop();
                    }
                    continue;
                }
                // The window is over: stand up again.
                if (SHELTERED.remove(c.id)) {
                    // Standing up again sends ISubordinate mobs back to wandering at home; tamed
                    // animals stand up only if they have a job.
                    if (mob instanceof ISubordinate sub) {
                        sub.setOrderedToSit(false);
                        sub.setInSittingPose(false);
                        sub.setWandering(true);
                        sub.setWanderPos(CitizenService.homeSpot(n, c));
                    } else if (mob instanceof TamableAnimal animal && c.job != null) {
                        animal.setOrderedToSit(false);
                        animal.setInSittingPose(false);
                    }
                    // Both caches are dropped, so the next ticks pick a fresh goal.
                    LAST_SPOT.remove(c.id);
                    WALKING.remove(c.id);
                    continue;
                }
                // Only workers at a station that still exists are walked; guards are handled
                // above.
                if (c.job != null && c.workAt != 0L && n.stations.containsKey(c.workAt)) {
                    walk(mob, c, day(level) ? BlockPos.of(c.workAt).above()
                            : CitizenService.homeSpot(n, c), 8.0, true);
                }
            }
        }
    }

    /** Walk a citizen toward a spot; true once it is within reach. A walker
     *  that stops getting closer for twenty seconds is teleported there. */
    private static boolean walk(Mob mob, Citizen c, BlockPos goal, double reach, boolean wander) {
        // Returns true once within reach or after a stall teleport; otherwise keeps the mob
        // pathing toward goal.
        double dist = Math.sqrt(mob.distanceToSqr(goal.getCenter()));
        if (dist <= reach) {
            // On arrival after a walk, the mob is set to wander at the goal unless it is
            // sheltering.
            if (WALKING.remove(c.id) != null && wander && !SHELTERED.contains(c.id))
                CitizenService.wanderAt(mob, goal);
            return true;
        }
        // track[0] holds the best distance so far and track[1] the seconds without progress.
        double[] track = WALKING.computeIfAbsent(c.id, id -> new double[]{dist, 0.0});
        // Progress counts only when the distance drops by more than half a block. Example: best
        // 12.0 and now 11.6 still counts as stalled.
        if (dist < track[0] - 0.5) {
            track[0] = dist;
            track[1] = 0.0;
        } else track[1] += 0.5;
        // moveTick calls this every 10 ticks, so each call is half a second, and 40 stalled calls
        // reach 20 seconds.
        if (track[1] >= 20.0) {
            // Teleports to the centre of the goal block, at its Y.
            mob.teleportTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5);
            mob.getNavigation().stop();
            WALKING.remove(c.id);
            return true;
        }
        // Stands the mob up and points its wandering at the goal.
        if (mob instanceof ISubordinate sub) {
            sub.setOrderedToSit(false);
            sub.setInSittingPose(false);
            sub.setWandering(true);
            sub.setWanderPos(goal);
        } else if (mob instanceof TamableAnimal animal) {
            animal.setOrderedToSit(false);
            animal.setInSittingPose(false);
        }
        // Re-path when idle, and now and then anyway.
        if (mob.getNavigation().isDone() || mob.tickCount % 40 < 10)
            mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, 1.15);
        return false;
    }

    /** Close in on the foe and strike at most once a second. */
    private static void attack(Mob mob, LivingEntity foe, int now) {
        // Stands the guard up and points it at the foe, walks in while out of reach, and otherwise
        // strikes with a one-second cooldown.
        if (mob instanceof ISubordinate sub) {
            sub.setOrderedToSit(false);
            sub.setInSittingPose(false);
            sub.setWandering(true);
            sub.setWanderPos(foe.blockPosition());
        } else if (mob instanceof TamableAnimal animal) {
            animal.setOrderedToSit(false);
            animal.setInSittingPose(false);
        }
        mob.setTarget(foe);
        mob.getLookControl().setLookAt(foe, 30.0f, 30.0f);
        // Example: guard and foe both 0.6 wide give 0.6 × 2 + 0.6 + 1 = 2.8 blocks.
        double reach = mob.getBbWidth() * 2.0 + foe.getBbWidth() + 1.0;
        if (mob.distanceToSqr(foe) > reach * reach) {
            mob.getNavigation().moveTo(foe, 1.3);
            return;
        }
        Integer last = LAST_HIT.get(mob.getUUID());
        // 20 ticks between strikes; the cooldown is keyed by the guard's UUID.
        if (last != null && now - last < 20) return;
        LAST_HIT.put(mob.getUUID(), now);
        mob.swing(InteractionHand.MAIN_HAND);
        // Mobs without an attack damage attribute hit for a flat 3.
        try {
            // A mob with an attack damage attribute attacks normally; one without deals a flat 3
            // mob damage.
            if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) mob.doHurtTarget(foe);
            else foe.hurt(mob.damageSources().mobAttack(mob), 3.0f);
        } catch (Throwable t) {
            // Any failure inside doHurtTarget also falls back to the flat hit.
            foe.hurt(mob.damageSources().mobAttack(mob), 3.0f);
        }
    }

    /** Is this entity on a side the nation is at war with? Creative and
     *  spectating players never are. */
    static boolean warFoe(NationData data, Nation n, LivingEntity entity) {
        if (entity instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // Compares the entity's war side against the nation's current fights.
        return WarFight.fighting(data, n, WarFight.sideOf(data, entity));
    }

    /** Refresh the post or workstation panel the player has open, or forget
     *  it when closed or out of range (20 blocks). */
    public static void refreshOpen(ServerPlayer player, boolean open) {
        // Closing clears both the work panel and the post panel for the player.
        if (!open) {
            WORK_OPEN.remove(player.getUUID());
            POST_OPEN.remove(player.getUUID());
            return;
        }
        Long post = POST_OPEN.get(player.getUUID());
        if (post != null) {
            Nation n = NationData.get(player.getServer()).ownerAt(player.level(), BlockPos.of(post));
            if (n != null && n.guardPosts.contains(post)
                    && !(player.distanceToSqr(BlockPos.of(post).getCenter()) > 400.0))
                openPost(player, n, BlockPos.of(post), true);
            else POST_OPEN.remove(player.getUUID());
        }
        Long work = WORK_OPEN.get(player.getUUID());
        if (work == null) return;
        BlockPos pos = BlockPos.of(work);
        Nation n = NationData.get(player.getServer()).stationAt(player.level(), pos);
        // Within 20 blocks (400 squared) of the core the panel is sent again as a refresh;
        // otherwise it is forgotten.
        if (n != null && !(player.distanceToSqr(pos.getCenter()) > 400.0)) {
            openWork(player, n, pos, true);
            return;
        }
        WORK_OPEN.remove(player.getUUID());
    }

    /** Add the nation's workstations and guard posts to a sync tag. */
    public static void addToSync(CompoundTag tag, Nation nation) {
        // One row per station with a known def, then one per guard post, all under "stations".
        ListTag list = new ListTag();
        for (var e : nation.stations.entrySet()) {
            Nation.Station st = e.getValue();
            Workstations.Def def = Workstations.get(st.kind);
            if (def == null) continue;
            CompoundTag row = new CompoundTag();
            row.putLong("pos", e.getKey());
            row.putString("name", def.name());
            row.putString("job", def.job());
            row.putString("jobName", jobName(def.job()));
            row.putBoolean("built", st.built);
            // used counts everyone assigned, including followers and resting citizens.
            row.putInt("used", workers(nation, BlockPos.of(e.getKey()), def.job()).size());
            row.putInt("slots", def.tier(st.level).slots());
            row.putInt("level", st.level);
            row.putInt("maxLevel", def.maxLevel());
            list.add(row);
        }
        for (long pos : nation.guardPosts) {
            CompoundTag row = new CompoundTag();
            row.putLong("pos", pos);
            row.putString("name", "Guard Post");
            row.putString("job", "guard");
            row.putString("jobName", "Guard");
            row.putBoolean("built", true);
            row.putInt("used", workers(nation, BlockPos.of(pos), "guard").size());
            row.putInt("slots", guardCap(nation, pos));
            row.putInt("level", guardLevel(nation, pos));
            // A guard post's max level is the number of configured caps.
            row.putInt("maxLevel", Config.GUARDS_PER_LEVEL.get().size());
            list.add(row);
        }
        tag.put("stations", list);
    }
}
