// Stand-in for Minecraft 26.3's SoundEvent: a sound's id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
