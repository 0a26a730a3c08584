/*
 * Plays a timed evolution cinematic from a tag that carries the nation name, the old and new
 * titles, an accent colour, an announce flag and a list of unlock strings. On every frame, render
 * works out the elapsed seconds since construction and picks which phases to draw from that alone.
 * Beyond that clock, the only state that changes is three one-shot sound flags. Drawing happens on
 * a virtual canvas of vw by vh units, which init sizes from the window and render scales back up
 * to pixels. Clicking after the sequence ends, or pressing escape at any time, swaps to a
 * NationScreen.
 */
package com.evsalia.tensuranations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Full-screen cinematic played when a nation evolves. Driven entirely by
 * elapsed time: the aura gathers, burst, reveal, unlock summary.
 */
public final class EvolveScreen extends Screen {

    /**
     * Source of all displayed text and colour; absent keys read as empty strings, zero or false
     * through the CompoundTag getters.
     */
    private final CompoundTag info;
    /**
     * Set at construction, so the timeline counts from when the screen object is built, not from
     * when it is first shown.
     */
    private final long start = Util.getMillis();
    private final List<String> unlocks = new ArrayList<>();
    /**
     * Each flag makes its sound play once; startSound also stops the opening sound replaying when
     * init runs again on a window resize.
     */
    private boolean startSound, flashSound, unlockSound;
    /**
     * Maps the virtual canvas to window pixels; vw and vh hold the canvas size in those virtual
     * units.
     */
    private float uiScale = 1f;
    private int vw, vh;

    // Timeline (seconds)
    static final float GATHER = 1.6f, BURST = 2.8f, FLASH = 3.3f, REVEAL = 3.6f;

