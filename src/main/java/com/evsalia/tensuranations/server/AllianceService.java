/*
 * Handles the alliance side of the war table: offering, accepting, declining and breaking
 * alliances, joining or leaving an ally's war, asking allies for aid, and writing the alliance
 * part of the table's state tag. Public entry points resolve the acting leader through WarService
 * and the target nation or war from a UUID string, and they return quietly when either is missing.
 * The shared helpers accept and unally update both nations' sets symmetrically, and changes are
 * followed by setDirty so NationData saves them. Test nations pass the level check and skip the
 * standing check on offers, and they answer offers and aid requests at once.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The alliance tab of the war table: ally, break, ask for help, fight for an ally.
 * Both nations have to be able to ally (a City or bigger, or a test nation).
 */
public final class AllianceService {

    private AllianceService() {}

    /**
     * True for test nations at any level. Otherwise the nation's level must be known to Levels and
     * must allow alliances, and an unknown level gives false rather than an exception.
     */
    static boolean canAlly(Nation n) {
        Levels.Level level = Levels.get(n.level);
        return n.test || (level != null && level.canAlly());
    }

    /** The leader at a war table, or null. */
    static Nation leader(ServerPlayer player) {
        // When this returns null, every public action below returns without sending a message.
        return WarService.leaderAtTable(player, NationData.get(player.getServer()));
    }

    static Nation other(NationData data, String raw) {
        // A malformed UUID string gives null instead of throwing, so bad client input is handled
        // the same way as an unknown nation.
        try { return data.byId(UUID.fromString(raw)); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Milliseconds in one day, used with System.currentTimeMillis to turn a cooldown in days into
     * an expiry time; for example, 3 days is 259200000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // ---------------------------------------------------------------- treaties

    public static void offer(ServerPlayer player, String rawTarget) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        Nation them = other(data, rawTarget);
        // An unknown leader or target, or an offer to your own nation, returns without a message.
        if (me == null || them == null || them == me) return;
        if (!canAlly(me)) {
            NationService.say(player, NationService.err("Your nation has to be a City or bigger to make alliances."));
            return;
        }
        if (!canAlly(them)) {
            NationService.say(player, NationService.err(them.name + " has to be a City or bigger to make alliances."));
            return;
        }
        if (me.allies.contains(them.id)) {
            NationService.say(player, NationService.err("You're already allies."));
            return;
        }
        if (data.liveWarBetween(me.id, them.id) != null) {
            NationService.say(player, NationService.err("You can't ally with a nation you're at war with."));
            return;
        }
        // a treaty wants trust, not fear - refuse people too thoroughly offended
        if (!them.test && data.standingBetween(me.id, them.id) < Config.STANDING_MIN_ALLY.get()) {
            NationService.say(player, NationService.err("Your standing with " + them.name + " is too low for an alliance."));
            return;
        }
        // Offering back accepts the pending offer through the player-facing accept, which checks
        // again that the offer exists and that this nation can ally.
        if (me.allyOffers.containsKey(them.id)) { // they already offered us - that's the YES
            accept(player, rawTarget);
            return;
        }
        // The offer is stored on the receiving nation, keyed by the offerer, with the current
        // time; offering again only replaces the timestamp.
        them.allyOffers.put(me.id, System.currentTimeMillis());
        data.setDirty();
        NationService.tellMembers(server, them, Component.literal("🤝 ").withStyle(ChatFormatting.AQUA)
                .append(me.displayName()).append(Component.literal(" offers an alliance. Answer at a War Table.")
                        .withStyle(ChatFormatting.AQUA)));
        NationService.say(player, NationService.ok("Alliance offered to " + them.name + "."));
        // A test target accepts at once. It is passed as the accepting side, which only changes
        // the order of names in the broadcast.
        if (them.test) accept(server, data, them, me);
    }

    public static void accept(ServerPlayer player, String rawTarget) {
        NationData data = NationData.get(player.getServer());
        Nation me = leader(player);
        Nation them = other(data, rawTarget);
        if (me == null || them == null) return;
        // Only an offer stored on this leader's own nation counts, meaning one that the other side
        // made.
        if (!me.allyOffers.containsKey(them.id)) {
            NationService.say(player, NationService.err("There's no offer from " + them.name + "."));
            return;
        }
        if (!canAlly(me)) {
            NationService.say(player, NationService.err("Your nation has to be a City or bigger to make alliances."));
            return;
        }
        accept(player.getServer(), data, me, them);
    }

    /**
     * Clears pending offers in both directions and adds each nation to the other's ally set. It
     * also gives each nation a gate access entry for the other, defaulting to false without
     * overwriting an existing value. It makes no eligibility checks, so callers must make them
     * first.
     */
    static void accept(MinecraftServer server, NationData data, Nation me, Nation them) {
        me.allyOffers.remove(them.id);
        them.allyOffers.remove(me.id);
        me.allies.add(them.id);
        them.allies.add(me.id);
        me.gateAccess.putIfAbsent(them.id, false);
        them.gateAccess.putIfAbsent(me.id, false);
        data.setDirty();
        WarService.voice(server, me.displayName().append(Component.literal(" and ").withStyle(ChatFormatting.WHITE))
                .append(them.displayName()).append(Component.literal(" are now allies.")
                        .withStyle(ChatFormatting.WHITE)));
    }

    public static void decline(ServerPlayer player, String rawTarget) {
        NationData data = NationData.get(player.getServer());
        Nation me = leader(player);
        Nation them = other(data, rawTarget);
        if (me == null || them == null) return;
        // Removes only the offer the other nation made to us, then notifies them and reports
        // success whether or not such an offer existed.
        me.allyOffers.remove(them.id);
        data.setDirty();
        NationService.tellMembers(player.getServer(), them, NationService.info(me.name + " declined your alliance."));
        NationService.say(player, NationService.ok("Declined."));
    }

    /** Break a pact early - it costs: standing, and a cooldown before either can declare on the other. */
    public static void breakAlliance(ServerPlayer player, String rawTarget) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        Nation them = other(data, rawTarget);
        // Only an existing ally can be broken with; any other case returns without a message.
        if (me == null || them == null || !me.allies.contains(them.id)) return;
        unally(server, data, me, them, true);
        // The configured amount is negated, so a setting of 10 lowers the pair's standing by 10.
        data.addStanding(me.id, them.id, -(int) Config.STANDING_BREAK_PACT_EARLY.get());
        NationService.say(player, NationService.ok("Alliance with " + them.name + " broken. " +
                "You can't declare war on them for " + Config.WAR_PAIR_COOLDOWN_DAYS.get() + " days."));
    }

