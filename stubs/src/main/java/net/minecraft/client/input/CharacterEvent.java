// Stand-in for Minecraft 26.3's CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
