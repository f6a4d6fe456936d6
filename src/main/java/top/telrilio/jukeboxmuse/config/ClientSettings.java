/*
 * Holds this machine's volume, mute and lyric-overlay settings in one process-wide instance
 * reached through get(). Until load() runs, that instance has no file and never saves. load()
 * swaps in one read from disk. Every setter then rewrites the whole file at once.
 */
package top.telrilio.jukeboxmuse.config;

import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * 客户端本机的设置，也可以在点歌界面（K）里直接调整。
 */
public final class ClientSettings {

    /**
     * No file yet, so save() returns early until load() supplies a path.
     */
    private static ClientSettings current = new ClientSettings(null, 0.6, false, true);

    private final Path file;
    private volatile double volume;
    private volatile boolean muted;
    private volatile boolean lyricHud;

    private ClientSettings(Path file, double volume, boolean muted, boolean lyricHud) {
        this.file = file;
        this.volume = volume;
        this.muted = muted;
        this.lyricHud = lyricHud;
    }

    public static ClientSettings get() {
        return current;
    }

    public static ClientSettings load(Path file) {
        JsonObject o = SettingsFile.read(file);
        // The previous instance supplies the fallback for missing or bad keys, so a second load()
        // keeps values from the first.
        ClientSettings defaults = current;
        current = new ClientSettings(
                file,
                SettingsFile.doubleIn(o, "volume", defaults.volume, 0, 1),
                SettingsFile.bool(o, "muted", defaults.muted),
                SettingsFile.bool(o, "lyricHud", defaults.lyricHud));
        // Saving at once rewrites the file in normalized form, e.g. a stored volume of 1.7 comes
        // back as 1.
        current.save();
        return current;
    }

    public double volume() {
        return volume;
    }

    public boolean muted() {
        return muted;
    }

    public boolean lyricHud() {
        return lyricHud;
    }

    public void setVolume(double volume) {
        // Clamped to 0..1 before storing, e.g. -0.2 becomes 0.
        this.volume = Math.max(0, Math.min(1, volume));
        save();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        save();
    }

    public void setLyricHud(boolean lyricHud) {
        this.lyricHud = lyricHud;
        save();
    }

    private void save() {
        if (file == null) {
            return;
        }
        // Volume is written rounded to two decimals, e.g. 0.456 is saved as 0.46, while memory
        // keeps full precision.
        SettingsFile.write(file, """
                // Jukebox Muse 客户端设置，也可以在点歌界面（K）里直接调整。
                {
                  // 音乐音量（0 - 1），还会乘以游戏的「主音量」和「唱片机/音符盒」音量
                  "volume": %s,
                  // 静音：不在这台电脑上播放点的歌
                  "muted": %s,
                  // 歌词悬浮：播放时在屏幕上方显示当前这句歌词（打开点歌界面或隐藏 HUD 时不显示）
                  "lyricHud": %s
                }
                """.formatted(Math.round(volume * 100) / 100.0, muted, lyricHud));
    }

}
