// Stand-in for net.minecraft.network.PacketListener (Minecraft): the side that handles received packets.
package net.minecraft.network;

/**
 * Declares no methods in this stub, unlike Minecraft's interface, which has disconnect callbacks.
 */
public interface PacketListener {
}
