/*
 * Holds three mutable land-market records: an offer to trade chunks for a price, a rent listing,
 * and an active lease. Each record can write itself to an NBT compound and read itself back. save
 * and load use matching keys named after the fields and are package-private, so only this package
 * does the persisting.
 */
package com.evsalia.tensuranations.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Land-market records and their NBT form.
 */
public final class Lands {
    private Lands() {}

    /** An offer to trade ``chunks`` for ``price`` between a buyer and a seller. */
    public static final class Offer {
        /**
         * A fresh random id on construction; load overwrites it with the stored one.
         */
        public UUID id = UUID.randomUUID();
        public UUID buyer;
        public UUID seller;
        /**
         * Starts empty rather than null, so save has an array to write before any chunks are set.
         */
        public long[] chunks = new long[0];
        public long price;
        /**
         * Starts true for a new offer; saved and restored unchanged.
         */
        public boolean turnSeller = true;
        public long at;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", id); t.putUUID("buyer", buyer); t.putUUID("seller", seller);
            t.putLongArray("chunks", chunks); t.putLong("price", price);
            t.putBoolean("turnSeller", turnSeller); t.putLong("at", at); return t;
        }
        static Offer load(CompoundTag t) {
            Offer o = new Offer();
            // Every key that save writes is read back, so an offer round-trips field for field.
            o.id = t.getUUID("id"); o.buyer = t.getUUID("buyer"); o.seller = t.getUUID("seller");
            o.chunks = t.getLongArray("chunks"); o.price = t.getLong("price");
            o.turnSeller = t.getBoolean("turnSeller"); o.at = t.getLong("at");
            return o;
        }
    }

    /** A chunk offered for rent at ``perDay`` for ``days``. */
    public static final class Listing {
        public UUID id = UUID.randomUUID();
        public UUID owner;
        public long chunk, perDay;
        public int days;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", id); t.putUUID("owner", owner);
            t.putLong("chunk", chunk); t.putLong("perDay", perDay); t.putInt("days", days); return t;
        }
        static Listing load(CompoundTag t) {
            Listing l = new Listing();
            l.id = t.getUUID("id"); l.owner = t.getUUID("owner");
            l.chunk = t.getLong("chunk"); l.perDay = t.getLong("perDay"); l.days = t.getInt("days"); return l;
        }
    }

    /** An active chunk rental from ``owner`` to ``renter``. */
    public static final class Lease {
        public UUID id = UUID.randomUUID();
        public UUID owner, renter;
        /**
         * Each is saved as a long under its own name; nothing here ties endsAt or pausedSince to
         * startedAt.
         */
        public long chunk, startedAt, endsAt, paid, pausedSince;
        public boolean warned;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", id); t.putUUID("owner", owner); t.putUUID("renter", renter);
            t.putLong("chunk", chunk); t.putLong("startedAt", startedAt); t.putLong("endsAt", endsAt);
            t.putLong("paid", paid); t.putLong("pausedSince", pausedSince); t.putBoolean("warned", warned); return t;
        }
        static Lease load(CompoundTag t) {
            Lease l = new Lease();
            l.id = t.getUUID("id"); l.owner = t.getUUID("owner"); l.renter = t.getUUID("renter");
            l.chunk = t.getLong("chunk"); l.startedAt = t.getLong("startedAt"); l.endsAt = t.getLong("endsAt");
            l.paid = t.getLong("paid"); l.pausedSince = t.getLong("pausedSince"); l.warned = t.getBoolean("warned"); return l;
        }
    }
}
