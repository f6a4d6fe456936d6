/*
 * Server limits and options as a record with one volatile current instance. load() reads the file,
 * clamps each number into its range and rewrites the file from toText(). Only then does it publish
 * the new instance, which current() returns.
 */
package top.telrilio.jukeboxmuse.config;

import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * 服务端的设置。
 */
public record ServerSettings(int cooldownSeconds, int maxQueuedPerPlayer, int maxQueueSize, String quality, boolean debugLog) {

    public static final ServerSettings DEFAULTS = new ServerSettings(30, 3, 50, "128", false);

    private static volatile ServerSettings current = DEFAULTS;

    public static ServerSettings current() {
        return current;
    }

    public static ServerSettings load(Path file) {
        JsonObject o = SettingsFile.read(file);
        // Only "320" is kept. Any other value, such as "192" or a missing key, becomes "128".
        String quality = SettingsFile.string(o, "quality", DEFAULTS.quality);
        ServerSettings s = new ServerSettings(
                SettingsFile.intIn(o, "cooldownSeconds", DEFAULTS.cooldownSeconds, 0, 3600),
                SettingsFile.intIn(o, "maxQueuedPerPlayer", DEFAULTS.maxQueuedPerPlayer, 1, 100),
                SettingsFile.intIn(o, "maxQueueSize", DEFAULTS.maxQueueSize, 1, 1000),
                "320".equals(quality) ? "320" : "128",
                SettingsFile.bool(o, "debugLog", DEFAULTS.debugLog));
        // Writing before publishing means a missing file is created with defaults. Out-of-range
        // values are saved clamped, e.g. cooldownSeconds 5000 is stored as 3600.
        SettingsFile.write(file, s.toText());
        current = s;
        return s;
    }

    /** 手写带注释的 JSON。 */
    String toText() {
        // quality goes through quote() so it appears as a JSON string, while numbers and booleans
        // are inserted raw.
        return """
                // Jukebox Muse 服务端设置。修改后重启服务器（单人游戏重新进入世界）生效。
                {
                  // 每个玩家两次点歌之间至少间隔多少秒（0 - 3600），管理员不受限制
                  "cooldownSeconds": %s,
                  // 每个玩家最多同时有几首歌在排队（1 - 100），管理员不受限制
                  "maxQueuedPerPlayer": %s,
                  // 整个点歌队列最多多少首（1 - 1000）
                  "maxQueueSize": %s,
                  // MP3 音质："128" 或 "320"。320 在多数平台需要 VIP 账号，拿不到时退回 128
                  "quality": %s,
                  // 在日志里记录各音乐平台的原始返回，排查问题时再打开（会包含账号登录凭证，分享日志前务必关掉并删除旧日志）
                  "debugLog": %s
                }
                """.formatted(cooldownSeconds, maxQueuedPerPlayer, maxQueueSize, SettingsFile.quote(quality), debugLog);
    }
}
