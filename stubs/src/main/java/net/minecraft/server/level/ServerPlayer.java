// Stand-in for Minecraft 26.3's ServerPlayer: a player on the server; what it is sent is printed as its chat.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import standin.host.Log;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, String name, UUID uuid) {
        super(name, uuid);
        this.server = server;
    }

    /** Operators have every permission (op level 4), other players none. */
    public PermissionSet permissions() {
        return server.getPlayerList().isOp(nameAndId()) ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
    }

    public void sendSystemMessage(Component message) {
        Log.line("[chat " + getScoreboardName() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
