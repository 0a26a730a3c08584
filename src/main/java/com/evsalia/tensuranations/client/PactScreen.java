/*
 * Shows an altar's pact screen. All content comes from a tag sent by the server; each click sends
 * an Action packet carrying the altar position, and the server answers with a new tag through
 * update. render scales a fixed virtual layout to the screen, draws either the active pact or the
 * blessing, curse and offer columns, and records a clickable rectangle for each control as it
 * draws. mouseClicked tests the rectangles from the last frame. MenuState packets tell the server
 * when the screen opens and closes.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The altar's pact page: left, the two blessings to choose and the possible
 * curses; right, the items that can be offered, the current tier with its
 * curse chance, and progress toward the next tier. Sealing binds the pact.
 */
public final class PactScreen extends Screen {
    private CompoundTag info;
    /**
     * Start time of the 400 ms fade-in and rise animation in render.
     */
    private final long openedAt = Util.getMillis();
    private float uiScale = 1f;
    private int vw, vh;

    /**
     * Panel bounds and mouse position in virtual units, i.e. screen coordinates divided by
     * uiScale.
     */
    private int x, y, w, h;
    private int mxv, myv;
    private float scroll;
    /**
     * Time the current toast arrived; a toast is shown for 8000 ms after it.
     */
    private long toastAt = Util.getMillis();

    /**
     * Clickable rectangle in virtual units, cleared and refilled on every render.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private final List<Hit> hits = new ArrayList<>();

    private static final String[] TIERS = {"Humble", "Fair", "Grand", "Legendary"};
    /**
     * Offered value needed to reach each tier, indexed like TIERS; used only for the progress bar.
     */
    private static final double[] STEPS = {0, 8, 24, 64};

    public PactScreen(CompoundTag info) {
        super(Component.literal(info.getString("title")));
        this.info = info;
    }

    /**
     * Replaces the displayed data and restarts the toast timer, so a new server message is shown
     * for the full 8 seconds.
     */
    void update(CompoundTag info) {
        this.info = info;
        this.toastAt = Util.getMillis();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Fits a 560x340 virtual area into 94% of the screen. Example: a 480x270 screen gives
        // min(0.806, 0.746) = 0.746, so vw = 643, vh = 361, the panel is 380x337 at (131, 12).
        uiScale = Mth.clamp(Math.min(width * 0.94f / 560f, height * 0.94f / 340f), 0.6f, 3.0f);
        vw = (int) (width / uiScale);
        vh = (int) (height / uiScale);
        w = Math.min(380, vw - 24);
        h = Math.min(344, vh - 24);
        x = (vw - w) / 2;
        y = (vh - h) / 2;
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    private void send(String op, String target) {
        // The altar position is sent as the decimal string of its packed long.
        PacketDistributor.sendToServer(new NationNet.Action(op, Long.toString(info.getLong("pos")), target));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The tint and starfield are drawn in render().
    }

    private int accent() { return info.getBoolean("holy") ? 0xFFE9A8 : 0xC77DFF; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        long now = Util.getMillis();
        // Grows from 0 to 1 over the first 400 ms after opening; it fades the backdrop and panel
        // and lifts the panel by up to 10 units.
        float open = Draw.easeOut((now - openedAt) / 400f);
        g.fillGradient(0, 0, width, height,
                Draw.argb((int) (0xC0 * open), 0x050A16), Draw.argb((int) (0xD8 * open), 0x0B1630));
        Draw.starfield(g, 0, 0, width, height, 70, now, open);

        // The mouse is converted to virtual units to match the scaled layout; hits is rebuilt
        // below, so clicks only see controls drawn this frame.
        mxv = (int) (mouseX / uiScale);
        myv = (int) (mouseY / uiScale);
        hits.clear();

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.scale(uiScale, uiScale, 1f);
        float rise = (1f - open) * 10f;
        pose.translate(0, rise, 0);

        Draw.clippedPanel(g, x, y, w, h, 7, open);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (0x90 * open), accent()));
        Draw.star(g, x + 14, y + 15, 2.6f, accent(), open);
        g.drawString(font, info.getString("title"), x + 24, y + 11, Draw.argb(0xFF, accent()), false);
        small(g, "Choose two blessings. The altar answers with one random curse.", x + 24, y + 22,
                Draw.argb(0xC8, 0x9FE0FF));

