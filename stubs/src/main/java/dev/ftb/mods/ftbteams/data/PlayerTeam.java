// Stand-in for dev.ftb.mods.ftbteams.data.PlayerTeam (FTB Teams): a player's own team, with the player's id and that one member; kept like a server team otherwise.
package dev.ftb.mods.ftbteams.data;

import java.util.Set;
import java.util.UUID;

public class PlayerTeam extends ServerTeam {
    public PlayerTeam(UUID player) {
        super(player);
    }

    @Override
    public Set<UUID> getMembers() {
        return Set.of(getId());
    }
}
