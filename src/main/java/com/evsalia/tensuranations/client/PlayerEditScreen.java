/*
 * A client screen for editing one player's skills, race, stats and title flags. The constructor
 * takes the player's id and name from info. onSync copies in a matching "adminDetail" compound,
 * and until one arrives the screen shows a loading message. Each frame, body draws the tab row and
 * then the active view, which places its edit fields into shown and registers buttons and hit
 * regions. Every edit goes through act as an action string plus the player id. Skill and race
 * lists are static, name-sorted caches of the registries. The race evolution tree is built once
 * from info's raceTree list.
 */
package com.evsalia.tensuranations.client;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

/**
 * Per-instance UI state covers the filters, scroll offsets, edit fields, confirm dialog and
 * expanded race nodes, and it persists across frames.
 */
final class PlayerEditScreen extends PanelScreen {
    /**
     * Registry id, display name, category label from category(), and an icon texture that may be
     * null.
     */
    record SkillEntry(ResourceLocation id, String name, String cat, ResourceLocation icon) {}
    /**
     * Registry id, display name, and an icon texture that may be null.
     */
    record RaceEntry(ResourceLocation id, String name, ResourceLocation icon) {}

    /**
     * The edited player's id, used both to accept matching syncs and as the target of every
     * action.
     */
    private final String id;
    /**
     * Starts as an empty tag, so body shows "Loading..." until onSync stores a compound that has
     * an id.
     */
    private CompoundTag detail = new CompoundTag();
    /**
     * Any value other than stats, race or titles falls to the skills view through body's default
     * branch.
     */
    private String view = "skills";

    PlayerEditScreen(CompoundTag info) {
        super("Edit " + info.getString("name"), info, 600, 340);
        id = info.getString("id");
    }

    /**
     * "All" turns the category filter off. In mod and raceMod, an empty string means every
     * namespace.
     */
    private String category = "All";
    private String mod = "";
    private String raceMod = "";
    /**
     * A non-null confirmText means the dialog is open, and confirmRun is what Yes will run.
     */
    private String confirmText;
    private Runnable confirmRun;
    /**
     * Pixel offsets into each scrolling list, clamped each frame to the content height minus the
     * viewport height.
     */
    private float hasScroll, allScroll, raceScroll;
    private EditBox search, raceSearch;
    /**
     * One field per STATS key, rebuilt in init.
     */
    private final Map<String, EditBox> statBoxes = new HashMap<>();
    /**
     * Holds the fields placed during the current frame. It is cleared at the start of body and
     * read by the click, key and typing handlers, so only the visible view's fields get input.
     */
    private final java.util.List<EditBox> shown = new ArrayList<>();

