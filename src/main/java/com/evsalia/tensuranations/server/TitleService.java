package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.data.NationData;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Per-player title choice. Titles are literal text; rank titles auto-apply as the prefix by
 * default, and the player can pin any owned title or "none". The prefix is shown in the tab
 * list AND chat via a scoreboard team.
 */
public final class TitleService {
    private TitleService() {}

    public record Entry(String key, String label, ChatFormatting color) {}

    /** Clears stale teams on start, releases the team on logout, and refreshes prefixes periodically. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> clearTeams(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                release(p);
                // Dropping the cache entry means the next login re-applies the prefix, since
                // release() has just removed the team. LAST_SHOWN is kept so the offline Discord
                // view still has this player's title.
                APPLIED.remove(p.getUUID());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            // Runs on ticks 7, 47, 87 and so on, so every online player is refreshed about every
            // two seconds at the normal 20 ticks per second.
            if (server.getTickCount() % 40 != 7) return;   // once every 40 ticks
            for (ServerPlayer p : server.getPlayerList().getPlayers()) refresh(p);
        });
    }

    /** The FTB-rank ladder (id, display name, power), highest power first. Member excluded. */
    private record Held(String id, String name, int power) {}

    private static java.util.List<Held> heldRanks(ServerPlayer p) {
        java.util.List<Held> out = new ArrayList<>();
        try {
            for (dev.ftb.mods.ftbranks.api.Rank r : dev.ftb.mods.ftbranks.api.FTBRanksAPI.manager().getRanks(p)) {
                // The "member" rank never becomes a title, so a player holding only it gets no
                // automatic prefix.
                if (r.getId().equals("member")) continue;
                out.add(new Held(r.getId(), r.getName(), r.getPower()));
            }
        } catch (Throwable ignored) { } // FTB Ranks absent/not loaded -> available ranks default to empty
        // Sorting after the try also orders a partial list. Highest power first matters: shown()
        // takes the first "rank:" entry as the automatic title.
        out.sort(java.util.Comparator.comparingInt(Held::power).reversed());
        return out;
    }

    /** Fixed per-rank color. */
    static ChatFormatting rankColor(String id) {
        return switch (id) {
            case "wanderer" -> ChatFormatting.GRAY;
            case "adventurer" -> ChatFormatting.GREEN;
            case "veteran" -> ChatFormatting.DARK_AQUA;
            case "goblin" -> ChatFormatting.AQUA;
            case "hobgoblin" -> ChatFormatting.LIGHT_PURPLE;
            case "goblin_lord" -> ChatFormatting.RED;
            case "moderator" -> ChatFormatting.YELLOW;
            case "admin" -> ChatFormatting.DARK_GREEN;
            case "owner" -> ChatFormatting.GOLD;
            default -> ChatFormatting.WHITE;
        };
    }

