/*
 * Draws the client side of a storage terminal menu and turns clicks and typing into packets for
 * the server. Server data arrives as an NBT tag through update, which replaces the whole tag, and
 * onSync, which carries messages; every draw reads that tag fresh. Each frame renderBg clears and
 * refills a list of clickable rectangles while drawing, and mouseClicked walks that same list
 * newest-first, so what is clickable always matches what was drawn. The item view holds only a
 * window of the network's stacks and asks the server for another window when the visible rows
 * leave it. The search text lives here and is sent with every view request.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;
import com.evsalia.tensuranations.server.TerminalMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A storage terminal. It keeps vanilla's crafting grid and lets the
 * player's own inventory work as normal (shift-click a stack to store it).
 * Everything else switches between two views:
 * <ul>
 *   <li><b>Items</b> — every stack the network holds, scrollable, with a
 *       search box. Clicking a stack takes it; clicking while carrying
 *       an item stores it instead.</li>
 *   <li><b>Cells</b> — the cells that make the vaults, with upgrades.</li>
 * </ul>
 * A status line above the player's inventory shows a hint or the latest
 * server message.
 */
final class StorageScreen extends AbstractContainerScreen<TerminalMenu>
{
    /** One clickable rectangle, so hit-testing never fights the draw code. */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    /**
     * Latest tag from update; starts empty, so before the first page arrives every list is empty
     * and every count reads zero.
     */
    private net.minecraft.nbt.CompoundTag info = new net.minecraft.nbt.CompoundTag();
    /**
     * Rebuilt every frame in renderBg; order matters because mouseClicked tests the last entry
     * first.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Copies of leftPos, topPos and the image size, refreshed at the start of each renderBg so the
     * helpers and mouseClicked share them.
     */
    private int x, y, w, h;
    /**
     * Mouse position from the latest renderBg, used for hover checks in button and items.
     */
    private int mxv, myv;
    /**
     * Shared by both views: counts grid rows in Items and cells in Cells. The tabs reset it to 0,
     * mouseScrolled moves it freely, and each view clamps it while drawing.
     */
    private int scroll;
    /** true = Cells view; false = Items view. */
    private boolean cellsTab;
    /** The active item search. */
    private String query = "";
    /**
     * While true, charTyped and keyPressed take input for the query instead of the container.
     */
    private boolean searching;

    /** Offset of the last page requested from the server; -1 = none pending. */
    private int wantedOffset = -1;
    /** A short message flashed by the server. */
    private String toast;
    /**
     * Picks the red or green tint for the toast.
     */
    private boolean toastError;
    /**
     * The toast is shown only within 5000 ms of this time.
     */
    private long toastAt;

    /**
     * Elapsed time since opening, divided by 300, is fed to Draw.easeOut for the panel's fade-in.
     */
    private final long openedAt = net.minecraft.Util.getMillis();

    /** Tooltip for the grid's clear button while it is hovered. */
    private String gridTip;
    /** Hovered network stack and the extra line for its tooltip. */
    private net.minecraft.world.item.ItemStack pendingTip;
    /**
     * Holds "Stored: count / cap" for the hovered stack, or null.
     */
    private String pendingExtra;

    /**
     * The image size is set before init, so the inherited init centres leftPos and topPos on a 330
     * by 300 panel.
     */
    StorageScreen(TerminalMenu menu, net.minecraft.world.entity.player.Inventory inv, Component title)
    {
        super(menu, inv, title);
        this.imageWidth = 330;
        this.imageHeight = 300;
    }

    /**
     * Clearing wantedOffset lets the next frame request another window, even at the same offset,
     * if the new one still does not cover the view.
     */
    void update(net.minecraft.nbt.CompoundTag data)
    {
        info = data;
        wantedOffset = -1;  // a fresh page arrived
    }