    // Tensura skills carry their own type; any other skill falls back to its class's package name.
    static String category(ManasSkill skill) {
        // Any Throwable from the Tensura check falls through to the class-name test below.
        try {
            if ((Object) skill instanceof Skill tensuran) {
                String t = tensuran.getType().name();
                // Turns the enum constant into title case, for example ULTIMATE into "Ultimate".
                return t.charAt(0) + t.substring(1).toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}
        // Checks the package segments in order, so a class path containing ".magic." is "Magic"
        // even if it also contains ".battlewill.".
        String cls = skill.getClass().getName();
        if (cls.contains(".magic.")) return "Magic";
        if (cls.contains(".battlewill.")) return "Battlewill";
        return "Other";
    }

    private static List<SkillEntry> SKILLS;
    /**
     * Built lazily on the first call and then reused. If the registry throws partway through, the
     * entries gathered so far are sorted and cached for good.
     */
    static List<SkillEntry> skills() {
        if (SKILLS != null) return SKILLS;
        List<SkillEntry> out = new ArrayList<>();
        try {
            Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
            for (ResourceLocation key : registry.getIds()) {
                ManasSkill skill = registry.get(key);
                // Ids that resolve to null are skipped.
                if (skill == null) continue;
                String name;
                // If the display name fails, the id path is used instead, for example
                // "fire_breath" from "somemod:fire_breath".
                try { name = skill.getName().getString(); } catch (Throwable t) { name = key.getPath(); }
                ResourceLocation icon = null;
                try { icon = skill.getSkillIcon(); } catch (Throwable ignored) {}
                out.add(new SkillEntry(key, name, category(skill), icon));
            }
        } catch (Throwable ignored) {}
        // Sorting by display name without regard to case keeps the right-hand list alphabetical.
        out.sort(Comparator.comparing(SkillEntry::name, String.CASE_INSENSITIVE_ORDER));
        // Caches an immutable copy, so callers cannot change the shared list.
        SKILLS = List.copyOf(out);
        return SKILLS;
    }

    private static List<RaceEntry> RACES;
    /**
     * Follows the same lazy, cached, name-sorted pattern as skills(), using the race registry.
     */
    static List<RaceEntry> races() {
        if (RACES != null) return RACES;
        List<RaceEntry> out = new ArrayList<>();
        try {
            Registrar<ManasRace> registry = RaceAPI.getRaceRegistry();
            for (ResourceLocation key : registry.getIds()) {
                ManasRace race = registry.get(key);
                if (race == null) continue;
                String name;
                try { name = race.getName().getString(); } catch (Throwable t) { name = key.getPath(); }
                ResourceLocation icon = null;
                try { icon = race.getRaceIcon(); } catch (Throwable ignored) {}
                out.add(new RaceEntry(key, name, icon));
            }
        } catch (Throwable ignored) {}
        out.sort(Comparator.comparing(RaceEntry::name, String.CASE_INSENSITIVE_ORDER));
        RACES = List.copyOf(out);
        return RACES;
    }

    /**
     * Position and width are placeholders because place sets them each frame. Copying keep's text
     * lets a rebuilt field keep what was typed.
     */
    private EditBox makeBox(EditBox keep, String hint, int max) {
        EditBox box = new EditBox(this.font, 0, 0, 100, 10, Component.literal(hint));
        box.setBordered(false);
        box.setMaxLength(max);
        box.setTextColor(0xFFE6ECF5);
        box.setHint(Component.literal(hint).withColor(0xFF6E7D96));
        if (keep != null) box.setValue(keep.getValue());
        return box;
    }

    @Override
    protected void init() {
        super.init();
        // The previous field is passed in, so its text carries over.
        search = makeBox(search, "search skills...", 60);
        raceSearch = makeBox(raceSearch, "search races...", 60);
        // Keep what's typed when the screen is re-initialised.
        Map<String, EditBox> old = new HashMap<>(statBoxes);
        statBoxes.clear();
        for (String key : STATS) statBoxes.put(key, makeBox(old.get(key), "new value", 20));
    }

    @Override
    void onSync(CompoundTag root) {
        super.onSync(root);
        // If the tag lacks "adminDetail", getCompound gives an empty compound.
        CompoundTag d = root.getCompound("adminDetail");
        // Only take the detail for the player being edited.
        if (d.getString("id").equals(id)) detail = d;
    }

    /**
     * Every edit funnels through here, pairing the action name and its argument with the edited
     * player's id.
     */
    private void act(String action, String detailStr) { send(action, id, detailStr); }

    // Positions a field for this frame and records it for drawing and input.
    private void place(EditBox box, int bx, int by, int width) {
        box.setX(bx);
        box.setY(by);
        box.setWidth(width);
        // The order of shown decides which field wins a click in mouseClicked, because the first
        // field that contains the point takes it.
        shown.add(box);
    }

    // Draws a field in a panel frame, outlined while focused.
    private void drawBox(GuiGraphics g, EditBox box) {
        // The frame reaches 4 px beyond each side and 3 px above, and it is 14 px tall. This
        // matches the hit test in mouseClicked.
        Draw.clippedPanel(g, box.getX() - 4, box.getY() - 3, box.getWidth() + 8, 14, 2, 1);
        if (box.isFocused()) Draw.outline(g, box.getX() - 4, box.getY() - 3, box.getWidth() + 8, 14, 2, Draw.argb(192, 0xFFCE6E));
        box.render(g, mxv, myv, 0);
    }

    // Skill icons are ResourceLocations to textures; anything missing falls back to a star.
    private void icon(GuiGraphics g, ResourceLocation res, int bx, int by, int size) {
        // A null icon draws a star centred in the square with a radius of a quarter of its size.
        if (res == null) { Draw.star(g, bx + size / 2f, by + size / 2f, size / 4f, 0xFFCE6E, 1); return; }
        try {
            // Scales the whole texture into a size-by-size square. If drawing throws, the star is
            // drawn instead.
            g.blit(res, bx, by, 0, 0, size, size, size, size);
        } catch (Throwable t) {
            Draw.star(g, bx + size / 2f, by + size / 2f, size / 4f, 0xFFCE6E, 1);
        }
    }

    // Asks before running an action; the dialog itself is drawn in body.
    private void confirm(String message, Runnable action) {
        // Nothing runs yet. The action waits until Yes is clicked in the dialog drawn by body.
        confirmText = message;
        confirmRun = action;
    }

    @Override
    protected void body(GuiGraphics g, long ms) {
        // Cleared first, so fields from a view that is no longer shown stop taking input.
        shown.clear();
        boolean online = detail.getBoolean("online");
        // Tabs are laid out right to left from near the right edge. Titles therefore ends up
        // rightmost and Skills leftmost. The active tab's button is disabled.
        int bx = x + w - 18;
        for (String tab : new String[] {"titles", "race", "stats", "skills"}) {
            // Capitalises only the first letter, so "race" becomes "Race".
            String label = Character.toUpperCase(tab.charAt(0)) + tab.substring(1);
            int bw = font.width(label) + 12;
            bx -= bw + 3;
            button(g, label, bx, y + 8, bw, 14, !tab.equals(view), () -> view = tab);
        }

        // These early returns skip the view, the dialog and the Close button entirely.
        if (!detail.contains("id")) {
            small(g, "Loading...", x + 18, y + 34, Draw.argb(200, 0x8C9BB4));
            return;
        }
        if (!online) {
            para(g, detail.getString("name") + " is offline. Their Tensura stats, skills and race can only be edited while they're online.", x + 18, y + 34, w - 36, Draw.argb(220, 0xFFCE6E));
            return;
        }
        String raceName = detail.getString("raceName");
        // When the race name is empty, only the EP figure is shown.
        small(g, (raceName.isEmpty() ? "" : raceName + " · ") + NationScreen.ep(detail.getDouble("ep")) + " EP",
                x + 24 + font.width(title) + 8, y + 12, Draw.argb(220, 0x9FE0FF));

        switch (view) {
            case "stats" -> stats(g);
            case "race" -> race(g);
            case "titles" -> titles(g);
            default -> skillsView(g);
        }
        // Fields placed by the view are drawn on top of it.
        for (EditBox box : shown) drawBox(g, box);

        if (confirmText != null) {
            hits.clear(); // swallow clicks so nothing under the dialog reacts; buttons re-add below
            // Dims the whole panel behind the dialog.
            g.fill(this.x, this.y, this.x + this.w, this.y + this.h, Draw.argb(160, 0x050A16));
            int dw = 260, dh = 70;
            // Centres the dialog. With w = 600 and h = 340, the dialog sits 170 px in from the
            // left and 135 px down.
            int dx = this.x + (this.w - dw) / 2, dy = this.y + (this.h - dh) / 2;
            Draw.clippedPanel(g, dx, dy, dw, dh, 5, 1);
            Draw.outline(g, dx, dy, dw, dh, 5, Draw.argb(192, 0xFF6B6B));
            para(g, confirmText, dx + 10, dy + 10, dw - 20, Draw.argb(240, 0xE6ECF5));
            button(g, "Yes", dx + dw / 2 - 60, dy + dh - 22, 50, 16, true, () -> {
                // The action is read before the dialog is cleared. If the action opens a new
                // confirm, that new dialog survives.
                Runnable run = confirmRun;
                confirmText = null;
                if (run != null) run.run();
            }, 0x7CF2A8);
            button(g, "No", dx + dw / 2 + 10, dy + dh - 22, 50, 16, true, () -> confirmText = null, 0xFF6B6B);
        }
        // Disabled while the dialog is open so that it cannot close behind the dialog.
        button(g, "Close", this.x + this.w - 18 - 50, this.y + this.h - 22, 50, 16, confirmText == null, this::onClose);
    }

    private void skillsView(GuiGraphics g) {
        // The two columns are each lw wide. With w = 600 that is 280 px, with a 12 px gap between
        // them.
        int top = y + 30, bottom = y + h - 28, lw = (w - 40) / 2;
        ListTag has = detail.getList("skillList", Tag.TAG_COMPOUND);
        Map<String, CompoundTag> owned = new HashMap<>();
        // Maps owned skill ids to their rows so the right column can mark and disable skills the
        // player already has.
        for (Tag t : has) owned.put(((CompoundTag) t).getString("id"), (CompoundTag) t);
        Map<String, SkillEntry> catalog = new HashMap<>();
        for (SkillEntry s : skills()) catalog.put(s.id().toString(), s);

        // Has list (left)
        int lx = x + 14;
        g.drawString(this.font, "Has (" + has.size() + ")", lx, top, Draw.argb(255, 0xFFCE6E), false);
        int rowsY = top + 12, rowH = 22;
        List<CompoundTag> rows = new ArrayList<>();
        for (Tag t : has) rows.add((CompoundTag) t);
        // Sorts by catalog display name, falling back to the raw id for skills not in the
        // registry.
        rows.sort((a, b) -> nameOf(catalog, a.getString("id")).compareToIgnoreCase(nameOf(catalog, b.getString("id"))));
        // Content height minus viewport height. For example, 30 rows of 22 px is 660 px, and in a
        // 250 px viewport the scroll limit is 410. A list that fits gets 0.
        float maxScroll = Math.max(0, rows.size() * rowH - (bottom - rowsY));
        hasScroll = Mth.clamp(hasScroll, 0, maxScroll);
        // The scissor uses screen pixels, so GUI coordinates are multiplied by uiScale.
        g.enableScissor((int) (lx * uiScale), (int) (rowsY * uiScale), (int) ((lx + lw) * uiScale), (int) (bottom * uiScale));
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.get(i);
            int ry = rowsY + i * rowH - (int) hasScroll;
            // Rows entirely outside the viewport are skipped. Rows that are partly visible are
            // still drawn and get clipped by the scissor.
            if (ry < rowsY - rowH || ry > bottom) continue;
            String sid = row.getString("id");
            SkillEntry entry = catalog.get(sid);
            Draw.clippedPanel(g, lx, ry, lw, rowH - 2, 3, 0.65F);
            icon(g, entry == null ? null : entry.icon(), lx + 2, ry + 2, 16);
            small(g, clipSmall(entry == null ? sid : entry.name(), lw - 80), lx + 22, ry + 3, Draw.argb(245, 0xE6ECF5));
            double mastery = row.getDouble("mastery");
            // A minimum of 1 avoids dividing by zero. For example, mastery 50 out of 200 shows
            // "25% mastery".
            double max = Math.max(1, row.getInt("max"));
            boolean mastered = row.getBoolean("mastered");
            small(g, (entry == null ? "" : entry.cat() + " · ") + (mastered ? "mastered ★" : Math.round(mastery * 100 / max) + "% mastery"),
                    lx + 22, ry + 11, Draw.argb(200, mastered ? 0xFFCE6E : 0x9FE0FF));
            // Buttons only on rows fully inside the list, so clicks can't land outside it.
            if (ry >= rowsY && ry + rowH <= bottom) {
                // The star toggles mastery, sending unmaster when the skill is mastered and master
                // otherwise.
                button(g, mastered ? "☆" : "★", lx + lw - 38, ry + 3, 16, 14, true, () -> act(mastered ? "admin_e_unmaster" : "admin_e_master", sid), 0xFFCE6E);
                String label = entry == null ? sid : entry.name();
                // Removing a skill goes through the confirm dialog, while the mastery toggle acts
                // at once.
                button(g, "✕", lx + lw - 19, ry + 3, 16, 14, true, () -> confirm("Remove " + label + " from " + detail.getString("name") + "?",
                        () -> act("admin_e_revoke", sid)), 0xFF6B6B);
            }
        }
        g.disableScissor();

        // All skills (right)
        int ax = lx + lw + 12, aw = x + w - 14 - ax;
        g.drawString(this.font, "All skills", ax, top, Draw.argb(255, 0xFFCE6E), false);
        // The search field sits right of the "All skills" heading, 58 px in.
        place(search, ax + 58, top + 1, aw - 62);

        int cy = top + 14, cx = ax;
        // The standard categories always show, even when empty; others found in the registry follow.
        LinkedHashSet<String> chips = new LinkedHashSet<>(List.of("All", "Unique", "Extra", "Intrinsic", "Common", "Resistance", "Ultimate", "Magic", "Battlewill"));
        // A TreeSet gives the mod cycle an alphabetical order by namespace.
        TreeSet<String> mods = new TreeSet<>();
        // Registry categories are added after the defaults. The LinkedHashSet drops duplicates and
        // keeps insertion order.
        for (SkillEntry entry : skills()) { chips.add(entry.cat()); mods.add(entry.id().getNamespace()); }
        List<String> modList = new ArrayList<>(mods);
        String modLabel = "From: " + modName(mod);
        // The width is three quarters of the full-size text width plus 8 px of padding. For
        // example, text 40 px wide gives 38.
        int pw = (int) (font.width(modLabel) * 0.75f) + 8;
        Draw.clippedPanel(g, cx, cy, pw + 20, 10, 2, 0.9F);
        small(g, "‹", cx + 3, cy + 2, Draw.argb(255, 0xFFCE6E));
        small(g, modLabel, cx + 10, cy + 2, Draw.argb(255, mod.isEmpty() ? 0xE6ECF5 : 0x9FE0FF));
        small(g, "›", cx + pw + 12, cy + 2, Draw.argb(255, 0xFFCE6E));
        // The 10 px arrow zone steps backward and the rest of the chip steps forward. Both reset
        // the list to the top.
        hits.add(new Hit(cx, cy, 10, 10, () -> { mod = nextMod(mod, modList, -1); allScroll = 0; }));
        hits.add(new Hit(cx + 10, cy, pw + 10, 10, () -> { mod = nextMod(mod, modList, 1); allScroll = 0; }));
        cy += 12;
        for (String cat : chips) {
            int pw2 = (int) (font.width(cat) * 0.75f) + 8;
            // Wraps to a new 12 px line when the next chip would pass the column's right edge.
            if (cx + pw2 > ax + aw) { cx = ax; cy += 12; }
            boolean on = cat.equals(category);
            Draw.clippedPanel(g, cx, cy, pw2, 10, 2, on ? 1 : 0.5F);
            if (on) Draw.outline(g, cx, cy, pw2, 10, 2, Draw.argb(192, 0xFFCE6E));
            small(g, cat, cx + 4, cy + 2, Draw.argb(on ? 255 : 200, on ? 0xFFCE6E : 0xE6ECF5));
            hits.add(new Hit(cx, cy, pw2, 10, () -> { category = cat; allScroll = 0; }));
            cx += pw2 + 3;
        }
        int aRowsY = cy + 14, aRowH = 20;
        // The query is lowercased and trimmed, and it matches either the lowercased display name
        // or the id string.
        String q = search.getValue().toLowerCase(Locale.ROOT).strip();
        java.util.List<SkillEntry> filtered = new ArrayList<>();
        for (SkillEntry entry : skills()) {
            // Skips skills outside the chosen category, unless "All" is selected.
            if (!(category.equals("All") || entry.cat().equals(category))) continue;
            if (!mod.isEmpty() && !entry.id().getNamespace().equals(mod)) continue;
            if (q.isEmpty() || entry.name().toLowerCase(Locale.ROOT).contains(q) || entry.id().toString().contains(q)) filtered.add(entry);
        }
        float aMax = Math.max(0, filtered.size() * aRowH - (bottom - aRowsY));
        allScroll = Mth.clamp(allScroll, 0, aMax);
        small(g, filtered.size() + " found", ax + aw - 40, top + 1, Draw.argb(170, 0x8C9BB4));
        g.enableScissor((int) (ax * uiScale), (int) (aRowsY * uiScale), (int) ((ax + aw) * uiScale), (int) (bottom * uiScale));
        for (int i = 0; i < filtered.size(); i++) {
            int ry = aRowsY + i * aRowH - (int) allScroll;
            if (ry < aRowsY - aRowH || ry > bottom) continue;
            SkillEntry entry = filtered.get(i);
            // Owned skills are drawn dimmer and their Give button is disabled.
            boolean ownsIt = owned.containsKey(entry.id().toString());
            Draw.clippedPanel(g, ax, ry, aw, aRowH - 2, 3, ownsIt ? 0.35F : 0.6F);
            icon(g, entry.icon(), ax + 2, ry + 1, 16);
            small(g, clipSmall(entry.name(), aw - 90), ax + 22, ry + 2, Draw.argb(ownsIt ? 150 : 245, 0xE6ECF5));
            small(g, entry.cat() + " · " + modName(entry.id().getNamespace()), ax + 22, ry + 10, Draw.argb(160, 0x8C9BB4));
            if (ry >= aRowsY && ry + aRowH <= bottom) {
                String sid = entry.id().toString();
                button(g, ownsIt ? "Has it" : "Give", ax + aw - 44, ry + 2, 40, 14, !ownsIt, () -> act("admin_e_grant", sid), 0x7CF2A8);
            }
        }
        g.disableScissor();
    }

