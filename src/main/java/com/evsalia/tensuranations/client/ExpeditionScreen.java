/*
 * Draws the expedition board from the screen's info tag, with a send tab, an out tab and a haul
 * tab. body draws the tab buttons and hands off to one of the three views. Each view redraws from
 * info and registers click targets in hits every frame. The region, length tier, party and scroll
 * offsets live only on the client and persist across frames. Clicks reach the server only through
 * send with exp_send, exp_recall or exp_take.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Expedition board: send parties out, watch them while they are away, collect the haul. */
final class ExpeditionScreen extends PanelScreen {
    /**
     * Only "out" and "haul" are matched by the switch in body, so any other value, including the
     * starting "send", shows the send view.
     */
    private String view = "send"; // tab: haul / out / send
    /**
     * Holds the id of the chosen region; sendView looks it up again every frame, and if no region
     * carries this id there is no pick and sending stays disabled.
     */
    private String region = "";
    /**
     * Index into the "lengths" list, 0 to 2 through the length buttons; the odds estimate is only
     * drawn while it is below the list size.
     */
    private int length = 0;
    /**
     * Pixel offsets changed by mouseScrolled and clamped to the content height on the next
     * sendView draw.
     */
    private int partyScroll, regionScroll;
    /**
     * Citizen ids in click order without duplicates; the same order is joined with commas in the
     * exp_send payload.
     */
    private final Set<String> party = new LinkedHashSet<>();

    /**
     * Defaults the region to the first listed region's id so the send view opens with a pick; with
     * no regions it stays empty.
     */
    ExpeditionScreen(CompoundTag initial) {
        super("Expedition Board", initial, 470, 320);
        ListTag regions = initial.getList("regions", Tag.TAG_COMPOUND);
        if (!regions.isEmpty()) region = regions.getCompound(0).getString("id");
    }

    /**
     * Formats a duration, dropping the smallest unit above one minute: 3725 gives "1h 2m"
     * (3725/3600 = 1, 125/60 = 2), 125 gives "2m 5s", and 45 gives "45s".
     */
    static String time(int seconds) {
        if (seconds >= 3600) return seconds / 3600 + "h " + (seconds % 3600) / 60 + "m";
        if (seconds >= 60) return seconds / 60 + "m " + seconds % 60 + "s";
        return seconds + "s";
    }

    @Override protected void body(GuiGraphics graphics, long tick) {
        // The board position as a decimal string, passed as the target of exp_send and exp_take.
        String posKey = Long.toString(info.getLong("pos"));
        int activeCount = info.getList("expeditions", Tag.TAG_COMPOUND).size();
        int haulCount = info.getList("items", Tag.TAG_COMPOUND).size();
        // Tabs are placed right to left, since each width is subtracted before drawing: "haul"
        // ends up rightmost and "send" leftmost.
        int tabX = x + w - 18;
        for (String t : new String[]{"haul", "out", "send"}) {
            String name = t.equals("send") ? "Send a party" : t.equals("out")
                    ? "Out now (" + activeCount + "/" + info.getInt("maxActive") + ")"
                    : "Haul" + (haulCount > 0 ? " (" + haulCount + ")" : "");
            int tabW = font.width(name) + 12;
            tabX -= tabW + 3;
            // The active tab's button is drawn disabled; the others switch view when clicked.
            button(graphics, name, tabX, y + 8, tabW, 14, !t.equals(view), () -> view = t);
        }

        switch (view) {
            case "out" -> outView(graphics, tick);
            case "haul" -> haulView(graphics, posKey);
            default -> sendView(graphics, posKey);
        }
    }

