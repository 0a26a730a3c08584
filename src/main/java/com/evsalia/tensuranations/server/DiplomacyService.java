/*
 * Handles diplomacy between nations: Non-Aggression Pacts, Trade Agreements, vassalage and
 * treasury transfers. Public entry points take the acting player and a target nation id. They
 * resolve both nations, check war, standing and existing agreements, then change NationData, mark
 * it dirty and send chat messages. Offers sit in the receiving nation's offer map until it
 * accepts, declines or offers back, which counts as accepting. A server tick listener runs
 * tributes, daily trade trickles and ally standing every 200 ticks. addToTable writes the War
 * Table view of all of this into an NBT tag.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Diplomacy;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Non-Aggression Pacts, Trade Agreements with daily auto-trickle, Vassalage (with forced allies), and
 *  nation-to-nation treasury Transfers with scaling standing bonuses. */
public final class DiplomacyService {

    /**
     * All members are static, so no instance is ever created.
     */
    private DiplomacyService() {}

    /* ---------------------------------------------------------------- lifecycle & background */

    public static void register() {
        // Call register once at setup. Each call adds another listener, and each listener runs
        // tick on its own.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // The remainder test passes only when the tick count modulo 200 equals 133, so tick
            // runs at most once per 200 server ticks.
            if (e.getServer().getTickCount() % 200 != 133) return; // ~10s
            // A failure is logged and then dropped. Any vassalages or trades after the failing one
            // wait for the next run, and the exception never leaves the event listener.
            try { tick(e.getServer()); }
            catch (Exception ex) { TensuraNations.LOG.warn("[Tensura Nations] Diplomacy tick failed: {}", ex.toString()); }
        });
    }

    /**
     * Every player-facing action finds the acting nation through WarService.leaderAtTable. When
     * that returns null, the action does nothing and tells the player nothing.
     */
    static Nation leader(ServerPlayer sp) { return WarService.leaderAtTable(sp, NationData.get(sp.getServer())); }
    static Nation other(NationData data, String id) {
        // A target id that is not a valid UUID gives null instead of throwing. The callers treat
        // that null as a silent no-op, just like an unknown nation.
        try { return data.byId(UUID.fromString(id)); } catch (IllegalArgumentException e) { return null; }
    }

    /* ----------------------------------------------------- Non-Aggression Pacts */

    public static void napOffer(ServerPlayer from, String targetId) {
        // Checks run in a fixed order: same nation, existing pact, live war, then standing below
        // STANDING_MIN_NAP. Only the first failing check is reported.
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || b == a) return;
        if (data.napBetween(a.id, b.id) != null) { NationService.say(from, NationService.err("You already have a Non-Aggression Pact.")); return; }
        if (data.liveWarBetween(a.id, b.id) != null) { NationService.say(from, NationService.err("You can't make peace terms with a nation you're at war with. Offer peace instead.")); return; }
        if (data.standingBetween(a.id, b.id) < Config.STANDING_MIN_NAP.get()) {
            NationService.say(from, NationService.err("Your standing with " + b.name + " is too low for a Non-Aggression Pact.")); return;
        }
        // An offer is stored in the receiver's napOffers, keyed by the offerer. If our own map
        // already holds b's offer, both sides want the pact, so this accepts it instead of making
        // a second, crossing offer.
        if (a.napOffers.containsKey(b.id)) { napAccept(from, targetId); return; } // they already offered → accept
        // The value is the offer time in milliseconds. Nothing in this class reads it; the key
        // alone marks a pending offer.
        b.napOffers.put(a.id, System.currentTimeMillis());
        data.setDirty();
        NationService.tellMembers(server, b, Component.literal("\uD83D\uDD4A ").withStyle(ChatFormatting.AQUA)
                .append(a.displayName()).append(Component.literal(" offers a Non-Aggression Pact. Answer at a War Table.").withStyle(ChatFormatting.AQUA)));
        NationService.say(from, NationService.ok("Non-Aggression Pact offered to " + b.name + "."));
        // A nation with the test flag set accepts at once. b is passed as the accepting side, so
        // the pact is created in the same call.
        if (b.test) napAccept(server, data, b, a);
    }

    /**
     * The accepting leader can only accept an offer that sits in its own incoming map. A stale or
     * made-up target id simply returns.
     */
    public static void napAccept(ServerPlayer from, String targetId) {
        NationData data = NationData.get(from.getServer());
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || !a.napOffers.containsKey(b.id)) return;
        napAccept(from.getServer(), data, a, b);
    }

    /**
     * Shared by the player path, mutual offers and test auto-accept. It makes no checks of its
     * own, so callers must have ruled out an existing pact.
     */
    static void napAccept(MinecraftServer server, NationData data, Nation a, Nation b) {
        // Offers are cleared in both directions, so a crossing offer the other way does not linger
        // after the pact is signed.
        a.napOffers.remove(b.id); b.napOffers.remove(a.id);
        Diplomacy.Nap nap = new Diplomacy.Nap(); nap.a = a.id; nap.b = b.id; nap.since = System.currentTimeMillis();
        data.naps.add(nap);
        data.setDirty();
        WarService.voice(server, a.displayName().append(Component.literal(" and ").withStyle(ChatFormatting.WHITE)).append(b.displayName())
                .append(Component.literal(" have signed a Non-Aggression Pact.").withStyle(ChatFormatting.WHITE)));
    }

    public static void napDecline(ServerPlayer from, String targetId) {
        NationData data = NationData.get(from.getServer());
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        // Only our incoming offer from b is removed. Any offer we sent to b stays in b's map.
        a.napOffers.remove(b.id);
        data.setDirty();
        NationService.tellMembers(from.getServer(), b, NationService.info(a.name + " declined the Non-Aggression Pact."));
        NationService.say(from, NationService.ok("Declined."));
    }

    public static void napBreak(ServerPlayer from, String targetId) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        Diplomacy.Nap nap = data.napBetween(a.id, b.id);
        if (nap == null) return;
        // Either party may break the pact, because napBetween is given both ids. The breaker's
        // standing with b drops by STANDING_BREAK_PACT_EARLY.
        data.naps.remove(nap);
        data.addStanding(a.id, b.id, -Config.STANDING_BREAK_PACT_EARLY.get());
        // pairCooldown stores an expiry time, not a duration. With a 3-day setting it becomes now
        // + 3 × 86,400,000 = now + 259,200,000 ms.
        data.pairCooldown.put(NationData.pair(a.id, b.id),
                System.currentTimeMillis() + Config.NAP_BREAK_COOLDOWN_DAYS.get() * 86_400_000L);
        data.setDirty();
        NationService.tellMembers(server, b, NationService.info(a.name + " has broken the Non-Aggression Pact. Neither of you can declare on the other for "
                + Config.NAP_BREAK_COOLDOWN_DAYS.get() + " days."));
        NationService.say(from, NationService.ok("Pact broken."));
    }

    /* ------------------------------------------------------ Trade Agreements (+ trickle) */

    public static void tradeOffer(ServerPlayer from, String targetId) {
        // This mirrors napOffer, using the trade-agreement map, list and the STANDING_MIN_TRADE
        // threshold.
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || b == a) return;
        if (data.tradeBetween(a.id, b.id) != null) { NationService.say(from, NationService.err("You already have a Trade Agreement.")); return; }
        if (data.liveWarBetween(a.id, b.id) != null) { NationService.say(from, NationService.err("You can't trade with a nation you're at war with.")); return; }
        if (data.standingBetween(a.id, b.id) < Config.STANDING_MIN_TRADE.get()) {
            NationService.say(from, NationService.err("Your standing with " + b.name + " is too low for a Trade Agreement.")); return;
        }
        // A pending offer from b becomes an acceptance, just as with pacts.
        if (a.tradeOffers.containsKey(b.id)) { tradeAccept(from, targetId); return; }
        b.tradeOffers.put(a.id, System.currentTimeMillis());
        data.setDirty();
        NationService.tellMembers(server, b, Component.literal("\uD83D\uDCB0 ").withStyle(ChatFormatting.AQUA)
                .append(a.displayName()).append(Component.literal(" offers a Trade Agreement. Answer at a War Table.").withStyle(ChatFormatting.AQUA)));
        NationService.say(from, NationService.ok("Trade Agreement offered to " + b.name + "."));
        // A test-flagged target signs immediately with itself as the accepting side.
        if (b.test) tradeAccept(server, data, b, a);
    }

    public static void tradeAccept(ServerPlayer from, String targetId) {
        NationData data = NationData.get(from.getServer());
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || !a.tradeOffers.containsKey(b.id)) return;
        tradeAccept(from.getServer(), data, a, b);
    }

    static void tradeAccept(MinecraftServer server, NationData data, Nation a, Nation b) {
        // Both offer directions are cleared, so an agreement leaves no pending offer behind.
        a.tradeOffers.remove(b.id); b.tradeOffers.remove(a.id);
        Diplomacy.Trade t = new Diplomacy.Trade();
        // lastTrickleAt starts at signing time, so the first daily trickle and the first trade-day
        // standing come one DAY after the agreement is made.
        t.a = a.id; t.b = b.id; t.since = System.currentTimeMillis(); t.lastTrickleAt = t.since;
        data.trades.add(t);
        data.setDirty();
        WarService.voice(server, a.displayName().append(Component.literal(" and ").withStyle(ChatFormatting.WHITE)).append(b.displayName())
                .append(Component.literal(" have signed a Trade Agreement.").withStyle(ChatFormatting.WHITE)));
    }

    public static void tradeDecline(ServerPlayer from, String targetId) {
        NationData data = NationData.get(from.getServer());
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        a.tradeOffers.remove(b.id);
        data.setDirty();
        NationService.tellMembers(from.getServer(), b, NationService.info(a.name + " declined the Trade Agreement."));
        NationService.say(from, NationService.ok("Declined."));
    }

    public static void tradeBreak(ServerPlayer from, String targetId) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        Diplomacy.Trade t = data.tradeBetween(a.id, b.id);
        if (t == null) return;
        data.trades.remove(t);
        // Breaking costs the same standing penalty as breaking a pact. Unlike napBreak, no pair
        // cooldown is set.
        data.addStanding(a.id, b.id, -Config.STANDING_BREAK_PACT_EARLY.get());
        data.setDirty();
        NationService.tellMembers(server, b, NationService.info(a.name + " has broken the Trade Agreement."));
        NationService.say(from, NationService.ok("Trade Agreement broken."));
    }

    /** Configure our daily auto-trickle to a trading partner. amountS = amount per day; blank/0 = off. */
    public static void tradeTrickle(ServerPlayer from, String targetId, String amountS) {
        NationData data = NationData.get(from.getServer());
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        // Only an existing agreement can carry a trickle. Without one the call returns with no
        // message.
        Diplomacy.Trade t = data.tradeBetween(a.id, b.id);
        if (t == null) return;
        // A blank amount or the literal "0" turns the trickle off without calling parseAmount. Any
        // other text is parsed, and a result of zero or less is also treated as off by
        // moveTrickle.
        long amt = (amountS.isBlank() || amountS.equals("0")) ? 0 : NationService.parseAmount(amountS);
        // Each agreement has two trickle fields, one per direction. The side is chosen by whether
        // we are party a: if our id is t.a, we set trickleAtoB, otherwise trickleBtoA.
        if (t.a.equals(a.id)) t.trickleAtoB = amt; else t.trickleBtoA = amt;
        data.setDirty();
        NationService.say(from, NationService.ok(amt <= 0 ? "Daily trickle to " + b.name + " turned off."
                : "Sending " + NationService.fmt(amt) + " a day to " + b.name + "."));
    }

    /* --------------------------------------------------------------- Vassalage (offer & accept both go through a War Table) */

    public static void vassalOffer(ServerPlayer from, String targetId, String tributeS) {
        // The proposer becomes overlord (a) and the target becomes vassal (b).
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || b == a) return;
        // A nation can have only one overlord, so a target that is already a vassal cannot be
        // offered vassalage.
        if (data.vassalageOf(b.id) != null) { NationService.say(from, NationService.err(b.name + " already has an overlord.")); return; }
        // A nation that is itself a vassal cannot become an overlord. This keeps vassalage one
        // level deep.
        if (data.vassalageOf(a.id) != null) { NationService.say(from, NationService.err("A vassal nation can't take its own vassal.")); return; }
        // Checking both directions also blocks an offer to your own overlord.
        if (vassalageBetween(data, a.id, b.id) != null) { NationService.say(from, NationService.err(b.name + " is already your vassal.")); return; }
        if (data.liveWarBetween(a.id, b.id) != null) { NationService.say(from, NationService.err("You're at war with them.")); return; }
        if (data.standingBetween(a.id, b.id) < Config.STANDING_MIN_VASSAL.get()) {
            NationService.say(from, NationService.err("Your standing with " + b.name + " is too low to propose vassalage.")); return;
        }
        long now = System.currentTimeMillis();
        // brokeVassal holds the expiry time set when vassalage between this pair was last broken
        // or released. A missing entry or a past time lets the offer through.
        Long coolUntil = data.brokeVassal.get(NationData.pair(a.id, b.id));
        if (coolUntil != null && coolUntil > now) { NationService.say(from, NationService.err("You broke vassalage too recently to propose it again.")); return; }
        // The tribute cap is a share of the vassal's current treasury, rounded down. For example,
        // a treasury of 5,000 with a 0.2 share gives a cap of 1,000.
        long cap = (long) Math.floor(b.treasury * Config.VASSAL_TRIBUTE_PCT.get());
        // The requested tribute is clamped into the range 0 to cap. With the cap above, "1500"
        // becomes 1,000, and a negative parse result becomes 0.
        long tribute = Math.max(0, Math.min(cap, NationService.parseAmount(tributeS)));
        // The offer is kept on the vassal side, keyed by the overlord, with the clamped tribute as
        // its value. A newer offer from the same overlord replaces the older one.
        b.vassalOffers.put(a.id, tribute);
        data.setDirty();
        NationService.tellMembers(server, b, Component.literal("\uD83C\uDFF0 ").withStyle(ChatFormatting.GOLD)
                .append(a.displayName()).append(Component.literal(" offers to be your overlord, for "
                        + NationService.fmt(tribute) + " tribute a day. Answer at a War Table.").withStyle(ChatFormatting.GOLD)));
        NationService.say(from, NationService.ok("Vassalage offered to " + b.name + " at " + NationService.fmt(tribute) + " tribute a day (capped at " + NationService.fmt(cap) + ")."));
        // A test-flagged target accepts at once. Here a stays overlord and b stays vassal.
        if (b.test) vassalAccept(server, data, a, b);
    }

    /** The vassal accepts an offer at our War Table. */
    public static void vassalAccept(ServerPlayer from, String targetId) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        // The roles are reversed from vassalOffer: the leader at the table is the vassal (b), and
        // the target id is the overlord (a).
        Nation b = leader(from); Nation a = other(data, targetId); // a = overlord who offered
        if (b == null || a == null) return;
        if (!b.vassalOffers.containsKey(a.id)) { NationService.say(from, NationService.err("There's no offer from " + a.name + ".")); return; }
        // Another overlord may have taken this nation since the offer was made, so this is checked
        // again before accepting.
        if (data.vassalageOf(b.id) != null) { NationService.say(from, NationService.err("You already have an overlord.")); return; }
        vassalAccept(server, data, a, b);
        NationService.say(from, NationService.ok("You are now a vassal of " + a.name + "."));
    }

    static void vassalAccept(MinecraftServer server, NationData data, Nation a /* overlord */, Nation b /* vassal */) {
        // Removing the offer returns its tribute, so an offer can be used only once. A null means
        // there was no offer.
        Long tribute = b.vassalOffers.remove(a.id);
        if (tribute == null || data.vassalageOf(b.id) != null) return;
        // The cap is worked out again from the vassal's treasury at the moment of acceptance. If
        // the treasury fell from 5,000 to 2,000 since the offer (with a 0.2 share), an offered
        // 1,000 tribute becomes 400.
        long cap = (long) Math.floor(b.treasury * Config.VASSAL_TRIBUTE_PCT.get());
        makeVassal(server, data, a, b, Math.min(tribute, cap), /*forced*/ false);
    }

    public static void vassalDecline(ServerPlayer from, String targetId) {
        NationData data = NationData.get(from.getServer());
        Nation b = leader(from); Nation a = other(data, targetId);
        if (b == null || a == null) return;
        // Removes the pending offer from a, if there is one, and tells a's members in either case.
        b.vassalOffers.remove(a.id);
        data.setDirty();
        NationService.tellMembers(from.getServer(), a, NationService.info(b.name + " declined vassalage."));
        NationService.say(from, NationService.ok("Declined."));
    }

    /**
     * Makes the vassalage record and announces it to the server. It does not check for an existing
     * overlord; forceVassalage and vassalAccept check that before calling.
     */
    static void makeVassal(MinecraftServer server, NationData data, Nation a, Nation b, long tribute, boolean forced) {
        Diplomacy.Vassalage v = new Diplomacy.Vassalage();
        v.overlord = a.id; v.vassal = b.id; v.tribute = Math.max(0, tribute);
        // lastPaidAt starts at creation, so the first tribute is due a full tribute interval
        // later.
        v.since = System.currentTimeMillis(); v.lastPaidAt = v.since; v.forced = forced;
        data.vassalages.add(v);
        data.setDirty();
        WarService.voice(server, b.displayName()
                .append(Component.literal(forced ? " has been forced into vassalage under " : " has become a vassal of ").withStyle(ChatFormatting.WHITE))
                .append(a.displayName()).append(Component.literal(", paying " + NationService.fmt(v.tribute) + " tribute a day.").withStyle(ChatFormatting.WHITE)));
    }

    /* ----------------------------------------------- forced vassalage */

    /** If the target isn't already in vassalage, immediately make the attacker their overlord. */
    public static void forceVassalage(MinecraftServer server, NationData data, Nation attacker, Nation target) {
        // Does nothing if the target already has an overlord or is the attacker itself.
        if (data.vassalageOf(target.id) != null || attacker == target) return;
        // A forced vassal pays the full cap, so the tribute is the whole configured share of its
        // treasury at this moment.
        makeVassal(server, data, attacker, target, (long) Math.floor(target.treasury * Config.VASSAL_TRIBUTE_PCT.get()), /*forced*/ true);
    }

    /* ---------------------------------------------------------------- break vassalage */

    public static void vassalBreak(ServerPlayer from, String targetId) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null) return;
        // Either the overlord or the vassal may break vassalage, because the lookup matches both
        // directions.
        Diplomacy.Vassalage v = vassalageBetween(data, a.id, b.id);
        if (v == null) return;
        // The two nations are fetched before the record is removed, so the announcement can name
        // them. It is skipped if either one no longer exists.
        Nation overlord = data.byId(v.overlord), vassal = data.byId(v.vassal);
        data.vassalages.remove(v);
        // Breaking costs standing and sets the re-vassal cooldown that vassalOffer checks.
        data.addStanding(a.id, b.id, -Config.STANDING_BREAK_PACT_EARLY.get());
        data.brokeVassal.put(NationData.pair(a.id, b.id), System.currentTimeMillis() + Config.VASSAL_REVASSAL_COOLDOWN_DAYS.get() * 86_400_000L);
        // The former overlord is taken out of the vassal's live wars.
        clearForcedAllies(data, v.overlord, v.vassal);
        data.setDirty();
        if (overlord != null && vassal != null) {
            WarService.voice(server, vassal.displayName().append(Component.literal(" is no longer a vassal of ").withStyle(ChatFormatting.WHITE))
                    .append(overlord.displayName()).append(Component.literal(".").withStyle(ChatFormatting.WHITE)));
        }
        NationService.say(from, NationService.ok("Vassalage ended."));
    }

    /* --------------------------------------- overlord decides (keep / release) on a missed tribute payment */

    public static void vassalDecide(ServerPlayer from, String vassalId, boolean keep) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, vassalId);
        if (a == null || b == null) return;
        // The record is found through the vassal, then checked three ways: it must exist, the
        // acting nation must be its overlord, and a payment must be flagged as missed.
        Diplomacy.Vassalage v = data.vassalageOf(b.id);
        // Since paymentMissed is required, this call cannot end a vassalage that is up to date
        // with its tribute.
        if (v == null || !v.overlord.equals(a.id) || !v.paymentMissed) return;
        if (keep) {
            v.paymentMissed = false;          // forgive this cycle
            // Resetting lastPaidAt means the next tribute attempt comes a full interval from now,
            // not right away on the next tick.
            v.lastPaidAt = System.currentTimeMillis();
            data.setDirty();
            NationService.say(from, NationService.ok("You'll keep " + b.name + " as a vassal; this payment is forgiven."));
        } else {
            // Releasing a vassal sets the same cooldown as vassalBreak, but no standing is taken
            // off.
            data.vassalages.remove(v);
            data.brokeVassal.put(NationData.pair(a.id, b.id), System.currentTimeMillis() + Config.VASSAL_REVASSAL_COOLDOWN_DAYS.get() * 86_400_000L);
            clearForcedAllies(data, v.overlord, v.vassal);
            data.setDirty();
            WarService.voice(server, b.displayName().append(Component.literal(" has been released from vassalage under ").withStyle(ChatFormatting.WHITE))
                    .append(a.displayName()).append(Component.literal(" over unpaid tribute.").withStyle(ChatFormatting.WHITE)));
        }
    }

    /**
     * This lookup ignores direction. It returns the first vassalage where the two ids appear in
     * either role, or null if there is none.
     */
    static Diplomacy.Vassalage vassalageBetween(NationData data, UUID a, UUID b) {
        for (Diplomacy.Vassalage v : data.vassalages)
            if ((v.overlord.equals(a) && v.vassal.equals(b)) || (v.overlord.equals(b) && v.vassal.equals(a))) return v;
        return null;
    }

    /** Vassalage ends → the overlord stops taking part in its former vassal's live wars. */
    static void clearForcedAllies(NationData data, UUID overlord, UUID vassal) {
        // Only live wars that involve the former vassal are changed; finished wars keep their
        // participant sets.
        for (War w : data.wars) {
            if (!w.live() || !w.involves(vassal)) continue;
            // The overlord is removed from the forced, defender and attacker ally sets in each of
            // those wars.
            w.forcedAllies.remove(overlord); w.defenderAllies.remove(overlord); w.attackerAllies.remove(overlord);
        }
    }

    /** Drags the vassal's overlord into the war on the defender side, unless it already takes part. */
    public static void dragOverlordIn(MinecraftServer server, NationData data, War war, Nation vassal) {
        // A nation without an overlord is left alone.
        Diplomacy.Vassalage v = data.vassalageOf(vassal.id);
        if (v == null) return;
        Nation o = data.byId(v.overlord);
        // An overlord that already takes part, on either side, is not added again. This avoids
        // duplicates and keeps it from being put on both sides.
        if (o == null || war.participant(o.id)) return;
        war.defenderAllies.add(o.id);
        // Also recording the overlord as a forced ally marks it as one that clearForcedAllies will
        // remove when the vassalage ends.
        war.forcedAllies.add(o.id);
        data.setDirty();
        NationService.tellMembers(server, o, Component.literal("\u2694 Your vassal ").withStyle(ChatFormatting.GOLD)
                .append(vassal.displayName()).append(Component.literal(" is under attack. You're drawn into this war to defend them.").withStyle(ChatFormatting.GOLD)));
    }

    /** Cost multiplier for vassal nations funding wars. */
    public static double warCostMultiplier(NationData data, Nation n) {
        // Any nation that currently has an overlord gets the configured multiplier. Every other
        // nation gets 1.0, which means no change.
        return data.vassalageOf(n.id) != null ? Config.VASSAL_WAR_COST_MULT.get() : 1.0;
    }

    /* ------------------------------------------------------------------ Transfers (nation-to-nation) */

    public static void transfer(ServerPlayer from, String targetId, String amountS) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        Nation a = leader(from); Nation b = other(data, targetId);
        if (a == null || b == null || b == a) return;
        // Amounts are given as coin text. Zero, negative or unparseable input is rejected before
        // any money moves.
        long sent = NationService.parseAmount(amountS);
        if (sent <= 0) { NationService.say(from, NationService.err("Type an amount like 50s, 2g or 1g 50s.")); return; }
        // The full amount sent must be covered by the treasury. Tax is taken from what is sent,
        // not added on top of it.
        if (sent > a.treasury) { NationService.say(from, NationService.err("Your treasury only has " + NationService.fmt(a.treasury) + ".")); return; }
        double tax = taxBetween(data, a, b);
        // Tax is rounded down, so the receiver keeps any fraction. Sending 1,000 at a rate of 0.1
        // gives taxed = 100 and received = 900.
        long taxed = (long) Math.floor(sent * tax);
        long received = sent - taxed;
        // The tax is taken from the sender along with the rest of the amount, but it is not
        // credited to any nation.
        a.treasury -= sent;
        b.treasury += received;
        a.addLog(from.getGameProfile().getName(), -sent, "Sent to " + b.name + (taxed > 0 ? " (" + NationService.fmt(taxed) + " tax)" : ""));
        b.addLog("Transfer", received, "Received from " + a.name);
        // Standing grows only for each whole 1,000 sent, using the full amount before tax. Sending
        // 2,500 gives 2 × STANDING_PER_1000_SENT, and sending 999 gives nothing.
        int standingGain = (int) (sent / 1000L) * Config.STANDING_PER_1000_SENT.get();
        data.addStanding(a.id, b.id, standingGain); // scales with the amount sent
        data.setDirty();
        NationService.tellMembers(server, b, NationService.info(a.name + " sent you " + NationService.fmt(received)
                + (taxed > 0 ? " (" + NationService.fmt(taxed) + " was taxed)" : ".")));
        NationService.say(from, NationService.ok("Sent " + NationService.fmt(received) + " to " + b.name
                + (taxed > 0 ? "; " + NationService.fmt(taxed) + " tax taken." : ".")));
    }

    /** Ally → no tax; trade agreement → trade tax; otherwise the standard tax. */
    public static double taxBetween(NationData data, Nation a, Nation b) {
        // The ally check comes first, so allies pay no tax even if they also have a trade
        // agreement. Only the sender's own ally set is checked.
        if (a.allies.contains(b.id)) return 0.0;
        if (data.tradeBetween(a.id, b.id) != null) return Config.TRANSFER_TAX_TRADE_PCT.get();
        return Config.TRANSFER_TAX_PCT.get();
    }

    /* ------------------------------------------------------------------ background tick */

    private static long nextDaily = 0;
    /**
     * Millisecond lengths of an hour and a day, used for the tribute interval and the
     * trade-trickle interval.
     */
    private static final long HOUR = 3_600_000L, DAY = 86_400_000L;

    /**
     * Runs in three stages: tributes, trade trickles, then once-a-day ally standing. The first two
     * use the stored timestamps on each record, so they do not depend on how often tick runs.
     */
    static void tick(MinecraftServer server) {
        NationData data = NationData.get(server);
        long now = System.currentTimeMillis();

        // Tributes: pay every N hours; miss → flag for the overlord to decide.
        for (Diplomacy.Vassalage v : List.copyOf(data.vassalages)) {
            // The loop works on a copy, so removing a record from data.vassalages inside the loop
            // does not disturb the iteration.
            Nation o = data.byId(v.overlord), vas = data.byId(v.vassal);
            // A vassalage whose overlord or vassal no longer exists is dropped here.
            if (o == null || vas == null) { data.vassalages.remove(v); data.setDirty(); continue; }
            // While a payment is flagged as missed, no tribute is attempted and no further penalty
            // is applied until the overlord decides.
            if (v.paymentMissed) continue; // waiting on overlord decision
            // The tribute is due once VASSAL_TRIBUTE_HOURS have passed since lastPaidAt. With 24
            // hours, that is 86,400,000 ms.
            if (now - v.lastPaidAt < Config.VASSAL_TRIBUTE_HOURS.get() * HOUR) continue;
            // A zero tribute only moves the timer forward. It gives no standing and can never be
            // missed.
            if (v.tribute <= 0) { v.lastPaidAt = now; continue; }
            // Tribute is all or nothing. A vassal with 999 against a tribute of 1,000 pays nothing
            // and is flagged instead.
            if (vas.treasury >= v.tribute) {
                vas.treasury -= v.tribute; o.treasury += v.tribute;
                vas.addLog("Tribute", -v.tribute, "Tribute to " + o.name);
                o.addLog("Tribute", v.tribute, "Tribute from " + vas.name);
                data.addStanding(o.id, vas.id, Config.STANDING_ON_TIME_PAYMENT.get());
                v.lastPaidAt = now;
                data.setDirty();
            } else {
                // The missed flag also stops further attempts. lastPaidAt is left unchanged until
                // vassalDecide resets it.
                v.paymentMissed = true;
                data.addStanding(o.id, vas.id, -Config.STANDING_MISSED_PAYMENT.get());
                data.setDirty();
                NationService.tellMembers(server, o, Component.literal("Your vassal ").withStyle(ChatFormatting.GOLD)
                        .append(vas.displayName()).append(Component.literal(" couldn't pay tribute. Decide whether to keep or release them at a War Table.").withStyle(ChatFormatting.GOLD)));
                NationService.tellMembers(server, vas, NationService.err("You couldn't pay tribute to " + o.name + ". They'll decide whether to keep you."));
            }
        }

        // Trade trickles: once a day per agreement.
        for (Diplomacy.Trade t : List.copyOf(data.trades)) {
            // Trades whose parties no longer exist are removed, the same way as vassalages above.
            Nation a = data.byId(t.a), b = data.byId(t.b);
            if (a == null || b == null) { data.trades.remove(t); data.setDirty(); continue; }
            // The check uses a full DAY since the last trickle, not a calendar day.
            if (now - t.lastTrickleAt < DAY) continue;
            // lastTrickleAt is set to now, not advanced by exactly one DAY. Because tick runs only
            // every 200 ticks, each cycle can start slightly later than the one before.
            t.lastTrickleAt = now;
            moveTrickle(data, a, b, t.trickleAtoB);
            moveTrickle(data, b, a, t.trickleBtoA);
            // Trade-day standing is given whether or not any money moved, so an agreement with
            // both trickles off still earns it.
            data.addStanding(a.id, b.id, Config.STANDING_PER_TRADE_DAY.get());
            data.setDirty();
        }

        // Daily passive standing for allies.
        if (now < nextDaily) return;
        // nextDaily is kept only in memory and starts at 0. The first tick after the class loads
        // grants ally standing right away, and then once per DAY after that.
        nextDaily = now + DAY;
        for (Nation n : data.all()) {
            for (UUID al : n.allies) {
                // Only the nation whose id sorts lower adds standing. A pair that appears in both
                // nations' ally sets therefore gets one increment per day, not two.
                if (n.id.compareTo(al) < 0) data.addStanding(n.id, al, Config.STANDING_PER_ALLY_DAY.get());
            }
        }
    }

    static void moveTrickle(NationData data, Nation from, Nation to, long amt) {
        // A trickle of zero or less is off.
        if (amt <= 0) return;
        // Trickles are partial, unlike tribute. A 300-a-day trickle from a treasury of 120 sends
        // 120. An empty treasury sends nothing and writes no log entry.
        long real = Math.min(amt, from.treasury);
        if (real <= 0) return;
        from.treasury -= real; to.treasury += real;
        from.addLog("Trickle", -real, "Daily trickle to " + to.name);
        to.addLog("Trickle", real, "Daily trickle from " + from.name);
    }

    /* ---------------------------------------------------------------- snapshot */

    static void addToTable(CompoundTag t, NationData data, Nation self, long scrollPages) {
        // standingSelf is always written as 0.
        t.putInt("standingSelf", 0);

        // Non-Aggression Pacts
        ListTag naps = new ListTag(); ListTag napOffers = new ListTag(); ListTag napOthers = new ListTag();
        // Active pacts that include this nation are listed with the other party and their current
        // standing. Pacts whose partner no longer exists are skipped.
        for (Diplomacy.Nap nap : data.naps) {
            if (!nap.involves(self.id)) continue;
            Nation o = data.byId(nap.other(self.id)); if (o == null) continue;
            naps.add(pair(o, data.standingBetween(self.id, o.id)));
        }
        // Incoming offers come from our own map, meaning nations that have offered to us.
        for (UUID id : self.napOffers.keySet()) { Nation o = data.byId(id); if (o != null) napOffers.add(pair(o, data.standingBetween(self.id, id))); }
        // Every nation without a pact with us is listed. "why" holds the first thing that blocks a
        // pact, checked in this order: live war, our offer already pending in their map, standing
        // below the minimum. It is empty otherwise.
        for (Nation o : data.all()) {
            if (o == self || data.napBetween(self.id, o.id) != null) continue;
            CompoundTag c = pair(o, data.standingBetween(self.id, o.id));
            c.putString("why", data.liveWarBetween(self.id, o.id) != null ? "at war"
                    : o.napOffers.containsKey(self.id) ? "offer sent" : data.standingBetween(self.id, o.id) < Config.STANDING_MIN_NAP.get() ? "standing too low" : "");
            napOthers.add(c);
        }
        t.put("naps", naps); t.put("napOffers", napOffers); t.put("napOthers", napOthers);

        // Trade agreements + trickles
        ListTag trades = new ListTag(); ListTag tradeOffers = new ListTag(); ListTag tradeOthers = new ListTag();
        for (Diplomacy.Trade tr : data.trades) {
            if (!tr.involves(self.id)) continue;
            Nation o = data.byId(tr.other(self.id)); if (o == null) continue;
            CompoundTag c = pair(o, data.standingBetween(self.id, o.id));
            // Trickle values are swapped so that ourTrickle is always what this nation sends,
            // whether it is party a or party b.
            boolean asA = tr.a.equals(self.id);
            c.putString("ourTrickle", NationService.fmt(asA ? tr.trickleAtoB : tr.trickleBtoA));
            c.putString("theirTrickle", NationService.fmt(asA ? tr.trickleBtoA : tr.trickleAtoB));
            trades.add(c);
        }
        for (UUID id : self.tradeOffers.keySet()) { Nation o = data.byId(id); if (o != null) tradeOffers.add(pair(o, data.standingBetween(self.id, id))); }
        for (Nation o : data.all()) {
            if (o == self || data.tradeBetween(self.id, o.id) != null) continue;
            CompoundTag c = pair(o, data.standingBetween(self.id, o.id));
            c.putString("why", data.liveWarBetween(self.id, o.id) != null ? "at war"
                    : o.tradeOffers.containsKey(self.id) ? "offer sent" : data.standingBetween(self.id, o.id) < Config.STANDING_MIN_TRADE.get() ? "standing too low" : "");
            tradeOthers.add(c);
        }
        t.put("trades", trades); t.put("tradeOffers", tradeOffers); t.put("tradeOthers", tradeOthers);
        // Tax rates are shown rounded to whole percent. A rate of 0.125 shows as "13%".
        t.putString("transferTax", Math.round(Config.TRANSFER_TAX_PCT.get() * 100) + "%");
        t.putString("tradeTax", Math.round(Config.TRANSFER_TAX_TRADE_PCT.get() * 100) + "%");

        // Vassalage: my overlord (if any) + my vassals
        Diplomacy.Vassalage over = data.vassalageOf(self.id);
        // The overlord entry is only written when we are a vassal. The client has to allow for it
        // being missing.
        if (over != null) {
            Nation o = data.byId(over.overlord);
            if (o != null) { CompoundTag c = pair(o, data.standingBetween(self.id, o.id)); c.putString("tribute", NationService.fmt(over.tribute)); c.putBoolean("forced", over.forced); c.putBoolean("paymentMissed", over.paymentMissed); t.put("overlord", c); }
        }
        ListTag vassals = new ListTag();
        // Our vassals are listed with their tribute and their forced and missed flags. A missed
        // flag is what lets us act through vassalDecide.
        for (Diplomacy.Vassalage v : data.vassalsOf(self.id)) {
            Nation vn = data.byId(v.vassal); if (vn == null) continue;
            CompoundTag c = pair(vn, data.standingBetween(self.id, vn.id));
            c.putString("tribute", NationService.fmt(v.tribute)); c.putBoolean("forced", v.forced); c.putBoolean("paymentMissed", v.paymentMissed);
            vassals.add(c);
        }
        t.put("vassals", vassals);
        // incoming vassalage offers (awaiting our answer)
        ListTag vassalOffers = new ListTag();
        // Incoming vassalage offers show the tribute as it was clamped when offered. vassalAccept
        // may lower it again at acceptance.
        for (Map.Entry<UUID, Long> e : self.vassalOffers.entrySet()) {
            Nation o = data.byId(e.getKey()); if (o == null) continue;
            CompoundTag c = pair(o, data.standingBetween(self.id, o.id)); c.putString("tribute", NationService.fmt(e.getValue())); vassalOffers.add(c);
        }
        t.put("vassalOffers", vassalOffers);
        // who we could still propose vassalage to, with reasons (like pacts)
        ListTag vassalOthers = new ListTag();
        // A nation that is itself a vassal gets an empty list of possible vassals, matching the
        // check in vassalOffer.
        if (over == null) {
            for (Nation b : data.all()) {
                // Nations that already have an overlord are left out completely, instead of being
                // listed with a reason.
                if (b == self || data.vassalageOf(b.id) != null) continue;
                CompoundTag c = pair(b, data.standingBetween(self.id, b.id));
                c.putString("why", data.liveWarBetween(self.id, b.id) != null ? "at war"
                        : b.vassalOffers.containsKey(self.id) ? "offer sent"
                        : data.standingBetween(self.id, b.id) < Config.STANDING_MIN_VASSAL.get() ? "standing too low" : "");
                vassalOthers.add(c);
            }
        }
        t.put("vassalOthers", vassalOthers);

        // transfer targets with tax shown
        ListTag targets = new ListTag();
        for (Nation b : data.all()) {
            if (b == self) continue;
            CompoundTag c = pair(b, data.standingBetween(self.id, b.id));
            // The shown tax comes from taxBetween, so it reflects alliance and trade status for
            // each target.
            c.putString("tax", Math.round(taxBetween(data, self, b) * 100) + "%");
            targets.add(c);
        }
        t.put("transferTargets", targets);
    }

    /* ---------------------------------------------------------------- test-only admin */

    public static void admin(ServerPlayer from, String op, String targetId, String value) {
        MinecraftServer server = from.getServer();
        NationData data = NationData.get(server);
        // Test actions still need the player to lead a nation at a War Table and a valid target
        // nation.
        Nation a = leader(from); if (a == null) return;
        Nation b = other(data, targetId); if (b == null) return;
        // An unknown op matches the empty default branch and does nothing.
        switch (op) {
            // Adjust standing with the selected nation directly (test only).
            case "admin_dip_standing" -> {
                // A value that is not an integer is ignored and no message is sent. Negative
                // values lower standing.
                int v; try { v = Integer.parseInt(value); } catch (NumberFormatException e) { return; }
                data.addStanding(a.id, b.id, v); data.setDirty();
                NationService.say(from, NationService.ok("Standing with " + b.name + " is now " + data.standingBetween(a.id, b.id) + "."));
            }
            // Force the current tribute cycle to be missed right now (no waiting).
            case "admin_dip_misstribute" -> {
                // This finds vassalage in either direction, so it works whether we are the
                // overlord or the vassal.
                Diplomacy.Vassalage v = vassalageBetween(data, a.id, b.id);
                if (v == null) { NationService.say(from, NationService.err("No vassalage with " + b.name + ".")); return; }
                // Unlike a real miss in tick, this sets the flag without any standing penalty and
                // without telling the vassal's members.
                v.paymentMissed = true; data.setDirty();
                Nation o = data.byId(v.overlord), vas = data.byId(v.vassal);
                NationService.say(from, NationService.ok("Marked this tribute cycle as missed (test)."));
                if (o != null) NationService.tellMembers(server, o, Component.literal("Your vassal ").withStyle(ChatFormatting.GOLD)
                        .append(vas != null ? vas.displayName() : Component.literal("?")).append(Component.literal(" couldn't pay tribute. Decide whether to keep or release them at a War Table.").withStyle(ChatFormatting.GOLD)));
            }
            // Decide a missed payment on behalf of the selected nation (our overlord).
            case "admin_dip_vassaldecide" -> {
                // Here the acting nation is the vassal (a) and the selected nation is its overlord
                // (b). This is the reverse of vassalDecide.
                Diplomacy.Vassalage v = data.vassalageOf(a.id);
                if (v == null || !v.overlord.equals(b.id) || !v.paymentMissed) { NationService.say(from, NationService.err("No missed payment with " + b.name + " to decide.")); return; }
                // Any value other than "keep" releases the vassal.
                if (value.equals("keep")) {
                    v.paymentMissed = false; v.lastPaidAt = System.currentTimeMillis(); data.setDirty();
                    NationService.say(from, NationService.ok("(as " + b.name + ", test) Kept you as a vassal; this payment is forgiven."));
                } else {
                    data.vassalages.remove(v);
                    // The arguments to pair are overlord first, then vassal, the same order used
                    // in vassalDecide.
                    data.brokeVassal.put(NationData.pair(b.id, a.id), System.currentTimeMillis() + Config.VASSAL_REVASSAL_COOLDOWN_DAYS.get() * 86_400_000L);
                    clearForcedAllies(data, v.overlord, v.vassal); data.setDirty();
                    NationService.say(from, NationService.ok("(as " + b.name + ", test) Released you from vassalage."));
                }
            }
            default -> { }
        }
    }

    /**
     * Builds the tag shared by every snapshot entry: the nation's id, name and color, plus the
     * given standing.
     */
    private static CompoundTag pair(Nation o, int standing) {
        CompoundTag c = new CompoundTag();
        c.putString("id", o.id.toString()); c.putString("name", o.name); c.putInt("color", o.color); c.putInt("standing", standing);
        return c;
    }
}
