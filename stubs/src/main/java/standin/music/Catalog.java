// Stand-in for the platforms' music libraries: the catalogue (standin/catalog.json), its search, the mp3 files and album covers.
package standin.music;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Catalog {
    /** One song. mid/media/albumMid are QQ's; KuGou's file hashes are derived from the id. */
    record Song(String platform, long id, String mid, String media, String name, String singer, String album,
                long albumId, String albumMid, String color, int seconds, boolean vip, String mp3, String lrc, String tlrc) {
        /** KuGou's FileHash (128 kbps) or HQ hash (320), upper-case hex. */
        String hash(int quality) {
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest((id + "/" + quality).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().withUpperCase().formatHex(md5);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The name the song's mp3 url ends with on its platform. */
        String file() {
            return (platform.equals("qq") ? media : platform.equals("kugou") ? hash(128).toLowerCase() : String.valueOf(id)) + ".mp3";
        }

        public String lrc() { return lrc == null ? "" : lrc; }
        public String tlrc() { return tlrc == null ? "" : tlrc; }
    }

    record Songs(List<Song> songs) {}

    static final List<Song> SONGS;

    static {
        try (InputStream in = Catalog.class.getResourceAsStream("/standin/catalog.json")) {
            SONGS = Platforms.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Songs.class).songs();
        } catch (Exception e) {
            throw new IllegalStateException("standin/catalog.json: " + e, e);
        }
    }

    /** The platform's songs whose name, singer or album hold every word of the keyword (case ignored). */
    static List<Song> search(String platform, String keyword) {
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return SONGS.stream().filter(s -> s.platform.equals(platform)).filter(s -> {
            String text = (s.name + " " + s.singer + " " + s.album).toLowerCase(Locale.ROOT);
            return Arrays.stream(words).allMatch(text::contains);
        }).toList();
    }

    /** Entries [offset, offset + limit) of the list, clamped. */
    static List<Song> page(List<Song> songs, long offset, long limit) {
        int from = (int) Math.max(0, Math.min(offset, songs.size()));
        return songs.subList(from, (int) Math.max(from, Math.min(songs.size(), from + Math.max(0, limit))));
    }

    static Song find(String platform, java.util.function.Predicate<Song> test) {
        return SONGS.stream().filter(s -> s.platform.equals(platform) && test.test(s)).findFirst().orElse(null);
    }

    /** GET .../<file>: the song's tone (QQ's file names carry a quality prefix such as M500). */
    static void mp3(Platforms.Req r, String platform) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        Song song = find(platform, s -> name.equals(s.file()) || platform.equals("qq") && name.matches("[A-Z]\\d{3}" + s.file()));
        if (song == null) {
            r.send(404, "text/plain", new byte[0]);
            return;
        }
        try (InputStream in = Catalog.class.getResourceAsStream("/standin/mp3/" + song.mp3)) {
            r.send(200, "audio/mpeg", in.readAllBytes());
        }
    }

    /** GET .../<album id>.jpg (QQ: ...M000<album mid>.jpg): a PNG drawn in the album's colour. */
    static void cover(Platforms.Req r, String platform) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        Song song = find(platform, s -> platform.equals("qq") ? name.endsWith("M000" + s.albumMid + ".jpg")
                : name.equals(s.albumId + ".jpg"));
        if (song == null) {
            r.send(404, "text/plain", new byte[0]);
            return;
        }
        Color c = Color.decode(song.color);
        BufferedImage img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, c.brighter(), 150, 150, c.darker()));
        g.fillRect(0, 0, 150, 150);
        g.setColor(new Color(255, 255, 255, 80));
        g.fillOval(30, 30, 90, 90);
        g.setColor(c.darker().darker());
        g.fillOval(62, 62, 26, 26);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        r.send(200, "image/png", out.toByteArray());
    }
}
