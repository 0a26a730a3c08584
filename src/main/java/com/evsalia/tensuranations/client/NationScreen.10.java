package com.evsalia.tensuranations.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The nation menu, drawn entirely in code: flat panels, buttons and item icons.
 */
public final class NationScreen extends Screen {
    // The nation data this screen shows.
    public static CompoundTag data = new CompoundTag();

    /**
     * Opens on the tab used last time.
     */
    private Tab tab = NationScreen.lastTab;
    // Panel bounds and the mouse position of the current frame.
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int mxv;
    private int myv;
    private final List<Hit> hits = new ArrayList<>();

    private EditBox citizenBox;
    private String citizenBoxFor;
    // The citizen whose job is being picked, or null.
    private String jobPickFor;
    // The citizen being viewed in full, or null.
    private String infoId;
    // A pending Yes/No question and what Yes does.
    private String confirmText;
    private Runnable confirmYes;
    // The blueprint page: which pattern is laid out, and whether the grid shows every layer at once
    // or one layer alone.
    private String blueprint = "revival";
    /**
     * -1 means all layers stacked; 0 and up picks one layer.
     */
    private int blueprintLayer = -1;
    // Gathered while drawing and tipped afterwards, so it sits above everything else on the page.
    private String hoverName;

    private void blueprints(GuiGraphics gg, long now) {
        int x = px + 14;
        int y = py + 10;
        heading(gg, "Circles", x, y, 0xFFCE6E);
        CompoundTag all = data.getCompound("circlePatterns");
        if (all.isEmpty()) {
            small(gg, "Open this menu in a world to load the blueprints.", x, y + 20, Draw.argb(190, 0x8C9BB4));
            return;
        }
        y += 20;

        // Which pattern.
        int bx = x;
        for (String id : new String[]{"revival", "teleport"}) {
            if (!all.contains(id)) {
                continue;
            }
            String label = all.getCompound(id).getString("name");
            int w = font.width(label) + 12;
            // The current pattern's button is inactive. Switching resets to "All", because the new
            // pattern may have fewer layers than the old index.
            button(gg, label, bx, y, w, 14, !id.equals(blueprint), () -> {
                blueprint = id;
                blueprintLayer = -1;
            });
            bx += w + 4;
        }
        y += 20;

        CompoundTag pattern = all.getCompound(blueprint);
        ListTag layers = pattern.getList("layers", Tag.TAG_LIST);
        CompoundTag key = pattern.getCompound("key");
        // The pattern buttons are already drawn, so an empty pattern still leaves them usable.
        if (layers.isEmpty()) {
            return;
        }

        // Which layer. "All" stacks the lot; a number shows that one layer on its own.
        small(gg, "Layer", x, y + 3, Draw.argb(200, 0x8C9BB4));
        bx = x + 26;
        button(gg, "All", bx, y, 26, 14, blueprintLayer != -1, () -> blueprintLayer = -1);
        bx += 30;
        for (int layer = 0; layer < layers.size(); layer++) {
            int n = layer;
            // Labels count from 1, but the stored layer index counts from 0.
            button(gg, Integer.toString(layer + 1), bx, y, 16, 14, blueprintLayer != layer,
                    () -> blueprintLayer = n);
            bx += 19;
        }
        y += 20;

        // The grid. Cells shrink to fit the panel, so the widest pattern still fits comfortably.
        ListTag rows = layers.getList(0);
        // Grid width comes from the first row of layer 0 only. Wider rows elsewhere are cut off,
        // and shorter rows or layers are skipped cell by cell below.
        int cols = rows.size() == 0 ? 0 : rows.getString(0).length();
        int avail = py + ph - 14 - y;
        // Cell size is clamped to 8..18 px. The 28 px of margins and the 150 px kept for the
        // recipe column come off the width first. Math.max(1, ...) guards an empty grid against
        // division by zero. Example: pw 400 and 9 columns give 222 / 9 = 24, capped to 18; 100 px
        // of height over 9 rows gives 11, so cells are 11 px.
        int cell = Math.max(8, Math.min(18, Math.min((pw - 28 - 150) / Math.max(1, cols), avail
                / Math.max(1, rows.size()))));
        int gx = x;
        int gy = y;
        Draw.clippedPanel(gg, gx - 4, gy - 4, cols * cell + 8, rows.size() * cell + 8, 3, 0.7f);
        for (int row = 0; row < rows.size(); row++) {
            for (int col = 0; col < cols; col++) {
                int cx = gx + col * cell;
                int cy = gy + row * cell;
                gg.fill(cx, cy, cx + cell - 1, cy + cell - 1, Draw.argb(48, 0x5CC8FF));

                // Gather across layers: stacked cells hold more than one block.
                String item = null;
                int stacked = 0;
                for (int layer = 0; layer < layers.size(); layer++) {
                    if (blueprintLayer >= 0 && layer != blueprintLayer) {
                        continue;
                    }
                    ListTag lrows = layers.getList(layer);
                    if (row >= lrows.size() || col >= lrows.getString(row).length()) {
                        continue;
                    }
                    char sym = lrows.getString(row).charAt(col);
                    // 'F' always means this pattern's focus item, whatever the key says. A symbol
                    // missing from the key reads as an empty id and leaves that layer's cell
                    // blank.
                    String id = sym == 'F' ? "tensura_nations:" + blueprint + "_focus"
                            : key.getString(String.valueOf(sym));
                    if (!id.isEmpty()) {
                        // Several layers can fill one cell; the highest-numbered filled layer
                        // gives the icon shown.
                        item = id;
                        stacked++;
                    }
                }
                if (item == null) {
                    continue;
                }
                Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
                var pose = gg.pose();
                pose.pushPose();
                pose.translate(cx, cy, 0);
                // Scales the 16 px item so it covers cell - 1 px, keeping the 1 px gap between
                // cells. Example: an 11 px cell gives 10/16 = 0.625.
                pose.scale((cell - 1) / 16f, (cell - 1) / 16f, 1f);
                gg.renderItem(new ItemStack(it), 0, 0);
                pose.popPose();
                // Only the stacked view needs telling: a single layer says how high you are.
                if (blueprintLayer < 0 && stacked > 1) {
                    pose.pushPose();
                    // Raised in z so the count draws over the item icon rather than under it.
                    pose.translate(0, 0, 200);
                    small(gg, Integer.toString(stacked), cx + cell - 5, cy + cell - 7,
                            Draw.argb(255, 0xFFCE6E));
                    pose.popPose();
                }
                if (over(cx, cy, cell, cell)) {
                    hoverName = it.getDescription().getString();
                }
            }
        }

        // The recipe beside it.
        int mx = gx + cols * cell + 16;
        int my = y - 2;
        text(gg, "Blocks", mx, my, 0xFFCE6E);
        my += 12;
        CompoundTag materials = pattern.getCompound("materials");
        for (String id : materials.getAllKeys()) {
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            var pose = gg.pose();
            pose.pushPose();
            pose.translate(mx, my - 1, 0);
            pose.scale(0.6f, 0.6f, 1f);
            gg.renderItem(new ItemStack(it), 0, 0);
            pose.popPose();
            small(gg, materials.getInt(id) + " × " + it.getDescription().getString(), mx + 13, my + 2,
                    Draw.argb(220, 0xE6ECF5));
            my += 12;
        }
        small(gg, "1 × " + BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                "tensura_nations:" + blueprint + "_focus")).getDescription().getString() + " (middle)",
                mx + 13, my + 2, Draw.argb(220, 0xFFCE6E));
        my += 16;

        paraSmall(gg, blueprintLayer < 0
                ? "All layers from above. A number shows how many blocks stack in that spot. Pick a layer to see it alone; layer 1 is the floor with the focus."
                : "Layer " + (blueprintLayer + 1) + " of " + layers.size()
                        + (blueprintLayer == 0 ? ", the floor with the focus." : "."),
                mx, my, px + pw - 14 - mx, Draw.argb(190, 0x8C9BB4));
        my += 30;
        paraSmall(gg, "Place the focus first, then right-click it with an empty hand: see-through blocks show what's missing, red outlines show blocks in the way. Empty spots can hold anything.",
                mx, my, px + pw - 14 - mx, Draw.argb(190, 0x8C9BB4));

        // On top of the grid and recipe, wherever the pointer is.
        if (hoverName != null) {
            // The box width assumes the small text runs at 0.75 of normal font width, plus 8 px of
            // padding.
            int w = (int) (font.width(hoverName) * 0.75f) + 8;
            Draw.clippedPanel(gg, mxv + 8, myv - 12, w, 11, 2, 1f);
            var pose = gg.pose();
            pose.pushPose();
            // Higher than the stack counts (200) so the tip covers them.
            pose.translate(0, 0, 300);
            small(gg, hoverName, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
            // Cleared after use, so a cell hovered in one frame is not named in the next.
            hoverName = null;
        }
    }

    /**
     * A 7 x 8 px padlock; light scales the alpha of every part.
     */
    private void lock(GuiGraphics gg, int x, int y, float light) {
        int c = Draw.argb((int) (200 * light), 0xFFCE6E);
        // A little arch, then the body.
        gg.fill(x + 1, y, x + 6, y + 1, c);
        gg.fill(x + 1, y, x + 2, y + 3, c);
        gg.fill(x + 5, y, x + 6, y + 3, c);
        gg.fill(x, y + 3, x + 7, y + 8, c);
        gg.fill(x + 3, y + 5, x + 4, y + 7, Draw.argb((int) (255 * light), 0x0B1426));
    }

    // A page that can only be managed at home: the tab's heading with a padlock and why.
    private void lockedPage(GuiGraphics gg) {
        int x = px + 14;
        int y = py + 12;
        heading(gg, tab.label, x, y, 0xFFCE6E);
        lock(gg, x + (int) (font.width(tab.label) * 1.25f) + 6, y + 1, 1f);
        y += 22;
        y = para(gg, "This is managed at home.", x, y, pw - 28, 0xE6ECF5);
        y += 4;
        paraSmall(gg, "Open the menu while you're inside your nation's land, or right-click the Nation Core, to buy land and change settings. Away from home you can still see your nation, its members and treasury, every other nation and the guide.",
                x, y, pw - 28, Draw.argb(210, 0x8C9BB4));
    }

    /**
     * `what` is a leading phrase completed by " inside your land or at the Nation Core."
     */
    private void awayNote(GuiGraphics gg, String what, int x, int y) {
        lock(gg, x, y, 1f);
        small(gg, what + " inside your land or at the Nation Core.", x + 11, y + 1, Draw.argb(210, 0xFFCE6E));
    }

    // The no-nation state: the tab's heading and a pointer to the Overview tab.
    private void notInNation(GuiGraphics gg, int x, int y) {
        heading(gg, tab.label, x, y, 0xFFCE6E);
        paraSmall(gg, "You're not in a nation yet. See the Overview tab to found or join one.",
                x, y + 20, pw - 28, Draw.argb(210, 0x8C9BB4));
    }

    // A small tag for an unnamed citizen; clicking it asks to locate that citizen.
    private void unnamedTag(GuiGraphics gg, int x, int y, String id) {
        String label = "✎ not named · find";
        int w = (int) (font.width(label) * 0.75f) + 8;
        boolean hov = over(x, y, w, 10);
        Draw.clippedPanel(gg, x, y, w, 10, 2, 0.9f);
        Draw.outline(gg, x, y, w, 10, 2, Draw.argb(hov ? 224 : 144, 0xFFCE6E));
        small(gg, label, x + 4, y + 2, Draw.argb(240, 0xFFCE6E));
        hit(x, y, w, 10, () -> ClientSetup.send("locate", id, ""));
    }

    // One citizen in full, with the controls that change anything only for its owner or a ruler.
    private void infoCard(GuiGraphics gg) {
        CompoundTag c = null;
        // There is no break, so if ids repeat the last matching entry is used.
        for (Tag t : data.getList("roster", Tag.TAG_COMPOUND)) {
            if (((CompoundTag) t).getString("id").equals(infoId)) {
                c = (CompoundTag) t;
            }
        }
        // If the citizen has left the roster, the card closes instead of showing stale data.
        if (c == null) {
            infoId = null;
            return;
        }
        gg.fill(px, py, px + pw, py + ph, Draw.argb(144, 0x02050C));
        // Clickable areas from the page underneath are dropped, so only the card's own controls
        // take clicks.
        hits.clear();

        int card = Math.min(330, pw - 24);
        int cx = px + (pw - card) / 2;
        int cy = py + 10;
        int ch = ph - 20;
        Draw.clippedPanel(gg, cx, cy, card, ch, 6, 1f);
        Draw.outline(gg, cx, cy, card, ch, 6, Draw.argb(192, 0x5CC8FF));

        int x = cx + 12;
        int y = cy + 10;
        int col = (card - 24) / 3;

        Draw.star(gg, x + 2, y + 5, 2.4f, 0xFFCE6E, 1f);
        // The width is divided by 1.25 because headings draw larger; 70 px leaves room for the
        // star and the Close button.
        heading(gg, clipText(c.getString("name"), (int) ((card - 70) / 1.25f)), x + 9, y, 0xFFCE6E);
        button(gg, "Close", cx + card - 52, cy + 6, 44, 14, true, () -> infoId = null);
        y += 16;

        String status = c.getBoolean("follower") ? "Following its owner"
                : c.getBoolean("away") ? "Away from the nation"
                : c.getBoolean("frozen") ? "Resting (stasis)" : "At home";
        small(gg, typeName(c.getString("type")) + " · owned by " + c.getString("owner") + " · " + status,
                x, y, Draw.argb(220, 0x9FE0FF));
        y += 12;

        // Find is open to everyone.
        String id = c.getString("id");
        button(gg, "Find", x, y, 40, 14, true, () -> ClientSetup.send("locate", id, ""), 0x5CC8FF);

        // Renaming: only the owner or a ruler, and only at the Nation Core.
        boolean mine = c.getBoolean("mine") || lead();
        if (!c.getBoolean("named")) {
            small(gg, "Not named yet. Its first name is given in person, with Tensura's naming. Find makes it glow.",
                    x + 46, y + 4, Draw.argb(220, 0xFFCE6E));
        } else if (!mine) {
            small(gg, "Only its owner, the Ruler or the Co-Ruler can rename it.", x + 46, y + 4,
                    Draw.argb(180, 0x8C9BB4));
        } else if (!data.getBoolean("atCore")) {
            lock(gg, x + 46, y + 3, 1f);
            small(gg, "Rename it at the Nation Core.", x + 57, y + 4, Draw.argb(200, 0xFFCE6E));
        } else {
            // The box is refilled with the name when a different citizen is shown.
            if (!id.equals(citizenBoxFor)) {
                citizenBoxFor = id;
                citizenBox.setValue(c.getString("name"));
            }
            place(citizenBox, x + 52, y + 3, 130);
            Draw.clippedPanel(gg, citizenBox.getX() - 4, citizenBox.getY() - 3, citizenBox.getWidth() + 8, 14, 2, 1f);
            if (citizenBox.isFocused()) {
                Draw.outline(gg, citizenBox.getX() - 4, citizenBox.getY() - 3, citizenBox.getWidth() + 8, 14, 2,
                        Draw.argb(192, 0xFFCE6E));
            }
            citizenBox.render(gg, mxv, myv, 0f);
            button(gg, "Rename", x + 192, y, 52, 14, true,
                    () -> ClientSetup.send("renamecit", id, citizenBox.getValue()), 0xFFCE6E);
        }
        y += 18;

        // The current job, found from the station it works at.
        String worksAt = c.getString("job");
        long workPos = c.getLong("workAt");
        String shown = "No job";
        for (Tag t : data.getList("stations", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) t;
            // An empty job never matches, even against a station at position 0. When several
            // stations match, the last one wins.
            if (!worksAt.isEmpty() && s.getLong("pos") == workPos) {
                shown = s.getString("jobName") + " at the " + s.getString("name");
            }
        }
        text(gg, "Job", x, y + 3, 0xE6ECF5);
        small(gg, shown + (c.getBoolean("follower") && !worksAt.isEmpty()
                        ? " (starts when it stops following)" : ""),
                x + 26, y + 4, Draw.argb(230, worksAt.isEmpty() ? 0x8C9BB4 : 0x7CF2A8));
        // Changing the job takes its owner or a ruler, at a lectern.
        if (mine && data.getBoolean("atLectern")) {
            button(gg, jobPickFor != null ? "Back" : "Change", cx + card - 64, y, 52, 14, true,
                    () -> jobPickFor = jobPickFor != null ? null : id);
        } else if (mine) {
            lock(gg, cx + card - 70, y + 3, 1f);
            small(gg, "at a lectern", cx + card - 59, y + 4, Draw.argb(190, 0xFFCE6E));
        }
        y += 18;

        if (id.equals(jobPickFor)) {
            // Pick a station to work at, or none.
            button(gg, "No job", x, y, 80, 14, !worksAt.isEmpty(), () -> {
                ClientSetup.send("setjob", id, "none");
                jobPickFor = null;
            });
            y += 18;
            ListTag stations = data.getList("stations", Tag.TAG_COMPOUND);
            if (stations.isEmpty()) {
                paraSmall(gg, "Your nation has no workstations or guard posts yet. Place a Mine, Farm or Guard Post in your land.",
                        x, y, card - 24, Draw.argb(190, 0x8C9BB4));
            }
            for (Tag t : stations) {
                CompoundTag s = (CompoundTag) t;
                // Stations that would run past the card's bottom edge are not listed.
                if (y > cy + ch - 20) {
                    break;
                }
                boolean here = !worksAt.isEmpty() && s.getLong("pos") == workPos;
                // A full station still counts as free for the citizen already working there.
                // "usable" then excludes it, so Assign never re-sends the same station.
                boolean free = s.getInt("used") < s.getInt("slots") || here;
                boolean usable = s.getBoolean("built") && free && !here;
                Draw.clippedPanel(gg, x, y, card - 24, 16, 3, usable ? 0.7f : 0.4f);
                text(gg, s.getString("jobName"), x + 5, y + 4, usable ? 0xE6ECF5 : 0x8C9BB4);
                small(gg, s.getString("name") + " · " + s.getInt("used") + "/" + s.getInt("slots")
                                + (s.getBoolean("built") ? "" : " · not built yet")
                                + (here ? " · works here" : ""),
                        x + 60, y + 5, Draw.argb(200, 0x9FE0FF));
                // The station's packed position is sent as decimal text.
                String pos = Long.toString(s.getLong("pos"));
                button(gg, "Assign", cx + card - 64, y + 1, 52, 14, usable, () -> {
                    ClientSetup.send("setjob", id, pos);
                    jobPickFor = null;
                }, 0x7CF2A8);
                y += 18;
            }
            return;
        }

        // Stats in a grid of three columns.
        String[][] fields = {
                {"EP", ep(c.getDouble("ep"))},
                {"Magicules", ep(c.getDouble("mag"))},
                {"Aura", ep(c.getDouble("aura"))},
                {"Health", String.format("%.0f / %.0f", c.getFloat("hp"), c.getFloat("maxHp"))},
                {"Armor", "" + c.getInt("armor")},
                {"Attack", String.format("%.1f", c.getDouble("attack"))},
        };
        for (int i = 0; i < fields.length; i++) {
            // Three per row: index 4 lands in column 1 of row 1.
            int fx = x + (i % 3) * col;
            int fy = y + (i / 3) * 24;
            Draw.clippedPanel(gg, fx, fy, col - 6, 20, 3, 0.8f);
            small(gg, fields[i][0], fx + 5, fy + 3, Draw.argb(190, 0x8C9BB4));
            text(gg, clipText(fields[i][1], col - 14), fx + 5, fy + 10,
                    i == 0 ? 0xD8A8FF : i == 3 ? 0x7CF2A8 : 0xE6ECF5);
        }
        // Two rows of 24 px plus a 4 px gap.
        y += 52;

        // Rounded up, never below 1: a 0.6-wide body needs 1 block, a 1.2-wide one needs 2.
        int bw = Math.max(1, (int) Math.ceil(c.getFloat("width")));
        int bh = Math.max(1, (int) Math.ceil(c.getFloat("height")));
        small(gg, String.format("Body %.1f x %.1f blocks · needs a home at least %d wide, %d high",
                        c.getFloat("width"), c.getFloat("height"), bw, bh), x, y, Draw.argb(220, 0xE6ECF5));
        y += 10;

        // Needs at least 7 ints: indices 1..3 are the size and 4..6 the position. Index 0 is not
        // shown.
        int[] a = c.getIntArray("roomInfo");
        small(gg, a.length >= 7
                        ? "Home at " + a[4] + ", " + a[5] + ", " + a[6] + " (" + a[1] + "x" + a[2]
                                + ", " + a[3] + " high)" + (c.getBoolean("pinned") ? ", chosen" : "")
                        : "No home yet",
                x, y, Draw.argb(220, a.length >= 7 ? 0xE6ECF5 : 0xFFCE6E));
        y += 10;

        // Where and when it was last seen.
        long lastSeenAt = c.getLong("lastPos");
        // 0 is treated as never seen, so a citizen last seen exactly at 0, 0, 0 shows no location.
        if (lastSeenAt != 0) {
            BlockPos p = BlockPos.of(lastSeenAt);
            String dim = c.getString("lastDim");
            // Drops the namespace and underscores: "minecraft:the_nether" shows as "the nether".
            dim = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1).replace('_', ' ') : dim;
            small(gg, "Last seen at " + p.getX() + ", " + p.getY() + ", " + p.getZ() + " in the " + dim
                            + " · " + ago(c.getLong("seenAt")),
                    x, y, Draw.argb(200, 0x8C9BB4));
            y += 10;
        }

        // When it became a citizen; nothing is shown if that isn't recorded.
        long regAt = c.getLong("regAt");
        if (regAt > 0) {
            // Formatted in the default locale and time zone.
            small(gg, "Citizen since " + new SimpleDateFormat("MMM d, yyyy").format(new Date(regAt)),
                    x, y, Draw.argb(200, 0x8C9BB4));
            y += 12;
        }

        ListTag skills = c.getList("skills", Tag.TAG_STRING);
        text(gg, "Skills (" + skills.size() + ")", x, y, 0xFFCE6E);
        small(gg, "★ = mastered", x + 70, y + 1, Draw.argb(170, 0x8C9BB4));
        y += 12;
        // Skill tags wrap into rows and stop at the card's bottom edge.
        int sx = x;
        int right = cx + card - 12;
        int floor = cy + ch - 18;
        if (skills.isEmpty()) {
            small(gg, "None known yet.", x, y, Draw.argb(180, 0x8C9BB4));
        }
        for (Tag t : skills) {
            String s = t.getAsString();
            // A leading '*' marks a mastered skill and is stripped from the label.
            boolean mastered = s.startsWith("*");
            String label = (mastered ? "★ " : "") + (mastered ? s.substring(1) : s);
            int w = (int) (font.width(label) * 0.75f) + 10;
            if (sx + w > right) {
                sx = x;
                y += 13;
            }
            // Once past the bottom edge, "..." goes on the last row that fit and the rest are
            // dropped.
            if (y > floor) {
                small(gg, "...", sx, y - 13, Draw.argb(180, 0x8C9BB4));
                break;
            }
            Draw.clippedPanel(gg, sx, y - 2, w, 11, 2, 0.8f);
            small(gg, label, sx + 5, y, Draw.argb(230, mastered ? 0xFFCE6E : 0xE6ECF5));
            sx += w + 4;
        }

        // Anything not refreshed in the last minute gets the note, including a seenAt of 0.
        if (System.currentTimeMillis() - c.getLong("seenAt") > 60000) {
            small(gg, "Stats are from the last time it was loaded.", x, cy + ch - 12, Draw.argb(170, 0x8C9BB4));
        }
    }

    /**
     * Turns a past epoch-millisecond time into a rough age. Each unit is floored by integer
     * division: 119 s reads "1 min ago", 7,200,000 ms reads "2 h ago". 0 or less reads "never",
     * and a time in the future reads "just now".
     */
    static String ago(long ms) {
        if (ms <= 0) {
            return "never";
        }
        long s = (System.currentTimeMillis() - ms) / 1000;
        if (s < 60) {
            return "just now";
        }
        if (s < 3600) {
            return (s / 60) + " min ago";
        }
        if (s < 86400) {
            return (s / 3600) + " h ago";
        }
        return (s / 86400) + " days ago";
    }

    // Puts up a Yes/No question; `then` is what Yes runs.
    private void ask(String message, Runnable then) {
        confirmText = message;
        confirmYes = then;
    }

}
