// Stand-in for net.blay09.mods.waystones.api.requirement.WarpRequirement (Waystones): what a teleport costs the player.
package net.blay09.mods.waystones.api.requirement;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface WarpRequirement {

    /** Whether the player can pay. */
    boolean canAfford(Player player);

    /** Takes the cost from the player. */
    void consume(Player player);

    /** Adds lines describing the cost. */
    void appendHoverText(Player player, List<Component> tooltip);

    /** True for a free teleport. */
    boolean isEmpty();

    WarpRequirement NONE = new WarpRequirement() {
        @Override public boolean canAfford(Player player) { return true; }
        @Override public void consume(Player player) {}
        @Override public void appendHoverText(Player player, List<Component> tooltip) {}
        @Override public boolean isEmpty() { return true; }
    };
}
