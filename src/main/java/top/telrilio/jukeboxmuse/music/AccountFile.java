/*
 * Stores an account object as pretty-printed JSON through one shared Gson and reads it back. load
 * falls back to the caller's factory when the file is missing, cannot be parsed or holds JSON
 * null. save first creates the parent directories and reports any failure as a warning.
 */
package top.telrilio.jukeboxmuse.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * 账号文件（登录凭据）的读写。gson 会跳过 transient 字段，所以账号对象里记着的文件路径不会写进去。
 */
public final class AccountFile {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AccountFile() {
    }

    /** A missing, empty or unreadable file gives {@code fresh.get()}. */
    public static <T> T load(Path file, Class<T> type, Supplier<T> fresh) {
        if (Files.exists(file)) {
            try {
                T account = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
                // Gson returns null for empty or whitespace-only text, so this check is what turns
                // an empty file into a fresh account.
                if (account != null) {
                    return account;
                }
            } catch (Exception e) {
                MusicLog.LOGGER.warn("Cannot read {}, starting signed out: {}", file, e.toString());
            }
        }
        return fresh.get();
    }

    /** Failures are logged, not thrown: a lost save only means signing in again. */
    public static void save(Path file, Object account) {
        try {
            // Making the path absolute first gives a bare name like "account.json" a parent, so
            // only a root path skips directory creation.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // With no open options the file is created or truncated, replacing any earlier
            // account.
            Files.writeString(file, GSON.toJson(account), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MusicLog.LOGGER.warn("Cannot save {}: {}", file, e.toString());
        }
    }
}