    static String modName(String namespace) {
        // An empty namespace is the "all" position of the mod cycle.
        if (namespace.isEmpty()) return "All mods";
        try {
            // Uses the mod's display name. If no mod container has that id, or the lookup throws,
            // the raw namespace is shown.
            return ModList.get().getModContainerById(namespace)
                    .map(m -> m.getModInfo().getDisplayName()).orElse(namespace);
        } catch (Throwable t) {
            return namespace;
        }
    }

    // Cycles through "" (all mods) and each mod in turn.
    static String nextMod(String current, List<String> mods, int direction) {
        // With mods [a, b] the cycle is ["", a, b]. From b, +1 gives floorMod(3, 3) = 0, which is
        // "". An unknown current value counts as index 0, so +1 gives a and -1 gives b.
        List<String> cycle = new ArrayList<>();
        cycle.add("");
        cycle.addAll(mods);
        return cycle.get(Math.floorMod(Math.max(0, cycle.indexOf(current)) + direction, cycle.size()));
    }

    static String nameOf(Map<String, SkillEntry> catalog, String id) {
        SkillEntry entry = catalog.get(id);
        // Falls back to the raw id for skills not in the registry.
        return entry == null ? id : entry.name();
    }

    // ---- Stats ----
    static final String[] STATS = {"magicule", "maxMagicule", "aura", "maxAura", "spiritual", "maxSpiritual", "maxHealth", "attack", "armor", "speed", "soulPoints", "humanKills", "xpLevel"};
    /**
     * Parallel to STATS by index. Both hold 13 entries, and the keys are what get sent in
     * admin_e_stat.
     */
    static final String[] LABELS = {"Magicules", "Max magicules", "Aura", "Max aura", "Spiritual health", "Max spiritual health", "Max health", "Attack damage", "Armor", "Movement speed", "Soul points", "Human kills", "XP level"};

