/*
 * Groups three agreement types between nations, each keyed by nation UUIDs. Each is stored as a
 * small NBT compound through a save and static load pair that use the same key names. Nap and
 * Trade are symmetric pairs with involves and other helpers; Trade adds two directional long
 * values and a last-trickle time. Vassalage is one-way, from vassal to overlord, with a tribute
 * amount, a last payment time and two flags.
 */
package com.evsalia.tensuranations.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class Diplomacy {
    /**
     * A private constructor, since the class only groups the nested types.
     */
    private Diplomacy() {}
	
	public static final class Nap {
	    public UUID a, b; public long since;
	    public boolean involves(UUID n) { return n.equals(a) || n.equals(b); }
	    /**
	     * involves is true if n is either side. other returns the opposite side, and it returns a
	     * for any n that is not a: other(b) is a, and other(a) is b.
	     */
	    public UUID other(UUID n) { return n.equals(a) ? b : a; }
	    CompoundTag save() { CompoundTag t = new CompoundTag(); t.putUUID("a", a); t.putUUID("b", b); t.putLong("since", since); return t; }
	    public static Nap load(CompoundTag t) { Nap n = new Nap(); n.a = t.getUUID("a"); n.b = t.getUUID("b"); n.since = t.getLong("since"); return n; }
	}
	
	public static final class Trade {
	    public UUID a; public UUID b;
	    public long since;
	    public long trickleAtoB, trickleBtoA;
	    public long lastTrickleAt;
	    public boolean involves(UUID n) { return n.equals(a) || n.equals(b); }
	    /**
	     * Same pair lookup as Nap.other: any n other than a yields a.
	     */
	    public UUID other(UUID n) { return n.equals(a) ? b : a; }
	    CompoundTag save() {
	        CompoundTag t = new CompoundTag(); t.putUUID("a", a); t.putUUID("b", b); t.putLong("since", since);
	        // Each directional value and lastTrickleAt get their own key, and load reads back
	        // exactly these keys.
	        t.putLong("trickleAtoB", trickleAtoB); t.putLong("trickleBtoA", trickleBtoA); t.putLong("lastTrickleAt", lastTrickleAt);
	        return t;
	    }
	    public static Trade load(CompoundTag t) {
	        Trade tr = new Trade(); tr.a = t.getUUID("a"); tr.b = t.getUUID("b"); tr.since = t.getLong("since");
	        tr.trickleAtoB = t.getLong("trickleAtoB"); tr.trickleBtoA = t.getLong("trickleBtoA"); tr.lastTrickleAt = t.getLong("lastTrickleAt");
	        return tr;
	    }
	}
	
	/** VASSALAGE: {@code vassal} pays {@code overlord} a tribute. */
	public static final class Vassalage {
	    /**
	     * Unlike Nap and Trade, the roles are fixed: overlord and vassal are saved under separate
	     * keys, and there is no involves or other helper.
	     */
	    public UUID overlord, vassal;
	    public long since;
	    public long tribute;
	    public long lastPaidAt;
	    public boolean forced;
	    public boolean paymentMissed;
	    CompoundTag save() {
	        CompoundTag t = new CompoundTag();
	        t.putUUID("overlord", overlord); t.putUUID("vassal", vassal); t.putLong("since", since);
	        t.putLong("tribute", tribute); t.putLong("lastPaidAt", lastPaidAt); t.putBoolean("forced", forced);
	        t.putBoolean("paymentMissed", paymentMissed);
	        return t;
	    }
	    /**
	     * Reads every key that save writes, including both flags.
	     */
	    public static Vassalage load(CompoundTag t) {
	        Vassalage s = new Vassalage();
	        s.overlord = t.getUUID("overlord"); s.vassal = t.getUUID("vassal"); s.since = t.getLong("since");
	        s.tribute = t.getLong("tribute"); s.lastPaidAt = t.getLong("lastPaidAt"); s.forced = t.getBoolean("forced");
	        s.paymentMissed = t.getBoolean("paymentMissed");
	        return s;
	    }
	}

}
