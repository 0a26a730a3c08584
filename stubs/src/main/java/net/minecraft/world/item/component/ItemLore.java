// Stand-in for net.minecraft.world.item.component.ItemLore (Minecraft): extra tooltip lines on a stack (minecraft:lore).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final int MAX_LINES = 256;

    public ItemLore(List<Component> lines) {
        // styledLines is an unstyled copy of lines here; Minecraft applies the lore style to each
        // line.
        this(List.copyOf(lines), List.copyOf(lines));
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> out = new ArrayList<>(lines);
        out.add(line);
        return new ItemLore(out);
    }
}
