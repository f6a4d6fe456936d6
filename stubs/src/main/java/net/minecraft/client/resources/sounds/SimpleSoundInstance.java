// Stand-in for Minecraft 26.3's SimpleSoundInstance: a sound to play (the stand-in plays none, so it holds nothing).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance() {

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance();
    }
}
