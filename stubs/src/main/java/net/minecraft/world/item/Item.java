// Stand-in for Minecraft 26.3's Item: its id and, in place of its art, a placeholder colour.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id, int color) {
}
