/*
 * Supplies the common frame for panel screens that draw in a scaled virtual coordinate space. init
 * tells the server a menu is open and fits the panel to the window. render fades and slides the
 * frame in, then calls the subclass body inside the scaled pose. Widgets drawn during body
 * register Hit rectangles, which mouseClicked tests in the same virtual units, and that list is
 * rebuilt every frame. Server data arrives through update and onSync, and removed tells the server
 * the menu closed.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared scaffolding for the scaled in-game panels. */
abstract class PanelScreen extends Screen {
    /**
     * Start time for the 400 ms fade-and-slide that render computes from it.
     */
    protected final long openedAt = Util.getMillis();
    protected float uiScale = 1f;
    /**
     * vw and vh are the window size in panel units; mxv and myv are the pointer in those units,
     * refreshed every frame and used by all hover tests.
     */
    protected int vw, vh, mxv, myv;
    protected int x, y, w, h;
    protected CompoundTag info;
    private final int prefW, prefH;
    /**
     * Latest server message; render shows it for 5000 ms after toastAt, in red tones when
     * toastError is set.
     */
    protected String toast;
    protected boolean toastError;
    protected long toastAt;
    /**
     * Clickable rectangles registered while drawing the current frame; render clears the list
     * before body refills it.
     */
    protected final List<Hit> hits = new ArrayList<>();
    /**
     * Raw pointer position in screen pixels, kept for itemTooltip, which draws outside the panel
     * scale.
     */
    protected int rmx, rmy;

    /**
     * Rectangle in panel units plus the action mouseClicked runs when it is hit.
     */
    protected record Hit(int x, int y, int w, int h, Runnable run) {}

    PanelScreen(String title, CompoundTag info, int prefW, int prefH) {
        super(Component.literal(title));
        this.info = info;
        this.prefW = prefW;
        this.prefH = prefH;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while a panel is open.
        return false;
    }

