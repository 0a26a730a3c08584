package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Seasons. A season is numbered, has a theme that changes some rules,
 * and ends with a ladder of nations. Titles and the hall of fame are
 * kept across seasons in seasons.json.
 */
public final class SeasonService {
    private SeasonService() {}

    /** A day, in milliseconds. */
    public static final long DAY = 86_400_000L;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A theme changes the rules of the season, not just the name.
     *
     * {@code mods} keys: mobHealth, mobDamage, income, upkeep, marketSwing, claimCost.
     * {@code dwargonOpen} false closes Dwargon for the season.
     */
    public record Theme(String id, String name, String desc, Map<String, Double> mods, boolean dwargonOpen) {}

    private static Map<String, Double> m(Object... kv) {
        Map<String, Double> out = new LinkedHashMap<>();
        // Read as key, value pairs. A trailing key with no value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) out.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        return out;
    }

    private static final List<Theme> BUILT_IN = List.of(
            new Theme("calm",     "A Calm Season",
                    "No twists this season. Build, trade and grow as usual.", m(),
                    true),
            new Theme("wrath",    "Season of the Demon Lord's Wrath",
                    "Monsters are far stronger. Stations pay a little more to make up for it.",
                    m("mobHealth", 1.5, "mobDamage", 1.3, "income", 1.15),
                    true),
            new Theme("sealed",   "Season of the Sealed Road",
                    "Dwargon is closed. Nations can only trade at their own Trading Posts.",
                    m("income", 1.10),
                    false),
            new Theme("volatile", "Season of Shifting Prices",
                    "Market prices swing twice as far from day to day.",
                    m("marketSwing", 2.0),
                    true),
            new Theme("boom",     "Season of Plenty",
                    "Stations produce half again as much, but upkeep is higher too.",
                    m("income", 1.5, "upkeep", 1.25),
                    true),
            new Theme("lean",     "Season of Scarcity",
                    "Stations produce less, but upkeep is lighter.",
                    m("income", 0.75, "upkeep", 0.6),
                    true),
            new Theme("frontier", "Season of the Frontier",
                    "Land is cheap and everyone is expanding, but the wilds bite harder.",
                    m("claimCost", 0.6, "mobHealth", 1.25),
                    true));

    /**
     * The loaded themes, keyed by id. Built-ins first, then anything from
     * {@code tensura_nations/themes/*.json}: those can override a
     * built-in id or add new ones.
     */
    private static final Map<String, Theme> THEMES = new LinkedHashMap<>();
    /**
     * Calm until start has read the saved theme.
     */
    private static volatile Theme current = BUILT_IN.get(0);
    private static volatile boolean ended;

    /**
     * Every theme available for a season, in a stable order: built-ins
     * first, then the ones from tensura_nations/themes/.
     */
    public static Map<String, Theme> themes() {
        return THEMES;
    }

