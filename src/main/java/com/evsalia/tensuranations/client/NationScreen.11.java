package com.evsalia.tensuranations.client;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

public final class NationScreen extends Screen {

    // the top-level tabs ─────

    enum Tab {
        OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"), PARTY("Party"),
        JOBS("Jobs"), LAND("Land"), TREASURY("Treasury"),
        NATIONS("Nations"), SEASON("Season"), TITLES("Titles"),
        SETTINGS("Settings"), GUIDE("Guide"), ADMIN("Admin");
        final String label;
        Tab(String label) { this.label = label; }
    }

    private Tab tab = NationScreen.lastTab;
    private float uiScale = 1f;
    private int px, py, pw, ph; // outer panel frame
    private int mxv, myv; // mouse in logical coords
    private final List<Hit> hits = new ArrayList<>();
    private final List<EditBox> shownBoxes = new ArrayList<>();

    private EditBox amountBox, inviteBox, renameBox, colorBox, taxBox, citizenBox, gateBox, adminCmdBox,
            tagBox, adminTitleBox;
    private String citizenBoxFor;

    /**
     * One offset per tab, indexed by ordinal, so adding a Tab constant sizes the array
     * automatically.
     */
    private final float[] scroll = new float[Tab.values().length];

    private String infoId;
    private String nationInfoId;
    private String confirmText;
    private Runnable confirmYes;

    private String adminView = "nations", adminSel;
    private int adminListScroll, adminDetScroll, adminDetH;
    private boolean hoverDetail;

    private String landView = "map";
    private int mapCell = 10;
    private int mapX0, mapY0, mapSize, mapPxW;
    private double dragAccumX, dragAccumZ;
    private int viewCx, viewCz;
    private int viewCell = 10;
    private boolean claimMode;
    private final LinkedHashSet<Long> claimPick = new LinkedHashSet<>();
    private boolean boxing, boxRemove;
    private int boxAi, boxAj, boxBi, boxBj;
    private int lastBaseX, lastBaseZ, lastSize;
    private int[] lastCells = new int[0];

    private String guideView = "guide";
    private int guideListScroll;
    private boolean hoverList;

    private void confirm(GuiGraphics g) {
        g.fill(px, py, px + pw, py + ph, Draw.argb(144, 0x02050C));
        int w = Math.min(260, pw - 40);
        int h = 80;
        int x = px + (pw - w) / 2, y = py + (ph - h) / 2;
        // Clearing hits here leaves only Yes and Cancel clickable while the dialog is shown.
        hits.clear();
        Draw.clippedPanel(g, x, y, w, h, 6, 1f);
        Draw.outline(g, x, y, w, h, 6, Draw.argb(192, 0xFFC76E));
        paraSmall(g, confirmText, x + 12, y + 12, w - 24, Draw.argb(240, 0xE6ECF5));
        button(g, "Yes", x + w / 2 - 66, y + h - 24, 60, 16, true, () -> {
            // The action is taken and the dialog cleared before running it. That way the action
            // can open a new confirm without it being wiped afterwards.
            Runnable a = confirmYes;
            confirmText = null;
            confirmYes = null;
            if (a != null) a.run();
        });
        button(g, "Cancel", x + w / 2 + 6, y + h - 24, 60, 16, true, () -> {
            confirmText = null;
            confirmYes = null;
        });
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private boolean over(int x, int y, int w, int h) {
        // Right and bottom edges are exclusive, matching the click test in mouseClicked.
        return mxv >= x && mxv < x + w && myv >= y && myv < y + h;
    }

    private void hit(int x, int y, int w, int h, Runnable run) {
        hits.add(new Hit(x, y, w, h, run));
    }

    private void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, Runnable run) {
        button(g, label, x, y, w, h, enabled, run, 0xFFC76E);
    }