    /** Pick a place, build a party, choose how long, send them. */
    private void sendView(GuiGraphics graphics, String posKey) {
        // Both scrolling lists end at bottom, leaving 70 px below for the drop icons, length
        // buttons, odds text and send button.
        int top = y + 30, bottom = y + h - 70;
        ListTag regions = info.getList("regions", Tag.TAG_COMPOUND);
        ListTag citizens = info.getList("citizens", Tag.TAG_COMPOUND);

        // left: where to
        int pw = 150, px = x + 14;
        graphics.drawString(font, "Where", px, top, Draw.argb(255, 0xFFCE6E), false);
        int listTop = top + 12;
        CompoundTag pick = null;
        // Finds the region whose id equals region; the last match wins, and pick stays null when
        // nothing matches.
        for (Tag t : regions) if (((CompoundTag) t).getString("id").equals(region)) pick = (CompoundTag) t;
        int contentH = regions.size() * 20;
        // Clamps the scroll to content minus visible height: 10 regions make 200 px, and in a 150
        // px window the limit is 50; when the content fits, the limit is 0.
        regionScroll = Math.max(0, Math.min(regionScroll, Math.max(0, contentH - (bottom - listTop))));
        // The scissor edges are multiplied by uiScale, the same factor mouseScrolled divides out
        // of the mouse position.
        graphics.enableScissor((int) (px * uiScale), (int) (listTop * uiScale), (int) ((px + pw) * uiScale), (int) (bottom * uiScale));
        for (int i = 0; i < regions.size(); i++) {
            CompoundTag r = regions.getCompound(i);
            int ry = listTop + i * 20 - regionScroll;
            boolean open = r.getBoolean("open");
            boolean chosen = r.getString("id").equals(region);
            Draw.clippedPanel(graphics, px, ry, pw, 18, 3, chosen ? 1f : 0.55f);
            if (chosen) Draw.outline(graphics, px, ry, pw, 18, 3, Draw.argb(0xC0, 0xFFCE6E));
            small(graphics, clipSmall(r.getString("name"), pw - 10), px + 5, ry + 3, Draw.argb(open ? 245 : 120, 0xE6ECF5));
            small(graphics, open ? "for parties of ~" + NationScreen.ep(r.getDouble("power")) + " EP"
                    : "needs a " + r.getString("needs"), px + 5, ry + 11,
                    Draw.argb(200, open ? 0x9FE0FF : 0x8C9BB4));
            String id = r.getString("id");
            // Only open regions get a click target, and only when the row lies fully inside the
            // visible window, so rows cut off by the scissor can't be clicked.
            if (open && ry >= listTop && ry + 18 <= bottom)
                hits.add(new Hit(px, ry, pw, 18, () -> region = id));
        }
        graphics.disableScissor();

        // right: the party
        int rx = px + pw + 12, rw = x + w - 14 - rx;
        int maxParty = info.getInt("maxParty");
        graphics.drawString(font, "Party " + party.size() + "/" + maxParty, rx, top, Draw.argb(255, 0xFFCE6E), false);
        if (pick != null)
            small(graphics, clipSmall(pick.getString("desc"), rw - 70), rx + 66, top + 1, Draw.argb(190, 0x8C9BB4));
        int plistTop = top + 12;
        List<CompoundTag> roster = new ArrayList<>();
        for (Tag t : citizens) roster.add((CompoundTag) t);
        // Free citizens (empty busy) sort before busy ones; List.sort is stable, so each group
        // keeps the server's order.
        roster.sort((a, b) -> Boolean.compare(!a.getString("busy").isEmpty(), !b.getString("busy").isEmpty()));
        int pcontent = roster.size() * 15;
        partyScroll = Math.max(0, Math.min(partyScroll, Math.max(0, pcontent - (bottom - plistTop))));
        graphics.enableScissor((int) (rx * uiScale), (int) (plistTop * uiScale), (int) ((rx + rw) * uiScale), (int) (bottom * uiScale));
        double partyEp = 0;
        // Sums EP only over party ids still present in the roster; an id that vanished adds
        // nothing but stays in the party.
        for (CompoundTag r : roster) if (party.contains(r.getString("id"))) partyEp += r.getDouble("ep");
        for (int i = 0; i < roster.size(); i++) {
            CompoundTag r = roster.get(i);
            int ry = plistTop + i * 15 - partyScroll;
            String id = r.getString("id");
            String busy = r.getString("busy");
            boolean chosen = party.contains(id);
            boolean free = busy.isEmpty();
            Draw.clippedPanel(graphics, rx, ry, rw, 13, 2, chosen ? 0.95f : free ? 0.55f : 0.3f);
            graphics.drawString(font, chosen ? "\u2611" : "\u2610", rx + 3, ry + 2,
                    Draw.argb(free ? 255 : 100, chosen ? 0x7CF2A8 : 0xE6ECF5), false);
            small(graphics, clipSmall(r.getString("name"), 90), rx + 14, ry + 3,
                    Draw.argb(free ? 240 : 130, 0xE6ECF5));
            String type = r.getString("type");
            // Drops everything up to the first colon and turns underscores into spaces, so
            // "ns:big_wolf" shows as "big wolf"; with no colon, indexOf gives -1 and the whole
            // string is kept.
            small(graphics, clipSmall((type.isEmpty() ? "" : type.substring(type.indexOf(':') + 1).replace('_', ' '))
                    + " \u00b7 " + NationScreen.ep(r.getDouble("ep")) + " EP", 110), rx + 108, ry + 3,
                    Draw.argb(free ? 210 : 110, 0x9FE0FF));
            // Busy text takes precedence, then "far away", then the citizen's job.
            String status = !busy.isEmpty() ? busy : r.getBoolean("far") ? "far away" : r.getString("job");
            small(graphics, status, rx + rw - 70, ry + 3,
                    Draw.argb(190, !busy.isEmpty() ? 0xD09090 : 0x8C9BB4));
            // Only free citizens get a click target, so busy ones can never be added from here.
            if (free && ry >= plistTop && ry + 13 <= bottom)
                hits.add(new Hit(rx, ry, rw, 13, () -> {
                    // Toggles membership: remove succeeds for a member, otherwise the id is added
                    // only below the cap, so with maxParty 4 and four chosen, clicking a fifth
                    // does nothing.
                    if (!party.remove(id) && party.size() < maxParty) party.add(id);
                }));
        }
        graphics.disableScissor();

        // what this place can bring back
        if (pick != null) {
            ListTag drops = pick.getList("drops", Tag.TAG_STRING);
            int dx = x + 14, dy = bottom + 4;
            small(graphics, "Can bring back:", dx, dy + 4, Draw.argb(200, 0x8C9BB4));
            dx += 58;
            String tip = null;
            for (Tag t : drops) {
                // Icons advance 18 px and stop before the right edge; drops that don't fit are not
                // drawn.
                if (dx > x + w - 30) break;
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getAsString()));
                ItemStack shown = new ItemStack(item);
                graphics.renderItem(shown, dx, dy);
                // Remembers the hovered drop and draws its tooltip after the loop, so it is not
                // covered by later icons.
                if (mxv >= dx && mxv < dx + 16 && myv >= dy && myv < dy + 16) tip = shown.getHoverName().getString();
                dx += 18;
            }
            if (tip != null) {
                int tw = (int) (font.width(tip) * 0.75f) + 8;
                PoseStack pose = graphics.pose();
                pose.pushPose();
                // Raises the tooltip above rendered items, which draw at a higher depth than flat
                // panels.
                pose.translate(0, 0, 300);
                Draw.clippedPanel(graphics, mxv + 8, myv - 12, tw, 11, 2, 1f);
                small(graphics, tip, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
                pose.popPose();
            }
        }

