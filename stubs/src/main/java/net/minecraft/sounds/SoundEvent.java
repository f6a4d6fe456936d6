// Stand-in for Minecraft 26.3's SoundEvent: a sound (the stand-in has no sound assets, so it holds nothing).
package net.minecraft.sounds;

public record SoundEvent() {
}