    // Button with a custom accent: `accent` tints the hover outline and the
    // resting label; disabled buttons are drawn faded and take no clicks.
    private void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, Runnable run, int accent) {
        boolean hot = enabled && over(x, y, w, h);
        Draw.clippedPanel(g, x, y, w, h, 3, enabled ? 1f : 0.5f);
        if (hot) Draw.outline(g, x, y, w, h, 3, Draw.argb(224, accent));
        int label_argb = !enabled
                ? Draw.argb(120, 0x8C9BB4)
                : hot ? Draw.argb(255, 0xFFFFFF) : Draw.argb(240, accent == 0xFF6B6B ? 0xFFB0B0 : 0xE6ECF5);
        String text = clipText(label, w - 6);
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, label_argb, false);
        if (enabled) hit(x, y, w, h, run);
    }

    private void place(EditBox box, int x, int y, int w) {
        box.setX(x);
        box.setY(y);
        box.setWidth(w);
        shownBoxes.add(box);
    }

    private void heading(GuiGraphics g, String title, int x, int y, int color) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(1.25f, 1.25f, 1f);
        g.drawString(font, title, 0, 0, Draw.argb(255, color), false);
        pose.popPose();
    }

    private void text(GuiGraphics g, String s, int x, int y, int color) {
        // A colour with zero alpha is treated as plain RGB and made opaque, so a fully transparent
        // colour cannot be passed.
        g.drawString(font, s, x, y, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
    }

    private void small(GuiGraphics g, String s, int x, int y, int color) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
        pose.popPose();
    }

    private int para(GuiGraphics g, String s, int x, int y, int wrap, int color) {
        for (var line : font.split(Component.literal(s), wrap)) {
            g.drawString(font, line, x, y, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
            y += 10;
        }
        return y;
    }

    /** Wraps {@code s} to fit {@code drawnWidth} pixels when drawn at 0.75 scale,
     * then draws it line by line. The wrap budget is the drawn width divided by
     * the scale.
     * Usage: {@code yPixel = paraSmall(g, text, x, y, drawnWidth, color);} */
    private int paraSmall(GuiGraphics g, String s, int x, int y, int drawnWidth, int color) {
        // Wrapping happens before scaling, so the width is divided by 0.75. For example, 150 drawn
        // px wraps at 200 font px. Lines advance 9 px.
        for (var line : font.split(Component.literal(s), (int) (drawnWidth / 0.75f))) {
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(x, y, 0);
            pose.scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, 0, 0, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
            pose.popPose();
            y += 9;
        }
        return y;
    }

    private String clipText(String s, int availablePixels) {
        if (font.width(s) <= availablePixels) return s;
        while (s.length() > 1 && font.width(s + "…") > availablePixels) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private void scissor(GuiGraphics g, int x, int y, int w, int h) {
        // The scissor works in screen pixels, so logical coordinates are multiplied back by
        // uiScale.
        g.enableScissor((int) (x * uiScale), (int) (y * uiScale), (int) (w * uiScale), (int) (h * uiScale));
    }

    private int hitCount() {
        return hits.size();
    }

    private void dropHitsOutside(int from, int minY, int maxY) {
        // Walks backwards so removals don't shift unvisited indices. Only hits added since `from`
        // are checked, and one partly outside the band is dropped.
        for (int i = hits.size() - 1; i >= from; i--) {
            Hit hit = hits.get(i);
            if (hit.y() < minY || hit.y() + hit.h() > maxY) hits.remove(i);
        }
    }

    private int scrollFor(float max) {
        int index = tab.ordinal();
        // Writing the clamped value back stops wheel overshoot from building up past either end.
        scroll[index] = Mth.clamp(scroll[index], 0, max);
        return (int) scroll[index];
    }

    // ── input ────────────────────────────────────────────────────────────

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hits, boxes and map geometry are all stored in logical (unscaled) coordinates, so the
        // raw mouse position is divided by uiScale before any comparison.
        double x = mouseX / uiScale, y = mouseY / uiScale;
        boolean onBox = false;
        for (EditBox box : boxes()) {
            // Only boxes placed during the last frame can be hit. The hit area is padded 4 px on
            // each side and runs from 3 px above the box to 11 px below its top.
            boolean on = shownBoxes.contains(box) && x >= box.getX() - 4 && x < box.getX() + box.getWidth() + 4
                    && y >= box.getY() - 3 && y < box.getY() + 11;
            // Every box is refocused on each click, so clicking elsewhere blurs the current box.
            // While a confirm dialog is open, no box can take focus.
            box.setFocused(on && confirmText == null);
            if (on && confirmText == null) {
                box.mouseClicked(x, y, button);
                onBox = true;
            }
        }
        if (onBox) return true;
        // Claim Box: in claim mode a left-press on the map starts a drag-box (applied
        // on release) instead of paging the map. A tap is just a 1×1 box, so both
        // flows share the remove-or-add — and the 600 cap — on release.
        if (button == 0 && claimMode && tab == Tab.LAND && landView.equals("map") && mapSize > 1
                && confirmText == null && x >= mapX0 && x < mapX0 + mapPxW && y >= mapY0 && y < mapY0 + mapPxW) {
            boxAi = boxBi = lastBaseX + (int) ((x - mapX0) / mapCell);
            boxAj = boxBj = lastBaseZ + (int) ((y - mapY0) / mapCell);
            // Whether the press cell is already picked decides the mode for the whole drag: unpick
            // everything in the box, or pick free cells.
            boxRemove = claimPick.contains(ChunkPos.asLong(boxAi, boxAj));
            boxing = true;
            return true;
        }
        // Walks from newest to oldest so the most recently drawn (topmost) control wins an
        // overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (x >= hit.x() && x < hit.x() + hit.w() && y >= hit.y() && y < hit.y() + hit.h()) {
                hit.run().run();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // Drag: grows the Claim Box corner, or pages the map one chunk per
    // mapCell pixels so a drag moves exactly as far as the cell under the cursor.
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double x = mouseX / uiScale, y = mouseY / uiScale;
        if (boxing && button == 0) {
            // The cursor may leave the map mid-drag, so the corner uses floor (correct for
            // negative offsets) and is clamped to the last drawn grid, 0..lastSize-1.
            boxBi = lastBaseX + Math.max(0, Math.min(lastSize - 1, (int) Math.floor((x - mapX0) / mapCell)));
            boxBj = lastBaseZ + Math.max(0, Math.min(lastSize - 1, (int) Math.floor((y - mapY0) / mapCell)));
            return true;
        }
        if (button == 0 && !claimMode && tab == Tab.LAND && landView.equals("map") && mapSize > 1
                && confirmText == null && x >= mapX0 && x < mapX0 + mapPxW && y >= mapY0
                && y < mapY0 + mapPxW) {
            // Subtracting the delta makes the view follow the cursor. With mapCell 10, dragging 25
            // logical px left adds 25, pages 2 chunks and keeps 5 for the next event.
            dragAccumX -= dx / uiScale;
            dragAccumZ -= dy / uiScale;
            int steps = (int) (dragAccumX / mapCell);
            int stepsZ = (int) (dragAccumZ / mapCell);
            if (steps != 0 || stepsZ != 0) {
                // Cast truncation is toward zero, so the leftover keeps its sign and small
                // back-and-forth drags cancel out.
                dragAccumX -= steps * mapCell;
                dragAccumZ -= stepsZ * mapCell;
                viewCx += steps;
                viewCz += stepsZ;
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    // Release applies the Claim Box: picks every free, in-bounds cell in the
    // dragged rectangle, or unpicks them all if the press started on a picked
    // cell. A tap is the 1×1 case; past the cap of 600, extra free cells are dropped.
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (boxing && button == 0) {
            boxing = false;
            // Normalising the corners lets the box be dragged in any direction.
            int i0 = Math.min(boxAi, boxBi), i1 = Math.max(boxAi, boxBi);
            int j0 = Math.min(boxAj, boxBj), j1 = Math.max(boxAj, boxBj);
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    int lx = i - lastBaseX, lz = j - lastBaseZ;
                    // Cells outside the grid drawn last frame are skipped, because lastCells has
                    // no entry for them.
                    if (lx < 0 || lz < 0 || lx >= lastSize || lz >= lastSize) continue;
                    long key = ChunkPos.asLong(i, j);
                    if (boxRemove) {
                        claimPick.remove(key);
                    } else if (lastCells[lz * lastSize + lx] == -1 && claimPick.size() < 600) {
                        claimPick.add(key);
                    }
                }
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // Scroll pages a list (guide/admin) or, over the map in Land, zooms the chunk view.
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (tab == Tab.GUIDE && hoverList && guideView.equals("guide")) {
            // The list offset is not clamped here.
            guideListScroll -= (int) (amountY * 13);
            return true;
        }
        if (tab == Tab.ADMIN && hoverList && adminView.equals("players")) {
            adminListScroll -= (int) (amountY * 18);
            return true;
        }
        if (tab == Tab.ADMIN && hoverDetail && adminView.equals("players")) {
            adminDetScroll = Math.max(0,
                    Math.min(adminDetScroll - (int) (amountY * 16), Math.max(0, adminDetH - (py + ph - 10 - (py + 42)))));
            return true;
        }
        if (tab == Tab.LAND && landView.equals("map") && mapSize > 1 && over(mapX0, mapY0, mapPxW, mapPxW)) {
            // Each notch zooms by at least one pixel or 20%, kept within 3..24. For example, 10
            // goes to 12 on scroll up and to 8 on scroll down; 3 goes up to 4.
            viewCell = amountY > 0
                    ? Math.min(24, Math.max(viewCell + 1, (int) Math.ceil(viewCell * 1.2)))
                    : Math.max(3, Math.min(viewCell - 1, (int) (viewCell / 1.2)));
            return true;
        }
        // Anything else scrolls the current tab. Overshoot is pulled back by scrollFor on the next
        // draw.
        scroll[tab.ordinal()] -= (float) amountY * 20;
        return true;
    }

    private EditBox focused() {
        for (EditBox b : boxes()) if (b.isFocused()) return b;
        return null;
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        EditBox focus = focused();
        if (key == 256) { // Escape: close innermost layer, else the whole screen
            if (confirmText != null) {
                confirmText = null;
                return true;
            }
            if (infoId != null) {
                infoId = null;
                return true;
            }
            if (nationInfoId != null) {
                nationInfoId = null;
                // Closing the nation info view is also reported to the server, unlike the other
                // layers.
                ClientSetup.send("nation_info_close", "", "");
                return true;
            }
            if (focus != null) {
                focus.setFocused(false);
                return true;
            }
            onClose();
            return true;
        }
        if (focus != null) {
            // GLFW Enter and keypad Enter both blur the box and submit it. Invite, gate and
            // admin-title boxes are emptied after sending; the others keep their text.
            if (key == 257 || key == 335) {
                focus.setFocused(false);
                if (focus == amountBox) ClientSetup.send("deposit", amountBox.getValue(), "");
                else if (focus == inviteBox) {
                    ClientSetup.send("invite", inviteBox.getValue(), "");
                    inviteBox.setValue("");
                }
                else if (focus == renameBox) ClientSetup.send("rename", renameBox.getValue(), "");
                else if (focus == colorBox) ClientSetup.send("color", colorBox.getValue(), "");
                else if (focus == tagBox) ClientSetup.send("tag", tagBox.getValue(), "");
                else if (focus == adminTitleBox && adminSel != null) {
                    ClientSetup.send("admin_p_title_add", adminSel, adminTitleBox.getValue());
                    adminTitleBox.setValue("");
                }
                else if (focus == taxBox) ClientSetup.send("tax", taxBox.getValue(), "");
                else if (focus == adminCmdBox && adminSel != null) ClientSetup.send("admin_p_cmd", adminSel, adminCmdBox.getValue());
                else if (focus == gateBox) {
                    ClientSetup.send("gate_allow", gateBox.getValue(), "");
                    gateBox.setValue("");
                }
                else if (focus == citizenBox && citizenBoxFor != null)
                    ClientSetup.send("renamecit", citizenBoxFor, citizenBox.getValue());
                return true;
            }
            // Every other key is consumed by the focused box, so the menu key can be typed without
            // closing the screen.
            focus.keyPressed(key, scan, mods);
            return true;
        }
        if (ClientSetup.MENU.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override public boolean charTyped(char c, int mods) {
        EditBox focus = focused();
        if (focus != null) return focus.charTyped(c, mods);
        return super.charTyped(c, mods);
    }

    // ── data carriers ────────────────────────────────────────────────────

    private record Hit(int x, int y, int w, int h, Runnable run) {}
    private record Toast(String text, boolean error, long at) {}
}
