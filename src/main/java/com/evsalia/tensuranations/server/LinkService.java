/*
 * Keeps a server-side record of which players have linked an outside chat account and pushes the
 * mod's state to the bot that manages those links. The tick listener and each code request call
 * sync, which builds one JSON body from nation members, unexpired codes, title data for players in
 * the last linked set, and the world summary from addWorld, then posts it without blocking the
 * caller. The reply replaces the linked set, drops codes for players now linked, and hands title
 * choices back to the server thread. The pending map and the linked set are the shared state:
 * request and addToSync read them, while the reply callback writes them.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Connects Tensura Nations to the Discord bot over HTTP. The mod sends its nation members, pending link codes, title state and wars to the bot about once a minute; the bot's answer tells which players are linked and which titles were chosen in Discord.
 *
 * Address and secret come from the config. {@link #enabled()} stays false with an empty URL, and then nothing is sent.
 */
public final class LinkService {
    private LinkService() {}

    /**
     * One client is shared by every sync. The 10-second limit covers only opening the connection,
     * while each request sets its own 15-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    // A short code that is easy to read out, no letters that look alike.
    private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /**
     * Lifetime of a code: 10 × 60 × 1000 = 600,000 ms, the ten minutes the chat message promises.
     */
    private static final long CODE_MS = 10 * 60 * 1000L;
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * A code waiting to be claimed, with the player's name at request time and its absolute expiry
     * in epoch milliseconds.
     */
    private record Pending(String code, String name, long expires) {}
    /**
     * Keyed by player, so a new request replaces the older code. It is a concurrent map because
     * the reply callback also removes entries.
     */
    private static final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    // Players the bot reports as linked, taken from its last answer.
    private static volatile Set<UUID> linked = Set.of();
    /**
     * Time of the last sync that passed the throttle. It is set before the request is sent, so a
     * failed attempt still counts.
     */
    private static long lastSyncMs;

    public static boolean enabled() {
        return !Config.DISCORD_BOT_URL.get().trim().isEmpty();
    }

