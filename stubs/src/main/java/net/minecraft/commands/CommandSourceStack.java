// Stand-in for Minecraft 26.3's CommandSourceStack: a player running a command; feedback is printed for them.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import standin.host.Log;

/**
 * sendSuccess only logs a line and ignores broadcastToAdmins, unlike Minecraft, which sends
 * feedback and can tell operators.
 */
public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Log.line("[cmd " + getTextName() + "] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        Log.line("[cmd " + getTextName() + " error] " + message.getString());
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getTextName() {
        return player.getScoreboardName();
    }

    public PermissionSet permissions() {
        return player.permissions();
    }
}