    /** Shows the last server message as a toast. */
    void onSync(net.minecraft.nbt.CompoundTag data)
    {
        // Only the last message in the list stays shown; an empty list leaves the current toast as
        // it was.
        for (var t : data.getList("messages", net.minecraft.nbt.Tag.TAG_COMPOUND))
        {
            var msg = (net.minecraft.nbt.CompoundTag) t;
            toast = msg.getString("text");
            toastError = msg.getBoolean("error");
            toastAt = net.minecraft.Util.getMillis();
        }
    }

    /**
     * The meaning of b and c depends on the action name; for example, storage_view sends the
     * offset and the query, and storage_take sends a slot.
     */
    private void send(String a, String b, String c)
    {
        PacketDistributor.sendToServer(new NationNet.Action(a, b, c));
    }

    /** Tells the server whether this terminal is open. */
    @Override protected void init()
    {
        super.init();
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
    }

    @Override public void removed()
    {
        // Pairs with the open message sent in init.
        super.removed();
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    // ----- small text helpers -------------------------------------------

    private void small(GuiGraphics g, String text, int px, int py, int color)
    {
        // Translating before scaling keeps px and py in screen units while the text itself draws
        // at 75% size.
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(px, py, 0);
        pose.scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, 0, 0, color, false);
        pose.popPose();
    }

