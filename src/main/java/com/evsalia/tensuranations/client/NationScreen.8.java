package com.evsalia.tensuranations.client;
import com.mojang.blaze3d.vertex.PoseStack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The nation screen, split into tabs. */
public final class NationScreen extends Screen {

    /** The data the tabs draw from. */
    public static CompoundTag data = new CompoundTag();
    private int px;
    private int py;
    private int pw;
    private int ph;
    private final List<Hit> hits = new ArrayList<>();
    private EditBox amountBox;
    private EditBox counterBox;
    /**
     * There is one scroll offset per tab, indexed by ordinal, so the array grows with the enum.
     */
    private final float[] scroll = new float[Tab.values().length];
    /**
     * Holds one of "name", "land", "level" or "ep". Any other value sorts by EP.
     */
    private String nationSort = "ep";
    /**
     * This is null when no info card is wanted.
     */
    private String nationInfoId;

    enum Tab {
        OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"), PARTY("Party"),
        JOBS("Jobs"), LAND("Land"), TREASURY("Treasury"),
        NATIONS("Nations"), SEASON("Season"), TITLES("Titles"), SETTINGS("Settings"), GUIDE("Guide"),
        ADMIN("Admin");

        final String label;
        Tab(String label) { this.label = label; }
    }

    private void landDeals(GuiGraphics g, int x, int y) {
        boolean lead = lead();
        // mark holds the hit count before any row is drawn. It lets the hits added by this tab be
        // checked against top..clipBot once drawing is done.
        int left = x, top = y, clipBot = py + ph - 10, cw = pw - 28, mark = hitCount();
        scissor(g, px + 2, top, px + pw - 2, clipBot);
        // The offset is read straight from this tab's scroll slot and floored at 0. Every row
        // below is shifted up by it, and the same amount is added back at the end to measure the
        // content.
        int o = scroll[Tab.LAND.ordinal()] > 0.0F ? (int) scroll[Tab.LAND.ordinal()] : 0; y -= o;
        if (!lead) { small(g, "Only the Ruler and Co-Ruler can make land deals.", x, y, Draw.argb(200, 0xFFCE6E)); y += 12; }
        if (data.getInt("crateItems") > 0) {
            small(g, "Your Lease Crate by the core holds " + data.getInt("crateItems") + " stacks from an ended lease.",
                    x, y, Draw.argb(230, 0xFFCE6E)); y += 12;
        }
        text(g, "Offers to buy land", x, y, 0xFFCE6E); y += 12;
        ListTag offers = data.getList("landOffers", Tag.TAG_COMPOUND);
        if (offers.isEmpty()) {
            small(g, "None. On the Map, pick a neighbour's chunks with Add to buy offer, type a price and Send.",
                    x, y, Draw.argb(180, 0x8C9BB4)); y += 12;
        }
        for (Tag t : offers) {
            // getList was asked for compound tags, so this cast only ever sees compounds. A list
            // of any other type comes back empty.
            CompoundTag o2 = (CompoundTag) t;
            String oid = o2.getString("id");
            Draw.clippedPanel(g, left, y, cw, 30, 3, 0.65f);
            String line = (o2.getBoolean("buying") ? "You offer " + o2.getString("other")
                    : o2.getString("other") + " offers you") + " " + o2.getString("price")
                    + " for " + o2.getInt("chunks") + " chunk" + (o2.getInt("chunks") == 1 ? "" : "s")
                    + " (" + o2.getString("where") + ")";
            small(g, clipText(line, cw - 10), left + 5, y + 4, Draw.argb(235, 0xE6ECF5));
            int bx = left + 5, by = y + 14;
            if (o2.getBoolean("myTurn")) {
                button(g, "Accept", bx, by, 44, 13, lead, () -> ClientSetup.send("land_accept", oid, ""), 0x7CF2A8);
                bx += 48;
                button(g, "Decline", bx, by, 46, 13, lead, () -> ClientSetup.send("land_decline", oid, ""), 0xFF6B6B);
                bx += 52;
                // The edit box is placed only when its row lies wholly inside the clipped area.
                // Otherwise bx does not advance, and Counter sits right after Decline.
                if (by > top && by + 13 < clipBot) { place(counterBox, bx + 4, by + 2, 56); bx += 64; }
                // counterBox is one shared field, so every Counter button sends whatever it holds
                // at the time of the click.
                button(g, "Counter", bx, by, 48, 13, lead, () -> ClientSetup.send("land_counter", oid, counterBox.getValue()));
                bx += 52;
            } else {
                small(g, "Waiting for their answer.", bx, by + 3, Draw.argb(180, 0x8C9BB4));
                bx += 100;
                button(g, "Withdraw", bx, by, 54, 13, lead, () -> ClientSetup.send("land_cancel", oid, ""), 0xFF6B6B);
            }
            // Each offer row is 30 px of panel plus a 3 px gap. Lease and market rows use 18 + 3.
            y += 33;
        }
        y += 6;
        text(g, "Leases", x, y, 0xFFCE6E); y += 12;
        ListTag leases = data.getList("leases", Tag.TAG_COMPOUND);
        if (leases.isEmpty()) { small(g, "None.", x, y, Draw.argb(180, 0x8C9BB4)); y += 12; }
        for (Tag t : leases) {
            CompoundTag l = (CompoundTag) t;
            String lid = l.getString("id");
            Draw.clippedPanel(g, left, y, cw, 18, 3, 0.6f);
            boolean renting = l.getBoolean("renting");
            String line = (renting ? "Renting chunk " : "Rented out chunk ") + l.getInt("x") + ", " + l.getInt("z")
                    + (renting ? " from " : " to ") + l.getString("other") + " \u00b7 "
                    + WarScreen.dur(l.getLong("left")) + " left"
                    + (l.getBoolean("paused") ? " (paused: you're at war)" : "")
                    + " \u00b7 paid " + l.getString("paid");
            // The 110 px kept free on the right covers the widest button in this row (96 px) plus
            // its 5 px margin.
            small(g, clipText(line, cw - 110), left + 5, y + 5, Draw.argb(230, 0xE6ECF5));
            if (renting) {
                // Buttons are right-aligned with a 5 px inner margin: left + cw - 5 - width.
                button(g, "Give back", left + cw - 5 - 60, y + 2, 60, 13, lead,
                        () -> ask("Give the land back now? You don't get the rent back, and your things there go to the Lease Crate.",
                                () -> ClientSetup.send("land_end", lid, "")));
            } else {
                button(g, "End early", left + cw - 5 - 96, y + 2, 96, 13, lead,
                        () -> ask("End the lease early? You pay back all " + l.getString("paid") + " of rent.",
                                () -> ClientSetup.send("land_end", lid, "")), 0xFF6B6B);
            }
            y += 21;
        }
        y += 6;
        text(g, "Land for rent", x, y, 0xFFCE6E); y += 12;
        ListTag market = data.getList("market", Tag.TAG_COMPOUND);
        if (market.isEmpty()) {
            small(g, "Nothing listed. On the Map, pick a chunk of yours to rent it out.", x, y, Draw.argb(180, 0x8C9BB4)); y += 12;
        }
        for (Tag t : market) {
            CompoundTag m2 = (CompoundTag) t;
            String mid = m2.getString("id");
            Draw.clippedPanel(g, left, y, cw, 18, 3, 0.55f);
            g.fill(left + 4, y + 6, left + 8, y + 10, Draw.argb(255, m2.getInt("color")));
            String line = m2.getString("owner") + " \u00b7 chunk " + m2.getInt("x") + ", " + m2.getInt("z")
                    + " \u00b7 " + m2.getString("perDay") + " a day for " + m2.getInt("days") + " days ("
                    + m2.getString("total") + ")";
            small(g, clipText(line, cw - 90), left + 12, y + 5, Draw.argb(230, 0xE6ECF5));
            if (m2.getBoolean("mine")) {
                button(g, "Remove", left + cw - 5 - 50, y + 2, 50, 13, lead, () -> ClientSetup.send("land_unlist", mid, ""), 0xFF6B6B);
            } else {
                button(g, "Rent", left + cw - 5 - 44, y + 2, 44, 13, lead,
                        () -> ask("Rent it for " + m2.getString("total") + "? It's paid now, up front.",
                                () -> ClientSetup.send("land_rent", mid, "")), 0x7CF2A8);
            }
            y += 21;
        }
        g.disableScissor();
        // Hits added from mark onward are checked against the same bounds as the scissor. This
        // keeps buttons on rows scrolled out of view from being matched with the rows still shown.
        dropHitsOutside(mark, top, clipBot);
        // The scroll range is only known after every row is laid out, because y + o is the
        // unscrolled bottom. For example, o = 30, a final y of 250 and clipBot = 240 give a range
        // of 40.
        scrollFor(Math.max(0, y + o - clipBot));
    }

