/*
 * A non-pausing client screen for donating an amount to a nation's treasury, built from an info
 * tag handed to its constructor. init tells the server the menu is open, computes one UI scale and
 * a virtual canvas, and rebuilds the amount field while keeping its text; removed tells the server
 * it closed. Each frame render draws inside a pose scaled by that factor and records button
 * rectangles, which mouseClicked tests after dividing mouse coordinates by the same scale. onSync
 * refreshes the carried text and shows the latest message as a toast for five seconds.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Quick-donate window: an amount field, a donate button and an "all" shortcut.
 */
public final class DonateScreen extends Screen {
    /**
     * Only read here: name, color and level feed the header, and pos is sent with every donation.
     */
    private final CompoundTag info;
    private final long openedAt = Util.getMillis();

    /**
     * Screen pixels per virtual unit; every panel coordinate below is in virtual units.
     */
    private float uiScale = 1f;
    /**
     * Virtual canvas size, the screen size divided by uiScale.
     */
    private int vw, vh;
    private int x, y, w, h;
    /**
     * Mouse position in virtual units, refreshed each render so button() can test hover.
     */
    private int mxv, myv;

    private EditBox amount;
    private String carried;
    private String toast;
    private boolean toastError;
    private long toastAt;

    /**
     * A clickable rectangle in virtual units with its action; the list is rebuilt every frame, so
     * clicks always match the buttons last drawn.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private final List<Hit> hits = new ArrayList<>();

    public DonateScreen(CompoundTag info) {
        super(Component.literal("Donate"));
        this.info = info;
        this.carried = info.getString("carried");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Fits a 560x340 design area into 94% of the window. For a 1920x1080 window: min(3.229,
        // 2.986) = 2.986, giving a 643x361 canvas and a panel at (201, 114).
        uiScale = Mth.clamp(Math.min(width * 0.94f / 560f, height * 0.94f / 340f), 0.6f, 3.0f);
        vw = (int) (width / uiScale);
        vh = (int) (height / uiScale);
        w = 240;
        h = 132;
        x = (vw - w) / 2;
        y = (vh - h) / 2;

        // init runs again on every resize, so the old field's text carries over; on the first call
        // there is no field yet and it starts empty.
        String keep = amount == null ? "" : amount.getValue();
        // Field coordinates are virtual, because render draws it inside the scaled pose.
        amount = new EditBox(font, x + 18, y + 72, 90, 12, Component.literal("Amount"));
        amount.setBordered(false);
        amount.setMaxLength(24);
        amount.setTextColor(0xFFE6ECF5);
        amount.setHint(Component.literal("5s").withStyle(s -> s.withColor(0x5A6A84)));
        amount.setValue(keep);
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    /**
     * Each entry in messages overwrites the toast, so only the last one shows and its time
     * restarts the five-second window; an empty list leaves the current toast alone.
     */
    void onSync(CompoundTag d) {
        carried = d.getString("carried");
        // The list holds compound tags, which makes the cast below hold.
        ListTag ms = d.getList("messages", Tag.TAG_COMPOUND);
        for (Tag t : ms) {
            CompoundTag em = (CompoundTag) t;
            toast = em.getString("text");
            toastError = em.getBoolean("error");
            toastAt = Util.getMillis();
        }
    }

