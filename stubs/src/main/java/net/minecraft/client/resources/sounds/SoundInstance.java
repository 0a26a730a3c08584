// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (Minecraft): a sound the client is asked to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    float getVolume();

    float getPitch();
}
