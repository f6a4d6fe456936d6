package top.telrilio.jukeboxmuse.netease;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网易云 eapi 的参数加密。
 */
public final class NeteaseCrypto {

    private static final byte[] EAPI_KEY = "e82ckenh8dichen8".getBytes(StandardCharsets.US_ASCII);
    private static final String SEPARATOR = "-36cd479b6b5-";
    private static final SecureRandom RANDOM = new SecureRandom();

    private NeteaseCrypto() {
    }

    /**
     * The {@code params} form value: AES-128-ECB (PKCS#7) of url, text and an md5 digest of both,
     * joined by the separator, as upper-case hex. {@code url} is the /api/ form of the path.
     */
    public static String eapi(String url, String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest(("nobody" + url + "use" + text + "md5forencrypt").getBytes(StandardCharsets.UTF_8));
            String message = url + SEPARATOR + text + SEPARATOR + HexFormat.of().formatHex(md5);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EAPI_KEY, "AES"));
            return HexFormat.of().withUpperCase().formatHex(cipher.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("eapi encryption failed", e);
        }
    }

    /** 随机设备标识：32 位大写十六进制。 */
    public static String deviceId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
