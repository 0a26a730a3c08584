// Stand-in for net.minecraft.server.ServerScoreboard (Minecraft): the server's scoreboard (teams), kept in memory.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/**
 * Team and score changes here are never sent to players, unlike the game's scoreboard.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
