package com.evsalia.tensuranations.client;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The nation menu, one page per {@link Tab}.
 */
public final class NationScreen extends Screen {
    /**
     * Every page reads this shared tag on each frame. Missing keys read as empty strings, 0 or
     * false, so an empty tag draws as if nothing were set.
     */
    public static CompoundTag data = new CompoundTag();
    /**
     * Each swatch is sent as "#RRGGBB" when clicked. It is outlined only when it exactly equals
     * the nation's current "color" int.
     */
    static final int[] SWATCHES = {0x5FD8FF, 0xFFCE6E, 0x7CF27C, 0xFF6B6B, 0xC48BFF, 0xFF9A3C, 0x4FA3FF, 0xF06EC8, 0x3CE0B5,
        0xE6ECF5};
    private int px;
    private int py;
    private int pw;
    private int ph;
    private EditBox renameBox;
    private EditBox colorBox;
    private EditBox taxBox;
    private EditBox gateBox;
    private EditBox tagBox;
    /**
     * One scroll offset per tab, indexed by ordinal. Adding a Tab resizes this array
     * automatically.
     */
    private final float[] scroll = new float[Tab.values().length];
    private String seasonView = "now";
    /**
     * -1 is a sentinel that never matches a real "left" value, so the first season frame records a
     * timestamp.
     */
    private long seasonLeftSeen = -1L;
    private long seasonLeftAt;
    private String guideView = "guide";
    private int guideSection;
    private int guideListScroll;
    private boolean hoverList;

    enum Tab {
        OVERVIEW("Overview"),
        MEMBERS("Members"),
        CITIZENS("Citizens"),
        PARTY("Party"),
        JOBS("Jobs"),
        LAND("Land"),
        TREASURY("Treasury"),
        NATIONS("Nations"),
        SEASON("Season"),
        TITLES("Titles"),
        SETTINGS("Settings"),
        GUIDE("Guide"),
        ADMIN("Admin");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    // ===== settings =====