        // With an active pact only its text and Close are shown; the pose must be popped before
        // returning to keep the push balanced.
        if (info.getBoolean("active")) {
            small(g, "You are bound by a pact:", x + 18, y + 44, Draw.argb(0xF0, 0xFFCE6E));
            wrap(g, info.getString("activeText"), x + 18, y + 56, w - 36, Draw.argb(0xE6, 0xE6ECF5));
            button(g, "Close", x + w / 2 - 30, y + h - 26, 60, 16, true, this::onClose);
            pose.popPose();
            return;
        }

        int colLeft = x + 18;
        int split = x + w / 2 - 6;

        // ----- BLESSINGS (left column) -----
        g.drawString(font, "Blessings", x + 18, y + 38, Draw.argb(0xFF, 0xE6ECF5), false);
        ListTag blessings = info.getList("blessings", Tag.TAG_COMPOUND);
        int by = y + 52;
        for (Tag bt : blessings) {
            CompoundTag b = (CompoundTag) bt;
            boolean on = b.getBoolean("on");
            int bw = split - colLeft - 4;
            boolean hover = mxv >= colLeft && mxv < colLeft + bw && myv >= by && myv < by + 20;
            Draw.clippedPanel(g, colLeft, by, bw, 19, 3, 1f);
            if (on || hover) {
                Draw.outline(g, colLeft, by, bw, 19, 3,
                        Draw.argb(on ? 0xE0 : 0x90, on ? 0x7CF2A8 : accent()));
            }
            g.drawString(font, (on ? "✔ " : "○ ") + b.getString("name"), colLeft + 6, by + 1,
                    on ? Draw.argb(0xFF, 0x7CF2A8) : Draw.argb(0xF0, 0xE6ECF5), false);
            small(g, b.getString("desc"), colLeft + 6, by + 10, Draw.argb(0xBE, 0x8C9BB4));
            String bid = b.getString("id");
            // The whole blessing row is clickable; the id is copied into a local so the lambda
            // sends this row's id.
            hits.add(new Hit(colLeft, by, bw, 19, () -> send("pact_pick", bid)));
            by += 20;
        }

        // Possible curses, listed below the blessings.
        int cy = by + 2;
        g.drawString(font, "Possible curses", colLeft, cy, Draw.argb(0xFF, 0xFF9A9A), false);
        ListTag curses = info.getList("curses", Tag.TAG_COMPOUND);
        int cw = split - colLeft;
        for (int i = 0; i < curses.size(); i++) {
            CompoundTag cr = (CompoundTag) curses.get(i);
            small(g, cr.getString("name") + ": " + cr.getString("desc"), colLeft, cy + 11 + i * 9,
                    Draw.argb(0xDC, 0xFFB0B0), cw - 4);
        }

        // ----- OFFER (right column) -----
        int rx = split + 8;
        int rw = x + w - 18 - rx;
        g.drawString(font, "Offering", rx, y + 38, Draw.argb(0xFF, 0xE6ECF5), false);
        double value = info.getDouble("value");
        int tier = info.getInt("tier");
        int[] minutes = info.getIntArray("minutes");
        // tier must be 0 to 3, since TIERS and STEPS are indexed with it; a short minutes array
        // shows 0.
        small(g, TIERS[tier] + " pact: " + fmt(value) + " offered, " + (minutes.length > tier ? minutes[tier] : 0) + " minutes",
                rx, y + 50, Draw.argb(0xF0, 0xFFCE6E));
        int[] chances = info.getIntArray("curseChance");
        // A missing chance entry is shown as a 100% curse chance.
        int cc = chances.length > tier ? chances[tier] : 100;
        small(g, cc == 0 ? "No curse at this tier." : cc + "% chance of a curse, lasting " + info.getInt("curseShare") + "% of the pact",
                rx, y + 59, Draw.argb(0xE6, cc == 0 ? 0x7CF2A8 : 0xFFB0B0));

