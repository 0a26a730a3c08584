/*
 * Server-side handlers for the mail screen and letter items. Every entry point (mailbox use, live
 * quote, send, write, post, hand delivery, read, delete, take) first works on NationData and then
 * calls open, which rebuilds the whole screen state as one CompoundTag and sends it to the client
 * in a NationNet.Sync packet. Addresses become Target objects through resolve or resolveLetter,
 * and postage prices a Target by its dimension and position relative to the sender. QUOTE holds
 * each player's live quote between packets and is cleared on mailbox use, on a successful send and
 * on logout. Persistent changes always end with setDirty on NationData.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Mail;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.net.NationNet;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The postal system: sending mail for postage, writing sealed letter items,
 * posting or hand-delivering a held letter, and reading, throwing away or
 * taking letters out of the inbox.
 *
 * Postage grows with the distance from the sender to the recipient (or to the
 * recipient's nation core), up to a cap; another dimension always costs the cap.
 */
public final class MailService {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private MailService() {
    }

    /**
     * Per online player, a two-element array {"1" for a nation address or "0" for a player
     * address, trimmed name}. Only quote writes it, and open reads it on every refresh, so an
     * entry keeps showing a price until something removes it.
     */
    private static final Map<UUID, String[]> QUOTE = new HashMap<>();

    /**
     * Must run once during setup to attach both listeners to the NeoForge event bus. The logout
     * listener drops the player's QUOTE entry, so the map only holds players who are online.
     */
    public static void register() {
        // Tell a player logging in about unread mail.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            NationData data = NationData.get(sp.getServer());
            Nation nation = data.of(sp.getUUID());
            // The count covers letters to the player and letters to their nation; nationless
            // players pass a null nation id. The message uses the plural unless the count is 1,
            // e.g. 1 gives "1 unread letter" and 3 gives "3 unread letters".
            int unread = data.unreadMail(sp.getUUID(), nation == null ? null : nation.id);
            if (unread > 0) {
                sp.sendSystemMessage(NationService.info("You have " + unread + " unread letter"
                        + (unread == 1 ? "" : "s") + " waiting. Right-click a Mailbox to read them."));
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                QUOTE.remove(e.getEntity().getUUID()));
    }

    // --- opening --------------------------------------------------------

    public static void useMailbox(ServerPlayer player, BlockPos pos) {
        // Starts each mailbox session without an address left over from an earlier one. This is
        // the only caller that passes false for the refresh flag; every later handler passes true.
        QUOTE.remove(player.getUUID());
        open(player, false, null, false);
    }

    /** Push the whole mail screen: inbox, quote and held letter recomputed. */
    public static void open(ServerPlayer player, boolean sync) {
        open(player, sync, null, false);
    }

    public static void open(ServerPlayer player, boolean sync, String notice, boolean error) {
        open(player, sync, notice, error, false);
    }

