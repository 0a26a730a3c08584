// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft): a plain sound request (event, volume, pitch); nothing is heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final float volume;
    private final float pitch;
    private final boolean relative;

    public SimpleSoundInstance(SoundEvent sound, float volume, float pitch, boolean relative) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
    }

    /** A sound of the interface, heard at the listener. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch, true);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    public SoundEvent getSound() {
        return sound;
    }

    @Override
    public float getVolume() {
        // Returns the volume as given, while Minecraft's instance scales it by a value sampled
        // from the resolved sound.
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    public boolean isRelative() {
        return relative;
    }
}