    /**
     * Rebuild the theme list: built-ins, plus whatever is in
     * tensura_nations/themes/*.json, so a theme can be added (or a
     * built-in overridden) without editing the built-in list: each file is
     *   {"id":"myth","name":"Season of Myths","desc":"...","dwargonOpen":true,
     *    "mods":{"income":1.25,"mobHealth":1.3}}
     * A file that can't be read is logged and skipped.
     */
    private static void loadThemes(MinecraftServer server) {
        // Cleared first, so a theme whose file was removed does not linger into this session.
        THEMES.clear();
        for (Theme t : BUILT_IN) THEMES.put(t.id(), t);
        try {
            Path dir = root(server).resolve("themes");
            if (Files.isDirectory(dir)) {
                try (var ds = Files.newDirectoryStream(dir, "*.json")) {
                    for (Path f : ds) {
                        try {
                            var o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                            // Ids are lowercased to match the lowercased command input. A file
                            // with a built-in id replaces that built-in. A file without an id
                            // throws and is skipped.
                            String id = o.get("id").getAsString().toLowerCase();
                            Map<String, Double> mods = new LinkedHashMap<>();
                            if (o.has("mods")) for (var e : o.getAsJsonObject("mods").entrySet())
                                mods.put(e.getKey(), e.getValue().getAsDouble());
                            THEMES.put(id, new Theme(id, o.has("name") ? o.get("name").getAsString() : id,
                                    o.has("desc") ? o.get("desc").getAsString() : "",
                                    mods, o.has("dwargonOpen") ? o.get("dwargonOpen").getAsBoolean() : true));
                        } catch (Exception bad) {
                            TensuraNations.LOG.warn("[Tensura Nations] Bad season theme file {}: {}", f.getFileName(), bad.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't read season themes: {}", e.toString());
        }
    }

    /** A season title a player carries. Rank 0 means they took part without a ranked nation. */
    public static final class TitleRec { public int season; public String label = ""; public int rank; }

    /** One ranked nation. {@code members} are the names of the nation's members. */
    public static final class Row {
        public int rank;
        public String name = "", tag = "", ruler = "";
        public int score, land, stations;
        public String treasury = "", ep = "";
        /** Raw EP total, for normalising scores. Not saved. */
        public transient double epRaw;
        public List<String> members = new ArrayList<>();
        /** The live nation. Not saved. */
        public transient Nation nation;
    }

    /** A finished season, kept in seasons.json for the hall of fame. */
    public static final class Hall {
        public int season;
        public String theme = "";
        public long endedMs;
        public List<Row> top = new ArrayList<>();
    }

    public static final class Global {
        public int lastNumber;
        /** Theme forced for the next season, "" for a random one. */
        public String nextTheme = "", lastTheme = "";
        public Map<String, List<TitleRec>> titles = new LinkedHashMap<>();
        public List<Hall> hall = new ArrayList<>();
        /** Discord standing board, so the next write edits it instead of posting a new one. */
        public String statusId = "";
        /**
         * statusHook is the hash of the webhook string the board was posted through.
         */
        public int statusSeason, statusHook;
    }

    private static Global global = new Global();

    /* ---------- seasonMode ---------- */

    /** Single-player rules, decided at startup. */
    private static volatile boolean single;

    public static boolean isSingle() { return single; }

    /** One game day in ticks, and in real milliseconds. */
    private static final long TICKS_DAY = 24_000L;
    private static final long GAME_DAY_MS = 20L * 60L * 1000L;

    /** The running season's number (admin screen). */
    public static int currentNumber(MinecraftServer server) {
        return st(server).getInt("number");
    }

    /**
     * Whether this session should run single-player rules. The config
     * decides; auto follows the server type.
     */
    private static boolean singleFor(MinecraftServer server) {
        String mode = Config.SEASON_MODE.get();
        // "single" forces solo rules, and "auto" picks them for non-dedicated servers. Any other
        // value means server rules.
        return mode.equals("single") || (mode.equals("auto") && !server.isDedicatedServer());
    }

    private static long gameTime(MinecraftServer s) { return s.overworld().getGameTime(); }

    private static long seasonLength() {
        // Solo length goes through ticks to milliseconds at 50 ms a tick. Five game days is 5 ×
        // 24,000 × 50 = 6,000,000 ms, or 100 real minutes.
        return single ? Config.SEASON_GAME_DAYS.get() * TICKS_DAY * 50L : Config.SEASON_DAYS.get() * DAY;
    }

    private static long leftMs(MinecraftServer server, CompoundTag s) {
        // Solo time left follows the overworld's game time, not the wall clock. The remaining
        // ticks are turned into milliseconds at 50 ms each.
        return single ? (s.getLong("endTick") - gameTime(server)) * 50L
                : s.getLong("end") - System.currentTimeMillis();
    }

    /** Solo seasons live in the world folder, server seasons next to the server. */
    static Path root(MinecraftServer server) {
        if (single) return server.getWorldPath(LevelResource.ROOT)
                .resolve("tensura_nations");
        return Path.of(String.valueOf(server.getServerDirectory())).resolve("tensura_nations");
    }

    private static void loadGlobal(MinecraftServer server) {
        try {
            Path f = root(server).resolve("seasons.json");
            if (Files.exists(f)) {
                // Gson returns null for an empty file, and the current data is then kept.
                Global g = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Global.class);
                if (g != null) global = g;
            }
        } catch (Exception e) {
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't read seasons.json (titles and hall of fame): {}", e.toString());
        }
        // A file with explicit nulls would otherwise leave these collections null.
        if (global.titles == null) global.titles = new LinkedHashMap<>();
        if (global.hall == null) global.hall = new ArrayList<>();
    }

    private static void saveGlobal(MinecraftServer server) {
        try {
            Path d = root(server);
            Files.createDirectories(d);
            // Writing to a temporary file and then moving it over the real one means an
            // interrupted write doesn't leave a half-written seasons.json.
            Path tmp = d.resolve("seasons.json.tmp");
            Files.writeString(tmp, GSON.toJson(global), StandardCharsets.UTF_8);
            Files.move(tmp, d.resolve("seasons.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't save seasons.json: {}", e.toString());
        }
    }

    /** Multiplier for a named modifier under the current theme (1.0 when the theme doesn't set it). */
    public static double mult(String key) {
        Double v = current.mods().get(key);
        return v == null ? 1.0 : v;
    }

    /** Whether Dwargon is open this season. */
    public static boolean dwargonOpen() { return current.dwargonOpen(); }

    /** True once the season has ended and no new one has begun. */
    public static boolean locked() { return ended; }

    public static Theme theme() { return current; }

    public static List<TitleRec> titlesOf(UUID player) {
        // Keyed by the UUID string. Callers get the stored list itself.
        List<TitleRec> t = global.titles.get(player.toString());
        return t == null ? List.of() : t;
    }

    /* ---------- Lifecycle ---------- */

    public static void register() {
        // Load each session fresh, or worlds would see each other's numbers.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> start(e.getServer()));

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Once every 1200 ticks, which is a minute at 20 ticks a second, on the tick 600 past
            // each multiple.
            if (e.getServer().getTickCount() % 1200 == 600) check(e.getServer());
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Players are recorded as participants only while a season is running.
            if (e.getEntity() instanceof ServerPlayer p && !ended) addPlayer(p.getServer(), p.getUUID());
        });

        // Theme: monster toughness. Every hostile that joins the world
        // gets the theme's health and damage multipliers. Bosses keep
        // their own numbers.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide()) return;
            if (!(e.getEntity() instanceof LivingEntity mob)) return;
            double hp = mult("mobHealth"), dmg = mult("mobDamage");
            // Checked before the category test, so themes without monster modifiers skip the rest
            // for every entity.
            if (hp == 1.0 && dmg == 1.0) return;
            if (mob.getType().getCategory() != MobCategory.MONSTER) return;
            if (mob.getType().is(Tags.EntityTypes.BOSSES)) return;
            boost(mob, Attributes.MAX_HEALTH, "season_health", hp);
            boost(mob, Attributes.ATTACK_DAMAGE, "season_damage", dmg);
            // A mob reloaded from disk keeps the saved health; only a
            // freshly spawned one is topped up to its new maximum.
            if (!e.loadedFromDisk() && hp != 1.0) mob.setHealth(mob.getMaxHealth());
        });
    }

    /** Adds one of our own transient modifiers once, so reloads can't stack it. */
    private static void boost(LivingEntity mob,
                              Holder<Attribute> attr,
                              String id, double factor) {
        var inst = mob.getAttribute(attr);
        if (inst == null || factor == 1.0) return;
        var key = ResourceLocation.fromNamespaceAndPath("tensura_nations", id);
        // One modifier per id. A mob that joins a level again keeps the single modifier it already
        // has instead of stacking another.
        if (inst.hasModifier(key)) return;
        // ADD_MULTIPLIED_BASE adds base × amount. A factor of 1.5 becomes +0.5, so a base of 20
        // health becomes 30.
        inst.addTransientModifier(new AttributeModifier(key, factor - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static CompoundTag st(MinecraftServer server) {
        return NationData.get(server).season;
    }

    private static void start(MinecraftServer server) {
        // Reset in memory first, so a singleplayer world never inherits
        // the previous world's titles.
        single = singleFor(server);
        loadThemes(server);
        // Cleared before loading, so a missing or unreadable file leaves empty defaults rather
        // than the last session's data.
        global = new Global();
        loadGlobal(server);
        CompoundTag s = st(server);
        if (!s.contains("number")) {
            begin(server);
        } else {
            // Keeps the counter at or above the stored number, so a missing or older seasons.json
            // can't hand out a number that is already in use.
            global.lastNumber = Math.max(global.lastNumber, s.getInt("number"));
            if (single) {
                if (s.getBoolean("ended")) begin(server);
                else if (!s.contains("endTick")) {
                    // A solo world with a season but no tick deadline gets a full new length from
                    // now. The warnings start over.
                    s.putLong("endTick", gameTime(server) + Config.SEASON_GAME_DAYS.get() * TICKS_DAY);
                    s.putInt("warned", 0);
                    NationData.get(server).setDirty();
                }
            }
        }
        refreshCurrent(server);
    }

    private static void refreshCurrent(MinecraftServer server) {
        CompoundTag s = st(server);
        Theme t = THEMES.get(s.getString("theme"));
        // A stored theme id that is no longer loaded falls back to the calm theme.
        current = t != null ? t : BUILT_IN.get(0);
        ended = s.getBoolean("ended");
    }

    private static void begin(MinecraftServer server) {
        NationData d = NationData.get(server);
        CompoundTag s = new CompoundTag();
        int n = global.lastNumber + 1;
        global.lastNumber = n;
        String theme = global.nextTheme == null ? "" : global.nextTheme;
        if (theme.isEmpty() || !THEMES.containsKey(theme)) {
            List<String> pool = new ArrayList<>(THEMES.keySet());
            // Removing the last theme means a random pick never repeats it twice in a row, unless
            // it is the only theme. If the last theme is no longer loaded, nothing is removed.
            if (pool.size() > 1) pool.remove(global.lastTheme);
            // The pool is never empty, because the built-ins are always loaded first.
            theme = pool.get(new Random().nextInt(pool.size()));
        }
        global.nextTheme = "";
        global.lastTheme = theme;
        long now = System.currentTimeMillis();
        s.putInt("number", n);
        s.putLong("start", now);
        s.putLong("end", now + Config.SEASON_DAYS.get() * DAY);
        // Both deadlines are written in either mode, so a world that changes mode between sessions
        // still finds one.
        s.putLong("endTick", gameTime(server) + Config.SEASON_GAME_DAYS.get() * TICKS_DAY);
        s.putString("theme", theme);
        s.putBoolean("ended", false);
        s.putInt("warned", 0);
        s.put("players", new ListTag());
        // The season tag is replaced whole, which also empties the participant list.
        d.season = s;
        d.setDirty();
        saveGlobal(server);
        Theme th = THEMES.get(theme);
        TensuraNations.LOG.info("[Tensura Nations] Season {} begins: {}", n, th.name());
        if (!single) DiscordService.post("Season " + n + " begins: " + th.name(),
                th.desc() + "\n" + modLines(th, "\n"), 0x57F287);
        refreshCurrent(server);
        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "Season " + n + " has begun: " + th.name() + ". " + th.desc())
                .withStyle(ChatFormatting.GOLD), false);
    }

    private static void addPlayer(MinecraftServer server, UUID p) {
        CompoundTag s = st(server);
        ListTag players = s.getList("players", Tag.TAG_STRING);
        String id = p.toString();
        // A player is added once. Duplicates are ignored.
        for (Tag t : players) if (t.getAsString().equals(id)) return;
        players.add(StringTag.valueOf(id));
        // Stored back because getList hands out a new empty list when the key is missing.
        s.put("players", players);
        NationData.get(server).setDirty();
    }

    private static void check(MinecraftServer server) {
        CompoundTag s = st(server);
        // An ended season stops all checks. A solo season never stays ended, because end begins
        // the next one at once.
        if (!s.contains("number") || ended) return;
        long left = leftMs(server, s);
        if (left <= 0) {
            end(server);
            return;
        }
        if (!single) updateDiscord(server, false);
        // Warn ahead: live servers in real days, solo worlds in in-game days.
        int[] marks = single ? new int[]{5, 1} : new int[]{30, 7, 1};
        // 1,200,000 ms is one in-game day: 24,000 ticks × 50 ms, the same as GAME_DAY_MS.
        long unit = single ? 1_200_000L : DAY;
        int next = s.getInt("warned");
        // warned holds how many marks have already been announced. A check announces the nearest
        // mark reached and moves on past every mark before it.
        for (int i = marks.length - 1; i >= next; i--) {
            if (left > marks[i] * unit) continue;
            s.putInt("warned", i + 1);
            NationData.get(server).setDirty();
            String when = marks[i] + (single ? " in-game day" : " day") + (marks[i] == 1 ? "" : "s");
            String line = "Season " + s.getInt("number") + " ends in " + when + "."
                    + (single ? " The next season starts right after, with a new theme."
                    : " Claiming and trading stop when it ends.");
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal(line).withStyle(ChatFormatting.GOLD), false);
            if (!single) DiscordService.post("Season " + s.getInt("number") + " is ending soon", line, 0xF5B921);
            break;
        }
    }

    /** Rewritten every 10 real minutes while the season runs. */
    private static long lastBoardMs;

    /**
     * Keep one standings message alive in Discord instead of posting a
     * new one each time: the first write creates it, every later one edits
     * it in place. Throttled to once every 10 real minutes unless forced,
     * since this re-sorts every nation.
     */
    private static void updateDiscord(MinecraftServer server, boolean force) {
        String hook = Config.DISCORD_WEBHOOK.get().trim();
        if (single || hook.isEmpty()) return;
        long now = System.currentTimeMillis();
        // 600,000 ms is 10 minutes. A forced update skips this throttle.
        if (!force && now - lastBoardMs < 600_000L) return;
        lastBoardMs = now;
        CompoundTag s = st(server);
        if (!s.contains("number")) return;
        int number = s.getInt("number");
        // Discord timestamps take seconds. :R shows the time as relative, and :F shows the full
        // date and time.
        long endSec = s.getLong("end") / 1000L;
        StringBuilder b = new StringBuilder();
        b.append("**").append(current.name()).append("** - ").append(current.desc()).append("\n");
        for (String line : modLines(current, "\n").split("\n"))
            if (!line.isBlank()) b.append(line).append("\n");
        b.append("\n");
        b.append(ended ? "The season has ended.\n"
                : "Ends <t:" + endSec + ":R> (<t:" + endSec + ":F>)\n");
        b.append("\n**").append(ended ? "Final standings" : "Top nations right now").append("**\n");
        List<Row> rows = standings(server);
        int top = Math.min(Config.SEASON_TOP_RANKS.get(), rows.size());
        for (int i = 0; i < top; i++) {
            Row r = rows.get(i);
            b.append("**#").append(r.rank).append("** ").append(r.name)
             .append(r.tag.isEmpty() ? "" : " [" + r.tag + "]")
             .append(" - ").append(r.ruler).append(" - score ").append(r.score)
             .append(", EP ").append(r.ep).append("\n");
        }
        if (top == 0) b.append("No nations yet.\n");
        b.append("\nUpdated <t:").append(now / 1000L).append(":R>");
        // The id belongs to the hook it came from: retarget the webhook and the next write starts a fresh board.
        int hookHash = hook.hashCode();
        // The saved message id is reused only for the same season and the same webhook. Anything
        // else posts a new board.
        String reuse = global.statusSeason == number && global.statusHook == hookHash ? global.statusId : "";
        DiscordService.upsert(reuse, "Season " + number + (ended ? " - final" : " - live"), b.toString(),
                ended ? 0xF5B921 : 0x57F287).thenAccept(id -> {
            // A null id changes nothing, and the old board id is kept.
            if (id == null) return;
            // The reply arrives off the server thread, so the shared state and the save are moved
            // back onto it.
            server.execute(() -> {
                global.statusId = id; global.statusSeason = number; global.statusHook = hookHash; saveGlobal(server);
                // An empty id means there is no board to edit: start over next time.
                if (id.isEmpty()) lastBoardMs = 0L;
            });
        });
    }

    /* ---------- Ladder ---------- */

    /** Score weights from the config; the last entry is their sum (at least 1). */
    private static int[] weights() {
        int lw = Config.SEASON_WEIGHT_LAND.get(), tw = Config.SEASON_WEIGHT_TREASURY.get(),
            sw = Config.SEASON_WEIGHT_STATIONS.get(), ew = Config.SEASON_WEIGHT_EP.get();
        // Never below 1, so the score division holds when every weight is 0. Every score is then
        // 0.
        int sum = Math.max(1, lw + tw + sw + ew);
        return new int[]{lw, tw, sw, ew, sum};
    }

    /**
     * Rank every nation by how well it did this season. Read live, so
     * the ladder can be shown mid-season, not only when a season closes.
     */
    public static List<Row> standings(MinecraftServer server) {
        List<Row> rows = new ArrayList<>();
        // The maxima start at 1, so the divisions below never divide by zero, even when every
        // nation has nothing.
        long maxT = 1; int maxL = 1, maxS = 1; double maxE = 1;
        for (Nation n : NationData.get(server).all()) {
            // A server ranks only player nations with members; a solo world also ranks monster nations.
            if (single ? (!n.npc && n.members.isEmpty()) : (n.npc || n.members.isEmpty())) continue;
            Row r = new Row();
            r.nation = n;
            r.name = n.name;
            r.tag = n.tag == null ? "" : n.tag;
            r.land = n.chunks.size();
            int stations = 0;
            // A station counts only once built, and then by its level, at least 1. An unbuilt
            // station adds nothing.
            for (Nation.Station s : n.stations.values()) if (s.built) stations += Math.max(1, s.level);
            r.stations = stations;
            r.treasury = NationService.fmt(n.treasury);
            double epSum = 0;
            for (UUID p : n.members.keySet()) epSum += n.memberEp.getOrDefault(p, 0D);
            // A monster nation uses its total EP instead of the per-member table.
            r.epRaw = n.npc ? n.totalEp() : epSum;
            r.ep = fmtEp(r.epRaw);
            UUID ruler = n.ruler();
            r.ruler = ruler == null ? "" : n.nameOf(ruler);
            for (UUID p : n.members.keySet()) r.members.add(n.nameOf(p));
            rows.add(r);
            maxT = Math.max(maxT, n.treasury); maxL = Math.max(maxL, r.land);
            maxS = Math.max(maxS, stations); maxE = Math.max(maxE, r.epRaw);
        }
        int[] w = weights();
        for (Row r : rows) {
            // Each part is taken relative to the best nation and weighted. With weights 1,1,1,1
            // (sum 4), a nation with half the top land, the top treasury, no stations and a
            // quarter of the top EP scores (0.5 + 1 + 0 + 0.25) / 4 × 1000 = 437.5, which rounds
            // to 438.
            double sc = w[0] * ((double) r.land / maxL)
                      + w[1] * ((double) Math.max(0, r.nation.treasury) / maxT)
                      + w[2] * ((double) r.stations / maxS)
                      + w[3] * (r.epRaw / maxE);
            // Scaled to 0..1000 for display.
            r.score = (int) Math.round(sc / w[4] * 1000);
        }
        // Ties on score are broken by name, so equal scores still get distinct, repeatable ranks.
        rows.sort(Comparator.comparingInt((Row r) -> r.score).reversed()
                .thenComparing(r -> r.name));
        for (int i = 0; i < rows.size(); i++) rows.get(i).rank = i + 1;
        return rows;
    }

    /** Short EP text: millions as M, thousands as k, otherwise the rounded number. */
    static String fmtEp(double ep) {
        // 2,500 shows as "2.5k", and 999 as "999".
        if (ep >= 1_000_000) return String.format("%.1fM", ep / 1_000_000);
        if (ep >= 1_000) return String.format("%.1fk", ep / 1_000);
        return Long.toString(Math.round(ep));
    }

    private static String titleLabel(int season, int rank, Row r) {
        String who = r.tag.isEmpty() ? r.name : r.tag;
        // Labels are capped at 18 characters.
        String label = "S" + season + " #" + rank + " " + who;
        // "S12 #3 " is seven characters, which leaves eleven for the tag or name.
        return label.length() > 18 ? label.substring(0, 18) : label;
    }

    /* ---------- The end ---------- */

    /**
     * Close the season: ladder, titles, archive.
     * Returns how many nations were ranked (0 when there was no season
     * running). Run by the timer once a season is due over, and by
     * {@code /season end confirm}; both converge here so the two cannot
     * disagree about what an end does.
     */
    public static int end(MinecraftServer server) {
        CompoundTag s = st(server);
        // Ending is a no-op once a season has ended or when none exists. The caller then sees 0.
        if (!s.contains("number") || s.getBoolean("ended")) return 0;
        int n = s.getInt("number");

        // Single worlds: no ladder, no titles, no archive; the next season starts at once.
        if (single) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("Season " + n + " has ended.")
                            .withStyle(ChatFormatting.GOLD), false);
            begin(server);
            // Solo ends report 1 whether or not any nation existed. The confirm command relies on
            // this being above 0.
            return 1;
        }

