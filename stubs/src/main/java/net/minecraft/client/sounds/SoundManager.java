// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft): takes play requests and remembers them; no sound is made.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Every sound asked for, in order. */
    public final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /**
     * Does nothing and leaves the played list as is, while Minecraft's manager stops every playing
     * sound.
     */
    public void stop() {}
}
