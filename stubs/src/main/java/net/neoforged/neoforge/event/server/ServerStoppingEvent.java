// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent (NeoForge): the server is about to stop; levels are still there.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
