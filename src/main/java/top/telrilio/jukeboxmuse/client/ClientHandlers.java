package top.telrilio.jukeboxmuse.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.lyrics.Lyrics;
import top.telrilio.jukeboxmuse.network.MusePayloads;

/** 服务器→客户端数据包处理器。 */
public final class ClientHandlers {
    private ClientHandlers() {}

    /**
     * Dispatches on the concrete payload type; any other type throws.
     */
    public static void handle(MusePayloads.Payload payload) {
        if (payload instanceof MusePayloads.SearchResultS2C searchResult) {
            onSearchResult(searchResult);
        } else if (payload instanceof MusePayloads.QueueS2C queue) {
            onQueue(queue);
        } else if (payload instanceof MusePayloads.PlayS2C play) {
            onPlay(play);
        } else if (payload instanceof MusePayloads.StopS2C) {
            onStop();
        } else if (payload instanceof MusePayloads.AccountS2C account) {
            onAccount(account);
        } else {
            // 未知的负载类型直接报错，而不是悄悄忽略。
            throw new IllegalArgumentException("Not a server\u2192client payload: " + payload);
        }
    }

    public static void onSearchResult(MusePayloads.SearchResultS2C packet) {
        ClientState.searchPlatform = packet.platform();
        ClientState.searchKeyword = packet.keyword();
        ClientState.searchPage = packet.page();
        ClientState.searchResults = packet.songs();
        ClientState.searchError = packet.error();
        // Replaces the whole search view with the server's answer and ends the searching state.
        ClientState.searching = false;
    }

    public static void onQueue(MusePayloads.QueueS2C packet) {
        ClientState.queue = packet.queue();
        // Every queue update clears all pending picks, whether or not they appear in the new
        // queue.
        ClientState.clearPending();
    }

    public static void onPlay(MusePayloads.PlayS2C packet) {
        // If the same entry arrives again while its url is still playing, only the state and
        // lyrics are refreshed, so the audio does not restart from the offset.
        boolean alreadyPlaying = packet.entry().equals(ClientState.nowPlaying)
                && AudioPlayer.isPlaying(packet.url());

        ClientState.nowPlaying = packet.entry();
        ClientState.lyrics = Lyrics.parse(packet.lyric(), packet.translation());
        // Back-dated by the elapsed time so the wall-clock estimate in ClientState.positionMs() is
        // right before the audio reports.
        ClientState.startedAtMs = System.currentTimeMillis() - packet.elapsedMs();

        if (!alreadyPlaying) {
            AudioPlayer.play(packet.url(), packet.elapsedMs());
            McGui.setNowPlaying(Minecraft.getInstance(),
                    Component.literal(packet.entry().song().title()));
            // 预加载封面。
            CoverArt.texture(packet.entry().song().coverUrl());
        }
    }

    public static void onStop() {
        ClientState.nowPlaying = null;
        ClientState.lyrics = Lyrics.EMPTY;
        AudioPlayer.stop();
    }

    public static void onAccount(MusePayloads.AccountS2C packet) {
        Map<Platform, MusePayloads.AccountInfo> accounts = new EnumMap<>(Platform.class);
        // The last account with non-empty QR content wins; if none has any, the QR code is cleared
        // with an empty string.
        String qr = "";
        for (MusePayloads.AccountInfo account : packet.accounts()) {
            accounts.put(account.platform(), account);
            if (!account.qrContent().isEmpty()) {
                qr = account.qrContent();
            }
        }
        ClientState.canManage = packet.canManage();
        ClientState.accounts = accounts;
        QrCode.update(qr);
    }
}
