/*
 * Runs nation-to-nation land deals on the server. A ruler proposes buying chunks of another
 * nation's land, the two sides trade counter-prices until one accepts, and then coins, claims and
 * chunk ownership change hands. Rulers can also list single chunks for rent; renting moves the
 * chunk to the renter until the lease ends. The shared NationData holds all offers, listings,
 * leases and nations, and changes are marked with setDirty. A periodic tick pauses leases during a
 * war between the two parties, warns renters and ends expired leases through finish, which packs
 * the renter's buildings and stored items into a Lease Crate near their core before the chunk goes
 * back.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.WarTableBlock;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Lands;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.StationStorage;
import com.evsalia.tensuranations.data.War;
import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Nation-to-nation land deals: bought chunks, rented chunks and the crate for the things that
 * can't stay behind when a lease ends.
 *
 * <p>Rules:
 * bought land only moves in peacetime, joins up, and never cuts the seller in two;
 * buildings never transfer, they pack into the Lease Crate;
 * a war between owner and renter pauses a lease; the renter is warned in its last day.
 */
public final class LandService {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). Used for lease length, the last-day warning
     * and nothing else.
     */
    private static final long DAY = 86_400_000L;

    private LandService() {
    }

    /**
     * Hooks the lease clock onto the server's post-tick event; call once during setup so leases
     * advance at all.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post post) -> {
            // Runs once every 400 ticks.
            if (post.getServer().getTickCount() % 400 != 77) {
                return;
            }
            // An exception from tick is logged and swallowed, so one bad lease can't stop the
            // server loop; the next run simply tries again.
            try {
                tick(post.getServer());
            } catch (Exception exception) {
                TensuraNations.LOG.warn("[Tensura Nations] Land tick failed: {}", exception.toString());
            }
        });
    }

    // ---- shared gates -------------------------------------------------------

    static Nation leader(ServerPlayer player) {
        Nation nation = NationData.get(player.getServer()).of(player.getUUID());
        if (nation == null) {
            NationService.say(player, NationService.err("You're not in a nation."));
            return null;
        }
        if (!nation.powerOf(player.getUUID()).canLead()) {
            NationService.say(player, NationService.err("Only the Ruler or Co-Ruler can make land deals."));
            return null;
        }
        // No message is sent here; the atHome check is left to report its own reason, if it
        // reports one.
        if (!NationService.atHome(player)) {
            return null;
        }
        return nation;
    }

    /**
     * A malformed UUID string gives null rather than an exception, so text sent from the client
     * can't crash the handler.
     */
    static Nation byId(NationData data, String raw) {
        try {
            return data.byId(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static boolean atWar(NationData data, Nation nation) {
        return WarService.atWarNow(data, nation);
    }

    /** True when the chunk lies within the protected radius around the core. */
    static boolean coreSafe(Nation nation, long chunk) {
        // The protected zone is a square, not a circle. With radius 2 and the core at chunk (0,
        // 0), chunk (2, -2) is inside and (3, 0) is outside.
        ChunkPos chunkPos = new ChunkPos(chunk);
        ChunkPos core = nation.coreChunk();
        int radius = Config.CORE_SAFE_RADIUS.get();
        return Math.abs(chunkPos.x - core.x) <= radius && Math.abs(chunkPos.z - core.z) <= radius;
    }

    /** Names the first of the nation's buildings in this chunk, or null when there is none. */
    static String blocksIn(Nation nation, long chunk) {
        // Shifting block coordinates right by 4 gives floor division by 16, so negative positions
        // map correctly; block x = -1 is in chunk x = -1, not 0.
        java.util.function.LongPredicate inChunk = key -> {
            BlockPos pos = BlockPos.of(key);
            return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4) == chunk;
        };
        // Categories are checked in a fixed order and the first hit wins, so a chunk holding both
        // a vault and a workstation reports only the vault.
        for (long pos : nation.vaults) {
            if (inChunk.test(pos)) return "a Treasury Vault";
        }
        for (long pos : nation.lecterns) {
            if (inChunk.test(pos)) return "a Command Lectern";
        }
        for (long pos : nation.stations.keySet()) {
            if (inChunk.test(pos)) return "a workstation";
        }
        for (long pos : nation.guardPosts) {
            if (inChunk.test(pos)) return "a guard post";
        }
        for (long pos : nation.circles.keySet()) {
            if (inChunk.test(pos)) return "a ritual circle";
        }
        for (long pos : nation.boards) {
            if (inChunk.test(pos)) return "an Expedition Board";
        }
        for (long pos : nation.warTables) {
            if (inChunk.test(pos)) return "a War Table";
        }
        return null;
    }

    // ---- selling ------------------------------------------------------------

    public static void offer(ServerPlayer player, String buyerId, String chunkList, String priceText) {
        // The nation whose leader sends this is the one buying. The nation named by buyerId is the
        // one whose land is asked for, and it becomes offer.seller below.
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation sender = leader(player);
        Nation buyer = byId(data, buyerId);
        // Stops silently when the sender fails the leader gate, the target id is unknown, or a
        // nation tries to deal with itself.
        if (sender == null || buyer == null || buyer == sender) {
            return;
        }
        long price = NationService.parseAmount(priceText);
        if (price <= 0) {
            NationService.say(player, NationService.err("Type a price like 50s, 2g or 1g 50s."));
            return;
        }
        // Reads "x,z;x,z;..." chunk pairs. Pieces that don't have exactly two parts, or whose
        // numbers don't parse, are skipped instead of rejecting the whole list; "3,4;oops;5,4"
        // yields two chunks.
        List<Long> chunks = new ArrayList<>();
        for (String part : chunkList.split(";")) {
            String[] parts = part.split(",");
            if (parts.length == 2) {
                try {
                    chunks.add(ChunkPos.asLong(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The arguments go in as (buyer = sender, seller = target), matching checkSale's parameter
        // order.
        String problem = checkSale(data, sender, buyer, chunks, price);
        if (problem != null) {
            NationService.say(player, NationService.err(problem));
            return;
        }
        // New offers rely on the default turnSeller value to decide who answers first. answer()
        // and addToSync then read and flip that flag.
        Lands.Offer offer = new Lands.Offer();
        offer.buyer = sender.id;
        offer.seller = buyer.id;
        offer.chunks = chunks.stream().mapToLong(Long::longValue).toArray();
        offer.price = price;
        offer.at = System.currentTimeMillis();
        // The offer is only stored here. No coins or land move until finishSale, which checks
        // everything again.
        data.landOffers.add(offer);
        data.setDirty();
        NationService.tellMembers(server, buyer,
                Component.literal("\uD83C\uDFF3 ").withStyle(ChatFormatting.AQUA)
                        .append(sender.displayName())
                        .append(Component.literal(" offers " + NationService.fmt(price) + " for "
                                        + chunks.size() + " chunk" + (chunks.size() == 1 ? "" : "s") + " of your land. Answer in the Land tab.")
                                .withStyle(ChatFormatting.AQUA)));
        NationService.say(player, NationService.ok("Offer sent to " + buyer.name + "."));
        // When the target nation has its test flag set, the offer is accepted on its behalf at
        // once, still going through finishSale's full re-check.
        if (buyer.test) {
            finishSale(server, data, offer, buyer);
        }
    }

    /** Null when the sale goes through, otherwise the reason it isn't allowed. */
    static String checkSale(NationData data, Nation buyer, Nation seller, List<Long> chunks, long price) {
        if (chunks.isEmpty()) {
            return "Pick at least one chunk of their land on the map.";
        }
        // Either side being at war blocks the sale, not only a war between the two of them.
        if (atWar(data, buyer) || atWar(data, seller)) {
            return "Land can only be traded in peacetime.";
        }
        java.util.Set<Long> selling = new HashSet<>(chunks);
        for (long chunk : chunks) {
            // The per-chunk checks stop at the first bad chunk, so the player only sees one
            // problem at a time.
            if (!seller.chunks.contains(chunk)) {
                return "Chunk " + ChunkPos.getX(chunk) + ", " + ChunkPos.getZ(chunk) + " isn't " + seller.name + "'s.";
            }
            if (coreSafe(seller, chunk)) {
                return "Land within " + Config.CORE_SAFE_RADIUS.get() + " chunks of a core can't be sold.";
            }
            if (data.leaseOf(chunk) != null) {
                return "Rented land can't be sold.";
            }
            String blocks = blocksIn(seller, chunk);
            if (blocks != null) {
                return "Chunk " + ChunkPos.getX(chunk) + ", " + ChunkPos.getZ(chunk)
                        + " has " + blocks + " of " + seller.name + " in it. It has to be packed up first.";
            }
        }
        // Every chunk must connect onto the buyer's existing land, or onto another chunk
        // bought in the same offer.
        java.util.Set<Long> joined = new HashSet<>();
        // Breadth-first search seeded with the offered chunks that border the buyer's current
        // land, spreading only through other offered chunks. If the buyer owns (0,0), offering
        // (1,0) and (2,0) reaches both; offering only (5,5) seeds nothing and fails.
        ArrayDeque<Long> frontier = new ArrayDeque<>();
        for (long chunk : chunks) {
            if (touches(buyer.chunks::contains, chunk)) {
                joined.add(chunk);
                frontier.add(chunk);
            }
        }
        while (!frontier.isEmpty()) {
            for (long neighbour : neighbours(frontier.poll())) {
                if (selling.contains(neighbour) && joined.add(neighbour)) {
                    frontier.add(neighbour);
                }
            }
        }
        // Compared against the de-duplicated set, so a chunk listed twice doesn't make an
        // otherwise joined offer fail.
        if (joined.size() < selling.size()) {
            return "Every chunk you buy has to join onto your land (or onto other chunks in the same offer).";
        }
        // Selling mustn't cut the seller's remaining land in two.
        if (!staysWhole(seller, selling)) {
            return "Selling that would cut " + seller.name + "'s land in two.";
        }
        // Chunks counted by data.leasedIn for the buyer are taken off the owned total first.
        // Example: 20 owned, 2 counted as leased in, buying 3 with a cap of 20 gives 21 and is
        // refused.
        int cap = Levels.chunkCap(buyer);
        if (buyer.chunks.size() - data.leasedIn(buyer.id) + chunks.size() > cap) {
            return "That would take you past your " + cap + "-chunk cap.";
        }
        if (buyer.treasury < price) {
            return "Your treasury only has " + NationService.fmt(buyer.treasury) + ".";
        }
        return null;
    }

    /**
     * Only the four edge-sharing neighbours. Chunks that meet at a corner don't count as joined,
     * both here and in reach.
     */
    static long[] neighbours(long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        return new long[]{
                ChunkPos.asLong(x + 1, z), ChunkPos.asLong(x - 1, z),
                ChunkPos.asLong(x, z + 1), ChunkPos.asLong(x, z - 1)
        };
    }

    /**
     * True as soon as any of the four edge neighbours satisfies the predicate; used with the
     * buyer's chunk set to seed the join search.
     */
    static boolean touches(java.util.function.LongPredicate in, long chunk) {
        for (long neighbour : neighbours(chunk)) {
            if (in.test(neighbour)) {
                return true;
            }
        }
        return false;
    }

    /** True when removing the sold chunks leaves the rest of the core's land connected. */
    static boolean staysWhole(Nation nation, java.util.Set<Long> selling) {
        // Copies the nation's chunks into a plain set so the sold ones can be removed without
        // touching the nation itself.
        java.util.Set<Long> all = new HashSet<>();
        for (long chunk : nation.chunks) {
            all.add(chunk);
        }
        // Connectivity is measured from the core chunk only. Land that was already cut off from
        // the core before the sale is ignored.
        long startChunk = nation.coreChunk().toLong();
        java.util.Set<Long> beforeComponent = reach(all, startChunk);
        java.util.Set<Long> afterAll = new HashSet<>(all);
        afterAll.removeAll(selling);

        // Count the sold chunks that belonged to the core's connected land.
        int removedFromCoreComponent = 0;
        for (Long s : selling) {
            if (beforeComponent.contains(s)) {
                removedFromCoreComponent++;
            }
        }

        java.util.Set<Long> afterComponent = reach(afterAll, startChunk);

        // The core's region after removal must equal its old size minus the sold chunks that were
        // in it. For a line core–A–B, selling A gives 3 − 1 = 2 expected but only {core} is
        // reached, so the sale is refused.
        return afterComponent.size() == (beforeComponent.size() - removedFromCoreComponent);
    }

    /**
     * Plain flood fill over edge neighbours. If start isn't in the land, the result is empty;
     * staysWhole then compares 0 with 0 and lets the sale pass.
     */
    static java.util.Set<Long> reach(java.util.Set<Long> land, long start) {
        java.util.Set<Long> seen = new HashSet<>();
        if (!land.contains(start)) {
            return seen;
        }
        ArrayDeque<Long> frontier = new ArrayDeque<>();
        frontier.add(start);
        seen.add(start);
        while (!frontier.isEmpty()) {
            for (long neighbour : neighbours(frontier.poll())) {
                if (land.contains(neighbour) && seen.add(neighbour)) {
                    frontier.add(neighbour);
                }
            }
        }
        return seen;
    }

    // ---- answering ----------------------------------------------------------

    public static void answer(ServerPlayer player, String idText, String action, String priceText) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        if (me == null) {
            return;
        }
        // The loop keeps scanning after a match, so if ids ever repeated, the last match would be
        // used.
        Lands.Offer offer = null;
        for (Lands.Offer candidate : data.landOffers) {
            if (candidate.id.toString().equals(idText)) {
                offer = candidate;
            }
        }
        if (offer == null) {
            NationService.say(player, NationService.err("That offer is gone."));
            return;
        }
        boolean iAmSeller = me.id.equals(offer.seller);
        boolean iAmBuyer = me.id.equals(offer.buyer);
        // A leader whose nation isn't part of the offer gets no reply at all.
        if (!iAmSeller && !iAmBuyer) {
            return;
        }
        // turnSeller names whose move it is. Only that side may counter or accept, but either side
        // may decline or cancel at any time.
        boolean myTurn = offer.turnSeller ? iAmSeller : iAmBuyer;
        Nation other = data.byId(iAmSeller ? offer.buyer : offer.seller);

        switch (action) {
            // Decline and cancel do the same thing: the offer is dropped. The only difference is
            // the wording sent to each side.
            case "decline", "cancel" -> {
                data.landOffers.remove(offer);
                data.setDirty();
                if (other != null) {
                    NationService.tellMembers(server, other,
                            NationService.info(me.name + (action.equals("cancel") ? " withdrew" : " declined") + " the land offer."));
                }
                NationService.say(player, NationService.ok(action.equals("cancel") ? "Offer withdrawn." : "Offer declined."));
            }
            case "counter" -> {
                if (!myTurn) {
                    NationService.say(player, NationService.err("Wait for their answer."));
                    return;
                }
                long price = NationService.parseAmount(priceText);
                if (price <= 0) {
                    NationService.say(player, NationService.err("Type a price like 50s, 2g or 1g 50s."));
                    return;
                }
                // A counter replaces the price and hands the turn to the other side; the chunk
                // list can't be changed this way.
                offer.price = price;
                offer.turnSeller = !offer.turnSeller;
                data.setDirty();
                if (other != null) {
                    NationService.tellMembers(server, other,
                            Component.literal("\uD83C\uDFF3 ").withStyle(ChatFormatting.AQUA)
                                    .append(me.displayName())
                                    .append(Component.literal(" counters the land offer with "
                                            + NationService.fmt(price) + ". Answer in the Land tab.").withStyle(ChatFormatting.AQUA)));
                }
                NationService.say(player, NationService.ok("Counter-offer sent."));
                // As in offer(), a test-flagged other side accepts the counter at once through the
                // normal finishSale checks.
                if (other != null && other.test) {
                    finishSale(server, data, offer, other);
                }
            }
            case "accept" -> {
                if (!myTurn) {
                    NationService.say(player, NationService.err("Wait for their answer."));
                    return;
                }
                // The accepting nation is passed along so that a failed re-check is reported to
                // its members.
                finishSale(server, data, offer, me);
            }
            default -> {
            }
        }
    }

    static void finishSale(MinecraftServer server, NationData data, Lands.Offer offer, Nation accepter) {
        // Either nation having vanished since the offer was made discards the offer without moving
        // anything.
        Nation buyer = data.byId(offer.buyer);
        Nation seller = data.byId(offer.seller);
        if (buyer == null || seller == null) {
            data.landOffers.remove(offer);
            return;
        }
        // The world may have changed since the offer was made.
        List<Long> chunks = new ArrayList<>();
        for (long chunk : offer.chunks) {
            chunks.add(chunk);
        }
        // Everything is re-checked against the current world: land, wars, buildings, cap and
        // treasury may all have changed while the offer waited. A failed check leaves the offer in
        // place for another try.
        String problem = checkSale(data, buyer, seller, chunks, offer.price);
        if (problem != null) {
            NationService.tellMembers(server, accepter, NationService.err("The sale can't go through: " + problem));
            return;
        }
        // Coins move before the chunks. Both treasury changes and both log entries use the same
        // offer.price, so the totals always balance.
        data.landOffers.remove(offer);
        buyer.treasury -= offer.price;
        seller.treasury += offer.price;
        buyer.addLog("Land", -offer.price, "Bought " + chunks.size() + " chunks from " + seller.name);
        seller.addLog("Land", offer.price, "Sold " + chunks.size() + " chunks to " + buyer.name);
        // Each listed chunk moves one at a time through move, which updates both the nation data
        // and the claim mirror.
        for (long chunk : chunks) {
            move(server, data, seller, buyer, chunk);
        }
        data.setDirty();
        MutableComponent announce = buyer.displayName()
                .append(Component.literal(" bought " + chunks.size() + " chunk" + (chunks.size() == 1 ? "" : "s")
                        + " of land from ").withStyle(ChatFormatting.WHITE))
                .append(seller.displayName())
                .append(Component.literal(" for " + NationService.fmt(offer.price) + ".").withStyle(ChatFormatting.WHITE));
        NationService.tellMembers(server, buyer, announce);
        NationService.tellMembers(server, seller, announce);
    }

    /** Moves a chunk's claim from one nation to another. */
    static void move(MinecraftServer server, NationData data, Nation from, Nation to, long chunk) {
        ChunkPos pos = new ChunkPos(chunk);
        // The old owner's claim is removed before the new one is added, both in NationData and in
        // the mirror, so the chunk is never claimed by two nations at once.
        data.removeChunk(from, pos);
        TensuraNations.mirror.unclaim(server, from, pos);
        data.addChunk(to, pos);
        TensuraNations.mirror.claim(server, to, pos);
        // Drop the old owner's home beds in that chunk.
        from.homeBeds.keySet().removeIf(key -> {
            BlockPos bed = BlockPos.of(key);
            return ChunkPos.asLong(bed.getX() >> 4, bed.getZ() >> 4) == chunk;
        });
    }

    // ---- listing for rent ---------------------------------------------------

    public static void list(ServerPlayer player, String chunkPos, String perDayText, String daysText) {
        NationData data = NationData.get(player.getServer());
        Nation nation = leader(player);
        if (nation == null) {
            return;
        }
        long chunk;
        try {
            // Any problem with the "x,z" text (missing comma, bad number) ends the call without a
            // message.
            String[] parts = chunkPos.split(",");
            chunk = ChunkPos.asLong(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (Exception exception) {
            return;
        }
        long perDay = NationService.parseAmount(perDayText);
        int days;
        try {
            days = Integer.parseInt(daysText.trim());
        } catch (NumberFormatException exception) {
            // Unreadable day text becomes 0, which the range check below turns into the "1 to N
            // days" message.
            days = 0;
        }
        if (perDay <= 0) {
            NationService.say(player, NationService.err("Type a price per day like 50s or 2g."));
            return;
        }
        if (days < 1 || days > Config.MAX_LEASE_DAYS.get()) {
            NationService.say(player, NationService.err("A lease lasts 1 to " + Config.MAX_LEASE_DAYS.get() + " days."));
            return;
        }
        if (!nation.chunks.contains(chunk)) {
            NationService.say(player, NationService.err("Pick a chunk of your own land."));
            return;
        }
        // The same core square as sales, so the land around the core can never be rented out.
        if (coreSafe(nation, chunk)) {
            NationService.say(player, NationService.err("Land within " + Config.CORE_SAFE_RADIUS.get() + " chunks of the core can't be rented out."));
            return;
        }
        // A chunk the nation holds only through a lease can't be listed again by it.
        if (data.leaseOf(chunk) != null) {
            NationService.say(player, NationService.err("You're renting that chunk yourself."));
            return;
        }
        // Each chunk can have at most one listing.
        if (data.listingOf(chunk) != null) {
            NationService.say(player, NationService.err("That chunk is already listed."));
            return;
        }
        String blocks = blocksIn(nation, chunk);
        if (blocks != null) {
            NationService.say(player, NationService.err("That chunk has " + blocks + " in it. Pack it up first."));
            return;
        }
        Lands.Listing listing = new Lands.Listing();
        listing.owner = nation.id;
        listing.chunk = chunk;
        listing.perDay = perDay;
        listing.days = days;
        data.listings.add(listing);
        data.setDirty();
        NationService.say(player, NationService.ok("Listed chunk " + ChunkPos.getX(chunk) + ", " + ChunkPos.getZ(chunk)
                + " for " + NationService.fmt(perDay) + " a day, " + days + " days."));
    }

    public static void unlist(ServerPlayer player, String idText) {
        NationData data = NationData.get(player.getServer());
        Nation nation = leader(player);
        if (nation == null) {
            return;
        }
        // Only removes a listing owned by the caller's nation. The confirmation is sent whether or
        // not anything matched.
        data.listings.removeIf(listing -> listing.id.toString().equals(idText) && listing.owner.equals(nation.id));
        data.setDirty();
        NationService.say(player, NationService.ok("Taken off the market."));
    }

    public static void rent(ServerPlayer player, String idText) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = leader(player);
        if (nation == null) {
            return;
        }
        Lands.Listing listing = null;
        for (Lands.Listing candidate : data.listings) {
            if (candidate.id.toString().equals(idText)) {
                listing = candidate;
            }
        }
        if (listing == null) {
            NationService.say(player, NationService.err("That listing is gone."));
            return;
        }
        Nation owner = data.byId(listing.owner);
        // Renting from yourself, or from a nation that no longer exists, stops without a message.
        if (owner == null || owner == nation) {
            return;
        }
        // A listing for land the owner no longer holds is removed on sight, so the market clears
        // itself as players try to rent.
        if (!owner.chunks.contains(listing.chunk)) {
            data.listings.remove(listing);
            NationService.say(player, NationService.err("That land isn't theirs anymore."));
            return;
        }
        // Only a live war between these two nations blocks renting; wars with others don't.
        if (data.liveWarBetween(owner.id, nation.id) != null) {
            NationService.say(player, NationService.err("You can't rent from a nation you're at war with."));
            return;
        }
        String blocks = blocksIn(owner, listing.chunk);
        if (blocks != null) {
            NationService.say(player, NationService.err("The owner still has " + blocks + " there."));
            return;
        }
        // Rent is paid in full up front. Example: 50 per day for 7 days costs 350, taken from the
        // renter's treasury and added to the owner's in one step.
        long total = listing.perDay * listing.days;
        if (nation.treasury < total) {
            NationService.say(player, NationService.err(listing.days + " days cost " + NationService.fmt(total)
                    + "; your treasury has " + NationService.fmt(nation.treasury) + "."));
            return;
        }
        nation.treasury -= total;
        owner.treasury += total;
        nation.addLog(player.getGameProfile().getName(), -total, "Rented chunk "
                + ChunkPos.getX(listing.chunk) + ", " + ChunkPos.getZ(listing.chunk) + " from " + owner.name);
        owner.addLog("Land", total, "Rent from " + nation.name);

        // The listing is used up, and the lease copies its chunk and owner. Ids are not shared
        // between the two.
        data.listings.remove(listing);
        Lands.Lease lease = new Lands.Lease();
        lease.owner = owner.id;
        lease.renter = nation.id;
        lease.chunk = listing.chunk;
        lease.startedAt = System.currentTimeMillis();
        // The days value is an int and DAY is a long, so the product is computed in long
        // arithmetic; 3 days adds 259,200,000 ms.
        lease.endsAt = lease.startedAt + listing.days * DAY;
        lease.paid = total;
        data.leases.add(lease);
        // The chunk belongs to the renter until the lease ends.
        move(server, data, owner, nation, listing.chunk);
        // recount refreshes every nation's rentedIn from the lease list now that a lease has been
        // added.
        recount(data);
        data.setDirty();
        NationService.tellMembers(server, owner, NationService.info(nation.name + " rented chunk "
                + ChunkPos.getX(listing.chunk) + ", " + ChunkPos.getZ(listing.chunk)
                + " for " + listing.days + " days and paid " + NationService.fmt(total) + "."));
        NationService.say(player, NationService.ok("Rented for " + listing.days
                + " days. It's yours until then; it doesn't count toward your land cap."));
    }

    /** Ends a lease early: the renter just gives the land back, the owner pays back all the rent. */
    public static void endEarly(ServerPlayer player, String idText) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = leader(player);
        if (nation == null) {
            return;
        }
        Lands.Lease lease = null;
        for (Lands.Lease candidate : data.leases) {
            if (candidate.id.toString().equals(idText)) {
                lease = candidate;
            }
        }
        if (lease == null) {
            return;
        }
        // Looked up before the branch because the owner's path refunds the renter, who may no
        // longer exist.
        Nation renter = data.byId(lease.renter);
        // The renter can end early at no cost and gets nothing back.
        if (nation.id.equals(lease.renter)) {
            if (finish(server, data, lease, "you gave it back early")) {
                NationService.say(player, NationService.ok("You gave the land back."));
            } else {
                NationService.say(player, NationService.err("Something there couldn't be packed up. Nothing was lost; try again in a moment."));
            }
        } else if (nation.id.equals(lease.owner)) {
            // The owner must be able to repay the entire rent, however much of the lease has
            // already passed.
            if (nation.treasury < lease.paid) {
                NationService.say(player, NationService.err("Ending it early means paying back all "
                        + NationService.fmt(lease.paid) + " of rent; your treasury has "
                        + NationService.fmt(nation.treasury) + "."));
                return;
            }
            // The refund is paid before finish runs, so it can be reversed below if packing fails.
            nation.treasury -= lease.paid;
            if (renter != null) {
                renter.treasury += lease.paid;
                renter.addLog("Land", lease.paid, "Rent refunded by " + nation.name);
            }
            nation.addLog(player.getGameProfile().getName(), -lease.paid,
                    "Refunded rent to " + (renter == null ? "?" : renter.name));
            if (finish(server, data, lease, nation.name + " ended it early and paid back all the rent")) {
                NationService.say(player, NationService.ok("Lease ended; the rent was paid back."));
            } else {
                // Undo the refund; the lease stays in place.
                nation.treasury += lease.paid;
                if (renter != null) {
                    renter.treasury -= lease.paid;
                }
                NationService.say(player, NationService.err("Something there couldn't be packed up. Nothing was charged; try again in a moment."));
            }
        }
    }

    /**
     * Rebuilds rentedIn from scratch: all counters go to zero first, then each lease with a living
     * renter adds one, so counts can't drift or pile up across calls.
     */
    static void recount(NationData data) {
        for (Nation nation : data.all()) {
            nation.rentedIn = 0;
        }
        for (Lands.Lease lease : data.leases) {
            Nation renter = data.byId(lease.renter);
            if (renter != null) {
                renter.rentedIn++;
            }
        }
    }

    // ---- the clock ----------------------------------------------------------

    static void tick(MinecraftServer server) {
        NationData data = NationData.get(server);
        long now = System.currentTimeMillis();
        recount(data);
        // Iterates over a copy because both the removal below and finish take leases out of
        // data.leases.
        for (Lands.Lease lease : List.copyOf(data.leases)) {
            Nation owner = data.byId(lease.owner);
            Nation renter = data.byId(lease.renter);
            if (owner == null || renter == null) {
                // One of them no longer exists.
                data.leases.remove(lease);
                continue;
            }
            // A war between owner and renter pauses the lease.
            War war = data.liveWarBetween(owner.id, renter.id);
            // Only the WARNING and ACTIVE war states pause a lease; a war in any other state lets
            // the clock run.
            boolean contested = war != null && (war.state == War.State.WARNING || war.state == War.State.ACTIVE);
            // pausedSince of 0 means "not paused". Only the first contested tick stamps the time,
            // so a long war is measured from its start.
            if (contested && lease.pausedSince == 0) {
                lease.pausedSince = now;
            }
            if (!contested && lease.pausedSince != 0) {
                // When the war ends, the end time moves forward by the paused span. Paused at
                // 1,000,000 ms and resumed at 1,600,000 ms, the lease gains 600,000 ms.
                lease.endsAt += now - lease.pausedSince;
                lease.pausedSince = 0;
            }
            if (contested) {
                continue;
            }
            // The warned flag makes this message go out once per lease, the first time less than a
            // day remains.
            if (!lease.warned && lease.endsAt - now < DAY) {
                lease.warned = true;
                NationService.tellMembers(server, renter, Component.literal(
                        "Your lease on chunk " + ChunkPos.getX(lease.chunk) + ", " + ChunkPos.getZ(lease.chunk)
                                + " from " + owner.name + " ends within a day. Workstations, circles, guard posts and "
                                + "containers there go into your Lease Crate by the core.").withStyle(ChatFormatting.GOLD));
            }
            if (now >= lease.endsAt) {
                // If packing fails, finish leaves the lease untouched, so the same lease is tried
                // again on the next run.
                finish(server, data, lease, "the lease ran out");
            }
        }
        data.setDirty();
    }

    /**
     * Packs the renter's things in the chunk into their crate, hands the chunk back to the owner
     * and ends the lease. Returns false, leaving the lease in place, when packing fails.
     */
    static boolean finish(MinecraftServer server, NationData data, Lands.Lease lease, String reason) {
        // The owner may be null. The lease still ends then, but the chunk stays with the renter
        // because there is no one to give it back to.
        Nation owner = data.byId(lease.owner);
        Nation renter = data.byId(lease.renter);
        if (renter == null) {
            // The renter is gone; there's no one to pack for.
            data.leases.remove(lease);
            recount(data);
            data.setDirty();
            return true;
        }

        int packed;
        try {
            // Packing happens before any land or lease change. A throw leaves the world's nation
            // data exactly as it was.
            packed = pack(server, renter, lease.chunk);
        } catch (Exception exception) {
            // Leave the lease as it is so a later try can finish it.
            TensuraNations.LOG.warn("[Tensura Nations] Packing lease chunk {} into {}'s crate failed; leaving the lease in place to retry: {}",
                    new ChunkPos(lease.chunk), renter.name, exception.toString());
            return false;
        }

        // The land goes back to the owner.
        if (owner != null && renter.chunks.contains(lease.chunk)) {
            move(server, data, renter, owner, lease.chunk);
        }
        data.leases.remove(lease);
        recount(data);
        data.setDirty();

        // The crate part of the message appears only when at least one building or container was
        // packed.
        NationService.tellMembers(server, renter, Component.literal("The lease on chunk "
                        + ChunkPos.getX(lease.chunk) + ", " + ChunkPos.getZ(lease.chunk) + " ended (" + reason + ")."
                + (packed > 0 ? " " + packed + " thing" + (packed == 1 ? "" : "s") + " went into your Lease Crate by the core." : ""))
                .withStyle(ChatFormatting.GOLD));
        if (owner != null) {
            NationService.tellMembers(server, owner, NationService.info("Chunk "
                    + ChunkPos.getX(lease.chunk) + ", " + ChunkPos.getZ(lease.chunk) + " is yours again (" + reason + ")."));
        }
        return true;
    }

    /** Lifts everything out of the renter's buildings in this chunk and into their crate. */
    static int pack(MinecraftServer server, Nation renter, long chunk) {
        // With no level for the renter, nothing is packed and no crate is placed, but the lease
        // still ends.
        ServerLevel sl = NationService.levelOf(server, renter);
        if (sl == null) {
            return 0;
        }
        LevelChunk levelChunk = sl.getChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
        java.util.function.LongPredicate inChunk = key -> {
            BlockPos pos = BlockPos.of(key);
            return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4) == chunk;
        };
        int packed = 0;

        // Stations first: their storage, input and the tool leave with them.
        for (var it = renter.stations.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!inChunk.test(entry.getKey())) {
                continue;
            }
            Nation.Station station = entry.getValue();
            for (StationStorage store : new StationStorage[]{station.storage, station.input}) {
                for (int slot = 0; slot < store.getSlots(); slot++) {
                    ItemStack got;
                    // Takes from each slot until it comes back empty, so a slot that yields its
                    // contents in several pieces is fully drained.
                    while (!(got = store.take(slot, Integer.MAX_VALUE, false)).isEmpty()) {
                        toCrate(renter, got);
                    }
                }
            }
            if (!station.tool.isEmpty()) {
                toCrate(renter, station.tool);
            }
            // WorkService.removeBuilding runs before the block is cleared.
            WorkService.removeBuilding(sl, station);
            sl.setBlock(BlockPos.of(entry.getKey()), Blocks.AIR.defaultBlockState(), 3);
            toCrate(renter, WorkService.itemFor(station.kind));
            // Any citizen working at this station loses its job and work position, so none stay
            // tied to a block that no longer exists.
            for (Citizen citizen : renter.roster.values()) {
                if (citizen.workAt == entry.getKey()) {
                    citizen.job = null;
                    citizen.workAt = 0;
                }
            }
            it.remove();
            packed++;
        }

        // toLongArray gives a snapshot, so positions can be removed from the set inside the loop.
        for (long pos : renter.guardPosts.toLongArray()) {
            if (inChunk.test(pos)) {
                renter.guardPosts.remove(pos);
                renter.guardLevels.remove(pos);
                sl.setBlock(BlockPos.of(pos), Blocks.AIR.defaultBlockState(), 3);
                toCrate(renter, new ItemStack(TensuraNations.GUARD_POST_ITEM.get()));
                for (Citizen citizen : renter.roster.values()) {
                    if (citizen.workAt == pos) {
                        citizen.job = null;
                        citizen.workAt = 0;
                    }
                }
                packed++;
            }
        }
        for (var it = renter.circles.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (inChunk.test(entry.getKey())) {
                BlockPos pos = BlockPos.of(entry.getKey());
                // The block state is read before the block is cleared, so the crate gets the
                // circle's own block item.
                BlockState state = sl.getBlockState(pos);
                sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                toCrate(renter, new ItemStack(state.getBlock().asItem()));
                it.remove();
                packed++;
            }
        }
        for (long pos : renter.boards.toLongArray()) {
            if (inChunk.test(pos)) {
                renter.boards.remove(pos);
                sl.setBlock(BlockPos.of(pos), Blocks.AIR.defaultBlockState(), 3);
                toCrate(renter, new ItemStack(TensuraNations.EXPEDITION_BOARD_ITEM.get()));
                packed++;
            }
        }
        for (long pos : renter.warTables.toLongArray()) {
            if (inChunk.test(pos)) {
                renter.warTables.remove(pos);
                BlockPos bottom = BlockPos.of(pos);
                BlockState state = sl.getBlockState(bottom);
                // A war table spans two blocks: the stored position is one half, and the other
                // half is the neighbour in its FACING direction. The second block is cleared only
                // if the stored block is still a war table.
                if (state.getBlock() instanceof WarTableBlock) {
                    sl.setBlock(bottom.relative(state.getValue(WarTableBlock.FACING)), Blocks.AIR.defaultBlockState(), 3);
                }
                sl.setBlock(bottom, Blocks.AIR.defaultBlockState(), 3);
                toCrate(renter, new ItemStack(TensuraNations.WAR_TABLE_ITEM.get()));
                packed++;
            }
        }

        // Whatever else in the chunk stores items.
        for (BlockEntity entity : List.copyOf(levelChunk.getBlockEntities().values())) {
            BlockPos pos = entity.getBlockPos();
            BlockState state = sl.getBlockState(pos);
            if (!WarDamage.storesItems(sl, pos, entity)) {
                continue;
            }
            // Vanilla containers are copied slot by slot and then cleared. Anything else is
            // drained through the NeoForge item handler capability, when the block has one.
            if (entity instanceof Container container) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack got = container.getItem(slot);
                    if (!got.isEmpty()) {
                        toCrate(renter, got.copy());
                    }
                }
                container.clearContent();
            } else {
                IItemHandler handler = sl.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler != null) {
                    for (int slot = 0; slot < handler.getSlots(); slot++) {
                        ItemStack got;
                        while (!(got = handler.extractItem(slot, Integer.MAX_VALUE, false)).isEmpty()) {
                            toCrate(renter, got);
                        }
                    }
                }
            }
            // Flag 3 makes the block change notify neighbours and reach clients, the same as every
            // other removal here.
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            ItemStack drop = new ItemStack(state.getBlock().asItem());
            // Blocks without an item form give an empty stack, which is skipped rather than put in
            // the crate.
            if (!drop.isEmpty()) {
                toCrate(renter, drop);
            }
            packed++;
        }

        // Called even when nothing was packed; placeCrate returns early if the crate block is
        // already there.
        placeCrate(sl, renter);
        return packed;
    }

    static void toCrate(Nation renter, ItemStack stack) {
        ItemStack left = stack;
        int guard = 0;
        // add returns whatever didn't fit. Each failed try grows the crate by nine slots, for
        // example 27 full slots become 36, and the loop stops after 64 growths.
        while (!(left = renter.crate.add(left)).isEmpty() && guard++ < 64) {
            renter.crate.resize(renter.crate.slots.size() + 9, Math.max(1, renter.crate.multiplier));
        }
    }

    /** Places the crate block near the core unless it's already there, and remembers where it is. */
    static void placeCrate(ServerLevel sl, Nation nation) {
        // A stored position counts only while a Lease Crate block still stands there; otherwise a
        // new spot is searched for.
        if (nation.cratePos != 0 && sl.getBlockState(BlockPos.of(nation.cratePos)).is(TensuraNations.LEASE_CRATE.get())) {
            return;
        }
        NationData data = NationData.get(sl.getServer());
        // Search rings around the core on the nation's own land for a free spot on solid ground.
        for (int ring = 2; ring <= 8; ring++) {
            // Walks only the outline of each square ring; ring 2 has 16 cells (a 5×5 square minus
            // its 3×3 centre). Closer rings are tried first.
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    BlockPos column = nation.core.offset(dx, 0, dz);
                    // Columns on another nation's land, or on no land, are skipped, so the crate
                    // always sits on the nation's own territory.
                    if (data.ownerAt(sl, column) != nation) {
                        continue;
                    }
                    // Heights from two below to three above the core are tried bottom-up. The spot
                    // must be replaceable, have no block entity and stand on a solid block.
                    for (int dy = -2; dy <= 3; dy++) {
                        BlockPos pos = nation.core.offset(dx, dy, dz);
                        BlockState here = sl.getBlockState(pos);
                        if ((here.isAir() || here.canBeReplaced()) && sl.getBlockEntity(pos) == null
                                && sl.getBlockState(pos.below()).isSolidRender(sl, pos.below())) {
                            sl.setBlock(pos, TensuraNations.LEASE_CRATE.get().defaultBlockState(), 3);
                            // If no ring has room, the method ends without placing anything and
                            // cratePos is left as it was.
                            nation.cratePos = pos.asLong();
                            return;
                        }
                    }
                }
            }
        }
    }

    // ---- the crate ----------------------------------------------------------

    public static void useCrate(ServerPlayer player, BlockPos pos) {
        NationData data = NationData.get(player.getServer());
        Nation me = data.of(player.getUUID());
        // A member's own crate is checked first, so they always open it even when the land under
        // it belongs to someone else.
        if (me != null && me.cratePos == pos.asLong()) {
            openCrate(player, me, false);
            return;
        }
        Nation owner = data.ownerAt(player.level(), pos);
        if (owner != null && owner.cratePos == pos.asLong()) {
            // Another nation's crate: only say whose it is.
            player.sendSystemMessage(NationService.info("The Lease Crate of ").append(owner.displayName()));
            return;
        }
        // A crate no nation owns falls apart.
        player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        player.sendSystemMessage(NationService.info("This crate belonged to no nation, so it fell apart."));
    }

    static void openCrate(ServerPlayer player, Nation nation, boolean updateOnly) {
        // "refresh" tells the client whether this is a fresh open or an update of an open screen,
        // such as after taking items.
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", "crate");
        tag.putBoolean("refresh", updateOnly);
        ListTag items = new ListTag();
        for (int slot = 0; slot < nation.crate.slots.size(); slot++) {
            StationStorage.Slot contents = nation.crate.slots.get(slot);
            // Empty slots are left out, but each entry keeps its real slot index so the client can
            // ask for that exact slot back.
            if (contents.count <= 0) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", slot);
            // The item is saved as a single copy and the real amount goes in a separate int, so
            // counts aren't limited to what an item stack holds.
            entry.put("item", contents.item.copyWithCount(1).save(player.registryAccess()));
            entry.putInt("count", contents.count);
            items.add(entry);
        }
        tag.put("items", items);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
    }

    /** Moves one crate slot, or every slot, into the player's inventory. */
    public static void takeFromCrate(ServerPlayer player, String slotText) {
        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // Taking only works within 8 blocks of the crate (squared distance 64), and only from the
        // player's own nation's crate.
        if (nation == null || nation.cratePos == 0
                || player.distanceToSqr(BlockPos.of(nation.cratePos).getCenter()) > 64) {
            return;
        }
        List<Integer> slots = new ArrayList<>();
        if (slotText.equals("all")) {
            for (int i = 0; i < nation.crate.slots.size(); i++) {
                slots.add(i);
            }
        } else {
            try {
                // Unreadable slot text leaves the list empty, so nothing is taken but the crate
                // still refreshes.
                slots.add(Integer.parseInt(slotText));
            } catch (NumberFormatException ignored) {
            }
        }
        slotLoop:
        for (int slot : slots) {
            while (true) {
                // First a simulated take to see what is there, then the inventory takes what it
                // can, and only that many are really removed from the crate. Items are never lost
                // or duplicated when the inventory fills.
                ItemStack contents = nation.crate.take(slot, Integer.MAX_VALUE, true);
                if (contents.isEmpty()) {
                    break;
                }
                ItemStack toGive = contents.copy();
                player.getInventory().add(toGive);
                // Inventory add shrinks toGive by what it accepted. If 20 are offered and 5 are
                // left, 15 are taken from the crate.
                int taken = contents.getCount() - toGive.getCount();
                if (taken <= 0) {
                    NationService.say(player, NationService.err("Your inventory is full."));
                    // A full inventory stops the whole request, including any slots still waiting
                    // when "all" was asked for.
                    break slotLoop;
                }
                nation.crate.take(slot, taken, false);
            }
        }
        // The crate block disappears once nothing is left in it, and a later lease ending places a
        // new one.
        removeCrateIfEmpty(player.serverLevel(), nation);
        data.setDirty();
        openCrate(player, nation, true);
    }

    /** Removes the crate block once the crate is empty. */
    private static void removeCrateIfEmpty(ServerLevel sl, Nation nation) {
        if (nation.cratePos == 0) {
            return;
        }
        // Any slot with a positive count keeps the crate.
        for (StationStorage.Slot slot : nation.crate.slots) {
            if (slot.count > 0) {
                return;
            }
        }
        BlockPos pos = BlockPos.of(nation.cratePos);
        // The block is cleared only if it is still a Lease Crate; the position is forgotten either
        // way.
        if (sl.getBlockState(pos).is(TensuraNations.LEASE_CRATE.get())) {
            sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        nation.cratePos = 0;
    }

    // ---- the tab ------------------------------------------------------------

    static void addToSync(CompoundTag tag, NationData data, Nation nation) {
        long now = System.currentTimeMillis();

        ListTag offers = new ListTag();
        for (Lands.Offer offer : data.landOffers) {
            // Only offers involving this nation are sent, and offers with a vanished party are
            // skipped.
            if (!offer.buyer.equals(nation.id) && !offer.seller.equals(nation.id)) {
                continue;
            }
            Nation buyer = data.byId(offer.buyer);
            Nation seller = data.byId(offer.seller);
            if (buyer == null || seller == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("id", offer.id.toString());
            boolean iAmBuyer = offer.buyer.equals(nation.id);
            entry.putBoolean("buying", iAmBuyer);
            entry.putString("other", iAmBuyer ? seller.name : buyer.name);
            entry.putInt("chunks", offer.chunks.length);
            entry.putString("price", NationService.fmt(offer.price));
            // Reaches the same result as answer's turn test: a buyer sees its turn when turnSeller
            // is false, a seller when it is true.
            entry.putBoolean("myTurn", offer.turnSeller != iAmBuyer);
            StringBuilder where = new StringBuilder();
            // At most four chunks are spelled out; an offer of six shows the first four followed
            // by "...".
            for (int i = 0; i < Math.min(4, offer.chunks.length); i++) {
                if (i > 0) where.append("; ");
                where.append(ChunkPos.getX(offer.chunks[i])).append(", ").append(ChunkPos.getZ(offer.chunks[i]));
            }
            if (offer.chunks.length > 4) where.append("...");
            entry.putString("where", where.toString());
            offers.add(entry);
        }
        tag.put("landOffers", offers);

        ListTag market = new ListTag();
        // The whole market goes to every nation; "mine" lets the client tell the nation's own
        // listings apart.
        for (Lands.Listing listing : data.listings) {
            Nation owner = data.byId(listing.owner);
            if (owner == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("id", listing.id.toString());
            entry.putString("owner", owner.name);
            entry.putInt("color", owner.color);
            entry.putBoolean("mine", owner == nation);
            entry.putInt("x", ChunkPos.getX(listing.chunk));
            entry.putInt("z", ChunkPos.getZ(listing.chunk));
            entry.putString("perDay", NationService.fmt(listing.perDay));
            entry.putInt("days", listing.days);
            entry.putString("total", NationService.fmt(listing.perDay * listing.days));
            market.add(entry);
        }
        tag.put("market", market);

        ListTag leases = new ListTag();
        for (Lands.Lease lease : data.leases) {
            if (!lease.owner.equals(nation.id) && !lease.renter.equals(nation.id)) {
                continue;
            }
            Nation other = data.byId(lease.owner.equals(nation.id) ? lease.renter : lease.owner);
            CompoundTag entry = new CompoundTag();
            entry.putString("id", lease.id.toString());
            entry.putBoolean("renting", lease.renter.equals(nation.id));
            entry.putString("other", other == null ? "?" : other.name);
            entry.putInt("x", ChunkPos.getX(lease.chunk));
            entry.putInt("z", ChunkPos.getZ(lease.chunk));
            // While paused, the end time is pushed forward by the time paused so far, so the
            // countdown shown doesn't run down during a war. The result is sent in whole seconds,
            // never below zero.
            long left = lease.endsAt + (lease.pausedSince != 0 ? now - lease.pausedSince : 0);
            entry.putLong("left", Math.max(0, left - now) / 1000);
            entry.putBoolean("paused", lease.pausedSince != 0);
            entry.putString("paid", NationService.fmt(lease.paid));
            leases.add(entry);
        }
        tag.put("leases", leases);
        // crate.used() is sent as a count only; the items themselves go out through openCrate.
        tag.putInt("crateItems", nation.crate.used());
        tag.putInt("maxLeaseDays", Config.MAX_LEASE_DAYS.get());
    }

    /** True when the chunk is leased between two nations that are both in this war. */
    public static boolean contested(NationData data, long chunk, War war) {
        // True only when both the owner and the renter of a leased chunk take part in the given
        // war; an unleased chunk is never contested.
        Lands.Lease lease = data.leaseOf(chunk);
        return lease != null && war.involves(lease.owner) && war.involves(lease.renter);
    }

    /** Whether the chunk at this spot is rented by the nation. */
    public static boolean rentedBy(NationData data, Nation nation, BlockPos pos) {
        // Converts the block position to its chunk and checks whether that chunk's lease names
        // this nation as renter.
        Lands.Lease lease = data.leaseOf(new ChunkPos(pos).toLong());
        return lease != null && lease.renter.equals(nation.id);
    }
}
