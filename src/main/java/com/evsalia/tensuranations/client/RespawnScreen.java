/*
 * Lists respawn points the server offers after a defeat, each as a button that sends war_respawn
 * with the option id and closes the panel. "Stay here" closes without sending anything.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Choose a respawn point after defeat. */
final class RespawnScreen extends PanelScreen {
    RespawnScreen(CompoundTag info) {
        super("Fallen in battle", info, 300, 200);
    }

    @Override
    protected void body(GuiGraphics g, long now) {
        int cx = x + 18, cy = y + 30;
        int endY = para(g, "Choose where to rise again. You can't be hurt for "
                + info.getInt("protect") + " seconds after you arrive. Circles on land"
                + " the enemy holds aren't listed.", cx, cy, w - 36, Draw.argb(210, 0x8C9BB4));
        // Options start just below however many lines the wrapped explanation took.
        cy = endY + 4;
        for (Tag t : info.getList("options", Tag.TAG_COMPOUND)) {
            CompoundTag opt = (CompoundTag) t;
            // Rows that would reach the footer are skipped, so a long list is cut off rather than
            // overlapping "Stay here".
            if (cy > y + h - 44) break;
            String id = opt.getString("id");
            button(g, opt.getString("name") + "  (" + opt.getString("where") + ")",
                    cx, cy, w - 36, 16, true, () -> {
                        send("war_respawn", id, "");
                        this.onClose();
                    });
            cy += 19;
        }
        button(g, "Stay here", x + w / 2 - 35, y + h - 24, 70, 16, true, this::onClose);
    }
}
