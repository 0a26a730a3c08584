package com.evsalia.tensuranations.client;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NationScreen extends Screen {
    public static CompoundTag data = new CompoundTag();

    private int px, pw;
    private String citizenView = "roster";   // roster | homes | pick
    private String pickFor, pickName;

    private void homesView(GuiGraphics g, int cx, int headY, int top, int bottom, boolean mayAssign) {
        ListTag rooms = data.getList("rooms", 10);
        CompoundTag citizen = null;
        if (citizenView.equals("pick")) {
            for (Tag t : data.getList("roster", 10)) if (((CompoundTag) t).getString("id").equals(pickFor)) citizen = (CompoundTag) t;
            // If the picked citizen is no longer in the roster, or assigning isn't allowed, fall
            // back to the plain homes list and skip this frame.
            if (citizen == null || !mayAssign) { citizenView = "homes"; return; }
            int needW = (int) Math.ceil(citizen.getFloat("width")), needH = (int) Math.ceil(citizen.getFloat("height"));
            text(g, "Choose a home for " + pickName, cx, headY, 0xFFCE6E);
            small(g, "needs at least " + Math.max(1, needW) + " wide, " + Math.max(1, needH) + " high",
                    cx + 6 + font.width("Choose a home for " + pickName), headY + 1, Draw.argb(200, 0x8C9BB4));
            // Copy pickFor into a local so the button action sends the id that was shown when it
            // was drawn.
            String citizenId = pickFor;
            button(g, "Auto", cx + pw - 28 - 96, headY - 3, 44, 14, true,
                    () -> { ClientSetup.send("sethome", citizenId, "auto"); citizenView = "roster"; });
            button(g, "Back", cx + pw - 28 - 48, headY - 3, 44, 14, true, () -> citizenView = "roster");
            // Start the home list one header row lower in pick mode.
            top += 14;
        }
        if (rooms.isEmpty()) {
            paraSmall(g, "No homes found yet. Build a closed room with a door and beds in your land, then press Check homes now at a lectern.",
                    cx, top, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }
        int viewH = bottom - top;
        // reserve room for the expanded bed lists while picking a home
        int contentH = 0, accH = 20, bedH = 16;
        for (int i = 0; i < rooms.size(); i++) {
            contentH += accH;
            if (citizen != null) contentH += rooms.getCompound(i).getList("bedList", 10).size() * bedH + 2;
        }
        // This is zero when everything fits, so the list can't scroll.
        int maxScroll = Math.max(0, contentH - viewH);
        int scroll = scrollFor(maxScroll);
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int y = top - scroll;
        for (int set = 0; set < rooms.size(); set++) {
            CompoundTag room = rooms.getCompound(set);
            int[] info = room.getIntArray("info");
            ListTag bedList = room.getList("bedList", 10);
            // This row height must match the per-room sum in contentH above, or the scroll range
            // and the drawn rows drift apart.
            int h = accH + (citizen != null ? bedList.size() * bedH + 2 : 0);
            // Off-screen rooms and rooms with fewer than seven info values still advance y, so
            // later rows keep their positions.
            if (info.length < 7 || y > bottom || y + h < top) { y += h; continue; }
            ListTag residents = room.getList("residents", 8);
            int beds = room.getInt("beds"), free = Math.max(0, beds - residents.size());
            boolean lives = citizen != null && citizen.getLong("room") == room.getLong("key");
            // home header
            Draw.clippedPanel(g, cx, y, pw - 28, 18, 3, lives ? 1f : 0.6f);
            if (lives) Draw.outline(g, cx, y, pw - 28, 18, 3, Draw.argb(0xC0, 0xFFCE6E));
            text(g, "Home at " + info[4] + ", " + info[5] + ", " + info[6], cx + 6, y + 5, 0xE6ECF5);
            small(g, info[1] + "x" + info[2] + ", " + info[3] + " high · " + beds + " bed" + (beds == 1 ? "" : "s") + ", " + free + " free",
                    cx + 150, y + 2, Draw.argb(210, 0x9FE0FF));
            StringBuilder who = new StringBuilder();
            for (Tag t : residents) { if (who.length() > 0) who.append(", "); who.append(t.getAsString()); }
            // Dividing by 0.75 enlarges the clip budget. For example, pw 400 leaves 152, which
            // becomes 202.
            small(g, clipText(who.length() == 0 ? "empty" : who.toString(),
                    (int) ((pw - 28 - 150 - 70) / 0.75f)), cx + 150, y + 10, Draw.argb(190, who.length() == 0 ? 0x8C9BB4 : 0xE6ECF5));
            boolean fits = true;
            String citizenId = pickFor;
            if (citizen != null) {
                int needW = (int) Math.ceil(citizen.getFloat("width")), needH = (int) Math.ceil(citizen.getFloat("height"));
                // The smaller floor side is tested against the width, so room orientation doesn't
                // matter. Sizes are rounded up, so a width of 1.2 needs 2 blocks.
                fits = Math.min(info[1], info[2]) >= needW && info[3] >= needH;
                String key = Long.toString(room.getLong("key"));
                if (lives) small(g, "lives here", cx + pw - 28 - 62, y + 6, Draw.argb(220, 0xFFCE6E));
                else button(g, fits ? "Move here" : "Too small", cx + pw - 28 - 66, y + 2, 62, 14, free > 0,
                        () -> { ClientSetup.send("sethome", citizenId, key); citizenView = "roster"; }, fits ? 0xFFCE6E : 0xFF6B6B);
            }
            y += accH;
            // beds, listed only while picking a home for a citizen
            if (citizen != null) {
                long mine = citizen.getLong("bed");
                // If the picked citizen already has a home bed, the displaced occupant takes that
                // bed in the swap. Otherwise they get the next free bed.
                String consequence = mine != 0 && citizen.getBoolean("home") ? " moves to " + pickName + "'s bed." : " gets the next free bed it fits in.";
                for (int bedIndex = 0; bedIndex < bedList.size(); bedIndex++) {
                    CompoundTag bed = bedList.getCompound(bedIndex);
                    long key = bed.getLong("pos");
                    BlockPos bedPos = BlockPos.of(key);
                    // The citizen's own bed is never counted as occupied, so it gets no Swap
                    // button.
                    boolean myBed = key == mine, occupied = bed.contains("who") && !myBed;
                    int bx = cx + 14, bw = (pw - 28) - 14;
                    Draw.clippedPanel(g, bx, y, bw, 14, 2, myBed ? 0.9f : 0.4f);
                    small(g, "Bed at " + bedPos.getX() + ", " + bedPos.getY() + ", " + bedPos.getZ(), bx + 6, y + 4, Draw.argb(220, 0xE6ECF5));
                    small(g, myBed ? pickName + " sleeps here" : occupied ? bed.getString("who") : "free", bx + 130, y + 4,
                            Draw.argb(200, myBed ? 0xFFCE6E : occupied ? 0xE6ECF5 : 0x8C9BB4));
                    String bedKey = "bed:" + key;
                    if (!myBed) {
                        String label = !fits ? "Too small" : occupied ? "Swap" : "Sleep here";
                        String occupant = bed.getString("who");
                        Runnable act = () -> { ClientSetup.send("sethome", citizenId, bedKey); citizenView = "roster"; };
                        button(g, label, bx + bw - 64, y, 60, 14, true,
                                occupied ? () -> ask(pickName + " takes " + occupant + "'s bed, and " + occupant + consequence + " Swap them?", act) : act,
                                fits ? 0xFFCE6E : 0xFF6B6B);
                    }
                    y += bedH;
                }
                // This matches the +2 gap counted in contentH.
                y += 2;
            }
        }
        g.disableScissor();
    }
}
