/*
 * An immutable song record. title() joins the name and singer for display, and sameTrack() treats
 * two songs as one when the platform matches and the ids match ignoring case.
 */
package top.telrilio.jukeboxmuse.common;

/**
 * 一首歌。id 是平台内的歌曲 id，fileId 是文件标识。
 */
public record Song(
        Platform platform,
        String id, String fileId, long albumId, long trackId,
        String name, String singer, String album,
        long durationMs, boolean vip,
        String coverUrl) {

    /** 给人看的标题。 */
    public String title() {
        // An empty singer drops the " - " separator, e.g. name "A" with singer "" gives just "A".
        return singer.isEmpty() ? name : name + " - " + singer;
    }

    /** 同一平台、id 相同（不区分大小写）就算同一首。 */
    public boolean sameTrack(Song other) {
        return platform == other.platform && id.equalsIgnoreCase(other.id);
    }
}