        List<Row> table = standings(server);
        int ranked = Math.min(Config.SEASON_TOP_RANKS.get(), table.size());
        // A copy, so the hall entry does not share a view of the full table.
        List<Row> top = new ArrayList<>(table.subList(0, ranked));

        // Titles: everyone in a ranked nation gets a ranked one, and
        // every other participant gets a plain one for the season.
        Set<UUID> awarded = new HashSet<>();
        // Every member of a ranked nation gets a ranked title. The awarded set keeps them from
        // also getting a plain one below.
        for (Row r : top) for (UUID p : r.nation.members.keySet()) {
            giveTitle(p, n, r.rank, titleLabel(n, r.rank, r));
            awarded.add(p);
        }
        Set<UUID> everyone = new HashSet<>();
        for (Tag t : s.getList("players", Tag.TAG_STRING)) {
            // Malformed entries in the participant list are skipped.
            try { everyone.add(UUID.fromString(t.getAsString())); } catch (IllegalArgumentException ignored) {}
        }
        // Members of player nations count as participants too.
        for (Nation nn : NationData.get(server).all()) if (!nn.npc) everyone.addAll(nn.members.keySet());
        for (UUID p : everyone) if (!awarded.contains(p)) giveTitle(p, n, 0, "Season " + n);

        Hall h = new Hall();
        h.season = n;
        h.theme = current.name();
        h.endedMs = System.currentTimeMillis();
        h.top = top;
        // Ending the same season again replaces its hall entry instead of adding a second one.
        global.hall.removeIf(x -> x.season == n);
        global.hall.add(h);
        // Titles and the hall are saved before the season is marked ended. Running end again
        // rewrites them for that season rather than adding to them.
        saveGlobal(server);

