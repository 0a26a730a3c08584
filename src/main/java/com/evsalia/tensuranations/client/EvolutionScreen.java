/*
 * Client screen for an evolution altar. It draws a server-supplied CompoundTag snapshot of the
 * player's items, each item's evolution paths with catalyst counts, and the magicule infusion
 * figures, all in a virtual coordinate space scaled by uiScale. Each render rebuilds the list of
 * clickable rectangles while drawing, and mouseClicked tests clicks against that list, so clicks
 * act on whatever the last frame showed. Actions go to the server as NationNet.Action packets that
 * carry the altar position from the snapshot. init and removed send MenuState true and false
 * around the screen's lifetime, and update swaps in a new snapshot.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.net.NationNet;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * The Evolution Altar. Lists the player's EP-holding gear, shows the paths a
 * selected item can evolve into, and lets the player evolve a charged item or
 * infuse max magicule into it.
 */
public final class EvolutionScreen extends Screen {

    /**
     * Snapshot keys read here are items, pos, ratio, debt, maxMagicule, toast and toastError; each
     * item compound adds slot, id, name, ep, max, charged, take and paths.
     */
    private CompoundTag info;
    private final long openedAt = Util.getMillis();
    /**
     * scroll is an offset in virtual pixels; render clamps it every frame, so it may briefly hold
     * out-of-range values.
     */
    private float uiScale = 1f, scroll;
    /**
     * selected holds an item's "slot" value, not its list index, and -1 means no selection; mxv
     * and myv are the mouse position converted to virtual coordinates by render.
     */
    private int vw, vh, x, y, w, h, mxv, myv, selected = -1;
    /**
     * Starts at open time so a toast already in the first snapshot still shows for the 8-second
     * window.
     */
    private long toastAt = Util.getMillis();

    /**
     * A clickable rectangle in virtual coordinates, paired with its action.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final List<Hit> hits = new ArrayList<>();

    public static Map<String, List<String>> PATHS = Map.of();

    private static final int ACCENT = 0x7FE6FF;

    public EvolutionScreen(CompoundTag info) {
        super(Component.literal("Evolution Altar"));
        this.info = info;
    }

    /**
     * Keeps the current selection; render clears it if the selected slot is missing from the new
     * item list. Resetting toastAt restarts the toast's display window.
     */
    void update(CompoundTag info) {
        this.info = info;
        this.toastAt = Util.getMillis();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Picks the largest scale at which a 560x340 layout fits in 94% of the window, limited to
        // 0.6–3. Example: a 1920x1080 window gives min(3.22, 2.99) = 2.99, so vw=643, vh=361, the
        // panel is 420x320 and it sits at x=111, y=20.
        this.uiScale = Mth.clamp(Math.min(this.width * 0.94f / 560f, this.height * 0.94f / 340f), 0.6f, 3f);
        this.vw = (int) (this.width / this.uiScale);
        this.vh = (int) (this.height / this.uiScale);
        // The panel keeps at least 12 virtual pixels of margin on each side when the virtual
        // screen is small.
        this.w = Math.min(420, this.vw - 24);
        this.h = Math.min(320, this.vh - 24);
        this.x = (this.vw - this.w) / 2;
        this.y = (this.vh - this.h) / 2;
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
    }

    private void send(String action, String extra) {
        // The altar position is stored as a long and sent as its decimal string; extra holds
        // action-specific data such as a slot number.
        PacketDistributor.sendToServer(new NationNet.Action(action, Long.toString(info.getLong("pos")), extra));
    }