    /** Core undo: ends the alliance, sets the war cooldown and optionally announces it. */
    static void unally(MinecraftServer server, NationData data, Nation me, Nation them, boolean announce) {
        me.allies.remove(them.id);
        them.allies.remove(me.id);
        me.gateAccess.remove(them.id);
        them.gateAccess.remove(me.id);
        // The cooldown key joins the two ids with '|' in me, then them order. Its expiry is now
        // plus the configured days in milliseconds; for example, 7 days adds 604800000.
        data.brokeAlliance.put(me.id + "|" + them.id,
                System.currentTimeMillis() + (long) Config.WAR_PAIR_COOLDOWN_DAYS.get() * DAY);
        // Wars that are no longer live keep their helper lists unchanged.
        for (War w : data.wars) {
            if (!w.live()) continue;
            // their friends stop fighting for them; mine stop fighting for me
            if (w.involves(them.id)) w.alliesOf(them.id).remove(me.id);
            if (w.involves(me.id)) w.alliesOf(me.id).remove(them.id);
        }
        data.setDirty();
        if (announce) {
            WarService.voice(server, me.displayName()
                    .append(Component.literal(" has broken its alliance with ").withStyle(ChatFormatting.WHITE))
                    .append(them.displayName()).append(Component.literal(".").withStyle(ChatFormatting.WHITE)));
        }
    }

    // ------------------------------------------------------------------- wars

