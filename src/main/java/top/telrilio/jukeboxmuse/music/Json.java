package top.telrilio.jukeboxmuse.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe readers over gson. A null object, or a field that is missing, JSON null or of the
 * wrong type, gives the default, so chains like {@code str(obj(body, "a"), "b", "")} never throw.
 */
public final class Json {

    private Json() {
    }

    /** Any primitive reads as its string form, e.g. a numeric id 42 gives "42". */
    public static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    /** Numbers, and strings holding a whole number (KuGou sends ids as strings), read as long. */
    public static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Never null: a missing array reads as an empty one. */
    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