    /**
     * The wrap width is divided by 0.75 because wrapping measures unscaled text; a width of 294
     * wraps at 392. Each line advances 8 px, and the return value is the y below the last line.
     */
    private int para(GuiGraphics g, String text, int px, int py, int width, int color)
    {
        for (var line : font.split(Component.literal(text), (int) (width / 0.75f)))
        {
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(px, py, 0);
            pose.scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, 0, 0, color, false);
            pose.popPose();
            py += 8;
        }
        return py;
    }

    /** Ellipsise {@code text} so it fits {@code width} on screen. */
    private String clip(String text, int width)
    {
        if (font.width(text) <= width) return text;
        // Trims one character at a time until the text plus "..." fits; it stops at one character,
        // so a very narrow width can still overflow.
        while (text.length() > 1 && font.width(text + "...") > width)
            text = text.substring(0, text.length() - 1);
        return text + "...";
    }

    private void button(GuiGraphics g, String text, int bx, int by, int bw, int bh, boolean on,
                        Runnable action, int color)
    {
        // A disabled button never shows hover.
        boolean hover = on && mxv >= bx && mxv < bx + bw && myv >= by && myv < by + bh;
        // Disabled buttons draw at half alpha and register no Hit, so clicks on them fall through.
        Draw.clippedPanel(g, bx, by, bw, bh, 3, on ? 1f : 0.5f);
        if (hover) Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(224, color));
        g.drawString(font, text, bx + (bw - font.width(text)) / 2, by + (bh - 8) / 2,
                !on ? Draw.argb(120, 0x8C9BB4) : hover ? 0xFFFFFFFF : Draw.argb(240, 0xE6ECF5), false);
        if (on) hits.add(new Hit(bx, by, bw, bh, action));
    }

    /**
     * Switching to Items clears wantedOffset so a fresh window is requested; switching to Cells
     * drops search focus. A 54 px underline marks the active tab.
     */
    private void tabs(GuiGraphics g, int tx, int ty)
    {
        button(g, "Items", tx, ty, 54, 14, true, () ->
        {
            cellsTab = false;
            scroll = 0;
            wantedOffset = -1;
        }, 0x5CC8FF);
        button(g, "Cells", tx + 58, ty, 54, 14, true, () ->
        {
            cellsTab = true;
            scroll = 0;
            searching = false;
        }, 0x5CC8FF);
        g.fill(tx + (cellsTab ? 58 : 0), ty + 15, tx + (cellsTab ? 58 : 0) + 54,
                ty + 16, Draw.argb(255, 0xFFCE6E));
    }

    private long now()
    {
        return net.minecraft.Util.getMillis();
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mx, int my)
    {
        // Everything here runs before the rest of the frame, so the cached fields and the cleared
        // hit list are ready for the view and for mouseClicked.
        x = leftPos; y = topPos; w = imageWidth; h = imageHeight;
        mxv = mx; myv = my;
        hits.clear();
        float open = Draw.easeOut((now() - openedAt) / 300f);
        Draw.clippedPanel(g, x, y, w, h, 7, open);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (0x90 * open), 0xFFCE6E));
        Draw.star(g, x + 14, y + 15, 2.6f, 0xFFCE6E, open);
        g.drawString(font, "Storage Network", x + 24, y + 11, Draw.argb(255, 0xFFCE6E), false);

        int ox = x + 18;
        tabs(g, ox, y + 28);

        // The view is drawn before the slot frames, so slot frames sit on top of it.
        if (cellsTab) cells(g, ox, y + 52);
        else items(g, ox, y + 52, g);

        // Frame every menu slot so they read as slots.
        for (Slot slot : menu.slots)
            Draw.clippedPanel(g, x + slot.x - 1, y + slot.y - 1, 18, 18, 2, 0.55f);

        // The same 214 offset is used in items and cells to keep their content above the
        // inventory.
        int invTop = y + 214;   // top of the player's main inventory

        // One status line says what the vanilla inventory below means.
        String hint = toast != null && now() - toastAt < 5000L ? toast
                : "Your inventory \u00b7 shift-click a stack to store it";
        int hcolor = toast != null && now() - toastAt < 5000L
                ? Draw.argb(255, toastError ? 0xFFB0B0 : 0xB8F5CF)
                : Draw.argb(200, 0x8C9BB4);
        small(g, clip(hint, 306), x + 18, invTop - 11, hcolor);

        // Labels the area to the right of the inventory and frames the square at x + 274, invTop +
        // 60 with a "v" beside it.
        small(g, "Crafting", x + 256, invTop - 11, Draw.argb(220, 0xFFCE6E));
        g.fill(x + 274 - 1, invTop + 60 - 1, x + 274 + 17, invTop + 60 + 17, Draw.argb(80, 0xFFCE6E));
        small(g, "v", x + 274 - 9, invTop + 60 + 5, Draw.argb(200, 0x8C9BB4));
        int clearX = x + 274 + 22, clearY = invTop + 60 + 2;
        // The clear button asks the server to return the grid's contents to the network.
        button(g, "x", clearX, clearY, 14, 14, true,
                () -> send("storage_grid_clear", "", ""), 0xFFCE6E);
        // gridTip uses the raw mouse position; render shows it only when no network stack tooltip
        // applies.
        if (mx >= clearX && mx < clearX + 14 && my >= clearY && my < clearY + 14)
            gridTip = "Put the grid back into the network";
        else
            gridTip = null;
    }

    /**
     * Left empty so the vanilla title and inventory labels are not drawn.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my)
    {
        // drawn per view
    }

    // ----- the item network ---------------------------------------------

    private void items(GuiGraphics g, int ox, int top, GuiGraphics canvas)
    {
        // offset is the full-list index of list[0]; total counts every match, not just the held
        // window.
        var list = info.getList("items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        int total = info.getInt("total");
        int offset = info.getInt("offset");   // first index of `list`
        String q = info.getString("query");

        int invTop = y + 214;
        small(g, info.getInt("usedSlots") + "/" + info.getInt("totalSlots") + " slots used \u00b7 "
                        + (q.isEmpty() ? total + " kinds" : total + " matches")
                        + " \u00b7 click a stack to take it \u00b7 click here while carrying an item to store it",
                ox, top, Draw.argb(200, 0x8C9BB4));

        // The search box shares the tab row; with w = 330 its width is 330 - 36 - 120 - 62 = 112,
        // leaving room for Restack on its right.
        int sx = ox + 120, sy = y + 28, sw = w - 36 - 120 - 62;
        button(g, "Restack", sx + sw + 4, sy, 58, 14, true,
                () -> send("storage_restack", "", ""), 0x7CF2A8);
        Draw.clippedPanel(g, sx, sy, sw, 14, 3, searching ? 1f : 0.6f);
        if (searching) Draw.outline(g, sx, sy, sw, 14, 3, Draw.argb(224, 0x5CC8FF));
        String shown = query.isEmpty() && !searching ? "Search..."
                : query + (searching && (now() / 500L) % 2L == 0 ? "_" : "");
        g.drawString(font, clip(shown, sw - 8), sx + 4, sy + 3,
                query.isEmpty() && !searching ? Draw.argb(150, 0x8C9BB4) : 0xFFFFFFFF, false);
        hits.add(new Hit(sx, sy, sw, 14, () -> searching = true));

        top += 12;
        int gridH = invTop - 14 - top;
        // Registered before any stack hit, so stacks win; a click on empty grid space stores the
        // carried item.
        hits.add(new Hit(ox, top, w - 36, gridH, this::storeCursor));

        if (list.isEmpty())
            para(g, q.isEmpty()
                            ? "Nothing stored yet. Shift-click items below to store them, "
                            + "or build more Storage Cells to grow the network."
                            : "Nothing matches that search.", ox, top, w - 36, Draw.argb(200, 0x8C9BB4));

        // Cells are drawn 18 px on a 20 px pitch; with w = 330 this gives 14 columns.
        int cols = (w - 36) / 20;
        int rows = Math.max(1, gridH / 20);
        // Rows needed for every match, rounded up: 30 matches across 14 columns need 3 rows.
        // scroll is clamped so the last row can reach the bottom and no further.
        int pageRows = (total + cols - 1) / cols;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, pageRows - rows)));
        // With scroll 10 and 14 columns the view starts at index 140 and ends after rows full rows
        // or at total, whichever comes first.
        int firstIdx = scroll * cols;
        int lastIdx = Math.min(total, (scroll + rows) * cols);

        // Ask for a new window only when the one we hold doesn't cover the
        // rows about to be drawn — scrolling inside it costs nothing.
        int held0 = offset;
        int held1 = offset + list.size();
        if (total > 0 && (firstIdx < held0 || lastIdx > held1))
        {
            // The window starts three rows above the view, floored at 0; firstIdx 140 with 14
            // columns asks for offset 98. wantedOffset stops the same request being sent every
            // frame until update clears it.
            int want = Math.max(0, firstIdx - cols * 3);
            if (wantedOffset != want)
            {
                wantedOffset = want;
                send("storage_view", Integer.toString(wantedOffset), query);
            }
        }

        // Without a level there is no registry, so stacks draw as empty until one exists.
        var access = net.minecraft.client.Minecraft.getInstance().level == null ? null
                : net.minecraft.client.Minecraft.getInstance().level.registryAccess();
        net.minecraft.world.item.ItemStack hoverStack = null;
        String hoverExtra = null;

        for (int i = firstIdx; i < lastIdx; i++)
        {
            int idx = i - offset;   // index within `list`
            // Indexes outside the held window are skipped and stay blank until the requested page
            // arrives.
            if (idx < 0 || idx >= list.size()) continue;
            var tag = list.getCompound(idx);
            int col = (i - firstIdx) % cols;
            int row = (i - firstIdx) / cols;
            int ix = ox + col * 20;
            int iy = top + row * 20;

            net.minecraft.world.item.ItemStack stack = access == null ? net.minecraft.world.item.ItemStack.EMPTY
                    : net.minecraft.world.item.ItemStack.parseOptional(access, tag.getCompound("item"));
            boolean hov = mxv >= ix && mxv < ix + 18 && myv >= iy && myv < iy + 18;
            Draw.clippedPanel(g, ix, iy, 18, 18, 2, hov ? 1f : 0.6f);
            g.renderItem(stack, ix + 1, iy + 1);

            int count = tag.getInt("count");
            // Integer division truncates: 1,234,567 shows "1m", 45,300 shows "45k", and a count of
            // 1 or less shows nothing.
            String nm = count >= 1_000_000 ? (count / 1_000_000) + "m"
                    : count >= 1000 ? (count / 1000) + "k"
                    : count > 1 ? Integer.toString(count) : "";
            if (!nm.isEmpty())
            {
                PoseStack pose = g.pose();
                pose.pushPose();
                pose.translate(0, 0, 200);   // over the item model
                // Subtracting the scaled width right-aligns the count against the cell's right
                // edge.
                small(g, nm, ix + 17 - (int) (font.width(nm) * 0.75f), iy + 12, 0xFFFFFFFF);
                pose.popPose();
            }

            // Captured per stack so the click sends this stack's own slot.
            int slot = tag.getInt("slot");
            hits.add(new Hit(ix, iy, 18, 18, () ->
            {
                // Carrying something? Store it instead of taking.
                if (!menu.getCarried().isEmpty()) storeCursor();
                else send("storage_take", Integer.toString(slot), "");
            }));

            if (hov)
            {
                hoverStack = stack;
                hoverExtra = "Stored: " + count + " / " + tag.getInt("cap");
            }
        }

        // An empty stack gives no tooltip.
        pendingTip = hoverStack != null && !hoverStack.isEmpty() ? hoverStack : null;
        pendingExtra = hoverExtra;

        // No manual scrollbar: the wheel scrolls the view (see mouseScrolled).
    }

    private void storeCursor()
    {
        if (!menu.getCarried().isEmpty())
            send("storage_deposit_cursor", "", "");
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick)
    {
        // Cleared before super.render calls renderBg, so in the Cells view, where nothing sets it,
        // no stale stack tooltip remains.
        pendingTip = null;
        super.render(g, mx, my, partialTick);
        // Network stacks are not real slots, so vanilla's renderTooltip never
        // covers them — tooltip the stack by hand instead.
        if (pendingTip != null && menu.getCarried().isEmpty() && hoveredSlot == null)
        {
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null)
            {
                java.util.List<net.minecraft.network.chat.Component> lines =
                        new java.util.ArrayList<>(Screen_getTooltip(mc, pendingTip));
                if (pendingExtra != null)
                    lines.add(Component.literal(pendingExtra).withStyle(net.minecraft.ChatFormatting.AQUA));
                g.renderComponentTooltip(font, lines, mx, my);
            }
        }
        else if (gridTip != null && menu.getCarried().isEmpty())
            g.renderTooltip(font, Component.literal(gridTip), mx, my);
        else
            renderTooltip(g, mx, my);
    }

    /**
     * Thin wrapper over the static Screen helper for an item's tooltip lines.
     */
    private static java.util.List<net.minecraft.network.chat.Component> Screen_getTooltip(
            net.minecraft.client.Minecraft mc, net.minecraft.world.item.ItemStack stack)
    {
        return net.minecraft.client.gui.screens.Screen.getTooltipFromItem(mc, stack);
    }

    /**
     * Only hits with a non-null action count; if no hit matches, search focus drops and the click
     * goes to vanilla slot handling.
     */
    @Override public boolean mouseClicked(double mx, double my, int button)
    {
        // LIFO: the last-registered rect under the cursor wins, so a stack
        // stays clickable even when it sits over the (invisible) store-grid
        // hit area registered just before it.
        for (int i = hits.size() - 1; i >= 0; i--)
        {
            Hit hit = hits.get(i);
            if (mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h())
            {
                if (hit.run() != null)
                {
                    // Keep focus on the search box while editing it; click
                    // anywhere else to commit and leave it.
                    if (!(hit.w() == w - 36 - 120 && hit.h() == 14)) searching = false;
                    hit.run().run();
                    return true;
                }
            }
        }
        searching = false;
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean charTyped(char c, int mods)
    {
        // Control characters below 32 and 127 are ignored, and the query is capped at 32
        // characters; each accepted keystroke re-requests the view from offset 0.
        if (searching && !cellsTab && c >= 32 && c != 127 && query.length() < 32)
        {
            query += c;
            scroll = 0;
            wantedOffset = -1;
            send("storage_view", "0", query);
            return true;
        }
        return super.charTyped(c, mods);
    }

    @Override public boolean keyPressed(int key, int scan, int mods)
    {
        if (searching && !cellsTab)
        {
            // The search box owns every key while it is focused, or E would
            // close the container.
            if (key == 259 && !query.isEmpty())   // backspace
            {
                query = query.substring(0, query.length() - 1);
                scroll = 0;
                wantedOffset = -1;
                send("storage_view", "0", query);
                return true;
            }
            if (key == 257 || key == 335)   // enter: commit
            {
                searching = false;
                return true;
            }
            if (key == 256)   // escape clears / leaves the box, never the menu
            {
                if (!query.isEmpty())
                {
                    query = "";
                    scroll = 0;
                    wantedOffset = -1;
                    send("storage_view", "0", "");
                }
                else
                    searching = false;
                return true;
            }
            // Every other key is swallowed while searching.
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    // ----- cells ---------------------------------------------------------

    private void cells(GuiGraphics g, int ox, int top)
    {
        // mult scales stack size: with mult 4 each slot holds 256.
        var list = info.getList("cells", net.minecraft.nbt.Tag.TAG_COMPOUND);
        int mult = info.getInt("mult");

        small(g, info.getInt("totalSlots") + " slots \u00b7 " + mult + "x stacks (" + (64 * mult)
                        + " per slot) \u00b7 " + list.size() + " cells \u00b7 "
                        + info.getInt("interfaces") + " interfaces",
                ox, top, Draw.argb(220, 0x9FE0FF));
        top += 11;
        small(g, "Treasury: " + info.getString("treasury")
                        + " \u00b7 every cell counts, touching or not. Touching cells look like one vault.",
                ox, top, Draw.argb(190, 0x8C9BB4));
        top += 16;

        if (list.isEmpty())
        {
            para(g, "No Storage Cells yet. Place one inside your land.", ox, top, w - 36,
                    Draw.argb(200, 0x8C9BB4));
            return;
        }

        int rowH = 18;
        // Rows fit in the space above the inventory less 24 px; here scroll counts cells and is
        // clamped so the last cell can reach the bottom row.
        int rows = Math.max(1, (y + 214 - 24 - top) / rowH);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
        int maxLevel = info.getInt("maxLevel");
        boolean perms = info.getBoolean("canManage");

        for (int i = scroll; i < list.size() && i < scroll + rows; i++)
        {
            var tag = list.getCompound(i);
            int ry = top + (i - scroll) * rowH;
            Draw.clippedPanel(g, ox, ry, w - 36, 16, 2, 0.6f);
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            int level = tag.getInt("level");
            small(g, "Cell " + (i + 1) + " \u00b7 Lv " + level + "/" + maxLevel
                            + " \u00b7 +" + tag.getInt("slots") + " slots"
                            + " \u00b7 " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ(),
                    ox + 5, ry + 5, Draw.argb(230, 0xE6ECF5));
            if (level < maxLevel)
            {
                // The cell's packed position, as a decimal string, identifies it to the server.
                String key = Long.toString(tag.getLong("pos"));
                String cost = tag.getString("cost");
                // Without the canManage permission the button draws disabled and takes no clicks.
                button(g, "Upgrade", x + w - 18 - 54, ry + 1, 54, 14, perms,
                        () -> send("cell_upgrade_t", key, ""), 0x7CF2A8);
                // The cost is right-aligned 6 px left of the button, using the scaled text width.
                small(g, cost, x + w - 18 - 54 - 6 - (int) (font.width(cost) * 0.75f), ry + 5,
                        Draw.argb(220, 0xFFCE6E));
            }
            else
                small(g, "Max", x + w - 18 - 24, ry + 5, Draw.argb(190, 0x8C9BB4));
        }
        if (!perms)
            small(g, "Only the Ruler, Co-Ruler, a General or a Steward can upgrade cells.",
                    ox, y + 214 - 22, Draw.argb(190, 0x8C9BB4));
    }

    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy)
    {
        // One step per wheel event, with wheel-up lowering scroll; scroll may go negative or too
        // high here, and the next draw clamps it. Always returning true keeps vanilla from
        // handling the wheel.
        scroll -= (int) Math.signum(dy);
        return true;
    }
}