    /**
     * notice is an optional status line, error marks it as a failure, and cleared travels as the
     * "clear" flag. Only send and write pass true for cleared, both after their draft has been
     * used up.
     */
    public static void open(ServerPlayer player, boolean sync, String notice, boolean error, boolean cleared) {
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        Nation nation = data.of(player.getUUID());

        CompoundTag out = new CompoundTag();
        out.putString("kind", "mail");
        out.putBoolean("refresh", sync);
        // The same limits that Draft.parse truncates to are sent to the client.
        out.putInt("subjectLen", Config.MAIL_SUBJECT_LENGTH.get());
        out.putInt("bodyLen", Config.MAIL_BODY_LENGTH.get());
        // This mirrors the server-side rule: the player needs a power in their nation that
        // canManage. Draft.parse checks it again, so this flag alone grants nothing.
        out.putBoolean("canSendAsNation", nation != null && nation.powerOf(player.getUUID()) != null
                && nation.powerOf(player.getUUID()).canManage());
        out.putString("nationName", nation == null ? "" : nation.name);
        if (notice != null) {
            out.putString("notice", notice);
            out.putBoolean("noticeError", error);
        }
        out.putBoolean("clear", cleared);

        // The live quote, so the price moves as the player types the address.
        String[] quote = QUOTE.get(player.getUUID());
        if (quote != null) {
            // Echoes the address the quote was priced for, e.g. "1|Tempest" for a nation named
            // Tempest, beside the price itself.
            out.putString("quoteFor", quote[0] + "|" + quote[1]);
            // quote[0] is already normalised to "1" or "0" by quote, so startsWith("1") selects a
            // nation lookup.
            Target target = resolve(server, data, quote[0].startsWith("1"), quote[1]);
            if (target == null) {
                out.putString("quote", (quote[0].startsWith("1") ? "No nation" : "No player") + " named "
                        + quote[1] + ".");
                out.putBoolean("quoteOk", false);
            } else {
                // Repriced on every open, so for an online player the quote follows their current
                // position.
                long cost = postage(player, target);
                out.putString("quote", "Postage: " + TensuraNations.money.format(cost) + "  ("
                        + target.distanceText(player) + ")");
                out.putBoolean("quoteOk", true);
            }
        }

        // A letter in the main hand: who it's for and what posting it costs.
        ItemStack held = player.getMainHandItem();
        // The held letter is checked on every refresh, so changing the main-hand item and
        // refreshing updates heldTo and heldCost.
        if (held.is(TensuraNations.LETTER.get())) {
            CompoundTag letter = letterData(held);
            Target to = resolveLetter(server, data, letter);
            out.putString("heldTo", letter.getString("to"));
            // When the recipient no longer resolves, heldCost is left out, while heldTo still
            // shows the name stored on the letter.
            if (to != null) out.putString("heldCost", TensuraNations.money.format(postage(player, to)));
        }

        ListTag mail = new ListTag();
        // The inbox lists letters to the player and to their nation, in the order data.mailFor
        // returns them.
        for (Mail m : data.mailFor(player.getUUID(), nation == null ? null : nation.id)) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", m.id);
            t.putString("from", m.fromName);
            t.putBoolean("fromIsNation", m.fromNation != null);
            t.putString("to", m.toName);
            t.putString("subject", m.subject);
            t.putString("body", m.body);
            t.putLong("sentAt", m.sentAt);
            t.putBoolean("read", m.read);
            t.putBoolean("toNation", m.toNation != null);
            mail.add(t);
        }
        out.put("inbox", mail);

