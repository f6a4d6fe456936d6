// Stand-in for Minecraft 26.3's ClientPacketListener: the client's connection, with the player list.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    /** Players the server has listed, by name; the host adds and removes them. */
    public final Map<String, PlayerInfo> players = new ConcurrentHashMap<>();

    public PlayerInfo getPlayerInfo(String name) {
        return players.get(name);
    }
}
