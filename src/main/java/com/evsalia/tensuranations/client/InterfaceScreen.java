/*
 * Renders the settings panel for one storage interface from a state tag: input and output toggles,
 * a filter mode switch, a clear button, a row of filter slots and, for users who may manage it,
 * the player's inventory as an item picker. Each control passes an action name, the block position
 * as a string and one argument to send. Nothing is changed locally, so new state appears only when
 * a new info tag is shown. Filter slot click targets are added to hits while drawing, and only
 * when manage is set.
 */
package com.evsalia.tensuranations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** The Storage Interface: input/output toggles and the item whitelist/blacklist. */
final class InterfaceScreen extends PanelScreen {

    /**
     * The panel is 330 by 300 pixels; info is read again on every frame.
     */
    InterfaceScreen(CompoundTag info) {
        super("Storage Interface", info, 330, 300);
    }

    @Override
    protected void body(GuiGraphics g, long nowMs) {
        int px = x + 18;
        int cy = y + 30;
        // The position goes out as its packed long written in decimal, and every action below uses
        // this same string.
        String pos = Long.toString(info.getLong("pos"));
        // Passed to each action button, and decides whether filter slots and the inventory picker
        // accept clicks.
        boolean manage = info.getBoolean("canManage");

        boolean in = info.getBoolean("in");
        boolean out = info.getBoolean("out");
        boolean blacklist = info.getBoolean("blacklist");
        para(g, "Hoppers, pipes and Create next to this block can put items into your nation's storage and pull them out.",
                px, cy, w - 36, Draw.argb(200, 0x8C9BB4));
        cy += 20;
        button(g, "Input: " + (in ? "ON" : "OFF"), px, cy, 74, 15, manage,
                () -> send("iface_in", pos, ""), in ? 0x7CF2A8 : 0xFF6B6B);
        button(g, "Output: " + (out ? "ON" : "OFF"), px + 80, cy, 74, 15, manage,
                () -> send("iface_out", pos, ""), out ? 0x7CF2A8 : 0xFF6B6B);
        button(g, blacklist ? "Blacklist" : "Whitelist", px + 160, cy, 70, 15, manage,
                () -> send("iface_mode", pos, ""), 0x5CC8FF);
        button(g, "Clear", px + 236, cy, 54, 15, manage,
                () -> send("iface_clear", pos, ""), 0xFFCE6E);
        cy += 28;

        // Entries are item stack compounds; max is how many slots are drawn, so slots at index
        // filter.size() and above are shown dim and empty.
        ListTag filter = info.getList("filter", Tag.TAG_COMPOUND);
        int max = info.getInt("max");
        small(g, (blacklist ? "Blocked items" : "Allowed items") + " · click one to remove it"
                + (filter.isEmpty() ? " · empty = everything passes" : ""), px, cy - 10, Draw.argb(220, 0x9FE0FF));
        // Without a loaded level there are no registries for parsing stacks, so filled slots draw
        // only their frame.
        RegistryAccess access = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.registryAccess();
        String hoverName = null;
        for (int i = 0; i < max; i++) {
            // Slots are 20 pixels wide with a 2 pixel gap, so slot 3 starts at px + 66.
            int sx = px + i * 22;
            int sy = cy;
            boolean has = i < filter.size();
            boolean hover = mxv >= sx && mxv < sx + 20 && myv >= sy && myv < sy + 20;
            Draw.clippedPanel(g, sx, sy, 20, 20, 2, has ? (hover ? 1f : 0.8f) : 0.35f);
            if (has && access != null) {
                ItemStack stack = ItemStack.parseOptional(access, filter.getCompound(i));
                g.renderItem(stack, sx + 2, sy + 2);
                if (hover) {
                    hoverName = stack.getHoverName().getString();
                }
                // The lambda needs an effectively final copy of i; the index sent is the entry's
                // position in the filter list.
                int index = i;
                if (manage) {
                    hits.add(new Hit(sx, sy, 20, 20, () -> send("iface_remove", pos, Integer.toString(index))));
                }
            }
        }
        cy += 24;
        // Only the name of the hovered slot is kept, and it is drawn under the row.
        if (hoverName != null) {
            small(g, hoverName, px, cy, Draw.argb(230, 0xE6ECF5));
        }
        small(g, (blacklist ? "Blacklist: everything passes except these items." : "Whitelist: only these items pass.")
                + " Matches the item type, ignoring damage and NBT.", px, cy + 10, Draw.argb(170, 0x8C9BB4));

        if (manage) {
            // Nine 18 pixel columns are centred: with w at 330 the grid starts at x + 84, and its
            // top sits 118 pixels above the panel's bottom edge. A click sends the clicked slot
            // number.
            drawInventory(g, x + (w - (9 * 18)) / 2, y + h - 42 - 76,
                    "Your inventory · click an item to add it to (or remove it from) the filter",
                    slot -> send("iface_filter", pos, Integer.toString(slot)));
        } else {
            small(g, "Only the Ruler, Co-Ruler, a General or a Steward can change this.",
                    px, y + h - 60, Draw.argb(190, 0x8C9BB4));
        }
        button(g, "Close", x + w / 2 - 25, y + h - 22, 50, 16, true, this::onClose);
    }
}
