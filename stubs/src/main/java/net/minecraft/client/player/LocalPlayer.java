// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft): the client's own player in the client level; what the server tells the client is copied onto it by the host.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Tells the server the open container was closed (the real game sends a packet); null sends nothing. Set by the host. */
    public Runnable containerCloseSender;

    public final ClientLevel clientLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    /** Tells the server, then closes the menu on the client. */
    @Override
    public void closeContainer() {
        if (containerCloseSender != null) containerCloseSender.run();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        // The current screen stays open here, and Minecraft's version also sets the screen to
        // none.
        super.closeContainer();
    }
}
