/*
 * Client screen for a teleportation circle, driven entirely by a CompoundTag snapshot from the
 * server. init opens the session with a MenuState(true) packet and removed ends it with
 * MenuState(false); in between, update replaces the snapshot and onSync shows outcome messages.
 * Each render frame draws into a virtual coordinate space scaled by uiScale. Every enabled button
 * drawn registers a Hit in hits, which mouseClicked tests in the same virtual units, so clicks act
 * on what the last frame drew. Actions go back to the server as NationNet.Action packets keyed by
 * the circle's packed position.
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
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Teleportation Circle UI: lists the reachable destinations and, for
 *  players allowed to rename, offers renaming and the public/private toggle. */
public final class GateScreen extends Screen {
    /**
     * Server snapshot; keys read here include name, nation, color, canRename, open, charging,
     * cooldown, pos and dests.
     */
    private CompoundTag info;
    private final long openedAt = Util.getMillis();
    /**
     * Time the last snapshot arrived, used to count the cooldown down locally between syncs.
     */
    private long syncedAt = Util.getMillis();
    /**
     * uiScale maps screen units to virtual units; scroll is the destination list offset in virtual
     * units and is clamped on every render.
     */
    private float uiScale = 1f, scroll;
    /**
     * vw/vh are the virtual screen size, x/y/w/h the panel rectangle, and mxv/myv the mouse
     * position in virtual units from the last render.
     */
    private int vw, vh, x, y, w, h, mxv, myv;
    private EditBox nameBox;
    /** One-line outcome toast with its time (client-only). */
    private String toast;
    private boolean toastError;
    private long toastAt;
    /**
     * Time charging last switched on; it is the start of the 3-second progress bar.
     */
    private long chargeAt;
    /**
     * A clickable rectangle in virtual units together with the action it runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}
    /**
     * Rebuilt every frame by button, so it only holds buttons that were enabled and drawn.
     */
    private final List<Hit> hits = new ArrayList<>();