        // Plain JSON archive of the ranked nations, readable without the mod.
        try {
            Path dir = root(server).resolve("season_results");
            Files.createDirectories(dir);
            // Gson skips transient fields, so the archive holds no live nation objects or raw EP.
            Files.writeString(dir.resolve("season_" + n + ".json"), GSON.toJson(h), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TensuraNations.LOG.warn("[Tensura Nations] Couldn't write the season results: {}", e.toString());
        }

        s.putBoolean("ended", true);
        NationData.get(server).setDirty();
        ended = true;
        // Runs after ended is set, so the refresh already sees the new titles.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) TitleService.refresh(sp);

        if (single) {
            Row first = top.isEmpty() ? null : top.get(0);
            server.getPlayerList().broadcastSystemMessage(Component.literal(
                    "Season " + n + " has ended." + (first == null ? "" : " " + first.name + " finished first.")
                            + " Season titles are in your Titles tab.")
                    .withStyle(ChatFormatting.GOLD), false);
            begin(server);
            return top.size();
        }

        StringBuilder msg = new StringBuilder();
        for (Row r : top) msg.append("**#").append(r.rank).append("** ").append(r.name)
                .append(r.tag.isEmpty() ? "" : " [" + r.tag + "]")
                .append(" - ruler ").append(r.ruler).append("\n");
        if (top.isEmpty()) msg.append("No nations took part.");
        DiscordService.post("Season " + n + " has ended", msg.toString(), 0xF5B921);

        // Forced, so the final board is written straight away even if the live one was just
        // updated.
        updateDiscord(server, true);

        server.getPlayerList().broadcastSystemMessage(Component.literal(
                "Season " + n + " has ended." + (top.isEmpty() ? "" : " The winner is " + top.get(0).name + "!")
                        + " Claiming and trading are closed. Open the Season tab to see the final standings.")
                .withStyle(ChatFormatting.GOLD), false);
        return top.size();
    }

