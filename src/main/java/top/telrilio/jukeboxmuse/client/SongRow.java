package top.telrilio.jukeboxmuse.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import top.telrilio.jukeboxmuse.common.Song;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/** 搜索结果中的一行：渠道唱片、歌名、歌手 · 专辑、时长、VIP 标记与点播状态；点击即点歌。 */
final class SongRow extends AbstractButton {
    private static final int VIP = 0xFFFFAA00;
    private final Song song;

    SongRow(int x, int y, int w, int h, Song song) {
        super(x, y, w, h, Component.literal(song.title()));
        this.song = song;
    }

    /** 毫秒转成 m:ss，如 225000 → 3:45。 */
    static String time(long ms) {
        // Negative values show as 0:00; minutes are not wrapped into hours.
        long s = Math.max(0L, ms) / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // A pick still waiting for the server's queue update is not sent twice. Queued or playing
        // songs can be picked again: the server decides whether a repeat is allowed.
        if (ClientState.trackState(song) == ClientState.TrackState.PENDING) {
            return;
        }
        LoaderServices.get().sendToServer(new MusePayloads.RequestSongC2S(song));
        ClientState.markPending(song);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth();
        if (isHoveredOrFocused()) {
            g.fill(x, y, x + w, y + getHeight(), 0x40FFFFFF);
        }
        g.item(McGui.disc(song.platform()), x + 2, y + 2);

        // 右侧从右往左：时长，再是状态
        String duration = time(song.durationMs());
        int right = x + w - 4 - font.width(duration);
        g.text(font, duration, right, y + 6, 0xFFE0E0E0);
        ClientState.TrackState state = ClientState.trackState(song);
        if (state != ClientState.TrackState.NONE) {
            String mark = switch (state) {
                case PENDING -> "点播中...";
                case QUEUED -> "已在队列";
                default -> "正在播放";
            };
            right -= 6 + font.width(mark);
            g.text(font, mark, right, y + 6, switch (state) {
                case PENDING -> 0xFFFFFF55;
                case QUEUED -> 0xFF55FF55;
                default -> 0xFF55FFFF;
            });
        }

        // 左侧两行：歌名（VIP 歌曲后缀金色 VIP），歌手 · 专辑
        int tx = x + 22, room = right - 8 - tx;
        int vipW = song.vip() ? font.width("VIP") + 3 : 0;
        String name = font.plainSubstrByWidth(song.name(), room - vipW);
        g.text(font, name, tx, y + 1, 0xFFFFFFFF);
        if (song.vip()) {
            g.text(font, "VIP", tx + font.width(name) + 3, y + 1, VIP);
        }
        String detail = song.album().isEmpty() ? song.singer() : song.singer() + " · " + song.album();
        g.text(font, font.plainSubstrByWidth(detail, room), tx, y + 11, 0xFFC8C8C8);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
