// Stand-in for Minecraft 26.3's Player: a named player with a UUID.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.server.players.NameAndId;

public abstract class Player {
    private final String name;
    private final UUID uuid;

    protected Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getScoreboardName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public NameAndId nameAndId() {
        return new NameAndId(uuid, name);
    }
}
