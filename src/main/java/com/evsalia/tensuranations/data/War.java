/*
 * Holds one war between an attacker nation and a defender nation: its lifecycle state, timestamps,
 * scores, peace and outcome fields, banners, raids, captured chunks, per-position damage tags and
 * the nations allied to each side. sideOf maps a nation to the main nation of its side through the
 * ally sets. participant builds on sideOf, while alliesOf, other and scoreOf compare only against
 * attacker. save writes each field under its own key, and load reads them back, using NBT defaults
 * for keys that are absent. Raids and banner status stay in memory only, and an unreadable state
 * loads as ENDED.
 */
package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * A war between two nations: its state and timing, scores, banners, raids and captured zones,
 * the allies on each side, and its saving and loading.
 */
public final class War {

	/**
	 * live() counts every state except ENDED as ongoing.
	 */
	public enum State { QUEUED, WARNING, ACTIVE, ENDED }

	/* ---- core ---- */
	public UUID id = UUID.randomUUID();
	public UUID attacker;
	public UUID defender;
	public String attackerName = "";
	public String defenderName = "";
	/**
	 * New wars begin in WARNING, not QUEUED.
	 */
	public State state = State.WARNING;

	public long declaredAt;
	public long startsAt;
	public long endedAt;
	public long lastWindowEnd;
	public long activeAt;
	public long windowOpenedAt;
	public boolean inWindow;

	/**
	 * Through addScore these never go below zero.
	 */
	public int attackerScore;
	public int defenderScore;
	public int windowsDone;
	public int forced;
	public boolean aggression;

	/**
	 * peaceFrom and winner may be null, and they are saved only when set.
	 */
	public UUID peaceFrom;
	public long peacePay;
	public UUID winner;
	public String result = "";
	public long spoils;

