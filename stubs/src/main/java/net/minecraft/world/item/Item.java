// Stand-in for Minecraft 26.3's Item: in place of its art, a placeholder colour.
package net.minecraft.world.item;

public record Item(int color) {
}
