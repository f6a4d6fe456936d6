// Stand-in for Minecraft 26.3's SoundManager: vanilla sounds are game assets the stand-in does not have, so playing
// one is silent.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
    }
}