	/* ---- banners ---- */
	public static final class Banner {
		public long pos;
		public UUID side;
		public UUID placedBy;
		public int progress;
		/**
		 * status is not saved, so it reloads as "".
		 */
		public String status = "";
		public boolean retake;
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putLong("pos", pos); tag.putUUID("side", side);
			// placedBy is optional and is written only when non-null.
			if (placedBy != null) tag.putUUID("by", placedBy);
			tag.putInt("progress", progress); tag.putBoolean("retake", retake);
			return tag;
		}
		static Banner load(CompoundTag tag) {
			Banner x = new Banner();
			x.pos = tag.getLong("pos"); x.side = tag.getUUID("side");
			if (tag.hasUUID("by")) x.placedBy = tag.getUUID("by");
			x.progress = tag.getInt("progress"); x.retake = tag.getBoolean("retake");
			return x;
		}
	}
	public final List<Banner> banners = new ArrayList<>();

	/** A raid on a vault by one side (not saved). */
	public static final class Raid {
		/**
		 * Raids are never saved, so the raids map is empty after load. The raided set, by
		 * contrast, is saved.
		 */
		public long vault;
		public UUID side;
		public int progress;
		public String status = "";
	}
	/**
	 * Insertion order is kept, keyed by the raid's vault value.
	 */
	public final Map<Long, Raid> raids = new LinkedHashMap<>();
	public final Set<Long> raided = new HashSet<>();
	/**
	 * The LinkedHashMap order survives save and load, because entries are written and re-inserted
	 * in sequence.
	 */
	public final Map<Long, UUID> captured = new LinkedHashMap<>(); // chunk -> capturing nation
	/** Damage data per position. */
	public final Map<Long, CompoundTag> damage = new HashMap<>();
	/**
	 * Counts by a linear scan over the values. For example, with captured {c1→A, c2→B, c3→A},
	 * capturedBy(A) is 2, and a null nation yields 0.
	 */
	public int capturedBy(UUID nation) {
		int n = 0;
		for (UUID u : captured.values()) if (u.equals(nation)) n++;
		return n;
	}

	/* ---- coalition: the allies on each side ---- */
	public final Set<UUID> attackerAllies = new LinkedHashSet<>();
	/**
	 * sideOf consults only attackerAllies and defenderAllies, so forcedAllies and aidAsked do not
	 * affect which side a nation is on.
	 */
	public final Set<UUID> defenderAllies = new LinkedHashSet<>();
	public final Set<UUID> forcedAllies = new LinkedHashSet<>();
	/** Nations already asked for aid. */
	public final Set<UUID> aidAsked = new HashSet<>();

	/** Which SIDE a nation is on (attacker/defender or one of their allies); null = neutral. */
	public UUID sideOf(UUID N) {
		// The attacker side is checked first, so a nation listed in both ally sets counts as
		// attacker-side.
		if (N == null) return null;
		if (N.equals(attacker) || attackerAllies.contains(N)) return attacker;
		if (N.equals(defender) || defenderAllies.contains(N)) return defender;
		return null;
	}
	public boolean participant(UUID N) { return sideOf(N) != null; }
	public Set<UUID> alliesOf(UUID nation) {
		// Any nation that is not the attacker gets defenderAllies, neutrals included. A null
		// nation throws NullPointerException.
		return nation.equals(attacker) ? attackerAllies : defenderAllies;
	}
	public boolean involves(UUID N) { return N.equals(attacker) || N.equals(defender); }
	/**
	 * Any argument other than the attacker returns attacker, so a neutral nation also maps to
	 * attacker.
	 */
	public UUID other(UUID N) { return N.equals(attacker) ? defender : attacker; }
	/**
	 * Any nation other than the attacker reads defenderScore.
	 */
	public int scoreOf(UUID N) { return N.equals(attacker) ? attackerScore : defenderScore; }
	public void addScore(UUID N, int x) {
		// The sum is clamped at zero, so attackerScore 3 plus -5 becomes 0. Nations other than the
		// two main ones change nothing.
		if (N.equals(attacker)) attackerScore = Math.max(0, attackerScore + x);
		else if (N.equals(defender)) defenderScore = Math.max(0, defenderScore + x);
	}
	public boolean live() { return state != State.ENDED; }

	/* ---- persistence ---- */

	CompoundTag save() {
		// Fields are written under fixed keys that load reads back by the same names.
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", id);
		tag.putUUID("attacker", attacker);
		tag.putUUID("defender", defender);
		tag.putString("attackerName", attackerName);
		tag.putString("defenderName", defenderName);
		tag.putString("state", state.name());
		tag.putLong("declaredAt", declaredAt);
		tag.putLong("startsAt", startsAt);
		tag.putLong("endedAt", endedAt);
		tag.putLong("lastWindowEnd", lastWindowEnd);
		tag.putLong("activeAt", activeAt);
		tag.putLong("windowOpenedAt", windowOpenedAt);
		tag.putBoolean("inWindow", inWindow);
		tag.putInt("attackerScore", attackerScore);
		tag.putInt("defenderScore", defenderScore);
		tag.putInt("windowsDone", windowsDone);
		tag.putInt("forced", forced);
		tag.putBoolean("aggression", aggression);
		if (peaceFrom != null) tag.putUUID("peaceFrom", peaceFrom);
		tag.putLong("peacePay", peacePay);
		if (winner != null) tag.putUUID("winner", winner);
		tag.putString("result", result);
		tag.putLong("spoils", spoils);
		ListTag bl = new ListTag();
		for (Banner x : banners) bl.add(x.save());
		tag.put("banners", bl);
		ListTag cl = new ListTag();
		for (Map.Entry<Long, UUID> e : captured.entrySet()) {
			CompoundTag ent = new CompoundTag();
			ent.putLong("chunk", e.getKey());
			ent.putUUID("by", e.getValue());
			cl.add(ent);
		}
		tag.put("captured", cl);
		// Stored as a long array in HashSet iteration order, so the order is not preserved.
		tag.putLongArray("raided", raided.stream().mapToLong(Long::longValue).toArray());
		ListTag dmg = new ListTag();
		for (Map.Entry<Long, CompoundTag> e : damage.entrySet()) {
			// The damage tag is copied so that adding "pos" leaves the in-memory tag untouched,
			// and load removes "pos" again.
			CompoundTag ent = e.getValue().copy();
			ent.putLong("pos", e.getKey());
			dmg.add(ent);
		}
		tag.put("damage", dmg);
		tag.put("attackerAllies", uuids(attackerAllies));
		tag.put("defenderAllies", uuids(defenderAllies));
		tag.put("forcedAllies", uuids(forcedAllies));
		tag.put("aidAsked", uuids(aidAsked));
		// These three fields are declared at the end of the class but are saved with the rest.
		tag.putBoolean("choicePending", choicePending);
		tag.putLong("choiceUntil", choiceUntil);
		tag.putInt("spoilsTier", spoilsTier);
		return tag;
	}

	static War load(CompoundTag tag) {
		War w = new War();
		w.id = tag.getUUID("id");
		w.attacker = tag.getUUID("attacker");
		w.defender = tag.getUUID("defender");
		w.attackerName = tag.getString("attackerName");
		w.defenderName = tag.getString("defenderName");
		// A missing key reads as "", and valueOf throws on it just as on an unknown name, so both
		// cases load as ENDED and stop the war.
		try { w.state = War.State.valueOf(tag.getString("state")); } catch (IllegalArgumentException e) { w.state = War.State.ENDED; }
		w.declaredAt = tag.getLong("declaredAt");
		w.startsAt = tag.getLong("startsAt");
		w.endedAt = tag.getLong("endedAt");
		w.lastWindowEnd = tag.getLong("lastWindowEnd");
		w.activeAt = tag.getLong("activeAt");
		w.windowOpenedAt = tag.getLong("windowOpenedAt");
		w.inWindow = tag.getBoolean("inWindow");
		w.attackerScore = tag.getInt("attackerScore");
		w.defenderScore = tag.getInt("defenderScore");
		w.windowsDone = tag.getInt("windowsDone");
		w.forced = tag.getInt("forced");
		w.aggression = tag.getBoolean("aggression");
		// Absent optional UUIDs leave the field null.
		if (tag.hasUUID("peaceFrom")) w.peaceFrom = tag.getUUID("peaceFrom");
		w.peacePay = tag.getLong("peacePay");
		if (tag.hasUUID("winner")) w.winner = tag.getUUID("winner");
		w.result = tag.getString("result");
		w.spoils = tag.getLong("spoils");
		for (Iterator<Tag> it = tag.getList("banners", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) w.banners.add(Banner.load((CompoundTag) it.next()));
		for (Iterator<Tag> it = tag.getList("captured", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) {
			CompoundTag ent = (CompoundTag) it.next(); w.captured.put(ent.getLong("chunk"), ent.getUUID("by")); }
		for (long g : tag.getLongArray("raided")) w.raided.add(g);
		for (Iterator<Tag> it = tag.getList("damage", Tag.TAG_COMPOUND).iterator(); it.hasNext(); ) {
			CompoundTag ent = ((CompoundTag) it.next()).copy();
			long pos = ent.getLong("pos"); ent.remove("pos"); w.damage.put(pos, ent); }
		// NbtUtils.createUUID produces int-array tags, so the lists are read with TAG_INT_ARRAY.
		readUuids(tag.getList("attackerAllies", Tag.TAG_INT_ARRAY), w.attackerAllies);
		readUuids(tag.getList("defenderAllies", Tag.TAG_INT_ARRAY), w.defenderAllies);
		readUuids(tag.getList("forcedAllies", Tag.TAG_INT_ARRAY), w.forcedAllies);
		readUuids(tag.getList("aidAsked", Tag.TAG_INT_ARRAY), w.aidAsked);
		w.choicePending = tag.getBoolean("choicePending");
		w.choiceUntil = tag.getLong("choiceUntil");
		w.spoilsTier = tag.getInt("spoilsTier");
		return w;
	}

	/**
	 * Each UUID becomes one int-array tag, written in set iteration order.
	 */
	static ListTag uuids(Set<UUID> set) {
		ListTag l = new ListTag();
		for (UUID u : set) l.add(NbtUtils.createUUID(u));
		return l;
	}
	static void readUuids(ListTag list, Set<UUID> into) {
		// Adds into the existing set, so duplicates collapse and earlier contents remain.
		for (Iterator<Tag> it = list.iterator(); it.hasNext(); ) into.add(NbtUtils.loadUUID(it.next()));
	}

	/**
	 * These fields default to 0 or false when their keys are missing on load.
	 */
	public int spoilsTier;
	public boolean choicePending;
	public long choiceUntil;

}
