package com.evsalia.tensuranations.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class NationScreen extends Screen {

    /** The latest data snapshot the screen draws from. */
    public static CompoundTag data = new CompoundTag();

    private int px;
    private int py;
    private int pw;

    private int ph;
    /**
     * One scroll offset per tab, indexed by ordinal. Reordering Tab moves saved offsets to other
     * tabs.
     */
    private final float[] scroll = new float[Tab.values().length];

    /** Citizens tab sub-view: roster, homes, refugees, memorial, or home picking for one citizen. */
    private String citizenView = "roster";
    private String pickFor;
    private String pickName;

    /** The roster entry open in the details window, or null. */
    private String infoId;

    /** Admin tab: which nation is selected. */
    private int adminNation;

    /** Admin tab sub-view: "nations" or "players". */
    private String adminView = "nations";

    /** Citizen being revived and its name, while the offering picker is open. */
    private String reviveFor;
    private String reviveName;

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

    private void citizens(GuiGraphics g, long t) {
        int x = px + 14;
        int y = py + 12;

        if (!has()) {
            notInNation(g, x, y);
            return;
        }

        heading(g, "Citizens", x, y, 0xFFCE6E);
        int rx = x + pw - 28;
        // List type 10 is the NBT compound tag. A missing key or other element type reads as an
        // empty list.
        int refugeesWaiting = data.getList("refugees", 10).size();
        // There is no nearby view here; fall back to the roster.
        if (citizenView.equals("nearby")) citizenView = "roster";
        // Tabs are placed right to left, so on screen they read Roster, Homes, Refugees, Memorial,
        // the reverse of this array.
        for (String key : new String[] {"memorial", "refugees", "homes", "roster"}) {
            String nm = key.equals("roster") ? "Roster"
                : key.equals("homes") ? "Homes"
                : key.equals("refugees") ? "Refugees" + (refugeesWaiting > 0 ? " (" + refugeesWaiting + ")" : "")
                : "Memorial";
            int bw = font.width(nm) + 12;
            rx -= bw + 3;
            // The button for the current view is inactive. Switching views resets only the
            // Citizens tab's scroll.
            button(g, nm, rx, y - 2, bw, 14, !key.equals(citizenView), () -> {
                citizenView = key;
                scroll[Tab.CITIZENS.ordinal()] = 0;
            });
        }
        y += 17;

        ListTag nearby = data.getList("roster", 10);
        small(g, nearby.size() + " citizens \u00b7 " + data.getInt("housed") + " housed \u00b7 "
                + ep(data.getDouble("citizenEp")) + " EP \u00b7 " + data.getInt("homes") + " homes, "
                + data.getInt("beds") + " beds (" + data.getInt("freeBeds") + " free) \u00b7 following you "
                + data.getInt("myFollowers") + "/" + data.getInt("maxFollowers"),
            x, y, Draw.argb(210, 0x8C9BB4));
        y += 11;
        boolean canCommand = data.getBoolean("atLectern");
        if (!canCommand) {
            lock(g, x, y, 1f);
            small(g,
                data.getInt("lecterns") == 0
                    ? "Build a Command Lectern in your land to summon, release and check homes."
                    : "Summon, release and check homes at a Command Lectern.",
                x + 11,
                y + 1,
                Draw.argb(220, 0xFFCE6E));
        } else {
            button(g, "Check homes now", x, y - 2, 96, 14, true, () -> ClientSetup.send("rescan", "", ""));
            small(g, "Lecterns " + data.getInt("lecterns") + " / " + data.getInt("lecternCap"), x + 104, y + 1, Draw.argb(200, 0x8C9BB4));
        }
        y += 14;
        int viewTop = y;
        int viewBottom = py + ph - 22;
        int rowStride = 18;
        switch (citizenView) {
            // Home picking for one citizen shares the homes view, which reads pickFor and
            // pickName.
            case "homes", "pick" -> {
                homesView(g, x, y, viewTop, viewBottom, canCommand);
                return;
            }
            case "refugees" -> {
                refugeesView(g, x, y, viewTop, viewBottom, canCommand);
                return;
            }
            case "memorial" -> {
                ListTag fallen = data.getList("fallen", 10);
                boolean canRevive = data.getBoolean("atRevival");
                if (!canRevive) {
                    lock(g, x, y, 1f);
                    small(g,
                        "Revive fallen citizens at your nation's Revival Circle. Stronger offerings give better odds.",
                        x + 11,
                        y + 1,
                        Draw.argb(220, 0xFFCE6E));
                } else {
                    small(g,
                        "At the Revival Circle. A revival may work, come back corrupted, or fail for good. Stronger offerings give better odds.",
                        x,
                        y + 1,
                        Draw.argb(220, 0xD8A8FF));
                }
                y += 12;
                viewTop = y;
                // The offering picker only opens while at the Revival Circle. Leaving the circle
                // clears reviveFor, so the picker does not reappear when the player comes back.
                if (reviveFor != null && canRevive) {
                    offeringPicker(g, x, viewTop, viewBottom);
                    return;
                }
                reviveFor = null;
                if (fallen.isEmpty()) {
                    paraSmall(g,
                        "No citizen has fallen. When one dies, its name is kept here, and the Revival Circle can try to bring it back.",
                        x,
                        viewTop,
                        pw - 28,
                        Draw.argb(190, 0x8C9BB4));
                    return;
                }
                // diedAt is read as epoch milliseconds and formatted in the client's default time
                // zone and locale.
                SimpleDateFormat df = new SimpleDateFormat("MMM d HH:mm");
                rowStride = 18;
                // Scroll range is content height minus viewport height, floored at zero. For
                // example, 12 fallen at 18px is 216px; in a 150px viewport that gives 66px of
                // scroll, while 5 rows give 0.
                int fmax = Math.max(0, fallen.size() * rowStride - (viewBottom - viewTop));
                int fOff = scrollFor(fmax);
                scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
                for (int i = 0; i < fallen.size(); i++) {
                    CompoundTag e = fallen.getCompound(i);
                    int fy = viewTop + i * rowStride - fOff;
                    if (fy < viewTop - rowStride || fy > viewBottom) continue;
                    boolean gone = e.getBoolean("noRevive");
                    Draw.clippedPanel(g, x, fy, pw - 28, 16, 3, gone ? 0.35f : 0.6f);
                    small(g, "\u2020 " + e.getString("name"), x + 6, fy + 5, Draw.argb(230, gone ? 0x8A5A5A : 0xE6ECF5));
                    small(g, typeName(e.getString("type")), x + 110, fy + 5, Draw.argb(190, 0x9FE0FF));
                    small(g, ep(e.getDouble("ep")) + " EP", x + 185, fy + 5, Draw.argb(200, 0xD8A8FF));
                    small(
                        g,
                        gone
                            ? "can't return"
                            : e.getString("owner")
                                + " \u00b7 "
                                + df.format(new Date(e.getLong("diedAt"))),
                        x + 230,
                        fy + 5,
                        Draw.argb(170, 0x8C9BB4));
                    // Revive needs the circle and a citizen not marked noRevive. The player must
                    // also own it or pass lead().
                    if (canRevive && !gone && (e.getBoolean("mine") || lead())) {
                        String idF = e.getString("id");
                        String nmF = e.getString("name");
                        button(g, "Revive", x + pw - 28 - 52, fy + 1, 48, 14, true, () -> {
                            reviveFor = idF;
                            reviveName = nmF;
                        }, 0xD8A8FF);
                    }
                }
                g.disableScissor();
                return;
            }
            default -> {
            }
        }

        if (nearby.isEmpty()) {
            paraSmall(
                g,
                "No citizens yet. Name or tame a subordinate inside your land, or use Party > Send home.",
                x,
                y,
                pw - 28,
                Draw.argb(190, 0x8C9BB4));
            return;
        }
        rowStride = 24;
        // Same scroll rule at 24px per roster row: 10 citizens in a 150px viewport give 240 - 150
        // = 90px of scroll.
        int max = Math.max(0, nearby.size() * rowStride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        for (int i = 0; i < nearby.size(); i++) {
            CompoundTag s = nearby.getCompound(i);
            int cy2 = viewTop + i * rowStride - off;
            // Skips rows wholly outside the viewport. The lower bound is one stride above the top,
            // so a row partly scrolled off the top still draws, and the scissor clips it.
            if (cy2 < viewTop - rowStride || cy2 > viewBottom) continue;
            Draw.clippedPanel(g, x, cy2, pw - 28, 22, 3, 0.6f);
            text(g, clipText(s.getString("name"), 92), x + 6, cy2 + 4, 0xE6ECF5);
            // Footprint is rounded up to whole blocks with a floor of 1, so 0.6 shows as 1 and 1.4
            // as 2. The "+" marks it as a minimum home size.
            int side = Math.max(1, (int) Math.ceil(s.getFloat("width")));
            int side2 = Math.max(1, (int) Math.ceil(s.getFloat("height")));
            String summary = typeName(s.getString("type"))
                + " \u00b7 "
                + ep(s.getDouble("ep"))
                + " EP \u00b7 home "
                + side
                + "x"
                + side2
                + "+";
            small(g, summary, x + 6, cy2 + 14, Draw.argb(190, 0x9FE0FF));
            if (!s.getBoolean("named")) {
                // The tag's x is the summary's font width scaled by 0.75, plus a 5px gap.
                unnamedTag(g, x + 6 + (int) (font.width(summary) * 0.75f) + 5, cy2 + 12, s.getString("id"));
            }
            // Priority is follower, then away, then resting (frozen), then home. The colour choice
            // just below must keep the same order, or label and colour disagree.
            String state = s.getBoolean("follower")
                ? "Following"
                : s.getBoolean("away") ? "Away" : s.getBoolean("frozen") ? "Resting" : "Home";
            int stateCol = s.getBoolean("follower")
                ? 0x9FE0FF
                : s.getBoolean("away") ? 0xFFCE6E : s.getBoolean("frozen") ? 0x8C9BB4 : 0x7CF2A8;
            small(
                g,
                state
                    + (s.getBoolean("home") ? s.getBoolean("pinned") ? " \u00b7 chosen home" : "" : " \u00b7 no bed"),
                x + 102,
                cy2 + 5,
                Draw.argb(220, stateCol));
            if (!canCommand) small(g, s.getString("owner"), x + 210, cy2 + 5, Draw.argb(170, 0x8C9BB4));
            String idC = s.getString("id");
            String nmC = s.getString("name");
            // Row buttons are laid out right to left from the panel edge. Each step subtracts the
            // button width, then a 4px gap, so skipped buttons leave no hole.
            int bx = x + pw - 28 - 4;
            bx -= 16;
            button(g, "i", bx, cy2 + 4, 14, 14, true, () -> infoId = idC, 0x5CC8FF);
            bx -= 4;
            if (canCommand && (s.getBoolean("mine") || lead())) {
                bx -= 34;
                button(g, "Free", bx, cy2 + 4, 34, 14, true, () -> ask("Release " + nmC + " from the nation? It stays your subordinate.", () -> ClientSetup.send("release", idC, "")));
                bx -= 4;
            }
            // Stay is offered anywhere; Follow only at a Lectern.
            if (s.getBoolean("follower") && (s.getBoolean("mine") || lead())) {
                bx -= 40;
                button(g, "Stay", bx, cy2 + 4, 40, 14, true, () -> ClientSetup.send("stay", idC, ""));
            } else if (canCommand && s.getBoolean("mine")) {
                bx -= 44;
                button(g, "Follow", bx, cy2 + 4, 44, 14, true, () -> ClientSetup.send("follow", idC, ""));
            }
            if (canCommand && (s.getBoolean("mine") || lead())) {
                bx -= 42;
                button(g, "Home", bx, cy2 + 4, 38, 14, true, () -> {
                    pickFor = idC;
                    pickName = nmC;
                    citizenView = "pick";
                    scroll[Tab.CITIZENS.ordinal()] = 0;
                });
            }
        }
        g.disableScissor();
    }

    /**
     * Tiers 1 to 4 have names. Any other value falls back to "Tier n".
     */
    static String tierName(int t) {
        return switch (t) {
            case 1 -> "Common";
            case 2 -> "Uncommon";
            case 3 -> "Rare";
            case 4 -> "Legendary";
            default -> "Tier " + t;
        };
    }

    /**
     * Colours follow the same tiers as tierName. Unknown tiers get the muted grey.
     */
    static int tierColor(int t) {
        return switch (t) {
            case 1 -> 0xE6ECF5;
            case 2 -> 0x7CF2A8;
            case 3 -> 0x5CC8FF;
            case 4 -> 0xFFCE6E;
            default -> 0x8C9BB4;
        };
    }

    private void refugeesView(GuiGraphics g, int x, int y, int viewTop, int viewBottom, boolean canCommand) {
        ListTag refugees = data.getList("refugees", 10);
        if (refugees.isEmpty()) {
            paraSmall(g,
                data.getInt("freeBeds") > 0
                    ? "No one is waiting. Now and then, creatures looking for a new home come to your core while you have free beds and someone from your nation is online."
                    : "No one is waiting. Refugees only come while you have free beds in valid homes, so build more homes to take some in.",
                x, y, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }

        int stride = 20;
        long now = System.currentTimeMillis();
        // The hours value is an int, and multiplying by a long literal keeps the product in long.
        // For example, 48h gives 172,800,000 ms.
        long leaveAfter = data.getInt("waitHours") * 3600000L;
        int max = Math.max(0, refugees.size() * stride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        for (int i = 0; i < refugees.size(); i++) {
            CompoundTag r = refugees.getCompound(i);
            int ry = viewTop + i * stride - off;
            if (ry < viewTop - stride || ry > viewBottom) continue;
            int tier = r.getInt("tier");
            Draw.clippedPanel(g, x, ry, pw - 28, 18, 3, 0.6f);
            // Only tier 3 and above get an outline in their tier colour.
            if (tier >= 3) Draw.outline(g, x, ry, pw - 28, 18, 3, Draw.argb(144, tierColor(tier)));
            text(g, clipText(r.getString("name"), 100), x + 6, ry + 5, 0xE6ECF5);
            small(g, typeName(r.getString("type")), x + 112, ry + 2, Draw.argb(210, 0x9FE0FF));
            // Time left is clamped at zero, so a refugee past its wait shows "0h 0m" rather than a
            // negative value.
            long leavesIn = Math.max(0, r.getLong("arrivedAt") + leaveAfter - now);
            small(
                g,
                tierName(tier) + " \u00b7 leaves in " + leavesIn / 3600000 + "h " + leavesIn / 60000 % 60
                    + "m",
                x + 112,
                ry + 10,
                Draw.argb(200, tierColor(tier)));
            String idR = r.getString("id");
            String nmR = r.getString("name");
            if (canCommand) {
                // Send away also needs manage(). Accept only needs a lectern.
                if (manage())
                    button(g, "Send away", x + pw - 28 - 64, ry + 2, 60, 14, true, () -> ask("Send " + nmR + " away? It won't come back.", () -> ClientSetup.send("sendaway", idR, "")), 0xFF6B6B);
                button(g, "Accept", x + pw - 28 - 112, ry + 2, 44, 14, true, () -> ClientSetup.send("accept", idR, ""), 0x7CF2A8);
            }
        }
        g.disableScissor();
        // The hint sits just below the list, inside the 22px left under viewBottom.
        if (!canCommand)
            small(g, "Answer refugees at a Command Lectern. They wait by your core.", x, viewBottom + 4, Draw.argb(200, 0xFFCE6E));
    }

    private void admin(GuiGraphics g, long t) {
        int x = px + 14;
        int y = py + 12;

        heading(g, "Admin", x, y, 0xFF6B6B);
        button(g, "Nations", x + 50, y - 2, 50, 14, !adminView.equals("nations"), () -> {
            adminView = "nations";
            scroll[Tab.ADMIN.ordinal()] = 0;
        });
        button(g, "Players", x + 104, y - 2, 50, 14, !adminView.equals("players"), () -> {
            adminView = "players";
            scroll[Tab.ADMIN.ordinal()] = 0;
        });
        if (adminView.equals("players")) {
            adminPlayers(g, t);
            return;
        }
        boolean on = data.getBoolean("bypass");
        // Label and colour reflect the last snapshot. The toggle itself is sent with no state, so
        // the display lags until new data arrives.
        button(g, on ? "Bypass: on" : "Bypass: off", px + pw - 14 - 84, y - 2, 84, 14, true, () -> ClientSetup.send("admin_bypass", "", ""), on ? 0x7CF2A8 : 0x8C9BB4);
        boolean vis = data.getBoolean("visitorMode");
        button(
            g,
            vis ? "Visitor mode: on" : "Visitor mode: off",
            px + pw - 14 - 84 - 104,
            y - 2,
            100,
            14,
            true,
            () -> ClientSetup.send("admin_visitor", "", ""),
            vis ? 0xFFCE6E : 0x8C9BB4);
        y += 20;

        ListTag list = data.getList("adminNations", 10);
        if (list.isEmpty()) {
            small(g, "There are no nations yet.", x, y, Draw.argb(190, 0x8C9BB4));
            return;
        }
        // floorMod wraps the index into range in both directions, so the unbounded -- and ++ below
        // stay valid: with 5 nations, -1 becomes 4 and 5 becomes 0. It also pulls a stale index
        // back into range when the list shrinks.
        adminNation = Math.floorMod(adminNation, list.size());
        CompoundTag n = list.getCompound(adminNation);
        String id = n.getString("id");

        button(g, "<", x, y, 16, 16, list.size() > 1, () -> adminNation--);
        g.fill(x + 22, y + 4, x + 24, y + 12, Draw.argb(255, n.getInt("color")));
        text(g, n.getString("name"), x + 28, y + 4, 0xE6ECF5);
        button(g, ">", x + 34 + font.width(n.getString("name")), y, 16, 16, list.size() > 1, () -> adminNation++);
        small(
            g,
            adminNation + 1
                + "/"
                + list.size()
                + " \u00b7 "
                + n.getInt("members")
                + " members \u00b7 "
                + n.getInt("citizens")
                + " citizens",
            x + 56 + font.width(n.getString("name")),
            y + 5,
            Draw.argb(190, 0x8C9BB4));
        button(g, "Go to core", px + pw - 14 - 70, y, 70, 16, true, () -> ClientSetup.send("admin_tp", id, ""));
        y += 24;

        text(g, "Level", x, y + 3, 0xE6ECF5);
        // Level steps are enabled only within 0 to levels - 1. Bounds come from the snapshot, not
        // from the server's reply.
        button(g, "-", x + 70, y, 16, 14, n.getInt("level") > 0, () -> ClientSetup.send("admin_level", id, "-1"));
        small(g, n.getString("levelName"), x + 92, y + 4, Draw.argb(230, 0xFFCE6E));
        button(
            g,
            "+",
            x + 170,
            y,
            16,
            14,
            n.getInt("level") < n.getInt("levels") - 1,
            () -> ClientSetup.send("admin_level", id, "1"));
        y += 18;

        text(g, "Tag", x, y + 3, 0xE6ECF5);
        boolean hasTagToClear = !n.getString("tag").isEmpty();
        small(g, hasTagToClear ? "[" + n.getString("tag") + "]" : "none", x + 70, y + 4, Draw.argb(230, 0xFFCE6E));
        String clearName = n.getString("name");
        String clearTag = n.getString("tag");
        // Disabled when the nation has no tag. Confirmation goes through ask() before the clear is
        // sent.
        button(g, "Remove and block", x + 170, y, 100, 14, hasTagToClear, () -> ask(
            "Remove [" + clearTag + "] from " + clearName + " and block it from future use? "
                + "The nation goes back to no tag until it picks a new one.",
            () -> ClientSetup.send("admin_tag_clear", id, "")), 0xFF6B6B);
        y += 18;

        text(g, "Treasury", x, y + 3, 0xE6ECF5);
        small(g, n.getString("treasury"), x + 70, y + 4, Draw.argb(230, 0xFFCE6E));
        int bx = x + 170;
        // Amounts are sent as strings. By these labels 1s is 100 and 1g is 10000. "0" is the empty
        // action, tinted red.
        for (String[] m : new String[][] {
            {"+1s", "100"},
            {"+1g", "10000"},
            {"+10g", "100000"},
            {"-1g", "-10000"},
            {"Empty", "0"}
        }) {
            int w = font.width(m[0]) + 10;
            String amt = m[1];
            button(g, m[0], bx, y, w, 14, true, () -> ClientSetup.send("admin_money", id, amt), m[1].equals("0") ? 0xFF6B6B : 0xFFCE6E);
            bx += w + 3;
        }
        y += 18;

        text(g, "Quick", x, y + 3, 0xE6ECF5);
        int qx = x + 70;
        for (String[] q : new String[][] {
            {"Return expeditions (" + n.getInt("expeditions") + ")", "admin_expeditions"},
            {"Bring refugees", "admin_refugees"},
            {"End resting (" + n.getInt("resting") + ")", "admin_heal"}
        }) {
            int w = font.width(q[0]) + 10;
            String act = q[1];
            button(g, q[0], qx, y, w, 14, true, () -> ClientSetup.send(act, id, ""));
            qx += w + 3;
        }
        y += 18;

        text(g, "Neighbours", x, y + 3, 0xE6ECF5);
        int nbx = x + 70;
        for (String[] q : new String[][] {
            {"Spawn neighbour", "admin_npc_spawn", ""},
            {"Spawn warlike", "admin_npc_spawn", "warlike"},
            {"Rebuild buildings", "admin_npc_rebuild", ""},
            {"Remove all", "admin_npc_remove", ""},
            {"List", "admin_npc_list", ""}
        }) {
            int w = font.width(q[0]) + 10;
            String act = q[1];
            String extra = q[2];
            // These actions send the extra value in place of the nation id, so they are not tied
            // to the selected nation.
            button(g, q[0], nbx, y, w, 14, true, () -> ClientSetup.send(act, extra, ""));
            nbx += w + 3;
        }
        y += 18;

        text(g, "Workstations and guard posts", x, y, 0xFFCE6E);
        y += 13;
        ListTag stations = n.getList("stations", 10);
        int viewTop = y;
        int viewBottom = py + ph - 10;
        int stride = 16;
        int max = Math.max(0, stations.size() * stride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        // Drawn inside the scissor region, so it clips like the rows.
        if (stations.isEmpty()) small(g, "None yet.", x, viewTop + 2, Draw.argb(180, 0x8C9BB4));
        for (int i = 0; i < stations.size(); i++) {
            CompoundTag s = stations.getCompound(i);
            int rowY = viewTop + i * stride - off;
            if (rowY < viewTop - stride || rowY > viewBottom) continue;
            Draw.clippedPanel(g, x, rowY, pw - 28, 14, 3, 0.6f);
            BlockPos p = BlockPos.of(s.getLong("pos"));
            small(
                g,
                s.getString("name")
                    + (s.getBoolean("custom") ? " (own build)" : "")
                    + (s.getBoolean("built") ? "" : " \u00b7 not built"),
                x + 5,
                rowY + 4,
                Draw.argb(240, 0xE6ECF5));
            small(
                g,
                "Lv " + s.getInt("level") + "/" + s.getInt("max") + " \u00b7 " + p.getX() + ", "
                    + p.getY()
                    + ", "
                    + p.getZ(),
                x + 150,
                rowY + 4,
                Draw.argb(200, 0x9FE0FF));
            // The position travels as BlockPos's packed long in decimal, the same value unpacked
            // above.
            String posStr = Long.toString(s.getLong("pos"));
            // Buttons only draw when the whole 14px row fits in the viewport, so a clipped row
            // shows no clickable controls at its hidden edge.
            boolean inView = rowY >= viewTop && rowY + 14 <= viewBottom;
            int rx = px + pw - 14 - 4;
            rx -= 34;
            if (inView) button(g, "Go", rx, rowY + 1, 30, 12, true, () -> ClientSetup.send("admin_tp", id, posStr));
            // Guard posts get no Work now. It is greyed out until the station is built.
            if (!s.getBoolean("post")) {
                rx -= 50;
                if (inView)
                    button(
                        g,
                        "Work now",
                        rx,
                        rowY + 1,
                        46,
                        12,
                        s.getBoolean("built"),
                        () -> ClientSetup.send("admin_work", id, posStr));
            }
            // Upgrade needs a built station below its max level. Downgrade only needs level above
            // 1.
            rx -= 20;
            if (inView)
                button(
                    g,
                    "+",
                    rx,
                    rowY + 1,
                    16,
                    12,
                    s.getBoolean("built") && s.getInt("level") < s.getInt("max"),
                    () -> ClientSetup.send("admin_station_up", id, posStr),
                    0x7CF2A8);
            rx -= 20;
            if (inView)
                button(
                    g,
                    "-",
                    rx,
                    rowY + 1,
                    16,
                    12,
                    s.getInt("level") > 1,
                    () -> ClientSetup.send("admin_station_down", id, posStr),
                    0xFF6B6B);
        }
        g.disableScissor();
    }
}