        // Tier progress bar toward the next step.
        double lo = STEPS[tier];
        double hi = tier < 3 ? STEPS[tier + 1] : lo;
        // Example: tier 1 with 16 offered gives (16 - 8) / (24 - 8) = 0.5, a half bar. At tier 3
        // lo equals hi, so the bar is simply shown full.
        float prog = tier >= 3 ? 1f : (float) Mth.clamp((value - lo) / (hi - lo), 0.0, 1.0);
        g.fill(rx, y + 70, rx + rw, y + 74, Draw.argb(0x80, 0x1A2744));
        g.fill(rx, y + 70, rx + (int) (rw * prog), y + 74, Draw.argb(0xFF, accent()));
        if (tier < 3) {
            small(g, "Next tier at " + fmt(hi) + ": " + (chances.length > tier + 1
                    ? (chances[tier + 1] == 0 ? "no curse" : chances[tier + 1] + "% curse chance") : ""),
                    rx, y + 76, Draw.argb(0xAA, 0x8C9BB4));
        }

        // Offer pool.
        ListTag offers = info.getList("offers", Tag.TAG_COMPOUND);
        int listTop = y + 92;
        int listBottom = y + h - 56;
        int row = 22;
        // Largest scroll offset: total row height minus the visible list height. Example: 10 rows
        // of 22 in a 196-unit list give 220 - 196 = 24.
        float max = Math.max(0, offers.size() * row - (listBottom - listTop));
        // mouseScrolled does not clamp, so the offset is clamped here each frame, also after the
        // list shrinks.
        scroll = Mth.clamp(scroll, 0, max);
        if (offers.isEmpty()) {
            wrap(g, "Nothing you carry is accepted. Bring iron, gold, emeralds, diamonds, netherite, magic crystals or coins.",
                    rx, listTop + 2, rw, Draw.argb(0xBE, 0x8C9BB4));
        }
        // The scissor box is given in unscaled screen pixels, so the virtual bounds are multiplied
        // by uiScale.
        g.enableScissor((int) (rx * uiScale), (int) (listTop * uiScale),
                (int) ((rx + rw) * uiScale), (int) (listBottom * uiScale));
        int oy = listTop - (int) scroll;
        for (Tag ot : offers) {
            CompoundTag off = (CompoundTag) ot;
            // Rows fully above or below the list are skipped but still advance oy.
            if (oy + row > listTop && oy < listBottom) {
                ResourceLocation id = ResourceLocation.tryParse(off.getString("id"));
                // An unknown or unparsable id gives an empty stack; the raw id is then shown as
                // the name.
                ItemStack stack = id != null && BuiltInRegistries.ITEM.containsKey(id)
                        ? new ItemStack(BuiltInRegistries.ITEM.get(id)) : ItemStack.EMPTY;
                Draw.clippedPanel(g, rx, oy, rw, row - 2, 3, 1f);
                if (!stack.isEmpty()) g.renderItem(stack, rx + 3, oy + 1);
                String nm = stack.isEmpty() ? off.getString("id") : stack.getHoverName().getString();
                // The name is cut short to leave room for the 1 and All buttons on the right.
                g.drawString(font, font.plainSubstrByWidth(nm, rw - 100), rx + 22, oy + 2,
                        Draw.argb(0xF0, 0xE6ECF5), false);
                small(g, "x" + off.getInt("count") + "  worth " + fmt(off.getDouble("worth")) + " each",
                        rx + 22, oy + 12, Draw.argb(0xB4, 0x8C9BB4));
                String itemId = off.getString("id");
                // Buttons are added only for rows within 2 units of fully visible, so a clipped
                // row cannot be clicked outside the list.
                if (oy >= listTop - 2 && oy + row <= listBottom + 2) {
                    button(g, "1", rx + rw - 62, oy + 3, 18, 14, true, () -> send("pact_offer", itemId + "|1"));
                    button(g, "All", rx + rw - 40, oy + 3, 36, 14, true, () -> send("pact_offer", itemId + "|all"));
                }
            }
            oy += row;
        }
        g.disableScissor();

