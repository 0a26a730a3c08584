/*
 * Shows one Storage Cell's level and the nation network's total slots from a server tag, and
 * offers an upgrade button when the player may manage the cell.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;

/** A Storage Cell: this cell's level and the network's combined capacity. */
final class CellScreen extends PanelScreen {

    CellScreen(final CompoundTag tag) {
        super("Storage Cell", tag, 300, 150);
    }

    @Override
    protected void body(final GuiGraphics g, final long now) {
        int y = this.y + 30;
        final int bx = x + 18;
        final String pos = Long.toString(info.getLong("pos"));
        final int level = info.getInt("level");
        final int max = info.getInt("maxLevel");
        small(g, "Level " + level + "/" + max + " · adds "
                + info.getInt("cellSlots") + " slots", bx, y,
                Draw.argb(220, 0x9FE0FF));
        y += 14;
        small(g, "Nation network: " + info.getInt("slots") + " slots total "
                + "across " + info.getInt("cells") + " Storage Cell"
                + (info.getInt("cells") == 1 ? "" : "s"), bx, y,
                Draw.argb(200, 0x8C9BB4));
        y += 20;
        // Upgrade appears only below the maximum level with canManage. At the maximum a note
        // replaces it; below it without rights, nothing is shown.
        if (level < max && info.getBoolean("canManage")) {
            button(g, "Upgrade", x + w - 18 - 56, this.y + 8, 56, 14, true,
                    () -> send("cell_upgrade", pos, ""), 0x7CF2A8);
            final String next = "Lv " + (level + 1) + ": +"
                    + info.getInt("nextSlots") + " slots · "
                    + info.getString("nextCost");
            // The next-level text is right-aligned 4 pixels left of the Upgrade button, its width
            // scaled by 0.75, the factor used for small text here.
            small(g, next, x + w - 18 - 56 - 4
                            - (int) (font.width(next) * 0.75F),
                    this.y + 12, Draw.argb(200, 0xFFCE6E));
        } else if (level >= max) {
            small(g, "Already at its highest level.", bx, y,
                    Draw.argb(190, 0x8C9BB4));
        }
        button(g, "Close", x + w / 2 - 25, this.y + h - 22, 50, 16, true,
                this::onClose);
    }
}