    private void stats(GuiGraphics g) {
        CompoundTag stats = detail.getCompound("stats");
        int top = y + 32, cw = (w - 40) / 2;
        for (int i = 0; i < STATS.length; i++) {
            // A two-column grid with rows 22 px apart. For example, i = 5 lands in column 1 of row
            // 2, 44 px below top.
            int col = i % 2, sx = x + 14 + col * (cw + 12), sy = top + (i / 2) * 22;
            Draw.clippedPanel(g, sx, sy, cw, 20, 3, 0.6F);
            small(g, LABELS[i], sx + 6, sy + 3, Draw.argb(230, 0xE6ECF5));
            double value = stats.getDouble(STATS[i]);
            // Large values use the EP formatter; whole numbers drop their decimals.
            String shown = Math.abs(value) >= 1000 ? NationScreen.ep(value)
                    : value == Math.floor(value) ? Long.toString((long) value) : String.format("%.3f", value);
            // Values under 1000 print plainly, for example 40.0 as "40" and 12.5 as "12.500".
            small(g, shown, sx + 6, sy + 11, Draw.argb(230, 0xFFCE6E));
            EditBox box = statBoxes.get(STATS[i]);
            place(box, sx + cw - 118, sy + 6, 70);
            String key = STATS[i];
            // Sends the raw text as key=value, for example "maxAura=2.5e6". Blank input does
            // nothing, and the field clears after sending.
            button(g, "Set", sx + cw - 40, sy + 3, 34, 14, true, () -> {
                if (!box.getValue().isBlank()) {
                    act("admin_e_stat", key + "=" + box.getValue());
                    box.setValue("");
                }
            }, 0x7CF2A8);
        }
        small(g, "Max values set the base attribute; race and skills can still add to them. Numbers like 250000 or 2.5e6 both work.",
                x + 14, y + h - 40, Draw.argb(170, 0x8C9BB4));
    }

