// Stand-in for net.neoforged.neoforge.common.NeoForge (NeoForge): holds the game event bus (a real event bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The bus for game events: ticks, players, entities, blocks, server lifecycle, commands. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
