/*
 * Static drawing helpers that build clipped panels, stepped outlines, rotated lines, stars and a
 * drifting starfield out of axis-aligned fill calls, using the pose transform for scale and
 * rotation. Colours are 24-bit RGB constants turned into packed ARGB by argb, which clamps the
 * alpha. Most helpers take a 0-1 alpha factor so callers can fade everything in during an opening
 * animation. line and star push the pose before changing it and pop it afterwards, so the caller's
 * transform is left as it was.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Shared drawing helpers: clipped-corner panels, crisp outlines, rotated
 * lines, stars and the drifting starfield. Everything is a stack of
 * {@code fill()} calls with the pose-scale trick.
 */
public final class Draw {
    /**
     * These carry no alpha byte; pass them through argb before drawing.
     */
    public static final int PANEL_TOP = 0x0B1426;
    public static final int PANEL_BOTTOM = 0x101E3A;
    public static final int CYAN = 0x5CC8FF;
    public static final int CYAN_SOFT = 0x9FE0FF;
    public static final int SILVER = 0xE6ECF5;
    public static final int MUTED = 0x8C9BB4;
    public static final int GREEN = 0x7CF2A8;
    public static final int GOLD = 0xFFCE6E;
    public static final int RED = 0xFF6B6B;

    private Draw() {}

    public static int argb(int a, int rgb) {
        // Alpha is clamped and rgb masked, so argb(300, 0x12FFCE6E) gives 0xFFFFCE6E and a
        // negative alpha gives a transparent colour.
        return (Mth.clamp(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Multiply the alpha channel by {@code f}. */
    public static int fade(int color, float f) {
        // The unsigned shift keeps alpha non-negative; for alpha 0xC0 and f = 0.5 the result has
        // alpha 96 (0x60).
        int a = (int) (((color >>> 24) & 0xFF) * Mth.clamp(f, 0f, 1f));
        return (a << 24) | (color & 0xFFFFFF);
    }

    /** Ease-out cubic. */
    public static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // easeOut(0.5) = 1 - 0.125 = 0.875; inputs past 1 hold at 1.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * A panel with simulated 45-degree "clipped" corners: outer layers are thin
     * horizontal chords, so the diagonal bite is only {@code radius}px.
     */
    public static void clippedPanel(GuiGraphics g, int x, int y, int w, int h, int radius, float alpha) {
        int top = argb((int) (216 * alpha), PANEL_TOP);
        int bottom = argb((int) (216 * alpha), PANEL_BOTTOM);
        // The gradient fills only the middle rows; the loop adds radius rows at the top and at the
        // bottom, inset by radius - i, so radius 3 gives insets 3, 2 and 1 toward the centre.
        g.fillGradient(x, y + radius, x + w, y + h - radius, top, bottom);
        for (int i = 0; i < radius; i++) {
            int inset = radius - i;
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, top);
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i,
                    argb((int) (216 * alpha), PANEL_BOTTOM));
        }
        int border = argb((int) (144 * alpha), CYAN);
        int inner = argb((int) (48 * alpha), CYAN);
        outline(g, x, y, w, h, radius, border);
        // A fainter second border 2 units inside, with a cut one smaller but at least 1.
        outline(g, x + 2, y + 2, w - 4, h - 4, Math.max(1, radius - 1), inner);
    }

    public static void outline(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
        // Straight edges stop cut units short of each corner, and the loop joins them with
        // one-unit diagonal steps; a cut of 0 draws a plain rectangle.
        g.fill(x + cut, y, x + w - cut, y + 1, color);
        g.fill(x + cut, y + h - 1, x + w - cut, y + h, color);
        g.fill(x, y + cut, x + 1, y + h - cut, color);
        g.fill(x + w - 1, y + cut, x + w, y + h - cut, color);
        for (int i = 0; i < cut; i++) {
            g.fill(x + cut - 1 - i, y + 1 + i, x + cut - i, y + 2 + i, color);
            g.fill(x + w - cut + i, y + 1 + i, x + w - cut + 1 + i, y + 2 + i, color);
            g.fill(x + cut - 1 - i, y + h - 2 - i, x + cut - i, y + h - 1 - i, color);
            g.fill(x + w - cut + i, y + h - 2 - i, x + w - cut + 1 + i, y + h - 1 - i, color);
        }
    }

    /** An arbitrary-angle line via a rotated fill. */
    public static void line(GuiGraphics g, float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.5f) {
            return;
        }
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(x1, y1, 0);
        ps.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        // A 100x1 fill is rotated by the line's angle and scaled so its length becomes len and its
        // height becomes thickness, with thickness extending to one side of the line; lines
        // shorter than 0.5 are skipped.
        ps.scale(len / 100f, thickness, 1f);
        g.fill(0, 0, 100, 1, color);
        ps.popPose();
    }

