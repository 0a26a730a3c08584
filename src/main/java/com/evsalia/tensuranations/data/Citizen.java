/*
 * Holds one nation resident as a mutable set of public fields and converts it to and from an NBT
 * compound. save writes each field under its own key and turns a null name or type into an empty
 * string. It omits owner, pendingName, expedition and job with workAt when they are null, and
 * restUntil when it is not positive. load reads them all back and restores the omitted ones as
 * null or 0. The nested Fallen record does the same for a dead resident and carries a saved
 * snapshot tag.
 */
package com.evsalia.tensuranations.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * A RESIDENT of a nation: identity, mirrored stats and job state, persisted as NBT.
 */
public final class Citizen {
    /**
     * The constructor sets id and nothing else; it is the identity written under "id".
     */
    public final UUID id;
    public UUID owner;
    public String name;
    public String type;
    public double ep;
    public long home;     // packed position, 0 = none
    public long lastPos;  // packed position
    public String lastDim = "";
    public boolean away;
    public boolean frozen;
    public boolean follower;
    public boolean settled;
    public boolean pinned;
    public float width, height, health, maxHealth;
    public int armor; public double attack;
    public double magicule, aura;
    /**
     * load appends to this list, so it relies on a freshly constructed Citizen starting with it
     * empty.
     */
    public java.util.List<String> skills = new java.util.ArrayList<>();
    public long seenAt;
    public long registeredAt;
    public boolean named;
    public String pendingName;
    public String job;    // current work order (null = none)
    public long workAt;   // when the current job was assigned
    public UUID expedition; // null = not on an expedition
    public long restUntil;

    public Citizen(UUID id) { this.id = id; }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        // owner is omitted when null; load checks hasUUID before reading it.
        if (owner != null) t.putUUID("owner", owner);
        // Null is written as "", so after a round trip name and type are "" rather than null.
        t.putString("name", name == null ? "" : name);
        t.putString("type", type == null ? "" : type);
        t.putDouble("ep", ep);
        t.putLong("home", home);
        t.putLong("lastPos", lastPos);
        t.putString("lastDim", lastDim);
        t.putBoolean("away", away);
        t.putBoolean("frozen", frozen);
        t.putBoolean("follower", follower);
        t.putBoolean("settled", settled);
        t.putBoolean("pinned", pinned);
        t.putFloat("width", width); t.putFloat("height", height);
        t.putFloat("health", health); t.putFloat("maxHealth", maxHealth);
        t.putInt("armor", armor); t.putDouble("attack", attack);
        t.putDouble("magicule", magicule); t.putDouble("aura", aura);
        var st = new net.minecraft.nbt.ListTag();
        for (String sk : skills) st.add(net.minecraft.nbt.StringTag.valueOf(sk));
        t.put("skills", st);
        t.putLong("seenAt", seenAt);
        t.putLong("registeredAt", registeredAt);
        t.putBoolean("named", named);
        if (pendingName != null) t.putString("pendingName", pendingName);
        // workAt is written only together with a job; without one, load reads it back as 0.
        if (job != null) { t.putString("job", job); t.putLong("workAt", workAt); }
        if (expedition != null) t.putUUID("expedition", expedition);
        // Zero and negative values are not written, and they load back as 0.
        if (restUntil > 0) t.putLong("restUntil", restUntil);
        return t;
    }

    static Citizen load(CompoundTag t) {
        Citizen c = new Citizen(t.getUUID("id"));
        if (t.hasUUID("owner")) c.owner = t.getUUID("owner");
        c.name = t.getString("name");
        c.type = t.getString("type");
        c.ep = t.getDouble("ep");
        c.home = t.getLong("home");
        c.lastPos = t.getLong("lastPos");
        c.lastDim = t.getString("lastDim");
        c.away = t.getBoolean("away");
        c.frozen = t.getBoolean("frozen");
        c.follower = t.getBoolean("follower");
        c.settled = t.getBoolean("settled");
        c.pinned = t.getBoolean("pinned");
        c.width = t.getFloat("width"); c.height = t.getFloat("height");
        c.health = t.getFloat("health"); c.maxHealth = t.getFloat("maxHealth");
        c.armor = t.getInt("armor");
        c.attack = t.getDouble("attack");
        c.magicule = t.getDouble("magicule"); c.aura = t.getDouble("aura");
        // Only string entries of the list are read.
        for (var skill : t.getList("skills", Tag.TAG_STRING)) c.skills.add(skill.getAsString());
        c.seenAt = t.getLong("seenAt");
        c.registeredAt = t.getLong("registeredAt");
        c.named = t.getBoolean("named");
        // contains tells an absent key from an empty string, so a null pendingName or job
        // round-trips as null.
        c.pendingName = t.contains("pendingName") ? t.getString("pendingName") : null;
        c.job = t.contains("job") ? t.getString("job") : null;
        c.workAt = t.getLong("workAt");
        c.expedition = t.hasUUID("expedition") ? t.getUUID("expedition") : null;
        c.restUntil = t.getLong("restUntil");
        return c;
    }

    /** The fallen-citizen entry, with a saved {@code snapshot} tag and a {@code noRevive} flag. */
    public record Fallen(UUID id, UUID owner, String name, String type, double ep, long diedAt, CompoundTag snapshot, boolean noRevive) {
        /**
         * Unlike Citizen.save, name and type are written as given, without turning null into an
         * empty string.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", id);
            if (owner != null) t.putUUID("owner", owner);
            t.putString("name", name); t.putString("type", type);
            t.putDouble("ep", ep); t.putLong("diedAt", diedAt);
            t.put("snapshot", snapshot);
            t.putBoolean("noRevive", noRevive);
            return t;
        }
        static Fallen load(CompoundTag t) {
            // A missing owner loads as null, and a missing snapshot loads as an empty compound.
            return new Fallen(t.getUUID("id"), t.hasUUID("owner") ? t.getUUID("owner") : null,
                    t.getString("name"), t.getString("type"), t.getDouble("ep"), t.getLong("diedAt"),
                    t.getCompound("snapshot"), t.getBoolean("noRevive"));
        }
    }

}
