// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft): the client's side of inventory clicks: applies them to the open menu and sends them on through a settable hook.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** What the client sends to the server for a container click (the real game sends a packet). */
    @FunctionalInterface
    public interface ContainerClickSender {
        void send(int containerId, int slotId, int button, ClickType clickType);
    }

    private final Minecraft minecraft;
    /** Receives every container click after the client applied it; null sends nothing. Set by the host. */
    public ContainerClickSender clickSender;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Applies the click to the player's open menu (when it is that container), then sends it on. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        // A click for another container is dropped silently here, and Minecraft logs a warning.
        if (menu == null || containerId != menu.containerId) return;
        menu.clicked(slotId, button, clickType, player);
        // Unlike the game's packet, no changed slots or carried stack go with the click.
        if (clickSender != null) clickSender.send(containerId, slotId, button, clickType);
    }
}