    /**
     * Left empty because render paints its own gradient backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    /**
     * Unparseable or unregistered ids give ItemStack.EMPTY, which callers check before drawing an
     * icon.
     */
    private static ItemStack stack(String id) {
        var rl = ResourceLocation.tryParse(id);
        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(rl));
        }
        return ItemStack.EMPTY;
    }

    /**
     * Linear search by slot value; returns null when nothing is selected or the slot is no longer
     * in the snapshot.
     */
    private CompoundTag sel() {
        for (Tag t : info.getList("items", Tag.TAG_COMPOUND)) {
            if (((CompoundTag) t).getInt("slot") == this.selected) {
                return (CompoundTag) t;
            }
        }
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // appear covers the first 400 ms after opening. It scales the backdrop and outline alpha
        // and drives the 10-pixel upward slide applied below.
        float appear = Draw.easeOut((now - this.openedAt) / 400f);
        g.fillGradient(0, 0, this.width, this.height,
                Draw.argb((int) (0xC0 * appear), 0x050A16),
                Draw.argb((int) (0xD8 * appear), 0x0B1630));
        Draw.starfield(g, 0, 0, this.width, this.height, 70, now, appear);

        // Mouse coordinates are divided by uiScale so hover and hit tests use the same units as
        // the layout.
        this.mxv = (int) (mouseX / this.uiScale);
        this.myv = (int) (mouseY / this.uiScale);
        // Hits are rebuilt on every frame so stale rectangles from an earlier layout never fire.
        this.hits.clear();

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.scale(this.uiScale, this.uiScale, 1f);
        pose.translate(0, (1f - appear) * 10f, 0);

        Draw.clippedPanel(g, this.x, this.y, this.w, this.h, 7, appear);
        Draw.outline(g, this.x, this.y, this.w, this.h, 7, Draw.argb((int) (0x90 * appear), ACCENT));
        Draw.star(g, this.x + 14, this.y + 15, 2.6f, ACCENT, appear);
        g.drawString(this.font, "Evolution Altar", this.x + 24, this.y + 11, Draw.argb(255, ACCENT), false);
        small(g, "Charged gear evolves here. You choose the path.", this.x + 24, this.y + 22,
                Draw.argb(200, 0x9FE0FF));

        ListTag items = this.info.getList("items", Tag.TAG_COMPOUND);
        if (this.selected >= 0 && sel() == null) {
            this.selected = -1;
        }
        int listRight = this.x + 150;
        g.drawString(this.font, "Your gear", this.x + 14, this.y + 36, Draw.argb(255, 0xE6ECF5), false);
        int listTop = this.y + 48, listBottom = this.y + this.h - 70;
        int rowH = 22;
        // Example: 10 items of 22 px in a 202 px list area (320 - 70 - 48) give maxScroll 18; when
        // the items fit, it is 0.
        float maxScroll = Math.max(0, items.size() * rowH - (listBottom - listTop));
        this.scroll = Mth.clamp(this.scroll, 0, maxScroll);

        if (items.isEmpty()) {
            wrap(g, "Nothing you carry holds EP. Weapons and armor of Tensura do.", this.x + 14, listTop + 2,
                    listRight - this.x - 24, Draw.argb(190, 0x8C9BB4));
        }
        // Scissor bounds are given in unscaled screen pixels, so the virtual list bounds are
        // multiplied by uiScale.
        g.enableScissor((int) ((this.x + 10) * this.uiScale), (int) (listTop * this.uiScale),
                (int) ((listRight - 4) * this.uiScale), (int) (listBottom * this.uiScale));
        int ry = listTop - (int) this.scroll;
        for (Tag t : items) {
            CompoundTag it = (CompoundTag) t;
            // Rows fully outside the list area are neither drawn nor clickable, but ry still
            // advances so later rows keep their positions.
            if (ry + rowH <= listTop || ry >= listBottom) {
                ry += rowH;
                continue;
            }
            int slot = it.getInt("slot");
            boolean picked = slot == this.selected;
            boolean charged = it.getBoolean("charged");
            int rw = listRight - this.x - 22;
            // Hover is limited to the visible part of the row, so a half-hidden row only
            // highlights inside the list area.
            boolean hov = this.mxv >= this.x + 12 && this.mxv < this.x + 12 + rw
                    && this.myv >= Math.max(ry, listTop) && this.myv < Math.min(ry + rowH - 2, listBottom);
            Draw.clippedPanel(g, this.x + 12, ry, rw, rowH - 2, 3, 1f);
            if (picked || hov) {
                Draw.outline(g, this.x + 12, ry, rw, rowH - 2, 3,
                        Draw.argb(picked ? 0xE0 : 0x90, picked ? 0x7CF2A8 : ACCENT));
            }
            ItemStack st = stack(it.getString("id"));
            if (!st.isEmpty()) {
                g.renderItem(st, this.x + 14, ry + 1);
            }
            g.drawString(this.font, this.font.plainSubstrByWidth(it.getString("name"), rw - 24),
                    this.x + 32, ry + 2, charged ? Draw.argb(255, 0xFFCE6E) : Draw.argb(240, 0xE6ECF5), false);
            double mc = it.getDouble("max");
            // A non-positive max gives an empty bar instead of dividing by zero; ep above max is
            // capped at a full bar.
            double frac = mc <= 0 ? 0 : Math.min(1.0, it.getDouble("ep") / mc);
            g.fill(this.x + 32, ry + 13, this.x + 32 + rw - 24, ry + 16, Draw.argb(0x80, 0x1A2744));
            g.fill(this.x + 32, ry + 13, this.x + 32 + (int) ((rw - 24) * frac), ry + 16,
                    Draw.argb(255, charged ? 0xFFCE6E : ACCENT));
            // rows scrolled partly out of view are only clickable inside the list area
            if (this.myv >= listTop && this.myv < listBottom) {
                // The lambda captures the slot number, so a click selects by slot even if the list
                // order changes in the next snapshot.
                this.hits.add(new Hit(this.x + 12, ry, rw, rowH - 2, () -> this.selected = slot));
            }
            ry += rowH;
        }
        g.disableScissor();

        int rx = listRight + 6, rw2 = this.x + this.w - 14 - rx;
        CompoundTag sl = sel();
        if (sl != null) {
            boolean charged = sl.getBoolean("charged");
            g.drawString(this.font, sl.getString("name"), rx, this.y + 36,
                    Draw.argb(255, charged ? 0xFFCE6E : 0xE6ECF5), false);
            // The " / max" part appears only when max is positive.
            small(g, "EP " + fmt(sl.getDouble("ep"))
                            + (sl.getDouble("max") > 0 ? " / " + fmt(sl.getDouble("max")) : "")
                            + (charged ? "  CHARGED" : ""),
                    rx, this.y + 47, Draw.argb(230, charged ? 0xFFCE6E : 0x8C9BB4));
            ListTag paths = sl.getList("paths", Tag.TAG_COMPOUND);
            int py = this.y + 62;
            // Three cases: no paths shows a final-form note, paths on an uncharged item adds a
            // note and pushes the boxes down 20 px, and a charged item shows the boxes at once.
            if (paths.isEmpty()) {
                wrap(g, "This is a final form. It cannot evolve further, but you can still infuse EP into it.",
                        rx, py, rw2, Draw.argb(190, 0x8C9BB4));
            } else if (!charged) {
                wrap(g, "Not charged yet. It must gather more EP before it can evolve. It could become:",
                        rx, py, rw2, Draw.argb(190, 0x8C9BB4));
                py += 20;
            }
            int slot = sl.getInt("slot");
            for (Tag pt : paths) {
                CompoundTag p = (CompoundTag) pt;
                ListTag req = p.getList("catalyst", Tag.TAG_COMPOUND);
                // Each catalyst adds a 9 px line: a path with two catalysts gets a 42 px box.
                int boxH = 24 + req.size() * 9;
                // Path boxes are not scrolled, so the loop stops at the first box that would reach
                // the footer area, and later paths are not drawn.
                if (py + boxH > this.y + this.h - 70) {
                    break;
                }
                // Evolve is enabled only for a charged item on a path flagged ready; button
                // registers no hit when it is disabled.
                boolean chosenPath = charged && p.getBoolean("ready");
                Draw.clippedPanel(g, rx, py, rw2, boxH, 3, 1f);
                ItemStack ps = stack(p.getString("to"));
                if (!ps.isEmpty()) {
                    g.renderItem(ps, rx + 3, py + 3);
                }
                g.drawString(this.font, this.font.plainSubstrByWidth(p.getString("toName"), rw2 - 86),
                        rx + 22, py + 3, Draw.argb(250, 0xE6ECF5), false);
                int ty = py + 17;
                for (Tag rt : req) {
                    CompoundTag r = (CompoundTag) rt;
                    // A catalyst passes when have >= need; only the have count is shown in the
                    // label.
                    boolean ok = r.getInt("have") >= r.getInt("need");
                    small(g, (ok ? "✔ " : "✘ ") + r.getString("label") + " (" + r.getInt("have") + ")",
                            rx + 22, ty, Draw.argb(230, ok ? 0x7CF2A8 : 0xFFB0B0), rw2 - 90);
                    ty += 9;
                }
                String to = p.getString("to");
                button(g, "Evolve", rx + rw2 - 56, py + 4, 52, 15, chosenPath,
                        () -> send("evo_go", slot + "|" + to));
                py += boxH + 3;
            }
        } else {
            wrap(g, "Pick an item on the left. When its EP bar is full it is charged, and the paths it can take appear here.",
                    rx, this.y + 40, rw2, Draw.argb(190, 0x8C9BB4));
        }

        int footY = this.y + this.h - 64;
        g.fill(this.x + 12, footY - 2, this.x + this.w - 12, footY - 1, Draw.argb(0x60, ACCENT));
        CompoundTag infusing = sel();
        // With no selection take is 0, which also disables Infuse below.
        double take = infusing == null ? 0 : infusing.getDouble("take");
        small(g, "Infusion: give up max magicule to charge the selected item. Never evolves it. Your magicule grows back with time and kills.",
                this.x + 14, footY + 1, Draw.argb(200, 0x9FE0FF), this.w - 28);
        // The preview EP is take times ratio: 500 magicule at ratio 0.2 shows 100 EP.
        small(g, (infusing == null ? "Pick an item. One ritual: " : "This ritual: ")
                        + fmt(take) + " magicule gives " + fmt(take * this.info.getDouble("ratio")) + " EP."
                        + "   Owed: " + fmt(this.info.getDouble("debt"))
                        + "   Max: " + fmt(this.info.getDouble("maxMagicule")),
                this.x + 14, footY + 11, Draw.argb(230, 0xFFCE6E));

        int by = this.y + this.h - 26;
        button(g, "Infuse", this.x + 14, by, 60, 16, infusing != null && take >= 1,
                () -> send("evo_infuse", "" + this.selected));
        button(g, "Close", this.x + this.w - 14 - 50, by, 50, 16, true, this::onClose);
        String toast = this.info.getString("toast");
        // The toast shows for 8 seconds after opening or after the last update, in red when
        // toastError is set.
        if (!toast.isEmpty() && now - this.toastAt < 8000) {
            wrap(g, toast, this.x + 82, by - 1, this.w - 150,
                    Draw.argb(255, this.info.getBoolean("toastError") ? 0xFFB0B0 : 0xB8F5CF));
        }
        pose.popPose();
    }

    /**
     * Examples: 2,500,000 gives "2.50M", 12,345 gives "12.3k", 42.0 gives "42" and 7.5 gives
     * "7.5". String.format uses the default locale, so the decimal separator can vary.
     */
    private static String fmt(double v) {
        if (v >= 1_000_000) {
            return String.format("%.2fM", v / 1_000_000);
        }
        if (v >= 10_000) {
            return String.format("%.1fk", v / 1000);
        }
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private void small(GuiGraphics g, String text, int dx, int dy, int color, int maxW) {
        // Text is drawn at 0.75 scale, so the limit is converted to unscaled font width: maxW 300
        // allows 400 font pixels.
        small(g, this.font.plainSubstrByWidth(text, (int) (maxW / 0.75f)), dx, dy, color);
    }

    private void small(GuiGraphics g, String text, int dx, int dy, int color) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(dx, dy, 0);
        pose.scale(0.75f, 0.75f, 1f);
        g.drawString(this.font, text, 0, 0, color, false);
        pose.popPose();
    }

    private void wrap(GuiGraphics g, String text, int dx, int dy, int width, int color) {
        PoseStack pose = g.pose();
        int ty = dy;
        // Wrapping uses the same 0.75 conversion, and each line moves down 9 virtual pixels.
        for (FormattedCharSequence line : this.font.split(Component.literal(text), (int) (width / 0.75f))) {
            pose.pushPose();
            pose.translate(dx, ty, 0);
            pose.scale(0.75f, 0.75f, 1f);
            g.drawString(this.font, line, 0, 0, color, false);
            pose.popPose();
            ty += 9;
        }
    }

    private void button(GuiGraphics g, String label, int dx, int dy, int bw, int bh, boolean enabled, Runnable action) {
        // Disabled buttons never show hover, are drawn at 0.45 instead of 1, and register no hit.
        boolean hov = enabled && this.mxv >= dx && this.mxv < dx + bw && this.myv >= dy && this.myv < dy + bh;
        Draw.clippedPanel(g, dx, dy, bw, bh, 3, enabled ? 1f : 0.45f);
        if (hov) {
            Draw.outline(g, dx, dy, bw, bh, 3, Draw.argb(0xE0, ACCENT));
        }
        // Centers the label horizontally by its measured width and vertically by an 8-pixel text
        // height.
        g.drawString(this.font, label, dx + (bw - this.font.width(label)) / 2, dy + (bh - 8) / 2,
                !enabled ? Draw.argb(120, 0x8C9BB4) : hov ? 0xFFFFFFFF : Draw.argb(240, 0xE6ECF5), false);
        if (enabled) {
            // Buttons are registered after the list rows, so they come later in hits and win in
            // mouseClicked's reverse scan.
            this.hits.add(new Hit(dx, dy, bw, bh, action));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves the list 16 virtual pixels, wherever the mouse is; the next
        // render clamps the result.
        this.scroll -= (float) sy * 16f;
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        double ux = mx / this.uiScale, uy = my / this.uiScale;
        // Scans from the end so the most recently drawn rectangle wins where rectangles overlap,
        // and only one action runs per click.
        for (int i = this.hits.size() - 1; i >= 0; i--) {
            Hit hit = this.hits.get(i);
            if (ux >= hit.x && ux < hit.x + hit.w && uy >= hit.y && uy < hit.y + hit.h) {
                hit.run.run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
