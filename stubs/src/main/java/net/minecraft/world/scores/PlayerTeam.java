// Stand-in for net.minecraft.world.scores.PlayerTeam (Minecraft): a scoreboard team with a display name, prefix, suffix, colour and member names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        // Setters here tell the scoreboard nothing, unlike the game, where PlayerTeam setters call
        // Scoreboard.onTeamChanged and a null display name is rejected with
        // IllegalArgumentException.
        this.displayName = displayName;
    }

    public void setPlayerPrefix(Component prefix) {
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerSuffix(Component suffix) {
        this.playerSuffix = suffix == null ? Component.empty() : suffix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }

    /** The live set of member names. */
    public Collection<String> getPlayers() {
        return players;
    }

    /** prefix + name + suffix, as the game shows a member's name. */
    public MutableComponent getFormattedName(Component memberName) {
        MutableComponent out = Component.empty().append(playerPrefix).append(memberName).append(playerSuffix);
        if (color != ChatFormatting.RESET) {
            out.withStyle(color);
        }
        return out;
    }

    public static MutableComponent formatNameForTeam(PlayerTeam team, Component memberName) {
        return team == null ? memberName.copy() : team.getFormattedName(memberName);
    }
}