        // Footer actions.
        boolean can = countOn(blessings) == 2 && value > 0;
        button(g, "Seal the pact", x + 18, y + h - 26, 90, 16, can, () -> send("pact_seal", ""));
        button(g, "Start over", x + 114, y + h - 26, 64, 16, true, () -> send("pact_clear", ""));
        button(g, "Close", x + w - 18 - 50, y + h - 26, 50, 16, true, this::onClose);

        String toast = info.getString("toast");
        if (!toast.isEmpty() && now - toastAt < 8000) {
            wrap(g, toast, x + 18, y + h - 52, w - 36,
                    Draw.argb(0xFF, info.getBoolean("toastError") ? 0xFFB0B0 : 0xB8F5CF));
        } else {
            // Without a recent toast, the footer shows how many blessings are chosen.
            small(g, countOn(blessings) + "/2 blessings chosen", x + 18, y + h - 46, Draw.argb(0xBE, 0x8C9BB4));
        }

        pose.popPose();
    }

    private static int countOn(ListTag list) {
        int n = 0;
        for (Tag t : list) if (((CompoundTag) t).getBoolean("on")) n++;
        return n;
    }

    private static String fmt(double v) {
        // Whole values print without decimals, others with one: 8.0 gives "8", 2.5 gives "2.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private void small(GuiGraphics g, String s, int sx, int sy, int color, int maxWidth) {
        // Text is drawn at 0.75 scale, so the width limit is divided by 0.75; a 150-unit limit
        // allows 200 unscaled pixels.
        small(g, font.plainSubstrByWidth(s, (int) (maxWidth / 0.75f)), sx, sy, color);
    }

    private void small(GuiGraphics g, String s, int sx, int sy, int color) {
        PoseStack p = g.pose();
        p.pushPose();
        p.translate(sx, sy, 0);
        p.scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, color, false);
        p.popPose();
    }

    private void wrap(GuiGraphics g, String text, int sx, int sy, int maxWidth, int color) {
        PoseStack p = g.pose();
        int line = sy;
        // Lines are split at the width divided by 0.75 to match the 0.75 scale, and placed 9 units
        // apart.
        for (FormattedCharSequence seq : font.split(Component.literal(text), (int) (maxWidth / 0.75f))) {
            p.pushPose();
            p.translate(sx, line, 0);
            p.scale(0.75f, 0.75f, 1f);
            g.drawString(font, seq, 0, 0, color, false);
            p.popPose();
            line += 9;
        }
    }

    private void button(GuiGraphics g, String label, int bx, int by, int bw, int bh, boolean enabled, Runnable run) {
        boolean hover = enabled && mxv >= bx && mxv < bx + bw && myv >= by && myv < by + bh;
        Draw.clippedPanel(g, bx, by, bw, bh, 3, enabled ? 1f : 0.45f);
        if (hover) Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(0xE0, accent()));
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2,
                !enabled ? Draw.argb(0x78, 0x8C9BB4) : hover ? 0xFFFFFFFF : Draw.argb(0xF0, 0xE6ECF5), false);
        // Disabled buttons are drawn faded and register no hit, so clicks on them fall through.
        if (enabled) hits.add(new Hit(bx, by, bw, bh, run));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves the list 16 units; scrolling up lowers the offset. The range is
        // clamped in the next render.
        scroll -= (float) sy * 16f;
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        double sx = mx / uiScale;
        double sy = my / uiScale;
        // Searches from the last hit added, so a control drawn later wins where rectangles
        // overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (sx >= hit.x && sx < hit.x + hit.w && sy >= hit.y && sy < hit.y + hit.h) {
                hit.run.run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
