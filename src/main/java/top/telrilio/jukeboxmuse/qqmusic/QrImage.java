/*
 * Turns the image bytes of a QR login code into the text it encodes: ImageIO reads the pixels,
 * ZXing converts them to luminance, binarises them with HybridBinarizer and decodes them with
 * QRCodeReader. A read or decode failure becomes a MusicException with a fixed message.
 */
package top.telrilio.jukeboxmuse.qqmusic;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import top.telrilio.jukeboxmuse.music.MusicException;

/**
 * 读出 QQ 登录二维码图片里的文字，好在游戏里重新画出来。
 */
public final class QrImage {

    private QrImage() {
    }

    public static String decode(byte[] png) throws MusicException {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            // ImageIO.read returns null rather than throwing when no installed reader recognises
            // the bytes.
            if (image == null) {
                throw new MusicException("QQ 登录二维码图片无法读取");
            }
            int w = image.getWidth();
            int h = image.getHeight();
            // With scansize w, the result is a row-major array of w*h ARGB ints, the layout
            // RGBLuminanceSource expects.
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            // PURE_BARCODE tells ZXing the image holds only an upright code on a plain border, and
            // TRY_HARDER trades speed for accuracy.
            return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE,
                    DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (IOException | ReaderException e) {
            throw new MusicException("QQ 登录二维码识别失败");
        }
    }
}
