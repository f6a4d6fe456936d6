// Stand-in for Minecraft 26.3's Options: every sound category at full volume.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public float getSoundSourceVolume(SoundSource source) { return 1.0f; }
}