    private static void giveTitle(UUID player, int season, int rank, String label) {
        List<TitleRec> l = global.titles.computeIfAbsent(player.toString(), x -> new ArrayList<>());
        // Keyed by season, so each player holds at most one title per season.
        l.removeIf(t -> t.season == season); // replaying the end is harmless
        TitleRec t = new TitleRec();
        t.season = season;
        t.rank = rank;
        t.label = label;
        l.add(t);
        // Newest season first.
        l.sort(Comparator.comparingInt((TitleRec r) -> r.season).reversed());
    }

    /* ---------- Commands ---------- */

    public static String info(MinecraftServer server) {
        CompoundTag s = st(server);
        if (!s.contains("number")) return "No season yet.";
        long left = leftMs(server, s);
        return "Season " + s.getInt("number") + " - " + current.name()
                + " [" + (single ? "single player rules" : "server rules") + "]"
                + (ended ? " (ended)"
                : ", " + (single ? String.format("%.1f in-game days", left / 1_200_000.0) : left(left)) + " left")
                + (global.nextTheme.isEmpty() ? "" : ". Next season: " + global.nextTheme);
    }

    /** Force the next season's theme. "random" clears it. */
    public static boolean setNext(MinecraftServer server, String theme) {
        // An empty string clears the forced theme just as "random" does.
        if (theme.equals("random") || theme.isEmpty()) { global.nextTheme = ""; }
        else if (THEMES.containsKey(theme)) global.nextTheme = theme;
        else return false;
        saveGlobal(server);
        return true;
    }

