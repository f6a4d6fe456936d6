// Stand-in for Minecraft 26.3's SoundSource: volume categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS
}