    /**
     * A four-pointed star: a soft halo, a horizontal and a vertical arm, and a
     * bright core.
     */
    public static void star(GuiGraphics g, float cx, float cy, float size, int color, float alpha) {
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, cy, 0);
        int dim = argb((int) (40 * alpha), color);
        int bright = argb((int) (255 * alpha), color);
        int mid = argb((int) (176 * alpha), color);
        float s = size;
        ps.pushPose();
        // Halo: at scale s/2 the two fills reach 1.5s and s from the centre, and their overlap
        // brightens the inner part; with size 2.6 that is 3.9 and 2.6 units.
        ps.scale(s / 2f, s / 2f, 1f);
        g.fill(-3, -3, 3, 3, dim);
        g.fill(-2, -2, 2, 2, dim);
        ps.popPose();
        // Arms.
        ps.pushPose();
        // Each arm is 8 units long scaled by s/4, so it reaches s from the centre and is one unit
        // thick.
        ps.scale(s / 4f, 0.5f, 1f);
        g.fill(-4, -1, 4, 1, mid);
        ps.popPose();
        ps.pushPose();
        ps.scale(0.5f, s / 4f, 1f);
        g.fill(-1, -4, 1, 4, mid);
        ps.popPose();
        ps.scale(0.5f, 0.5f, 1f);
        g.fill(-2, -2, 2, 2, bright);
        ps.popPose();
    }

    /** Cheap, stateless position hash in 0-1. */
    public static float hash(int seed, int salt) {
        // Integer overflow wraps by Java rules, which mixes the bits; the low 16 bits over 65535
        // give a value from 0 to 1 inclusive.
        int h = seed * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /**
     * Slow-drifting background stars. The seed is a function of index alone,
     * so the same stars appear on every call.
     */
    public static void starfield(GuiGraphics g, int originX, int originY, int w, int h,
                                 int count, long now, float alpha) {
        for (int i = 0; i < count; i++) {
            float bx = hash(i, 1) * w;
            float by = hash(i, 2) * h;
            float speed = 0.6f + hash(i, 3) * 1.4f;
            // Stars drift left at 0.6 to 2.0 units per second; Java's % keeps the sign of the
            // dividend, so negative results are moved back into 0..w.
            float px = (bx - (now / 1000f) * speed) % w;
            if (px < 0) {
                px += w;
            }
            // Brightness swings between 0.35 and 1.0, and each star's rate and phase differ so
            // they don't pulse together.
            float twinkle = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin((now / 600f) * (0.6f + hash(i, 4)) + i * 2.1f));
            int a = (int) (112 * twinkle * alpha);
            // A star is cyan when its fifth hash exceeds 0.7, otherwise silver.
            int c = hash(i, 5) > 0.7f ? CYAN_SOFT : SILVER;
            int sx = originX + (int) px;
            int sy = originY + (int) by;
            g.fill(sx, sy, sx + 1, sy + 1, argb(a, c));
        }
    }
}
