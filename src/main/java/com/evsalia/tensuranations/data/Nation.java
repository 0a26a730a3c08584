/*
 * Holds the whole state of one nation as public mutable fields, with nested types for storage
 * interfaces, expeditions, circles, stations, waiting refugees and log entries. save() writes
 * every persisted field into one CompoundTag and hands each nested object its own tag, and the
 * static load() reads the same keys back, falling back to defaults when a key is absent. Item
 * stacks can only be written or read while the static REG lookup is set. While it is null, the
 * crate, haul, storage network, station tools and storages, and interface filters are left out on
 * save and stay empty on load. Per-member maps are saved inside each entry of members, so values
 * for uuids that are not members are dropped on save.
 */
package com.evsalia.tensuranations.data;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/** A founded nation. Plain mutable data, saved to and loaded from NBT. */
public final class Nation {
    /** Most entries the log keeps; older ones drop off the end. */
    public static final int LOG_SIZE = 50;
    /**
     * Identity of the nation: set once by the constructor, and load restores it from "id".
     */
    public final UUID id;
    public String name;
    /** Short tag; empty when unset. */
    public String tag = "";
    /**
     * Packed colour value handed to Style.withColor by displayName.
     */
    public int color;
    /**
     * Dimension id as a plain string, saved and loaded unchanged.
     */
    public String dimension;
    /**
     * Core block position; coreChunk and the free-square checks measure from the chunk it lies in.
     * load substitutes BlockPos.ZERO when "core" cannot be read.
     */
    public BlockPos core;

    /** Member uuid to rank, in insertion order. */
    public final Map<UUID, Rank> members = new LinkedHashMap<>();
    /** Cached member names, used by nameOf. */
    public final Map<UUID, String> memberNames = new LinkedHashMap<>();

    // --- territory + facilities ---
    public final LongSet chunks = new LongLinkedOpenHashSet();
    /**
     * Positions are stored as packed longs. The linked sets keep insertion order, so the long
     * arrays written by save keep the same order across a save and load.
     */
    public final LongSet vaults = new LongLinkedOpenHashSet();
    public final LongSet lecterns = new LongLinkedOpenHashSet();
    /**
     * Circles keyed by packed position. They have no save method of their own, and Nation.save
     * writes each one inline together with its "pos".
     */
    public final Map<Long, Circle> circles = new LinkedHashMap<>();
    /** Gate access by nation uuid; the flag is saved as "offline". */
    public final Map<UUID, Boolean> gateAccess = new LinkedHashMap<>();
    /** Registry lookup used to save and load item stacks; stacks are skipped while it is null. */
    public static HolderLookup.Provider REG;
    /**
     * Stations keyed by packed position. The key is not part of Station.save and is added to each
     * station tag as "pos" by Nation.save.
     */
    public final Map<Long, Station> stations = new LinkedHashMap<>();
    /**
     * Guard-post positions. A level for a post is kept separately in guardLevels.
     */
    public final LongSet guardPosts = new LongLinkedOpenHashSet();
    /** Guard-post level per post pos. */
    public final Map<Long, Integer> guardLevels = new LinkedHashMap<>();
    /** Storage cell positions. */
    public final LongSet storageCells = new LongLinkedOpenHashSet();
    /** Storage level per cell pos. */
    public final Map<Long, Integer> storageLevels = new LinkedHashMap<>();
    /** Storage terminal positions. */
    public final LongSet storageTerminals = new LongLinkedOpenHashSet();
    /** Trading post positions. */
    public final LongSet tradingPosts = new LongLinkedOpenHashSet();
    /**
     * Storage shared by the storage network. It is saved under "storageNetwork", and only while
     * REG is set.
     */
    public final StationStorage storage = new StationStorage();
    /** Storage interfaces by block pos, each with its own filter. */
    public final Map<Long, Iface> storageInterfaces = new LinkedHashMap<>();

    /**
     * A storage interface. The filter is a list of representative item samples: a whitelist admits exactly those items,
     * a blacklist admits everything except them. Empty admits everything either way. In and out are independent flags.
     */
    public static final class Iface {
        /**
         * Only the item type of a sample matters to allows; save writes each sample with a count
         * of 1.
         */
        public final java.util.List<ItemStack> filter = new java.util.ArrayList<>();
        public boolean blacklist;
        public boolean in = true;
        public boolean out = true;

        /** True if an item with this sample's kind passes the filter. */
        public boolean allows(ItemStack item) {
            // An empty filter admits everything even in blacklist mode, so turning on blacklist
            // with no samples blocks nothing.
            if (filter.isEmpty()) return true;
            boolean listed = false;
            for (ItemStack s : filter) {
                // isSameItem compares item types only. A sample therefore matches any stack of
                // that item whatever its count or other data.
                if (ItemStack.isSameItem(s, item)) {
                    listed = true;
                    break;
                }
            }
            // With a filter of [iron ingot], a whitelist gives true for iron and false for gold. A
            // blacklist gives the opposite for each.
            return blacklist ? !listed : listed;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("blacklist", blacklist);
            tag.putBoolean("in", in);
            tag.putBoolean("out", out);
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // While REG is null the filter list is written empty, and a later load gives an
            // interface that admits everything.
            if (REG != null) for (ItemStack s : filter) list.add(s.copyWithCount(1).save(REG));
            tag.put("filter", list);
            return tag;
        }

