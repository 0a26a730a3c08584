/*
 * Lists a self-built station's requirements from a server tag: one row per rule with a tick or
 * cross, a have/need count and a progress bar, followed by any problems. The main button sends
 * ws_custom to submit and Refresh sends ws_custom_check; both pass "up" in upgrade mode. The title
 * shows the target level when upgrading.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** A building's own requirements and the state of each. */
final class CheckScreen extends PanelScreen {

    CheckScreen(final CompoundTag tag) {
        super((tag.getBoolean("upgrade") ? "Level up your " : "Your own ")
                + tag.getString("name")
                + (tag.getBoolean("upgrade") ? " to " + tag.getInt("level") : ""),
                tag, 330, 240);
    }

    @Override
    protected void body(final GuiGraphics g, final long now) {
        final int bx = x + 18;
        int y = this.y + 32;
        final String pos = Long.toString(info.getLong("pos"));
        final boolean upgrade = info.getBoolean("upgrade");
        final boolean recheck = info.getBoolean("recheck");

        y = para(g, "Everything within " + info.getInt("radius")
                + " blocks of the core (and in your land) counts. Build "
                + "it your way; these are the only rules"
                + (upgrade ? " for level " + info.getInt("level") : "")
                + ". It's checked again every few minutes, so keep it "
                + "standing.", bx, y, w - 36, Draw.argb(220, 0xE6ECF5)) + 6;

        final ListTag rows = info.getList("rows", Tag.TAG_COMPOUND);
        // allMet starts false for an empty row list, so a building with no rules listed can never
        // be submitted.
        boolean allMet = !rows.isEmpty();
        for (Tag e : rows) {
            final CompoundTag row = (CompoundTag) e;
            final boolean ok = row.getBoolean("ok");
            allMet &= ok;
            Draw.clippedPanel(g, bx, y, w - 36, 14, 3, 0.6F);
            g.drawString(font, ok ? "✔" : "✖", bx + 5, y + 3,
                    ok ? Draw.argb(255, 0x7CF2A8) : 0xFFFF8080,
                    false);
            small(g, row.getString("label"), bx + 18, y + 4,
                    Draw.argb(240, 0xE6ECF5));
            final String count = row.getInt("have") + " / " + row.getInt("need");
            small(g, count, x + w - 22 - (int) (font.width(count) * 0.75F),
                    y + 4, ok ? Draw.argb(240, 0x7CF2A8) : 0xFFFF9090);
            /* Progress bar for the row. */
            final float frac = Math.min(1, (float) row.getInt("have")
                    / Math.max(1, row.getInt("need")));
            // frac is have/need capped at 1, with need floored at 1 to avoid dividing by zero. For
            // example, have 3 and need 4 on a 330-wide panel fill 0.75 of 124 pixels, about 93.
            g.fill(bx + 120, y + 6, bx + 120 + (int) ((w - 36 - 170) * frac),
                    y + 8, ok ? Draw.argb(192, 0x7CF2A8)
                            : Draw.argb(192, 0xFFCE6E));
            y += 16;
        }
        // A cost line appears only for an upgrade whose tag carries a cost key.
        if (upgrade && info.contains("cost")) {
            y += 2;
            small(g, "Cost: " + info.getString("cost") + " from the treasury"
                    + (info.getString("materials").isEmpty()
                            ? "" : " and " + info.getString("materials")),
                    bx, y, Draw.argb(230, 0xFFCE6E));
            y += 11;
        }
        final ListTag problems = info.getList("problems", Tag.TAG_STRING);
        for (Tag p : problems) {
            // Problems stop drawing once y passes 40 pixels above the bottom, keeping them clear
            // of the buttons.
            if (y > this.y + h - 40) break;
            y = para(g, "✖ " + p.getAsString(), bx, y, w - 36, Draw.argb(240, 0xFF9090)) + 2;
        }
        final boolean canSubmit = allMet && problems.isEmpty()
                && info.getBoolean("canBuild");
        final int by = this.y + h - 24;
        // In recheck mode the button reads "Check again" and needs only canBuild, ignoring rows
        // and problems. Otherwise it needs every row met, no problems and canBuild.
        button(g, upgrade ? "Level up" : (recheck ? "Check again"
                        : "Make it a station"),
                x + w / 2 - 110, by, 100, 16,
                recheck ? info.getBoolean("canBuild") : canSubmit,
                () -> send("ws_custom", pos, upgrade ? "up" : ""), 0x7CF2A8);
        button(g, "Refresh", x + w / 2 - 4, by, 54, 16, true,
                () -> send("ws_custom_check", pos, upgrade ? "up" : ""));
        button(g, "Close", x + w / 2 + 56, by, 50, 16, true, this::onClose);
    }
}