    public EvolveScreen(CompoundTag info) {
        super(Component.literal("Evolution"));
        this.info = info;
        for (Tag t : info.getList("unlocks", Tag.TAG_STRING)) unlocks.add(t.getAsString());
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override protected void init() {
        // Fits a 560 by 340 canvas into 94 percent of the window. For 1920 by 1080 the ratios are
        // 3.22 and 2.99; the smaller wins, which gives a canvas of about 643 by 361.
        uiScale = Mth.clamp(Math.min(width * 0.94f / 560f, height * 0.94f / 340f), 0.6f, 3.0f);
        vw = (int) (width / uiScale); vh = (int) (height / uiScale);
        if (!startSound) { startSound = true;
            Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.7f, 1.0f)); }
    }

    float t() { return (Util.getMillis() - start) / 1000f; }
    /**
     * The sequence ends 1.2 s after the reveal plus 0.35 s per unlock, matching the cascade
     * stagger; with three unlocks that is 3.6 + 1.2 + 1.05 = 5.85 s.
     */
    boolean done() { return t() > REVEAL + 1.2f + unlocks.size() * 0.35f; }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* render paints its own backdrop */ }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        float time = t();
        long now = Util.getMillis();
        int accent = info.getInt("color");
        // Backdrop: dark gradient under a starfield that brightens until the burst
        g.fillGradient(0, 0, width, height, Draw.argb(240, 0x03060F), Draw.argb(248, 0x0A1430));
        // Starfield brightness ramps from 0.6 at the start to 1.0 at the burst, then holds.
        float bloom = (time < BURST) ? (0.6f + 0.4f * (time / BURST)) : 1.0f;
        Draw.starfield(g, 0, 0, width, height, 160, now, bloom);

        // Sounds are triggered from render, so each one fires on the first frame past its
        // threshold.
        if (time > BURST && !flashSound) { flashSound = true;
            Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f)); }
        if (time > REVEAL + 0.6f && !unlockSound) { unlockSound = true;
            Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.0f)); }

        PoseStack pose = g.pose();
        pose.pushPose(); pose.scale(uiScale, uiScale, 1f);
        // The centre sits 20 units above the canvas middle to leave room for the text stacked
        // below it.
        float cx = vw / 2f, cy = vh / 2f - 20f;

        // Phase 1: gathering aura spiralling inward
        if (time < BURST) {
            // k runs from 0 to 1 over the gather period; each radius is multiplied by 1 -
            // Draw.easeOut(k) and then gets a 4-unit floor, pulling all 48 particles into the
            // core.
            float k = Mth.clamp(time / GATHER, 0f, 1f);
            for (int i = 0; i < 48; i++) {
                float ang = Draw.hash(i, 3) * 6.2831855f + time * 0.6f;
                float r = (200f * Draw.hash(i, 7) + 60f) * (1f - Draw.easeOut(k)) + 4f;
                float px = cx + Mth.cos(ang) * r, py = cy + Mth.sin(ang) * r * 0.7f;
                Draw.star(g, px, py, 1.4f + Draw.hash(i, 9) * 1.6f, (i % 3 == 0) ? 0xFFCE6E : 0x5CC8FF, 0.4f + 0.6f * k);
            }
            // core orb growing
            float orb = Mth.clamp((time - 0.8f) / 2.0f, 0f, 1f);
            Draw.star(g, cx, cy, 4f + 14f * orb + Mth.sin(time * 20f) * orb * 2f, 0xFFCE6E, 0.6f + 0.4f * orb);
            // pre-fade tag we evolved from
            float preFade = 1f - Mth.clamp(time / GATHER, 0f, 1f);
            if (preFade > 0.02f && !info.getString("from").isEmpty())
                centered(g, info.getString("from"), cx, cy + 40f, 1.6f, Draw.argb((int)(255*preFade), 0xE6ECF5));
            centered(g, info.getString("nation"), cx, cy - 60f, 1.2f, Draw.argb((int)(220*Mth.clamp(1f-(time/BURST)+0.3f,0,1)), accent));
        }

        // Phase 2: shockwave rings + radial flash burst
        if (time >= GATHER) {
            for (int r = 0; r < 4; r++) {
                // Four rings start 0.22 s apart from the end of the gather, and each lives 1.4 s;
                // ring 1, for example, is drawn from 1.82 s to 3.22 s, and outside that window rp
                // leaves (0,1) and the ring is skipped.
                float rp = (time - GATHER - r * 0.22f) / 1.4f;
                if (rp <= 0f || rp >= 1f) continue;
                float rad = 10f + Draw.easeOut(rp) * (180 + r * 40);
                int col = (r % 2 == 0) ? 0xFFCE6E : 0x5CC8FF;
                ring(g, cx, cy, rad, 1.5f + (1f - rp) * 2f, Draw.argb((int)(220*(1f-rp)), col));
            }
            // fl starts 0.4 s before the burst, at 2.4 s, and runs for 1.2 s; the 16 rays lengthen
            // while their alpha drops toward zero.
            float fl = Mth.clamp((time - BURST + 0.4f) / 1.2f, 0f, 1f);
            if (fl > 0f && fl < 1f) for (int i = 0; i < 16; i++) {
                float ang = i * 6.2831855f / 16f + 0.2f;
                float r1 = 20 + fl * 60, r2 = 40 + fl * 260;
                Draw.line(g, cx + Mth.cos(ang)*r1, cy + Mth.sin(ang)*r1, cx + Mth.cos(ang)*r2, cy + Mth.sin(ang)*r2, 1.2f, Draw.argb((int)(180*(1f-fl)), i%2==0?0xFFCE6E:0xFFFFFF));
            }
        }

        // Full-screen camera-flash around the reveal
        if (time >= BURST && time < 3.8f) {
            // Alpha rises over 0.5 s from the burst to the flash, then falls over 0.5 s to zero at
            // 3.8 s; at 3.05 s f is 0.5, giving alpha 115. vw and vh are used because the fill
            // sits under the uiScale pose, so it still covers the whole window.
            float f = time < FLASH ? (time-BURST)/0.5f : 1f - (time-FLASH)/0.5f;
            g.fill(0, 0, vw, vh, Draw.argb((int)(230*Mth.clamp(f,0,1)), 0xFFF6DC));
        }

        // Phase 3: reveal name + unlock summary
        if (time >= FLASH) {
            // The reveal easing starts at 3.3 s, at the flash peak, and completes 0.8 s later.
            float rv = Draw.easeOut(Mth.clamp((time - REVEAL + 0.3f) / 0.8f, 0f, 1f));
            // final aura ring held
            for (int r = 0; r < 3; r++) ring(g, cx, cy, 70 + r * 16 + Mth.sin(time*1.5f + r)*3f, 1f, Draw.argb((int)(70*rv), r==1?0xFFCE6E:0x5CC8FF));
            Draw.star(g, cx, cy - 52f, 5f + Mth.sin(time*3f)*0.8f, 0xFFCE6E, rv);
            centered(g, info.getString("nation"), cx, cy - 34f, 1.2f, Draw.argb((int)(230*rv), accent));
            // The new title starts 1.4 units larger and shrinks to 2.6 as rv reaches one.
            centered(g, info.getString("to"), cx, cy - 12f, 2.6f + (1f - rv) * 1.4f, Draw.argb((int)(255*rv), 0xFFCE6E));
            centered(g, "has evolved", cx, cy + 22f, 1.0f, Draw.argb((int)(200*rv), 0xE6ECF5));

            // Voice of the World announcement (types out)
            if (info.getBoolean("announce")) {
                String ann = "<<Voice of the World>> Confirmed. " + info.getString("nation") + " has risen to " + info.getString("to") + ".";
                // Types 40 characters per second from 4.0 s, so 20 characters show at 4.5 s; the
                // clamp keeps substring within the string.
                int chars = (int) Mth.clamp((time - REVEAL - 0.4f) * 40f, 0, ann.length());
                if (chars > 0) centered(g, ann.substring(0, chars), cx, cy + 36f, 0.8f, Draw.argb(230, 0xE0A8FF));
            }

            // Unlocks cascade in
            float uy = cy + (info.getBoolean("announce") ? 54 : 42);
            for (int i = 0; i < unlocks.size(); i++) {
                // Each unlock eases in over 0.5 s, 0.35 s after the previous one and starting at
                // 4.2 s, while sliding 16 units left into its centred place.
                float up = Draw.easeOut(Mth.clamp((time - REVEAL - 0.6f - i * 0.35f) / 0.5f, 0f, 1f));
                if (up <= 0f) continue;
                String line = unlocks.get(i);
                // Centring uses the 0.85 text scale that is applied below.
                float lx = cx - font.width(line) * 0.85f / 2f + (1f - up) * 16f;
                Draw.star(g, lx - 8f, uy + i * 12 + 3f, 2f, 0xFFCE6E, up);
                pose.pushPose(); pose.translate(lx, uy + i * 12, 0); pose.scale(0.85f, 0.85f, 1f);
                g.drawString(font, line, 0, 0, Draw.argb((int)(240*up), 0xE6ECF5), false); pose.popPose();
            }
            if (done()) {
                float pulse = 0.5f + 0.5f * Mth.sin(time * 4f);
                centered(g, "Click to continue", cx, vh - 18, 0.8f, Draw.argb((int)(120 + 100*pulse), 0x8C9BB4));
            }
        }
        pose.popPose();
    }

    private void ring(GuiGraphics g, float cx, float cy, float r, float th, int c) {
        // Approximates the ellipse with 64 straight segments; the vertical radius is 0.75 of the
        // horizontal.
        int seg = 64;
        for (int i = 0; i < seg; i++) {
            float a0 = i * 6.2831855f / seg, a1 = (i + 1) * 6.2831855f / seg;
            Draw.line(g, cx + Mth.cos(a0)*r, cy + Mth.sin(a0)*r*0.75f, cx + Mth.cos(a1)*r, cy + Mth.sin(a1)*r*0.75f, th, c);
        }
    }
    private void centered(GuiGraphics g, String s, float cx, float cy, float scale, int c) {
        // Translates before scaling, so the text is centred on cx by its own scaled width, with
        // its top edge at cy.
        PoseStack pose = g.pose(); pose.pushPose(); pose.translate(cx, cy, 0); pose.scale(scale, scale, 1);
        g.drawString(font, s, -font.width(s) / 2, 0, c, false); pose.popPose();
    }

    /**
     * Clicks are always consumed; before the sequence finishes they do nothing.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) { if (done()) { back(); return true; } return true; }
    /**
     * Key code 256 is the GLFW escape key, which skips the cinematic at any time; every other key
     * is swallowed, so the default Screen key handling never runs.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if (keyCode == 256) { back(); return true; } return true; }
    /**
     * Replaces this screen with a new NationScreen instead of closing it.
     */
    private void back() { Minecraft.getInstance().setScreen(new NationScreen()); }
}
