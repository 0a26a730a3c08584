/*
 * Shows one letter read from a tag: a recipient line, an optional underlined subject, a
 * word-wrapped body that scrolls inside a clipped area, and a right-aligned signature. Layout is
 * set in init from the screen size. The wheel changes the scroll offset, and render clamps it
 * before drawing.
 */
package com.evsalia.tensuranations.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Shows a letter on a paper-coloured panel; clicking outside the panel closes it. */
public final class LetterScreen extends Screen {

    /**
     * Colours are ARGB with full alpha.
     */
    private static final int PAPER = 0xFFEFE3C6;
    private static final int PAPER_EDGE = 0xFFB89B6A;
    private static final int INK = 0xFF3A2A1A;
    private static final int INK_SOFT = 0xFF7A6248;

    private final CompoundTag letter;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Pixel offset of the body text; the wheel can push it out of range, and render pulls it back
     * each frame.
     */
    private double scroll;

    public LetterScreen(CompoundTag letter) {
        super(Component.literal("Letter"));
        this.letter = letter;
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The panel is at most 260 by 240 and shrinks to keep a 10 pixel margin on small screens;
        // init runs again on resize, so the box follows.
        w = Math.min(260, width - 20);
        h = Math.min(240, height - 20);
        x = (width - w) / 2;
        y = (height - h) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0x90000000);
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, PAPER_EDGE);
        g.fill(x, y, x + w, y + h, PAPER);

        int cy = y + 10;
        String toLine = "To " + letter.getString("to") + (letter.getBoolean("toNation") ? " (nation)" : "");
        g.drawString(font, toLine, x + 12, cy, INK_SOFT, false);
        cy += 12;
        String subject = letter.getString("subject");
        if (!subject.isBlank()) {
            g.drawString(font, subject, x + 12, cy + 2, INK, false);
            // The underline width is capped at the text area, w - 24.
            g.fill(x + 12, cy + 12, x + 12 + Math.min(w - 24, font.width(subject)), cy + 13, INK_SOFT);
            cy += 18;
        }

        int bodyTop = cy + 4;
        int bodyBottom = y + h - 26;
        List<FormattedCharSequence> lines = font.split(Component.literal(letter.getString("body")), w - 24);
        int total = lines.size() * 11;
        // At 11 pixels per line, 30 lines are 330 pixels tall; in a 180 pixel body area the offset
        // stays between 0 and 150, and short letters stay at 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, total - (bodyBottom - bodyTop)));

        // Clipping keeps scrolled lines from drawing over the header and the signature.
        g.enableScissor(x, bodyTop, x + w, bodyBottom);
        int ly = bodyTop - (int) scroll;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x + 12, ly, INK, false);
            ly += 11;
        }
        g.disableScissor();

        String signature = "— " + letter.getString("from")
                + (letter.getBoolean("fromNation") ? " (nation)" : "");
        g.drawString(font, signature, x + w - 12 - font.width(signature), y + h - 18, INK_SOFT, false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Each wheel notch moves the text 20 pixels, and a positive deltaY scrolls back toward the
        // top.
        scroll -= deltaY * 20;
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Points on the panel's border count as inside.
        if (mx < x || mx > x + w || my < y || my > y + h) {
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }
}