    private void settings(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        if (!has()) { notInNation(g, x, y); return; }
        heading(g, "Settings", x, y, 0xFFCE6E);
        y += 20;
        if (!lead()) {
            paraSmall(g, "Only the Ruler and Co-Ruler can change these.", x, y, pw - 28, Draw.argb(200, 0x8C9BB4));
            y += 14;
            // y has already moved down 14, so the tag line sits 10 px above the tax line and
            // visitors sits 10 px below it.
            small(g, "Nation tag: " + (data.getString("tag").isEmpty() ? "none" : "[" + data.getString("tag") + "]"),
                x, y - 10, Draw.argb(210, 0xE6ECF5));
            small(g, "Daily tax: " + data.getString("tax"), x, y, Draw.argb(210, 0xE6ECF5));
            small(g, "Visitors may use doors: " + (data.getBoolean("visitors") ? "yes" : "no"),
                x, y + 10, Draw.argb(210, 0xE6ECF5));
            return;
        }
        // rename
        text(g, "Name", x, y + 2, 0xE6ECF5);
        place(renameBox, x + 70, y + 2, 140);
        button(g, "Rename", x + 222, y - 1, 60, 16, true, () -> ClientSetup.send("rename", renameBox.getValue(), ""));
        y += 22;

        // tag
        text(g, "Tag", x, y + 2, 0xE6ECF5);
        place(tagBox, x + 70, y + 2, 44);
        button(g, "Set tag", x + 126, y - 1, 56, 16, true, () -> ClientSetup.send("tag", tagBox.getValue(), ""));
        button(g, "Clear", x + 186, y - 1, 44, 16, true, () -> {
            ClientSetup.send("tag", "clear", "");
            tagBox.setValue("");
        });
        small(g, "2-4 letters/digits, shows next to every member's name. Now: "
            + (data.getString("tag").isEmpty() ? "none" : "[" + data.getString("tag") + "]"),
            x + 238, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 22;

        // color
        text(g, "Color", x, y + 2, 0xE6ECF5);
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = x + 70 + i * 15, color = SWATCHES[i];
            g.fill(sx, y, sx + 12, y + 12, Draw.argb(255, color));
            if (color == data.getInt("color")) Draw.outline(g, sx - 1, y - 1, 14, 14, 1, Draw.argb(255, 0xFFFFFF));
            // Formatted inside the loop so each click lambda captures its own swatch's hex.
            String hex = String.format("#%06X", color);
            hit(sx, y, 12, 12, () -> ClientSetup.send("color", hex, ""));
        }
        y += 18;
        place(colorBox, x + 74, y + 2, 100);
        button(g, "Set color", x + 186, y - 1, 64, 16, true, () -> ClientSetup.send("color", colorBox.getValue(), ""));
        y += 24;

        // tax
        text(g, "Daily tax", x, y + 2, 0xE6ECF5);
        place(taxBox, x + 74, y + 2, 70);
        button(g, "Set", x + 156, y - 1, 40, 16, true, () -> ClientSetup.send("tax", taxBox.getValue(), ""));
        button(g, "Off", x + 200, y - 1, 36, 16, true, () -> ClientSetup.send("tax", "off", ""));
        small(g, "Now: " + data.getString("tax"), x + 244, y + 3, Draw.argb(200, 0x8C9BB4));
        y += 22;

        // visitors
        boolean v = data.getBoolean("visitors");
        text(g, "Visitors", x, y + 2, 0xE6ECF5);
        button(g, v ? "Can use doors" : "Can't use anything", x + 70, y - 1, 120, 16, true,
            () -> ClientSetup.send("visitors", v ? "off" : "on", ""));
        small(g, "Doors, gates, buttons, levers, plates", x + 198, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 24;

        // teleport gate access
        text(g, "Teleport in", x, y + 2, 0xE6ECF5);
        place(gateBox, x + 74, y + 2, 110);
        button(g, "Allow", x + 196, y - 1, 44, 16, true, () -> {
            ClientSetup.send("gate_allow", gateBox.getValue(), "");
            gateBox.setValue("");
        });
        small(g, "Who may use your circles", x + 248, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 20;
        ListTag allowed = data.getList("gateAccess", Tag.TAG_COMPOUND);
        if (allowed.isEmpty())
            small(g, "Nobody yet. Other nations' members can only reach your circles once you allow them here.",
                x + 74, y, Draw.argb(170, 0x8C9BB4));
        for (Tag tag : allowed) {
            CompoundTag ally = (CompoundTag) tag;
            // Stops before rows reach the disband button area at py + ph - 40. Extra allowed
            // entries are not drawn.
            if (y > py + ph - 60) break;
            String id = ally.getString("id");
            boolean whileOffline = ally.getBoolean("offline");
            g.fill(x + 74, y + 2, x + 76, y + 11, Draw.argb(255, ally.getInt("color")));
            text(g, clipText(ally.getString("name"), 110), x + 80, y + 2, 0xE6ECF5);
            button(g, whileOffline ? "Even when we're offline" : "Only while we're online",
                x + 196, y - 1, 130, 14, true, () -> ClientSetup.send("gate_offline", id, ""));
            button(g, "Remove", x + 330, y - 1, 48, 14, true, () -> ClientSetup.send("gate_revoke", id, ""), 0xFF6B6B);
            y += 16;
        }

        // disband
        y += 10;
        if (ruler()) {
            // Disband goes through ask(), so it is sent only after confirmation.
            button(g, "Disband nation", x, py + ph - 40, 100, 16, true,
                () -> ask("Disband " + data.getString("name") + "? The core disappears and all its land is freed. This can't be undone.",
                    () -> ClientSetup.send("disband", "", "")), 0xFF6B6B);
        }
    }

    // ===== titles =====

    private void titles(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        heading(g, "Titles", x, y, 0xFFCE6E);
        y += 20;
        small(g, "Pick what shows in front of your name in chat, the player list and over your head.", x, y, Draw.argb(200, 0x8C9BB4));
        y += 12;
        String show = data.getString("titlePreview");
        text(g, "Shown as:", x, y, 0xE6ECF5);
        text(g, show, x + 54, y, Draw.argb(255, 0xFFFFFF));
        y += 14;
        if (!data.getString("donorTier").isEmpty()) {
            String tier = data.getString("donorTier");
            // Any tier other than "goblin_lord" or "hobgoblin", including unknown ones, is shown
            // as "Goblin".
            String tierName = tier.equals("goblin_lord") ? "Goblin Lord" : tier.equals("hobgoblin") ? "Hobgoblin" : "Goblin";
            small(g, tierName + " perks: +" + data.getInt("donorXp") + "% XP, +" + data.getInt("donorEpMax")
                + "% EP from kills (now +" + data.getInt("donorEpNow") + "%; fades out between "
                + ep(data.getInt("donorFadeStart")) + " and " + ep(data.getInt("donorFadeEnd")) + " EP)",
                x, y, Draw.argb(220, 0x9FE0FF));
            y += 12;
        }
        if (data.getInt("boostPct") > 0) {
            small(g, "Server-wide boost: +" + data.getInt("boostPct") + "% EP and XP for everyone, "
                + data.getInt("boostMinutes") + " min left", x, y, Draw.argb(230, 0xFFCE6E));
            y += 12;
        }
        CompoundTag discord = data.getCompound("discord");
        if (discord.getBoolean("enabled")) {
            if (discord.getBoolean("linked")) {
                small(g, "Discord: linked. Your nation rank roles are set from the game. (/unlink in Discord removes it)",
                    x, y + 2, Draw.argb(230, 0x7CF2A8));
                y += 12;
            } else if (!discord.getString("code").isEmpty()) {
                text(g, "Discord code:", x, y, 0xE6ECF5);
                text(g, discord.getString("code"), x + 70, y, Draw.argb(255, 0x5CC8FF));
                small(g, "Type /link in Discord and enter it. " + duration(discord.getLong("left")) + " left.",
                    x + 120, y + 2, Draw.argb(200, 0x8C9BB4));
                y += 14;
            } else {
                text(g, "Discord:", x, y + 3, 0xE6ECF5);
                button(g, "Link my Discord", x + 50, y, 90, 14, true, () -> ClientSetup.send("discord_link", "", ""));
                small(g, "Get nation roles and a name tag in the community server.",
                    x + 146, y + 3, Draw.argb(200, 0x8C9BB4));
                y += 18;
            }
        }
        y += 4;
        String chosen = data.getString("titleChoice");
        int listTop = y, listAreaBottom = py + ph - 22, rowH = 20;
        ListTag titles = data.getList("titles", Tag.TAG_COMPOUND);
        int listHeight = titles.size() * rowH;
        // Overflow is how far the list is taller than its area. For example, 10 titles * 20 = 200
        // in a 150 px area gives 50.
        float overflow = Math.max(0, listHeight - (listAreaBottom - listTop));
        int off = scrollFor(overflow);
        scissor(g, px + 2, listTop, px + pw - 2, listAreaBottom);
        for (int i = 0; i < titles.size(); i++) {
            CompoundTag title = titles.getCompound(i);
            int ry = listTop + i * rowH - off;
            // Rows up to one row height above the top are still drawn so a partly scrolled row
            // shows. The scissor trims them.
            if (ry < listTop - rowH || ry > listAreaBottom) continue;
            String key = title.getString("key");
            boolean selected = key.equals(chosen);
            // The chosen title's button is disabled, so re-sending the current key is not
            // possible.
            button(g, (selected ? "> " : "") + clipText(title.getString("label"), pw - 90), x, ry, pw - 56, 16, !selected,
                () -> ClientSetup.send("title", key, ""), title.getInt("color"));
        }
        g.disableScissor();
    }

    // ===== season =====

    private static String duration(long ms) {
        // Negative input becomes 0. Seconds are dropped once days appear, e.g. 90,061,000 ms gives
        // "1d 1h 1m".
        long total = Math.max(0, ms / 1000);
        long days = total / 86400, hours = (total % 86400) / 3600, minutes = (total % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m " + (total % 60) + "s";
        return minutes + "m " + (total % 60) + "s";
    }

    private void seasonRow(GuiGraphics g, CompoundTag row, int x, int y, int w, boolean highlight, boolean full) {
        int rank = row.getInt("rank");
        // Rank 1 and ranks 2-3 get gold tones. Everything else, including 0 or negative ranks,
        // counts as "<= 3" and gets the lighter gold.
        int rankColor = rank == 1 ? 0xFFCE6E : rank <= 3 ? 0xFFE08A : 0xE6ECF5;
        if (highlight) g.fill(x - 3, y - 2, x + w + 3, y + 9, Draw.argb(64, 0xFFCE6E));
        text(g, "#" + rank, x, y, rankColor);
        text(g, clipText(row.getString("name")
            + (row.getString("tag").isEmpty() ? "" : " [" + row.getString("tag") + "]"), w - 130),
            x + 22, y, Draw.argb(255, highlight ? 0xFFCE6E : 0xE6ECF5));
        // Full rows show land/EP/score. Otherwise only the ruler is shown.
        small(g, clipText(full
            ? row.getInt("land") + " chunks \u00b7 " + row.getString("ep") + " EP \u00b7 score " + row.getInt("score")
            : "ruler " + row.getString("ruler"), 146), x + w - 110, y + 2, Draw.argb(210, 0x8C9BB4));
    }

    private void season(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        CompoundTag season = data.getCompound("season");
        heading(g, season.contains("number") ? "Season " + season.getInt("number") : "Season", x, y, 0xFFCE6E);
        int tabRight = px + pw - 14;
        // Single mode has no Hall of Fame tab, so the view is forced back to "now".
        if (season.getBoolean("single")) seasonView = "now";
        for (String tab : season.getBoolean("single") ? new String[0] : new String[]{"hall", "now"}) {
            String label = tab.equals("now") ? "This season" : "Hall of Fame";
            int width = font.width(label) + 12;
            // Tabs are laid out right to left. "hall" is placed first and ends up rightmost.
            tabRight -= width + 3;
            button(g, label, tabRight, py + 8, width, 14, !tab.equals(seasonView), () -> {
                seasonView = tab;
                scroll[Tab.SEASON.ordinal()] = 0;
            });
        }
        int clipTop = py + 30, clipBottom = py + ph - 8, width = pw - 28;
        scissor(g, px + 2, clipTop, px + pw - 2, clipBottom);
        // The bound passed here is only a placeholder. Content height is unknown until drawn, so
        // the real clamp to the measured overflow happens after layout.
        int sy = clipTop - scrollFor(100000);
        int start = sy;
        if (seasonView.equals("hall")) {
            ListTag history = season.getList("hall", Tag.TAG_COMPOUND);
            if (history.isEmpty())
                para(g, "No season has finished yet. The nations that finish in the top 10 each season are listed here for good.",
                    x, sy, width, Draw.argb(200, 0x8C9BB4));
            for (int i = 0; i < history.size(); i++) {
                CompoundTag entry = history.getCompound(i);
                text(g, "Season " + entry.getInt("season") + " - " + clipText(entry.getString("theme"), width - 80), x, sy, 0xFFCE6E);
                sy += 14;
                ListTag top = entry.getList("top", Tag.TAG_COMPOUND);
                if (top.isEmpty()) { small(g, "No nations took part.", x, sy, Draw.argb(190, 0x8C9BB4)); sy += 12; }
                // Only the first history entry lists every nation with details. The others show
                // only their top row.
                int shown = i == 0 ? top.size() : Math.min(1, top.size());
                for (int k = 0; k < shown; k++) {
                    CompoundTag row = top.getCompound(k);
                    seasonRow(g, row, x, sy, width, false, false);
                    sy += 12;
                    if (i == 0) {
                        small(g, clipText(row.getInt("score") + " points \u00b7 " + row.getInt("land") + " chunks \u00b7 "
                                + row.getString("ep") + " EP \u00b7 " + row.getString("treasury") + " treasury \u00b7 "
                                + row.getInt("stations") + " station levels \u00b7 " + row.getList("members", Tag.TAG_STRING).size() + " members",
                                (int) ((width - 22) / 0.75F)),
                            x + 22, sy, Draw.argb(200, 0x9FE0FF));
                        sy += 13;
                    }
                }
                sy += 8;
            }
        } else if (!season.contains("number")) {
            para(g, "The season hasn't started yet.", x, sy, width, Draw.argb(200, 0x8C9BB4));
        } else {
            text(g, clipText(season.getString("theme"), width), x, sy, 0x5CC8FF);
            sy += 13;
            sy = para(g, season.getString("desc"), x, sy, width, Draw.argb(210, 0xE6ECF5));
            sy += 4;
            for (Tag mod : season.getList("mods", Tag.TAG_STRING)) {
                small(g, "- " + mod.getAsString(), x + 4, sy, Draw.argb(230, 0x9FE0FF));
                sy += 10;
            }
            sy += 6;
            long left = season.getLong("left");
            // The countdown is only re-anchored when the server's value changes. Between updates
            // it runs down locally from the recorded frame time.
            if (left != seasonLeftSeen) {
                seasonLeftSeen = left;
                seasonLeftAt = now;
            }
            boolean ended = season.getBoolean("ended"), single = season.getBoolean("single");
            // Single mode shows the server value as-is without local countdown. It is read in ms
            // with 1,200,000 ms per in-game day, so 3,600,000 shows "3.0".
            long remaining = ended ? 0
                : single ? seasonLeftSeen
                : Math.max(0, seasonLeftSeen - (now - seasonLeftAt));
            text(g, ended ? "This season has ended"
                    : "Ends in " + (single ? String.format("%.1f in-game days", remaining / 1_200_000.0) : duration(remaining)),
                x, sy, Draw.argb(255, ended ? 0xFF6B6B : 0xFFCE6E));
            sy += 12;
            // max(1, total) avoids dividing by zero when "total" is missing. min(1) keeps progress
            // from going negative if remaining exceeds total.
            float progress = ended ? 1 : 1 - Math.min(1, (float) remaining / Math.max(1, season.getLong("total")));
            Draw.clippedPanel(g, x, sy, width, 6, 2, 0.7F);
            g.fill(x + 1, sy + 1, x + 1 + (int) ((width - 2) * progress), sy + 5, Draw.argb(208, ended ? 0xFF6B6B : 0xFFCE6E));
            sy += 12;
            if (ended) {
                small(g, "Claiming and trading are closed until the next season starts in a new world.", x, sy, Draw.argb(200, 0x8C9BB4));
                sy += 12;
            }
            sy += 4;
            if (!single) {
                text(g, ended ? "Final standings" : "Standings right now", x, sy, 0xE6ECF5);
                sy += 13;
                ListTag standings = season.getList("standings", Tag.TAG_COMPOUND);
                String ownNation = data.getString("name");
                if (standings.isEmpty()) { small(g, "No nations yet.", x, sy, Draw.argb(190, 0x8C9BB4)); sy += 12; }
                for (int i = 0; i < standings.size(); i++) {
                    CompoundTag row = standings.getCompound(i);
                    // The player's nation is highlighted by name equality only.
                    seasonRow(g, row, x, sy, width, row.getString("name").equals(ownNation), true);
                    sy += 12;
                }
                sy += 4;
                small(g, "Ranked by land, treasury, workstation levels and your players' EP. The top 10 get a title.",
                    x, sy, Draw.argb(170, 0x8C9BB4));
                sy += 12;
            }
        }
        g.disableScissor();
        // Measured content height minus the visible area. Scroll is clamped here for the next
        // frame, so a shorter view snaps back after switching.
        float overflow = Math.max(0, (sy - start) - (clipBottom - clipTop));
        scroll[Tab.SEASON.ordinal()] = Mth.clamp(scroll[Tab.SEASON.ordinal()], 0, overflow);
    }

    // ===== guide =====

    private void guide(GuiGraphics g, long now) {
        int tabRight = px + pw - 14;
        // Laid out right to left, so "How it works" ends up rightmost.
        for (String tab : new String[]{"circles", "guide"}) {
            String label = tab.equals("guide") ? "How it works" : "Circle blueprints";
            int width = font.width(label) + 12;
            tabRight -= width + 3;
            button(g, label, tabRight, py + 8, width, 14, !tab.equals(guideView), () -> {
                guideView = tab;
                scroll[Tab.GUIDE.ordinal()] = 0;
            });
        }
        if (guideView.equals("circles")) { blueprints(g, now); return; }
        int listTop = py + 26, bottom = py + ph - 8;
        // Reset every frame so it only reflects whether the pointer is over the list this frame.
        hoverList = false;
        List<Guide.Section> sections = Guide.sections(data.getBoolean("lc"));
        // Must return before the clamp below. With no sections, size() - 1 would be -1 and get(0)
        // would throw.
        if (sections.isEmpty()) return;
        // The section list depends on the "lc" flag and can shrink, so a stored index past the end
        // is pulled back.
        guideSection = Math.max(0, Math.min(guideSection, sections.size() - 1));

        int listWidth = 104, lx = px + 10, rowHeight = 13;
        int listHeight = sections.size() * rowHeight;
        int scrollMax = Math.max(0, listHeight - (bottom - listTop));
        // Keeps list scroll within 0..scrollMax when the list shrinks or the window resizes.
        guideListScroll = Math.max(0, Math.min(guideListScroll, scrollMax));
        Draw.clippedPanel(g, lx - 2, listTop - 2, listWidth + 4, bottom - listTop + 4, 3, 0.5F);
        scissor(g, lx - 2, listTop, lx + listWidth + 2, bottom);
        for (int i = 0; i < sections.size(); i++) {
            int ry = listTop + i * rowHeight - guideListScroll;
            if (ry < listTop - rowHeight || ry > bottom) continue;
            boolean selected = i == guideSection;
            boolean hovered = over(lx, ry, listWidth, rowHeight - 1);
            if (selected) g.fill(lx, ry, lx + listWidth, ry + rowHeight - 1, Draw.argb(80, 0xFFCE6E));
            else if (hovered) g.fill(lx, ry, lx + listWidth, ry + rowHeight - 1, Draw.argb(37, 0x5CC8FF));
            if (selected) g.fill(lx, ry, lx + 2, ry + rowHeight - 1, Draw.argb(255, 0xFFCE6E));
            small(g, clipText(sections.get(i).title(), (int) ((listWidth - 10) / 0.75F)), lx + 6, ry + 3,
                Draw.argb(selected ? 255 : 210, selected ? 0xFFCE6E : 0xE6ECF5));
            final int index = i;
            hit(lx, ry, listWidth, rowHeight - 1, () -> {
                guideSection = index;
                scroll[Tab.GUIDE.ordinal()] = 0;
            });
        }
        g.disableScissor();
        if (over(lx, listTop, listWidth, bottom - listTop)) hoverList = true;

        int rx = lx + listWidth + 12, contentWidth = px + pw - 14 - rx;
        Guide.Section section = sections.get(guideSection);
        // This estimate must match the drawing below: 16 for the title, then 9 px per wrapped line
        // plus 4 per paragraph. If they differ, scrolling stops early or runs past the end.
        int height = 16;
        for (String line : section.lines())
            height += font.split(Component.literal(line), (int) (contentWidth / 0.75F)).size() * 9 + 4;
        float overflow = Math.max(0, height - (bottom - listTop));
        int off = scrollFor(overflow);
        scissor(g, rx - 4, listTop, px + pw - 2, bottom);
        int ty = listTop - off;
        Draw.star(g, rx + 3, ty + 4, 2.4F, 0xFFCE6E, 1);
        text(g, section.title(), rx + 10, ty, 0xFFCE6E);
        ty += 16;
        for (String line : section.lines())
            ty = paraSmall(g, line, rx + 2, ty, contentWidth - 4, Draw.argb(225, 0xE6ECF5)) + 4;
        g.disableScissor();
        if (overflow > 0) {
            int trackHeight = bottom - listTop - 8;
            // The thumb is sized by the visible share of content with a 14 px minimum. For
            // example, a track of 142, a view of 150 and content of 300 give 71.
            int thumbHeight = Math.max(14, (int) ((float) (trackHeight * (bottom - listTop)) / height));
            // Thumb position is off / overflow of the free track, so it reaches the bottom exactly
            // when fully scrolled.
            int thumbY = listTop + 4 + (int) ((trackHeight - thumbHeight) * (off / overflow));
            g.fill(px + pw - 6, thumbY, px + pw - 4, thumbY + thumbHeight, Draw.argb(128, 0xFFCE6E));
        }
    }

}