    /** Change the running season's theme in place. */
    public static boolean setTheme(MinecraftServer server, String theme) {
        if (!THEMES.containsKey(theme)) return false;
        CompoundTag s = st(server);
        s.putString("theme", theme);
        NationData.get(server).setDirty();
        // Counts as the last theme, so the next random pick avoids it.
        global.lastTheme = theme;
        saveGlobal(server);
        refreshCurrent(server);
        return true;
    }

    /** Set the running season's number (at least 1). */
    public static void setNumber(MinecraftServer server, int n) {
        CompoundTag s = st(server);
        // The counter follows the new number, so the next season is n + 1, even if n is lower than
        // before.
        s.putInt("number", Math.max(1, n));
        global.lastNumber = Math.max(1, n);
        NationData.get(server).setDirty();
        saveGlobal(server);
    }

    /** Move the deadline to the given number of days from now and reset the warnings. */
    public static void setEndInDays(MinecraftServer server, int days) {
        // Only solo worlds move the tick deadline. The real-time deadline is always moved.
        // Resetting warned lets every warning fire again.
        if (single) st(server).putLong("endTick", gameTime(server) + days * TICKS_DAY);
        st(server).putLong("end", System.currentTimeMillis() + days * DAY);
        st(server).putInt("warned", 0);
        NationData.get(server).setDirty();
    }

