// Stand-in for fr.shoqapik.w2w2.W2w2Mod (W2W2, waystones as map waypoints): sends each player a waypoint for an updated waystone; the sends are recorded.
package fr.shoqapik.w2w2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The mod object. A waypoint "packet" is recorded per player as the waystone's id. */
public class W2w2Mod {
    public static final String MOD_ID = "w2w2";

    private final Map<UUID, List<UUID>> sent = new HashMap<>();

    /** A waystone changed: every online player is sent its waypoint. */
    public void onWaystoneUpdated(MinecraftServer server, Waystone waystone) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendWaypointPacket(player, waystone);
        }
    }

    private void sendWaypointPacket(ServerPlayer player, Waystone waystone) {
        synchronized (sent) {
            sent.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(waystone.getWaystoneUid());
        }
    }

    /** Waystone ids the player was sent waypoints for, in order. */
    public List<UUID> getSentWaypoints(UUID player) {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<>(sent.getOrDefault(player, List.of())));
        }
    }
}
