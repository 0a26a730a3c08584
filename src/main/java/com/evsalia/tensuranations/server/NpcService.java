/*
 * Simulates AI-run nations next to player nations: spawning them, growing them, handling their
 * diplomacy and fighting their wars. register adds a server tick listener that calls tick every
 * 200 ticks. tick decides whether to found a new AI nation, then runs growth, offer answers,
 * envoys, citizens and war raids for each AI nation in turn. Each nation keeps its own timers in
 * npcNextGrow, npcNextEnvoy and npcNextRaid. The spawn cooldown nextRoll is a single static value
 * that lives only in memory. fall, describe, admin and rebuildAll serve war endings and admin
 * commands.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * AI nation simulation: spawning, growth, diplomacy and war behaviour.
 */
public final class NpcService {

    /**
     * Milliseconds in one minute; every config value given in minutes is multiplied by this before
     * it is compared with System.currentTimeMillis().
     */
    private static final long MINUTE = 60_000L;
    /**
     * Earliest wall-clock time of the next spawn roll. It lives only in memory, so it is 0 after a
     * restart, and the first eligible check after a restart can roll at once.
     */
    private static long nextRoll;

    private NpcService() {}

    /**
     * One entry is picked at random when a nation is founded, and the pick goes through
     * NationService.uniqueName before use.
     */
    private static final String[] NAMES = {"Aldereth", "Brannock", "Caldor", "Dunmere",
            "Eskar", "Fenwick", "Galdrin", "Havenrock", "Ironvale", "Jorund",
            "Kestrel Hold", "Lumeria", "Morrowmere", "Northwatch", "Ostrava",
            "Pinehollow", "Quillon", "Ravenmoor", "Silverfen", "Thornwall"};
    private static final String[] RULERS = {"Lord Aldric", "Lady Maren", "Chief Torvald",
            "Elder Sira", "Warden Kaz", "Queen Isolde", "Baron Hale", "Captain Rurik"};
    private static final int[] COLORS = {0xE67E22, 0x16A085, 0x8E44AD, 0xC0392B,
            0x2980B9, 0x27AE60, 0xD4AC0D, 0xB03A83};
    /**
     * Style strings are compared with equals elsewhere: "warlike" adds 0.15 to the ruler's EP
     * share, blocks alliances and may declare war; "trader" doubles income and raises the gift
     * chance to 60%.
     */
    private static final String[] STYLES = {"peaceful", "trader", "warlike"};
    /** Citizen count at each level. */
    private static final int[] CITIZENS = {3, 10, 25, 50, 80};

