// Stand-in for Minecraft 26.3's MouseButtonInfo: button 1 is left, 2 middle, 3 right.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