    // ---- Race ----
    // Race evolution tree built from the raceTree list: race id -> races it evolves into.
    private final Map<String, List<String>> next = new HashMap<>();
    /**
     * Ids whose evolutions are shown in the tree.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Stays null until buildTree runs once. After that the tree is fixed for this screen instance.
     */
    private List<String> roots;

    /**
     * Reads raceTree from info, not detail, so later syncs do not rebuild it.
     */
    private void buildTree() {
        if (roots != null) return;
        Set<String> hasParent = new HashSet<>();
        for (Tag t : info.getList("raceTree", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) t;
            List<String> kids = new ArrayList<>();
            for (Tag k : r.getList("next", Tag.TAG_STRING)) {
                String key = k.getAsString();
                if (key.equals(r.getString("id"))) continue; // evolves into itself: don't expand infinitely
                kids.add(key);
                hasParent.add(key);
            }
            // Later raceTree entries with the same id replace the earlier child lists.
            next.put(r.getString("id"), kids);
        }
        // Roots are races nothing evolves into; human is always a root.
        roots = new ArrayList<>();
        // Roots come from registry races only, in sorted order. A race that is only ever a child
        // is not a root.
        for (RaceEntry entry : races()) if (!hasParent.contains(entry.id().toString())) roots.add(entry.id().toString());
        // Adds human as a root even when something evolves into it.
        for (RaceEntry entry : races()) {
            if (entry.id().getPath().equals("human") && !roots.contains(entry.id().toString())) roots.add(entry.id().toString());
        }
        // A pure cycle registers no root of its own; promote something until nothing is orphaned.
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(roots);
        // Runs a breadth-first walk from all roots. Any registry race left unreached becomes a new
        // root and the walk continues. For example, with A→B and B→A and no other parents, A is
        // promoted and reaches B.
        for (;;) {
            while (!queue.isEmpty()) {
                String key = queue.poll();
                if (!seen.add(key)) continue;
                for (String kid : next.getOrDefault(key, List.of())) if (!seen.contains(kid)) queue.add(kid);
            }
            String orphan = null;
            for (RaceEntry entry : races()) if (!seen.contains(entry.id().toString())) { orphan = entry.id().toString(); break; }
            if (orphan == null) break;
            roots.add(orphan);
            queue.add(orphan);
        }
        Map<String, String> names = new HashMap<>();
        for (RaceEntry entry : races()) names.put(entry.id().toString(), entry.name());
        // Roots sort by display name, and ids missing from the registry sort by the id itself.
        roots.sort((a, b) -> names.getOrDefault(a, a).compareToIgnoreCase(names.getOrDefault(b, b)));
    }

