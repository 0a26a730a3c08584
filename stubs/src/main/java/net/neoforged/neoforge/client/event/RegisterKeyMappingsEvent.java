// Stand-in for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (NeoForge): mod-bus event where mods add their key mappings to the controls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Adds the mapping to the options' key mappings. */
    public void register(KeyMapping mapping) {
        options.addKeyMapping(mapping);
    }
}
