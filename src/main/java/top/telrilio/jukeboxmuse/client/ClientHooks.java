package top.telrilio.jukeboxmuse.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.config.ClientSettings;
import top.telrilio.jukeboxmuse.lyrics.Lyrics;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/** 客户端钩子：打开键、HUD 歌词与断开连接时的清理。 */
public final class ClientHooks {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(JukeboxMuse.id("main"));
    public static final KeyMapping OPEN_KEY = new KeyMapping("key.jukeboxmuse.open",
            InputConstants.Type.KEYBOARD, 14, CATEGORY);

    private ClientHooks() {}

    public static void init() {
        ClientSettings.load(JukeboxMuse.configDir().resolve("client.json"));
        JukeboxMuse.LOGGER.info("Jukebox Muse client ready");
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();

        while (OPEN_KEY.consumeClick()) {
            // Opens only when no screen is shown and a player exists, so the key does nothing
            // inside other screens.
            if (McGui.screen(mc) == null && mc.player != null) {
                // 先向服务器发送问候包，再打开界面。
                LoaderServices.get().sendToServer(MusePayloads.HelloC2S.INSTANCE);
                McGui.setScreen(mc, new MusicScreen());
            }
        }

        ScreenshotTour.tick(mc);
    }

    public static void renderHud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn when lyrics are off, nothing is playing, the HUD is hidden or the music
        // screen already shows lyrics.
        if (!ClientSettings.get().lyricHud() || ClientState.nowPlaying == null
                || McGui.hudHidden(mc) || McGui.screen(mc) instanceof MusicScreen) {
            return;
        }

        Lyrics lyrics = ClientState.lyrics;
        // A negative index means no line applies at this position.
        int idx = lyrics.indexAt(ClientState.positionMs());
        if (idx < 0) {
            return;
        }

        Lyrics.Line line = lyrics.lines().get(idx);
        // The box fits the wider of the two lines. Its height is one 10 px row, or two rows with a
        // translation.
        int w = Math.max(mc.font.width(line.text()),
                line.translated() ? mc.font.width(line.translation()) : 0);
        int x = (g.guiWidth() - w) / 2;
        int y = 4;
        g.fill(x - 4, y - 2, x + w + 4, y + (line.translated() ? 20 : 10), 0x80000000);
        g.centeredText(mc.font, line.text(), g.guiWidth() / 2, y, 0xFF55FFFF);
        if (line.translated()) {
            g.centeredText(mc.font, line.translation(), g.guiWidth() / 2, y + 10, 0xFFDDDDDD);
        }
    }

    /** 断开连接时停止播放并重置客户端状态。 */
    public static void disconnect() {
        // Stops audio before clearing state, and clears the QR code, which reset() does not touch.
        AudioPlayer.stop();
        ClientState.reset();
        QrCode.update("");
    }
}