    /** A nation joins a war on one side. */
    public static void join(ServerPlayer player, String rawWar, String rawSide) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        if (me == null) return;
        War war = war(data, rawWar);
        Nation side = other(data, rawSide);
        // One message covers a missing, malformed or ended war, and also a side that is not one of
        // the war's two main nations.
        if (war == null || !war.live() || side == null || !war.involves(side.id)) {
            NationService.say(player, NationService.err("That war is over."));
            return;
        }
        // A main combatant cannot also join as a helper, so this returns without a message.
        if (war.involves(me.id)) return; // already in it
        if (!me.allies.contains(side.id)) {
            NationService.say(player, NationService.err("You can only fight for an ally."));
            return;
        }
        if (war.participant(me.id)) {
            NationService.say(player, NationService.err("You're already in this war."));
            return;
        }
        joinNow(server, data, war, me, side);
        NationService.say(player, NationService.ok("You fight for " + side.name + " now."));
    }

    static void joinNow(MinecraftServer server, NationData data, War war, Nation me, Nation side) {
        // Joining clears this nation's pending aid request. The broadcast names the enemy only
        // when that nation still exists in the data.
        war.alliesOf(side.id).add(me.id);
        war.aidAsked.remove(me.id);
        data.setDirty();
        Nation enemy = data.byId(war.other(side.id));
        WarService.voice(server, me.displayName()
                .append(Component.literal(" joins the war on the side of ").withStyle(ChatFormatting.WHITE))
                .append(side.displayName())
                .append(Component.literal(enemy == null ? "." : ", against " + enemy.name + ".")
                        .withStyle(ChatFormatting.WHITE)));
    }

    /** An ally backs out again - but not one bound to defend a vassal. */
    public static void leave(ServerPlayer player, String rawWar) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        if (me == null) return;
        War war = war(data, rawWar);
        // Only helpers can leave. An unknown war or a main combatant returns without a message,
        // and a null sideOf means this nation helps neither side.
        if (war == null || war.involves(me.id)) return;
        UUID mySide = war.sideOf(me.id);
        if (mySide == null) return;
        // Nations in forcedAllies stay in the war until it is over.
        if (war.forcedAllies.contains(me.id)) {
            NationService.say(player, NationService.err("You can't abandon a vassal you're bound to defend."));
            return;
        }
        war.alliesOf(mySide).remove(me.id);
        data.setDirty();
        Nation side = data.byId(mySide);
        if (side != null) NationService.tellMembers(server, side, NationService.info(me.name + " left the war."));
        NationService.say(player, NationService.ok("You left the war."));
    }

    public static void askAid(ServerPlayer player, String rawWar) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation me = leader(player);
        if (me == null) return;
        War war = war(data, rawWar);
        if (war == null || !war.live() || !war.involves(me.id)) return;
        // Counts only allies asked by this call. Allies already taking part or already asked are
        // skipped, so repeated calls never ask the same ally twice.
        int asked = 0;
        for (UUID ally : me.allies) {
            if (war.participant(ally) || war.aidAsked.contains(ally)) continue;
            Nation a = data.byId(ally);
            if (a == null) continue;
            war.aidAsked.add(ally);
            asked++;
            Nation enemy = data.byId(war.other(me.id));
            NationService.tellMembers(server, a, Component.literal("⚔ ").withStyle(ChatFormatting.RED)
                    .append(me.displayName()).append(Component.literal(" asks for your help in its war against "
                            + (enemy == null ? "?" : enemy.name) + ". Join at a War Table.")
                            .withStyle(ChatFormatting.GOLD)));
            // A test ally joins at once on our side, which also removes the aidAsked entry just
            // added; it still counts toward asked.
            if (a.test) joinNow(server, data, war, a, me); // the dummy stands with you
        }
        data.setDirty();
        // Builds the plural by hand: 1 gives "ally" and 2 gives "allies".
        NationService.say(player, asked == 0
                ? NationService.err("No allies left to ask.")
                : NationService.ok("Asked " + asked + " all" + (asked == 1 ? "y" : "ies") + " for help."));
    }

    /**
     * Same lookup pattern as other: a malformed id gives null.
     */
    static War war(NationData data, String rawWar) {
        try { return data.warById(UUID.fromString(rawWar)); } catch (IllegalArgumentException e) { return null; }
    }

    // --------------------------------------------------------- the war table

    static void addToTable(CompoundTag root, NationData data, Nation me, long now) {
        // Writes four lists into the root tag: current allies, incoming offers, every other nation
        // with a reason it cannot receive an offer, and live wars where an ally is a main side and
        // this nation is not.
        root.putBoolean("canAlly", canAlly(me));

        ListTag allies = new ListTag();
        for (UUID id : me.allies) {
            Nation a = data.byId(id);
            if (a == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", a.id.toString());
            t.putString("name", a.name);
            t.putInt("color", a.color);
            t.putString("level", Levels.nameOf(a));
            // The flag is true only when this nation's gate access entry for the ally is TRUE; a
            // missing or false entry gives false.
            t.putBoolean("offline", Boolean.TRUE.equals(me.gateAccess.get(a.id)));
            allies.add(t);
        }
        ListTag offers = new ListTag();
        for (UUID id : me.allyOffers.keySet()) {
            Nation a = data.byId(id);
            if (a == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", a.id.toString());
            t.putString("name", a.name);
            t.putInt("color", a.color);
            offers.add(t);
        }
        // nations we could still ally - the rest of the world
        ListTag others = new ListTag();
        for (Nation o : data.all()) {
            if (o == me || me.allies.contains(o.id)) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", o.id.toString());
            t.putString("name", o.name);
            t.putInt("color", o.color);
            t.putString("level", Levels.nameOf(o));
            // The first matching reason is used, checking level, then a live war, then an offer
            // already sent by us. An empty string means none of these applies, and standing is not
            // considered here.
            String why = !canAlly(o) ? "needs City"
                    : data.liveWarBetween(me.id, o.id) != null ? "at war with you"
                    : o.allyOffers.containsKey(me.id) ? "offer sent" : "";
            t.putString("why", why);
            others.add(t);
        }
        ListTag wars = new ListTag();
        for (War w : data.wars) {
            if (!w.live() || w.involves(me.id)) continue;
            // When allies sit on both sides of a war, both flags are set, so the client can show
            // either side as joinable.
            boolean onA = me.allies.contains(w.attacker);
            boolean onD = me.allies.contains(w.defender);
            if (!onA && !onD) continue; // only wars you actually have a side in
            Nation a = data.byId(w.attacker);
            Nation d = data.byId(w.defender);
            if (a == null || d == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", w.id.toString());
            t.putString("attacker", a.name);
            t.putString("attackerId", a.id.toString());
            t.putString("defender", d.name);
            t.putString("defenderId", d.id.toString());
            t.putBoolean("canAttacker", onA);
            t.putBoolean("canDefender", onD);
            t.putBoolean("asked", w.aidAsked.contains(me.id));
            UUID mySide = w.sideOf(me.id);
            // Holds the name of the side this nation already helps, or an empty string if it helps
            // neither side.
            t.putString("joined", mySide == null ? "" : mySide.equals(w.attacker) ? a.name : d.name);
            t.putString("state", w.state.name());
            t.putInt("as", w.attackerScore);
            t.putInt("ds", w.defenderScore);
            wars.add(t);
        }
        root.put("allies", allies);
        root.put("allyOffers", offers);
        root.put("allyOthers", others);
        root.put("allyWars", wars);
    }

    // ---------------------------------------------------------------- testing

    static void makeTestAlly(ServerPlayer player, NationData data) {
        // Delegates to WarService with a fixed name and colour.
        WarService.makeTestNation(player, data, "Test Allies", 0x7CF27C);
    }

    /**
     * Toggles the pair without any level, standing or war checks. Existing allies are split
     * silently, which still sets the war cooldown, and any other pair becomes allies with the
     * usual broadcast.
     */
    static void adminAlly(ServerPlayer player, NationData data, Nation a, Nation b) {
        if (a.allies.contains(b.id)) {
            unally(player.getServer(), data, a, b, false);
            NationService.say(player, NationService.ok(a.name + " and " + b.name + " are no longer allies."));
        } else {
            accept(player.getServer(), data, a, b);
            NationService.say(player, NationService.ok(a.name + " and " + b.name + " are allies."));
        }
    }
}