    @Override
    protected void init() {
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Fits a 560×340 design into 94% of the window, e.g. 854×480: min(1.433, 1.327) = 1.327,
        // giving vw 643 and vh 361.
        uiScale = Mth.clamp(Math.min(this.width * 0.94f / 560f, this.height * 0.94f / 340f), 0.6f, 3f);
        vw = (int) (this.width / uiScale);
        vh = (int) (this.height / uiScale);
        // Keeps a 24-unit margin; a 340×230 panel in 643×361 sits at x 151, y 65.
        w = Math.min(prefW, vw - 24);
        h = Math.min(prefH, vh - 24);
        x = (vw - w) / 2;
        y = (vh - h) / 2;
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    void update(CompoundTag info) {
        this.info = info;
    }

    /**
     * Each message overwrites the previous one, so only the last in the list is shown; an empty
     * list leaves the current toast untouched.
     */
    void onSync(CompoundTag msg) {
        for (Tag t : msg.getList("messages", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            toast = m.getString("text");
            toastError = m.getBoolean("error");
            toastAt = Util.getMillis();
        }
    }

    protected void send(String op, String a, String b) {
        PacketDistributor.sendToServer(new NationNet.Action(op, a, b));
    }

    /**
     * Left empty so the gradient drawn in render is the only backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /** 36-slot player inventory grid (9 per row, hotbar gapped below). */
    protected void drawInventory(GuiGraphics g, int x0, int y0,
                                 String label, IntConsumer onClick) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // Without a player nothing is drawn and no slot hits are registered.
        if (p == null) return;
        small(g, label, x0, y0 - 10, Draw.argb(200, 0x8C9BB4));
        String hover = null;
        for (int i = 0; i < 36; i++) {
            // Slots 0–8 (hotbar) go to row 3 with a 4-unit gap; e.g. slot 20 maps to column 2, row
            // 1.
            int col = i < 9 ? i : (i - 9) % 9;
            int row2 = i < 9 ? 3 : (i - 9) / 9;
            int sx = x0 + col * 18, sy = y0 + row2 * 18 + (row2 == 3 ? 4 : 0);
            var stack = p.getInventory().getItem(i);
            boolean hov = mxv >= sx && mxv < sx + 18 && myv >= sy && myv < sy + 18;
            Draw.clippedPanel(g, sx, sy, 18, 18, 2, hov ? 1f : 0.55f);
            if (!stack.isEmpty()) {
                g.renderItem(stack, sx + 1, sy + 1);
                g.renderItemDecorations(font, stack, sx + 1, sy + 1);
                if (hov) hover = stack.getHoverName().getString();
            }
            final int slot = i;
            // Every slot is registered, including empty ones, so onClick receives the raw
            // inventory index.
            hits.add(new Hit(sx, sy, 18, 18, () -> onClick.accept(slot)));
        }
        // The hovered item's name is printed under the grid, 78 units below y0.
        if (hover != null)
            small(g, hover, x0, y0 + 4 * 18 + 6, Draw.argb(230, 0xE6ECF5));
    }

    /** Full-sized item tooltip near the cursor (panels are scaled, so the
     *  normal hover can't be reused). */
    protected void itemTooltip(GuiGraphics g, ItemStack stack, String hint) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(mc, stack));
        if (hint != null) lines.add(Component.literal(hint).withStyle(ChatFormatting.AQUA));
        g.pose().pushPose();
        // Cancels the panel scale so the tooltip is drawn at normal size at the raw pointer
        // position; this only holds when called inside render's scaled pose.
        g.pose().scale(1f / uiScale, 1f / uiScale, 1f);
        g.renderComponentTooltip(font, lines, rmx, rmy);
        g.pose().popPose();
    }

    protected abstract void body(GuiGraphics g, long now);

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        long now = Util.getMillis();
        // Eased progress of the opening animation, used for background alpha, panel opacity and
        // the slide offset.
        float e = Draw.easeOut((now - openedAt) / 400f);
        g.fillGradient(0, 0, this.width, this.height,
                Draw.argb((int) (144 * e), 0x050A16), Draw.argb((int) (176 * e), 0x0B1630));
        rmx = mx;
        rmy = my;
        mxv = (int) (mx / uiScale);
        myv = (int) (my / uiScale);
        // Clearing before body runs means only widgets drawn this frame can be clicked.
        hits.clear();
        g.pose().pushPose();
        g.pose().scale(uiScale, uiScale, 1f);
        // Starts the panel 10 units low and slides it up as e approaches 1.
        g.pose().translate(0, (1f - e) * 10f, 0);
        Draw.clippedPanel(g, x, y, w, h, 7, e);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (144 * e), 0xFFCE6E));
        Draw.star(g, x + 14, y + 15, 2.6f, 0xFFCE6E, e);
        g.drawString(font, title, x + 24, y + 11, Draw.argb(255, 0xFFCE6E), false);
        body(g, now);
        // The toast is clipped to the panel's inner width so it never overflows the frame.
        if (toast != null && now - toastAt < 5000)
            small(g, clipSmall(toast, w - 36), x + 18, y + h - 38,
                    Draw.argb(255, toastError ? 0xFFB0B0 : 0xB8F5CF));
        g.pose().popPose();
    }

    protected String clip(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (s.length() > 1 && font.width(s + "...") > maxW) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    protected String clipSmall(String s, int maxW) {
        // small draws at 0.75 scale, so a limit of 300 panel units allows 400 unscaled font units.
        return clip(s, (int) (maxW / 0.75f));
    }

    /** Small text at 0.75 scale. */
    protected void small(GuiGraphics g, String s, int tx, int ty, int argb) {
        g.pose().pushPose();
        // Translating before scaling keeps the text origin at (tx, ty) while only the glyphs
        // shrink.
        g.pose().translate(tx, ty, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, argb, false);
        g.pose().popPose();
    }

    /** Wrapped paragraph of small text; returns the y after it. */
    protected int para(GuiGraphics g, String s, int tx, int ty, int maxW, int argb) {
        // Wraps at the unscaled equivalent of maxW and steps 8 units per line; the returned y lets
        // callers stack content below.
        for (var line : font.split(Component.literal(s), (int) (maxW / 0.75f))) {
            g.pose().pushPose();
            g.pose().translate(tx, ty, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, 0, 0, argb, false);
            g.pose().popPose();
            ty += 8;
        }
        return ty;
    }

    protected void button(GuiGraphics g, String label, int bx, int by, int bw, int bh,
                          boolean d, Runnable run) {
        button(g, label, bx, by, bw, bh, d, run, 0xFFCE6E);
    }

    protected void button(GuiGraphics g, String label, int bx, int by, int bw, int bh,
                          boolean d, Runnable run, int accent) {
        // Disabled buttons never show hover.
        boolean hov = d && mxv >= bx && mxv < bx + bw && myv >= by && myv < by + bh;
        Draw.clippedPanel(g, bx, by, bw, bh, 3, d ? 1f : 0.5f);
        if (hov) Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(224, accent));
        // Centres an 8-unit-tall label; with bh 16 it is drawn 4 units below the top.
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2,
                !d ? Draw.argb(120, 0x8C9BB4) : hov ? -1 : Draw.argb(240, 0xE6ECF5), false);
        // Disabled buttons register no hit, so they ignore clicks.
        if (d) hits.add(new Hit(bx, by, bw, bh, run));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        double sx = mx / uiScale, sy = my / uiScale;
        // Iterates a snapshot so an action that changes hits, such as closing the screen, cannot
        // disturb the loop; the first matching rectangle in drawing order wins, whatever mouse
        // button is pressed.
        for (Hit hit : List.copyOf(hits))
            if (sx >= hit.x() && sx < hit.x() + hit.w() && sy >= hit.y() && sy < hit.y() + hit.h()) {
                hit.run().run();
                return true;
            }
        return super.mouseClicked(mx, my, btn);
    }
}