    /**
     * NpcCitizens is registered before the tick listener is added.
     */
    public static void register() {
        NpcCitizens.register();
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            // Runs only when the tick count modulo 200 equals 91, so once every 200 ticks; that is
            // 10 seconds at 20 ticks per second.
            if (server.getTickCount() % 200 != 91) return; // ~10 game-seconds
            if (!Config.NPC_ENABLED.get()) return;
            if (Config.NPC_SOLO_ONLY.get() && !server.isSingleplayer()) return;
            // A RuntimeException is logged and swallowed so it does not escape the server tick;
            // the simulation simply runs again 200 ticks later.
            try {
                tick(server);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("NPC nations tick failed", e);
            }
        });
    }

    /**
     * Returns a fresh list, so callers may disband nations while looping over it.
     */
    private static List<Nation> npcs(NationData data) {
        List<Nation> list = new ArrayList<>();
        for (Nation n : data.all()) if (n.npc) list.add(n);
        return list;
    }

    /**
     * Test nations are left out as well as AI nations, so they neither spawn neighbours nor
     * receive envoys.
     */
    private static List<Nation> reals(NationData data) {
        List<Nation> list = new ArrayList<>();
        for (Nation n : data.all()) if (!n.npc && !n.test) list.add(n);
        return list;
    }

    /**
     * True as soon as one member UUID resolves to a connected player.
     */
    private static boolean someoneOnline(MinecraftServer server, Nation n) {
        for (UUID uuid : n.members.keySet())
            if (server.getPlayerList().getPlayer(uuid) != null) return true;
        return false;
    }

    /** Messages the members of a nation in the name of an AI government. */
    private static void tell(MinecraftServer server, Nation to, String from, String say) {
        NationService.tellMembers(server, to,
                Component.literal("✉ " + from + ": ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(say).withStyle(ChatFormatting.WHITE)));
    }

    static void tick(MinecraftServer server) {
        NationData data = NationData.get(server);
        long now = System.currentTimeMillis();
        List<Nation> reals = reals(data);
        // Without any player nation there is nothing to be near, and no AI nation acts either.
        if (reals.isEmpty()) return;

        // --- Spawning is gated by the oldest player nation's age ---
        List<Nation> npcs = npcs(data);
        // Spawning needs room under NPC_MAX and at least one connected player.
        if (npcs.size() < Config.NPC_MAX.get() && server.getPlayerList().getPlayerCount() > 0) {
            // Never null here, because reals was checked to be non-empty above.
            Nation oldest = reals.stream().min((a, b) -> Long.compare(a.createdAt, b.createdAt)).orElse(null);
            // With no AI nations yet, the clock starts at the oldest player nation, e.g. created
            // at T with a 30-minute delay gives T + 1,800,000 ms. Otherwise it starts at the
            // newest AI nation's createdAt plus NPC_SPAWN_MINUTES.
            long firstEligible = npcs.isEmpty()
                    ? oldest.createdAt + Config.NPC_FIRST_DELAY_MINUTES.get() * MINUTE
                    : npcs.stream().mapToLong(n -> n.createdAt).max().orElse(0) + Config.NPC_SPAWN_MINUTES.get() * MINUTE;
            if (now >= firstEligible && now >= nextRoll) {
                // The cooldown is set before the chance roll, so a failed roll or a failed land
                // search waits a full check interval. The error string from spawn is discarded on
                // this path.
                nextRoll = now + Config.NPC_CHECK_MINUTES.get() * MINUTE;
                if (ThreadLocalRandom.current().nextInt(100) < Config.NPC_SPAWN_CHANCE.get())
                    spawn(server, data, reals, null);
            }
        }

        // --- Per-NPC simulation ---
        for (Nation npc : npcs(data)) {
            // A value of 0 means the timers were never set, so both are seeded. The first envoy
            // comes after half an interval and the first growth after a full one.
            if (npc.npcNextGrow == 0) {
                // freshly loaded / fresh spawn: stagger future activity
                npc.npcNextGrow = now + Config.NPC_GROW_MINUTES.get() * MINUTE;
                npc.npcNextEnvoy = now + Config.NPC_ENVOY_MINUTES.get() * MINUTE / 2;
            }
            // The growth timer moves forward whether or not the chance roll succeeds.
            if (now >= npc.npcNextGrow) {
                npc.npcNextGrow = now + Config.NPC_GROW_MINUTES.get() * MINUTE;
                if (ThreadLocalRandom.current().nextInt(100) < Config.NPC_GROW_CHANCE.get()) grow(server, data, npc, reals);
            }
            // Answer pending pacts from real nations like a government would
            answerOffers(server, data, npc);
            // envoy moves npcNextEnvoy forward itself, and only when some player nation has a
            // member online.
            if (now >= npc.npcNextEnvoy) envoy(server, data, npc, reals, now);
            NpcCitizens.tick(server, data, npc);
            warWork(server, data, npc, now);
        }
        // Marked dirty once for all changes made during this run.
        data.setDirty();
    }

    // ---- Spawning ----

    /** Founds a new AI nation on clear land near (but not on) player chunks. Returns an error message or null. */
    public static String spawnNow(MinecraftServer server, String style) {
        NationData data = NationData.get(server);
        List<Nation> reals = reals(data);
        // Returned unchanged to the admin command as its error text.
        if (reals.isEmpty()) return "Found a nation first: neighbours appear near player nations.";
        return spawn(server, data, reals, style);
    }

    /**
     * Picks one player nation at random as the anchor. Returns null on success, or a message
     * explaining why nothing was founded.
     */
    private static String spawn(MinecraftServer server, NationData data, List<Nation> reals, String styleOverride) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        ServerLevel level = server.overworld();
        // Founding only happens in the overworld, so the anchor must be an overworld nation as
        // well.
        if (!Config.dimensionAllowed(level)) return "Nations aren't allowed in the Overworld on this server.";
        Nation nearTo = reals.get(rng.nextInt(reals.size()));
        if (!nearTo.dimension.equals(level.dimension().location().toString()))
            return "Your nation isn't in the Overworld.";

        // Claim radius of the new nation: at least one chunk beyond the core safe radius. For
        // example, FREE_RADIUS 2 and CORE_SAFE_RADIUS 3 give 4, which is a 9×9 chunk square.
        int startRadius = Math.max(Config.FREE_RADIUS.get(), Config.CORE_SAFE_RADIUS.get() + 1);
        ChunkPos center = nearTo.coreChunk();
        String dimKey = nearTo.dimension;
        // Chebyshev distance, in chunks, from the anchor's core to its farthest claimed chunk, so
        // the new site lands outside all of its land.
        int playerExtent = 0;
        for (long packed : nearTo.chunks) {
            ChunkPos q = new ChunkPos(packed);
            playerExtent = Math.max(playerExtent, Math.max(Math.abs(q.x - center.x), Math.abs(q.z - center.z)));
        }
        // maxGap is raised to minGap if needed, so the nextInt bound below is at least 1.
        int minGap = Config.NPC_MIN_DISTANCE.get(), maxGap = Math.max(minGap, Config.NPC_MAX_DISTANCE.get());
        // At most 40 random candidates are tried; the first one that passes every check is
        // founded.
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Distance from the anchor core in chunks, e.g. extent 5, minGap 8 and maxGap 12 give
            // 13 to 17.
            int dist = playerExtent + minGap + rng.nextInt(maxGap - minGap + 1);
            int cx = center.x + (int) Math.round(Math.cos(angle) * dist);
            int cz = center.z + (int) Math.round(Math.sin(angle) * dist);
            // The cheap ownership test runs before any chunk is loaded or the terrain is sampled.
            if (!clearOfNations(data, dimKey, cx, cz, startRadius, minGap)) continue;

            // Block coordinates of the centre of the candidate chunk.
            int x = cx * 16 + 8, z = cz * 16 + 8;
            // Loads the chunk so the heightmap lookup below returns real terrain.
            level.getChunk(cx, cz);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The heightmap gives the first free Y, so y - 1 is the surface block the core will
            // replace.
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockState state = level.getBlockState(ground);
            // Rejects surfaces within two blocks of the world bottom or above 220.
            if (y <= level.getMinBuildHeight() + 2 || y > 220) continue;
            if (!state.getFluidState().isEmpty() || state.isAir()) continue;
            if (!landIsGood(level, x, z)) continue;

            // An admin-given style wins; otherwise one of STYLES is chosen at random.
            found(server, data, level, ground, startRadius,
                    styleOverride != null ? styleOverride : STYLES[rng.nextInt(STYLES.length)], nearTo);
            return null;
        }
        // All 40 candidates failed.
        return "Couldn't find open land for a neighbour yet; it will try again.";
    }

    /** Samples a grid around the spot: all ground must be solid and dry, with a height spread of at most 12. */
    private static boolean landIsGood(ServerLevel level, int x, int z) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int dx = -24; dx <= 24; dx += 12) {
            for (int dz = -24; dz <= 24; dz += 12) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                BlockState s = level.getBlockState(new BlockPos(x + dx, y - 1, z + dz));
                if (!s.getFluidState().isEmpty() || s.isAir()) return false;
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        return max - min <= 12;
    }

    /** True when no nation in the dimension owns a chunk within max(minGap, radius + 1) chunks of the spot. */
    private static boolean clearOfNations(NationData data, String dimKey, int cx, int cz, int radius, int minGap) {
        // Square (Chebyshev) test against every nation in the dimension, AI nations included. For
        // example, radius 4 and minGap 8 give 8; radius 10 gives 11.
        int gap = Math.max(minGap, radius + 1);
        for (Nation n : data.all()) {
            if (!n.dimension.equals(dimKey)) continue;
            for (long packed : n.chunks) {
                ChunkPos q = new ChunkPos(packed);
                if (Math.abs(q.x - cx) <= gap && Math.abs(q.z - cz) <= gap) return false;
            }
        }
        return true;
    }

    private static void found(MinecraftServer server, NationData data, ServerLevel level, BlockPos ground,
                              int radius, String style, Nation nearTo) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // The ruler UUID is derived by name from the current nanoTime, so it does not belong to
        // any player account.
        UUID rulerId = UUID.nameUUIDFromBytes(("tensura_nations:npc:" + System.nanoTime()).getBytes());
        Nation n = data.create(NationService.uniqueName(data, NAMES[rng.nextInt(NAMES.length)]),
                COLORS[rng.nextInt(COLORS.length)], level, ground, rulerId,
                RULERS[rng.nextInt(RULERS.length)]);
        n.npc = true;
        n.npcStyle = style;
        // New AI nations start at level 0 with 3 citizens and 60,000 in the treasury.
        n.level = 0;
        n.readyNotified = 0;
        n.citizens = CITIZENS[0];
        n.treasury = 60_000L;
        // Ruler EP is 40% of the anchor's total, but never under 800; 5,000 EP gives 2,000, and
        // 1,000 EP gives 800.
        n.memberEp.put(rulerId, Math.max(800.0, nearTo.totalEp() * 0.4));

        // Owners are not checked while claiming the (2r+1)² square. clearOfNations already
        // required every owned chunk to lie more than radius + 1 away.
        ChunkPos cc = new ChunkPos(ground);
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos q = new ChunkPos(cc.x + dx, cc.z + dz);
                data.addChunk(n, q);
                TensuraNations.mirror.claim(server, n, q);
            }
        // Flag 3 updates block neighbours and sends the change to clients.
        level.setBlock(ground, TensuraNations.NATION_CORE.get().defaultBlockState(), 3);
        NpcBuilder.build(level, n, 0);
        // A treasury vault beside the core.
        BlockPos vaultSpot = new BlockPos(ground.getX() + 3, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ground.getX() + 3, ground.getZ()) - 1, ground.getZ());
        // The vault replaces the surface block three blocks east of the core and is recorded in
        // n.vaults by its packed position.
        level.setBlock(vaultSpot, TensuraNations.TREASURY_VAULT.get().defaultBlockState(), 3);
        n.vaults.add(vaultSpot.asLong());

        long now = System.currentTimeMillis();
        n.npcNextGrow = now + Config.NPC_GROW_MINUTES.get() * MINUTE;
        n.npcNextEnvoy = now + Config.NPC_ENVOY_MINUTES.get() * MINUTE / 2;
        // Setting npcNextRaid to now lets a raid happen on the first eligible war check.
        n.npcNextRaid = now;
        data.setDirty();
        // World announcement with a rough bearing and distance from the neighbour's core.
        ChunkPos parent = nearTo.coreChunk();
        // The axis with the larger offset names the bearing, and ties go north or south. ddx 3 and
        // ddz -5 read as north, about round(sqrt(34) × 16) = 93 blocks away.
        int ddx = cc.x - parent.x, ddz = cc.z - parent.z;
        String bearing = Math.abs(ddx) > Math.abs(ddz)
                ? (ddx > 0 ? "east" : "west") : (ddz > 0 ? "south" : "north");
        int blocks = (int) Math.round(Math.sqrt((double) ddx * ddx + (double) ddz * ddz) * 16);
        WarService.voice(server, Component.literal("A new settlement, ")
                .withStyle(ChatFormatting.WHITE).append(n.displayName()).append(Component
                        .literal(", has been founded about " + blocks + " blocks to the "
                                + bearing + " of " + nearTo.name + ".").withStyle(ChatFormatting.WHITE)));
    }

    // ---- Growth ----

    private static void grow(MinecraftServer server, NationData data, Nation npc, List<Nation> reals) {
        // The strongest player nation sets the pace: its highest level drives the target level and
        // its highest total EP drives the ruler's EP.
        int topLevel = 0;
        double topEp = 0;
        for (Nation r : reals) {
            topLevel = Math.max(topLevel, r.level);
            topEp = Math.max(topEp, r.totalEp());
        }
        // For example, top player level 2, NPC_LEAD_LEVELS 1 and NPC_MAX_LEVEL 4 give a target of
        // 3.
        int target = Math.min(Config.NPC_MAX_LEVEL.get(), topLevel + Config.NPC_LEAD_LEVELS.get());
        int needed = Config.NPC_STEPS_PER_LEVEL.get();
        // Each growth tick adds a step toward the target level; a full set of steps levels up.
        if (npc.level < target) {
            if (npc.npcStep < needed) npc.npcStep++;
            // Reaching the full step count levels up, which resets npcStep to 0.
            if (npc.npcStep >= needed) levelUp(server, data, npc);
        } else if (npc.level > target) {
            npc.npcStep = Math.min(npc.npcStep, needed);
        }
        // Fraction of the way to the next level, e.g. 2 of 4 steps gives 0.5. At level 1 that
        // yields round(10 + 15 × 0.5) = 18 citizens.
        double progress = npc.level >= Config.NPC_MAX_LEVEL.get() ? 1.0 : npc.npcStep / (double) needed;
        int lo = CITIZENS[Math.min(npc.level, CITIZENS.length - 1)];
        int hi = CITIZENS[Math.min(npc.level + 1, CITIZENS.length - 1)];
        npc.citizens = (int) Math.round(lo + (hi - lo) * progress);

        // The ruler's EP follows the strongest player nation
        double share = 0.45 + 0.12 * npc.level + 0.12 * progress
                + (npc.npcStyle.equals("warlike") ? 0.15 : 0.0);
        // Share example: a warlike nation at level 1 with progress 0.5 gets 0.45 + 0.12 + 0.06 +
        // 0.15 = 0.78, so 10,000 top EP gives 7,800. Nothing changes if ruler() returns null.
        UUID ruler = npc.ruler();
        if (ruler != null) npc.memberEp.put(ruler, Math.max(800.0, topEp * share));

        // Income, doubled for traders and capped by level
        long income = 5_000L * (npc.level + 1) * (npc.npcStyle.equals("trader") ? 2 : 1);
        // A level-2 trader earns 5,000 × 3 × 2 = 30,000, capped at 1,200,000. A treasury already
        // above the cap, e.g. after plunder or peace payments, is lowered to the cap.
        npc.treasury = Math.min(npc.treasury + income, 400_000L * (npc.level + 1));
        data.setDirty();
    }

    /** Levels up: claims a wider ring, builds the next tier and announces it. */
    private static void levelUp(MinecraftServer server, NationData data, Nation npc) {
        npc.level++;
        npc.npcStep = 0;
        // Setting readyNotified to the new level keeps it in step with npc.level.
        npc.readyNotified = npc.level;
        // May be null; chunks are still claimed, but nothing is built or announced.
        ServerLevel level = NationService.levelOf(server, npc);
        // Claim the matching ring around the core.
        ChunkPos core = npc.coreChunk();
        // The claim radius grows by one chunk per level from the founding radius.
        int radius = Math.max(Config.FREE_RADIUS.get(), Config.CORE_SAFE_RADIUS.get() + 1) + npc.level;
        // Claiming stops once the chunk cap from Levels.chunkCap is reached. The inner loop
        // condition is checked on each step, so the remaining rows claim nothing.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius && npc.chunks.size() < Levels.chunkCap(npc); dz++) {
                ChunkPos q = new ChunkPos(core.x + dx, core.z + dz);
                // Chunks owned by any nation, including this one, are skipped.
                if (data.ownerAt(npc.dimension, q) == null) {
                    data.addChunk(npc, q);
                    TensuraNations.mirror.claim(server, npc, q);
                }
            }
        if (level != null) NpcBuilder.build(level, npc, npc.level);
        // Only level 2 and above are announced; a missing tier entry reads as "larger nation".
        if (level != null && npc.level >= 2) {
            Levels.Level tier = Levels.get(npc.level);
            WarService.voice(server, npc.displayName().append(Component
                    .literal(" has grown into a " + (tier == null ? "larger nation" : tier.name()) + ".")
                    .withStyle(ChatFormatting.WHITE)));
        }
    }

    // ---- Offers a human made to this AI ----

    /** AI answers to pending offers from other nations (called every tick). */
    private static void answerOffers(MinecraftServer server, NationData data, Nation npc) {
        boolean warlike = npc.npcStyle.equals("warlike");
        // Keys are copied because entries are removed during the loop. Each offer is removed
        // before it is judged, so it gets exactly one answer, and offers from nations that no
        // longer exist are dropped silently.
        for (UUID wantsWith : new ArrayList<>(npc.napOffers.keySet())) {
            Nation from = data.byId(wantsWith);
            npc.napOffers.remove(wantsWith);
            if (from == null) continue;
            int stand = data.standingBetween(npc.id, from.id);
            // A pact needs standing of at least STANDING_MIN_NAP and no live war between the two.
            if (stand >= Config.STANDING_MIN_NAP.get() && data.liveWarBetween(npc.id, from.id) == null) {
                DiplomacyService.napAccept(server, data, npc, from);
                tell(server, from, npc.name, "We accept a pact of peace.");
            } else tell(server, from, npc.name, "We do not trust you enough for a pact.");
        }
        for (UUID wantsWith : new ArrayList<>(npc.tradeOffers.keySet())) {
            Nation from = data.byId(wantsWith);
            npc.tradeOffers.remove(wantsWith);
            if (from == null) continue;
            int stand = data.standingBetween(npc.id, from.id);
            // Trade also requires that no trade agreement already exists between the pair.
            if (stand >= Config.STANDING_MIN_TRADE.get() && data.liveWarBetween(npc.id, from.id) == null
                    && data.tradeBetween(npc.id, from.id) == null) {
                DiplomacyService.tradeAccept(server, data, npc, from);
                tell(server, from, npc.name, "Our merchants welcome the agreement.");
            } else tell(server, from, npc.name, "We will not trade with you yet.");
        }
        for (UUID wantsWith : new ArrayList<>(npc.allyOffers.keySet())) {
            Nation from = data.byId(wantsWith);
            npc.allyOffers.remove(wantsWith);
            if (from == null) continue;
            // An alliance needs a non-warlike AI, canAlly on both sides, enough standing and no
            // live war.
            int stand = data.standingBetween(npc.id, from.id);
            // Warlike AI nations never ally
            if (!warlike && AllianceService.canAlly(npc) && AllianceService.canAlly(from)
                    && stand >= Config.STANDING_MIN_ALLY.get()
                    && data.liveWarBetween(npc.id, from.id) == null) {
                AllianceService.accept(server, data, npc, from);
                tell(server, from, npc.name, "Our banners stand with yours.");
            } else {
                tell(server, from, npc.name, "We are not ready for an alliance.");
            }
        }
        // Vassal offers are always cleared and refused, whatever the standing.
        for (UUID fromId : new ArrayList<>(npc.vassalOffers.keySet())) {
            // AI nations always refuse vassalage.
            npc.vassalOffers.remove(fromId);
            Nation from = data.byId(fromId);
            if (from != null) tell(server, from, npc.name, "We kneel to nobody. Earn it in battle.");
        }
    }

    // ---- Envoys ----

    private static void envoy(MinecraftServer server, NationData data, Nation npc, List<Nation> reals, long now) {
        // Only talk to nations with a member online to hear it.
        List<Nation> onlineReals = new ArrayList<>();
        // Only player nations with a member online can be picked.
        for (Nation r : reals) if (someoneOnline(server, r)) onlineReals.add(r);
        // Returns without moving the timer, so the envoy tries again on every run until someone is
        // online.
        if (onlineReals.isEmpty()) return;
        npc.npcNextEnvoy = now + Config.NPC_ENVOY_MINUTES.get() * MINUTE;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // The timer is already spent, so drawing a nation at war with this one uses up the turn.
        Nation other = onlineReals.get(rng.nextInt(onlineReals.size()));
        // No envoys while at war with the chosen nation.
        if (data.liveWarBetween(npc.id, other.id) != null) return;

        String style = npc.npcStyle;
        boolean warlike = style.equals("warlike");
        // A missing standing entry for this pair key means the two nations have never met.
        String key = NationData.pair(npc.id, other.id);
        int stand = data.standingBetween(npc.id, other.id);

        if (!data.standing.containsKey(key)) {
            // First contact
            data.addStanding(npc.id, other.id, warlike ? 1 : 5);
            // First contact sets standing to 1 for warlike nations and 5 otherwise. Non-warlike
            // nations add a gift of 10,000 × (level + 1), which is still limited by gift.
            tell(server, other, npc.name, warlike
                    ? "We have seen your banners. Do not stand in our way."
                    : "Greetings, neighbours. May our lands prosper side by side.");
            if (!warlike) gift(server, npc, other, 10_000L * (npc.level + 1)); // a token of friendship
            return;
        }

        if (warlike) {
            // War needs wars enabled, the peace period since founding passed, standing at or below
            // NPC_WAR_STANDING, no war already running and no blocker from WarService.
            if (Config.NPC_WARS.get() && now > npc.createdAt + Config.NPC_PEACE_MINUTES.get() * MINUTE
                    && stand <= Config.NPC_WAR_STANDING.get() && !WarService.atWarNow(data, npc)
                    && WarService.blocker(data, npc, other) == null) {
                // The declaration penalty is applied before the war starts; the target's overlord,
                // if any, is drawn in afterwards.
                data.addStanding(npc.id, other.id, -Config.STANDING_DECLARE_WAR.get());
                War w = WarService.start(server, data, npc, other, false);
                DiplomacyService.dragOverlordIn(server, data, w, other);
                tell(server, other, npc.name, "Your patience has run out, and so has ours. Prepare for war.");
            } else if (stand > Config.NPC_WAR_STANDING.get() - 10) {
                // Taunts keep lowering standing by 4 while it is above the war threshold minus 10.
                // With a threshold of -20, a taunt at -29 still happens and drops standing to -33.
                data.addStanding(npc.id, other.id, -4);
                tell(server, other, npc.name, new String[]{
                        "Your lands look fat and poorly defended.",
                        "We grow tired of sharing this valley with you.",
                        "Our warriors are restless. Give them a reason to stay home."}[rng.nextInt(3)]);
            }
            // Warlike nations never propose treaties or chatter.
            return;
        }

        // Peaceful styles drift toward a useful treaty with likeable neighbours
        data.addStanding(npc.id, other.id, 2);
        // The local copy tracks the +2 so the threshold checks below see the raised value.
        stand += 2;
        // Traders gift 60% of the time and others 35%; a gift replaces any proposal on this visit.
        if (rng.nextInt(100) < (style.equals("trader") ? 60 : 35)) {
            gift(server, npc, other, 8_000L * (npc.level + 1));
            data.addStanding(npc.id, other.id, 2);
        } else if (data.napBetween(npc.id, other.id) == null && stand >= Config.STANDING_MIN_NAP.get()
                && !other.napOffers.containsKey(npc.id) && !npc.napOffers.containsKey(other.id)) {
            // The offer is stored on the player nation, keyed by this AI's id with the current
            // time, and waits for a player answer. Only the first fitting proposal in this chain
            // is made on each visit.
            other.napOffers.put(npc.id, now);
            tell(server, other, npc.name, "We propose a Non-Aggression Pact. Answer at a War Table.");
        } else if (data.tradeBetween(npc.id, other.id) == null && stand >= Config.STANDING_MIN_TRADE.get()
                && !other.tradeOffers.containsKey(npc.id)) {
            // Trade is proposed only when no NAP proposal fit and no trade offer from this AI is
            // already pending.
            other.tradeOffers.put(npc.id, now);
            tell(server, other, npc.name, "Our merchants would like a Trade Agreement with you. Answer at a War Table.");
        } else if (!other.allies.contains(npc.id) && AllianceService.canAlly(npc)
                && AllianceService.canAlly(other) && stand >= Config.STANDING_MIN_ALLY.get()
                && !other.allyOffers.containsKey(npc.id)) {
            // An alliance is proposed only when the two nations are not already allies and no
            // alliance offer is pending.
            other.allyOffers.put(npc.id, now);
            tell(server, other, npc.name, "We would stand beside you as allies. Answer at a War Table.");
        } else {
            // Idle chatter
            tell(server, other, npc.name, "Our envoy sends word that all is quiet on our border.");
        }
    }

    private static void gift(MinecraftServer server, Nation npc, Nation to, long amount) {
        // A gift never exceeds half the treasury, e.g. 20,000 asked with 15,000 held gives 7,500;
        // a treasury under 2 gives nothing.
        amount = Math.min(amount, npc.treasury / 2);
        if (amount <= 0) return;
        npc.treasury -= amount;
        to.treasury += amount;
        to.addLog(npc.name, amount, "Gift from " + npc.name);
        tell(server, to, npc.name, "Accept this gift of " + NationService.fmt(amount) + " as a sign of friendship.");
    }

    // ---- War behaviour ----

    private static void warWork(MinecraftServer server, NationData data, Nation npc, long now) {
        // Iterates over a copy, so wars that change inside the loop do not disturb iteration.
        for (War w : new ArrayList<>(data.wars)) {
            if (!w.live() || !w.involves(npc.id)) continue;
            Nation foe = data.byId(w.other(npc.id));
            // AI nations never act in wars against other AI nations.
            if (foe == null || foe.npc) continue;
            // A peace offer sent by the foe is answered instead of raiding.
            if (w.peaceFrom != null && !w.peaceFrom.equals(npc.id)) {
                answerPeace(server, data, w, npc, foe);
                continue;
            }
            // npcNextRaid is shared by all of this nation's wars, so at most one raid happens per
            // NPC_RAID_MINUTES, whatever the number of wars.
            if (w.state != War.State.ACTIVE || !w.inWindow || now < npc.npcNextRaid) continue;
            npc.npcNextRaid = now + Config.NPC_RAID_MINUTES.get() * MINUTE;
            int div = w.attacker.equals(npc.id) ? 2 : 4;
            // Attackers score half and defenders a quarter, with integer division. CAPTURE_POINTS
            // 10 at level 2 gives 30 / 2 = 15 or 30 / 4 = 7, and never less than 1.
            int delta = Math.max(1, Config.CAPTURE_POINTS.get() * (npc.level + 1) / div);
            // The foe is told only when addScore returns true.
            if (WarService.addScore(server, npc.id, foe.id, delta)) {
                NationService.tellMembers(server, foe, WarService.war("⚔ " + npc.name
                        + "'s warriors strike at your borders (+" + delta + " for them)."));
            }
        }
    }

    private static void answerPeace(MinecraftServer server, NationData data, War w, Nation npc, Nation foe) {
        // A tied score counts as losing.
        boolean losing = w.scoreOf(npc.id) <= w.scoreOf(foe.id);
        boolean warlike = npc.npcStyle.equals("warlike");
        // A winning warlike nation clears the offer and any asked payment instead of leaving it
        // pending.
        if (!losing && warlike) {
            w.peaceFrom = null;
            w.peacePay = 0;
            tell(server, foe, npc.name, "We are winning. There will be no peace.");
            return;
        }
        // Collect the asked money and accept
        String payLine = "";
        // A positive peacePay is paid by the foe and a negative one by the AI. Either way it is
        // capped by the payer's treasury, so 50,000 asked from 20,000 held pays 20,000.
        if (w.peacePay > 0) {
            long pay = Math.min(w.peacePay, foe.treasury);
            foe.treasury -= pay;
            npc.treasury += pay;
            payLine = ", " + foe.name + " paid " + NationService.fmt(pay);
        } else if (w.peacePay < 0) {
            long pay = Math.min(-w.peacePay, npc.treasury);
            npc.treasury -= pay;
            foe.treasury += pay;
            payLine = ", " + npc.name + " paid " + NationService.fmt(pay);
        }
        tell(server, foe, npc.name, "Enough blood has been spilled. We accept peace.");
        // Ended with no winner; the payment note is added to the result text.
        WarService.end(server, data, w, null, "peace" + payLine, false);
    }

    // ---- Annihilation ----

    /** The loser is disbanded: its treasury and, within the victor's chunk cap, its land go to the victor. */
    static void fall(MinecraftServer server, NationData data, War w, Nation victor, Nation loser) {
        // Returns at once when the victor is an AI nation, so the loser is neither plundered nor
        // disbanded here.
        if (victor.npc) return; // AI victors take nothing here

        // Land to annex: all of it for high spoils tiers (nearest to the victor's core first),
        // otherwise only the chunks the victor captured.
        List<Long> booty = new ArrayList<>();
        // At spoils tier 2 or higher, every loser chunk is booty, sorted by squared distance to
        // the victor's core so that the closest chunks are taken first.
        if (w.spoilsTier >= 2) {
            booty.addAll(loser.chunks);
            ChunkPos core = victor.coreChunk();
            booty.sort(Comparator.comparingDouble(c -> {
                ChunkPos q = new ChunkPos(c);
                double dx = q.x - core.x, dz = q.z - core.z;
                return dx * dx + dz * dz;
            }));
        } else {
            // Below tier 2, only chunks this victor captured that the loser still owns count as
            // booty.
            for (Map.Entry<Long, UUID> entry : w.captured.entrySet())
                if (victor.id.equals(entry.getValue()) && loser.chunks.contains(entry.getKey()))
                    booty.add(entry.getKey());
        }
        // The whole treasury moves to the victor, and it is logged only when positive.
        long plunder = loser.treasury;
        victor.treasury += plunder;
        if (plunder > 0) victor.addLog("War", plunder, "Plunder from the fall of " + loser.name);
        // The dimension and name are saved before the nation is disbanded.
        String dimKey = loser.dimension;
        String loserName = loser.name;
        // After disbanding, the loser's chunks have no owner, so the ownerAt check below only
        // skips land held by other nations.
        NpcCitizens.dismiss(server, loser);
        NationService.disbandNow(server, loser);

        // Claim as much as the victor's chunk cap allows, skipping chunks already owned.
        int capacity = Math.max(0, Levels.chunkCap(victor) - victor.chunks.size());
        int taken = 0;
        for (long l : booty) {
            if (taken >= capacity) break;
            ChunkPos cp = new ChunkPos(l);
            if (data.ownerAt(dimKey, cp) != null) continue;
            data.addChunk(victor, cp);
            TensuraNations.mirror.claim(server, victor, cp);
            taken++;
        }
        // The fall is appended to the war's existing result text.
        w.result += "; " + loserName + " fell";
        data.setDirty();
        WarService.voice(server, victor.displayName().append(Component
                .literal(" has destroyed " + loserName + "."
                        + (plunder > 0 ? " Plunder: " + NationService.fmt(plunder) + "." : "")
                        + (taken > 0 ? " " + taken + " chunk" + (taken == 1 ? "" : "s")
                                + " of its land now belong to " + victor.name + "."
                                : " Its land is free again.")).withStyle(ChatFormatting.WHITE)));
    }

    /** One status line per AI nation. */
    public static List<String> describe(MinecraftServer server) {
        NationData data = NationData.get(server);
        List<String> out = new ArrayList<>();
        for (Nation n : npcs(data)) {
            Levels.Level l = Levels.get(n.level);
            // Shows style, tier name (or "?" if the level has no entry), growth steps, citizens,
            // total EP, chunk count and core position.
            out.add(n.name + " (" + n.npcStyle + ", " + (l == null ? "?" : l.name()) + " " + n.npcStep + "/"
                    + Config.NPC_STEPS_PER_LEVEL.get() + "): " + n.citizens + " citizens, " + (long) n.totalEp()
                    + " EP, " + n.chunks.size() + " chunks, core " + n.core.getX() + " "
                    + n.core.getY() + " " + n.core.getZ());
        }
        return out;
    }

    /**
     * Admin actions for AI nations: spawn / rebuild / remove / list.
     */
    public static void admin(ServerPlayer sender, String action, String arg) {
        MinecraftServer server = sender.getServer();
        switch (action) {
            case "admin_npc_spawn" -> {
                // An empty or missing argument means a random style; any other text is used as the
                // style as given.
                String error = spawnNow(server, arg == null || arg.isEmpty() ? null : arg);
                NationService.say(sender, error == null
                        ? NationService.ok("A neighbour was founded.")
                        : NationService.err(error));
            }
            case "admin_npc_rebuild" ->
                NationService.say(sender, NationService.ok("Rebuilt " + rebuildAll(server) + " AI nation(s)."));
            case "admin_npc_remove" -> {
                NationData data = NationData.get(server);
                int count = 0;
                // npcs returns a copy, so disbanding during the loop is fine. Claims go, but
                // placed blocks stay.
                for (Nation n : npcs(data)) {
                    NpcCitizens.dismiss(server, n);
                    NationService.disbandNow(server, n);
                    count++;
                }
                NationService.say(sender, NationService.ok("Removed " + count
                        + " AI nation(s). Their buildings stay standing; break them by hand."));
            }
            case "admin_npc_list" -> {
                List<String> lines = describe(server);
                if (lines.isEmpty()) NationService.say(sender, NationService.info("No AI nations yet."));
                for (String line : lines) NationService.say(sender, NationService.info(line));
            }
            // Unknown actions do nothing and send no reply.
            default -> {}
        }
    }

    /** Rebuilds every tier of each AI nation's settlement. */
    public static int rebuildAll(MinecraftServer server) {
        // Each tier from 0 up to the current level is rebuilt in order. Nations whose level cannot
        // be resolved are skipped and not counted.
        int count = 0;
        for (Nation n : npcs(NationData.get(server))) {
            ServerLevel level = NationService.levelOf(server, n);
            if (level == null) continue;
            for (int tier = 0; tier <= n.level; tier++) NpcBuilder.build(level, n, tier);
            count++;
        }
        return count;
    }
}
