// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft): a FriendlyByteBuf that also carries the registries (for codecs that need them).
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /** An empty buffer over the built-in registries. */
    public RegistryFriendlyByteBuf() {
        this(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    /**
     * Wraps no backing ByteBuf in this stub, unlike Minecraft, whose constructor takes one
     * alongside the registries.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
