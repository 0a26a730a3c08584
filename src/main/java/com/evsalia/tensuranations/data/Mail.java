/*
 * Holds one letter as plain public fields and converts it to and from an NBT compound through the
 * package-private save and load pair. Load reads exactly the keys save writes, so a saved letter
 * comes back with the same field values. The three optional UUID ends are written only when set
 * and read only when their key is present, so an absent end stays null after loading.
 */
package com.evsalia.tensuranations.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * An in-game letter. Sender and recipient may each be a player, a nation,
 * or both; unset ends are left null and skipped when saving.
 */
public final class Mail {
    /**
     * Random on construction; load overwrites it, so a loaded letter keeps its stored id.
     */
    public UUID id = UUID.randomUUID();
    public UUID fromPlayer;
    /** Display name for the writer, whether a player or a nation. */
    public String fromName = "";
    public UUID fromNation;
    public UUID toPlayer;
    public UUID toNation;
    public String toName = "";
    public String subject = "";
    public String body = "";
    public long sentAt;
    public boolean read;

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (fromPlayer != null) tag.putUUID("fromPlayer", fromPlayer);
        tag.putString("fromName", fromName);
        if (fromNation != null) tag.putUUID("fromNation", fromNation);
        if (toPlayer != null) tag.putUUID("toPlayer", toPlayer);
        if (toNation != null) tag.putUUID("toNation", toNation);
        tag.putString("toName", toName);
        tag.putString("subject", subject);
        tag.putString("body", body);
        tag.putLong("sentAt", sentAt);
        tag.putBoolean("read", read);
        return tag;
    }

    static Mail load(CompoundTag tag) {
        Mail mail = new Mail();
        mail.id = tag.getUUID("id");
        // The contains check keeps a missing end null instead of reading a UUID that is not there.
        if (tag.contains("fromPlayer")) mail.fromPlayer = tag.getUUID("fromPlayer");
        mail.fromName = tag.getString("fromName");
        if (tag.contains("fromNation")) mail.fromNation = tag.getUUID("fromNation");
        if (tag.contains("toPlayer")) mail.toPlayer = tag.getUUID("toPlayer");
        if (tag.contains("toNation")) mail.toNation = tag.getUUID("toNation");
        mail.toName = tag.getString("toName");
        mail.subject = tag.getString("subject");
        mail.body = tag.getString("body");
        mail.sentAt = tag.getLong("sentAt");
        mail.read = tag.getBoolean("read");
        return mail;
    }
}