        static Iface load(CompoundTag tag) {
            Iface iface = new Iface();
            iface.blacklist = tag.getBoolean("blacklist");
            // A tag without "in" or "out" yields true, the same as the field defaults.
            iface.in = !tag.contains("in") || tag.getBoolean("in");
            iface.out = !tag.contains("out") || tag.getBoolean("out");
            // Samples that parse to an empty stack are dropped, so the filter never holds an empty
            // stack after load.
            if (REG != null) for (Tag st : tag.getList("filter", Tag.TAG_COMPOUND)) {
                ItemStack s = ItemStack.parseOptional(REG, (CompoundTag) st);
                if (!s.isEmpty()) iface.filter.add(s);
            }
            return iface;
        }
    }
    /** Whether the nation is inside its war window. Recomputed, never saved. */
    public transient boolean inWarWindow;

    /** True while the nation is inside its war window. */
    public boolean atWar() { return inWarWindow; }

    /**
     * War-table positions, saved as a long array.
     */
    public final LongSet warTables = new LongLinkedOpenHashSet();
    /**
     * Second item storage, saved under "crate" only while REG is set. Its block position is kept
     * apart in cratePos.
     */
    public final StationStorage crate = new StationStorage();
    public long cratePos;
    /**
     * Not written by save or read by load, so it is 0 on every loaded nation.
     */
    public transient int rentedIn;
    public final Set<UUID> allies = new LinkedHashSet<>();
    /** Pending ally offers, keyed by the other nation's uuid. */
    public final Map<UUID, Long> allyOffers = new LinkedHashMap<>();
    /** Marks a test nation. */
    public boolean test;
    /** Marks a nation run by the game rather than by players. */
    public boolean npc;
    /**
     * NPC style string plus step counter and three timestamps; all are saved and loaded as they
     * are.
     */
    public String npcStyle = "";
    public int npcStep;
    public long npcNextGrow;
    public long npcNextEnvoy;
    public long npcNextRaid;
    /**
     * Each of these three maps is saved as a compound whose keys are uuid strings and whose values
     * are longs. load skips keys that do not parse as uuids.
     */
    public final Map<UUID, Long> napOffers = new LinkedHashMap<>();
    public final Map<UUID, Long> tradeOffers = new LinkedHashMap<>();
    public final Map<UUID, Long> vassalOffers = new LinkedHashMap<>();


    /** Expedition board positions. */
    public final LongSet boards = new LongLinkedOpenHashSet();
    /**
     * Running expeditions in list order. Each one saves itself.
     */
    public final java.util.List<Expedition> expeditions = new java.util.ArrayList<>();
    /** Haul storage shared by every expedition. */
    public final StationStorage haul = new StationStorage();
    public static final class Expedition {
        /**
         * A fresh random id is made on construction; load replaces it with the saved id.
         */
        public java.util.UUID id = java.util.UUID.randomUUID();
        public String region;
        /**
         * length, secondsLeft and totalSeconds are saved under "length", "left" and "total".
         */
        public int length;
        public int secondsLeft;
        public int totalSeconds;
        /** Position of the board that sent the party. */
        public long board;
        /** Who sent the party; may be null. */
        public java.util.UUID sentBy;
        /** Each member's snapshot, by member uuid. */
        public final java.util.Map<UUID, CompoundTag> members = new java.util.LinkedHashMap<>();

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("region", region);
            tag.putInt("length", length);
            tag.putInt("left", secondsLeft);
            tag.putInt("total", totalSeconds);
            tag.putLong("board", board);
            // sentBy is written only when present, and load sets it only when the key holds a
            // uuid, so null survives a save and load.
            if (sentBy != null) tag.putUUID("sentBy", sentBy);
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // Each member becomes a compound holding its uuid under "id" and its snapshot tag
            // under "snap".
            for (var entry : members.entrySet()) {
                CompoundTag member = new CompoundTag();
                member.putUUID("id", entry.getKey());
                member.put("snap", entry.getValue());
                list.add(member);
            }
            tag.put("members", list);
            return tag;
        }

