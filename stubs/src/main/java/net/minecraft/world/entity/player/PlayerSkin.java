// Stand-in for Minecraft 26.3's PlayerSkin: only whose skin it is (no skin art is drawn).
package net.minecraft.world.entity.player;

public record PlayerSkin(String owner) {
}
