package com.evsalia.tensuranations.client;
import com.evsalia.tensuranations.server.PactService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class NationScreen extends Screen {

    public static CompoundTag data = new CompoundTag();

    private int px, py, pw, ph;
    private final List<Hit> hits = new ArrayList<>();
    private EditBox adminCmdBox;
    private EditBox adminTitleBox;
    private int adminNation;
    private String adminSel;                               // player selected in admin view

    private int pB1, pB2, pCu;                             // pact: blessing/blessing/curse indices into PactService
    private int pTier = 1;                                 // pact tier index
    private static final String[] PACT_TIERS = {"Humble", "Fair", "Grand", "Legendary"};

    private void adminPlayers(GuiGraphics g, long now) {
        int top = py + 44, bottom = py + ph - 10;
        // The hover flags are reset every frame and set again only when the cursor is over each
        // area.
        hoverList = hoverDetail = false;
        ListTag players = data.getList("adminPlayers", 10);
        int l = px + 12, rowW = 130, rowH = 18;

        List<CompoundTag> sorted = new ArrayList<>();
        for (var t : players) sorted.add((CompoundTag) t);
        // Online players sort first, then by name ignoring case. This order is also the row order
        // used for drawing and hit testing.
        sorted.sort((a, b) -> a.getBoolean("online") != b.getBoolean("online")
                ? (a.getBoolean("online") ? -1 : 1)
                : a.getString("name").compareToIgnoreCase(b.getString("name")));
        // The scroll limit is how far the list overflows its area. For example, 10 players × 18 =
        // 180 px shown in 150 px gives a limit of 30. If the list fits, the limit is 0.
        int maxList = Math.max(0, sorted.size() * rowH - (bottom - top));
        adminListScroll = Math.max(0, Math.min(adminListScroll, maxList));
        Draw.clippedPanel(g, l - 2, top - 2, rowW + 4, bottom - top + 4, 3, 0.50f);
        small(g, sorted.size() + " players · " + sorted.stream().filter(p -> p.getBoolean("online")).count() + " online", l, top - 12, Draw.argb(190, 0x8C9BB4));

        scissor(g, l - 2, top, l + rowW + 2, bottom);
        for (int i = 0; i < sorted.size(); i++) {
            CompoundTag p = sorted.get(i);
            int y = top + i * rowH - adminListScroll;
            if (y < top - rowH || y > bottom) continue;
            String id = p.getString("id");
            if (id.equals(adminSel)) g.fill(l, y, l + rowW, y + rowH - 1, Draw.argb(80, 0xFFCE6E));
            else if (over(l, y, rowW, rowH - 1)) g.fill(l, y, l + rowW, y + rowH - 1, Draw.argb(37, 0x5CC8FF));
            int dot = p.getBoolean("online") ? 0x7CF2A8 : 0x8C9BB4;
            g.fill(l + 3, y + 4, l + 6, y + 7, Draw.argb(p.getBoolean("online") ? 255 : 160, dot));
            small(g, clipText(p.getString("name"), (int) ((rowW - 14) / 0.75f)), l + 9, y + 3, Draw.argb(240, 0xE6ECF5));
            String sub = p.contains("nation") ? clipText(p.getString("nation") + " · " + p.getString("rank").toLowerCase().replace('_', '-'), (int) ((rowW - 14) / 0.75f)) : "no nation";
            int col = p.contains("nation") ? p.getInt("color") : 0x8C9BB4;
            small(g, sub, l + 9, y + 10, Draw.argb(190, col));
            // Rows that are partly clipped are still drawn but get no hit area. Only fully visible
            // rows can be clicked.
            if (y < top || y + rowH > bottom) continue;
            hit(l, y, rowW, rowH - 1, () -> { adminSel = id; ClientSetup.send("admin_p_select", id, ""); });
        }
        g.disableScissor();
        if (over(l, top, rowW, bottom - top)) hoverList = true;

        // hitStart marks where this panel's hit areas begin, so dropHitsOutside later removes only
        // detail-panel hits that fall outside the visible area.
        int dx = l + rowW + 14, dw = (px + pw - 14) - dx, y0 = top - 2 - adminDetScroll, hitStart = hits.size();
        if (over(dx, top - 2, dw, bottom - (top - 2))) hoverDetail = true;
        // This clamp uses adminDetH from the previous frame, because the detail height is only
        // known after everything below has been laid out.
        adminDetScroll = Math.max(0, Math.min(adminDetScroll, Math.max(0, adminDetH - ((bottom - (top - 2))))));

        CompoundTag det = data.getCompound("adminDetail");
        // Details are drawn only once the server's adminDetail matches the selected id. Until then
        // the panel shows a placeholder.
        if (adminSel == null || !adminSel.equals(det.getString("id"))) {
            small(g, adminSel == null ? "Pick a player on the left." : "Loading...", dx, y0 + 14, Draw.argb(190, 0x8C9BB4));
            return;
        }
        scissor(g, dx - 2, top - 2, px + pw - 8, bottom);
        int y = y0;
        // sel is captured here so every callback acts on the player selected when the frame was
        // drawn.
        String sel = adminSel;
        boolean online = det.getBoolean("online");
        heading(g, det.getString("name"), dx, y, 0xE6ECF5);
        // The ternary binds before the concatenation, so "last seen" is only ever added to
        // "offline".
        small(g, online ? "online" : "offline" + (det.contains("lastSeen")
                        ? " · last seen " + new SimpleDateFormat("MMM d HH:mm").format(new Date(det.getLong("lastSeen"))) : ""),
                dx + (int) (font.width(det.getString("name")) * 1.25f) + 10, y + 4, Draw.argb(220, online ? 0x7CF2A8 : 0x8C9BB4));
        y += 16;
        if (online) {
            small(g, Math.round(det.getFloat("health")) + "/" + Math.round(det.getFloat("maxHealth")) + " HP · food " + det.getInt("food")
                    + " · " + det.getString("gamemode") + " · XP " + det.getInt("xp") + " · " + det.getString("dim").replace("minecraft:", "")
                    + " " + det.getString("pos"), dx, y, Draw.argb(220, 0x9FE0FF));
            y += 9;
            if (det.contains("ep")) {
                small(g, ep(det.getDouble("ep")) + " EP · " + ep(det.getDouble("magicule")) + " magicules · " + ep(det.getDouble("aura")) + " aura"
                        + (det.getBoolean("demonLord") ? " · True Demon Lord" : "") + (det.getBoolean("hero") ? " · True Hero" : ""), dx, y, Draw.argb(220, 0xD8A8FF));
                y += 9;
            }
            int bx = dx;
            for (String[] ab : new String[][]{{"Go to", "admin_p_tp"}, {"Bring here", "admin_p_bring"}, {"Heal & feed", "admin_p_heal"}, {"Gamemode", "admin_p_gamemode"}}) {
                int w = font.width(ab[0]) + 10;
                String act = ab[1];
                button(g, ab[0], bx, y + 2, w, 14, true, () -> ClientSetup.send(act, sel, ""));
                bx += w + 3;
            }
            y += 20;
        }

        // ---- nation and rank
        text(g, "Nation", dx, y + 3, 0xFFCE6E);
        if (det.contains("nation")) {
            small(g, det.getString("nation") + " · " + det.getString("rank").toLowerCase().replace('_', '-'), dx + 44, y + 4, Draw.argb(230, 0xE6ECF5));
            y += 15;
            int bx = dx;
            for (String rk : new String[]{"CITIZEN", "WARLORD", "STEWARD", "GENERAL", "CO_RULER", "RULER"}) {
                String lbl = rk.equals("CO_RULER") ? "Co-Ruler"
                        : Character.toUpperCase(rk.charAt(0)) + rk.substring(1).toLowerCase();
                int w = font.width(lbl) + 8;
                // Wraps to a new row when a button would overflow. The bx > dx check stops a wrap
                // from leaving an empty row when the button is at the start of a row.
                if (bx + w > dx + dw && bx > dx) { bx = dx; y += 16; }
                boolean cur = rk.equals(det.getString("rank"));
                String r = rk;
                button(g, lbl, bx, y, w, 13, !cur, () -> ClientSetup.send("admin_p_rank", sel, r));
                bx += w + 3;
            }
            String pname = det.getString("name");
            // bx is set to dx - 6 because the Remove button is drawn at bx + 6.
            if (bx + 54 > dx + dw) { bx = dx - 6; y += 16; }
            button(g, "Remove", bx + 6, y, 48, 13, true, () -> ask("Remove " + pname + " from their nation? If they're the last member, the nation is disbanded.",
                    () -> ClientSetup.send("admin_p_remove", sel, "")), 0xFF6B6B);
            y += 18;
        } else {
            ListTag nations = data.getList("adminNations", 10);
            if (nations.isEmpty()) y += 18;
            else {
                // floorMod keeps adminNation in range even if it is negative or the list has
                // shrunk. For example, -1 with 5 nations selects index 4.
                CompoundTag n = nations.getCompound(Math.floorMod(adminNation, nations.size()));
                String nid = n.getString("id");
                small(g, "none", dx + 44, y + 4, Draw.argb(200, 0x8C9BB4));
                button(g, "Add to " + clipText(n.getString("name"), 90), dx + 70, y, font.width("Add to " + clipText(n.getString("name"), 90)) + 10, 13, true, () -> ClientSetup.send("admin_p_join", sel, nid));
                small(g, "(pick the nation in the Nations view)", dx + 82 + font.width("Add to " + clipText(n.getString("name"), 90)), y + 4, Draw.argb(170, 0x8C9BB4));
                y += 18;
            }
        }

        text(g, "Donor", dx, y + 3, 0xFFCE6E);
        String cur = det.getString("donor");
        int dbx = dx + 50;
        for (String[] d : new String[][]{{"None", "none"}, {"Goblin", "goblin"}, {"Hobgoblin", "hobgoblin"}, {"Goblin Lord", "goblin_lord"}}) {
            int w = font.width(d[0]) + 10;
            // An empty donor string counts as "none".
            boolean curD = cur.equals(d[1]) || (cur.isEmpty() && d[1].equals("none"));
            // The current choice is 8 px wider to make room for the "> " prefix, so the wrap check
            // includes that width.
            if (dbx + w + (curD ? 8 : 0) > dx + dw && dbx > dx) { dbx = dx; y += 16; }
            String v = d[1];
            button(g, (curD ? "> " : "") + d[0], dbx, y, w + (curD ? 8 : 0), 13, !curD, () -> ClientSetup.send("admin_p_donor", sel, v));
            dbx += w + (curD ? 8 : 0) + 3;
        }
        y += 16;
        small(g, "Takes effect right away.", dx, y, Draw.argb(170, 0x8C9BB4));
        y += 12;

        // ---- titles
        text(g, "Titles", dx, y + 3, 0xFFCE6E);
        small(g, clipText("Click a title to show it; x removes it.", (int) ((dw - 50) / 0.75f)), dx + 50, y + 4, Draw.argb(170, 0x8C9BB4));
        y += 15;
        String cur2 = det.getString("titleChoice");
        int tbx = dx;
        ListTag custom = det.getList("customTitles", 8);
        for (var t : custom) {
            String raw = t.getAsString();
            // Drops the first two characters when a title starts with '&', for example "&6King" is
            // shown as "King". The raw string is still what gets sent.
            String clean = raw.length() >= 2 && raw.charAt(0) == '&' ? raw.substring(2) : raw;
            int w = font.width(clean) + 10;
            // Reserves 20 px for the x button (13 px wide) and its spacing.
            if (tbx + w + 20 > dx + dw) { tbx = dx; y += 16; }
            boolean curT = cur2.equals("custom:" + raw);
            String shown = clean, r = raw;
            button(g, (curT ? "> " : "") + shown, tbx, y, w + (curT ? 8 : 0), 13, !curT,
                    () -> ClientSetup.send("admin_p_title_show", sel, "custom:" + r));
            tbx += w + (curT ? 8 : 0) + 2;
            button(g, "x", tbx, y, 13, 13, true, () -> ClientSetup.send("admin_p_title_remove", sel, r), 0xFF6B6B);
            tbx += 17;
        }
        if (custom.isEmpty()) small(g, "No custom titles.", dx, y + 3, Draw.argb(170, 0x8C9BB4));
        y += 17;
        place(adminTitleBox, dx + 4, y + 3, Math.min(120, dw - 70));
        button(g, "Give title", dx + Math.min(120, dw - 70) + 12, y, 56, 14, true,
                () -> { ClientSetup.send("admin_p_title_add", sel, adminTitleBox.getValue()); adminTitleBox.setValue(""); });
        y += 17;
        button(g, "Back to automatic", dx, y, 100, 14, true, () -> ClientSetup.send("admin_p_title_show", sel, "auto"));
        small(g, clipText("&6 gold, &b aqua, &d pink...", (int) ((dw - 106) / 0.75f)), dx + 106, y + 4, Draw.argb(160, 0x8C9BB4));
        y += 20;

        // ---- tensura
        text(g, "Tensura", dx, y + 3, 0xFFCE6E);
        if (!online) small(g, "they need to be online for these", dx + 50, y + 4, Draw.argb(180, 0x8C9BB4));
        button(g, "Open editor: stats, skills, race, titles", dx + 50, y,
                font.width("Open editor: stats, skills, race, titles") + 12, 14, online,
                () -> ClientSetup.send("admin_p_editor", sel, ""), 0x7CF2A8);
        y += 18;
        small(g, "Reset", dx, y + 4, Draw.argb(220, 0xE6ECF5));
        int rbx = dx + 28;
        for (String[] r : new String[][]{{"Everything", "everything"}, {"Race", "race"}, {"Skills", "skill"}, {"Stats", "statistic"}, {"Awakening", "awakening"}}) {
            int w = font.width(r[0]) + 8;
            String kind = r[1], lbl = r[0], pname2 = det.getString("name");
            button(g, r[0], rbx, y, w, 13, online, () -> ask("Reset " + lbl.toLowerCase() + " for " + pname2 + "? This can't be undone.",
                    () -> ClientSetup.send("admin_p_tensura", sel, "reset " + kind)), 0xFF6B6B);
            rbx += w + 3;
        }
        y += 17;

        // ---- pact
        java.util.List<String> blessings = PactService.blessingIds(), curses = PactService.curseList();
        // The click handlers change these indices without bounds, so they are wrapped here each
        // frame. The blessing and curse lists must not be empty, because floorMod by zero throws.
        pB1 = Math.floorMod(pB1, blessings.size());
        pB2 = Math.floorMod(pB2, blessings.size());
        pCu = Math.floorMod(pCu, curses.size());
        text(g, "Pact", dx, y + 3, 0xFFCE6E);
        small(g, clipText(det.getString("pact"), (int) ((dw - 50) / 0.75f)), dx + 50, y + 4, Draw.argb(200, 0x9FE0FF));
        y += 15;
        int pbx = dx;
        String[] labels = {"Blessing: " + blessings.get(pB1), "Blessing: " + blessings.get(pB2), "Curse: " + curses.get(pCu), "Tier: " + PACT_TIERS[pTier]};
        for (int i = 0; i < 4; i++) {
            int w = font.width(labels[i]) + 10;
            if (pbx + w > dx + dw && pbx > dx) { pbx = dx; y += 16; }
            int idx = i;
            button(g, labels[i], pbx, y, w, 13, true, () -> {
                // A shift-click steps the selection backward and a plain click steps it forward.
                int d = hasShiftDown() ? -1 : 1;
                switch (idx) {
                    case 0 -> pB1 += d;
                    case 1 -> pB2 += d;
                    case 2 -> pCu += d;
                    // The tier wraps at once with modulus 4, which matches the length of
                    // PACT_TIERS.
                    default -> pTier = Math.floorMod(pTier + d, 4);
                }
            });
            pbx += w + 3;
        }
        y += 16;
        button(g, "Give pact", dx, y, 60, 13, online, () -> ClientSetup.send("admin_p_pact", sel,
                "give|" + blessings.get(pB1) + "|" + blessings.get(pB2) + "|" + curses.get(pCu) + "|" + pTier), 0x7CF2A8);
        button(g, "Clear pact", dx + 64, y, 60, 13, online, () -> ClientSetup.send("admin_p_pact", sel, "clear"), 0xFF6B6B);
        small(g, clipText("Click to change; shift-click goes back.", (int) ((dw - 130) / 0.75f)), dx + 130, y + 3, Draw.argb(160, 0x8C9BB4));
        y += 18;

        // ---- run command as player
        text(g, "Command", dx, y + 3, 0xFFCE6E);
        place(adminCmdBox, dx + 56, y + 3, Math.max(80, dw - 110));
        // The Run button is placed from the box's actual width, which place may have set to at
        // least 80.
        button(g, "Run", dx + 62 + adminCmdBox.getWidth(), y, 34, 14, true,
                () -> ClientSetup.send("admin_p_cmd", sel, adminCmdBox.getValue()));
        y += 16;
        small(g, clipText("{player} becomes their name. Runs as you; the result shows in chat.", (int) (dw / 0.75f)), dx, y, Draw.argb(170, 0x8C9BB4));
        y += 12;

        g.disableScissor();
        // Stores the unscrolled content height (undoing y0's scroll offset) for the next frame's
        // clamp.
        adminDetH = y + adminDetScroll - (top - 2);
        dropHitsOutside(hitStart, top - 2, bottom);
        // Edit boxes that are scrolled even partly out of the panel are removed from this frame's
        // shown set. This check assumes a box height of 16.
        for (var box : new EditBox[]{adminTitleBox, adminCmdBox})
            if (box.getY() < top - 2 || box.getY() + 16 > bottom) shownBoxes.remove(box);
    }

    /** The edit boxes placed this frame. */
    private final java.util.List<EditBox> shownBoxes = new ArrayList<>();
    private int adminListScroll, adminDetScroll, adminDetH;
    private boolean hoverList;
    private boolean hoverDetail;
}