        static Expedition load(CompoundTag tag) {
            Expedition party = new Expedition();
            party.id = tag.getUUID("id");
            party.region = tag.getString("region");
            party.length = tag.getInt("length");
            party.secondsLeft = tag.getInt("left");
            party.totalSeconds = tag.getInt("total");
            party.board = tag.getLong("board");
            if (tag.hasUUID("sentBy")) party.sentBy = tag.getUUID("sentBy");
            // Entries are put into the map in list order. A second entry with the same uuid
            // replaces the first.
            for (Tag t : tag.getList("members", Tag.TAG_COMPOUND)) {
                CompoundTag member = (CompoundTag) t;
                party.members.put(member.getUUID("id"), member.getCompound("snap"));
            }
            return party;
        }

    }
    /**
     * A named circle of some kind with an open flag. The two-argument constructor leaves open
     * false.
     */
    public static final class Circle {
        public String kind;
        public String name;
        public boolean open;
        public Circle(String kind, String name) { this.kind = kind; this.name = name; }
    }

    /**
     * A station at one position, with its kind, facing, build state and three item storages.
     */
    public static final class Station {
        public String kind;
        public int facing;
        public boolean built;
        public ItemStack tool = ItemStack.EMPTY;
        /** Output storage. */
        public final StationStorage storage = new StationStorage();
        /** Input storage. */
        public final StationStorage input = new StationStorage();
        /**
         * Third item storage; it is saved under "brew" next to "storage" and "input".
         */
        public final StationStorage brew = new StationStorage();
        /** Wood type id. */
        public String wood = "minecraft:oak";
        /** Station level, never below 1 after load. */
        public int level = 1;
        /**
         * custom defaults to false and customOk to true. load keeps customOk true when the key is
         * absent.
         */
        public boolean custom;
        public boolean customOk = true;
        public int checkTimer;
        /**
         * Packed block positions of the station's blocks and ports. They are saved as long arrays.
         */
        public final LongSet blocks = new LongLinkedOpenHashSet();
        public final LongSet ports = new LongLinkedOpenHashSet();
        public int progress;
        public String status = "";
        /** Selected recipe id; empty when none is set. */
        public String recipe = "";
        public boolean seedsBack;

        public Station(String kind) { this.kind = kind; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("kind", kind);
            tag.putInt("facing", facing);
            tag.putBoolean("built", built);
            tag.putInt("progress", progress);
            tag.putLongArray("blocks", blocks.toLongArray());
            tag.putString("wood", wood);
            // recipe is written only when set. On load a missing key reads as an empty string,
            // which again means no recipe.
            if (!recipe.isEmpty()) tag.putString("recipe", recipe);
            // seedsBack is written only when true, and a missing key loads as false.
            if (seedsBack) tag.putBoolean("seedsBack", true);
            tag.putInt("level", level);
            tag.putBoolean("custom", custom);
            tag.putBoolean("customOk", customOk);
            tag.putLongArray("ports", ports.toLongArray());
            // The tool and all three storages need REG. Without it the station is saved without
            // any items.
            if (REG != null) {
                if (!tool.isEmpty()) tag.put("tool", tool.save(REG));
                tag.put("storage", storage.save(REG));
                tag.put("input", input.save(REG));
                tag.put("brew", brew.save(REG));
            }
            return tag;
        }

        static Station load(CompoundTag tag) {
            Station station = new Station(tag.getString("kind"));
            station.facing = tag.getInt("facing");
            station.built = tag.getBoolean("built");
            station.progress = tag.getInt("progress");
            for (long l : tag.getLongArray("blocks")) station.blocks.add(l);
            // A tag without "wood" keeps the oak default.
            if (tag.contains("wood")) station.wood = tag.getString("wood");
            station.recipe = tag.getString("recipe");
            station.seedsBack = tag.getBoolean("seedsBack");
            // A missing or zero level reads 0 and becomes 1. A saved 3 stays 3.
            station.level = Math.max(1, tag.getInt("level"));
            station.custom = tag.getBoolean("custom");
            station.customOk = !tag.contains("customOk") || tag.getBoolean("customOk");
            for (long l : tag.getLongArray("ports")) station.ports.add(l);
            if (REG != null) {
                // The tool is parsed only when present; otherwise it stays ItemStack.EMPTY.
                if (tag.contains("tool")) station.tool = ItemStack.parseOptional(REG, tag.getCompound("tool"));
                station.storage.load(tag.getList("storage", Tag.TAG_COMPOUND), REG);
                station.input.load(tag.getList("input", Tag.TAG_COMPOUND), REG);
                station.brew.load(tag.getList("brew", Tag.TAG_COMPOUND), REG);
                // Loose items from the "items" list are merged into storage.
                for (Tag st : tag.getList("items", Tag.TAG_COMPOUND)) station.storage.add(ItemStack.parseOptional(REG, (CompoundTag) st));
            }
            return station;
        }
    }

    /**
     * Citizens keyed by their own id, which load takes from each loaded citizen.
     */
    public final Map<UUID, Citizen> roster = new LinkedHashMap<>();
    /**
     * Citizen.Fallen entries kept in list order and saved in that order.
     */
    public final List<Citizen.Fallen> fallen = new ArrayList<>();
    /**
     * Waiting refugees keyed by the id inside each record.
     */
    public final Map<UUID, Waiting> refugees = new LinkedHashMap<>();
    /**
     * Not written by save or read by load, so it starts at 0 after load.
     */
    public long nextRefugeeCheck;

    /**
     * A waiting refugee with its type, name, tier and arrival time. The record saves and loads
     * every component.
     */
    public record Waiting(UUID id, String type, String name, int tier, long arrivedAt) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("type", type);
            tag.putString("name", name);
            tag.putInt("tier", tier);
            tag.putLong("arrivedAt", arrivedAt);
            return tag;
        }
        static Waiting load(CompoundTag tag) {
            return new Waiting(tag.getUUID("id"), tag.getString("type"), tag.getString("name"),
                tag.getInt("tier"), tag.getLong("arrivedAt"));
        }
    }
    /**
     * Map from one packed long to another. save flattens it into a single long array of key, value
     * pairs.
     */
    public final Map<Long, Long> homeBeds = new LinkedHashMap<>();
    public int homesFound;
    /** Room info cached per key. */
    public final Map<Long, int[]> homeRooms = new LinkedHashMap<>();
    /**
     * Not written by save or read by load, so it starts at 0 after load.
     */
    public long lastHomeScan;
        public long treasury;
    public long createdAt;
    public int level;
    /**
     * Starts at -1, and load falls back to -1 as well, so a fresh nation and a loaded one without
     * the key agree.
     */
    public int readyNotified = -1;
    public int citizens;
    public double maxCitizenEp;
    public double citizenEp;
    /** True if any member has awakened. */
    public boolean hasAwakened() {
        // Only uuids currently in members are checked. A flag left in memberAwakened for a former
        // member does not count.
        for (UUID id : members.keySet()) if (memberAwakened.getOrDefault(id, false)) return true;
        return false;
    }
    public int expeditionsDone;
    public int tier2Missions;
    public int warsWon;
    /**
     * The four per-member maps below are filled by load for each saved member. save reads them
     * with defaults of 0 or false.
     */
    public final Map<UUID, Double> memberEp = new HashMap<>();
    public final Map<UUID, Boolean> memberAwakened = new HashMap<>();
    /** Last seen time per member. */
    public final Map<UUID, Long> lastSeen = new HashMap<>();
        public final Map<UUID, Long> lastTaxed = new HashMap<>();
        /** Banished players. */
    public final Set<UUID> banished = new HashSet<>();
    public long dailyTax;
    /** Whether visitors may use doors. */
    public boolean visitorsUseDoors;
    public long upkeepDueAt;
    public int upkeepMissedDays;
    public long withdrawDay;
    /** What each member has withdrawn from the treasury, tracked alongside withdrawDay. */
    public final Map<UUID, Long> withdrawnToday = new HashMap<>();
    /**
     * Newest entry first. addLog inserts at the front and trims to LOG_SIZE.
     */
    public final List<LogEntry> log = new ArrayList<>();
    /** Co-ruler currently acting as ruler; see powerOf. */
    public UUID actingRuler;
    public boolean dormant;
    public boolean sealOut;
    /**
     * sealToken is saved only when non-null. sealExpiresAt is always saved.
     */
    public UUID sealToken;
    public long sealExpiresAt;
    public long relocateReadyAt;

    /**
     * A log entry with a millisecond time, who made it, an amount and a description.
     */
    public record LogEntry(long time, String who, long amount, String what) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("time", time);
            tag.putString("who", who);
            tag.putLong("amount", amount);
            tag.putString("what", what);
            return tag;
        }
        static LogEntry load(CompoundTag tag) {
            return new LogEntry(tag.getLong("time"), tag.getString("who"), tag.getLong("amount"), tag.getString("what"));
        }
    }

    /**
     * Package-private; outside this class a nation is made from an id and then filled in by the
     * caller or by load.
     */
    Nation(UUID id) {
        this.id = id;
    }

    /**
     * Returns the first member ranked RULER in insertion order, or null when there is none.
     */
    public UUID ruler() {
        for (Map.Entry<UUID, Rank> e : members.entrySet()) {
            if (e.getValue() == Rank.RULER) return e.getKey();
        }
        return null;
    }

    /**
     * Returns the first CO_RULER in insertion order, or null when there is none.
     */
    public UUID coRuler() {
        for (Map.Entry<UUID, Rank> e : members.entrySet()) {
            if (e.getValue() == Rank.CO_RULER) return e.getKey();
        }
        return null;
    }

    /**
     * Null for a uuid that is not a member.
     */
    public Rank rankOf(UUID uuid) {
        return members.get(uuid);
    }

    /** Rank for permission checks: a co-ruler who is the acting ruler counts as ruler. */
    public Rank powerOf(UUID uuid) {
        Rank r = members.get(uuid);
        // A co-ruler A with actingRuler == A gets RULER here. Another co-ruler B still gets
        // CO_RULER, and a non-member gets null.
        if (r == Rank.CO_RULER && uuid.equals(actingRuler)) return Rank.RULER;
        return r;
    }

    public String nameOf(UUID uuid) {
        // Without a cached name the fallback is the first 8 characters of the uuid string. For
        // "123e4567-…" that is "123e4567".
        return memberNames.getOrDefault(uuid, uuid.toString().substring(0, 8));
    }

    public ChunkPos coreChunk() {
        // ChunkPos(BlockPos) shifts the block coordinates by 4: a core at x=35, z=-1 gives chunk
        // 2, -1.
        return new ChunkPos(core);
    }

    /** Chunks claimed beyond the free square of the given radius around the core chunk. */
    public int boughtChunks(int tier) {
        // The free square has side 2*tier+1, so tier 1 allows 9 chunks and 12 claimed chunks give
        // 3 bought. This counts all claimed chunks, and the result is clamped so it never goes
        // below 0.
        return Math.max(0, chunks.size() - (2 * tier + 1) * (2 * tier + 1));
    }

    /** Whether a chunk lies inside the free square of the given radius around the core chunk. */
    public boolean isFreeChunk(ChunkPos pos, int tier) {
        ChunkPos c = coreChunk();
        // A square test on the larger axis distance. With tier 1 and the core at chunk 0, 0, chunk
        // 1, -1 is free and chunk 2, 0 is not.
        return Math.abs(pos.x - c.x) <= tier && Math.abs(pos.z - c.z) <= tier;
    }

    public double totalEp() {
        // Adds citizenEp to the ep of current members only. Members with no entry add 0.
        double total = citizenEp;
        for (UUID id : members.keySet()) total += memberEp.getOrDefault(id, 0.0);
        return total;
    }

    public void addLog(String who, long amount, String what) {
        // The new entry goes in at index 0. If that makes 51 entries, the one at index 50, the
        // oldest, is removed.
        log.add(0, new LogEntry(System.currentTimeMillis(), who, amount, what));
        while (log.size() > LOG_SIZE) log.remove(log.size() - 1);
    }

    /** The nation's name in its color. */
    public MutableComponent displayName() {
        // Plain literal text, so the name is shown as it is and is not translated.
        return Component.literal(name).withStyle(Style.EMPTY.withColor(color));
    }

    /**
     * Builds the full saved form, delegating to Station, Expedition, Iface, Citizen, Waiting and
     * LogEntry for their parts. load reads the same keys back.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putString("tag", this.tag);
        tag.putInt("color", color);
        tag.putString("dimension", dimension);
        tag.put("core", NbtUtils.writeBlockPos(core));

        ListTag memberList = new ListTag();
        // Each member's rank, name and per-member values go into one compound. A member with no
        // cached name is saved under the short uuid from nameOf.
        members.forEach((uuid, rank) -> {
            CompoundTag m = new CompoundTag();
            m.putUUID("uuid", uuid);
            m.putString("rank", rank.name());
            m.putString("name", nameOf(uuid));
            m.putDouble("ep", memberEp.getOrDefault(uuid, 0.0));
            m.putBoolean("awakened", memberAwakened.getOrDefault(uuid, false));
            m.putLong("lastSeen", lastSeen.getOrDefault(uuid, 0L));
            m.putLong("lastTaxed", lastTaxed.getOrDefault(uuid, 0L));
            m.putLong("withdrawn", withdrawnToday.getOrDefault(uuid, 0L));
            memberList.add(m);
        });
        tag.put("members", memberList);

        tag.putLongArray("chunks", chunks.toLongArray());
        tag.putLongArray("vaults", vaults.toLongArray());
        tag.putLongArray("lecterns", lecterns.toLongArray());

        ListTag circleList = new ListTag();
        for (Map.Entry<Long, Circle> e : circles.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong("pos", e.getKey());
            c.putString("kind", e.getValue().kind);
            c.putString("name", e.getValue().name);
            c.putBoolean("open", e.getValue().open);
            circleList.add(c);
        }
        tag.put("circles", circleList);

        ListTag stationList = new ListTag();
        // The station tag comes from Station.save, and its map key is added as "pos".
        for (Map.Entry<Long, Station> e : stations.entrySet()) {
            CompoundTag s = e.getValue().save();
            s.putLong("pos", e.getKey());
            stationList.add(s);
        }
        tag.put("stations", stationList);

        tag.putLongArray("boards", boards.toLongArray());
        tag.putLongArray("warTables", warTables.toLongArray());
        tag.putBoolean("test", test);
        tag.putBoolean("npc", npc);
        tag.putString("npcStyle", npcStyle);
        tag.putInt("npcStep", npcStep);
        tag.putLong("npcNextGrow", npcNextGrow);
        tag.putLong("npcNextEnvoy", npcNextEnvoy);
        tag.putLong("npcNextRaid", npcNextRaid);
        // The crate is written only while REG is set. cratePos is written regardless.
        if (REG != null) tag.put("crate", crate.save(REG));
        tag.putLong("cratePos", cratePos);
        ListTag alliesTag = new ListTag();
        // Each ally uuid is stored as an int array, which load reads back with TAG_INT_ARRAY.
        for (UUID a : allies) alliesTag.add(NbtUtils.createUUID(a));
        tag.put("allies", alliesTag);
        CompoundTag offers = new CompoundTag();
        allyOffers.forEach((from, expires) -> offers.putLong(from.toString(), expires));
        tag.put("allyOffers", offers);
        CompoundTag nap = new CompoundTag();
        napOffers.forEach((from, expires) -> nap.putLong(from.toString(), expires));
        tag.put("napOffers", nap);
        CompoundTag napGone = new CompoundTag();
        // napGone holds the trade offers and is written under "tradeOffers".
        tradeOffers.forEach((from, expires) -> napGone.putLong(from.toString(), expires));
        tag.put("tradeOffers", napGone);
        CompoundTag subjectOffers = new CompoundTag();
        vassalOffers.forEach((from, expires) -> subjectOffers.putLong(from.toString(), expires));
        tag.put("vassalOffers", subjectOffers);
        ListTag partyList = new ListTag();
        for (Expedition party : expeditions) partyList.add(party.save());
        tag.put("expeditions", partyList);
        if (REG != null) tag.put("haul", haul.save(REG));
        tag.putLongArray("guardPosts", guardPosts.toLongArray());
        CompoundTag glevels = new CompoundTag();
        // Level maps use the decimal string of the packed position as the key, which load turns
        // back with Long.parseLong.
        for (Map.Entry<Long, Integer> e : guardLevels.entrySet()) glevels.putInt(Long.toString(e.getKey()), e.getValue());
        tag.put("guardLevels", glevels);
        tag.putLongArray("storageCells", storageCells.toLongArray());
        CompoundTag slevels = new CompoundTag();
        for (Map.Entry<Long, Integer> e : storageLevels.entrySet()) slevels.putInt(Long.toString(e.getKey()), e.getValue());
        tag.put("storageLevels", slevels);
        tag.putLongArray("storageTerminals", storageTerminals.toLongArray());
        tag.putLongArray("tradingPosts", tradingPosts.toLongArray());
        if (REG != null) tag.put("storageNetwork", storage.save(REG));
        ListTag ifaces = new ListTag();
        for (Map.Entry<Long, Iface> e : storageInterfaces.entrySet()) {
            // The interface tag comes from Iface.save, and its position is added as "pos".
            CompoundTag f = e.getValue().save();
            f.putLong("pos", e.getKey());
            ifaces.add(f);
        }
        tag.put("storageInterfaces", ifaces);
        ListTag gate = new ListTag();
        // Each entry stores the other nation's uuid under "nation" and the flag under "offline".
        for (Map.Entry<UUID, Boolean> e : gateAccess.entrySet()) {
            CompoundTag g = new CompoundTag();
            g.putUUID("nation", e.getKey());
            g.putBoolean("offline", e.getValue());
            gate.add(g);
        }
        tag.put("gateAccess", gate);
        ListTag rosterTag = new ListTag();
        for (Citizen c : roster.values()) rosterTag.add(c.save());
        tag.put("roster", rosterTag);
        ListTag fallenTag = new ListTag();
        for (Citizen.Fallen f : fallen) fallenTag.add(f.save());
        tag.put("fallen", fallenTag);
        ListTag refugeeTag = new ListTag();
        for (Waiting w : refugees.values()) refugeeTag.add(w.save());
        tag.put("refugees", refugeeTag);
        // Bed map flattened as key, value pairs.
        long[] beds = new long[homeBeds.size() * 2];
        int i = 0;
        for (Map.Entry<Long, Long> e : homeBeds.entrySet()) {
            beds[i++] = e.getKey();
            beds[i++] = e.getValue();
        }
        tag.putLongArray("homeBeds", beds);
        tag.putInt("homesFound", homesFound);
        ListTag roomTag = new ListTag();
        // Each room is written as a compound holding its long key and its int array.
        for (Map.Entry<Long, int[]> e : homeRooms.entrySet()) {
            CompoundTag r = new CompoundTag();
            r.putLong("key", e.getKey());
            r.putIntArray("info", e.getValue());
            roomTag.add(r);
        }
        tag.put("homeRooms", roomTag);
        tag.putLong("treasury", treasury);
        tag.putLong("createdAt", createdAt);
        tag.putInt("level", level);
        tag.putInt("readyNotified", readyNotified);
        tag.putInt("citizens", citizens);
        tag.putDouble("maxCitizenEp", maxCitizenEp);
        tag.putDouble("citizenEp", citizenEp);
        tag.putInt("expeditionsDone", expeditionsDone);
        tag.putInt("tier2Missions", tier2Missions);
        tag.putInt("warsWon", warsWon);
        ListTag banTag = new ListTag();
        for (UUID uuid : banished) {
            CompoundTag b = new CompoundTag();
            b.putUUID("uuid", uuid);
            banTag.add(b);
        }
        tag.put("banished", banTag);
        tag.putLong("dailyTax", dailyTax);
        tag.putBoolean("visitorsUseDoors", visitorsUseDoors);
        tag.putLong("upkeepDueAt", upkeepDueAt);
        tag.putInt("upkeepMissedDays", upkeepMissedDays);
        tag.putLong("withdrawDay", withdrawDay);
        ListTag logTag = new ListTag();
        for (LogEntry entry : log) logTag.add(entry.save());
        tag.put("log", logTag);
        // actingRuler is written only when set, and load reads it back only when the key holds a
        // uuid.
        if (actingRuler != null) tag.putUUID("actingRuler", actingRuler);
        tag.putBoolean("dormant", dormant);
        tag.putBoolean("sealOut", sealOut);
        if (sealToken != null) tag.putUUID("sealToken", sealToken);
        tag.putLong("sealExpiresAt", sealExpiresAt);
        tag.putLong("relocateReadyAt", relocateReadyAt);
        return tag;
    }

    /**
     * Rebuilds a nation from the tag written by save. Absent keys give 0, false, empty strings or
     * empty collections, except where a default is handled explicitly.
     */
    static Nation load(CompoundTag tag) {
        Nation nation = new Nation(tag.getUUID("id"));
        nation.name = tag.getString("name");
        nation.tag = tag.getString("tag");
        nation.color = tag.getInt("color");
        nation.dimension = tag.getString("dimension");
        // If "core" cannot be read, the core becomes BlockPos.ZERO rather than null.
        nation.core = NbtUtils.readBlockPos(tag, "core").orElse(BlockPos.ZERO);
        // Every per-member map gets an entry for each saved member, including the saved name in
        // memberNames.
        for (Tag t : tag.getList("members", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            UUID uuid = m.getUUID("uuid");
            nation.members.put(uuid, Rank.byName(m.getString("rank")));
            nation.memberNames.put(uuid, m.getString("name"));
            nation.memberEp.put(uuid, m.getDouble("ep"));
            nation.memberAwakened.put(uuid, m.getBoolean("awakened"));
            nation.lastSeen.put(uuid, m.getLong("lastSeen"));
            nation.lastTaxed.put(uuid, m.getLong("lastTaxed"));
            nation.withdrawnToday.put(uuid, m.getLong("withdrawn"));
        }
        for (long l : tag.getLongArray("chunks")) nation.chunks.add(l);
        for (long l : tag.getLongArray("vaults")) nation.vaults.add(l);
        for (long l : tag.getLongArray("lecterns")) nation.lecterns.add(l);
        for (Tag t : tag.getList("circles", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Circle circle = new Circle(c.getString("kind"), c.getString("name"));
            circle.open = c.getBoolean("open");
            nation.circles.put(c.getLong("pos"), circle);
        }
        for (Tag t : tag.getList("stations", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) t;
            nation.stations.put(s.getLong("pos"), Station.load(s));
        }
        for (long l : tag.getLongArray("guardPosts")) nation.guardPosts.add(l);
        for (long l : tag.getLongArray("boards")) nation.boards.add(l);
        for (long l : tag.getLongArray("warTables")) nation.warTables.add(l);
        nation.test = tag.getBoolean("test");
        nation.npc = tag.getBoolean("npc");
        nation.npcStyle = tag.getString("npcStyle");
        nation.npcStep = tag.getInt("npcStep");
        nation.npcNextGrow = tag.getLong("npcNextGrow");
        nation.npcNextEnvoy = tag.getLong("npcNextEnvoy");
        nation.npcNextRaid = tag.getLong("npcNextRaid");
        if (REG != null) nation.crate.load(tag.getList("crate", Tag.TAG_COMPOUND), REG);
        nation.cratePos = tag.getLong("cratePos");
        for (Tag t : tag.getList("allies", Tag.TAG_INT_ARRAY)) nation.allies.add(NbtUtils.loadUUID(t));
        // getCompound gives an empty compound when the key is absent, so a missing offers map
        // loads as no offers.
        CompoundTag offers = tag.getCompound("allyOffers");
        for (String key : offers.getAllKeys()) {
            try { nation.allyOffers.put(UUID.fromString(key), offers.getLong(key)); }
            catch (IllegalArgumentException ignored) {
                // Keys that are not uuids are skipped.
            }
        }
        CompoundTag napOffers = tag.getCompound("napOffers");
        for (String key : napOffers.getAllKeys()) {
            try { nation.napOffers.put(UUID.fromString(key), napOffers.getLong(key)); }
            catch (IllegalArgumentException ignored) {
                // Keys that are not uuids are skipped.
            }
        }
        CompoundTag tradeOffers = tag.getCompound("tradeOffers");
        for (String key : tradeOffers.getAllKeys()) {
            try { nation.tradeOffers.put(UUID.fromString(key), tradeOffers.getLong(key)); }
            catch (IllegalArgumentException ignored) {
                // Keys that are not uuids are skipped.
            }
        }
        CompoundTag vassalOffers = tag.getCompound("vassalOffers");
        for (String key : vassalOffers.getAllKeys()) {
            try { nation.vassalOffers.put(UUID.fromString(key), vassalOffers.getLong(key)); }
            catch (IllegalArgumentException ignored) {
                // Keys that are not uuids are skipped.
            }
        }
        // Expeditions are added in saved order. Each one keeps the id it was saved with.
        for (Tag p : tag.getList("expeditions", Tag.TAG_COMPOUND)) nation.expeditions.add(Expedition.load((CompoundTag) p));
        if (REG != null) nation.haul.load(tag.getList("haul", Tag.TAG_COMPOUND), REG);
        CompoundTag glevels = tag.getCompound("guardLevels");
        // Keys are expected to be the decimal position strings written by save.
        for (String key : glevels.getAllKeys()) {
            nation.guardLevels.put(Long.parseLong(key), glevels.getInt(key));
        }
        for (long l : tag.getLongArray("storageCells")) nation.storageCells.add(l);
        CompoundTag slevels = tag.getCompound("storageLevels");
        for (String key : slevels.getAllKeys()) {
            nation.storageLevels.put(Long.parseLong(key), slevels.getInt(key));
        }
        for (long l : tag.getLongArray("storageTerminals")) nation.storageTerminals.add(l);
        for (long l : tag.getLongArray("tradingPosts")) nation.tradingPosts.add(l);
        // The storage network, haul and crate are all read only while REG is set, so with REG null
        // they stay empty.
        if (REG != null) nation.storage.load(tag.getList("storageNetwork", Tag.TAG_COMPOUND), REG);
        for (Tag f : tag.getList("storageInterfaces", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) f;
            nation.storageInterfaces.put(c.getLong("pos"), Iface.load(c));
        }
        // Entries are put into the map in saved order. A repeated nation uuid keeps the last flag.
        for (Tag g : tag.getList("gateAccess", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) g;
            nation.gateAccess.put(c.getUUID("nation"), c.getBoolean("offline"));
        }
        for (Tag rt : tag.getList("roster", Tag.TAG_COMPOUND)) {
            Citizen c = Citizen.load((CompoundTag) rt);
            nation.roster.put(c.id, c);
        }
        for (Tag ft : tag.getList("fallen", Tag.TAG_COMPOUND)) nation.fallen.add(Citizen.Fallen.load((CompoundTag) ft));
        for (Tag wt : tag.getList("refugees", Tag.TAG_COMPOUND)) {
            Waiting w = Waiting.load((CompoundTag) wt);
            nation.refugees.put(w.id(), w);
        }
        long[] beds = tag.getLongArray("homeBeds");
        // Reads pairs while a value follows the key. For a length of 5 it takes (0,1) and (2,3)
        // and ignores index 4.
        for (int i = 0; i + 1 < beds.length; i += 2) nation.homeBeds.put(beds[i], beds[i + 1]);
        nation.homesFound = tag.getInt("homesFound");
        for (Tag rt : tag.getList("homeRooms", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) rt;
            nation.homeRooms.put(r.getLong("key"), r.getIntArray("info"));
        }
        nation.treasury = tag.getLong("treasury");
        nation.createdAt = tag.getLong("createdAt");
        nation.level = tag.getInt("level");
        // A missing value falls back to -1.
        nation.readyNotified = tag.contains("readyNotified") ? tag.getInt("readyNotified") : -1;
        nation.citizens = tag.getInt("citizens");
        nation.maxCitizenEp = tag.getDouble("maxCitizenEp");
        nation.citizenEp = tag.getDouble("citizenEp");
        nation.expeditionsDone = tag.getInt("expeditionsDone");
        nation.tier2Missions = tag.getInt("tier2Missions");
        nation.warsWon = tag.getInt("warsWon");
        // Each compound gives one uuid. Duplicates collapse in the set.
        for (Tag bt : tag.getList("banished", Tag.TAG_COMPOUND)) nation.banished.add(((CompoundTag) bt).getUUID("uuid"));
        nation.dailyTax = tag.getLong("dailyTax");
        nation.visitorsUseDoors = tag.getBoolean("visitorsUseDoors");
        nation.upkeepDueAt = tag.getLong("upkeepDueAt");
        nation.upkeepMissedDays = tag.getInt("upkeepMissedDays");
        nation.withdrawDay = tag.getLong("withdrawDay");
        // The log is taken in saved order, newest first. Trimming to LOG_SIZE happens only in
        // addLog.
        for (Tag t : tag.getList("log", Tag.TAG_COMPOUND)) nation.log.add(LogEntry.load((CompoundTag) t));
        if (tag.hasUUID("actingRuler")) nation.actingRuler = tag.getUUID("actingRuler");
        nation.dormant = tag.getBoolean("dormant");
        nation.sealOut = tag.getBoolean("sealOut");
        // sealToken stays null when the key is absent.
        if (tag.hasUUID("sealToken")) nation.sealToken = tag.getUUID("sealToken");
        nation.sealExpiresAt = tag.getLong("sealExpiresAt");
        // inWarWindow, rentedIn, nextRefugeeCheck and lastHomeScan are not restored here, so they
        // keep their default values.
        nation.relocateReadyAt = tag.getLong("relocateReadyAt");
        return nation;
    }
}