    /** /season and everything under it need permission level 2. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        // Read on each request, so themes loaded later are suggested too. "random" is offered
        // alongside the ids.
        var themeIds = (SuggestionProvider<CommandSourceStack>) (c, b) -> SharedSuggestionProvider
                .suggest(Stream.concat(THEMES.keySet().stream(), Stream.of("random")), b);
        d.register(Commands.literal("season")
            .requires(s -> s.hasPermission(2))
            .executes(c -> { say(c.getSource(), info(c.getSource().getServer())); return 1; })
            .then(Commands.literal("info").executes(c -> {
                say(c.getSource(), info(c.getSource().getServer())); return 1;
            }))
            .then(Commands.literal("themes").executes(c -> {
                for (Theme t : THEMES.values())
                    say(c.getSource(), t.id() + " - " + t.name() + ": " + modLines(t, ", "));
                return 1;
            }))
            .then(Commands.literal("next")
                .then(Commands.argument("theme", StringArgumentType.word())
                    .suggests(themeIds)
                    .executes(c -> {
                        // Lowercased to match the theme ids.
                        String t = StringArgumentType.getString(c, "theme").toLowerCase();
                        if (!setNext(c.getSource().getServer(), t)) {
                            say(c.getSource(), "No theme called " + t + ". /season themes lists them.");
                            return 0;
                        }
                        say(c.getSource(), t.equals("random") ? "The next season's theme will be random."
                                : "The next season will use theme " + t + ".");
                        return 1;
                    })))
            .then(Commands.literal("theme")
                .then(Commands.argument("theme", StringArgumentType.word())
                    .suggests(themeIds)
                    .executes(c -> {
                        String t = StringArgumentType.getString(c, "theme").toLowerCase();
                        if (!setTheme(c.getSource().getServer(), t)) {
                            say(c.getSource(), "No theme called " + t + ". /season themes lists them.");
                            return 0;
                        }
                        say(c.getSource(), "This season's theme is now " + t + ".");
                        return 1;
                    })))
            .then(Commands.literal("number")
                .then(Commands.argument("n", IntegerArgumentType.integer(1))
                    .executes(c -> {
                        setNumber(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "n"));
                        say(c.getSource(), info(c.getSource().getServer()));
                        return 1;
                    })))
            .then(Commands.literal("endin")
                .then(Commands.argument("days", IntegerArgumentType.integer(0, 3650))
                    .executes(c -> {
                        setEndInDays(c.getSource().getServer(), IntegerArgumentType.getInteger(c, "days"));
                        say(c.getSource(), info(c.getSource().getServer()));
                        return 1;
                    })))
            // Saved ruins: save a region, list them, rebuild the generation data.
            .then(Commands.literal("ruin")
                .then(Commands.literal("save")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                            .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .executes(c -> ruinSave(c, ""))
                                .then(Commands.argument("nation", StringArgumentType.greedyString())
                                    .executes(c -> ruinSave(c, StringArgumentType.getString(c, "nation"))))))))
                .then(Commands.literal("list").executes(c -> {
                    List<String> ids = RuinService.list(c.getSource().getServer());
                    say(c.getSource(), ids.isEmpty() ? "No ruins saved yet." : ids.size() + " ruin(s): " + String.join(", ", ids));
                    return 1;
                }))
                .then(Commands.literal("rebuild").executes(c -> {
                    try {
                        int n = RuinService.writeData(c.getSource().getServer(), RuinService.exportRoot(c.getSource().getServer()));
                        say(c.getSource(), "Rebuilt the generation data for " + n + " ruin(s).");
                    } catch (IOException e) { say(c.getSource(), "Couldn't write: " + e.getMessage()); }
                    return 1;
                })))
            // Ending the season takes the literal word confirm after end.
            .then(Commands.literal("end")
                .executes(c -> {
                    say(c.getSource(), "This ends the season now: titles are given out and claiming and trading close."
                            + " Run /season end confirm to do it.");
                    return 1;
                })
                .then(Commands.literal("confirm").executes(c -> {
                    int nations = end(c.getSource().getServer());
                    if (single) {
                        say(c.getSource(), nations > 0 ? "Season ended. The next one has begun." : "The season is already over.");
                        return 1;
                    }
                    say(c.getSource(), nations > 0
                            ? "Season ended with " + nations + " ranked nation" + (nations == 1 ? "" : "s")
                            + ". Results are in tensura_nations/season_results."
                            : "The season is already over, or no nations took part.");
                    return 1;
                }))));
    }

    private static int ruinSave(CommandContext<CommandSourceStack> c, String nation)
            throws CommandSyntaxException {
        var src = c.getSource();
        BlockPos a = BlockPosArgument.getLoadedBlockPos(c, "from");
        BlockPos b = BlockPosArgument.getLoadedBlockPos(c, "to");
        RuinService.Result r = RuinService.save(src.getServer(), src.getLevel(),
                StringArgumentType.getString(c, "id"), a, b, nation);
        say(src, r.message());
        return r.ok() ? 1 : 0;
    }

    private static void say(CommandSourceStack src, String s) {
        src.sendSuccess(() -> Component.literal(s), false);
    }

    static String left(long ms) {
        if (ms <= 0) return "0m";
        // 90,061,000 ms gives "1d 1h". Minutes are dropped once a whole day remains.
        long days = ms / DAY, h = (ms % DAY) / 3_600_000, m = (ms % 3_600_000) / 60_000;
        return days > 0 ? days + "d " + h + "h" : h > 0 ? h + "h " + m + "m" : m + "m";
    }

    /** Plain-text modifier summary for the UI and Discord. Same wording everywhere, so the two agree. */
    static String modLines(Theme t, String joiner) {
        List<String> lines = new ArrayList<>();
        for (var e : t.mods().entrySet()) {
            String name = switch (e.getKey()) {
                case "mobHealth"   -> "Monster health";
                case "mobDamage"   -> "Monster damage";
                case "income"      -> "Station output";
                case "upkeep"      -> "Upkeep";
                case "marketSwing" -> "Daily price swings";
                case "claimCost"   -> "Land prices";
                default -> e.getKey();
            };
            // Rounded to two decimals: 1.15 shows as x1.15, and 1.5 as x1.5.
            lines.add(name + " x" + (Math.round(e.getValue() * 100) / 100.0));
        }
        if (!t.dwargonOpen()) lines.add("Dwargon is closed");
        // A theme with no modifiers and Dwargon open yields the single line "No modifiers".
        return lines.isEmpty() ? "No modifiers" : String.join(joiner, lines);
    }

