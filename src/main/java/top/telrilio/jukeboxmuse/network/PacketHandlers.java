/*
 * Routes each decoded client-to-server payload to the matching MusicService call for the sending
 * player, testing the seven C2S record types in turn with pattern matching. Any other payload,
 * including server-to-client ones, ends in an IllegalArgumentException.
 */
package top.telrilio.jukeboxmuse.network;

import net.minecraft.server.level.ServerPlayer;

import top.telrilio.jukeboxmuse.server.MusicService;

/**
 * 服务端 payload 分发入口。
 */
public final class PacketHandlers {

    /** 网络协议版本。 */
    public static final String PROTOCOL_VERSION = "1";

    private PacketHandlers() {
    }

    /** 分发一个客户端发来的 payload；无服务或无玩家时忽略。 */
    public static void handle(MusePayloads.Payload payload, ServerPlayer player) {
        // The service is looked up on every call. With no service or no player, the payload is
        // dropped before any type check, so even a server-to-client payload does not throw then.
        MusicService s = MusicService.get();
        if (s == null || player == null) return;

        if (payload instanceof MusePayloads.HelloC2S) {
            s.sendState(player);
        } else if (payload instanceof MusePayloads.SearchC2S p) {
            s.search(player, p.platform(), p.keyword(), p.page());
        } else if (payload instanceof MusePayloads.RequestSongC2S p) {
            s.request(player, p.song());
        } else if (payload instanceof MusePayloads.SkipC2S) {
            // Skip is the one call handed the player's command source rather than the player.
            s.skip(player.createCommandSourceStack());
        } else if (payload instanceof MusePayloads.RemoveC2S p) {
            s.remove(player, p.index());
        } else if (payload instanceof MusePayloads.LoginStartC2S p) {
            s.loginStart(player, p.method());
        } else if (payload instanceof MusePayloads.LogoutC2S p) {
            s.logout(player, p.platform());
        } else {
            throw new IllegalArgumentException("Not a client→server payload: " + payload);
        }
    }
}