    /**
     * One visible tree line: its id, nesting depth, and whether it has evolutions to expand.
     */
    private record Row(String id, int depth, boolean hasKids) {}

    /**
     * Depth-first walk. Every race gets a row, but its children are added only when it is
     * expanded.
     */
    private void walk(String id, int depth, Set<String> path, List<Row> out) {
        List<String> kids = next.getOrDefault(id, List.of());
        out.add(new Row(id, depth, !kids.isEmpty()));
        // path holds the current chain of ancestors. A race already on it is not expanded again,
        // which stops cycles like A→B→A.
        if (!expanded.contains(id) || !path.add(id)) return;
        for (String kid : kids) if (!path.contains(kid)) walk(kid, depth + 1, path, out);
        // Removing the id once done lets the same race appear again under another branch.
        path.remove(id);
    }

    // A family matches a mod filter if any race reachable from it belongs to that mod.
    private boolean familyHas(String id, String ns, Set<String> seen) {
        // The prefix includes the colon, so namespace "abc" does not match an id like "abcd:x".
        if (id.startsWith(ns + ":")) return true;
        // seen stops cycles from recursing forever.
        if (!seen.add(id)) return false;
        for (String kid : next.getOrDefault(id, List.of())) if (familyHas(kid, ns, seen)) return true;
        return false;
    }