    /** A ranked nation as the client needs it: counts and names, not objects. */
    private static CompoundTag rowTag(Row x) {
        CompoundTag o = new CompoundTag();
        o.putInt("rank", x.rank);
        o.putString("name", x.name);
        o.putString("tag", x.tag);
        o.putString("ruler", x.ruler);
        o.putInt("score", x.score);
        o.putInt("land", x.land);
        o.putInt("stations", x.stations);
        o.putString("treasury", x.treasury);
        o.putString("ep", x.ep);
        ListTag members = new ListTag();
        for (String m : x.members) members.add(StringTag.valueOf(m));
        o.put("members", members);
        return o;
    }

    /**
     * The season block of the sync: live standings (the configured top
     * ranks) and the hall of fame (up to 30 seasons, top three each),
     * recomputed per sync.
     */
    public static void addToSync(CompoundTag root, MinecraftServer server) {
        CompoundTag ss = st(server);
        CompoundTag season = new CompoundTag();
        if (ss.contains("number")) {
            season.putInt("number", ss.getInt("number"));
            season.putString("theme", current.name());
            season.putString("desc", current.desc());
            ListTag mods = new ListTag();
            for (String line : modLines(current, "\n").split("\n")) mods.add(StringTag.valueOf(line));
            season.put("mods", mods);
            // Never negative, even after the deadline has passed.
            season.putLong("left", Math.max(0, leftMs(server, ss)));
            // Never 0, so time left divided by total always has a divisor.
            season.putLong("total", Math.max(1, single ? seasonLength() : ss.getLong("end") - ss.getLong("start")));
            season.putBoolean("single", single);
            season.putBoolean("ended", ended);
            ListTag standings = new ListTag();
            // Solo worlds send an empty standings list.
            if (!single) { List<Row> table = standings(server);
                for (int i = 0; i < Math.min(Config.SEASON_TOP_RANKS.get(), table.size()); i++) standings.add(rowTag(table.get(i))); }
            season.put("standings", standings);
        }
        season.putBoolean("single", single);
        ListTag hall = new ListTag();
        // Solo worlds send an empty hall.
        List<Hall> sorted = single ? new ArrayList<>() : new ArrayList<>(global.hall);
        sorted.sort(Comparator.comparingInt((Hall h) -> h.season).reversed());
        // At most the 30 latest seasons, with up to three rows each.
        for (int i = 0; i < Math.min(30, sorted.size()); i++) {
            Hall h = sorted.get(i);
            CompoundTag ht = new CompoundTag();
            ht.putInt("season", h.season);
            ht.putString("theme", h.theme);
            ListTag top = new ListTag();
            for (int j = 0; j < Math.min(3, h.top.size()); j++) top.add(rowTag(h.top.get(j)));
            ht.put("top", top);
            hall.add(ht);
        }
        season.put("hall", hall);
        root.put("season", season);
    }
}