        // how long, and what it will cost
        int by = y + h - 44;
        graphics.drawString(font, "How long", x + 14, by + 3, Draw.argb(255, 0xE6ECF5), false);
        ListTag lengths = info.getList("lengths", Tag.TAG_COMPOUND);
        String[] names = {"Short", "Medium", "Long"};
        int lx = x + 68;
        // Shows at most three tiers; 60 or more minutes is shown in whole hours, so 90 reads "1h".
        for (int i = 0; i < 3 && i < lengths.size(); i++) {
            CompoundTag tier = lengths.getCompound(i);
            int minutes = tier.getInt("minutes");
            String label = names[i] + " \u00b7 " + (minutes >= 60 ? minutes / 60 + "h" : minutes + "m");
            int lw = font.width(label) + 10;
            final int ti = i;
            button(graphics, label, lx, by, lw, 14, length != i, () -> length = ti);
            lx += lw + 4;
        }

        // Estimated odds: danger times exposure, weighed against the party's strength.
        if (pick != null && !party.isEmpty() && length < lengths.size()) {
            CompoundTag tier = lengths.getCompound(length);
            double power = pick.getDouble("power");
            double danger = pick.getDouble("danger");
            double exposure = tier.getDouble("risk");
            // Coverage is party EP over region power, with power floored at 1 to avoid dividing by
            // zero and coverage floored at 0.05.
            double coverage = Math.max(0.05, partyEp / Math.max(1, power));
            // Death falls with the square of coverage and is capped at 0.6: danger 1, risk 1 and
            // coverage 1 give 0.06 ("Risky"), while coverage 2 gives 0.015 ("Safe").
            double death = Math.min(0.6, 0.06 * danger * exposure / (coverage * coverage));
            // Injury falls linearly with coverage and is capped at 0.9; the same inputs give 0.25,
            // and 0.125 at coverage 2.
            double injury = Math.min(0.9, 0.25 * danger * exposure / coverage);
            // Luck is coverage clamped to 0.3–1.5: with 2 rolls, 3 members and coverage 2, luck is
            // 1.5 and loot is 9.
            double luck = Math.max(0.3, Math.min(1.5, coverage));
            int loot = (int) Math.round(tier.getInt("rolls") * party.size() * luck);
            String summary = death < 0.02 ? "Safe" : death < 0.08 ? "Risky" : death < 0.2 ? "Dangerous" : "Deadly";
            // Only three colours are used, so "Dangerous" and "Deadly" share the red.
            int color = death < 0.02 ? 0x7CF2A8 : death < 0.08 ? 0xFFCE6E : 0xFFFF7070;
            small(graphics, NationScreen.ep(partyEp) + " EP vs " + NationScreen.ep(power) + " \u00b7 " + summary,
                    x + 14, by + 19, Draw.argb(250, color));
            small(graphics, "each member " + Math.round(death * 100) + "% death, "
                    + Math.round(injury * 100) + "% injury \u00b7 about " + loot + " loot rolls"
                    + (pick.getDouble("ep") > 0 ? " \u00b7 they come back stronger" : ""),
                    x + 14, by + 28, Draw.argb(220, 0xE6ECF5));
        } else {
            small(graphics, "Pick a place and click citizens to add them to the party.",
                    x + 14, by + 19, Draw.argb(190, 0x8C9BB4));
        }