    /** Is this grid cell the team's? Cell values of 10000 and up carry the team id offset by 10000. */
    private static boolean isOwner(int[] ter, int size, int dx, int dz, int team) {
        // Cells outside the size x size grid never count as the team's.
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) return false;
        int v = ter[dz * size + dx];
        // For example, 10007 and 7 both match team 7.
        return (v >= 10000 ? v - 10000 : v) == team;
    }

    private void legend(GuiGraphics g, int x, int y, int color, String label) {
        g.fill(x, y + 1, x + 7, y + 8, Draw.argb(192, color));
        small(g, label, x + 11, y + 1, Draw.argb(190, 0x8C9BB4));
    }

    private void treasury(GuiGraphics g, long t) {
        int x = px + 14, y = py + 12;
        if (!has()) { notInNation(g, x, y); return; }
        heading(g, "Treasury", x, y, 0xFFCE6E); y += 18;
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translating before scaling keeps the text anchored at (x, y). Scaling first would move
        // the origin to 1.6 times the position.
        pose.translate(x, y, 0);
        pose.scale(1.6f, 1.6f, 1f);
        g.drawString(font, data.getString("treasury"), 0, 0, Draw.argb(255, 0xFFCE6E), false);
        // popPose undoes the scale, so the lines after it draw at normal size.
        pose.popPose();
        small(g, "You carry " + data.getString("carried"), x + 200, y + 4, Draw.argb(200, 0x8C9BB4));
        y += 20;
        small(g, "Vaults: " + data.getInt("vaults") + " / " + data.getInt("vaultCap"),
                x + 200, y + 14, Draw.argb(200, 0x8C9BB4));
        // Deposit and withdraw only work at a Treasury Vault.
        if (data.getBoolean("atVault")) {
            place(amountBox, x + 4, y + 3, 90);
            button(g, "Deposit", x + 106, y, 60, 16, true, () -> ClientSetup.send("deposit", amountBox.getValue(), ""));
            button(g, "Deposit all", x + 170, y, 74, 16, true, () -> ClientSetup.send("deposit", "all", ""));
            // Deposits are open to anyone at a vault, but Withdraw is enabled only when manage()
            // is true.
            button(g, "Withdraw", x + 248, y, 64, 16, manage(),
                    () -> ClientSetup.send("withdraw", amountBox.getValue(), ""));
        } else if (data.getInt("vaults") == 0) {
            lock(g, x, y + 4, 1f);
            small(g, "Build a Treasury Vault in your land to deposit and withdraw.", x + 11, y + 5, Draw.argb(220, 0xFFCE6E));
        } else {
            lock(g, x, y + 4, 1f);
            small(g, "Deposit and withdraw at one of your Treasury Vaults.", x + 11, y + 5, Draw.argb(220, 0xFFCE6E));
        }
        y += 20;
        boolean lc = data.getBoolean("lc");
        y = paraSmall(g, lc ? "Coins come from your coin pouch first, then loose coins in your inventory. Type 50s, 2g or 1g 50s."
                : "Deposits take the server's currency item from your inventory.",
                x, y, pw - 28, Draw.argb(200, 0x9FE0FF));
        if (power().equals("STEWARD") || power().equals("GENERAL")) {
            y = paraSmall(g, "As " + rankTitle(power()) + " you can withdraw up to " + data.getString("stewardLimit")
                    + " a day.", x, y, pw - 28, Draw.argb(200, 0x8C9BB4));
        }
        y += 6;
        text(g, "Log", x, y, 0xE6ECF5); y += 12;
        int logTop = y, logBot = py + ph - 22;
        ListTag log = data.getList("log", Tag.TAG_COMPOUND);
        // Returning here skips the scissor, so no disableScissor is needed on this path.
        if (log.isEmpty()) { small(g, "Nothing has moved yet.", x, y, Draw.argb(180, 0x8C9BB4)); return; }
        SimpleDateFormat fmt = new SimpleDateFormat("MMM d HH:mm");
        int rowH = 11;
        // The range is the full log height minus the visible height. For example, 30 entries at 11
        // px give 330 px, and with 200 px visible the range is 130.
        int o = scrollFor(Math.max(0, log.size() * rowH - (logBot - logTop)));
        scissor(g, px + 2, logTop, px + pw - 2, logBot);
        for (int i = 0; i < log.size(); i++) {
            CompoundTag e = log.getCompound(i);
            int ry = logTop + i * rowH - o;
            // Rows wholly outside the window are skipped. A row up to one rowH above logTop is
            // still drawn so a partly visible row appears, and the scissor trims it.
            if (ry < logTop - rowH || ry > logBot) continue;
            // "time" is taken as epoch milliseconds and shown in the default time zone.
            small(g, fmt.format(new Date(e.getLong("time"))), x, ry, Draw.argb(170, 0x8C9BB4));
            boolean plus = e.getBoolean("plus");
            small(g, (plus ? "+" : "-") + e.getString("amount"), x + 62, ry, Draw.argb(240, plus ? 0x7CF2A8 : 0xFF6B6B));
            small(g, e.getString("who") + " \u00b7 " + e.getString("what"), x + 130, ry, Draw.argb(210, 0xE6ECF5));
        }
        g.disableScissor();
    }

    private void nations(GuiGraphics g, long t) {
        int x = px + 14, y = py + 12;
        heading(g, "All nations", x, y, 0xFFCE6E);
        // Sort choice, right-aligned on the header row.
        int sx = x + pw - 28;
        for (String s : new String[]{"name", "land", "level", "ep"}) {
            // "ep" shows as "EP" and the other keys are capitalised, for example "land" becomes
            // "Land".
            String lab = s.equals("ep") ? "EP" : s.substring(0, 1).toUpperCase() + s.substring(1);
            int bw = font.width(lab) + 12;
            // Buttons are laid out right to left from the right edge, so on screen they read EP,
            // Level, Land, Name.
            sx -= bw + 3;
            // The active sort's button is disabled. Choosing another sort sends the list back to
            // the top.
            button(g, lab, sx, y - 2, bw, 14, !s.equals(nationSort), () -> { nationSort = s; scroll[Tab.NATIONS.ordinal()] = 0; });
        }
        small(g, "Sort:", sx - 26, y + 1, Draw.argb(180, 0x8C9BB4));
        y += 18;
        small(g, "#", x, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Nation", x + 14, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Level", x + 130, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Total EP", x + 200, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Players", x + 270, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Land", x + 312, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Ruler", x + 345, y, Draw.argb(160, 0x8C9BB4));
        if (has()) small(g, "War", x + 392, y, Draw.argb(160, 0x8C9BB4));
        y += 10;
        List<CompoundTag> nations = new ArrayList<>();
        for (Tag tg : data.getList("nations", Tag.TAG_COMPOUND)) nations.add((CompoundTag) tg);
        // Name sorts ascending and ignores case, and every other sort is descending. Level ties
        // fall back to EP. Any unknown nationSort value sorts by EP. List.sort is stable, so full
        // ties keep the order of the incoming list.
        Comparator<CompoundTag> cmp = switch (nationSort) {
            case "name"  -> Comparator.comparing(n -> n.getString("name").toLowerCase());
            case "land"  -> Comparator.comparingInt((CompoundTag n) -> n.getInt("chunks")).reversed();
            case "level" -> Comparator.comparingInt((CompoundTag n) -> n.getInt("levelIndex")).reversed()
                    .thenComparing(Comparator.comparingDouble((CompoundTag n) -> n.getDouble("ep")).reversed());
            default      -> Comparator.comparingDouble((CompoundTag n) -> n.getDouble("ep")).reversed();
        };
        nations.sort(cmp);
        if (nations.isEmpty()) { small(g, "No nations have been founded yet.", x, y + 4, Draw.argb(180, 0x8C9BB4)); return; }
        int rowH = 14, listTop = y, listBot = py + ph - 22;
        int o = scrollFor(Math.max(0, nations.size() * rowH - (listBot - listTop)));
        scissor(g, px + 2, listTop, px + pw - 2, listBot);
        for (int i = 0; i < nations.size(); i++) {
            CompoundTag n = nations.get(i);
            int ry = listTop + i * rowH - o;
            if (ry < listTop - rowH || ry > listBot) continue;
            if (n.getBoolean("mine")) g.fill(x - 4, ry - 2, x + pw - 24, ry + rowH - 3, Draw.argb(48, 0xFFCE6E));
            // The number shows the position under the current sort, not a fixed rank.
            small(g, "" + (i + 1), x, ry + 2, Draw.argb(160, 0x8C9BB4));
            String tag = n.getString("tag");
            text(g, clipText((tag.isEmpty() ? "" : "[" + tag + "] ") + n.getString("name"), 112), x + 14, ry,
                    Draw.argb(255, n.getInt("color")));
            small(g, n.getString("level"), x + 130, ry + 2, Draw.argb(220, 0x9FE0FF));
            small(g, ep(n.getDouble("ep")), x + 200, ry + 2, Draw.argb(230, 0xD8A8FF));
            small(g, "" + n.getInt("players"), x + 270, ry + 2, Draw.argb(210, 0xE6ECF5));
            small(g, "" + n.getInt("chunks"), x + 312, ry + 2, Draw.argb(210, 0xE6ECF5));
            small(g, clipText(n.getString("ruler"), 44), x + 345, ry + 2, Draw.argb(210, 0xFFCE6E));
            if (n.contains("war")) {
                String w = n.getString("war");
                int wc = w.equals("at war") ? 0xFFFF8080 : w.equals("can declare") ? 0x7CF2A8 : 0x8C9BB4;
                // The War column gets what is left of the row width, but never less than 20 px.
                small(g, clipText(w, Math.max(20, pw - 46 - 392)), x + 392, ry + 2, Draw.argb(220, wc));
            }
            String id = n.getString("id");
            // The id is remembered so that only the reply for this nation opens a card.
            button(g, "i", x + pw - 38, ry, 14, 14, true, () -> {
                nationInfoId = id;
                ClientSetup.send("nation_info", id, "");
            }, 0x5CC8FF);
        }
        g.disableScissor();
    }

    /** The card for the nation-info reply: level, ruler, standing with us and the members with their ranks, plus a close button.
     *  It clears the hits first so nothing underneath is clickable. */
    private void nationInfoCard(GuiGraphics g) {
        CompoundTag n = data.getCompound("nationInfo");
        // The card shows only while the reply matches the nation last asked for. Close sets
        // nationInfoId to null, so a reply that is still stored will not reopen the card.
        if (n.isEmpty() || !n.getString("id").equals(nationInfoId)) return;
        g.fill(px, py, px + pw, py + ph, Draw.argb(0x90, 0x02050C));
        hits.clear();
        // The card is at most 300 px wide and always leaves at least 12 px on each side of the
        // panel.
        int cw = Math.min(300, pw - 24), ch = ph - 20;
        int cx = px + (pw - cw) / 2, cy = py + 10;
        Draw.clippedPanel(g, cx, cy, cw, ch, 6, 1f);
        Draw.outline(g, cx, cy, cw, ch, 6, Draw.argb(192, n.getInt("color")));
        int y = cy + 10, x = cx + 12;
        String tag = n.getString("tag");
        heading(g, clipText((tag.isEmpty() ? "" : "[" + tag + "] ") + n.getString("name"), cw - 70), x, y, n.getInt("color"));
        // Close is added after the hits are cleared, so it is the only clickable thing while the
        // card is open.
        button(g, "Close", cx + cw - 58, cy + 6, 48, 14, true, () -> { nationInfoId = null;
                ClientSetup.send("nation_info_close", "", ""); });
        y += 16;
        small(g, n.getString("level") + " \u00b7 " + ep(n.getDouble("ep")) + " EP \u00b7 " + n.getInt("chunks") + " land",
                x, y, Draw.argb(220, 0x9FE0FF)); y += 12;
        small(g, "Ruler: " + n.getString("ruler"), x, y, Draw.argb(210, 0xFFCE6E)); y += 14;
        if (n.contains("status")) {
            String st = n.getString("status");
            // Red means at war, green means allied or able to declare war, and grey covers any
            // other status.
            int sc = st.equals("at war") ? 0xFFFF8080 : st.equals("allied") || st.equals("can declare war") ? 0x7CF2A8 : 0x8C9BB4;
            small(g, "With us: " + st + (n.getBoolean("trade") ? " \u00b7 Trade Agreement" : "")
                    + " \u00b7 standing " + n.getInt("standing"), x, y, Draw.argb(220, sc)); y += 14;
        }
        g.drawString(font, "Members", x, y, Draw.argb(255, 0xFFCE6E), false); y += 12;
        ListTag members = n.getList("members", Tag.TAG_COMPOUND);
        int rowH = 11, listTop = y, listBot = cy + ch - 10;
        scissor(g, cx + 6, listTop, cx + cw - 6, listBot);
        for (int i = 0; i < members.size(); i++) {
            CompoundTag m = (CompoundTag) members.get(i);
            int ry = listTop + i * rowH;
            // The member list does not scroll. Rows starting below listBot are dropped, and a row
            // that straddles listBot is cut by the scissor.
            if (ry > listBot) break;
            small(g, clipText(m.getString("name"), 213), x, ry, Draw.argb(220, 0xE6ECF5));
            small(g, m.getString("rank"), x + 150, ry, Draw.argb(190, 0x9FE0FF));
        }
        g.disableScissor();
    }

}