    public GateScreen(CompoundTag info) {
        super(Component.literal("Teleportation Circle"));
        this.info = info;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Screen.init also runs on a window resize, so this packet can be sent more than once
        // while the screen is open.
        PacketDistributor.sendToServer(
                new NationNet.MenuState(true));
        // Fits a 560×340 virtual layout into 94% of the window. For 1280×720 this gives min(2.149,
        // 1.991) = 1.991, so vw=643, vh=361, and the panel is 340×260 at (151, 50).
        uiScale = Mth.clamp(
                Math.min(width * 0.94f / 560f, height * 0.94f / 340f), 0.6f, 3f);
        vw = (int) (width / uiScale);
        vh = (int) (height / uiScale);
        w = Math.min(340, vw - 24);
        h = Math.min(260, vh - 24);
        x = (vw - w) / 2;
        y = (vh - h) / 2;
        // On a resize the old box still exists, so the typed text carries over instead of
        // resetting to the server name.
        String name = nameBox == null ? info.getString("name") : nameBox.getValue();
        nameBox = new EditBox(font, x + 18, y + 34, 140, 12, Component.literal("Name"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(32);
        nameBox.setTextColor(0xFFE6ECF5);
        nameBox.setValue(name);
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(
                new NationNet.MenuState(false));
    }

    /**
     * Requires init to have run, since nameBox is created there. chargeAt is set only when
     * charging turns from false to true, so the bar does not restart on every sync. A focused name
     * box keeps the user's edit.
     */
    void update(CompoundTag info) {
        boolean wasCharging = this.info.getBoolean("charging");
        this.info = info;
        this.syncedAt = Util.getMillis();
        if (info.getBoolean("charging") && !wasCharging) chargeAt = Util.getMillis();
        if (!nameBox.isFocused()) nameBox.setValue(info.getString("name"));
    }

    /**
     * Only the toast fields change here; the snapshot itself arrives through update.
     */
    void onSync(CompoundTag message) {
        // Each message overwrites the toast, so only the last one stays visible.
        for (var t : message.getList("messages", Tag.TAG_COMPOUND)) {
            var m = (CompoundTag) t;
            toast = m.getString("text");
            toastError = m.getBoolean("error");
            toastAt = Util.getMillis();
            // A successful travel closes the UI.
            if (!toastError && toast.startsWith("Arrived")) onClose();
        }
    }

    /**
     * mode names the action, name carries the circle position as decimal text, and data the
     * argument, which is the new name or a destination key.
     */
    private void send(String mode, String name, String data) {
        PacketDistributor.sendToServer(
                new NationNet.Action(mode, name, data));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background drawn in render.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // t rises from 0 at opening toward 1 at 400 ms and scales the backdrop alpha, the panel
        // fade and a 10-unit upward slide.
        float t = Draw.easeOut((now - openedAt) / 400f);
        g.fillGradient(0, 0, this.width, this.height,
                Draw.argb((int) (176 * t), 0x050A16),
                Draw.argb((int) (208 * t), 0x0B1630));
        Draw.starfield(g, 0, 0, this.width, this.height, 70, now, t);

        // The mouse is converted to virtual units for the hover tests in button and nameBox.
        mxv = (int) (mouseX / uiScale);
        myv = (int) (mouseY / uiScale);
        // Cleared before drawing, so hits only holds this frame's buttons.
        hits.clear();
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.scale(uiScale, uiScale, 1f);
        ps.translate(0, (1f - t) * 10f, 0);

        Draw.clippedPanel(g, x, y, w, h, 7, t);
        Draw.outline(g, x, y, w, h, 7, Draw.argb((int) (144 * t), 0x5CC8FF));
        Draw.star(g, x + 14, y + 15, 2.6f, 0x5CC8FF, t);
        g.drawString(font, "Teleportation Circle", x + 24, y + 11,
                Draw.argb(255, 0x9FE0FF), false);
        small(g, info.getString("nation"), x + 24 + font.width("Teleportation Circle") + 6, y + 12,
                Draw.argb(220, info.getInt("color")));

        // Name field (or plain name for non-stewards).
        int nameY = y + 34;
        if (info.getBoolean("canRename")) {
            Draw.clippedPanel(g, nameBox.getX() - 4, nameBox.getY() - 3,
                    nameBox.getWidth() + 8, 14, 2, 1);
            if (nameBox.isFocused()) {
                Draw.outline(g, nameBox.getX() - 4, nameBox.getY() - 3,
                        nameBox.getWidth() + 8, 14, 2, Draw.argb(192, 0xFFCE6E));
            }
            nameBox.render(g, mxv, myv, partialTick);
            // The lambda reads nameBox when clicked, so it sends whatever text is in the box at
            // that moment.
            button(g, "Rename", x + 168, nameY - 3, 52, 14, true,
                    () -> send("gate_rename", Long.toString(info.getLong("pos")), nameBox.getValue()));
            boolean open = info.getBoolean("open");
            button(g, open ? "Public" : "Private", x + w - 72, y + 7, 56, 14, true,
                    () -> send("gate_public", Long.toString(info.getLong("pos")), ""));
            // small draws at 0.75 scale, so the hint's width is multiplied by 0.75 to right-align
            // it 6 units left of the toggle button.
            small(g, open ? "open to everyone" : "click to open to everyone",
                    x + w - 72 - (int) (font.width(open ? "open to everyone"
                            : "click to open to everyone") * 0.75f) - 6, y + 11,
                    Draw.argb(190, open ? 0x7CF2A8 : 0x8C9BB4));
        } else {
            g.drawString(font, info.getString("name"), x + 18, nameY,
                    Draw.argb(255, 0xE6ECF5), false);
            if (info.getBoolean("open")) {
                small(g, "Public circle", x + 24 + font.width(info.getString("name")),
                        nameY + 1, Draw.argb(200, 0x7CF2A8));
            }
        }

        // Cooldown / charge line.
        int cooldownSecs = Math.max(0, info.getInt("cooldown")
                - (int) ((now - syncedAt) / 1000));
        boolean charging = info.getBoolean("charging");
        // Charging takes priority over the cooldown text. The cooldown shown is the synced value
        // minus whole seconds since the sync, floored at 0; for example, 10 with 2.5 s elapsed
        // shows 8s.
        small(g, charging ? "Charging... stay inside the circle"
                        : cooldownSecs > 0 ? "Settling: " + cooldownSecs + "s"
                        : "Everyone in the circle travels together",
                x + 228, nameY, Draw.argb(220, charging ? 0xFFCE6E
                        : cooldownSecs > 0 ? 0x8C9BB4 : 0x7CF2A8));
        if (charging) {
            // The bar fills over 3 s from chargeAt and then stays full.
            float phase = Math.min(1f, (now - chargeAt) / 3000f);
            g.fill(x + 18, nameY + 13, x + w - 18, nameY + 15, Draw.argb(80, 0x5CC8FF));
            g.fill(x + 18, nameY + 13, x + 18 + (int) ((w - 36) * phase), nameY + 15,
                    Draw.argb(224, 0x9FE0FF));
        }

        // Destination list.
        ListTag dests = info.getList("dests", Tag.TAG_COMPOUND);
        // The viewport runs from 56 below the panel top to 30 above its bottom; group headers take
        // 13 units and destinations 18.
        int top = y + 56, bottom = y + h - 30, rowH = 18;
        // Build display rows (group headers + destinations) so we can scroll.
        List<Object> rows = new ArrayList<>();
        String lastGroup = null;
        for (var d : dests) {
            var cd = (CompoundTag) d;
            // A header is added whenever the group differs from the previous entry, so an unsorted
            // list would repeat a group's header.
            if (!cd.getString("group").equals(lastGroup)) {
                lastGroup = cd.getString("group");
                rows.add(lastGroup);
            }
            rows.add(cd);
        }
        int total = 0;
        for (Object r : rows) total += (r instanceof String ? 13 : rowH);
        // For example, 3 headers and 10 destinations total 219 units against a 174-unit viewport
        // (h=260), giving a maxScroll of 45.
        float maxScroll = Math.max(0, total - (bottom - top));
        scroll = Mth.clamp(scroll, 0, maxScroll);
        // The scissor takes unscaled GUI coordinates, so the virtual rectangle is multiplied back
        // by uiScale.
        g.enableScissor((int) (x * uiScale), (int) (top * uiScale),
                (int) ((x + w) * uiScale), (int) (bottom * uiScale));
        int ry = top - (int) scroll;
        if (rows.isEmpty()) {
            small(g, "Nowhere to go yet. Build another circle in your land, find a "
                    + "waystone, or ask another nation to open their circles to you.",
                    x + 18, ry + 4, Draw.argb(190, 0x8C9BB4));
        }
        for (Object r : rows) {
            if (r instanceof String group) {
                Draw.star(g, x + 20, ry + 5, 1.8f, 0xFFCE6E, 1f);
                small(g, group, x + 26, ry + 2, Draw.argb(230, 0xFFCE6E));
                ry += 13;
                continue;
            }
            var d = (CompoundTag) r;
            // Only rows at least partly inside the viewport are drawn and get a Go hit; the others
            // just advance ry.
            if (ry > top - rowH && ry < bottom) {
                boolean ok = d.getBoolean("ok");
                Draw.clippedPanel(g, x + 14, ry, w - 28, 16, 3, ok ? 0.7f : 0.4f);
                g.fill(x + 15, ry + 3, x + 17, ry + 13,
                        Draw.argb(ok ? 255 : 90, d.getInt("color")));
                g.drawString(font, clip(d.getString("name"), 130), x + 22, ry + 4,
                        Draw.argb(ok ? 255 : 130, 0xE6ECF5), false);
                int dist = d.getInt("dist");
                // Meta shows the distance (or "other dimension" when dist < 0) plus the cost. With
                // an empty cost it adds " · free" when xp is false and nothing when xp is set; for
                // example, dist 250 with no cost and no xp gives "250 blocks · free". An
                // unavailable entry with a why text shows that text instead.
                String meta = (dist >= 0 ? dist + " blocks" : "other dimension")
                        + (d.getString("cost").isEmpty()
                                ? (d.getBoolean("xp") ? "" : " \u00b7 free")
                                : " \u00b7 " + d.getString("cost"));
                if (!ok && !d.getString("why").isEmpty()) meta = d.getString("why");
                // The budget is the space between x+160 and the Go button, less margins: 102 small
                // units when w=340.
                small(g, clipSmall(meta, w - 28 - 160 - 50), x + 160, ry + 5,
                        Draw.argb(200, ok ? 0x9FE0FF : 0xD08080));
                String key = d.getString("key");
                // Go is registered only when the entry is ok, nothing is charging and the cooldown
                // has run out; key is captured separately for each row.
                button(g, "Go", x + w - 14 - 40, ry + 1, 36, 14, ok && !charging && cooldownSecs <= 0,
                        () -> send("gate_go", Long.toString(info.getLong("pos")), key));
            }
            ry += rowH;
        }
        g.disableScissor();

        button(g, "Close", x + w / 2 - 30, y + h - 24, 60, 16, true, this::onClose);

        // Toast (outcome messages), shown for 5s.
        if (toast != null && now - toastAt < 5000) {
            small(g, clipSmall(toast, w - 36), x + 18, y + h - 38,
                    Draw.argb(255, toastError ? 0xFFB0B0 : 0xB8F5CF));
        }
        ps.popPose();
    }

    /**
     * Trims one character at a time until the text plus an ellipsis fits, keeping at least one
     * character before the ellipsis.
     */
    private String clip(String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        while (s.length() > 1 && font.width(s + "...") > maxWidth) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /**
     * Converts a width in 0.75-scaled units to font units for text drawn by small; for example, 90
     * becomes 120.
     */
    private String clipSmall(String s, int maxSmallWidth) {
        return clip(s, (int) (maxSmallWidth / 0.75f));
    }

    /**
     * Draws at three-quarter size with its top-left at (sx, sy) and restores the pose afterwards.
     */
    private void small(GuiGraphics g, String s, int sx, int sy, int color) {
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(sx, sy, 0);
        ps.scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, color, false);
        ps.popPose();
    }

    private void button(GuiGraphics g, String label, int bx, int by, int bw, int bh,
                        boolean enabled, Runnable action) {
        // Hover uses the mouse position stored by render, and only enabled buttons can be hot or
        // get a Hit.
        boolean hot = enabled && mxv >= bx && mxv < bx + bw && myv >= by && myv < by + bh;
        Draw.clippedPanel(g, bx, by, bw, bh, 3, enabled ? 1f : 0.5f);
        if (hot) Draw.outline(g, bx, by, bw, bh, 3, Draw.argb(224, 0x5CC8FF));
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + (bh - 8) / 2,
                enabled ? (hot ? 0xFFFFFFFF : Draw.argb(240, 0xE6ECF5))
                        : Draw.argb(120, 0x8C9BB4), false);
        if (enabled) hits.add(new Hit(bx, by, bw, bh, action));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks arrive in screen units and are divided by uiScale to match nameBox and hits.
        double vxm = mouseX / uiScale, vym = mouseY / uiScale;
        if (info.getBoolean("canRename")) {
            // Any click updates the name focus, whether inside or outside; the test area matches
            // the panel drawn around the box.
            boolean inName = vxm >= nameBox.getX() - 4 && vxm < nameBox.getX() + nameBox.getWidth() + 4
                    && vym >= nameBox.getY() - 3 && vym < nameBox.getY() + 11;
            nameBox.setFocused(inName);
            if (inName) { nameBox.mouseClicked(vxm, vym, button); return true; }
        }
        // Hits are tested in draw order, and the first match runs.
        for (Hit hit : hits) {
            if (vxm >= hit.x() && vxm < hit.x() + hit.w()
                    && vym >= hit.y() && vym < hit.y() + hit.h()) {
                hit.run().run();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double sx, double delta) {
        // Moves 20 virtual units per notch, with a positive delta moving toward the top; the next
        // render clamps the value.
        scroll -= (float) delta * 20f;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key. The first press leaves the name field, and a second press
        // closes the screen.
        if (keyCode == 256) {
            if (nameBox.isFocused()) { nameBox.setFocused(false); return true; }
            onClose();
            return true;
        }
        if (nameBox.isFocused()) {
            // 257 and 335 are GLFW's Enter and keypad Enter, and they commit the rename.
            if (keyCode == 257 || keyCode == 335) {
                nameBox.setFocused(false);
                send("gate_rename", Long.toString(info.getLong("pos")), nameBox.getValue());
                return true;
            }
            // All other keys go to the box and are consumed, so none reach the default screen
            // handling while typing.
            nameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (nameBox.isFocused()) return nameBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }
}