        // Sending needs a pick, a non-empty party and a free slot (active below maxActive).
        boolean canSend = pick != null && !party.isEmpty() && info.getInt("active") < info.getInt("maxActive");
        if (info.getInt("active") >= info.getInt("maxActive"))
            small(graphics, "All your expedition slots are in use.", x + 14, y + h - 14, Draw.argb(220, 0xFFCE6E));
        // The click sends this copy of the region, while length and party are read when the click
        // happens.
        String region = this.region;
        button(graphics, "Send them", x + w - 18 - 80, y + h - 24, 80, 16, canSend, () -> {
            // Payload is "region|length|id,id,..."; afterwards the party is emptied and the view
            // switches to the out list.
            send("exp_send", posKey, region + "|" + length + "|" + String.join(",", party));
            party.clear();
            view = "out";
        }, 0x7CF2A8);
    }

    /** Parties that are out right now. */
    private void outView(GuiGraphics graphics, long tick) {
        int y0 = y + 32;
        ListTag out = info.getList("expeditions", Tag.TAG_COMPOUND);
        if (out.isEmpty()) {
            para(graphics, "No one is out. Send a party from the first tab. Parties come back "
                    + "here when their time is up, and only while the server is running does "
                    + "the time count down.", x + 18, y0, w - 36, Draw.argb(190, 0x8C9BB4));
        }
        for (Tag t : out) {
            CompoundTag e = (CompoundTag) t;
            // Rows are 34 px apart with no scrolling; expeditions past the bottom margin are not
            // drawn.
            if (y0 > y + h - 50) break;
            Draw.clippedPanel(graphics, x + 14, y0, w - 28, 30, 3, 0.7f);
            graphics.drawString(font, e.getString("region"), x + 20, y0 + 4, Draw.argb(255, 0xE6ECF5), false);
            small(graphics, clipSmall(e.getString("members"), w - 28 - 150), x + 20, y0 + 16, Draw.argb(210, 0x9FE0FF));
            // total is floored at 1 so the progress division below cannot divide by zero.
            int left = e.getInt("left"), total = Math.max(1, e.getInt("total"));
            small(graphics, "back in " + time(left), x + w - 14 - 150, y0 + 5, Draw.argb(230, 0xFFCE6E));
            graphics.fill(x + w - 14 - 150, y0 + 14, x + w - 14 - 70, y0 + 16, Draw.argb(80, 0xFFCE6E));
            // The filled part is 80 × (1 − left/total): 30 left of 120 fills 60 px.
            graphics.fill(x + w - 14 - 150, y0 + 14, x + w - 14 - 150 + (int) (80 * (1f - (float) left / total)),
                    y0 + 16, Draw.argb(224, 0xFFCE6E));
            String id = e.getString("id");
            // Recall targets the expedition's own id rather than the board position, and appears
            // only when canRecall is set.
            if (e.getBoolean("canRecall"))
                button(graphics, "Call back", x + w - 14 - 62, y0 + 8, 56, 14, true,
                        () -> send("exp_recall", id, ""), 0xFF6B6B);
            y0 += 34;
        }
        small(graphics, "Calling a party back is safe, but they bring nothing home.", x + 18, y + h - 20,
                Draw.argb(180, 0x8C9BB4));
    }

    /** Everything that is in the board. Any board in the nation, the same list. */
    private void haulView(GuiGraphics graphics, String posKey) {
        int x0 = x + 18, top = y + 32;
        ListTag items = info.getList("items", Tag.TAG_COMPOUND);
        small(graphics, "Everything parties brought back. Shared by every board in your nation; "
                + "hoppers and Create can pull from a board too.", x0, top, Draw.argb(190, 0x8C9BB4));
        top += 12;
        int cell = 20;
        // The grid fits as many 20 px cells as the panel allows, with at least one row; items
        // beyond perRow × rows are not shown.
        int perRow = (w - 36) / cell;
        int rows = Math.max(1, (y + h - 30 - top) / cell);
        String tip = null;
        for (int i = 0; i < perRow * rows; i++) {
            int cx = x0 + i % perRow * cell, cy = top + i / perRow * cell;
            graphics.fill(cx, cy, cx + cell - 2, cy + cell - 2, Draw.argb(64, 0x5CC8FF));
            if (i < items.size()) {
                CompoundTag slot = items.getCompound(i);
                var level = Minecraft.getInstance().level;
                // Without a loaded level there are no registries to parse against, so the cell
                // shows an empty stack.
                ItemStack stack = level == null ? ItemStack.EMPTY
                        : ItemStack.parseOptional(level.registryAccess(), slot.getCompound("item"));
                graphics.renderItem(stack, cx + 1, cy + 1);
                PoseStack pose = graphics.pose();
                pose.pushPose();
                // The count text is lifted to depth 200 so it draws over the item icon.
                pose.translate(0, 0, 200);
                String countText = WorkScreen.count(slot.getInt("count"));
                small(graphics, countText, cx + cell - 3 - (int) (font.width(countText) * 0.75f), cy + cell - 9, -1);
                pose.popPose();
                if (mxv >= cx && mxv < cx + cell - 2 && myv >= cy && myv < cy + cell - 2)
                    tip = stack.getHoverName().getString() + " \u00b7 " + slot.getInt("count")
                            + " \u00b7 click to take a stack";
                // Clicking sends the entry's "slot" value, not its grid index.
                String slotIndex = Integer.toString(slot.getInt("slot"));
                hits.add(new Hit(cx, cy, cell - 2, cell - 2, () -> send("exp_take", posKey, slotIndex)));
            }
        }
        button(graphics, "Take everything", x + w / 2 - 45, y + h - 24, 90, 16, !items.isEmpty(),
                () -> send("exp_take", posKey, "all"), 0x7CF2A8);
        if (tip != null) {
            int tw = (int) (font.width(tip) * 0.75f) + 8;
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(0, 0, 300);
            Draw.clippedPanel(graphics, mxv + 8, myv - 12, tw, 11, 2, 1f);
            small(graphics, tip, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        mx /= uiScale;
        // Scrolling only applies in the send view; the split at x + 14 + 150 is the right edge of
        // the region column. Each notch moves one row (20 px for regions, 15 px for citizens), and
        // overshoot is clamped on the next draw.
        if (view.equals("send")) {
            if (mx < x + 14 + 150) regionScroll -= (int) (vertical * 20);
            else partyScroll -= (int) (vertical * 15);
        }
        // Always reports the scroll as handled, even outside the send view.
        return true;
    }
}