    /**
     * The position goes as a decimal string and the amount as typed, or the literal "all" from the
     * All button.
     */
    private void send(String amt) {
        PacketDistributor.sendToServer(new NationNet.Action("donate",
                Long.toString(info.getLong("pos")), amt));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background is drawn in render.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // Rises from 0 to 1 over the first 400 ms after the screen is built; it scales every alpha
        // and the panel's slide.
        float open = Draw.easeOut((now - openedAt) / 400f);

        // Drawn before the scale push, in real pixels, so it always covers the whole window.
        g.fillGradient(0, 0, width, height,
                Draw.argb((int) (192 * open), 0x050A16), Draw.argb((int) (216 * open), 0x0B1630));
        Draw.starfield(g, 0, 0, width, height, 70, now, open);

        mxv = (int) (mouseX / uiScale);
        myv = (int) (mouseY / uiScale);
        hits.clear();

        PoseStack ps = g.pose();
        ps.pushPose();
        ps.scale(uiScale, uiScale, 1f);
        // At open 0 the panel sits 10 virtual units low and rises to rest as open reaches 1.
        ps.translate(0, (1f - open) * 10f, 0);

        Draw.clippedPanel(g, x, y, w, h, 7, open);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (144 * open), Draw.GOLD));
        Draw.star(g, x + 14, y + 15, 2.6f, Draw.GOLD, open);
        g.drawString(font, "Treasury of " + info.getString("name"), x + 24, y + 11,
                Draw.argb(255, info.getInt("color")), false);
        small(g, info.getString("level"), x + 24, y + 22, Draw.argb(200, Draw.CYAN_SOFT));

        // Help line, wrapped to the panel width.
        int ty = y + 36;
        // The wrap width is divided by 0.75 because lines are drawn at 75% size: (240 - 36) / 0.75
        // = 272 font units fill 204 virtual units.
        List<FormattedCharSequence> lines = font.split(Component.literal(
                "Donations go straight into this nation's treasury. You carry "
                        + carried + "."), (int) ((w - 36) / 0.75f));
        for (FormattedCharSequence line : lines) {
            ps.pushPose();
            ps.translate(x + 18, ty, 0);
            ps.scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, 0, 0, Draw.argb(220, Draw.SILVER), false);
            ps.popPose();
            ty += 9;
        }

        // Amount field + buttons.
        Draw.clippedPanel(g, amount.getX() - 4, amount.getY() - 3, amount.getWidth() + 8, 14, 2, 1f);
        if (amount.isFocused()) {
            Draw.outline(g, amount.getX() - 4, amount.getY() - 3, amount.getWidth() + 8, 14, 2,
                    Draw.argb(192, Draw.GOLD));
        }
        // Given virtual mouse coordinates, since the field lives in the scaled space.
        amount.render(g, mxv, myv, partialTick);

        // The Donate action reads the field when clicked, not when drawn.
        button(g, "Donate", x + 120, y + 69, 50, 16, () -> send(amount.getValue()));
        button(g, "All", x + 174, y + 69, 46, 16, () -> send("all"));
        button(g, "Close", x + w / 2 - 30, y + h - 26, 60, 16, this::onClose);

        // toast stays null until the first onSync message, then shows for 5000 ms.
        if (toast != null && (now - toastAt) < 5000) {
            small(g, toast, x + 18, y + 92, Draw.argb(255, toastError ? 0xFFB0B0 : 0xB8F5CF));
        }
        ps.popPose();
    }

    /**
     * Draws text at 75% size with its top-left corner at (px, py).
     */
    private void small(GuiGraphics g, String text, int px, int py, int color) {
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(px, py, 0);
        ps.scale(0.75f, 0.75f, 1f);
        g.drawString(font, text, 0, 0, color, false);
        ps.popPose();
    }

    /**
     * Draws a button and registers its hit box; a 30-wide label in a 50-wide button starts 10
     * units in, and text sits (16 - 8) / 2 = 4 units down.
     */
    private void button(GuiGraphics g, String label, int bx, int by, int bw, int bh, Runnable run) {
        boolean hot = mxv >= bx && mxv < bx + bw && myv >= by && myv < by + bh;
        Draw.clippedPanel(g, bx, by, bw, bh, 3, 1f);
        if (hot) {
            Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(224, Draw.GOLD));
        }
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2,
                hot ? 0xFFFFFFFF : Draw.argb(240, Draw.SILVER), false);
        hits.add(new Hit(bx, by, bw, bh, run));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Same division as render, so these coordinates match the stored hits and the field.
        double gx = mouseX / uiScale, gy = mouseY / uiScale;
        boolean onField = gx >= amount.getX() - 4 && gx < amount.getX() + amount.getWidth() + 4
                && gy >= amount.getY() - 3 && gy < amount.getY() + 11;
        // Every click sets focus, so a click anywhere off the field unfocuses it.
        amount.setFocused(onField);
        if (onField) {
            amount.mouseClicked(gx, gy, button);
            return true;
        }
        // Uses the rectangles from the last frame; the first match runs and consumes the click.
        for (Hit hit : hits) {
            if (gx >= hit.x() && gx < hit.x() + hit.w() && gy >= hit.y() && gy < hit.y() + hit.h()) {
                hit.run().run();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // escape
            onClose();
            return true;
        }
        // While the field is focused every key is consumed here and never reaches super, and Enter
        // submits without clearing the field.
        if (amount.isFocused()) {
            if (keyCode == 257 || keyCode == 335) { // enter / numpad enter
                send(amount.getValue());
                return true;
            }
            amount.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters reach the field only while it has focus.
        if (amount.isFocused()) {
            return amount.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
