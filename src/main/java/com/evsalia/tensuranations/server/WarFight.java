/*
 * Runs combat for wars between nations. A death during an active war window scores points for the
 * killer's side, scaled by the victim's EP tier, and a war-killed player's inventory is stashed
 * and handed back on respawn. War Banners are checked by checkBanner and recorded by bannerPlaced
 * and placeBanner; tickWindow then advances them until capture() takes or frees the chunk, next to
 * vault raids run by raids(). windowClosed and ended take banners down. KEEP_NEXT carries a marker
 * from onDeath to keepItems within one tick, and REMOVING lets removeBanner clear blocks without
 * bannerGone reacting.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;
import com.evsalia.tensuranations.data.War;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * War combat: tier-scaled kill scoring, kept items on war deaths, War Banner
 * captures, vault raids and the land handed over by war terms.
 */
public final class WarFight {
    private WarFight() {
    }

    // ---- kill scoring & kept items ---------------------------------------

    public static void register() {
        // HIGH priority makes onDeath run before keepItems (LOWEST) for the same death, so the
        // KEEP_NEXT marker it writes is already there when keepItems looks for it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingDeathEvent.class, WarFight::onDeath);
        // Registered at LOWEST so it sees the marker set earlier in the same dispatch; without
        // that order every war death would look like an ordinary one.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, WarFight::keepItems);
        // Items stashed on a war death are given back to the respawned player.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone clone) -> {
            // isWasDeath is false for the copy made when a player returns from the End, so only
            // real deaths load the stash.
            if (clone.isWasDeath() && clone.getEntity() instanceof net.minecraft.server.level.ServerPlayer np) {
                // The stash was written by keepItems onto the dying player's data, so it is read
                // from the original entity, not the fresh one.
                var oldData = clone.getOriginal().getPersistentData();
                if (oldData.contains(KEPT_KEY)) {
                    // The saved list of compound tags replaces the respawned player's inventory
                    // slots, restoring what keepItems cleared.
                    np.getInventory().load(oldData.getList(KEPT_KEY, net.minecraft.nbt.Tag.TAG_COMPOUND));
                    // The key is dropped from both the old and the new data so that, whichever
                    // copy lives on, the same stash can't be loaded a second time.
                    oldData.remove(KEPT_KEY);
                    np.getPersistentData().remove(KEPT_KEY);
                }
            }
        });
    }

    /** Players killed in a war, with the tick they died: set by onDeath, consumed by keepItems. */
    private static final java.util.Map<java.util.UUID, Integer> KEEP_NEXT = new java.util.HashMap<>();
    /**
     * Persistent-data key under which keepItems saves the inventory and the Clone listener reads
     * it back.
     */
    private static final String KEPT_KEY = "tn_war_kept";

    /** Ep threshold crossings -> tier (1..6). */
    static int tier(double ep) {
        // Each configured threshold the EP reaches adds one. The thresholds are counted one by
        // one, so their order in the config doesn't matter. Example: thresholds 1000, 10000,
        // 100000 and EP 15000 pass two, giving tier 3.
        int tier = 1;
        for (Number t : Config.WAR_TIERS.get()) {
            if (ep >= t.doubleValue()) {
                tier++;
            }
        }
        // Capped at 6 even when more than five thresholds are met.
        return Math.min(6, tier);
    }

    /** The player's EP, or 0 when Tensura can't provide it. */
    static double playerEp(ServerPlayer player) {
        // Any Throwable, including a missing class or a linkage error, falls through to 0, which
        // tier() places at the lowest tier unless a threshold is at or below zero.
        try {
            return io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player).getEP();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The nation an entity fights for: a player's nation, a citizen's nation, or its owner's. */
    static Nation sideOf(NationData data, Entity entity) {
        // Deaths with no source entity, such as falls or lava, have no side here, so opposed()
        // finds no war and they never score.
        if (entity == null) {
            return null;
        }
        // A player counts only through nation membership, never as anyone's citizen.
        if (entity instanceof ServerPlayer sp) {
            return data.of(sp.getUUID());
        }
        // A citizen record wins over ownership, so a citizen that is also owned fights for its own
        // nation.
        Nation direct = data.citizenOf(entity.getUUID());
        if (direct != null) {
            return direct;
        }
        // Tamed or otherwise owned mobs fight for their owner's nation. The lookup is by UUID, so
        // it works while the owner is offline.
        if (entity instanceof net.minecraft.world.entity.OwnableEntity owned && owned.getOwnerUUID() != null) {
            return data.of(owned.getOwnerUUID());
        }
        return null;
    }

    /** Two nations are fighting while some active, in-window war pits them on different sides. */
    public static boolean fighting(NationData data, Nation a, Nation b) {
        // True exactly when opposed() finds a war.
        return opposed(data, a, b) != null;
    }

    /** The active, in-window war that puts two nations on different sides, or null. */
    public static War opposed(NationData data, Nation a, Nation b) {
        // A nation never fights itself, and a missing side never fights at all.
        if (a == null || b == null || a == b) {
            return null;
        }
        for (War w : data.wars) {
            // Only ACTIVE wars inside their window count; outside a window, kills between the same
            // nations are ordinary deaths.
            if (w.state != War.State.ACTIVE || !w.inWindow) {
                continue;
            }
            // sideOf gives the id that leads a nation's side in this war (a lead nation maps to
            // its own id), or null when the nation isn't in it. Two different non-null ids mean
            // opposite sides. The first war that matches is returned.
            java.util.UUID sa = w.sideOf(a.id), sb = w.sideOf(b.id);
            if (sa != null && sb != null && !sa.equals(sb)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Scores one death, then marks war-killed players for keepItems. It needs an active in-window
     * war that sets the victim's nation against the killer's.
     */
    static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths handled on the client, or without a server, are ignored.
        if (dead.level().isClientSide || dead.getServer() == null) {
            return;
        }
        MinecraftServer server = dead.getServer();
        NationData data = NationData.get(server);
        // The victim's side comes only from membership or the citizen roster, never from an owner,
        // so an owned pet's death can't score even though its kills can.
        Nation victimNation = dead instanceof ServerPlayer victim ? data.of(victim.getUUID()) : data.citizenOf(dead.getUUID());
        // The killer's side goes through sideOf, so players, citizens and owned mobs can all earn
        // points for their nation.
        Nation killerNation = sideOf(data, event.getSource().getEntity());
        War war = opposed(data, victimNation, killerNation);
        if (war == null) {
            return; // not a state of war: normal life, normal deaths
        }
        boolean playerVictim = dead instanceof ServerPlayer;

        // A kill scores when the victim's nation leads its side and it didn't die on contested
        // land; a follower also scores when it died inside either warring nation's land.
        boolean countsAsLand = victimNation.id.equals(war.sideOf(victimNation.id))
                && !LandService.contested(data,
                        new net.minecraft.world.level.ChunkPos(dead.blockPosition()).toLong(), war);
        // At this point countsAsLand holds only when the victim's nation leads its side and the
        // death chunk isn't contested. For non-player victims there is a second chance: a follower
        // citizen scores when it died on land owned by either lead nation. A player from an allied
        // nation never scores.
        if (!countsAsLand && !playerVictim) {
            // The victim's citizen record in its own nation's roster; null when it isn't a citizen
            // there.
            Citizen cz = victimNation.roster.get(dead.getUUID());
            // Whoever owns the block where the victim died, or null for unclaimed land.
            Nation landOwner = data.ownerAt(dead.level(), dead.blockPosition());
            countsAsLand = cz != null && cz.follower && landOwner != null
                    && (landOwner.id.equals(war.attacker) || landOwner.id.equals(war.defender));
        }

        // Players are tiered by their EP from the Tensura storage API, other entities by
        // CitizenService.epOf.
        int tier = tier(playerVictim ? playerEp((ServerPlayer) dead) : CitizenService.epOf(dead));
        // Example: a tier-3 player victim with a player multiplier of 5 scores 15.
        int base = tier * (playerVictim ? Config.WAR_PLAYER_MULT.get() : Config.WAR_CITIZEN_MULT.get());
        // Points go to the lead nations of both sides, so a kill by an ally credits its leader,
        // and the ally's own name is not shown.
        Nation winner = data.byId(war.sideOf(killerNation.id));
        Nation loser = data.byId(war.sideOf(victimNation.id));
        // The score and the gold message to both sides happen only when addScore reports true.
        if (countsAsLand && winner != null && loser != null && WarService.addScore(server, winner.id, loser.id, base)) {
            String killer = event.getSource().getEntity() == null ? "?"
                    : event.getSource().getEntity().getName().getString();
            WarService.tellBoth(server, winner, loser,
                    net.minecraft.network.chat.Component.literal("+" + base + " ")
                            .withStyle(net.minecraft.ChatFormatting.GOLD).append(winner.displayName())
                            .append(net.minecraft.network.chat.Component.literal(": " + killer
                                    + " killed " + dead.getName().getString()
                                    + " (tier " + tier + (playerVictim ? " player)" : " citizen)"))
                                    .withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
        // Player victims are marked and sent to WarService.diedInWar even when the kill earned no
        // points, such as a death on contested land.
        if (playerVictim) {
            // The server tick is stored so keepItems acts only on the same tick.
            KEEP_NEXT.put(dead.getUUID(), server.getTickCount());
            WarService.diedInWar((ServerPlayer) dead);
        }
    }

    /** A war death keeps your items, unless the keepInventory game rule already does. */
    static void keepItems(LivingDeathEvent event) {
        // Only players have inventories to keep.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The marker is removed whether or not it is used, so entries never build up in the map.
        Integer keptAt = KEEP_NEXT.remove(player.getUUID());
        // A marker from another tick is stale, so a later ordinary death can't inherit it.
        if (keptAt == null || keptAt != player.getServer().getTickCount()) {
            return; // not a war death (or a stale marker)
        }
        // Nothing is stashed when the config option is off, or when the vanilla keepInventory rule
        // already keeps the items and there is nothing to restore.
        if (!Config.WAR_KEEP_INVENTORY.get()
                || player.serverLevel().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            // Off, or the game rule does the keeping.
            return;
        }
        // Stash the inventory in the player's data; the Clone listener hands it back.
        player.getPersistentData().put(KEPT_KEY, player.getInventory().save(new net.minecraft.nbt.ListTag()));
        // The contents are saved before they are cleared; the clear stops the items from dropping
        // as loot, and the Clone listener loads the saved list into the respawned player.
        player.getInventory().clearContent();
        // Tells the dying player their items were kept.
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "Killed in a war: you keep your items.")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
    }

    // ---- the War Banner --------------------------------------------------

    /** Whether the member's rank may wage war. */
    static boolean general(Nation nation, java.util.UUID uuid) {
        // A null rank means the player has no standing in the nation, so they can't plant.
        Rank r = nation.powerOf(uuid);
        return r != null && r.canWar();
    }

    /** The place-time gate for a War Banner: null when it may be planted here,
     * otherwise the error to show. Only validates; placeBanner does the planting. */
    public static net.minecraft.network.chat.Component checkBanner(
            ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Each check returns an error as soon as one fails, so the player sees the first reason
        // only.
        NationData data = NationData.get(level.getServer());
        Nation nation = data.of(player.getUUID());
        // Players without a nation are rejected before any rank lookup.
        if (nation == null) {
            return NationService.err("War Banners are for nations at war.");
        }
        // Only ranks whose canWar() is true may plant.
        if (!general(nation, player.getUUID())) {
            return NationService.err("Only a Warlord, General, Co-Ruler or the Ruler can plant a War Banner.");
        }
        // Every chunk rule below works on the chunk of the clicked position.
        ChunkPos chunk = new ChunkPos(pos);
        // resolve decides from the land owner at the position whether this is a capture or a
        // retake, and in which war.
        Plant plant = resolve(data, nation, data.ownerAt(level, pos), chunk);
        // Null covers unclaimed land, the planter's own undisputed land, an ally's land, and land
        // with no active war involving it.
        if (plant == null) {
            final String REASON =
                    "Plant War Banners in the land of a nation you're at war with, or on a captured chunk of your side's land.";
            return NationService.err(REASON);
        }
        War w = plant.w();
        // resolve accepts any ACTIVE war, so the window is checked separately here.
        if (!w.inWindow) {
            final String REASON = "Banners can only be planted during a war window.";
            return NationService.err(REASON);
        }
        // Checks the block above the planted position, so a roof or tree there rejects the plant.
        if (!level.canSeeSky(pos.above())) {
            final String REASON = "A War Banner needs open sky above it.";
            return NationService.err(REASON);
        }
        // A retake is limited only by banner count and one banner per chunk. A capture also has to
        // pass the ownership, contest, core, edge, adjacency and split rules.
        String blocker = plant.retake()
                ? retakeBlocker(w, plant.side(), chunk)
                : captureBlocker(data, w, plant.side(), plant.enemy(), chunk);
        if (blocker != null) {
            return NationService.err(blocker);
        }
        return null;
    }

    // ---- captured chunks -------------------------------------------------

    /** The live war in which another nation holds this chunk captured from the given nation, or null. */
    public static War warHolding(NationData data, Nation nation, net.minecraft.world.level.ChunkPos pos) {
        // Finds a chunk of this nation's land that another side holds.
        for (War w : data.wars) {
            // Skips wars that aren't live or don't involve the nation.
            if (!w.live() || !w.involves(nation.id)) {
                continue;
            }
            // captured maps a chunk key to the id of the side that took it.
            java.util.UUID holder = w.captured.get(pos.toLong());
            // A chunk the nation itself captured isn't held against it.
            if (holder != null && !holder.equals(nation.id)) {
                return w;
            }
        }
        return null;
    }

    /** The nation holding a captured chunk of the given nation's land, or null. */
    public static Nation holderOf(NationData data, Nation nation, long chunk) {
        // The chunk key is turned into a ChunkPos and back into the same key inside warHolding, so
        // the lookup below uses a matching key.
        War w = warHolding(data, nation, new net.minecraft.world.level.ChunkPos(chunk));
        // Null when no live war holds the chunk against the nation.
        return w == null ? null : data.byId(w.captured.get(chunk));
    }

    /** What a plant means: a capture of enemy land, or a retake of your side's captured chunk. */
    record Plant(War w, Nation side, Nation enemy, boolean retake) {}

    /**
     * Finds the active war a banner planted on the owner's land belongs to: a capture when the
     * owner is on the other side, a retake when the chunk is your side's land held by the enemy.
     */
    static Plant resolve(NationData data, Nation nation, Nation owner, net.minecraft.world.level.ChunkPos pos) {
        // Banners can't go on unclaimed land.
        if (owner == null) {
            return null;
        }
        for (War w : data.wars) {
            // Only ACTIVE wars that involve the land owner are considered, in list order; wars
            // where the planter has no side are skipped just below.
            if (w.state != War.State.ACTIVE || !w.involves(owner.id)) {
                continue;
            }
            java.util.UUID mySide = w.sideOf(nation.id);
            if (mySide == null) {
                continue;
            }
            Nation side = data.byId(mySide);
            // other(mySide) is the lead of the opposing side; the capture branch below may still
            // name an enemy ally as the land being taken.
            Nation enemy = data.byId(w.other(mySide));
            if (side == null || enemy == null) {
                continue;
            }
            // On your lead nation's own land, a plant is a retake only when the chunk is captured
            // by someone other than your side; otherwise the next war is tried.
            if (mySide.equals(owner.id)) {
                java.util.UUID bridge = w.captured.get(pos.toLong());
                if (bridge != null && !bridge.equals(mySide)) {
                    return new Plant(w, side, enemy, true); // your chunk, held by the enemy
                }
                continue; // your own undisputed land
            }
            // Land of a nation on your side is never a target.
            if (mySide.equals(w.sideOf(owner.id))) {
                continue; // a friendly ally's land
            }
            // Any involved owner on the other side is treated as the nation being captured from.
            // The first active war that matches wins.
            return new Plant(w, side, owner, false);
        }
        return null;
    }

    /** null = a retake banner may stand here. Otherwise the reason it can't. */
    static String retakeBlocker(War w, Nation side, net.minecraft.world.level.ChunkPos pos) {
        // Counts this side's banners in the war and rejects a second banner in the chunk from
        // either side. Finding a banner in the chunk returns before the count finishes.
        int mine = 0;
        for (War.Banner b : w.banners) {
            if (b.side.equals(side.id)) {
                mine++;
            }
            if (new net.minecraft.world.level.ChunkPos(BlockPos.of(b.pos)).equals(pos)) {
                return "There's already a banner in this chunk.";
            }
        }
        // The limit covers captures and retakes together. Example: with MAX_BANNERS 3 and three of
        // your banners standing, a fourth is refused.
        if (mine >= Config.MAX_BANNERS.get()) {
            return "You already have " + mine + " banners up, the most at once.";
        }
        return null;
    }

    /** null = this chunk may be captured. Otherwise the reason it can't. Only reads. */
    static String captureBlocker(NationData data, War w, Nation side, Nation enemy, net.minecraft.world.level.ChunkPos pos) {
        // Compared by identity: the chunk, looked up in the enemy's dimension, must belong to the
        // enemy nation itself.
        if (data.ownerAt(enemy.dimension, pos) != enemy) {
            return "That chunk isn't " + enemy.name + "'s land.";
        }
        // Land one side rents from the other can't be fought over.
        if (LandService.contested(data, pos.toLong(), w)) {
            return "This is land one of you rents from the other: it's contested and can't be fought over.";
        }
        long key = pos.toLong();
        // A chunk already captured by any side can't be captured again until it is freed.
        if (w.captured.containsKey(key)) {
            return "That chunk is already captured.";
        }
        // Same count and one-per-chunk rule as retakeBlocker.
        int mine = 0;
        for (War.Banner b : w.banners) {
            if (b.side.equals(side.id)) {
                mine++;
            }
            if (new net.minecraft.world.level.ChunkPos(BlockPos.of(b.pos)).equals(pos)) {
                return "There's already a banner in this chunk.";
            }
        }
        // Stops when this side has reached MAX_BANNERS.
        if (mine >= Config.MAX_BANNERS.get()) {
            return "You already have " + mine + " banners up, the most at once.";
        }
        // The protected area is a square around the core chunk. Example: radius 2 gives a 5×5
        // block of chunks centred on the core.
        net.minecraft.world.level.ChunkPos core = enemy.coreChunk();
        int radius = Config.CORE_SAFE_RADIUS.get();
        if (Math.abs(pos.x - core.x) <= radius && Math.abs(pos.z - core.z) <= radius) {
            return "Land this close to their core can never be captured.";
        }
        // capturedBy counts the chunks this side already holds in the war. With none, the plant
        // must be on the enemy's edge; after that it must touch, including diagonally, a chunk the
        // side holds.
        if (w.capturedBy(side.id) == 0) {
            if (!edge(enemy, pos)) {
                return "Your first capture has to be on the outer edge or a corner of their land.";
            }
        } else if (!touchesCaptured(w, side, pos)) {
            return "Each capture after the first has to touch a chunk you already captured.";
        }
        // Run last because it floods the enemy's whole territory, the most costly check.
        if (splits(w, enemy, pos)) {
            return "Taking this chunk would cut their land in two.";
        }
        return null;
    }

    /** Any of the 8 neighbours unclaimed = perimeter. */
    static boolean edge(Nation nation, net.minecraft.world.level.ChunkPos pos) {
        // All eight neighbours are checked, so a chunk touching unclaimed land only at a corner
        // still counts as edge.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if ((x != 0 || z != 0) && !nation.chunks.contains(net.minecraft.world.level.ChunkPos.asLong(pos.x + x, pos.z + z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any of the eight neighbouring chunks is captured by the given nation, which here
     * is the capturing side.
     */
    static boolean touchesCaptured(War w, Nation nation, net.minecraft.world.level.ChunkPos pos) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (x == 0 && z == 0) {
                    continue;
                }
                java.util.UUID by = w.captured.get(net.minecraft.world.level.ChunkPos.asLong(pos.x + x, pos.z + z));
                if (nation.id.equals(by)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Flood the nation's uncaptured chunks, without the taken one, from the core:
     * any chunk left unreached would be cut off. */
    static boolean splits(War w, Nation nation, net.minecraft.world.level.ChunkPos taken) {
        // held is the enemy's land that still stands: its chunks with captured ones taken out.
        java.util.Set<Long> held = new java.util.HashSet<>();
        for (long c : nation.chunks) {
            if (!w.captured.containsKey(c)) {
                held.add(c);
            }
        }
        // The chunk about to be taken is treated as already lost.
        held.remove(taken.toLong());
        long seed = nation.coreChunk().toLong();
        // When the core itself is captured there is nothing to flood from, and no split is
        // reported.
        if (!held.contains(seed)) {
            return false; // no standing core to flood from
        }
        java.util.Set<Long> seen = new java.util.HashSet<>();
        java.util.ArrayDeque<Long> flood = new java.util.ArrayDeque<>();
        flood.add(seed);
        seen.add(seed);
        // Breadth-first flood over the four direct neighbours only, so chunks meeting at a corner
        // aren't connected. Example: core, A next to core, B next to A only; taking A leaves B
        // unreached, seen is 1 against held 2, and the capture is refused.
        while (!flood.isEmpty()) {
            long c = flood.poll();
            int x = net.minecraft.world.level.ChunkPos.getX(c), z = net.minecraft.world.level.ChunkPos.getZ(c);
            for (long n : new long[]{net.minecraft.world.level.ChunkPos.asLong(x + 1, z),
                    net.minecraft.world.level.ChunkPos.asLong(x - 1, z),
                    net.minecraft.world.level.ChunkPos.asLong(x, z + 1),
                    net.minecraft.world.level.ChunkPos.asLong(x, z - 1)}) {
                if (held.contains(n) && seen.add(n)) {
                    flood.add(n);
                }
            }
        }
        // Any standing chunk the flood didn't reach would be cut off from the core.
        return seen.size() < held.size();
    }

    /**
     * Records a banner once its block is in the world. checkBanner ran before placement; the war
     * is resolved again here because land and wars can change between the two.
     */
    public static void bannerPlaced(ServerPlayer player, BlockPos pos) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) {
            return;
        }
        Plant p = resolve(data, nation, data.ownerAt(player.level(), pos),
                new net.minecraft.world.level.ChunkPos(pos));
        if (p == null) {
            // If resolve now finds no war, the block stays as a plain block and no banner is
            // tracked.
            return; // not war land: the block placed, that's all
        }
        War.Banner banner = placeBanner(server, data, p.w(), p.side(), p.enemy(), pos, player.getUUID());
        // placeBanner doesn't know whether this is a retake, so the flag is set on the banner it
        // returns.
        banner.retake = p.retake();
    }

    static War.Banner placeBanner(MinecraftServer server, NationData data, War w, Nation side, Nation enemy,
                                  BlockPos pos, java.util.UUID by) {
        // The position is stored as a packed long, the same form removeBanner, bannerGone and
        // tickWindow unpack.
        War.Banner banner = new War.Banner();
        banner.pos = pos.asLong();
        banner.side = side.id;
        banner.placedBy = by;
        w.banners.add(banner);
        // Marks the saved data changed so the new banner survives a save.
        data.setDirty();
        // Minutes use integer division: 300 seconds shows as 5, 90 seconds as 1.
        WarService.tellBoth(server, side, enemy,
                net.minecraft.network.chat.Component.literal("⚑ ")
                        .withStyle(net.minecraft.ChatFormatting.RED)
                        .append(side.displayName())
                        .append(net.minecraft.network.chat.Component.literal(" planted a War Banner at "
                                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ". Hold it "
                                + (Config.BANNER_SECONDS.get() / 60) + " minutes to take the chunk; a defender within "
                                + Config.BANNER_RADIUS.get() + " blocks stops it.")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)));
        // The horn is played at the banner position in the enemy nation's level when that level is
        // found.
        ServerLevel level = NationService.levelOf(server, enemy);
        if (level != null) {
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 3f, 1.2f);
        }
        return banner;
    }

    /** A War Banner block gone by anything but removeBanner: drop it from its live war
     * and tell both sides. */
    public static void bannerGone(net.minecraft.world.level.Level level, BlockPos pos) {
        // Returns at once when the level has no server or when removeBanner is itself clearing
        // this position.
        if (level.getServer() == null || REMOVING.contains(pos.asLong())) {
            return;
        }
        MinecraftServer server = level.getServer();
        NationData data = NationData.get(server);
        // Checks live wars in order and handles only the first one with a banner at this position.
        for (War w : data.wars) {
            if (!w.live()) {
                continue;
            }
            War.Banner banner = null;
            // The position is matched by its packed long alone; the last match in the list wins.
            for (War.Banner b : w.banners) {
                if (b.pos == pos.asLong()) {
                    banner = b;
                }
            }
            if (banner == null) {
                continue;
            }
            // The banner leaves the war without giving the item back, unlike removeBanner with
            // giveBack.
            w.banners.remove(banner);
            data.setDirty();
            Nation beacons = data.byId(banner.side);
            Nation otherSide = data.byId(w.other(banner.side));
            // Both sides hear of it only when both nations still exist.
            if (beacons != null && otherSide != null) {
                WarService.tellBoth(server, beacons, otherSide,
                        net.minecraft.network.chat.Component.literal("⚑ ")
                                .withStyle(net.minecraft.ChatFormatting.GRAY)
                                .append(beacons.displayName())
                                .append(net.minecraft.network.chat.Component.literal("'s War Banner was torn down.")
                                        .withStyle(net.minecraft.ChatFormatting.GRAY)));
            }
            // One block stands for at most one banner, so the search stops after the first war.
            return;
        }
    }

    /** Banner positions currently being removed by removeBanner, which bannerGone ignores. */
    private static final java.util.Set<Long> REMOVING = new java.util.HashSet<>();

    /** Takes a banner out of its war, clears its block if loaded, and optionally gives the
     * item back to the player who planted it. */
    static void removeBanner(MinecraftServer server, War w, War.Banner banner, boolean giveBack) {
        // The banner leaves the war's list first, so it is gone even if its level can't be found
        // below.
        w.banners.remove(banner);
        // The block stands in the land owner's dimension: the planter's own for a retake,
        // the enemy's for a capture.
        Nation owner = NationData.get(server).byId(banner.retake ? banner.side : w.other(banner.side));
        // Without the owner nation or its level, only the record is dropped.
        ServerLevel level = owner == null ? null : NationService.levelOf(server, owner);
        BlockPos pos = BlockPos.of(banner.pos);
        // The block is cleared only when its chunk is loaded and it is still a War Banner, so no
        // chunk is loaded and no other block is overwritten.
        if (level != null && level.isLoaded(pos)
                && level.getBlockState(pos).is(TensuraNations.WAR_BANNER.get())) {
            // Adding the position before setBlock makes the resulting bannerGone call a no-op; the
            // finally block clears it even if setBlock throws.
            REMOVING.add(banner.pos);
            try {
                // Flag 3 both updates neighbours and sends the change to clients.
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            } finally {
                REMOVING.remove(banner.pos);
            }
        }
        // The item goes back only to a planter who is online right now; an offline planter gets
        // nothing.
        if (giveBack && banner.placedBy != null) {
            ServerPlayer back = server.getPlayerList().getPlayer(banner.placedBy);
            if (back != null) {
                net.minecraft.world.item.ItemStack token =
                        new net.minecraft.world.item.ItemStack(TensuraNations.WAR_BANNER_ITEM.get());
                // When the inventory is full, the token is dropped at the player's feet.
                if (!back.getInventory().add(token)) {
                    back.drop(token, false);
                }
            }
        }
    }

    // ---- window fighting: banner progress and vault raids ----------------

    /** Nations whose presence counts for a side: itself plus its allies. */
    static List<Nation> sideNations(NationData data, War w, java.util.UUID side) {
        // The side's lead nation comes first, then its allies; ids with no nation behind them are
        // skipped.
        List<Nation> out = new ArrayList<>();
        Nation nation = data.byId(side);
        if (nation != null) {
            out.add(nation);
        }
        for (java.util.UUID ally : w.alliesOf(side)) {
            Nation a = data.byId(ally);
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    /** Advances every banner of a war in its window, then both sides' vault raids. */
    static void tickWindow(MinecraftServer server, NationData data, War w, Nation a, Nation b) {
        // The banner radius is read once for the whole tick.
        int radius = Config.BANNER_RADIUS.get();
        // A copy is iterated because capture() and bannerGone() remove banners from w.banners
        // during the loop.
        for (War.Banner banner : java.util.List.copyOf(w.banners)) {
            // Any banner whose side isn't a counts as b's.
            Nation side = banner.side.equals(a.id) ? a : b;
            Nation enemy = side == a ? b : a;
            // A retake stands on the planter's own land and a capture on the enemy's, so the level
            // is chosen from the flag.
            ServerLevel level = NationService.levelOf(server, banner.retake ? side : enemy);
            BlockPos pos = BlockPos.of(banner.pos);
            if (level == null) {
                continue;
            }
            // In an unloaded chunk both counts are zero, so a banner there loses any progress it
            // had.
            boolean loaded = level.isLoaded(pos);
            // A loaded chunk without the banner block means it was destroyed unnoticed; bannerGone
            // drops the record.
            if (loaded && !level.getBlockState(pos).is(TensuraNations.WAR_BANNER.get())) {
                bannerGone(level, pos);
                continue;
            }
            int attackers = loaded ? near(server, data, level, pos, radius, sideNations(data, w, side.id), false) : 0;
            int defenders = loaded ? near(server, data, level, pos, radius, sideNations(data, w, enemy.id), true) : 0;
            // In a loaded chunk, a test nation's banner counts at least one attacker.
            if (side.test && loaded) {
                attackers = Math.max(attackers, 1);
            }
            // With no attacker near, progress falls to 0; the status changes only when there was
            // progress to lose.
            if (attackers == 0) {
                if (banner.progress > 0) {
                    banner.status = "reset: no attacker near";
                }
                banner.progress = 0;
            } else if (defenders > 0) {
                banner.status = "paused: defenders near";
            } else {
                // Several attackers speed it up, capped by BANNER_MAX_SPEED. Example: 3 attackers
                // with a cap of 2 add 2.
                int step = Math.min(attackers, Config.BANNER_MAX_SPEED.get());
                banner.progress += step;
                banner.status = step > 1 ? "capturing x" + step : "capturing";
            }
            // The beam is sent only for loaded chunks.
            if (loaded) {
                beam(level, pos, side.color);
            }
            // Progress is measured against BANNER_SECONDS; reaching it resolves the banner at
            // once.
            if (banner.progress >= Config.BANNER_SECONDS.get()) {
                capture(server, data, w, banner, side, enemy);
            }
        }
        // Raids run both ways after every banner has been handled.
        raids(server, data, w, a, b);
        raids(server, data, w, b, a);
    }

    /** A banner held long enough: a retake frees the chunk, a capture takes it if still allowed. */
    static void capture(MinecraftServer server, NationData data, War w, War.Banner banner, Nation side,
                        Nation enemy) {
        // The chunk is taken from the banner's position before the banner is removed.
        ChunkPos pos = new ChunkPos(BlockPos.of(banner.pos));
        // The banner comes down and its item goes back before the outcome is decided, so the item
        // returns even when the capture then fails.
        removeBanner(server, w, banner, true);
        // A retake frees the chunk only if another side still holds it; either way it returns
        // without the capture checks.
        if (banner.retake) {
            java.util.UUID holder = w.captured.get(pos.toLong());
            if (holder != null && !holder.equals(side.id)) {
                w.captured.remove(pos.toLong());
                w.addScore(side.id, Config.CAPTURE_POINTS.get());
                data.setDirty();
                WarService.tellBoth(server, side, enemy,
                        net.minecraft.network.chat.Component.literal("+" + Config.CAPTURE_POINTS.get() + " ")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)
                                .append(side.displayName())
                                .append(net.minecraft.network.chat.Component.literal(" took back its chunk ("
                                        + pos.x + ", " + pos.z + ") from ")
                                        .withStyle(net.minecraft.ChatFormatting.GOLD))
                                .append(enemy.displayName())
                                .append(net.minecraft.network.chat.Component.literal(".")
                                        .withStyle(net.minecraft.ChatFormatting.GOLD)));
                // The chime is played in the planter's level, where the retaken chunk lies.
                ServerLevel level = NationService.levelOf(server, side);
                if (level != null) {
                    level.playSound(null, BlockPos.of(banner.pos),
                            net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                            net.minecraft.sounds.SoundSource.PLAYERS, 2f, 1f);
                }
            }
            // The retake ends here whether or not anything was freed.
            return;
        }
        // The banner limit no longer matters once this banner is down.
        String blocker = captureBlocker(data, w, side, enemy, pos);
        // The capture rules are checked again because land and captures can change while the
        // banner stands; any failure other than the banner count cancels the capture.
        if (blocker != null && !blocker.startsWith("You already have")) {
            WarService.tellBoth(server, side, enemy,
                    net.minecraft.network.chat.Component.literal("The banner fell without taking the chunk: " + blocker)
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // The chunk is recorded as held by the capturing side's id and scores CAPTURE_POINTS now.
        w.captured.put(pos.toLong(), side.id);
        w.addScore(side.id, Config.CAPTURE_POINTS.get());
        data.setDirty();
        WarService.tellBoth(server, side, enemy,
                net.minecraft.network.chat.Component.literal("+" + Config.CAPTURE_POINTS.get() + " ")
                        .withStyle(net.minecraft.ChatFormatting.GOLD)
                        .append(side.displayName())
                        .append(net.minecraft.network.chat.Component.literal(" captured a chunk of ")
                                .withStyle(net.minecraft.ChatFormatting.GOLD))
                        .append(enemy.displayName())
                        .append(net.minecraft.network.chat.Component.literal(" (" + pos.x + ", " + pos.z
                                + "). Each captured chunk scores " + Config.HOLD_POINTS.get()
                                + " more when a window closes.")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)));
        ServerLevel level = NationService.levelOf(server, enemy);
        if (level != null) {
            level.playSound(null, BlockPos.of(banner.pos),
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 2f, 1f);
        }
    }

    /** How many members of the given nations are within radius and alive, plus, for
     * defenders, their guards and followers. */
    static int near(MinecraftServer server, NationData data, ServerLevel level, BlockPos pos, int radius,
                    List<Nation> sides, boolean defenders) {
        // Counts members of the given nations near the position; for defenders it also counts
        // their guard and follower citizens.
        int count = 0;
        // The box is the block grown by radius on every side, vertically too. Example: radius 16
        // spans 33 blocks each way.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos).inflate(radius);
        // Only players in this level are counted; spectators and dead players are skipped.
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive() || !box.contains(p.position())) {
                continue;
            }
            // A player is counted once even when listed in several of the nations.
            for (Nation nation : sides) {
                if (nation.members.containsKey(p.getUUID())) {
                    count++;
                    break;
                }
            }
        }
        // Citizen defenders: guards (the guard job) and followers.
        if (defenders) {
            // Only non-player living entities are scanned here, so players aren't counted twice;
            // attackers' citizens never count.
            for (LivingEntity alive : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !(e instanceof ServerPlayer))) {
                for (Nation n : sides) {
                    Citizen cz = n.roster.get(alive.getUUID());
                    if (cz != null && ("guard".equals(cz.job) || cz.follower)) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Draws a vertical column of particles in the side's colour argument above the banner for each
     * player within 256 blocks.
     */
    static void beam(ServerLevel level, BlockPos pos, int color) {
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, so 256 × 256 stands for 256 blocks.
            if (p.distanceToSqr(pos.getCenter()) > 256 * 256) {
                continue;
            }
            // Twelve END_ROD particles at 3-block steps starting 2 blocks up, each jittered by up
            // to 3 more. The top one can reach 2 + 33 + 3 = 38 blocks above the banner. The
            // overload taking a player sends the particles to that player only.
            for (int i = 0; i < 12; i++) {
                level.sendParticles(p, net.minecraft.core.particles.ParticleTypes.END_ROD, true,
                        pos.getX() + 0.5, pos.getY() + 2 + i * 3 + level.random.nextDouble() * 3,
                        pos.getZ() + 0.5, 1, 0.05, 0.3, 0.05, 0.01);
            }
        }
    }

    /** Vault raids: attackers near an unraided vault make progress while no defender is
     * near; a finished raid takes a share of the defender's treasury. */
    static void raids(MinecraftServer server, NationData data, War w, Nation attacker, Nation defender) {
        // Vaults stand in the defender's land, so its level is used; with no level there is no
        // raid.
        ServerLevel level = NationService.levelOf(server, defender);
        if (level == null) {
            return;
        }
        // Attackers are counted within RAID_RADIUS of a vault, defenders within BANNER_RADIUS.
        int vaultR = Config.RAID_RADIUS.get();
        int defR = Config.BANNER_RADIUS.get();
        for (long vault : defender.vaults) {
            // A vault raided this window is skipped until windowClosed clears the set.
            if (w.raided.contains(vault)) {
                continue;
            }
            BlockPos pos = BlockPos.of(vault);
            // An unloaded vault ends any raid on it instead of pausing it.
            if (!level.isLoaded(pos)) {
                w.raids.remove(vault);
                continue;
            }
            int att = near(server, data, level, pos, vaultR, sideNations(data, w, attacker.id), false);
            War.Raid raid = w.raids.get(vault);
            // With no attacker near, only this attacker's raid ends; a raid by another side is
            // left alone.
            if (att == 0) {
                if (raid != null && raid.side.equals(attacker.id)) {
                    w.raids.remove(vault); // attackers left: the raid stops
                }
                continue;
            }
            // The first side to reach an unraided vault owns the raid and both sides are warned.
            if (raid == null) {
                raid = new War.Raid();
                raid.vault = vault;
                raid.side = attacker.id;
                w.raids.put(vault, raid);
                WarService.tellBoth(server, attacker, defender,
                        net.minecraft.network.chat.Component.literal("⚠ ")
                                .withStyle(net.minecraft.ChatFormatting.RED)
                                .append(attacker.displayName())
                                .append(net.minecraft.network.chat.Component.literal(" is raiding a Treasury Vault of ")
                                        .withStyle(net.minecraft.ChatFormatting.GOLD))
                                .append(defender.displayName())
                                .append(net.minecraft.network.chat.Component.literal(" at "
                                        + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ".")
                                        .withStyle(net.minecraft.ChatFormatting.GOLD)));
            }
            // A vault already being raided by another side can't be raided by this one.
            if (!raid.side.equals(attacker.id)) {
                continue; // another side's raid
            }
            // Defenders near pause the raid and keep its progress.
            if (near(server, data, level, pos, defR, sideNations(data, w, defender.id), true) > 0) {
                raid.status = "paused: defenders near";
                continue;
            }
            // Same speed rule as banners, capped by BANNER_MAX_SPEED.
            int step = Math.min(att, Config.BANNER_MAX_SPEED.get());
            raid.progress += step;
            raid.status = step > 1 ? "raiding x" + step : "raiding";
            if (raid.progress >= Config.RAID_SECONDS.get()) {
                w.raids.remove(vault);
                w.raided.add(vault);
                // The take is floored to a whole amount. Example: treasury 1000 with share 0.25
                // takes 250 and moves it to the attacker.
                long take = (long) Math.floor(defender.treasury * Config.RAID_SHARE.get());
                defender.treasury -= take;
                attacker.treasury += take;
                // Logs are written only when something was taken; standing and points below apply
                // even to an empty treasury.
                if (take > 0) {
                    defender.addLog("War", -take, "Vault raided by " + attacker.name);
                    attacker.addLog("War", take, "Raided " + defender.name);
                }
                // Lowers standing between the two nations by STANDING_RAID_VAULT.
                data.addStanding(attacker.id, defender.id, -Config.STANDING_RAID_VAULT.get());
                w.addScore(attacker.id, Config.RAID_POINTS.get());
                data.setDirty();
                WarService.tellBoth(server, attacker, defender,
                        net.minecraft.network.chat.Component.literal("+" + Config.RAID_POINTS.get() + " ")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)
                                .append(attacker.displayName())
                                .append(net.minecraft.network.chat.Component.literal(" raided a vault and took "
                                        + NationService.fmt(take)
                                        + ". That vault is safe for the rest of this window.")
                                        .withStyle(net.minecraft.ChatFormatting.GOLD)));
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.CHEST_LOCKED,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2f, 0.8f);
            }
        }
    }

    /** Window closes: standing banners come down (items back), raids reset, and every
     * chunk still held scores for the side holding it. */
    static void windowClosed(MinecraftServer server, NationData data, War w, Nation a, Nation b) {
        // A copy is iterated because removeBanner mutates w.banners; each planter who is online
        // gets the item back.
        for (War.Banner banner : java.util.List.copyOf(w.banners)) {
            removeBanner(server, w, banner, true);
        }
        // Raids still in progress are dropped and their progress is lost.
        w.raids.clear();
        w.raided.clear(); // a new window is a new assault
        // Counts captured chunks held by a and by b; holders with other ids aren't counted.
        int ha = 0, hb = 0;
        for (java.util.UUID by : w.captured.values()) {
            if (by.equals(a.id)) {
                ha++;
            } else if (by.equals(b.id)) {
                hb++;
            }
        }
        // Example: 4 held chunks at HOLD_POINTS 2 add 8 to the holder.
        int per = Config.HOLD_POINTS.get();
        if (ha > 0) {
            w.addScore(a.id, ha * per);
        }
        if (hb > 0) {
            w.addScore(b.id, hb * per);
        }
        // The summary is sent only when some land is held.
        if (ha + hb > 0) {
            WarService.tellBoth(server, a, b,
                    net.minecraft.network.chat.Component.literal("Held land: ")
                            .withStyle(net.minecraft.ChatFormatting.GOLD)
                            .append(a.displayName())
                            .append(net.minecraft.network.chat.Component.literal(" +" + ha * per + ", ")
                                    .withStyle(net.minecraft.ChatFormatting.GOLD))
                            .append(b.displayName())
                            .append(net.minecraft.network.chat.Component.literal(" +" + hb * per + ".")
                                    .withStyle(net.minecraft.ChatFormatting.GOLD)));
        }
    }

    /** War over: banners come down, raids stop, war damage is restored. */
    static void ended(MinecraftServer server, War w) {
        // Banners come down first, handing items back, then raids stop.
        for (War.Banner banner : java.util.List.copyOf(w.banners)) {
            removeBanner(server, w, banner, true);
        }
        w.raids.clear();
        // War damage is restored after the banners are gone.
        WarDamage.restore(server, w);
    }

    // ---- markers: banners, raids and vaults ------------------------------

    /** Markers in the player's dimension for the nation's active wars: banners and raids
     * with their progress, and during a window its own vaults and the enemy vaults in range. */
    static net.minecraft.nbt.ListTag markers(MinecraftServer server, NationData data, ServerPlayer who, Nation inLand) {
        // Returns client marker tags for the given nation's active wars that lie in the viewer's
        // dimension.
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        String dim = who.level().dimension().location().toString();
        int seenR = Config.VAULT_SEEN_RANGE.get();
        // Every marker is worked out from this nation's point of view.
        Nation nation = inLand;
        for (War w : data.warsFor(nation.id)) {
            if (w.state != War.State.ACTIVE) {
                continue;
            }
            // us and them are the lead nations of the two sides, so an ally sees its leader's
            // banners as its own.
            Nation us = data.byId(w.sideOf(nation.id));
            Nation them = us == null ? null : data.byId(w.other(us.id));
            if (them == null) {
                continue;
            }
            for (War.Banner b : w.banners) {
                boolean mine = b.side.equals(us.id);
                // A retake stands on the planter's own land; a capture on the enemy's.
                Nation host = b.retake ? (mine ? us : them) : (mine ? them : us);
                if (!host.dimension.equals(dim)) {
                    continue;
                }
                // Progress is the fraction of BANNER_SECONDS held. Example: 150 of 300 gives 0.5.
                // Green marks our banners, red the enemy's.
                out.add(marker(BlockPos.of(b.pos),
                        (mine ? "Our banner" : "Enemy banner") + (b.retake ? " (retaking)" : ""),
                        mine ? 0x7CF27C : 0xFF6B6B, (float) b.progress
                                / Config.BANNER_SECONDS.get(), b.status, true));
            }
            // A raid targets the defender's vault, so its dimension is the other side's when the
            // raid is ours.
            for (War.Raid r : w.raids.values()) {
                boolean mine = r.side.equals(us.id);
                if (!(mine ? them : us).dimension.equals(dim)) {
                    continue;
                }
                out.add(marker(BlockPos.of(r.vault),
                        mine ? "Our raid" : "Vault under attack",
                        mine ? 0x7CF27C : 0xFF6B6B, (float) r.progress
                                / Config.RAID_SECONDS.get(), r.status, true));
            }
            // Vaults are shown only during a window.
            if (!w.inWindow) {
                continue;
            }
            if (us.dimension.equals(dim)) {
                // Our vaults under an active raid already have a raid marker; finished, raided
                // ones still show as plain vaults.
                for (long vault : us.vaults) {
                    if (!w.raids.containsKey(vault)) { // raided ones are marked above
                        out.add(marker(BlockPos.of(vault), "Our vault", 0xFFCE6E, -1f, "", false));
                    }
                }
            }
            if (them.dimension.equals(dim)) {
                for (long vault : them.vaults) {
                    if (w.raids.containsKey(vault)) {
                        continue;
                    }
                    // Enemy vaults only show within the seen range.
                    BlockPos at = BlockPos.of(vault);
                    // Squared distances again. Example: seenR 64 shows enemy vaults within 64
                    // blocks.
                    if (who.distanceToSqr(at.getCenter()) <= (double) seenR * seenR) {
                        out.add(marker(at, w.raided.contains(vault)
                                ? "Enemy vault (raided)" : "Enemy vault", 0xFF9A3C, -1f, "", false));
                    }
                }
            }
        }
        return out;
    }

    /** Captured chunks of the nation's wars within 6 chunks of the player, whose land
     * lies in the player's dimension, coloured by the nation holding them. */
    static net.minecraft.nbt.ListTag capturedNear(NationData data, ServerPlayer who, Nation hasEye) {
        // Unlike markers(), this covers every war of the nation, whatever its state.
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        net.minecraft.world.level.ChunkPos at = who.chunkPosition();
        String dim = who.level().dimension().location().toString();
        for (War w : data.warsFor(hasEye.id)) {
            java.util.UUID us = w.sideOf(hasEye.id);
            for (java.util.Map.Entry<Long, java.util.UUID> e : w.captured.entrySet()) {
                net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(e.getKey());
                // Only chunks within 6 chunks on each axis, a 13×13 square around the player, are
                // sent.
                if (Math.abs(pos.x - at.x) > 6 || Math.abs(pos.z - at.z) > 6) {
                    continue;
                }
                Nation taker = data.byId(e.getValue());
                // The chunk belongs to the side opposite its holder, so its dimension decides
                // whether it shows.
                Nation lost = data.byId(w.other(e.getValue())); // whose land it is
                if (taker == null || lost == null || !lost.dimension.equals(dim)) {
                    continue;
                }
                net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
                c.putInt("x", pos.x);
                c.putInt("z", pos.z);
                c.putInt("color", taker.color);
                // ours is true when the holder is the viewer's own side.
                c.putBoolean("ours", taker.id.equals(us));
                c.putString("by", taker.name);
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Builds one marker tag; a progress of -1 is what markers() passes for vaults, which have no
     * progress.
     */
    static net.minecraft.nbt.CompoundTag marker(BlockPos pos, String label, int color, float progress,
                                                String status, boolean full) {
        net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
        c.putInt("x", pos.getX());
        c.putInt("y", pos.getY());
        c.putInt("z", pos.getZ());
        c.putString("label", label);
        c.putInt("color", color);
        c.putFloat("progress", progress);
        c.putString("status", status);
        c.putBoolean("glow", full);
        // Labels with lowercase "banner", such as "Our banner", get height 2; raids and vaults get
        // 1.
        c.putInt("h", label.contains("banner") ? 2 : 1);
        return c;
    }

    // =====================================================================
    // War terms: chunks captured in the war change owner.
    // =====================================================================

    /** Moves up to {@code max} chunks {@code host} captured from {@code from} into its own
     * land, with the assets standing on them. Returns the count moved. */
    static int keepLand(MinecraftServer server, NationData data, War w, Nation host, Nation from, int max) {
        // Collects chunks held by host in this war that from still owns, stopping at max. The
        // order follows the map's iteration; max 0 or less moves nothing.
        List<Long> chunks = new ArrayList<>();
        for (Map.Entry<Long, java.util.UUID> e : w.captured.entrySet()) {
            if (e.getValue().equals(host.id) && from.chunks.contains(e.getKey()) && chunks.size() < max) {
                chunks.add(e.getKey());
            }
        }
        // Assets move while from still owns the chunk; then ownership and the mirror claim change,
        // the unclaim before the claim.
        for (long key : chunks) {
            net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(key);
            moveAssets(from, host, pos);
            data.removeChunk(from, pos);
            TensuraNations.mirror.unclaim(server, from, pos);
            data.addChunk(host, pos);
            TensuraNations.mirror.claim(server, host, pos);
        }
        // Marks the data changed even when no chunk moved.
        data.setDirty();
        return chunks.size();
    }

    /** A chunk changing hands: stations, guard posts and teleport circles in it move to the
     * new owner; other circles, vaults, lecterns, boards, war tables, home beds and citizen
     * work places there are dropped. */
    static void moveAssets(Nation from, Nation to, net.minecraft.world.level.ChunkPos chunk) {
        // Block coordinates shifted right by 4 give chunk coordinates; the arithmetic shift
        // handles negatives, so x = -1 falls in chunk -1.
        java.util.function.LongPredicate in = key -> {
            BlockPos at = BlockPos.of(key);
            return at.getX() >> 4 == chunk.x && at.getZ() >> 4 == chunk.z;
        };
        // Stations move with their values through the iterator, so removal during the loop is
        // allowed.
        for (var it = from.stations.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            if (in.test(e.getKey())) {
                to.stations.put(e.getKey(), e.getValue());
                it.remove();
            }
        }
        // toLongArray takes a snapshot, so posts can be removed while it loops.
        for (long key : from.guardPosts.toLongArray()) {
            if (in.test(key)) {
                from.guardPosts.remove(key);
                to.guardPosts.add(key);
                // A post's level moves with it when one is set.
                Integer guardLevel = from.guardLevels.remove(key);
                if (guardLevel != null) {
                    to.guardLevels.put(key, guardLevel);
                }
            }
        }
        // Teleport circles move to the new owner; all other circles in the chunk are dropped.
        for (var it = from.circles.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            if (in.test(e.getKey())) {
                if (e.getValue().kind.equals("teleport")) {
                    to.circles.put(e.getKey(), e.getValue());
                }
                it.remove();
            }
        }
        // Citizens who worked in the chunk lose their job; a workAt of 0 means no workplace.
        for (Citizen cz : from.roster.values()) {
            if (cz.workAt != 0 && in.test(cz.workAt)) {
                cz.job = null;
                cz.workAt = 0;
            }
        }
        // The cast picks the primitive long removeIf, so entries are tested without boxing.
        from.vaults.removeIf((it.unimi.dsi.fastutil.longs.LongPredicate) in::test);
        from.lecterns.removeIf((it.unimi.dsi.fastutil.longs.LongPredicate) in::test);
        from.boards.removeIf((it.unimi.dsi.fastutil.longs.LongPredicate) in::test);
        from.warTables.removeIf((it.unimi.dsi.fastutil.longs.LongPredicate) in::test);
        // Home beds are keyed by position, so beds in the chunk are dropped from the map.
        from.homeBeds.keySet().removeIf(in::test);
    }
}
