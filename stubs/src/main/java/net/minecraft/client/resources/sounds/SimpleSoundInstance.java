// Stand-in for Minecraft 26.3's SimpleSoundInstance: a sound to play, with its volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, 0.25f, pitch);
    }
}
