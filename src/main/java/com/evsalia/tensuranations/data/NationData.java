/*
 * Keeps the server-wide state of the nations system in one saved-data object: nations, the war
 * ledger, land and trade markets, ritual holds, owed items, mail, treaties, standing and title
 * settings. Callers get the single instance through get, read it through the query methods and
 * change it through the mutators. Three indexes (chunk owners per dimension, player to nation,
 * citizen to nation) mirror what each Nation holds, so changes must go through addChunk,
 * addMember, addCitizen and their removal counterparts, and load rebuilds the indexes from the
 * saved nations. The nation, chunk, member and citizen mutators call setDirty, but the hold, owed,
 * standing and mail helpers and direct edits to the public collections do not, so their callers
 * must mark the data dirty.
 */
package com.evsalia.tensuranations.data;

import com.evsalia.tensuranations.server.CitizenService;
import com.evsalia.tensuranations.server.WorkService;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class NationData extends SavedData {

    private static final String FILE = "tensura_nations";

    /**
     * The constructor builds an empty instance when the world has no saved file, and load builds
     * it from the saved tag when one exists.
     */
    private static final Factory<NationData> FACTORY =
            new Factory<>(NationData::new, NationData::load);

    // --- in-memory index (rebuilt on load) ---
    private final Map<UUID, Nation> nations = new LinkedHashMap<>();
    /**
     * Inner keys are ChunkPos.toLong of claimed chunks. Outer keys are dimension id strings in the
     * same form create stores in Nation.dimension, so lookups must build the key the same way.
     */
    private final Map<String, Long2ObjectMap<UUID>> chunkOwners = new HashMap<>(); // dim -> chunk -> nation
    /**
     * Member player id to nation id. addMember writes it, removeMember and disband clear it, and
     * load rebuilds it from each nation's members.
     */
    private final Map<UUID, UUID> playerNation = new HashMap<>();
    /**
     * Citizen id to nation id, mirroring the rosters. A citizen sits in at most one roster because
     * addCitizen first removes it from any earlier one.
     */
    private final Map<UUID, UUID> citizenNation = new HashMap<>();

    // Global war ledger: ALL wars (live + ended).
    public final List<War> wars = new ArrayList<>();
    /** Cooldown between the same two nations, keyed by pair(). */
    public final Map<String, Long> pairCooldown = new HashMap<>();
    /** Peaceful-nation protection: nation -> protected-until time. */
    public final Map<UUID, Long> protectedUntil = new HashMap<>();
    /** Aggression clock, keyed by string. */
    public final Map<String, Long> aggression = new HashMap<>();

    // --- chunk market ---
    public final List<Lands.Offer> landOffers = new ArrayList<>();
    /**
     * listingOf returns the first listing whose chunk matches.
     */
    public final List<Lands.Listing> listings = new ArrayList<>();
    // --- military trade market ---
    public final List<Trade.Listing> tradeListings = new ArrayList<>();
    public final List<Trade.Offer> tradeOffers = new ArrayList<>();
    /**
     * Items waiting per nation id. When a seller nation is disbanded, disband refunds bids on its
     * listings here, keyed by the bidding nation.
     */
    public final Map<UUID, List<Trade.Stack>> tradeInbox = new HashMap<>();
    /** Ritual cast parked until the caster confirms: key -> (player, foci+cost). */
    private final Map<String, Map.Entry<UUID, List<Trade.Stack>>> holds = new HashMap<>();

    /** Park a player's items (focus + cost) for a pending ritual confirmation. */
    public void holdItems(String key, UUID who, List<ItemStack> stacks) {
        // Empty stacks are skipped. A hold put under an existing key replaces the earlier one, and
        // the earlier hold's items are not moved to owed.
        List<Trade.Stack> parked = new ArrayList<>();
        for (ItemStack s : stacks) if (!s.isEmpty()) parked.add(new Trade.Stack(s, s.getCount()));
        // Holds come back from a save only as owed items, so after a restart releaseHold on an old
        // key returns false.
        holds.put(key, Map.entry(who, parked));
    }

    /** Confirmed cast: release the hold (items consumed). */
    public boolean releaseHold(String key) { return holds.remove(key) != null; }

    /** Items owed to a player, claimed later via takeOwed. */
    private final Map<UUID, List<Trade.Stack>> owed = new HashMap<>();

    /**
     * Appends to anything already owed to the player and skips empty stacks.
     */
    public void oweItems(UUID who, List<ItemStack> stacks) {
        List<Trade.Stack> list = owed.computeIfAbsent(who, k -> new ArrayList<>());
        for (ItemStack s : stacks) if (!s.isEmpty()) list.add(new Trade.Stack(s, s.getCount()));
    }

    /**
     * Removing the whole list means each owed batch is handed out once. A player with nothing owed
     * gets an empty list, never null.
     */
    public List<ItemStack> takeOwed(UUID who) {
        List<Trade.Stack> list = owed.remove(who);
        List<ItemStack> out = new ArrayList<>();
        if (list != null) for (Trade.Stack s : list) out.add(s.asStack());
        return out;
    }

    /** Temporarily forced entries. */
    public final Set<String> tempForced = new HashSet<>();
    /**
     * leaseOf returns the first lease on a chunk, and leasedIn counts leases by renter. Both scan
     * the whole list.
     */
    public final List<Lands.Lease> leases = new ArrayList<>();
    /**
     * Held unsorted. mailFor returns a sorted copy, and trimMail deletes from this list.
     */
    public final List<Mail> mail = new ArrayList<>();

    // ---------- Diplomacy: global treaties, keyed by the unordered nation pair ----------
    public final List<Diplomacy.Nap> naps = new ArrayList<>();
    public final List<Diplomacy.Trade> trades = new ArrayList<>();
    /**
     * A vassal is looked up by its vassal field (first match). An overlord's vassals are collected
     * by the overlord field.
     */
    public final List<Diplomacy.Vassalage> vassalages = new ArrayList<>();
    /** Diplomatic standing per unordered pair, keyed by pair(). */
    public final Map<String, Integer> standing = new HashMap<>();
    /** Cooldowns after breaking a treaty. */
    public final Map<String, Long> brokeNap = new HashMap<>();
    /**
     * These cooldown maps are written and read through longs, keyed by string.
     */
    public final Map<String, Long> brokeAlliance = new HashMap<>();
    public final Map<String, Long> brokeVassal = new HashMap<>();

    /**
     * Player id to chosen title, saved under titleChoice. Keys that are not UUIDs are dropped on
     * load.
     */
    public final Map<UUID, String> titleChoice = new HashMap<>();
    public final Map<UUID, List<String>> customTitles = new HashMap<>();
    /**
     * The TreeSet keeps tag ids sorted, so they are saved in sorted order.
     */
    public final Set<String> blockedTags = new TreeSet<>();
    /**
     * Saved and restored as a whole compound. A save without it loads an empty compound.
     */
    public CompoundTag season = new CompoundTag();
    /**
     * boostPct and boostUntil are saved as they are. A save without them loads zero.
     */
    public double boostPct;
    public long boostUntil;

    /**
     * Both ids are tested with involves, so argument order does not matter. Returns the first
     * matching treaty, or null.
     */
    public Diplomacy.Nap napBetween(UUID a, UUID b) {
        for (var n : naps) if (n.involves(a) && n.involves(b)) return n;
        return null;
    }
    public Diplomacy.Trade tradeBetween(UUID a, UUID b) {
        for (var t : trades) if (t.involves(a) && t.involves(b)) return t;
        return null;
    }
    public Diplomacy.Vassalage vassalageOf(UUID nation) {
        for (var v : vassalages) if (v.vassal.equals(nation)) return v;
        return null;
    }
    public List<Diplomacy.Vassalage> vassalsOf(UUID lord) {
        List<Diplomacy.Vassalage> out = new ArrayList<>();
        for (var v : vassalages) if (v.overlord.equals(lord)) out.add(v);
        return out;
    }
    /**
     * A pair with no entry counts as 0.
     */
    public int standingBetween(UUID a, UUID b) {
        return standing.getOrDefault(pair(a, b), 0);
    }
    /**
     * Zero returns early so no entry is created. For example, +5 then -2 leaves 3 under the key
     * shared by (a,b) and (b,a). An entry whose sum comes to 0 stays in the map.
     */
    public void addStanding(UUID a, UUID b, int amount) {
        if (amount == 0) return;
        standing.merge(pair(a, b), amount, Integer::sum);
    }

    /** Mail visible to a player and/or their nation. */
    public List<Mail> mailFor(UUID player, UUID nation) {
        // A message matches when it is addressed to the player, or to the nation when nation is
        // non-null. A null nation gives personal mail only.
        List<Mail> out = new ArrayList<>();
        for (Mail m : mail) {
            if ((m.toPlayer != null && m.toPlayer.equals(player))
                    || (nation != null && m.toNation != null && m.toNation.equals(nation))) out.add(m);
        }
        out.sort((a, b) -> Long.compare(b.sentAt, a.sentAt)); // newest first
        return out;
    }

    /**
     * Matches mail the same way mailFor does but counts only unread messages, without sorting.
     */
    public int unreadMail(UUID player, UUID nation) {
        int n = 0;
        for (Mail m : mail) {
            if (!m.read && ((m.toPlayer != null && m.toPlayer.equals(player))
                    || (nation != null && m.toNation != null && m.toNation.equals(nation)))) n++;
        }
        return n;
    }

    /** Keep at most `keep` messages for a recipient (read ones dropped first). */
    public void trimMail(UUID player, UUID nation, int keep) {
        // The inbox is newest first, so scanning from its end finds the oldest read message. Only
        // when none is read is the oldest message dropped. With keep 2 and [new unread, mid read,
        // old unread], mid goes and the loop stops at two. A keep of 0 or less empties the inbox.
        List<Mail> inbox = mailFor(player, nation);
        while (inbox.size() > keep) {
            Mail victim = null;
            for (int i = inbox.size() - 1; i >= 0; i--) if (inbox.get(i).read) { victim = inbox.get(i); break; }
            if (victim == null) victim = inbox.get(inbox.size() - 1);
            inbox.remove(victim);
            // Removing from the global list is what deletes the message. A nation-addressed
            // message removed here is gone for every member.
            mail.remove(victim);
        }
    }

    /** Lease on a chunk, if any. */
    public Lands.Lease leaseOf(long chunk) {
        // Compares packed chunk keys and returns the first match, or null.
        for (Lands.Lease l : leases) if (l.chunk == chunk) return l;
        return null;
    }

    public Lands.Listing listingOf(long chunk) {
        for (var l : listings) if (l.chunk == chunk) return l;
        return null;
    }

    /** How many chunks a nation currently rents. */
    public int leasedIn(UUID renter) {
        int n = 0;
        for (Lands.Lease l : leases) if (l.renter.equals(renter)) n++;
        return n;
    }

    /** All live wars a nation participates in. */
    public List<War> warsFor(UUID nation) {
        // Tests participant, while liveWars tests involves. Ended wars stay in the ledger, so
        // every live lookup filters on live().
        List<War> out = new ArrayList<>();
        for (War w : wars) if (w.live() && w.participant(nation)) out.add(w);
        return out;
    }

    // ---------- War standing / admin helpers ----------

    /** Canonical unordered key for a nation pair. */
    public static String pair(UUID a, UUID b) {
        // Ordering by UUID.compareTo gives both argument orders one key: with a before b,
        // pair(a,b) and pair(b,a) both return "a|b". The same id twice gives "a|a".
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    public List<War> liveWars(UUID nation) {
        List<War> out = new ArrayList<>();
        for (War w : wars) if (w.live() && w.involves(nation)) out.add(w);
        return out;
    }

    public War liveWarBetween(UUID a, UUID b) {
        for (War w : wars) if (w.live() && w.involves(a) && w.involves(b)) return w;
        return null;
    }

    /**
     * Also finds ended wars, so a war id still resolves after the war ends.
     */
    public War warById(UUID id) {
        for (War w : wars) if (w.id.equals(id)) return w;
        return null;
    }


    // ---------- player state ----------
    public final Map<UUID, UUID> invites = new HashMap<>();     // invitee -> inviting nation

    /**
     * Returns the saved instance, creating or loading it through FACTORY on first access.
     */
    public static NationData get(MinecraftServer server) {
        // A single instance per server, stored in the overworld's data storage whatever dimension
        // a nation lives in. A new world has no saved file, so the registries item stacks are
        // written with are set here too, not only on save and load.
        if (Nation.REG == null) Nation.REG = server.registryAccess();
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    // =================== queries ===================
    public Collection<Nation> all() { return nations.values(); }

    /**
     * A null id returns null without a map lookup, so of and citizenOf pass unmapped ids straight
     * through.
     */
    public Nation byId(UUID id) { return id == null ? null : nations.get(id); }

    /**
     * The match ignores case and returns the first hit in creation order, since nations is a
     * LinkedHashMap. Nothing here stops two nations sharing a name.
     */
    public Nation byName(String name) {
        for (Nation n : nations.values()) if (n.name.equalsIgnoreCase(name)) return n;
        return null;
    }

    /**
     * Members only. Registered citizens are found through citizenOf.
     */
    public Nation of(UUID player) { return byId(playerNation.get(player)); }
    /** Roster lookup — registered citizens only. */
    public Nation citizenOf(UUID citizenId) { return byId(citizenNation.get(citizenId)); }

    /**
     * The previous nation is compared by reference. Re-adding to the same nation just replaces its
     * roster entry.
     */
    public void addCitizen(Nation n, Citizen c) {
        Nation prev = citizenOf(c.id);
        if (prev != null && prev != n) removeCitizen(prev, c.id);
        n.roster.put(c.id, c);
        citizenNation.put(c.id, n.id);
        setDirty();
    }

    /**
     * The index entry is cleared even when the roster held no such citizen, and then null is
     * returned.
     */
    public Citizen removeCitizen(Nation n, UUID citizenId) {
        Citizen c = n.roster.remove(citizenId);
        citizenNation.remove(citizenId);
        setDirty();
        return c;
    }

    /** Which nation owns the station at this exact position? */
    public Nation stationAt(Level level, BlockPos pos) {
        // Only the owner of the chunk containing pos is checked, so a position recorded by a
        // nation that no longer owns that chunk gives null. circleAt, lecternAt and vaultAt work
        // the same way.
        Nation n = ownerAt(level, pos);
        return (n != null && n.stations.containsKey(pos.asLong())) ? n : null;
    }

    public Nation circleAt(Level level, BlockPos pos) {
        Nation n = ownerAt(level, pos);
        return (n != null && n.circles.containsKey(pos.asLong())) ? n : null;
    }

    public Nation lecternAt(Level level, BlockPos pos) {
        Nation n = ownerAt(level, pos);
        return (n != null && n.lecterns.contains(pos.asLong())) ? n : null;
    }

    public Nation ownerAt(String dimension, ChunkPos pos) {
        Long2ObjectMap<UUID> m = chunkOwners.get(dimension);
        // A dimension with no claims, or an unclaimed chunk, ends in byId(null) and so gives null.
        return m == null ? null : byId(m.get(pos.toLong()));
    }

    public Nation ownerAt(Level level, BlockPos pos) {
        return ownerAt(level.dimension().location().toString(), new ChunkPos(pos));
    }

    public Nation vaultAt(Level level, BlockPos pos) {
        Nation n = ownerAt(level, pos);
        return (n != null && n.vaults.contains(pos.asLong())) ? n : null;
    }

    /** Which nation owns the core block at this exact position? */
    public Nation coreAt(Level level, BlockPos pos) {
        // BlockPos equality compares coordinates, so the position must be exactly the stored core.
        Nation n = ownerAt(level, pos);
        return (n != null && n.core.equals(pos)) ? n : null;
    }

    // =================== mutations ===================
    public Nation create(String name, int color, Level level, BlockPos core, UUID founder, String founderName) {
        // The id is random, and the creation time is wall-clock milliseconds.
        Nation n = new Nation(UUID.randomUUID());
        n.name = name;
        n.color = color;
        n.dimension = level.dimension().location().toString();
        n.core = core.immutable();
        n.createdAt = System.currentTimeMillis();
        nations.put(n.id, n);
        // The founder goes through addMember, so the player index is set and any pending invite is
        // cleared.
        addMember(n, founder, founderName, Rank.RULER);
        setDirty();
        return n;
    }

    /**
     * Any earlier owner in the index is overwritten without a check, so callers must pass
     * unclaimed chunks. The chunk is always indexed under the nation's own dimension.
     */
    public void addChunk(Nation n, ChunkPos pos) {
        n.chunks.add(pos.toLong());
        chunkOwners.computeIfAbsent(n.dimension, d -> new Long2ObjectOpenHashMap<>()).put(pos.toLong(), n.id);
        setDirty();
    }

    public void removeChunk(Nation n, ChunkPos pos) {
        n.chunks.remove(pos.toLong());
        Long2ObjectMap<UUID> m = chunkOwners.get(n.dimension);
        if (m != null) m.remove(pos.toLong());
        setDirty();
    }

    /**
     * Only playerNation is pointed at the new nation, so callers remove the player from any
     * previous nation first.
     */
    public void addMember(Nation n, UUID player, String name, Rank rank) {
        n.members.put(player, rank);
        n.memberNames.put(player, name);
        n.lastSeen.put(player, System.currentTimeMillis());
        playerNation.put(player, n.id);
        invites.remove(player);
        setDirty();
    }

    /**
     * ownerLeft runs before any member data is cleared, so it still sees the player as a member.
     */
    public void removeMember(Nation n, UUID player) {
        CitizenService.ownerLeft(n, player, this);
        n.members.remove(player);
        n.memberNames.remove(player);
        n.memberEp.remove(player);
        n.memberAwakened.remove(player);
        n.lastSeen.remove(player);
        n.lastTaxed.remove(player);
        n.withdrawnToday.remove(player);
        if (player.equals(n.actingRuler)) n.actingRuler = null;
        playerNation.remove(player);
        setDirty();
    }

    /**
     * The player index is untouched, so this is for existing members only.
     */
    public void setRank(Nation n, UUID player, Rank rank) { n.members.put(player, rank); setDirty(); }

    /**
     * Indexes are cleared first, then wars ended, then every cross-reference scrubbed, and only
     * then is the nation dropped.
     */
    public void disband(Nation n) {
        Long2ObjectMap<UUID> m = chunkOwners.get(n.dimension);
        if (m != null) for (long c : n.chunks) m.remove(c);
        for (UUID p : n.members.keySet()) playerNation.remove(p);
        for (UUID c : n.roster.keySet()) citizenNation.remove(c);
        invites.values().removeIf(v -> v.equals(n.id));
        // End any war this nation was part of.
        for (War w : wars)
            if (w.live() && w.involves(n.id)) {
                // Ended wars stay in the ledger with a result text. They are not removed.
                w.state = War.State.ENDED;
                w.inWindow = false;
                w.endedAt = System.currentTimeMillis();
                w.result = n.name + " was disbanded";
            }
        // ---- Memory wipe: scrub every reference to this nation before dropping it. ----
        for (Nation other : nations.values()) {
            other.allies.remove(n.id);
            other.allyOffers.remove(n.id);
            other.gateAccess.remove(n.id);
        }
        for (War w : wars) { w.attackerAllies.remove(n.id); w.defenderAllies.remove(n.id); }
        landOffers.removeIf(o -> o.buyer.equals(n.id) || o.seller.equals(n.id));
        listings.removeIf(l -> l.owner.equals(n.id));
        tradeInbox.remove(n.id);
        // Trade listings: dissolve the seller's listings; bids on them are refunded to the bidder's inbox.
        Set<UUID> deadListings = new HashSet<>();
        // Listing ids are collected before the removal on the next line, so bids on them can still
        // be found afterwards.
        for (Trade.Listing l : tradeListings) if (l.seller.equals(n.id)) deadListings.add(l.id);
        tradeListings.removeIf(l -> l.seller.equals(n.id));
        // The loop runs over a copy because it removes from tradeOffers.
        for (Trade.Offer o : new ArrayList<>(tradeOffers)) {
            // Offers made by the disbanded nation are dropped without refund. Other nations' bids
            // on its listings go back to their own inboxes.
            if (o.from.equals(n.id)) tradeOffers.remove(o);
            else if (deadListings.contains(o.listing)) {
                tradeOffers.remove(o);
                tradeInbox.computeIfAbsent(o.from, k -> new ArrayList<>()).addAll(o.items);
            }
        }
        leases.removeIf(l -> l.owner.equals(n.id) || l.renter.equals(n.id));
        mail.removeIf(x -> (x.toNation != null && x.toNation.equals(n.id))
                || (x.fromNation != null && x.fromNation.equals(n.id)));
        naps.removeIf(x -> x.involves(n.id));
        trades.removeIf(x -> x.involves(n.id));
        vassalages.removeIf(x -> n.id.equals(x.overlord) || n.id.equals(x.vassal));
        // A key containing the id string on either side of the pair is removed.
        standing.keySet().removeIf(k -> k.contains(n.id.toString()));
        // ---- end wipe ----
        for (Nation other : nations.values()) {
            // Pending treaty offers from the disbanded nation are removed from every other nation.
            other.napOffers.remove(n.id); other.tradeOffers.remove(n.id); other.vassalOffers.remove(n.id);
        }
        nations.remove(n.id);
        setDirty();
    }

    // =================== persistence ===================
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // REG is set before any nation is written, because item stacks are serialised with these
        // registries.
        Nation.REG = reg;
        ListTag list = new ListTag();
        // Nations are written in creation order, and load reinserts them in that order.
        for (Nation n : nations.values()) list.add(n.save());
        tag.put("nations", list);
        CompoundTag ctc = new CompoundTag();
        titleChoice.forEach((p, t) -> ctc.putString(p.toString(), t));
        tag.put("titleChoice", ctc);
        CompoundTag cct = new CompoundTag();
        customTitles.forEach((p, titles) -> {
            ListTag lt = new ListTag();
            for (String t : titles) lt.add(StringTag.valueOf(t));
            cct.put(p.toString(), lt);
        });
        tag.put("customTitles", cct);
        ListTag bt = new ListTag();
        for (String id : blockedTags) bt.add(StringTag.valueOf(id));
        tag.put("blockedTags", bt);
        tag.putDouble("boostPct", boostPct);
        tag.putLong("boostUntil", boostUntil);
        tag.put("season", season);
        ListTag wl = new ListTag();
        for (War w : wars) wl.add(w.save());
        tag.put("wars", wl);
        tag.put("pairCooldown", longs(pairCooldown));
        CompoundTag pu = new CompoundTag();
        protectedUntil.forEach((k, v) -> pu.putLong(k.toString(), v));
        tag.put("protectedUntil", pu);
        tag.put("aggression", longs(aggression));
        tag.put("brokeAlliance", longs(brokeAlliance));
        ListTag lo = new ListTag();
        for (Lands.Offer o : landOffers) lo.add(o.save());
        tag.put("landOffers", lo);
        ListTag ll = new ListTag();
        for (Lands.Listing l : listings) ll.add(l.save());
        tag.put("listings", ll);
        // The trade market is written as one compound and read back by Trade.loadAll.
        tag.put("trade", Trade.saveAll(tradeListings, tradeOffers, tradeInbox));
        ListTag rh = new ListTag();
        // Each hold is written with its key, but load reads only the player and items.
        for (Map.Entry<String, Map.Entry<UUID, List<Trade.Stack>>> e : holds.entrySet()) {
            CompoundTag h = new CompoundTag();
            h.putString("key", e.getKey());
            h.putUUID("player", e.getValue().getKey());
            h.put("items", Trade.saveStacks(e.getValue().getValue()));
            rh.add(h);
        }
        tag.put("ritualHolds", rh);
        ListTag os = new ListTag();
        for (Map.Entry<UUID, List<Trade.Stack>> e : owed.entrySet()) {
            CompoundTag owedTag = new CompoundTag();
            owedTag.putUUID("player", e.getKey());
            owedTag.put("items", Trade.saveStacks(e.getValue()));
            os.add(owedTag);
        }
        tag.put("owedItems", os);
        ListTag tf = new ListTag();
        for (String s : tempForced) tf.add(StringTag.valueOf(s));
        tag.put("tempForced", tf);
        ListTag ls = new ListTag();
        for (Lands.Lease l : leases) ls.add(l.save());
        tag.put("leases", ls);
        ListTag ml = new ListTag();
        for (Mail m : mail) ml.add(m.save());
        tag.put("mail", ml);
        ListTag na = new ListTag();
        for (Diplomacy.Nap n : naps) na.add(n.save());
        tag.put("naps", na);
        ListTag tr = new ListTag();
        for (Diplomacy.Trade t : trades) tr.add(t.save());
        tag.put("trades", tr);
        ListTag va = new ListTag();
        for (Diplomacy.Vassalage v : vassalages) va.add(v.save());
        tag.put("vassalages", va);
        CompoundTag st = new CompoundTag();
        standing.forEach((k, v) -> st.putInt(k, v));
        tag.put("standing", st);
        tag.put("brokeNap", longs(brokeNap));
        tag.put("brokeVassal", longs(brokeVassal));
        // invites is not written, so pending invites last only until the server stops.
        return tag;
    }

    /**
     * Writes each string-keyed long as one entry of a compound. Load reads these back key by key.
     */
    private static CompoundTag longs(Map<String, Long> m) {
        CompoundTag t = new CompoundTag();
        m.forEach((k, v) -> t.putLong(k, v));
        return t;
    }

    /**
     * REG is set before Nation.load runs. The indexes are rebuilt per nation, and storage is
     * recalculated only once every nation is in place.
     */
    private static NationData load(CompoundTag tag, HolderLookup.Provider reg) {
        NationData data = new NationData();
        Nation.REG = reg;
        // Titles are loaded before nations.
        CompoundTag tc = tag.getCompound("titleChoice");
        // A missing key reads as an empty compound or list, or as zero, so a save without a
        // section loads that section empty.
        CompoundTag cct = tag.getCompound("customTitles");
        for (String k : cct.getAllKeys()) {
            // A key that is not a UUID is skipped on its own instead of failing the whole load.
            try {
                List<String> lst = new ArrayList<>();
                for (Tag t : cct.getList(k, Tag.TAG_STRING)) lst.add(t.getAsString());
                data.customTitles.put(UUID.fromString(k), lst);
            } catch (IllegalArgumentException ignored) {}
        }
        for (Tag t : tag.getList("blockedTags", Tag.TAG_STRING))
            data.blockedTags.add(t.getAsString());
        data.boostPct = tag.getDouble("boostPct");
        data.boostUntil = tag.getLong("boostUntil");
        data.season = tag.getCompound("season");
        for (String k : tc.getAllKeys()) {
            try { data.titleChoice.put(UUID.fromString(k), tc.getString(k)); } catch (IllegalArgumentException ignored) {}
        }
        ListTag list = tag.getList("nations", Tag.TAG_COMPOUND);
        // The three indexes are rebuilt here from each nation's chunks, members and roster.
        for (Tag t : list) {
            Nation n = Nation.load((CompoundTag) t);
            data.nations.put(n.id, n);
            Long2ObjectMap<UUID> m = data.chunkOwners.computeIfAbsent(n.dimension, d -> new Long2ObjectOpenHashMap<>());
            for (long c : n.chunks) m.put(c, n.id);
            for (UUID p : n.members.keySet()) data.playerNation.put(p, n.id);
            for (UUID c : n.roster.keySet()) data.citizenNation.put(c, n.id);
        }
        ListTag wl = tag.getList("wars", Tag.TAG_COMPOUND);
        for (Tag t : wl) data.wars.add(War.load((CompoundTag) t));
        CompoundTag pc = tag.getCompound("pairCooldown");
        for (String k : pc.getAllKeys()) data.pairCooldown.put(k, pc.getLong(k));
        CompoundTag pu = tag.getCompound("protectedUntil");
        for (String k : pu.getAllKeys()) try { data.protectedUntil.put(UUID.fromString(k), pu.getLong(k)); } catch (IllegalArgumentException ignored) {}
        CompoundTag ag = tag.getCompound("aggression");
        for (String k : ag.getAllKeys()) data.aggression.put(k, ag.getLong(k));
        CompoundTag ba = tag.getCompound("brokeAlliance");
        for (String k : ba.getAllKeys()) data.brokeAlliance.put(k, ba.getLong(k));
        ListTag lo = tag.getList("landOffers", Tag.TAG_COMPOUND);
        for (Tag t : lo) data.landOffers.add(Lands.Offer.load((CompoundTag) t));
        ListTag ll = tag.getList("listings", Tag.TAG_COMPOUND);
        for (Tag t : ll) data.listings.add(Lands.Listing.load((CompoundTag) t));
        ListTag ls = tag.getList("leases", Tag.TAG_COMPOUND);
        for (Tag t : ls) data.leases.add(Lands.Lease.load((CompoundTag) t));
        Trade.loadAll(tag.getCompound("trade"), data.tradeListings, data.tradeOffers, data.tradeInbox);
        // Pending ritual holds are returned to their players as owed items on load.
        for (Tag t : tag.getList("owedItems", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            // An entry without a player UUID is dropped, along with its items.
            if (!o.hasUUID("player")) continue;
            data.owed.computeIfAbsent(o.getUUID("player"), k -> new ArrayList<>())
                    .addAll(Trade.loadStacks(o.getList("items", Tag.TAG_COMPOUND)));
        }
        // Saved holds are added to any items already owed to the same player, under the same rule
        // for missing UUIDs.
        for (Tag t : tag.getList("ritualHolds", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            if (!o.hasUUID("player")) continue;
            data.owed.computeIfAbsent(o.getUUID("player"), k -> new ArrayList<>())
                    .addAll(Trade.loadStacks(o.getList("items", Tag.TAG_COMPOUND)));
        }
        for (Tag t : tag.getList("tempForced", Tag.TAG_STRING)) data.tempForced.add(t.getAsString());
        for (Tag t : tag.getList("mail", Tag.TAG_COMPOUND)) data.mail.add(Mail.load((CompoundTag) t));
        for (Tag t : tag.getList("naps", Tag.TAG_COMPOUND)) data.naps.add(Diplomacy.Nap.load((CompoundTag) t));
        for (Tag t : tag.getList("trades", Tag.TAG_COMPOUND)) data.trades.add(Diplomacy.Trade.load((CompoundTag) t));
        for (Tag t : tag.getList("vassalages", Tag.TAG_COMPOUND)) data.vassalages.add(Diplomacy.Vassalage.load((CompoundTag) t));
        CompoundTag st = tag.getCompound("standing");
        for (String k : st.getAllKeys()) data.standing.put(k, st.getInt(k));
        CompoundTag bn = tag.getCompound("brokeNap");
        for (String k : bn.getAllKeys()) data.brokeNap.put(k, bn.getLong(k));
        CompoundTag bv = tag.getCompound("brokeVassal");
        for (String k : bv.getAllKeys()) data.brokeVassal.put(k, bv.getLong(k));
        // Recalculate derived storage on load.
        for (Nation n : data.nations.values()) WorkService.recalcStorage(n);
        return data;
    }
}
