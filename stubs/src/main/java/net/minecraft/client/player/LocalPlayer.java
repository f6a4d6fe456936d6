// Stand-in for Minecraft 26.3's LocalPlayer: the player this client plays as.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name, UUID uuid) {
        super(name, uuid);
    }
}
