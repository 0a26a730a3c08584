package com.evsalia.tensuranations.client;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NationScreen extends Screen {
    public static CompoundTag data = new CompoundTag();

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

    // panel layout, read by every draw helper
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * One scroll offset per tab, indexed by Tab ordinal, so adding or reordering tabs changes
     * which slot each tab uses.
     */
    private final float[] scroll = new float[Tab.values().length];
    private String infoId;
    /**
     * Packed BlockPos of the station whose Add was pressed; 0 means the job picker is closed.
     */
    private long jobAddFor;
    /**
     * Non-null while the offering picker is open for this id.
     */
    private String reviveFor;
    private String reviveName;

    private void jobs(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        if (!has()) {
            notInNation(g, x, y);
            return;
        }
        heading(g, "Jobs", x, y, 0xFFCE6E);
        boolean at = data.getBoolean("atLectern");
        if (!at) {
            lock(g, x + 50, y + 3, 1F);
            small(g, "Change jobs at a Command Lectern", x + 61, y + 4, Draw.argb(200, 0xFFCE6E));
        }
        y += 18;

        ListTag stations = data.getList("stations", Tag.TAG_COMPOUND);
        ListTag roster = data.getList("roster", Tag.TAG_COMPOUND);
        int top = y, bottom = py + ph - 10;

        // The picker only opens at a lectern; leaving the lectern drops any pending Add.
        if (jobAddFor != 0 && at) {
            jobPicker(g, x, top, bottom, stations, roster);
            return;
        }
        jobAddFor = 0;

        if (stations.isEmpty()) {
            paraSmall(g, "No workstations yet. Place a Mine Core or Farm Core in your land and build it, or place a Guard Post, then give citizens jobs here.", x, top, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }

        LinkedHashMap<String, List<CompoundTag>> byJob = new LinkedHashMap<>();
        // Pre-seeding fixes the group order to miner, farmer, guard. Any other job is appended
        // after them in station order.
        for (String j : new String[]{"miner", "farmer", "guard"}) byJob.put(j, new ArrayList<>());
        for (Tag t : stations) {
            CompoundTag s = (CompoundTag) t;
            byJob.computeIfAbsent(s.getString("job"), k -> new ArrayList<>()).add(s);
        }

        // rows: a group header plus one row per station, with an attached worker line when it has one
        int total = 0;
        for (var e : byJob.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            total += 16;
            // This must match the drawing below: 16 per header, 20 per station row, 14 per worker
            // line, and 6 after each group. A station always gets at least one line, either a
            // worker or "No one works here yet." Example: one group with stations using 3 and 0
            // gives 16 + (20+42) + (20+14) + 6 = 118.
            for (CompoundTag s : e.getValue()) total += 20 + Math.max(1, s.getInt("used")) * 14;
            total += 6;
        }
        int budget = bottom - top;
        int sc = scrollFor(Math.max(0, total - budget));
        // Rows scrolled past top or bottom are clipped here. The scissor must be disabled before
        // returning.
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int yy = top - sc;

        for (var e : byJob.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            // The group title comes from the first station's jobName with an "s" appended.
            String job = e.getValue().get(0).getString("jobName");
            int staffed = 0, spots = 0;
            for (CompoundTag s : e.getValue()) {
                staffed += s.getInt("used");
                spots += s.getInt("slots");
            }
            Draw.star(g, x + 3, yy + 5, 2f, 0xFFCE6E, 1f);
            text(g, job + "s", x + 10, yy + 1, 0xFFCE6E);
            small(g, staffed + " working · " + spots + " spots", x + 14 + font.width(job + "s"), yy + 2, Draw.argb(200, 0x8C9BB4));
            yy += 16;

            for (CompoundTag s : e.getValue()) {
                // The packed position identifies the station and is compared against each
                // citizen's workAt.
                long pos = s.getLong("pos");
                BlockPos bp = BlockPos.of(pos);
                Draw.clippedPanel(g, x, yy, pw - 28, 18, 3, 0.7f);
                text(g, s.getString("name"), x + 6, yy + 5, 0xE6ECF5);
                small(g, "Lv " + Math.max(1, s.getInt("level")) + " · " + bp.getX() + ", " + bp.getZ()
                        + " · " + s.getInt("used") + "/" + s.getInt("slots")
                        + (s.getBoolean("built") ? "" : " · not built yet"), x + 12 + font.width(s.getString("name")), yy + 6, Draw.argb(200, 0x9FE0FF));

                // guard posts can be upgraded here below their max level
                if (s.getString("job").equals("guard") && at && manage() && s.getInt("level") < s.getInt("maxLevel")) {
                    String pstr = Long.toString(pos);
                    button(g, "Upgrade", x + pw - 28 - 44 - 56, yy + 2, 52, 14, true,
                            () -> ask("Upgrade this guard post to level " + (s.getInt("level") + 1) + "? It costs treasury coins (see the config) and holds more guards.",
                                    () -> ClientSetup.send("post_upgrade", pstr, "")));
                }

                // Add is enabled only for a built station with a free slot.
                boolean canAdd = s.getBoolean("built") && s.getInt("used") < s.getInt("slots");
                if (at) button(g, "Add", x + pw - 28 - 44, yy + 2, 40, 14, canAdd, () -> {
                    jobAddFor = pos;
                    // The picker shares the Jobs scroll slot, so it starts at the top.
                    scroll[Tab.JOBS.ordinal()] = 0;
                }, 0x7CF2A8);
                yy += 20;

                int shown = 0;
                for (Tag w : roster) {
                    CompoundTag m = (CompoundTag) w;
                    // A citizen is listed under a station only when both its job and its workAt
                    // match.
                    if (!m.getString("job").equals(s.getString("job")) || m.getLong("workAt") != pos) continue;
                    shown++;
                    small(g, "• " + m.getString("name"), x + 12, yy + 3, Draw.argb(230, 0xE6ECF5));
                    small(g, typeName(m.getString("type")) + " · " + ep(m.getDouble("ep")) + " EP"
                            + (m.getBoolean("follower") ? " · following its owner" : ""), x + 110, yy + 3, Draw.argb(190, 0x9FE0FF));
                    String mid = m.getString("id");
                    // your own, or anyone's with lead
                    if (at && (m.getBoolean("mine") || lead()))
                        button(g, "Remove", x + pw - 28 - 52, yy, 48, 12, true, () -> ClientSetup.send("setjob", mid, "none"), 0xFF6B6B);
                    yy += 14;
                }
                if (shown == 0) {
                    small(g, "No one works here yet.", x + 12, yy + 3, Draw.argb(170, 0x8C9BB4));
                    yy += 14;
                }
            }
            yy += 6;
        }
        g.disableScissor();
    }

    // pick an idle (or otherwise assignable) citizen for the station whose Add was pressed
    private void jobPicker(GuiGraphics g, int x, int y, int bottom, ListTag stations, ListTag roster) {
        CompoundTag st = null;
        // If several stations share this position, the last one wins.
        for (Tag t : stations) if (((CompoundTag) t).getLong("pos") == jobAddFor) st = (CompoundTag) t;
        // The station is no longer in the data, so the picker closes and the next frame draws the
        // normal list.
        if (st == null) {
            jobAddFor = 0;
            return;
        }
        text(g, "Who should work at the " + st.getString("name") + "?", x, y, 0xE6ECF5);
        button(g, "Back", x + pw - 28 - 44, y - 3, 40, 14, true, () -> jobAddFor = 0);
        y += 16;

        List<CompoundTag> opts = new ArrayList<>();
        for (Tag t : roster) {
            CompoundTag m = (CompoundTag) t;
            // Without lead, only your own citizens can be assigned.
            if (!m.getBoolean("mine") && !lead()) continue;
            // Citizens already at this station are left out.
            if (m.getString("job").equals(st.getString("job")) && m.getLong("workAt") == jobAddFor) continue;
            opts.add(m);
        }
        // List.sort is stable, so citizens with no job come first and roster order is kept within
        // each half.
        opts.sort((a, b) -> Boolean.compare(!a.getString("job").isEmpty(), !b.getString("job").isEmpty()));
        if (opts.isEmpty()) {
            paraSmall(g, "No citizens you can assign. Register some first.", x, y, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }
        int rowh = 16, budget = bottom - y;
        // Example: 10 options at 16 each is 160 tall; with a budget of 120 the scroll limit is 40.
        int sc = scrollFor(Math.max(0, opts.size() * rowh - budget));
        scissor(g, px + 2, y, px + pw - 2, bottom);
        String posStr = Long.toString(jobAddFor);
        String job = st.getString("job");
        for (int i = 0; i < opts.size(); i++) {
            CompoundTag m = opts.get(i);
            int ry = y + i * rowh - sc;
            // Rows entirely outside the visible band are skipped. Partly visible rows are drawn
            // and clipped by the scissor.
            if (ry < y - rowh || ry > bottom) continue;
            Draw.clippedPanel(g, x, ry, pw - 28, 14, 3, 0.6f);
            small(g, m.getString("name"), x + 6, ry + 4, Draw.argb(240, 0xE6ECF5));
            small(g, typeName(m.getString("type")) + " · " + ep(m.getDouble("ep")) + " EP", x + 100, ry + 4, Draw.argb(200, 0x9FE0FF));
            String had = m.getString("job");
            small(g, had.isEmpty() ? "no job" : "now: " + had, x + 220, ry + 4, Draw.argb(190, had.isEmpty() ? 0x7CF2A8 : 0x8C9BB4));
            String mid = m.getString("id");
            button(g, "Assign", x + pw - 28 - 52, ry + 1, 48, 12, true, () -> {
                ClientSetup.send("setjob", mid, posStr);
                // The picker closes as soon as the request is sent, without waiting for the
                // server.
                jobAddFor = 0;
            }, 0x7CF2A8);
        }
        g.disableScissor();
    }

    private void party(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        if (!has()) {
            notInNation(g, x, y);
            return;
        }
        heading(g, "Party", x, y, 0xFFCE6E);
        small(g, "following you " + data.getInt("myFollowers") + " / " + data.getInt("maxFollowers"), x + pw - 28 - 90, y + 2, Draw.argb(220, 0x9FE0FF));
        if (data.getInt("myFollowers") > 0) {
            button(g, "All stay home", x + pw - 28 - 90 - 84, y - 2, 80, 14, true, () -> ClientSetup.send("stayall", "", ""));
        }
        y += 18;

        List<CompoundTag> following = new ArrayList<>();
        for (Tag t : data.getList("roster", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (e.getBoolean("mine") && e.getBoolean("follower")) following.add(e);
        }
        List<CompoundTag> loose = new ArrayList<>();
        for (Tag t : data.getList("nearby", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (!e.getBoolean("registered")) loose.add(e);
        }

        // Bottom margin is 22 here, not the 10 used on the Jobs tab.
        int top = y, bottom = py + ph - 22, rowh = 18;
        // Two titled sections, each reserving at least one row for its "None" line, with 18
        // between them. Example: 2 following and 0 loose gives 12 + 36 + 18 + 12 + 18 = 96.
        int total = 12 + Math.max(1, following.size()) * rowh + 18 + 12 + Math.max(1, loose.size()) * rowh;
        int budget = bottom - top;
        int sc = scrollFor(Math.max(0, total - budget));
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int yy = top - sc;

        text(g, "Citizens following you", x, yy, 0xE6ECF5);
        yy += 12;
        if (following.isEmpty()) {
            small(g, "None. Press Follow on a citizen at a Command Lectern, or tell it to follow with Tensura's command.", x + 4, yy + 4, Draw.argb(180, 0x8C9BB4));
            yy += rowh;
        }
        for (CompoundTag m : following) {
            Draw.clippedPanel(g, x, yy, pw - 28, 16, 3, 0.6f);
            text(g, clipText(m.getString("name"), 110), x + 6, yy + 4, 0xE6ECF5);
            small(g, typeName(m.getString("type")), x + 122, yy + 5, Draw.argb(210, 0x9FE0FF));
            small(g, ep(m.getDouble("ep")) + " EP", x + 210, yy + 5, Draw.argb(220, 0xD8A8FF));
            String eid = m.getString("id");
            int right = x + pw - 28;
            // Sets the id whose info is shown.
            button(g, "i", right - 18, yy + 1, 14, 14, true, () -> infoId = eid, 0x5CC8FF);
            button(g, "Stay home", right - 18 - 70, yy + 1, 66, 14, true, () -> ClientSetup.send("stay", eid, ""));
            yy += rowh;
        }

        yy += 18;
        text(g, "Subordinates with you, not citizens yet", x, yy, 0xE6ECF5);
        yy += 12;
        if (loose.isEmpty()) {
            small(g, "None nearby. Send home makes a subordinate with you a citizen, from anywhere.", x + 4, yy + 4, Draw.argb(180, 0x8C9BB4));
        }
        for (CompoundTag m : loose) {
            Draw.clippedPanel(g, x, yy, pw - 28, 16, 3, 0.6f);
            text(g, clipText(m.getString("name"), 110), x + 6, yy + 4, 0xE6ECF5);
            small(g, typeName(m.getString("type")), x + 122, yy + 5, Draw.argb(210, 0x9FE0FF));
            small(g, ep(m.getDouble("ep")) + " EP", x + 210, yy + 5, Draw.argb(220, 0xD8A8FF));
            String eid = m.getString("id");
            button(g, "Send home", x + pw - 28 - 70, yy + 1, 66, 14, true, () -> ClientSetup.send("sendhome", eid, ""));
            yy += rowh;
        }
        g.disableScissor();
    }

    private void offeringPicker(GuiGraphics g, int x, int y, int bottom) {
        text(g, "Choose an offering for " + reviveName, x, y + 2, 0xFFCE6E);
        button(g, "Back", x + pw - 28 - 48, y, 44, 14, true, () -> reviveFor = null);
        int yy = y + 20;
        ListTag offerings = data.getList("offerings", Tag.TAG_COMPOUND);
        for (int i = 0; i < offerings.size(); i++) {
            CompoundTag o = offerings.getCompound(i);
            // This list does not scroll. Offerings whose card would start below bottom - 26 are
            // not drawn.
            if (yy > bottom - 26) break;
            boolean afford = o.getBoolean("afford");
            Draw.clippedPanel(g, x, yy, pw - 28, 28, 3, afford ? 0.75f : 0.4f);
            if (afford) Draw.outline(g, x, yy, pw - 28, 28, 3, Draw.argb(96, 0xD8A8FF));
            text(g, o.getString("name"), x + 6, yy + 4, afford ? 0xE6ECF5 : 0x8C9BB4);
            int okPct = (int) Math.round(o.getDouble("success") * 100);
            int corPct = (int) Math.round(o.getDouble("corrupted") * 100);
            // Lost is whatever remains after returns and corrupted, floored at 0. Example: 0.6 and
            // 0.25 give 60%, 25% and 15%.
            int lostPct = Math.max(0, 100 - okPct - corPct);
            int col = x + 150;
            small(g, okPct + "% returns", col, yy + 5, Draw.argb(230, 0x7CF2A8));
            small(g, corPct + "% corrupted", col + 58, yy + 5, Draw.argb(230, 0xFF6B6B));
            small(g, lostPct + "% lost", col + 128, yy + 5, Draw.argb(220, 0x8C9BB4));
            // The clip limit is the row width left of the button divided by 0.75. Example: pw 300
            // gives 202 / 0.75 = 269.
            small(g, clipText(o.getString("need"), (int) ((pw - 28 - 70) / 0.75f)), x + 6, yy + 17, Draw.argb(210, afford ? 0x9FE0FF : 0xD08080));
            // Values are captured when drawn so the confirm sends what was on screen. istr is the
            // offering's index in this list.
            String rf = reviveFor, rn = reviveName, istr = Integer.toString(i), oname = o.getString("name");
            // The button is disabled when the offering cannot be afforded. The picker closes only
            // after the confirm sends.
            button(g, afford ? "Offer" : "Missing", x + pw - 28 - 56, yy + 7, 52, 14, afford, () -> ask("Offer the " + oname.toLowerCase() + " to revive " + rn + "? The offering is used up whatever happens.",
                    () -> { ClientSetup.send("revive", rf, istr); reviveFor = null; }), 0xD8A8FF);
            yy += 32;
        }
        // With no offerings, this message sits where the first card would be.
        if (offerings.isEmpty()) small(g, "No offerings are set up in the datapack.", x, yy, Draw.argb(190, 0x8C9BB4));
    }

}
