// Stand-in for net.neoforged.neoforge.event.ModifyDefaultComponentsEvent (NeoForge): mod-bus event where mods change items' default data components; each change is applied to the item at once.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    /** One change made through the event. */
    public record Modification(Item item, DataComponentPatch patch) {
    }

    private final List<Modification> modifications = new ArrayList<>();

    /** Builds a patch and applies it to the item's default components; later calls win. */
    public void modify(ItemLike item, Consumer<DataComponentPatch.Builder> patch) {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.accept(builder);
        DataComponentPatch built = builder.build();
        Item target = item.asItem();
        target.modifyDefaultComponentsFrom(built);
        modifications.add(new Modification(target, built));
    }

    /** The changes made, in order. */
    public List<Modification> getModifications() {
        return Collections.unmodifiableList(modifications);
    }
}
