// Stand-in for dev.ftb.mods.ftbteams.api.TeamManager (FTB Teams): all teams by id, kept in memory.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.data.PlayerTeam;
import dev.ftb.mods.ftbteams.data.ServerTeam;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** The teams. Listeners added with {@link #onTeamDeleted} hear of each deleted team. */
public final class TeamManager {
    private final Map<UUID, Team> teams = new LinkedHashMap<>();
    private final List<Consumer<Team>> deletedListeners = new CopyOnWriteArrayList<>();

    public synchronized Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(teams.get(id));
    }

    /** The team whose short name is {@code name} (case ignored). */
    public synchronized Optional<Team> getTeamByName(String name) {
        for (Team team : teams.values()) {
            if (team.getShortName().equalsIgnoreCase(name)) return Optional.of(team);
        }
        return Optional.empty();
    }

    /** The team the player is in: their own team, made the first time it is asked for (FTB Teams makes it as the player first joins). */
    public synchronized Optional<Team> getTeamForPlayer(ServerPlayer player) {
        for (Team team : teams.values()) {
            if (team.getMembers().contains(player.getUUID())) return Optional.of(team);
        }
        PlayerTeam team = new PlayerTeam(player.getUUID());
        team.setProperty(TeamProperties.DISPLAY_NAME, player.getScoreboardName());
        teams.put(team.getId(), team);
        return Optional.of(team);
    }

    public synchronized Collection<Team> getTeams() {
        return Collections.unmodifiableCollection(List.copyOf(teams.values()));
    }

    /**
     * Creates a server team.
     *
     * @param id the team's id, or null for a random one
     * @throws IllegalArgumentException if the name is blank or the id is taken
     */
    public synchronized Team createServerTeam(CommandSourceStack source, String name, String description,
                                              Color4I color, UUID id) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Team name is empty");
        UUID teamId = id == null ? UUID.randomUUID() : id;
        if (teams.containsKey(teamId)) throw new IllegalArgumentException("Team id " + teamId + " is taken");
        ServerTeam team = new ServerTeam(teamId);
        team.setProperty(TeamProperties.DISPLAY_NAME, name);
        if (description != null) team.setProperty(TeamProperties.DESCRIPTION, description);
        if (color != null) team.setProperty(TeamProperties.COLOR, color);
        // No team-created event fires and nothing is synced to clients, unlike FTB Teams.
        teams.put(teamId, team);
        team.markDirty();
        return team;
    }

    /** Removes a team and tells the listeners. */
    public void removeTeam(Team team) {
        synchronized (this) {
            if (teams.remove(team.getId()) == null) return;
        }
        for (Consumer<Team> listener : deletedListeners) listener.accept(team);
    }

    public void onTeamDeleted(Consumer<Team> listener) {
        deletedListeners.add(listener);
    }
}
