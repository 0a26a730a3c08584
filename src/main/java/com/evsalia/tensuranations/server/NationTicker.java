package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.Rank;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Scheduled nation work on the server: member refresh, inactivity, upkeep, daily tax and level checks. */
public final class NationTicker {
    private NationTicker() {}
    public static final long DAY = 24L * 60 * 60 * 1000;  // one day in milliseconds

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            int tick = server.getTickCount();
            // At 20 ticks a second, 100 ticks is 5 seconds and 1200 ticks is one minute.
            if (tick % 100 == 0) refreshMembers(server);   // EP + awakened of online members, every 5 seconds
            if (tick % 1200 != 0) return;                  // the rest runs once a minute
            // Iterates over a copy, so changes that minute() makes to the nation data cannot
            // disturb this loop.
            for (Nation nation : new ArrayList<>(NationData.get(server).all())) {
                // Failures are caught per nation: one nation's error is logged, and the other
                // nations still get their minute.
                try {
                    minute(server, nation);
                } catch (Exception e) {
                    TensuraNations.LOG.warn("[Tensura Nations] Timer failed for {}: {}", nation.name, e.toString());
                }
            }
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            Nation nation = NationData.get(player.getServer()).of(player.getUUID());
            if (nation == null) return;
            // The visit is recorded before anything else, so the checks below see this player as
            // present.
            seen(nation, player);
            // The Ruler is back: the acting Ruler steps down.
            if (player.getUUID().equals(nation.ruler()) && nation.actingRuler != null) {
                nation.actingRuler = null;
                NationService.tellMembers(player.getServer(), nation, Component.literal(player.getGameProfile().getName() + " is back and leads the nation again.").withStyle(ChatFormatting.GOLD));
            }
            // A member checking in wakes a dormant nation and restarts its upkeep timer.
            if (nation.dormant) {
                nation.dormant = false;
                // The first charge after waking comes a full day after this login, not straight
                // away.
                nation.upkeepDueAt = System.currentTimeMillis() + DAY;
                NationService.tellMembers(player.getServer(), nation, NationService.ok(nation.name + " is awake again."));
            }
            // Tax can be charged the moment a member logs in, and is not left to wait for the next
            // minute pass.
            collectTax(player.getServer(), nation, player);
            NationData.get(player.getServer()).setDirty();
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            Nation nation = NationData.get(player.getServer()).of(player.getUUID());
            if (nation != null) seen(nation, player);
        });
    }

    /** Record when a member was last around, and their EP and awakened status.
     *  The EP comes from Tensura's own storages; any failure reading it is ignored. */
    static void seen(Nation nation, ServerPlayer player) {
        // The time is stored before the EP read, so it is kept even if that read fails.
        nation.lastSeen.put(player.getUUID(), System.currentTimeMillis());
        // This catches Throwable rather than Exception, so errors such as a missing class are
        // swallowed too.
        try {
            io.github.manasmods.tensura.storage.ep.IExistence ep =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
            if (ep != null) {
                nation.memberEp.put(player.getUUID(), ep.getEP());
                nation.memberAwakened.put(player.getUUID(), ep.isTrueDemonLord() || ep.isTrueHero());
            }
        } catch (Throwable ignored) {}
    }

    /** A pass over everyone online, asked even when no one just logged in. */
    static void refreshMembers(MinecraftServer server) {
        NationData data = NationData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Nation nation = data.of(player.getUUID());
            if (nation != null) seen(nation, player);
        }
    }

    /** One minute of a nation's life. */
    static void minute(MinecraftServer server, Nation nation) {
        long now = System.currentTimeMillis();
        NationData data = NationData.get(server);
        inactivity(server, nation, now);   // first: it can release land, which the things below charge for
        upkeep(server, nation, now);
        for (var it = nation.members.keySet().iterator(); it.hasNext(); ) {
            ServerPlayer online = server.getPlayerList().getPlayer(it.next());
            if (online != null) collectTax(server, nation, online);   // daily tax, charged as members are around
        }
        checkLevel(server, nation);
        data.setDirty();
    }

    /** How long a member has been away; 0 if they're around right now. */
    static long away(Nation nation, java.util.UUID id, MinecraftServer server, long now) {
        // An online member is always 0, whatever their stored last-seen time says.
        if (server.getPlayerList().getPlayer(id) != null) return 0;
        // A member with no recorded visit counts as away for 0 ms, so they are treated as just
        // seen.
        return now - nation.lastSeen.getOrDefault(id, now);
    }

    /** Two rules, both driven by how long people have been away:
     *  - the Ruler gone a while makes the co-Ruler the acting Ruler, and gone longer makes them the Ruler;
     *  - nobody around long enough puts the whole nation to sleep, and longer still lets go of the outer land. */
    static void inactivity(MinecraftServer server, Nation nation, long now) {
        java.util.UUID ruler = nation.ruler();
        java.util.UUID coRuler = nation.coRuler();
        if (ruler != null && coRuler != null) {
            long gone = away(nation, ruler, server, now);
            // Replacement is checked before the acting-Ruler rule, so a Ruler gone long enough
            // skips straight to the swap.
            if (gone >= Config.REPLACE_RULER_DAYS.get() * DAY
                    && away(nation, coRuler, server, now) < Config.REPLACE_RULER_DAYS.get() * DAY) {
                // Gone too long. Hand the throne over properly, not just powers.
                nation.members.put(coRuler, Rank.RULER);
                nation.members.put(ruler, Rank.CO_RULER);
                nation.actingRuler = null;
                NationService.tellMembers(server, nation, Component.literal(nation.nameOf(ruler)
                        + " has been away for " + Config.REPLACE_RULER_DAYS.get() + " days. " + nation.nameOf(coRuler)
                        + " is now the Ruler.").withStyle(ChatFormatting.GOLD));
            } else if (gone >= Config.ACTING_RULER_DAYS.get() * DAY && !coRuler.equals(nation.actingRuler)) {
                nation.actingRuler = coRuler;
                NationService.tellMembers(server, nation, Component.literal(nation.nameOf(coRuler)
                        + " acts as Ruler while " + nation.nameOf(ruler) + " is away.").withStyle(ChatFormatting.GOLD));
            }
        }

        // freshest is the shortest absence among all members; a single online member makes it 0.
        long freshest = Long.MAX_VALUE;
        for (java.util.UUID id : nation.members.keySet()) freshest = Math.min(freshest, away(nation, id, server, now));
        // A nation with no members would leave MAX_VALUE; resetting to 0 keeps it from being
        // treated as dormant or released.
        if (freshest == Long.MAX_VALUE) freshest = 0;
        // Recomputed every minute in both directions, so a returning member clears it. For
        // example, with DORMANT_DAYS 7, a newest visit 8 days ago sets dormant.
        nation.dormant = freshest >= Config.DORMANT_DAYS.get() * DAY;

        // Nobody has been around long enough: release all land outside the free center.
        if (freshest >= Config.RELEASE_DAYS.get() * DAY) {
            int keep = Config.FREE_RADIUS.get();
            // Iterates a copied array, because removeChunk changes nation.chunks during the loop.
            for (long packed : nation.chunks.toLongArray()) {
                ChunkPos cp = new ChunkPos(packed);
                if (nation.isFreeChunk(cp, keep)) continue;
                com.evsalia.tensuranations.server.VaultService.forgetVaultsIn(nation, cp);
                // Lecterns are stored as packed block positions; any lectern inside this chunk is
                // dropped.
                nation.lecterns.removeIf((LongPredicate) q -> new ChunkPos(net.minecraft.core.BlockPos.of(q)).equals(cp));
                NationData.get(server).removeChunk(nation, cp);
                com.evsalia.tensuranations.TensuraNations.mirror.unclaim(server, nation, cp);
            }
        }
    }

    /** Charges the treasury once a day for the land a nation holds and its built stations. If the treasury
     *  can't cover it for enough days in a row, the newest outer chunks are released. */
    static void upkeep(MinecraftServer server, Nation nation, long now) {
        // Nothing to charge with a zero rate and no station fees; a dormant nation isn't charged either.
        if (nation.dormant || (Config.LAND_UPKEEP_PERCENT.get() <= 0 && stationUpkeep(nation) <= 0)) {
            // The due time is pushed forward every minute, so no backlog builds up while nothing
            // is charged.
            nation.upkeepDueAt = now + DAY;   // keep the clock running so enabling a rate later bills from that day
            return;
        }
        // This is checked after the block above, so an NPC nation's due time is left as it is.
        if (nation.npc) return;   // NPC nations pay no upkeep
        // A due time of 0 means not yet set; the first bill then comes one day later.
        if (nation.upkeepDueAt == 0) nation.upkeepDueAt = now + DAY;
        if (now < nation.upkeepDueAt) return;
        // For example, if a bill was due at time T and the check runs at T+3 days, the next due
        // time is T+3 days+1 minute, then T+4 days+1 minute. The other missed days are not billed.
        nation.upkeepDueAt = Math.max(nation.upkeepDueAt + DAY, now + 60_000);  // never due again sooner than a minute from now
        long cost = upkeepOf(nation);
        // A zero cost leaves upkeepMissedDays as it was.
        if (cost <= 0) return;

        if (nation.treasury >= cost) {
            nation.treasury -= cost;
            nation.upkeepMissedDays = 0;
            nation.addLog("Upkeep", -cost, nation.boughtChunks(Config.FREE_RADIUS.get()) + " chunks, "
                    + nation.stations.values().stream().filter(s -> s.built).count() + " stations");
            return;
        }

        // The counter resets only on a full payment, so each further missed day past the grace
        // period releases another chunk.
        nation.upkeepMissedDays++;
        if (nation.upkeepMissedDays >= Config.UPKEEP_GRACE_DAYS.get()) {
            ChunkPos released = releaseNewest(server, nation);
            NationService.tellMembers(server, nation, NationService.err("The treasury couldn't pay upkeep for "
                    + nation.upkeepMissedDays + " days"
                    + (released == null ? "." : ", so the chunk at " + released.x + ", " + released.z + " was released.")));
            // one chunk is released per missed upkeep until it is affordable again
        } else {
            NationService.tellMembers(server, nation, NationService.err("The treasury couldn't pay today's upkeep of "
                    + TensuraNations.money.format(cost) + ". After " + Config.UPKEEP_GRACE_DAYS.get()
                    + " missed days, land starts being released."));
        }
    }

    /** Daily upkeep: the land formula plus built stations' flat fees, scaled by the current season. */
    public static long upkeepOf(Nation nation) {
        long base = landUpkeep(nation) + stationUpkeep(nation);
        // Example: a base of 450 with a season multiplier of 1.1 gives 495.
        return Math.round(base * SeasonService.mult("upkeep"));
    }

    /** The land part of upkeep: owned land beyond what you rent, over the free center, at the growing price ladder,
     *  scaled by {@code landUpkeepPercent}. */
    public static long landUpkeep(Nation nation) {
        // Rented-in chunks are subtracted from bought chunks, and the result is floored at 0.
        int owned = Math.max(0, nation.boughtChunks(Config.FREE_RADIUS.get()) - nation.rentedIn);
        double price = 0;
        // Each chunk costs more than the one before. For example, 3 chunks at BASE_PRICE 100 and
        // PRICE_GROWTH 0.5 give 100+150+200 = 450; at 10 percent that is 45.
        for (int i = 0; i < owned; i++) price += Config.BASE_PRICE.get() * (1.0 + i * Config.PRICE_GROWTH.get());
        return Math.round(price * Config.LAND_UPKEEP_PERCENT.get() / 100.0);
    }

    /** The station part of upkeep: each built station's flat daily fee by tier. */
    public static long stationUpkeep(Nation nation) {
        long total = 0;
        for (Nation.Station st : nation.stations.values()) {
            if (!st.built) continue;
            // Level 3 and above use the tier-3 fee, level 2 uses tier 2, and anything lower uses
            // tier 1.
            total += st.level >= 3 ? Config.STATION_UPKEEP_3.get()
                    : st.level == 2 ? Config.STATION_UPKEEP_2.get() : Config.STATION_UPKEEP_1.get();
        }
        return total;
    }

    /** Release the newest bought chunk so upkeep can be paid again. Never a free center chunk, a leased one, one
     *  holding a vault or lectern, or one that would split the nation. Returns the released chunk, or null if there was none. */
    static ChunkPos releaseNewest(MinecraftServer server, Nation nation) {
        // walk from the end of the list, newest first
        for (var it = new LongArrayList(nation.chunks).listIterator(nation.chunks.size()); it.hasPrevious(); ) {
            ChunkPos cp = new ChunkPos(it.previous());
            if (nation.isFreeChunk(cp, Config.FREE_RADIUS.get())) continue;   // never release the center
            if (NationData.get(server).leaseOf(cp.toLong()) != null) continue;  // leased chunks stay
            if (!NationService.staysConnected(nation, cp)) continue;          // never split the nation in two
            if (VaultService.hasVaultIn(nation, cp)) continue;                // don't take a chunk with a vault in it
            if (LecternService.hasLecternIn(nation, cp)) continue;

            // Only one chunk is released per call, even if upkeep is still unaffordable.
            NationData.get(server).removeChunk(nation, cp);
            com.evsalia.tensuranations.TensuraNations.mirror.unclaim(server, nation, cp);
            return cp;
        }
        return null;
    }

    // ---- Daily tax ----

    /** Charge a member their nation's daily tax, at most once per day and only while they're online. Called on
     *  login and each minute for online members. */
    static void collectTax(MinecraftServer server, Nation nation, ServerPlayer player) {
        if (nation.dailyTax <= 0) return;
        long now = System.currentTimeMillis();
        // A member never taxed before defaults to 0, so they are charged on their first chance.
        if (now - nation.lastTaxed.getOrDefault(player.getUUID(), 0L) < DAY) return;
        // The time is stored before the payment attempt, so a failed payment also waits a full day
        // instead of retrying every minute.
        nation.lastTaxed.put(player.getUUID(), now);

        if (TensuraNations.money.take(player, nation.dailyTax)) {
            // The treasury is credited only when the money was actually taken from the player.
            nation.treasury += nation.dailyTax;
            nation.addLog(player.getGameProfile().getName(), nation.dailyTax, "Daily tax");
            player.sendSystemMessage(NationService.info("Paid " + TensuraNations.money.format(nation.dailyTax)
                    + " in daily tax to " + nation.name + "."));
        } else {
            player.sendSystemMessage(NationService.err("You couldn't pay today's tax of "
                    + TensuraNations.money.format(nation.dailyTax) + " to " + nation.name + "."));
        }
    }

    // ---- Level requirements ----

    /** How a nation measures up on a named stat. */
    public static double stat(Nation nation, String name) {
        return switch (name) {
            case "citizens" -> nation.citizens;
            case "players" -> nation.members.size();
            case "total_ep" -> nation.totalEp();
            case "citizen_ep" -> nation.maxCitizenEp;
            case "treasury" -> nation.treasury;
            case "chunks" -> nation.chunks.size();
            case "expeditions" -> nation.expeditionsDone;
            case "wars_won" -> nation.warsWon;
            case "tier2_missions" -> nation.tier2Missions;
            // An unknown stat reads as 0, so a positive requirement on it is never met.
            default -> 0;
        };
    }

    /** True if a nation currently meets every requirement of a needs block (and of any nested branch). */
    public static boolean meets(Nation nation, Levels.Needs needs) {
        for (var entry : needs.values().entrySet()) {
            if (stat(nation, entry.getKey()) < entry.getValue()) return false;
        }
        if (needs.awakened() && !nation.hasAwakened()) return false;
        // An empty anyOf adds no condition; otherwise at least one option must be fully met, and
        // each option is checked recursively.
        if (!needs.anyOf().isEmpty()) {
            boolean oneMet = false;
            for (Levels.Needs option : needs.anyOf()) if (meets(nation, option)) { oneMet = true; break; }
            return oneMet;
        }
        return true;
    }

    /** Tells the members (once per level) when a nation could level up. */
    public static void checkLevel(MinecraftServer server, Nation nation) {
        Levels.Level next = Levels.next(nation);
        if (next == null || !meets(nation, next.needs())) return;
        // Stored per level, so members are told once; after evolving, the level differs and the
        // next level's notice fires again.
        if (nation.readyNotified == nation.level) return;
        nation.readyNotified = nation.level;
        NationService.tellMembers(server, nation, Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
                .append(nation.displayName())
                .append(Component.literal(" is ready to become a " + next.name() + "! "
                        + "The Ruler or Co-Ruler can evolve it at the Nation Core.").withStyle(ChatFormatting.GOLD)));
    }

    /** True if the nation has a next level and meets its needs. */
    public static boolean canEvolve(Nation nation) {
        Levels.Level next = Levels.next(nation);
        return next != null && meets(nation, next.needs());
    }

    /** True if the player is within 8 blocks of the nation's core, in its dimension, and the core isn't sealed out. */
    public static boolean atCore(ServerPlayer player, Nation nation) {
        if (nation.sealOut) return false;
        // The dimension is compared as its resource location string.
        if (!player.level().dimension().location().toString().equals(nation.dimension)) return false;
        // Squared distance against 64 gives a sphere of 8 blocks around the core.
        return player.blockPosition().distSqr(nation.core) <= 8.0 * 8.0;
    }

    /** Evolves the nation — the Ceremony. Leaders only, and they have to be at the core. */
    public static int evolve(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());
        if (nation == null) {
            NationService.say(player, NationService.err("You're not in a nation."));
            return 0;
        }
        if (!nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only the Ruler or Co-Ruler can evolve the nation."));
            return 0;
        }
        // The Ceremony is performed at the Nation Core — you can't evolve from anywhere else.
        if (!atCore(player, nation)) {
            NationService.say(player, NationService.err("Stand at the Nation Core to evolve your nation."));
            return 0;
        }
        // The current level is read before the increment below, so the client sees both the old
        // and the new level.
        Levels.Level fromLevel = Levels.get(nation.level);
        Levels.Level toLevel = Levels.next(nation);
        if (toLevel == null) {
            NationService.say(player, NationService.err("Your nation is already at its highest level."));
            return 0;
        }
        if (!meets(nation, toLevel.needs())) {
            NationService.say(player, NationService.err("Your nation doesn't meet everything a "
                    + toLevel.name() + " needs yet."));
            return 0;
        }
        // The level rises before levelUp runs, so the messages it sends already reflect the new
        // level.
        nation.level++;
        data.setDirty();
        levelUp(server, nation, toLevel);
        // The ceremony itself: a sound and a rush of light at the core.
        net.minecraft.server.level.ServerLevel coreLevel = NationService.levelOf(server, nation);
        if (coreLevel != null) {
            coreLevel.playSound(null, nation.core, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.5f, 0.8f);
            coreLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    nation.core.getX() + 0.5, nation.core.getY() + 1.2, nation.core.getZ() + 0.5,
                    80, 0.6, 1.2, 0.6, 0.08);
        }

        // Tell the evolving player's client the old and new level and what the new level unlocks.
        net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
        out.putString("kind", "evolve");
        out.putString("nation", nation.name);
        out.putInt("color", nation.color);
        // An empty name is sent when there is no current level entry.
        out.putString("from", fromLevel == null ? "" : fromLevel.name());
        out.putString("to", toLevel.name());
        out.putBoolean("announce", toLevel.announce());
        net.minecraft.nbt.ListTag unlocks = new net.minecraft.nbt.ListTag();
        java.util.function.Consumer<String> add = u -> unlocks.add(net.minecraft.nbt.StringTag.valueOf(u));
        // The chunk cap is always listed; the other unlocks only appear when they grow or become
        // newly allowed.
        add.accept("Land for " + toLevel.chunkCap() + " chunks");
        if (toLevel.vaults() > (fromLevel == null ? 0 : fromLevel.vaults()))
            add.accept(toLevel.vaults() + " Treasury Vaults");
        if (toLevel.lecterns() > (fromLevel == null ? 0 : fromLevel.lecterns()))
            add.accept(toLevel.lecterns() + " Command Lecterns");
        if (toLevel.maxExpeditions() > (fromLevel == null ? 0 : fromLevel.maxExpeditions()))
            add.accept(toLevel.maxExpeditions() + " expeditions at once");
        if (toLevel.missionTier() > (fromLevel == null ? 0 : fromLevel.missionTier()))
            add.accept("Tier " + toLevel.missionTier() + " missions");
        if (toLevel.glyphs() > (fromLevel == null ? 0 : fromLevel.glyphs()))
            add.accept(toLevel.glyphs() + " teleport glyphs");
        if (toLevel.canDeclareWar() && !(fromLevel != null && fromLevel.canDeclareWar()))
            add.accept("War declarations");
        if (toLevel.canAlly() && !(fromLevel != null && fromLevel.canAlly()))
            add.accept("Alliances");
        for (String perk : toLevel.perks()) add.accept("Perk: " + perk.replace('_', ' '));
        out.put("unlocks", unlocks);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.evsalia.tensuranations.net.NationNet.Sync(out));
        return 1;
    }

    static void levelUp(MinecraftServer server, Nation nation, Levels.Level level) {
        NationService.tellMembers(server, nation, Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
                .append(nation.displayName())
                .append(Component.literal(" is now a " + level.name() + "! "
                        + "Land cap: " + level.chunkCap() + " chunks.").withStyle(ChatFormatting.GOLD)));
        for (java.util.UUID id : nation.members.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) {
                online.serverLevel().playSound(null, online.blockPosition(),
                        net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
            }
        }
        if (level.announce() && Config.ANNOUNCE_LEVELS.get()) {
            MutableComponent line = Component.literal("<<Voice of the World>> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal("Confirmed. ").withStyle(ChatFormatting.WHITE))
                    .append(nation.displayName())
                    .append(Component.literal(" has risen to " + level.name() + ".").withStyle(ChatFormatting.WHITE));
            // false sends the message to chat, not to the action bar.
            server.getPlayerList().broadcastSystemMessage(line, false);
        }
    }

    // ---- Progress display ----

    /** One line per requirement, marked met or not. Nested branches show their sub-lines indented. */
    public static java.util.List<Component> describe(Nation nation, Levels.Needs needs, String indent) {
        java.util.List<Component> out = new java.util.ArrayList<>();
        for (var entry : needs.values().entrySet()) {
            double have = stat(nation, entry.getKey());
            double want = entry.getValue();
            boolean met = have >= want;
            out.add(line(indent, met, label(entry.getKey()) + ": " + show(entry.getKey(), have) + " / " + show(entry.getKey(), want)));
        }
        if (needs.awakened()) out.add(line(indent, nation.hasAwakened(), "A true demon lord or true hero in the nation"));
        if (!needs.anyOf().isEmpty()) {
            out.add(Component.literal(indent + "One of:").withStyle(ChatFormatting.GRAY));
            for (Levels.Needs option : needs.anyOf()) out.addAll(describe(nation, option, indent + "  "));
        }
        return out;
    }

    static Component line(String indent, boolean met, String text) {
        return Component.literal(indent + (met ? "✔ " : "✖ ")).withStyle(met ? ChatFormatting.GREEN : ChatFormatting.RED)
                .append(Component.literal(text).withStyle(met ? ChatFormatting.GRAY : ChatFormatting.WHITE));
    }

    static String label(String key) {
        return switch (key) {
            case "citizens" -> "Citizens";
            case "players" -> "Players";
            case "total_ep" -> "Total EP";
            case "citizen_ep" -> "Strongest citizen's EP";
            case "treasury" -> "Treasury";
            case "chunks" -> "Land";
            case "expeditions" -> "Expeditions finished";
            case "wars_won" -> "Wars won";
            case "tier2_missions" -> "Tier 2 missions finished";
            default -> key;
        };
    }

    static String show(String key, double value) {
        // The treasury is shown as money; every other stat as a whole number with grouping separators.
        if (key.equals("treasury")) return TensuraNations.money.format((long) value);
        // The cast truncates toward zero; grouping separators follow the default locale.
        return String.format("%,d", (long) value);
    }
}