    private void race(GuiGraphics g) {
        // Only builds on the first call.
        buildTree();
        int top = y + 32, bottom = y + h - 28;
        String current = detail.getString("race");
        g.drawString(this.font, "Race: " + (detail.getString("raceName").isEmpty() ? "none" : detail.getString("raceName")),
                x + 14, top, Draw.argb(255, 0xFFCE6E), false);
        place(raceSearch, x + w - 14 - 180, top + 1, 176);

        String query = raceSearch.getValue().toLowerCase(Locale.ROOT).strip();
        // Mod filter, like the skill list's.
        TreeSet<String> mods = new TreeSet<>();
        for (RaceEntry entry : races()) mods.add(entry.id().getNamespace());
        List<String> modList = new ArrayList<>(mods);
        String modLabel = "From: " + modName(raceMod);
        // The chip sits left of the 180 px search field. Its width is three quarters of the
        // label's full-size width plus 28 px for the arrows.
        int pw = (int) (font.width(modLabel) * 0.75f) + 28, cx = x + w - 14 - 190 - pw;
        Draw.clippedPanel(g, cx, top, pw, 12, 2, 0.9F);
        small(g, "‹ " + modLabel + " ›", cx + 5, top + 3, Draw.argb(255, raceMod.isEmpty() ? 0xE6ECF5 : 0x9FE0FF));
        // The left third steps backward and the remaining two thirds step forward. Both reset the
        // scroll.
        hits.add(new Hit(cx, top, pw / 3, 12, () -> { raceMod = nextMod(raceMod, modList, -1); raceScroll = 0; }));
        hits.add(new Hit(cx + pw / 3, top, pw - pw / 3, 12, () -> { raceMod = nextMod(raceMod, modList, 1); raceScroll = 0; }));

        Map<String, RaceEntry> catalog = new HashMap<>();
        for (RaceEntry entry : races()) catalog.put(entry.id().toString(), entry);

        List<Row> rows = new ArrayList<>();
        // A search replaces the tree with a flat list of matches at depth 0, with no expander.
        if (!query.isEmpty()) {
            for (RaceEntry entry : races()) {
                if (!raceMod.isEmpty() && !entry.id().getNamespace().equals(raceMod)) continue;
                if (entry.name().toLowerCase(Locale.ROOT).contains(query) || entry.id().toString().contains(query)) {
                    rows.add(new Row(entry.id().toString(), 0, false));
                }
            }
        } else {
            for (String root : roots) {
                // Each root whose family contains the chosen mod is walked with a fresh ancestor
                // set.
                if (raceMod.isEmpty() || familyHas(root, raceMod, new HashSet<>())) walk(root, 0, new HashSet<>(), rows);
            }
        }
        small(g, query.isEmpty() ? roots.size() + " race families · ▸ opens a family's evolutions" : rows.size() + " found",
                x + 14, top + 10, Draw.argb(170, 0x8C9BB4));
        // Open all and Close all are disabled while searching, because the flat results ignore
        // expanded.
        button(g, "Open all", x + w - 14 - 102, top + 16, 48, 12, query.isEmpty(), () -> {
            for (Map.Entry<String, List<String>> entry : next.entrySet()) if (!entry.getValue().isEmpty()) expanded.add(entry.getKey());
        });
        button(g, "Close all", x + w - 14 - 50, top + 16, 50, 12, query.isEmpty(), expanded::clear);

        int rowsY = top + 32, rowH = 18;
        float maxScroll = Math.max(0, rows.size() * rowH - (bottom - rowsY));
        raceScroll = Mth.clamp(raceScroll, 0, maxScroll);
        int rw = w - 28, rx = x + 14;
        g.enableScissor((int) (rx * uiScale), (int) (rowsY * uiScale), (int) ((rx + rw) * uiScale), (int) (bottom * uiScale));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int ry = rowsY + i * rowH - (int) raceScroll;
            if (ry < rowsY - rowH || ry > bottom) continue;
            RaceEntry entry = catalog.get(row.id());
            String name = entry == null ? row.id() : entry.name();
            boolean active = row.id().equals(current);
            // Each level indents 14 px, so a depth-2 row starts 28 px in.
            int indent = row.depth() * 14;
            Draw.clippedPanel(g, rx + indent, ry, rw - indent, rowH - 2, 3, active ? 1 : row.depth() == 0 ? 0.65F : 0.45F);
            if (active) Draw.outline(g, rx + indent, ry, rw - indent, rowH - 2, 3, Draw.argb(192, 0xFFCE6E));
            // Draws a short horizontal connector to the left of each child row.
            if (row.depth() > 0) g.fill(rx + indent - 8, ry + 7, rx + indent - 1, ry + 8, Draw.argb(144, 0xFFCE6E));
            // Only rows fully inside the viewport get buttons and click regions, so clicks cannot
            // land outside the list.
            boolean vis = ry >= rowsY && ry + rowH <= bottom;
            if (row.hasKids()) {
                boolean open = expanded.contains(row.id());
                g.drawString(this.font, open ? "▾" : "▸", rx + indent + 4, ry + 4, Draw.argb(255, 0xFFCE6E), false);
                String target = row.id();
                if (vis) hits.add(new Hit(rx + indent, ry, 14, rowH - 2, () -> {
                    // remove returns false when the race was not expanded, so it is added instead.
                    // This makes the click a toggle.
                    if (!expanded.remove(target)) expanded.add(target);
                }));
            }
            int tx = rx + indent + (row.hasKids() ? 16 : 6);
            // The name is clipped so that 200 px stay free for the mod label and the Set button.
            g.drawString(this.font, clip(name, rw - indent - 200), tx, ry + 4,
                    Draw.argb(row.depth() == 0 ? 255 : 230, row.depth() == 0 ? 0xE6ECF5 : 0xFFD8DEE8), false);
            int kids = next.getOrDefault(row.id(), List.of()).size();
            // The mod name comes from the namespace before the colon, followed by the count of
            // direct evolutions.
            small(g, modName(row.id().substring(0, row.id().indexOf(':'))) + (kids > 0 ? " · evolves into " + kids : ""),
                    tx + font.width(clip(name, rw - indent - 200)) + 8, ry + 5, Draw.argb(160, 0x8C9BB4));
            // The current race shows "current" in place of Set. Setting a race goes through the
            // confirm dialog.
            if (vis && !active) {
                String target = row.id();
                button(g, "Set", rx + rw - 40, ry + 1, 34, 14, true, () -> confirm("Make " + detail.getString("name") + " a " + name + "? Their race abilities change at once.",
                        () -> act("admin_e_race", target)), 0x7CF2A8);
            } else if (vis) small(g, "current", rx + rw - 40, ry + 5, Draw.argb(220, 0xFFCE6E));
            if (vis && row.hasKids()) {
                String target = row.id();
                // A second toggle region covers the name, so clicking the text also expands or
                // collapses the node.
                hits.add(new Hit(tx, ry, rw - indent - 60, rowH - 2, () -> {
                    if (!expanded.remove(target)) expanded.add(target);
                }));
            }
        }
        g.disableScissor();
    }

    // ---- Special titles ----
    private void titles(GuiGraphics g) {
        // Each row pairs a flag key in the synced flags compound with its label.
        CompoundTag f = detail.getCompound("flags");
        String[][] rows = {
                {"trueDemonLord", "True Demon Lord"},
                {"demonLordSeed", "Demon Lord Seed"},
                {"trueHero", "True Hero"},
                {"heroEgg", "Hero Egg"},
                {"blessed", "Blessed"},
                {"nameable", "Can be named"},
        };
        int ry = y + 34;
        for (String[] row : rows) {
            boolean on = f.getBoolean(row[0]);
            Draw.clippedPanel(g, x + 14, ry, 260, 18, 3, 0.6F);
            g.drawString(this.font, row[1], x + 20, ry + 5, Draw.argb(255, 0xE6ECF5), false);
            String key = row[0];
            // Sends only the flag key with no value. The Yes or No label reflects the last synced
            // state.
            button(g, on ? "Yes" : "No", x + 14 + 260 - 46, ry + 2, 42, 14, true, () -> act("admin_e_flag", key),
                    on ? 0x7CF2A8 : 0x8C9BB4);
            ry += 22;
        }
        para(g, "These flip Tensura's own titles directly. Becoming a True Demon Lord or True Hero this way skips the awakening itself, so its bonuses come from Tensura as usual.",
                x + 290, y + 34, w - 304, Draw.argb(180, 0x8C9BB4));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converts screen coordinates into the GUI coordinates used for field positions.
        double mx = mouseX / uiScale, my = mouseY / uiScale;
        // While the dialog is open, the fields take no clicks.
        if (confirmText == null) {
            for (EditBox box : shown) {
                // The same rectangle as drawBox's frame, 4 px wider on each side and from 3 px
                // above to 11 px below the top.
                boolean inside = mx >= box.getX() - 4 && mx < box.getX() + box.getWidth() + 4 && my >= box.getY() - 3 && my < box.getY() + 11;
                box.setFocused(inside);
                if (inside) {
                    box.mouseClicked(mx, my, button);
                    return true;
                }
            }
        }
        // Passes the original screen coordinates to the inherited handler for buttons and hit
        // regions.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private EditBox focused() {
        // Returns the first focused field in shown order, or null when none is focused.
        for (EditBox box : shown) if (box.isFocused()) return box;
        return null;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        EditBox box = focused();
        // Key 256 is Escape. It closes the dialog first, then unfocuses a field, and only
        // otherwise closes the screen.
        if (key == 256) { // escape
            if (confirmText != null) { confirmText = null; return true; }
            if (box != null) { box.setFocused(false); return true; }
            onClose();
            return true;
        }
        if (box != null) {
            if (key == 257 || key == 335) { // enter submits a stat field, then unfocuses
                // Submits only when the focused box is one of the stat fields, matched by
                // identity. Search fields just lose focus.
                for (Map.Entry<String, EditBox> entry : statBoxes.entrySet()) {
                    if (entry.getValue() == box && !box.getValue().isBlank()) {
                        act("admin_e_stat", entry.getKey() + "=" + box.getValue());
                        box.setValue("");
                    }
                }
                box.setFocused(false);
                return true;
            }
            // All other keys go to the field and are consumed, so the screen's own key handling
            // does not fire while typing.
            box.keyPressed(key, scan, mods);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        EditBox box = focused();
        if (box != null) {
            boolean out = box.charTyped(chr, mods);
            // Editing a search query jumps its list back to the top.
            if (box == search) allScroll = 0;
            if (box == raceSearch) raceScroll = 0;
            return out;
        }
        return super.charTyped(chr, mods);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double mx = mouseX / uiScale;
        // Each wheel notch moves 22 px, and scrolling up lowers the offset. The value is clamped
        // on the next frame.
        float step = (float) scrollY * 22;
        switch (view) {
            case "skills" -> {
                // The boundary is lx + lw from skillsView, so the left column scrolls the owned
                // list and the right column scrolls the catalog.
                if (mx < x + 14 + (w - 40) / 2.0) hasScroll -= step;
                else allScroll -= step;
            }
            case "race" -> raceScroll -= step;
            default -> {}
        }
        // Always consumed, even on views without a scrolling list.
        return true;
    }
}
