/*
 * Shared helpers for both settings files. read() parses a possibly commented JSON file into an
 * object, and the typed getters each pull one key with a default and, for numbers, a clamp.
 * write() saves the hand-built text. Read and conversion problems fall back to defaults, and IO
 * errors while writing are only logged.
 */
package top.telrilio.jukeboxmuse.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import top.telrilio.jukeboxmuse.music.MusicLog;

/**
 * 设置文件读写。用 lenient 模式读，允许注释。
 */
final class SettingsFile {

    private static final Gson GSON = new Gson();

    private SettingsFile() {}

    static JsonObject read(Path file) {
        // A missing file gives an empty object, so every getter returns its default.
        if (!Files.exists(file)) {
            return new JsonObject();
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            // Lenient mode lets the parser accept the // comment lines that the writers put into
            // the file.
            reader.setLenient(true);
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception e) {
            // 读不动就用默认值。
            MusicLog.LOGGER.warn("Cannot read {}, using defaults: {}", file, e.toString());
        }
        // Valid JSON that is not an object, such as an array, also ends up empty here.
        return new JsonObject();
    }

    static void write(Path file, String text) {
        try {
            // Parent folders are created first so a fresh config directory works.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            MusicLog.LOGGER.warn("Cannot save {}: {}", file, e.toString());
        }
    }

    static int intIn(JsonObject o, String key, int def, int min, int max) {
        try {
            // Numbers are clamped, e.g. 5000 with max 3600 gives 3600. A non-numeric value like
            // "abc" throws inside getAsInt and yields def.
            return o.has(key) ? Math.max(min, Math.min(max, o.get(key).getAsInt())) : def;
        } catch (Exception e) {
            return def;
        }
    }

    static double doubleIn(JsonObject o, String key, double def, double min, double max) {
        try {
            return o.has(key) ? Math.max(min, Math.min(max, o.get(key).getAsDouble())) : def;
        } catch (Exception e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        try {
            return o.has(key) ? o.get(key).getAsBoolean() : def;
        } catch (Exception e) {
            return def;
        }
    }

    static String string(JsonObject o, String key, String def) {
        try {
            return o.has(key) ? o.get(key).getAsString() : def;
        } catch (Exception e) {
            return def;
        }
    }

    /** 把任意字符串转成合法的 JSON 字符串字面量。 */
    static String quote(String s) {
        return GSON.toJson(s);
    }
}
