// Stand-in for dev.ftb.mods.ftbteams.api.Team (FTB Teams): a team with an id, a name, properties and members.
package dev.ftb.mods.ftbteams.api;

import java.util.Set;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public interface Team {

    UUID getId();

    /** The display name. */
    Component getName();

    /** The name used in commands: the display name without spaces. */
    String getShortName();

    <T> T getProperty(TeamProperty<T> property);

    <T> void setProperty(TeamProperty<T> property, T value);

    /** Marks the team to be saved. */
    void markDirty();

    /** Sends one property value to every online client. */
    <T> void syncOnePropertyToAll(MinecraftServer server, TeamProperty<T> property, T value);

    /** The ids of the players in the team. */
    Set<UUID> getMembers();

    /** False once the team was deleted. */
    boolean isValid();
}