    public static void register() {
        // Each call adds another listener, so this should run once at setup.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post post) -> {
            // Once a minute.
            if (post.getServer().getTickCount() % 1200 == 300 && enabled()) {
                sync(post.getServer(), false);
            }
        });
    }

    /** Gives the player a fresh code to paste into /link in Discord. */
    public static void request(ServerPlayer player) {
        if (!enabled()) {
            player.sendSystemMessage(Component.literal("Discord linking isn't set up on this server.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // This uses the set from the bot's last answer, so a player linked since then can still
        // get a code until a reply lists them.
        if (linked.contains(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Your Discord is already linked. Use /unlink in Discord to remove it.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        StringBuilder code = new StringBuilder();
        // Six picks from 31 symbols give 31^6 = 887,503,681 possible codes.
        for (int i = 0; i < 6; i++) code.append(ALPHABET.charAt(RNG.nextInt(ALPHABET.length())));
        String value = code.toString();
        // The name is stored with the code so the bot receives it even for a player who belongs to
        // no nation and so is absent from the members list.
        pending.put(player.getUUID(), new Pending(value, player.getGameProfile().getName(), System.currentTimeMillis() + CODE_MS));
        player.sendSystemMessage(Component.literal("Your Discord code is ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(value).withStyle(st -> st.withColor(ChatFormatting.AQUA).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to copy")))))
                .append(Component.literal(". In Discord, type /link and paste it. It works for 10 minutes.")
                        .withStyle(ChatFormatting.GOLD)));
        // Forced, so the new code reaches the bot at once instead of waiting up to a minute. This
        // also resets the throttle for the periodic sync.
        sync(player.getServer(), true);
    }

    /** Adds the player's Discord state to a sync tag: whether linking is on, whether they are linked, and any pending code with its time left. */
    public static void addToSync(CompoundTag tag, ServerPlayer player) {
        CompoundTag d = new CompoundTag();
        d.putBoolean("enabled", enabled());
        d.putBoolean("linked", linked.contains(player.getUUID()));
        Pending p = pending.get(player.getUUID());
        // Expired codes are only hidden here; the entry itself is removed by the next sync. left
        // is milliseconds remaining, for example 240,000 with four minutes to go.
        if (p != null && p.expires() > System.currentTimeMillis()) {
            d.putString("code", p.code());
            d.putLong("left", p.expires() - System.currentTimeMillis());
        }
        tag.put("discord", d);
    }

    /**
     * Builds the body on the calling thread and sends it asynchronously. When force is true, the
     * 60-second throttle is skipped.
     */
    private static void sync(MinecraftServer server, boolean force) {
        String url = Config.DISCORD_BOT_URL.get().trim();
        if (url.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Without force, a second call within 60,000 ms of the last one does nothing.
        if (!force && now - lastSyncMs < 60_000L) return;
        lastSyncMs = now;
        try {
            JsonObject root = new JsonObject();
            JsonArray members = new JsonArray();
            for (Nation nation : NationData.get(server).all()) {
                if (nation.npc) continue;
                for (var entry : nation.members.entrySet()) {
                    JsonObject m = new JsonObject();
                    m.addProperty("uuid", entry.getKey().toString());
                    // A member with no stored name is sent with an empty string.
                    m.addProperty("name", nation.memberNames.getOrDefault(entry.getKey(), ""));
                    m.addProperty("nation", nation.name);
                    m.addProperty("tag", nation.tag);
                    m.addProperty("rank", entry.getValue().name());
                    members.add(m);
                }
            }
            JsonArray codes = new JsonArray();
            for (var it = pending.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                // Expired codes are pruned during the walk, so the bot never receives them. A code
                // whose expiry equals now is still sent.
                if (entry.getValue().expires() < now) { it.remove(); continue; }
                JsonObject c = new JsonObject();
                c.addProperty("code", entry.getValue().code());
                c.addProperty("uuid", entry.getKey().toString());
                c.addProperty("name", entry.getValue().name());
                c.addProperty("expires", entry.getValue().expires());
                codes.add(c);
            }
            root.add("members", members);
            root.add("codes", codes);
            // Each linked player's title choice, the title shown now and the titles they may pick.
            JsonArray titles = new JsonArray();
            // Only players in the last reply's linked set get title data, so a newly linked player
            // appears here from the following sync on.
            for (UUID uuid : linked) {
                JsonObject t = new JsonObject();
                t.addProperty("uuid", uuid.toString());
                t.addProperty("choice", TitleService.choiceOf(server, uuid));
                // The title currently shown.
                TitleService.Entry shown = TitleService.shownFor(server, uuid);
                if (shown != null) {
                    JsonObject s = new JsonObject();
                    s.addProperty("label", shown.label());
                    s.addProperty("color", TitleService.colorInt(shown.color()));
                    t.add("shown", s);
                }
                JsonArray opts = new JsonArray();
                for (TitleService.Entry opt : TitleService.optionsFor(server, uuid)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("key", opt.key());
                    o.addProperty("label", opt.label());
                    o.addProperty("color", TitleService.colorInt(opt.color()));
                    opts.add(o);
                }
                t.add("options", opts);
                titles.add(t);
            }
            root.add("titles", titles);
            addWorld(server, root, now);

            // Trailing slashes are stripped, so a base ending in one or more slashes still gets
            // exactly one before mod/sync. A malformed URL throws here and is caught by the outer
            // handler.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/mod/sync"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("x-secret", Config.DISCORD_BOT_SECRET.get())
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();
            // sendAsync returns at once, so the caller does not wait on the network. The callback
            // runs when the exchange ends, possibly on another thread, and its errors never reach
            // the outer catch.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) -> {
                if (err != null) {
                    TensuraNations.LOG.warn("[Tensura Nations] Discord bot sync failed: {}", err.toString());
                    return;
                }
                // Any status of 300 or above counts as a failure and leaves the linked set and
                // pending codes as they were.
                if (res.statusCode() >= 300) {
                    TensuraNations.LOG.warn("[Tensura Nations] Discord bot answered {}", res.statusCode());
                    return;
                }
                try {
                    Set<UUID> nowLinked = new HashSet<>();
                    // If the answer has no linked array, the set stays empty and every player is
                    // treated as unlinked afterwards. A UUID that fails to parse throws before the
                    // assignment below, so the old set is kept.
                    JsonElement arr = JsonParser.parseString(res.body()).getAsJsonObject().get("linked");
                    if (arr != null && arr.isJsonArray()) {
                        for (JsonElement e : arr.getAsJsonArray()) nowLinked.add(UUID.fromString(e.getAsString()));
                    }
                    // The whole set is replaced in one write to the volatile field, so readers on
                    // other threads see either the old set or the new one.
                    linked = nowLinked;
                    // Linked players no longer need a pending code.
                    pending.keySet().removeIf(nowLinked::contains);
                    // Titles chosen in Discord are applied on the server thread.
                    JsonElement tc = JsonParser.parseString(res.body()).getAsJsonObject().get("titleChoices");
                    if (tc != null && tc.isJsonObject()) {
                        Map<UUID, String> choices = new HashMap<>();
                        for (var e : tc.getAsJsonObject().entrySet()) {
                            // A bad key or value skips only that entry. In the linked array, by
                            // contrast, one bad UUID abandons the whole reply.
                            try { choices.put(UUID.fromString(e.getKey()), e.getValue().getAsString()); } catch (Exception ignored) {}
                        }
                        if (!choices.isEmpty()) {
                            // All choices from this reply are queued as one task, so TitleService
                            // is called on the server thread rather than the HTTP thread.
                            server.execute(() -> choices.forEach((uuid, choice) -> TitleService.chooseRemote(server, uuid, choice)));
                        }
                    }
                } catch (Exception e) {
                    // Reached for a body that is not a JSON object as well as for a bad UUID. If
                    // the failure comes after the linked set was replaced, that update stays.
                    TensuraNations.LOG.warn("[Tensura Nations] Couldn't read the Discord bot's answer: {}", e.toString());
                }
            });
        } catch (Exception e) {
            // Catches failures while building the body or request; nothing is sent then, but the
            // throttle time was already updated.
            TensuraNations.LOG.warn("[Tensura Nations] Discord bot sync failed: {}", e.toString());
        }
    }

    /** The shared world: every non-NPC nation with members, and the wars that are live or ended within the last two days. Wars involving NPC nations are left out. */
    private static void addWorld(MinecraftServer server, JsonObject root, long now) {
        // now is the same clock reading sync used for pruning codes, here applied to the two-day
        // war cutoff.
        NationData data = NationData.get(server);

        JsonArray nations = new JsonArray();
        for (Nation n : data.all()) {
            if (n.npc || n.members.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id.toString());
            o.addProperty("name", n.name);
            // A nation without a tag is sent with an empty string, the same fallback used for war
            // tags below.
            o.addProperty("tag", n.tag == null ? "" : n.tag);
            UUID king = n.ruler();
            // An empty string stands for no ruler; otherwise the name comes from nameOf.
            o.addProperty("ruler", king == null ? "" : n.nameOf(king));
            o.addProperty("members", n.members.size());
            // land is the number of entries in chunks.
            o.addProperty("land", n.chunks.size());
            nations.add(o);
        }
        root.add("nations", nations);

        JsonArray wars = new JsonArray();
        // Two days: 2 × 86,400,000 = 172,800,000 ms.
        long keep = 2L * 86_400_000L;
        for (War w : data.wars) {
            // A live war is always kept. An ended war stays while now − endedAt is at most
            // 172,800,000, so one that ended 47 hours ago is sent and one that ended 49 hours ago
            // is not.
            if (w.live() || (now - w.endedAt <= keep)) {
                Nation at = data.byId(w.attacker), de = data.byId(w.defender);
                // A side whose nation no longer exists is not treated as NPC, so the war is kept
                // and uses the names stored on the war.
                if ((at != null && at.npc) || (de != null && de.npc)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", w.id.toString());
                o.addProperty("attacker", at != null ? at.name : w.attackerName);
                o.addProperty("defender", de != null ? de.name : w.defenderName);
                o.addProperty("attackerTag", at != null && at.tag != null ? at.tag : "");
                o.addProperty("defenderTag", de != null && de.tag != null ? de.tag : "");
                o.addProperty("state", w.state.name());
                o.addProperty("attackerScore", w.attackerScore);
                o.addProperty("defenderScore", w.defenderScore);
                o.addProperty("windowOpen", w.state == War.State.ACTIVE && w.inWindow);
                o.addProperty("windowsDone", w.windowsDone);
                if (w.state == War.State.WARNING || w.state == War.State.QUEUED) {
                    o.addProperty("startsAt", w.startsAt);
                }
                if (w.state == War.State.ACTIVE) {
                    // End time is the start of the active phase plus the configured days; with 3
                    // days that is activeAt + 259,200,000 ms.
                    o.addProperty("endsAt", w.activeAt + Config.WAR_DURATION_DAYS.get() * 86_400_000L);
                    if (w.inWindow) o.addProperty("windowOpenedAt", w.windowOpenedAt);
                }
                if (!w.live()) {
                    o.addProperty("endedAt", w.endedAt);
                    o.addProperty("result", w.result == null ? "" : w.result);
                    Nation winner = w.winner == null ? null : data.byId(w.winner);
                    // When the winning nation is gone, the name stored on the war is used. Any
                    // winner id other than the attacker's gets the defender's name.
                    o.addProperty("winner", w.winner == null ? ""
                            : winner != null ? winner.name
                            : w.winner.equals(w.attacker) ? w.attackerName : w.defenderName);
                }
                JsonArray aa = new JsonArray(), da = new JsonArray();
                // Allies whose nation no longer exists are dropped rather than sent by name.
                for (UUID id : w.attackerAllies) { Nation n = data.byId(id); if (n != null) aa.add(n.name); }
                for (UUID id : w.defenderAllies) { Nation n = data.byId(id); if (n != null) da.add(n.name); }
                o.add("attackerAllies", aa);
                o.add("defenderAllies", da);
                wars.add(o);
            }
        }
        root.add("wars", wars);
        root.addProperty("windowRule", WarService.windowRule());
    }
}
