// Stand-in for Minecraft 26.3's PlayerInfo: a tab-list entry of a player on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final PlayerSkin skin;

    public PlayerInfo(String name) {
        this.skin = new PlayerSkin(name);
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