    /** The player's owned titles. */
    public static java.util.List<Entry> available(ServerPlayer p) {
        java.util.List<Entry> list = new ArrayList<>();
        list.add(new Entry("auto", "Automatic (highest rank)", ChatFormatting.WHITE));
        list.add(new Entry("none", "No title", ChatFormatting.GRAY));
        com.evsalia.tensuranations.data.Nation n = NationData.get(p.getServer()).of(p.getUUID());
        if (n != null) {
            com.evsalia.tensuranations.data.Rank r = n.rankOf(p.getUUID());
            list.add(new Entry("role", r.title + " of " + n.name, r.color));
        }
        // Rank entries keep heldRanks order, so the first "rank:" entry in this list is the
        // highest-power rank.
        for (Held h : heldRanks(p)) {
            list.add(new Entry("rank:" + h.id(), h.name(), rankColor(h.id())));
        }
        // Season titles, colored by placement.
        for (SeasonService.TitleRec t : SeasonService.titlesOf(p.getUUID())) {
            // Placement 1 is gold, 2 to 3 yellow, 4 and up aqua, and 0 or below gray.
            list.add(new Entry("season:" + t.season, t.label,
                    t.rank == 1 ? ChatFormatting.GOLD : t.rank > 0 && t.rank <= 3 ? ChatFormatting.YELLOW
                            : t.rank > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        }
        for (String t : customOf(p.getServer(), p.getUUID())) {
            list.add(new Entry("custom:" + t, plain(t), colorOf(t)));
        }
        return list;
    }

    // ---- Admin title commands -------------------------------------------------------------

    public static java.util.List<String> customOf(MinecraftServer server, java.util.UUID uuid) {
        java.util.List<String> l = NationData.get(server).customTitles.get(uuid);
        // When nothing is stored, the result is an immutable empty list, so callers must not add
        // to it.
        return l == null ? java.util.List.of() : l;
    }

    /** A custom title's plain text -- a leading `&X` color code is stripped. */
    public static String plain(String title) {
        // "&aHero" becomes "Hero". A second character that is not a formatting code leaves the
        // text unchanged. Formatting-only codes such as "&l" are stripped here too, though colorOf
        // ignores them.
        return title.length() >= 2 && title.charAt(0) == '&'
                && net.minecraft.ChatFormatting.getByCode(title.charAt(1)) != null
                ? title.substring(2) : title;
    }

    /** A custom title's color: its leading `&X` code if present, else a default custom-title gold. */
    static net.minecraft.ChatFormatting colorOf(String title) {
        if (title.length() >= 2 && title.charAt(0) == '&') {
            net.minecraft.ChatFormatting c = net.minecraft.ChatFormatting.getByCode(title.charAt(1));
            // Non-color codes like bold fall through to gold, so "&lHero" shows as gold "Hero".
            if (c != null && c.isColor()) return c;
        }
        return net.minecraft.ChatFormatting.GOLD;
    }

    /** Grants a custom title and announces a new one on Discord. */
    public static boolean grant(MinecraftServer server, java.util.UUID uuid, String raw) {
        String t = raw.trim();
        String p = plain(t);
        // The 16-character limit applies to the text after stripping the code, so "&a" plus 16
        // characters passes with 18 raw characters.
        if (p.isEmpty() || p.length() > 16) return false;
        NationData d = NationData.get(server);
        java.util.List<String> list = d.customTitles.computeIfAbsent(uuid, k -> new ArrayList<>());
        boolean added = !list.contains(t);                 // dedupe on the full string, color included
        if (added) list.add(t);
        d.setDirty();
        ServerPlayer on = server.getPlayerList().getPlayer(uuid);
        if (on != null) refresh(on);
        if (added) {
            // For an offline player the name comes from the profile cache. If it is unknown, the
            // title is granted without an announcement.
            String name = on != null ? on.getGameProfile().getName()
                    : (server.getProfileCache() == null ? null
                       : server.getProfileCache().get(uuid).map(com.mojang.authlib.GameProfile::getName).orElse(null));
            if (name != null) DiscordService.post("New title: " + p,
                    "**" + name + "** earned the title **" + p + "**.", 0xF5B921);
        }
        return true;
    }

    /** Revokes a custom title; if it was the active pick, drops back to auto. */
    public static void revoke(MinecraftServer server, java.util.UUID uuid, String title) {
        NationData d = NationData.get(server);
        java.util.List<String> l = d.customTitles.get(uuid);
        // An emptied list is removed so the map holds no empty entries.
        if (l != null) { l.remove(title); if (l.isEmpty()) d.customTitles.remove(uuid); }
        // Only the exact full string, color code included, clears the active pick.
        if (("custom:" + title).equals(d.titleChoice.get(uuid))) d.titleChoice.remove(uuid);
        d.setDirty();
        ServerPlayer on = server.getPlayerList().getPlayer(uuid);
        if (on != null) refresh(on);
    }

    /** Forces the active title to any existing key (admin). */
    public static void force(MinecraftServer server, java.util.UUID uuid, String key) {
        NationData d = NationData.get(server);
        // No ownership check here. An unowned key is stored as is, and choice() treats it as
        // "auto" until it becomes available.
        if (key.equals("auto") || key.isEmpty()) d.titleChoice.remove(uuid); else d.titleChoice.put(uuid, key);
        d.setDirty();
        ServerPlayer on = server.getPlayerList().getPlayer(uuid);
        if (on != null) refresh(on);
    }

    /** Picks a title via the command by its key with ':' written as '_'. */
    public static int chooseByCommand(ServerPlayer p, String underscored) {
        for (Entry e : available(p))
            if (e.key().replace(':', '_').equals(underscored)) return choose(p, e.key());
        NationService.say(p, NationService.err("You can't use that title."));
        return 0;
    }

    /** The saved key, or "auto". */
    public static String choice(ServerPlayer p) {
        String c = NationData.get(p.getServer()).titleChoice.get(p.getUUID());
        if (c == null) return "auto";
        // A saved key the player no longer owns is ignored but left stored, so it takes effect
        // again if regained.
        for (Entry e : available(p)) if (e.key().equals(c)) return c;   // validate, else fall back
        return "auto";
    }

    /** The title actually shown, or null for "none". */
    static Entry shown(ServerPlayer p) {
        String c = choice(p);
        if (c.equals("none")) return null;
        java.util.List<Entry> avail = available(p);
        if (c.equals("auto")) {
            // The automatic prefix shows the highest held RANK, never the nation role;
            // the role still shows whenever it's explicitly chosen.
            for (Entry e : avail) if (e.key().startsWith("rank:")) return e;
            return null;
        }
        for (Entry e : avail)
            if (e.key().equals(c))
                return e.key().equals("role") ? new Entry("role", roleShort(p), e.color()) : e;
        return null;
    }

    /** Just the short role name (no "of Nation" suffix). */
    private static String roleShort(ServerPlayer p) {
        com.evsalia.tensuranations.data.Nation n = NationData.get(p.getServer()).of(p.getUUID());
        return n == null ? "" : n.rankOf(p.getUUID()).title;
    }

    /** Sets the chosen title (must be owned); re-emits the tag. */
    public static int choose(ServerPlayer p, String key) {
        boolean owned = false;
        for (Entry e : available(p)) if (e.key().equals(key)) owned = true;
        if (!owned) { NationService.say(p, NationService.err("You can't use that title.")); return 0; }
        NationData d = NationData.get(p.getServer());
        if (key.equals("auto")) d.titleChoice.remove(p.getUUID());
        else d.titleChoice.put(p.getUUID(), key);
        d.setDirty();
        refresh(p);
        NationService.say(p, NationService.ok("Title updated."));
        return 1;
    }

    /**
     * The player's full prefix: the admin-set raw prefix, then [nation tag], then [title].
     * Used as the scoreboard team prefix, so the tab list and chat always agree.
     */
    public static net.minecraft.network.chat.MutableComponent prefix(net.minecraft.server.level.ServerPlayer p) {
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.empty();

        // A missing key reads as "", which skips the admin prefix entirely.
        String naked = p.getPersistentData().getString("tn_prefix");   // admin-set raw prefix (naked)
        if (!naked.isEmpty()) {
            // An unknown or non-color name falls back to white.
            net.minecraft.ChatFormatting c = net.minecraft.ChatFormatting.getByName(
                    p.getPersistentData().getString("tn_prefix_color"));
            out.append(net.minecraft.network.chat.Component.literal(naked)
                    .withStyle(c != null && c.isColor() ? c : net.minecraft.ChatFormatting.WHITE));
        }

        com.evsalia.tensuranations.data.Nation n = NationData.get(p.getServer()).of(p.getUUID());
        if (n != null && !n.tag.isEmpty()) {
            out.append(net.minecraft.network.chat.Component.literal("[" + n.tag + "] ")
                    .withStyle(net.minecraft.network.chat.Style.EMPTY.withColor(n.color)));
        }

        Entry shown = shown(p);
        if (shown != null && !shown.label().isEmpty()) {
            out.append(net.minecraft.network.chat.Component.literal("[" + shown.label() + "] ")
                    .withStyle(shown.color()));
        }
        return out;
    }

    /** A nation's display tag, or "" when there is no nation. */
    public static String tagOf(com.evsalia.tensuranations.data.Nation n) {
        return n == null ? "" : n.tag;
    }

    // ====================================================================================
    // Tab-list + chat prefix via a real scoreboard team. The team prefix is a full
    // Component, so it colors both the tab list and chat.
    // ====================================================================================

    /**
     * Re-applies the team prefix (tab list + chat) only when the prefix *actually changes*,
     * so we don't rebuild + resend the scoreboard team for every player on each refresh. A failed
     * apply is not cached, letting it retry.
     */
    private static final java.util.Map<java.util.UUID, String> APPLIED = new java.util.HashMap<>();
    /** The last title each player showed, cached on every refresh so an OFFLINE player keeps
        showing theirs on the Discord overview. Concurrent, as it may be read off the server thread. */
    private static final java.util.Map<java.util.UUID, Entry> LAST_SHOWN = new java.util.concurrent.ConcurrentHashMap<>();

    public static void refresh(ServerPlayer p) {
        // Cache what this player shows (title OR the "none" sentinel, so a cleared title can be
        // told apart from a player who never showed one). Record BEFORE the APPLIED fast-path,
        // which can return early after the prefix has already been applied in-world.
        Entry shownNow = shown(p);
        // LAST_SHOWN is only in memory, so after a restart it is empty until each player is
        // refreshed again.
        LAST_SHOWN.put(p.getUUID(), shownNow == null ? new Entry("none", "", ChatFormatting.WHITE) : shownNow);
        net.minecraft.network.chat.MutableComponent prefix = prefix(p);
        // Cache KEY must track the rendered COLORS too: getString() alone misses a color change
        // with no text change. Sibling colors via String.valueOf ("null" for uncolored).
        StringBuilder cacheKey = new StringBuilder(prefix.getString()).append('|');
        for (net.minecraft.network.chat.Component s : prefix.getSiblings())
            cacheKey.append(s.getStyle().getColor());
        String key = cacheKey.toString();
        // An unchanged text-plus-colors key skips apply(), so the periodic refresh costs no
        // scoreboard packets.
        if (key.equals(APPLIED.get(p.getUUID()))) return;
        if (!apply(p, prefix)) return;               // skipped / failed -> retry later
        APPLIED.put(p.getUUID(), key);
    }

    private static String teamName(ServerPlayer p) {
        String u = p.getUUID().toString().replace("-", "");
        return "tn_" + u.substring(0, 12);   // ≤16 chars, unique per player
    }

    /**
     * Applies the prefix to BOTH the tab list and chat via our own team, colors intact.
     * Returns false (without touching anything) when the player is already on a scoreboard
     * team we don't own.
     */
    private static boolean apply(ServerPlayer p, net.minecraft.network.chat.MutableComponent prefix) {
        net.minecraft.world.scores.Scoreboard sb = p.getServer().getScoreboard();
        net.minecraft.world.scores.PlayerTeam current = sb.getPlayersTeam(p.getScoreboardName());
        String name = teamName(p);
        // A player on a foreign team is left untouched. Returning false keeps APPLIED unset, so
        // every refresh retries until that team is gone.
        if (current != null && !current.getName().equals(name)) return false;
        // An empty prefix drops our team instead of keeping an empty one, and counts as applied.
        if (prefix.getString().isEmpty()) {
            release(p);
            return true;
        }
        net.minecraft.world.scores.PlayerTeam team = sb.getPlayerTeam(name);
        if (team == null) team = sb.addPlayerTeam(name);
        team.setPlayerPrefix(prefix);
        // Membership is only added when the player is on no team. If they are already on ours,
        // updating the prefix is enough.
        if (current == null) sb.addPlayerToTeam(p.getScoreboardName(), team);
        p.refreshDisplayName();
        p.refreshTabListName();
        return true;
    }

    /** Removes our team so nothing colored is left behind; refreshes both surfaces. */
    private static void release(ServerPlayer p) {
        net.minecraft.world.scores.Scoreboard sb = p.getServer().getScoreboard();
        net.minecraft.world.scores.PlayerTeam team = sb.getPlayerTeam(teamName(p));
        if (team != null) sb.removePlayerTeam(team);
        p.refreshDisplayName();
        p.refreshTabListName();
    }

    /** Wipes leftover tn_* teams from a previous run; call on server start. */
    private static void clearTeams(MinecraftServer server) {
        net.minecraft.world.scores.Scoreboard sb = server.getScoreboard();
        // Iterating over a copy lets teams be removed while looping.
        for (net.minecraft.world.scores.PlayerTeam t : new java.util.ArrayList<>(sb.getPlayerTeams())) {
            if (t.getName().startsWith(TEAM_PREFIX)) sb.removePlayerTeam(t);
        }
        // Clearing the cache forces every player's prefix to be rebuilt against the fresh
        // scoreboard.
        APPLIED.clear();
    }

    static final String TEAM_PREFIX = "tn_";

    /** Title options by uuid — usable for offline Discord members (no ServerPlayer/scoreboard). */
    public static java.util.List<Entry> optionsFor(MinecraftServer server, java.util.UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        // Online players get the full list. The offline list has no "rank:" entries because FTB
        // ranks need a ServerPlayer, so rank keys cannot be picked remotely while offline.
        if (online != null) return available(online);
        java.util.List<Entry> list = new ArrayList<>();
        list.add(new Entry("auto", "Automatic (highest rank)", ChatFormatting.WHITE));
        list.add(new Entry("none", "No title", ChatFormatting.GRAY));
        com.evsalia.tensuranations.data.Nation n = NationData.get(server).of(uuid);
        if (n != null) {
            com.evsalia.tensuranations.data.Rank r = n.rankOf(uuid);
            list.add(new Entry("role", r.title + " of " + n.name, r.color));
        }
        // The player's own earned season titles.
        for (com.evsalia.tensuranations.server.SeasonService.TitleRec t
                : com.evsalia.tensuranations.server.SeasonService.titlesOf(uuid)) {
            list.add(new Entry("season:" + t.season, t.label,
                    t.rank == 1 ? ChatFormatting.GOLD : t.rank > 0 && t.rank <= 3 ? ChatFormatting.YELLOW
                            : t.rank > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        }
        for (String t : customOf(server, uuid))
            list.add(new Entry("custom:" + t, plain(t), colorOf(t)));
        return list;
    }

    /** The saved title pick by uuid ("auto" when unset). */
    public static String choiceOf(MinecraftServer server, java.util.UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return choice(online);
        String c = NationData.get(server).titleChoice.get(uuid);
        // Offline picks are returned unvalidated, since ownership needs the full online list.
        return c == null ? "auto" : c;
    }

    /**
     * The title to SHOW by uuid — online: the live prefix source; OFFLINE: the last title the
     * member showed in-game (cached in {@link #LAST_SHOWN}). null/"none" key = no title.
     */
    public static Entry shownFor(MinecraftServer server, java.util.UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            Entry s = shown(online);
            if (s == null) return new Entry("none", "", ChatFormatting.WHITE);
            return s.key().equals("role") ? new Entry("role", roleShort(online), s.color()) : s;
        }
        // Null means no refresh has recorded this player since the server started. chooseRemote
        // also clears the entry.
        return LAST_SHOWN.get(uuid);   // offline: exactly what they showed last, or null (never showed)
    }

    /** Saves the pick by uuid (from Discord) without a ServerPlayer; no-op if not owned. */
    public static void chooseRemote(MinecraftServer server, java.util.UUID uuid, String key) {
        boolean owned = false;
        for (Entry e : optionsFor(server, uuid)) if (e.key().equals(key)) owned = true;
        if (!owned) return;
        NationData d = NationData.get(server);
        if (key.equals("auto")) d.titleChoice.remove(uuid);
        else d.titleChoice.put(uuid, key);
        d.setDirty();
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            refresh(online);
            NationService.say(online, NationService.ok("Your title was changed from Discord."));
        } else LAST_SHOWN.remove(uuid);   // offline: the cached title no longer matches the saved choice
    }

    static int colorInt(net.minecraft.ChatFormatting c) {
        // Format codes without a color, and null, map to white 0xFFFFFF.
        return c == null || c.getColor() == null ? 0xFFFFFF : c.getColor();
    }

    /** Writes the title options, current choice and preview into the sync tag. */
    public static void addToSync(net.minecraft.nbt.CompoundTag tag, ServerPlayer p) {
        net.minecraft.nbt.ListTag titles = new net.minecraft.nbt.ListTag();
        for (Entry e : available(p)) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("key", e.key());
            t.putString("label", e.label());
            t.putInt("color", e.color().getColor() == null ? 0xFFFFFF : e.color().getColor());
            titles.add(t);
        }
        tag.put("titles", titles);
        LinkService.addToSync(tag, p);
        tag.putString("titleChoice", choice(p));
        // The preview is plain text, so prefix colors are lost and only the characters are sent.
        tag.putString("titlePreview", prefix(p).getString() + p.getGameProfile().getName());
        DonorService.addToSync(tag, p);
    }
}
