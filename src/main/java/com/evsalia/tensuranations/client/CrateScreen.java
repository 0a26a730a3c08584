/*
 * Shows the lease crate's item list from the server's info tag as a scrolling grid of 18-pixel
 * slots on a 20-pixel pitch. Clicking a slot sends "crate_take" with that entry's slot number, and
 * "Take all" sends "all". Later "crate" pushes flagged refresh reach update through ClientSetup
 * rather than opening a new screen.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The Lease Crate's contents: click a stack to take it. */
final class CrateScreen extends PanelScreen {
    /**
     * Measured in rows. It is clamped on every frame in body, because mouseScrolled changes it
     * without bounds.
     */
    private int scroll;

    CrateScreen(CompoundTag info) {
        super("Lease Crate", info, 330, 230);
    }

    @Override
    protected void body(GuiGraphics g, long t) {
        int cx = x + 18, cy = y + 30;
        ListTag items = info.getList("items", Tag.TAG_COMPOUND);
        if (items.isEmpty()) para(g, "Empty. When a lease on land your nation rents ends, its workstations, circles, guard posts and containers (with everything in them) are packed in here.", cx, cy, w - 36, Draw.argb(200, 0x8C9BB4));
        else {
            small(g, "Click a stack to take it.", cx, cy, Draw.argb(200, 0x8C9BB4));
            button(g, "Take all", x + w - 18 - 60, y + 8, 60, 14, true, () -> send("crate_take", "all", ""), 0x7CF2A8);
        }
        cy += 12;
        // Rows are the item count divided by columns, rounded up. If w is 330, cols = 294 / 20 =
        // 14, and 30 items give (30 + 13) / 14 = 3 rows.
        int cols = (w - 36) / 20, cell = 20, rows = (items.size() + cols - 1) / cols;
        // Counts the full rows that fit between the grid top and 30 pixels above the panel bottom.
        int viewRows = (y + h - 30 - cy) / cell;
        // Keeps scroll between 0 and rows minus viewRows. For example, 3 rows with 2 visible allow
        // scroll 0 or 1, and when everything fits the limit is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows - viewRows)));
        // With no level loaded, every stack renders as EMPTY, but counts and click targets are
        // still drawn.
        net.minecraft.core.RegistryAccess reg = net.minecraft.client.Minecraft.getInstance().level == null ? null
                : net.minecraft.client.Minecraft.getInstance().level.registryAccess();
        String hoverTip = null;
        // Walks only the indices inside the visible window, from the first scrolled row up to
        // scroll plus viewRows rows.
        for (int i = scroll * cols; i < items.size() && i < (scroll + viewRows) * cols; i++) {
            CompoundTag entry = items.getCompound(i);
            int col = (i - scroll * cols) % cols, row = (i - scroll * cols) / cols;
            int gx = cx + col * cell, gy = cy + row * cell;
            net.minecraft.world.item.ItemStack st = reg == null ? net.minecraft.world.item.ItemStack.EMPTY
                    : net.minecraft.world.item.ItemStack.parseOptional(reg, entry.getCompound("item"));
            boolean hov = mxv >= gx && mxv < gx + 18 && myv >= gy && myv < gy + 18;
            Draw.clippedPanel(g, gx, gy, 18, 18, 2, hov ? 1f : 0.6f);
            g.renderItem(st, gx + 1, gy + 1);
            int cnt = entry.getInt("count");
            // Counts of 1000 or more are shown in whole thousands, truncated, so 1500 shows as
            // "1k".
            String n = cnt >= 1000 ? (cnt / 1000) + "k" : Integer.toString(cnt);
            PoseStack pose = g.pose();
            pose.pushPose();
            // Raising z by 200 draws the count above the item model drawn just before.
            pose.translate(0, 0, 200);
            // Right-aligns the count against the slot edge, taking three quarters of the full font
            // width as the text's drawn width.
            small(g, n, gx + 17 - (int) (font.width(n) * 0.75f), gy + 12, -1);
            pose.popPose();
            // The click sends the entry's own "slot" value, not its list index, so the server
            // picks the stack by that number.
            int slot = entry.getInt("slot");
            hits.add(new Hit(gx, gy, 18, 18, () -> send("crate_take", Integer.toString(slot), "")));
            if (hov) hoverTip = st.getHoverName().getString() + " x" + cnt;
        }
        if (hoverTip != null) small(g, hoverTip, cx, y + h - 36, Draw.argb(230, 0xE6ECF5));
        button(g, "Close", x + w / 2 - 25, y + h - 22, 50, 16, true, this::onClose);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // A positive dy (wheel up) lowers scroll by one row per event. Going out of range is
        // harmless because body clamps it on the next frame.
        scroll -= (int) Math.signum(dy);
        return true;
    }
}
