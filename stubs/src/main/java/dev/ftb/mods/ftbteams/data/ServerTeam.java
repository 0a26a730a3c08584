// Stand-in for dev.ftb.mods.ftbteams.data.ServerTeam (FTB Teams): a team owned by the server rather than a player, kept in memory.
package dev.ftb.mods.ftbteams.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * A server team. Properties are kept in a map; {@link #markDirty()} counts saves asked for, and
 * {@link #syncOnePropertyToAll} records what clients were last sent.
 */
public class ServerTeam implements Team {
    private final UUID id;
    private final Map<TeamProperty<?>, Object> properties = new LinkedHashMap<>();
    private final Map<TeamProperty<?>, Object> synced = new LinkedHashMap<>();
    private int dirtyCount;
    private boolean valid = true;

    public ServerTeam(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Component getName() {
        return Component.literal(getProperty(TeamProperties.DISPLAY_NAME));
    }

    @Override
    public String getShortName() {
        return getProperty(TeamProperties.DISPLAY_NAME).replace(' ', '_');
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return properties.containsKey(property) ? (T) properties.get(property) : property.getDefaultValue();
    }

    @Override
    public <T> void setProperty(TeamProperty<T> property, T value) {
        properties.put(property, value);
    }

    @Override
    public void markDirty() {
        // This only counts; nothing is written, while FTB Teams saves a dirty team with the world.
        dirtyCount++;
    }

    /** How many times the team was marked dirty. */
    public int getDirtyCount() {
        return dirtyCount;
    }

    @Override
    public <T> void syncOnePropertyToAll(MinecraftServer server, TeamProperty<T> property, T value) {
        // The value is recorded instead of sent, so no client receives it, unlike FTB Teams.
        synced.put(property, value);
    }

    /** The property values last sent to clients. */
    public Map<TeamProperty<?>, Object> getSyncedProperties() {
        return Collections.unmodifiableMap(synced);
    }

    /** None: the server owns the team. */
    @Override
    public Set<UUID> getMembers() {
        return Set.of();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /** Deletes the team: it leaves the team manager, and FTB Chunks drops its claims. */
    public void delete(CommandSourceStack source) {
        if (!valid) return;
        valid = false;
        FTBTeamsAPI.api().getManager().removeTeam(this);
    }

    @Override
    public String toString() {
        return "ServerTeam[" + getShortName() + ", " + id + "]";
    }
}
