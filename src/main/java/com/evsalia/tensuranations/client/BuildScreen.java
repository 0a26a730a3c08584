/*
 * Draws a confirm panel for building or upgrading a workstation, entirely from a server-supplied
 * CompoundTag. The title is built from "upgrade", "name" and "level", and body reads the remaining
 * keys on every frame. Each button calls send with a command and the station position as text.
 * Choices such as wood or rotation are never changed locally; the panel only redraws what info
 * holds.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Confirm a build or upgrade: which wood, how big, what's in the way. */
final class BuildScreen extends PanelScreen {

    /**
     * In upgrade mode a farm at level 2 would be titled "Upgrade Farm to level 2", otherwise just
     * "Build Farm"; the panel is 360 by 230.
     */
    BuildScreen(final CompoundTag tag) {
        super(tag.getBoolean("upgrade")
                ? "Upgrade " + tag.getString("name") + " to level "
                        + tag.getInt("level")
                : "Build " + tag.getString("name"), tag, 360, 230);
    }

    @Override
    protected void body(final GuiGraphics g, final long now) {
        // y is a running cursor: para returns the y below its wrapped text, and each block adds
        // its own gap after that.
        final int bx = x + 18;
        int y = this.y + 32;
        final boolean upgrade = info.getBoolean("upgrade");
        final boolean canBuild = info.getBoolean("canBuild");
        // The packed position is sent as decimal text, the first argument of every command this
        // screen sends.
        final String pos = Long.toString(info.getLong("pos"));
        if (upgrade) {
            y = para(g, "The see-through blocks show the level "
                    + info.getInt("level") + " building ("
                    + info.getInt("blocks")
                    + " blocks). The old building is replaced; workers, "
                    + "storage and the tool stay. It keeps its "
                    + info.getString("wood") + " wood.", bx, y, w - 36,
                    Draw.argb(220, 0xE6ECF5)) + 6;
            g.drawString(font, "Cost", bx, y, Draw.argb(255, 0xE6ECF5), false);
            small(g, info.getString("cost") + " from the treasury", bx + 34,
                    y + 1, Draw.argb(230, 0xFFCE6E));
            y += 11;
            if (!info.getString("materials").isEmpty()) {
                y = para(g, "and " + info.getString("materials")
                                + " from your inventory", bx + 34, y, w - 70,
                        Draw.argb(230, 0xFFCE6E)) + 3;
            }
        } else {
            y = para(g, "The see-through blocks in the world show the "
                    + info.getString("name") + " (" + info.getInt("blocks")
                    + " blocks). Only those spots change: red boxes are "
                    + "blocks in the way, and everything else is left alone. "
                    + "Pick a wood to build it in. It faces "
                    + info.getString("facing")
                    + "; Rotate turns it around the core. Once built, its "
                    + "blocks can't be broken until you pack up the core.",
                    bx, y, w - 36, Draw.argb(220, 0xE6ECF5)) + 6;

            /* Wood picker. */
            g.drawString(font, "Wood", bx, y + 3, Draw.argb(255, 0xE6ECF5),
                    false);
            // The arrows ask the server to step the wood choice by -1 or +1 and are disabled when
            // canBuild is false.
            button(g, "<", bx + 34, y, 16, 14, canBuild,
                    () -> send("ws_wood", pos, "-1"));
            final String woodName = clip(info.getString("wood"), 150);
            g.drawString(font, woodName, bx + 56, y + 3,
                    Draw.argb(255, 0xFFCE6E), false);
            // The right arrow sits at least 60 pixels past the name's start, further if the
            // clipped name is wider, so the two never overlap.
            button(g, ">", bx + 60 + Math.max(60, font.width(woodName)), y,
                    16, 14, canBuild, () -> send("ws_wood", pos, "1"));
            y += 18;
        }

        // With cleared at 1 the line reads "1 block in the way..."; at 0 it switches to the green
        // all-clear message.
        final int clear = info.getInt("cleared");
        small(g, clear == 0
                ? "Nothing else needs to be cleared."
                : clear + " block" + (clear == 1 ? "" : "s")
                        + " in the way will be removed and dropped as items.",
                bx, y, Draw.argb(230, clear == 0 ? 0x7CF2A8 : 0xFFCE6E));
        y += 14;

        final ListTag problems = info.getList("problems", Tag.TAG_STRING);
        for (Tag p : problems) {
            // Problems stop drawing once y passes 40 pixels above the bottom, keeping them clear
            // of the button row at h - 24.
            if (y > this.y + h - 40) break;
            y = para(g, "✖ " + p.getAsString(), bx, y, w - 36,
                    Draw.argb(240, 0xFF9090)) + 2;
        }
        // Build or Upgrade needs no problems and canBuild; Rotate and the wood arrows need only
        // canBuild.
        final boolean go = problems.isEmpty() && canBuild;

        final int by = this.y + h - 24;
        if (upgrade) {
            button(g, "Upgrade", x + w / 2 - 66, by, 64, 16, go,
                    () -> send("ws_upgrade", pos, ""), 0x7CF2A8);
            button(g, "Cancel", x + w / 2 + 4, by, 60, 16, true, this::onClose);
        } else {
            final boolean custom = info.getBoolean("canCustom");
            // With canCustom the row starts 40 pixels further left. Cancel then lands at centre +
            // 88 instead of centre + 32, because bxBuild gains 96 to clear the wider custom
            // button.
            int bxBuild = x + w / 2 - (custom ? 140 : 100);
            button(g, "Build", bxBuild, by, 60, 16, go,
                    () -> send("ws_build", pos, ""), 0x7CF2A8);
            button(g, "Rotate", bxBuild + 66, by, 60, 16, canBuild,
                    () -> send("ws_rotate", pos, ""));
            if (custom) {
                button(g, "My own building", bxBuild + 132, by, 90, 16,
                        canBuild, () -> send("ws_custom_check", pos, ""),
                        0x5CC8FF);
                bxBuild += 96;
            }
            button(g, "Cancel", bxBuild + 132, by, 50, 16, true, this::onClose);
        }
    }
}
