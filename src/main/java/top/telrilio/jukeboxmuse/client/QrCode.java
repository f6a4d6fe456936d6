package top.telrilio.jukeboxmuse.client;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import top.telrilio.jukeboxmuse.JukeboxMuse;

/** 账号页地图上的登录二维码。只在客户端主线程访问。 */
public final class QrCode {
    private static String content = "";
    /** 每个模块一位；null 表示没有二维码。 */
    private static BitMatrix modules;

    private QrCode() {}

    /** 换成新内容的二维码；空串清除，内容不变时保持原样。 */
    public static void update(String newContent) {
        String c = newContent == null ? "" : newContent;
        if (c.equals(content)) {
            return;
        }
        content = c;
        modules = null;
        if (c.isEmpty()) {
            return;
        }
        try {
            // Width and height 0 give one bit per module. The quiet zone is one module, because
            // render() draws a white square around the code anyway.
            modules = new QRCodeWriter().encode(c, BarcodeFormat.QR_CODE, 0, 0, Map.of(
                    EncodeHintType.CHARACTER_SET, "UTF-8",
                    EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN, 1));
        } catch (WriterException | IllegalArgumentException e) {
            JukeboxMuse.LOGGER.warn("Cannot make a QR code of {} characters: {}", c.length(), e.toString());
        }
    }

    public static boolean present() {
        return modules != null;
    }

    /** 在 size×size 的正方形里画白底黑块；模块取整数像素，居中放置。 */
    public static void render(GuiGraphicsExtractor g, int x, int y, int size) {
        BitMatrix m = modules;
        if (m == null) {
            return;
        }
        g.fill(x, y, x + size, y + size, 0xFFFFFFFF);
        int n = m.getWidth();
        // Whole pixels keep the modules sharp. For example 140 px and a 35-module code give 4 px
        // modules, 140 - 4 * 35 = 0 left over. A code larger than the square still gets 1 px.
        int cell = Math.max(1, size / n), ox = x + (size - cell * n) / 2, oy = y + (size - cell * n) / 2;
        for (int row = 0; row < n; row++) {
            // Dark runs on a row are drawn as one rectangle.
            for (int col = 0; col < n; ) {
                if (!m.get(col, row)) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < n && m.get(col, row)) {
                    col++;
                }
                g.fill(ox + start * cell, oy + row * cell, ox + col * cell, oy + (row + 1) * cell, 0xFF000000);
            }
        }
    }
}
