package top.telrilio.jukeboxmuse.client;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** 把封面合成为黑胶唱片：封面做成圆形标签，外圈是带纹路的黑胶，盘外透明。 */
final class VinylImage {
    static final int SIZE = 128;
    /** 标签（封面）半径与中心孔半径，单位像素。 */
    private static final double DISC_R = 64, LABEL_R = 38, HOLE_R = 2.5;

    private VinylImage() {}

    /** 返回 128×128 的 ARGB 像素，按行存放。可在任意线程调用。 */
    static int[] compose(BufferedImage cover) {
        int[] label = label(cover);
        int[] out = new int[SIZE * SIZE];
        int l0 = (int) (SIZE / 2 - LABEL_R), ld = (int) (2 * LABEL_R);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = x + 0.5 - SIZE / 2.0, dy = y + 0.5 - SIZE / 2.0, r = Math.hypot(dx, dy);
                int argb;
                if (r < LABEL_R) {
                    argb = label[(y - l0) * ld + (x - l0)] | 0xFF000000;
                } else if (r < LABEL_R + 1.5) {
                    argb = 0xFF1C1C1C; // 标签边缘的一圈暗线
                } else {
                    // Grooves are rings of slightly different grey, with a faint sheen on two
                    // opposite quarters, so the spin shows.
                    double sheen = Math.pow(Math.abs(Math.cos(Math.atan2(dy, dx) - Math.PI / 4)), 12);
                    int v = (int) (20 + 7 * Math.sin(r * 2.1) + 28 * sheen);
                    if (r > DISC_R - 2.5) {
                        v += 14; // 唱片外缘
                    }
                    argb = 0xFF000000 | v << 16 | v << 8 | v;
                }
                // Edge pixels of the disc and of the centre hole are partly transparent, which
                // smooths both circles.
                double alpha = Math.min(Math.min(1, Math.max(0, DISC_R - r)), Math.min(1, Math.max(0, r - HOLE_R)));
                out[y * SIZE + x] = (int) Math.round(alpha * 255) << 24 | argb & 0xFFFFFF;
            }
        }
        return out;
    }

    /** 封面取中间的正方形，缩放到标签直径。 */
    private static int[] label(BufferedImage cover) {
        int side = Math.min(cover.getWidth(), cover.getHeight()), d = (int) (2 * LABEL_R);
        BufferedImage square = cover.getSubimage((cover.getWidth() - side) / 2, (cover.getHeight() - side) / 2, side, side);
        BufferedImage scaled = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        // Area averaging keeps large covers from aliasing when shrunk.
        g.drawImage(square.getScaledInstance(d, d, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        return scaled.getRGB(0, 0, d, d, null, 0, d);
    }
}
