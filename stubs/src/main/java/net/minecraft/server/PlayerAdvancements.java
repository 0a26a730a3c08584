// Stand-in for net.minecraft.server.PlayerAdvancements (Minecraft): one player's progress on each advancement, kept in memory by the player list.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        AdvancementProgress p = progress.computeIfAbsent(holder, h -> new AdvancementProgress());
        p.update(holder.value().requirements());
        return p;
    }

    /** Grants one criterion; true when it was newly granted. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean granted = p.grantProgress(criterion);
        // As in the game: finishing an advancement with a display is announced in chat.
        String title = holder.value().title();
        // The message is sent whenever the advancement has a title, without Minecraft's checks of
        // the display's announce-to-chat flag and the announceAdvancements game rule, and no
        // rewards are given.
        if (granted && p.isDone() && title != null && player.getServer() != null) {
            String verb = switch (holder.value().frame()) {
                case "goal" -> " has reached the goal [";
                case "challenge" -> " has completed the challenge [";
                default -> " has made the advancement [";
            };
            player.getServer().getPlayerList().broadcastSystemMessage(
                    net.minecraft.network.chat.Component.literal(player.getGameProfile().getName() + verb + title + "]"), false);
        }
        return granted;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }
}