        PacketDistributor.sendToPlayer(player, new NationNet.Sync(out));
    }

    /** Live quote as the address field changes - nothing is charged here. */
    public static void quote(ServerPlayer player, String header, String toName) {
        // A blank address removes the quote. Otherwise the header's first character is stored as
        // exactly "1" or "0", which is what open's startsWith checks expect.
        if (toName.isBlank()) QUOTE.remove(player.getUUID());
        else QUOTE.put(player.getUUID(), new String[]{header.startsWith("1") ? "1" : "0", toName.trim()});
        open(player, true);
    }

    // --- sending --------------------------------------------------------

    /** Send it now: postage paid on the spot, delivered straight to the inbox. */
    public static void send(ServerPlayer player, String header, String payload) {
        // All validation lives in Draft.parse. Any failure comes back as draft.error and is shown
        // as an error notice before anything is charged.
        Draft draft = Draft.parse(player, header, payload);
        if (draft.error != null) { open(player, true, draft.error, true); return; }

        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        // Payment happens before the Mail is built, so a failed payment leaves nothing stored and
        // nothing delivered.
        long cost = postage(player, draft.target);
        // The nation is passed even for a personal send; pay only uses it when asNation is true.
        String failure = pay(player, nation, draft.asNation, cost, draft.target.name);
        if (failure != null) { open(player, true, failure, true); return; }

        Mail mail = new Mail();
        mail.fromPlayer = player.getUUID();
        // nation cannot be null here, because Draft.parse rejects asNation for a player without a
        // nation.
        if (draft.asNation) {
            mail.fromNation = nation.id;
            mail.fromName = nation.name;
        } else {
            mail.fromName = player.getGameProfile().getName();
        }
        // address sets toNation for a nation target and toPlayer otherwise, never both.
        draft.target.address(mail);
        mail.subject = draft.subject;
        mail.body = draft.body;
        deliver(player.getServer(), data, mail);

        // After a successful send, the next screen opens without the old quote.
        QUOTE.remove(player.getUUID());
        open(player, true, "Sent to " + mail.toName + " for "
                + TensuraNations.money.format(cost) + (draft.asNation ? " from the treasury." : "."), false, true);
    }

    // --- writing a letter -----------------------------------------------

    /** Write a sealed letter item to carry; costs a piece of paper outside creative. */
    public static void write(ServerPlayer player, String header, String payload) {
        Draft draft = Draft.parse(player, header, payload);
        if (draft.error != null) { open(player, true, draft.error, true); return; }

        // Creative players (instabuild) write for free. Otherwise the paper is consumed before the
        // letter is built. Writing never charges postage; that is paid later by postHeld.
        if (!player.getAbilities().instabuild && !takeOne(player, Items.PAPER)) {
            open(player, true, "Writing a letter takes a piece of paper.", true);
            return;
        }

        NationData data = NationData.get(player.getServer());
        Nation nation = data.of(player.getUUID());
        CompoundTag letter = new CompoundTag();
        letter.putString("to", draft.target.name);
        letter.putBoolean("toNation", draft.target.nation != null);
        // toId lets resolveLetter find the recipient by id even if the stored name no longer
        // matches. The name lookup is used only when the id is missing or the nation id is
        // unknown.
        letter.putUUID("toId", draft.target.id());
        // The sender name is fixed at writing time and copied as-is into the Mail when the letter
        // is posted or delivered.
        letter.putString("from", draft.asNation ? nation.name : player.getGameProfile().getName());
        letter.putBoolean("fromNation", draft.asNation);
        if (draft.asNation) letter.putUUID("fromNationId", nation.id);
        letter.putString("subject", draft.subject);
        letter.putString("body", draft.body);
        // A sealed letter opens only for its addressee in readLetter; letters made by take are
        // unsealed.
        letter.putBoolean("sealed", true);
        letter.putLong("written", System.currentTimeMillis());

        // If the inventory is full, give drops the letter at the player.
        give(player, makeLetter(letter));
        open(player, true, "Sealed a letter for " + draft.target.name
                + ". Hand it over, or post the letter you're holding at any Mailbox.", false, true);
    }

    /** Post the letter in your main hand, paying postage. */
    public static void postHeld(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!held.is(TensuraNations.LETTER.get())) {
            open(player, true, "Hold a letter in your main hand to post it.", true);
            return;
        }
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        CompoundTag letter = letterData(held);
        Target to = resolveLetter(server, data, letter);
        if (to == null) {
            open(player, true, "Nobody named " + letter.getString("to") + " to deliver this to.", true);
            return;
        }
        long cost = postage(player, to);
        // A letter counts as from a nation only when it has both the flag and the stored nation
        // id.
        boolean fromNation = letter.getBoolean("fromNation") && letter.hasUUID("fromNationId");
        Nation sender = fromNation ? data.byId(letter.getUUID("fromNationId")) : null;
        // The treasury pays only if the poster can manage the sending nation. Anyone else posting
        // a nation letter pays from their own money, and the letter still shows as from the
        // nation.
        boolean fromTreasury = sender != null && sender.powerOf(player.getUUID()) != null
                && sender.powerOf(player.getUUID()).canManage();
        // When the treasury does not pay, the nation is passed as null together with asNation
        // false, which sends pay down the personal-money path.
        String failure = pay(player, fromTreasury ? sender : null, fromTreasury, cost, to.name);
        if (failure != null) { open(player, true, failure, true); return; }

        Mail mail = new Mail();
        mail.fromPlayer = player.getUUID();
        mail.fromName = letter.getString("from");
        if (fromNation) mail.fromNation = letter.getUUID("fromNationId");
        to.address(mail);
        mail.subject = letter.getString("subject");
        mail.body = letter.getString("body");

        // The letter is consumed only after payment succeeds and just before delivery.
        held.shrink(1);
        deliver(server, data, mail);
        open(player, true, "Posted the letter to " + to.name + " for "
                + TensuraNations.money.format(cost) + (fromTreasury ? " from the treasury." : "."), false);
    }

    /** Deliver the letter in your main hand yourself - no postage. */
    public static void deliverHeld(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!held.is(TensuraNations.LETTER.get())) {
            open(player, true, "Hold a letter in your main hand to deliver it.", true);
            return;
        }
        MinecraftServer server = player.getServer();
        NationData data = NationData.get(server);
        CompoundTag letter = letterData(held);
        Target to = resolveLetter(server, data, letter);
        if (to == null) {
            open(player, true, "Nobody named " + letter.getString("to") + " to deliver this to.", true);
            return;
        }
        // By hand means beside the recipient (or its core), or in the land of the recipient's nation.
        Nation home = to.nation != null ? to.nation : data.of(to.player);
        // Because && binds tighter than ||, this rejects when the location is unknown, when the
        // dimension differs, or when the player is neither within reach of the target's position
        // nor standing in land owned by home. For example, an offline player without a nation has
        // a null dim and is always refused here.
        if (to.dim == null || to.pos == null || !to.dim.equals(player.level().dimension().location().toString())
                || !player.canInteractWithBlock(to.pos, 0.0)
                && (home == null || data.ownerAt(player.level(), player.blockPosition()) != home)) {
            open(player, true, "You need to be beside " + to.name + " or in their land to deliver this by hand.", true);
            return;
        }
        // This builds the same Mail as postHeld, but with no call to pay.
        boolean fromNation = letter.getBoolean("fromNation") && letter.hasUUID("fromNationId");
        Mail mail = new Mail();
        mail.fromPlayer = player.getUUID();
        mail.fromName = letter.getString("from");
        if (fromNation) mail.fromNation = letter.getUUID("fromNationId");
        to.address(mail);
        mail.subject = letter.getString("subject");
        mail.body = letter.getString("body");
        held.shrink(1);
        deliver(server, data, mail);
        open(player, true, "Delivered by hand to " + to.name + ". No postage - you did the walking.", false);
    }

    // --- reading / cleanup ----------------------------------------------

    private static String pay(ServerPlayer player, Nation nation, boolean asNation, long cost, String to) {
        // A cost of zero or less charges nothing and always succeeds.
        if (cost <= 0) return null;
        if (asNation) {
            if (nation == null) return "That nation no longer exists.";
            // The treasury must cover the full cost; there is no partial payment.
            if (nation.treasury < cost) {
                return "Postage to " + to + " is " + TensuraNations.money.format(cost)
                        + "; the treasury has " + TensuraNations.money.format(nation.treasury) + ".";
            }
            nation.treasury -= cost;
            // The debit is recorded in the nation's log, and the data is marked dirty so the new
            // treasury balance is saved.
            nation.addLog("Mail", cost, "Postage to " + to);
            NationData.get(player.getServer()).setDirty();
            return null;
        }
        // money.take reporting false means the postage was not paid, and the caller stops before
        // delivering.
        if (!TensuraNations.money.take(player, cost)) {
            return "Postage to " + to + " is " + TensuraNations.money.format(cost)
                    + ", and you don't have that on you.";
        }
        return null;
    }

    public static void read(ServerPlayer player, String id) {
        NationData data = NationData.get(player.getServer());
        // findOwned returns null for a malformed id, an unknown id, or a letter addressed to
        // someone else. These handlers then return without sending a refresh.
        Mail mail = findOwned(data, player, id);
        if (mail == null) return;
        // Only the first read marks the data dirty; reading again changes nothing.
        if (!mail.read) {
            mail.read = true;
            data.setDirty();
        }
        open(player, true);
    }

    public static void delete(ServerPlayer player, String id) {
        NationData data = NationData.get(player.getServer());
        Mail mail = findOwned(data, player, id);
        if (mail == null) return;
        data.mail.remove(mail);
        data.setDirty();
        open(player, true, "Letter thrown away.", false);
    }

    /** Pull a letter out of the inbox as an unsealed letter item. */
    public static void take(ServerPlayer player, String id) {
        NationData data = NationData.get(player.getServer());
        Mail mail = findOwned(data, player, id);
        if (mail == null) return;
        CompoundTag letter = new CompoundTag();
        letter.putString("to", mail.toName);
        letter.putBoolean("toNation", mail.toNation != null);
        // toId holds the nation id for nation mail and the player id otherwise, matching what
        // write stores.
        letter.putUUID("toId", mail.toNation != null ? mail.toNation : mail.toPlayer);
        letter.putString("from", mail.fromName);
        letter.putBoolean("fromNation", mail.fromNation != null);
        if (mail.fromNation != null) letter.putUUID("fromNationId", mail.fromNation);
        letter.putString("subject", mail.subject);
        letter.putString("body", mail.body);
        // An unsealed letter opens for whoever holds it.
        letter.putBoolean("sealed", false);
        // written keeps the original delivery time rather than the time the letter was taken out.
        letter.putLong("written", mail.sentAt);
        // The item is handed out before the Mail is removed from the inbox.
        give(player, makeLetter(letter));
        data.mail.remove(mail);
        data.setDirty();
        open(player, true, "Took the letter out of the mailbox.", false);
    }

    /** Using a letter item: open it, or show who a sealed letter is for. */
    public static void readLetter(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag data = letterData(stack);
        // letterData returns an empty tag when the stack has no custom data, so an item without
        // data counts as blank.
        if (data.isEmpty()) {
            player.sendSystemMessage(NationService.err("This letter is blank."));
            return;
        }
        if (data.getBoolean("sealed")) {
            // A sealed letter opens only if addressedTo matches the player, by id or by name.
            if (!addressedTo(player, data)) {
                player.sendSystemMessage(NationService.info("A sealed letter for "
                        + data.getString("to") + ". Only they can open it."));
                return;
            }
            // letterData returned a copy, so the unsealed tag must be written back onto the stack;
            // otherwise the letter would still be sealed next time.
            data.putBoolean("sealed", false);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
            player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // The "kind" key is added to a copy, so it never ends up stored on the item.
        CompoundTag out = data.copy();
        out.putString("kind", "letter");
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(out));
    }

    // --- delivery & pricing ---------------------------------------------

    /** Store the mail, trim the inbox, and notify any online recipients. */
    private static void deliver(MinecraftServer server, NationData data, Mail mail) {
        // sentAt is always stamped at delivery, replacing any earlier value.
        mail.sentAt = System.currentTimeMillis();
        data.mail.add(mail);
        // The trim runs after the add, so the cap counts the new letter too.
        data.trimMail(mail.toPlayer, mail.toNation, Config.MAIL_INBOX_CAP.get());
        data.setDirty();

        // A blank subject gives no preview; a subject of Hi gives : "Hi" after the sender's name.
        String preview = mail.subject.isBlank() ? "" : ": \"" + mail.subject + "\"";
        if (mail.toPlayer != null) {
            ServerPlayer online = server.getPlayerList().getPlayer(mail.toPlayer);
            if (online != null) {
                online.sendSystemMessage(NationService.info("You've got mail from " + mail.fromName
                        + preview + ". Check a Mailbox."));
                online.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 0.8F);
            }
        } else if (mail.toNation != null) {
            Nation nation = data.byId(mail.toNation);
            if (nation != null) {
                // Every online member of the nation is told; offline members see it through the
                // unread count at login.
                for (UUID id : nation.members.keySet()) {
                    ServerPlayer member = server.getPlayerList().getPlayer(id);
                    if (member != null) {
                        member.sendSystemMessage(NationService.info(nation.name + " got mail from "
                                + mail.fromName + preview + ". Check a Mailbox."));
                        member.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 0.8F);
                    }
                }
            }
        }
    }

    /** Postage for getting something to a target: the single source of truth for price. */
    static long postage(ServerPlayer from, Target to) {
        // Price = min(cap, base + ceil(distance / 1000 * per)). For example, with base 10, per 5
        // and max 50: 2500 blocks costs 10 + ceil(12.5) = 23, an unknown location costs 10 + 10 =
        // 20, and another dimension costs 50.
        long base = Config.MAIL_BASE_COST.get();
        long per = Config.MAIL_COST_PER_1000.get();
        // The cap is never below base, even if the configured maximum is smaller.
        long cap = Math.max(base, Config.MAIL_MAX_COST.get());
        if (to.dim == null) {
            // Location unknown: flat rate as if two thousand blocks away.
            return Math.min(cap, base + per * 2);
        }
        // The dimension is compared as a resource-location string, the same form Target stores.
        if (!to.dim.equals(from.level().dimension().location().toString())) return cap;
        double blocks = to.distance(from);
        // A partial thousand rounds up, so any distance above zero adds at least one unit whenever
        // per is positive.
        return Math.min(cap, base + (long) Math.ceil(blocks / 1000.0 * per));
    }

    // --- targets --------------------------------------------------------

    static final class Target {
        final String name;
        final UUID player;
        final Nation nation;
        final String dim;
        final BlockPos pos;

        Target(String name, UUID player, Nation nation, String dim, BlockPos pos) {
            this.name = name;
            this.player = player;
            this.nation = nation;
            this.dim = dim;
            this.pos = pos;
        }

        UUID id() {
            return nation != null ? nation.id : player;
        }

        void address(Mail mail) {
            mail.toName = name;
            if (nation != null) mail.toNation = nation.id;
            else mail.toPlayer = player;
        }

        /**
         * Horizontal distance to the centre of the block; height is ignored. Callers reach this
         * only after checking that dim is set.
         */
        double distance(ServerPlayer from) {
            double dx = from.getX() - (pos.getX() + 0.5);
            double dz = from.getZ() - (pos.getZ() + 0.5);
            return Math.sqrt(dx * dx + dz * dz);
        }

        String distanceText(ServerPlayer from) {
            if (dim == null) return "they're away, flat rate";
            if (!dim.equals(from.level().dimension().location().toString())) return "another dimension";
            // The distance is rounded to the nearest block, e.g. 1234.6 shows as "1235 blocks".
            return "" + Math.round(distance(from)) + " blocks";
        }
    }

    /** Who does this address point at? Online players first, then anyone who's ever joined. */
    static Target resolve(MinecraftServer server, NationData data, boolean toNation, String name) {
        // A null or blank name resolves to nothing.
        if (name == null || name.isBlank()) return null;
        if (toNation) {
            Nation nation = nationByName(data, name.trim());
            return nation == null ? null
                    : new Target(nation.name, null, nation, nation.dimension, nation.core);
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(name.trim());
        if (online != null) {
            return new Target(online.getGameProfile().getName(), online.getUUID(), null,
                    online.level().dimension().location().toString(), online.blockPosition());
        }
        Optional<GameProfile> cached =
                server.getProfileCache() == null ? Optional.empty() : server.getProfileCache().get(name.trim());
        if (cached.isEmpty()) return null;
        UUID id = cached.get().getId();
        // Offline: price from their nation's core, if they have one.
        Nation nation = data.of(id);
        return new Target(cached.get().getName(), id, null,
                nation == null ? null : nation.dimension,
                nation == null ? null : nation.core);
    }

    /** Re-resolve a letter that was written earlier, by whatever id it was sealed with. */
    static Target resolveLetter(MinecraftServer server, NationData data, CompoundTag letter) {
        // Order: by stored id first (the online player, then the offline player priced from their
        // nation's core, or the nation by id), then by the stored name.
        boolean toNation = letter.getBoolean("toNation");
        if (letter.hasUUID("toId")) {
            UUID id = letter.getUUID("toId");
            if (!toNation) {
                ServerPlayer online = server.getPlayerList().getPlayer(id);
                if (online != null) {
                    return new Target(online.getGameProfile().getName(), id, null,
                            online.level().dimension().location().toString(), online.blockPosition());
                }
                Nation nation = data.of(id);
                // For an offline player the name written on the letter is kept, since no profile
                // lookup is done.
                return new Target(letter.getString("to"), id, null,
                        nation == null ? null : nation.dimension, nation == null ? null : nation.core);
            }
            Nation nation = data.byId(id);
            // A nation id that no longer exists falls through to the name lookup below.
            if (nation != null) return new Target(nation.name, null, nation, nation.dimension, nation.core);
        }
        // Letters without a toId also end up here.
        return resolve(server, data, toNation, letter.getString("to"));
    }

    /**
     * Checks the letter against the player's own id, or their nation's id for nation letters. When
     * no id is stored, it compares the name, ignoring case.
     */
    private static boolean addressedTo(ServerPlayer player, CompoundTag letter) {
        NationData data = NationData.get(player.getServer());
        boolean toNation = letter.getBoolean("toNation");
        if (toNation) {
            Nation nation = data.of(player.getUUID());
            if (nation == null) return false;
            return letter.hasUUID("toId") ? nation.id.equals(letter.getUUID("toId"))
                    : nation.name.equalsIgnoreCase(letter.getString("to"));
        }
        return letter.hasUUID("toId") ? player.getUUID().equals(letter.getUUID("toId"))
                : player.getGameProfile().getName().equalsIgnoreCase(letter.getString("to"));
    }

    // --- input handling ---------------------------------------------------

    private static final class Draft {
        /**
         * Result of parsing one send or write request. When error is set, target may be null and
         * the other fields may only be partly filled.
         */
        Target target;
        boolean asNation;
        String subject = "";
        String body = "";
        String error;

        static Draft parse(ServerPlayer player, String header, String payload) {
            Draft d = new Draft();
            MinecraftServer server = player.getServer();
            NationData data = NationData.get(server);

            // The header is "toNation,asNation", e.g. "1,0" addresses a nation but sends
            // personally. Any value other than exactly "1" counts as false.
            String[] head = header.split(",", 2);
            boolean toNation = head.length > 0 && head[0].equals("1");
            d.asNation = head.length > 1 && head[1].equals("1");

            // The payload is "to|subject|body", split at most twice, so the body may itself
            // contain '|'. The address and subject are trimmed; the body is not.
            String[] parts = payload.split("\\|", 3);
            String to = parts.length > 0 ? parts[0].trim() : "";
            d.subject = parts.length > 1 ? parts[1].trim() : "";
            d.body = parts.length > 2 ? parts[2] : "";
            // Text over the configured length is silently cut, not rejected.
            if (d.subject.length() > Config.MAIL_SUBJECT_LENGTH.get()) d.subject = d.subject.substring(0, Config.MAIL_SUBJECT_LENGTH.get());
            if (d.body.length() > Config.MAIL_BODY_LENGTH.get()) d.body = d.body.substring(0, Config.MAIL_BODY_LENGTH.get());

            if (to.isEmpty()) {
                d.error = "Fill in who the letter is going to.";
                return d;
            }
            // Either a subject or a body is enough.
            if (d.subject.isBlank() && d.body.isBlank()) {
                d.error = "Write something first.";
                return d;
            }

            Nation nation = data.of(player.getUUID());
            if (d.asNation && (nation == null || !nation.powerOf(player.getUUID()).canManage())) {
                d.error = "Only the Ruler, Co-Ruler, a General or a Steward can write as the nation.";
                return d;
            }

            d.target = resolve(server, data, toNation, to);
            if (d.target == null) {
                d.error = (toNation ? "No nation named " : "No player named ") + to
                        + (toNation ? "." : " has ever joined.");
                return d;
            }
            // Self-addressing is refused only for player targets; a player may still write to
            // their own nation.
            if (d.target.player != null && d.target.player.equals(player.getUUID())) {
                d.error = "That's you.";
                return d;
            }
            return d;
        }
    }

    // --- letter items -------------------------------------------------------

    public static CompoundTag letterData(ItemStack stack) {
        // The tag is always a copy, so callers must set it back on the stack to keep any change.
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? new CompoundTag() : custom.copyTag();
    }

    private static ItemStack makeLetter(CompoundTag data) {
        ItemStack out = new ItemStack(TensuraNations.LETTER.get());
        out.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return out;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // When the inventory cannot take the stack, it is dropped at the player instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static boolean takeOne(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        // Scans every inventory slot and shrinks the first stack of the item in place, taking
        // exactly one.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) {
                inv.getItem(i).shrink(1);
                return true;
            }
        }
        return false;
    }

    private static Mail findOwned(NationData data, ServerPlayer player, String id) {
        UUID uuid;
        try {
            // A malformed id makes findOwned return null instead of throwing.
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Nation nation = data.of(player.getUUID());
        for (Mail m : data.mail) {
            if (!m.id.equals(uuid)) continue;
            boolean mine = (m.toPlayer != null && m.toPlayer.equals(player.getUUID()))
                    || (nation != null && m.toNation != null && m.toNation.equals(nation.id));
            // Ids are treated as unique: the first letter with a matching id decides the result,
            // whether or not the player owns it.
            return mine ? m : null;
        }
        return null;
    }

    private static Nation nationByName(NationData data, String name) {
        // Names match ignoring case, and the first nation found wins.
        for (Nation n : data.all()) if (n.name.equalsIgnoreCase(name)) return n;
        return null;
    }
}
