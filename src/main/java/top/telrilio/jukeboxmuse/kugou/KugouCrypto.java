/*
 * Collects the hashing, random-id, AES, RSA and lyric-decoding helpers that KuGou requests use.
 * md5 feeds the mid derivation and both AES key schemes, and randomString feeds the temporary-key
 * cipher. The RSA methods share one lazily parsed public key. Failures inside the JDK crypto calls
 * are rethrown as unchecked IllegalStateException.
 */
package top.telrilio.jukeboxmuse.kugou;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 酷狗接口用到的加解密工具集中在这。
 */
public final class KugouCrypto {

    /** RSA 公钥，Base64 编码的 X.509。 */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIAG7QOELSYoIJvTFJhMpe1s/gbjDJX51HBNnEl5HXqTW6lQ7LC8jr9fWZTwusknp+sVGzwd40MwP6U5yDE27M/X1+UR4tvOGOqp94TJtQ1EPnWGWXngpeIW5GxoQGao1rmYWAu6oi1z9XkChrsUdC6DJE5E221wf/4WLFxwAtRQIDAQAB";

    /** 随机串的字表。 */
    private static final String RANDOM_ALPHABET = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** KRC 歌词的异或密钥。 */
    private static final int[] KRC_KEY = {
            64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105
    };

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Parsed on first use in publicKey(), whose synchronized lock guards it.
     */
    private static RSAPublicKey publicKey;

    private KugouCrypto() {
    }

    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            // Returns 32 lowercase hex characters, which the key derivations below split at
            // position 16.
            return HEX.formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from 36 symbols: digits and uppercase letters.
            sb.append(RANDOM_ALPHABET.charAt(RANDOM.nextInt(RANDOM_ALPHABET.length())));
        }
        return sb.toString();
    }

    /** 随机 guid，按组拼接，组之间用 '-' 隔开。 */
    public static String guid() {
        StringBuilder sb = new StringBuilder();
        // Sizes count 4-hex-digit blocks, so 2,1,1,1,3 gives groups of 8-4-4-4-12 characters, 36
        // in total with dashes.
        int[] groups = {2, 1, 1, 1, 3};
        for (int g = 0; g < groups.length; g++) {
            if (g > 0) {
                sb.append('-');
            }
            for (int i = 0; i < groups[g]; i++) {
                // %04x keeps leading zeros, so each block is exactly four characters, e.g. 0xaf
                // becomes 00af.
                sb.append("%04x".formatted(RANDOM.nextInt(0x10000)));
            }
        }
        return sb.toString();
    }

    /** mid：guid 的 md5 转成十进制。 */
    public static String calculateMid(String guid) {
        // Reads the hex digest as a positive number and prints it in base 10, so the length varies
        // and there are no leading zeros.
        return new BigInteger(md5(guid), 16).toString();
    }

    // ======================== AES-CBC ========================

    public static byte[] aesCbc(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            // PKCS5 padding rounds the output up to whole 16-byte blocks, e.g. 20 input bytes
            // encrypt to 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed", e);
        }
    }

    public static String aesEncryptHex(String plain, String key, String iv) {
        // Key and IV are used as their UTF-8 bytes. The key must be 16, 24 or 32 bytes and the IV
        // 16 bytes, or init fails.
        return HEX.formatHex(aesCbc(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 用现场生成的 16 位小写随机串做临时密钥加密的结果，密钥和 IV 都由临时密钥的 md5 得出。
     */
    public record TempKeyCipher(String hex, String tempKey) {
    }

    public static TempKeyCipher aesEncryptTempKey(String plain) {
        // The tempKey is returned with the ciphertext because decryption must hash exactly this
        // string.
        String tempKey = randomString(16).toLowerCase();
        // The whole 32-character digest becomes a 32-byte key (AES-256), and its last 16
        // characters become the IV.
        String key = md5(tempKey);
        String iv = key.substring(16);
        return new TempKeyCipher(aesEncryptHex(plain, key, iv), tempKey);
    }

    public static String aesDecryptTempKey(String hex, String tempKey) {
        String key = md5(tempKey);
        String iv = key.substring(16);
        byte[] plain = aesCbc(Cipher.DECRYPT_MODE, HEX.parseHex(hex), key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
        return new String(plain, StandardCharsets.UTF_8);
    }

    // ======================== playlist 接口的加解密 ========================

    /** key 的 md5 前 16 位做 AES 密钥，后 16 位做 IV。 */
    public static byte[][] playlistKeyIv(String key) {
        String digest = md5(key);
        // Unlike the temp-key scheme, only the first 16 digest characters form the key (AES-128),
        // and the last 16 form the IV.
        return new byte[][]{digest.substring(0, 16).getBytes(StandardCharsets.UTF_8), digest.substring(16, 32).getBytes(StandardCharsets.UTF_8)};
    }

    public static String playlistEncryptBase64(String plain, String key) {
        byte[][] kv = playlistKeyIv(key);
        return Base64.getEncoder().encodeToString(aesCbc(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), kv[0], kv[1]));
    }

    public static String playlistDecrypt(byte[] cipherBytes, String key) {
        byte[][] kv = playlistKeyIv(key);
        return new String(aesCbc(Cipher.DECRYPT_MODE, cipherBytes, kv[0], kv[1]), StandardCharsets.UTF_8);
    }

    // ======================== RSA ========================

    private static synchronized RSAPublicKey publicKey() {
        if (publicKey == null) {
            try {
                publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return publicKey;
    }

    /** PKCS#1 填充的 RSA 加密，结果转成 hex。 */
    public static String rsaPkcs1Hex(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey());
            // PKCS#1 padding is random, so the same input encrypts differently each call. Input
            // may be at most key size minus 11 bytes.
            return HEX.formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("RSA failed", e);
        }
    }

    /** 无填充的 RSA：数据后面补零到密钥长度再做模幂，结果左补零成定长 hex。 */
    public static String rsaRawHex(String plain) {
        RSAPublicKey key = publicKey();
        // Modulus size in bytes, rounded up, e.g. 1000 bits gives 125.
        int keyLength = (key.getModulus().bitLength() + 7) / 8;
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        if (data.length > keyLength) {
            throw new IllegalArgumentException("Data length exceeds key size");
        }
        byte[] padded = new byte[keyLength];
        // Data sits at the front followed by zero bytes, e.g. "ab" becomes 0x61 0x62 and then
        // keyLength-2 zeros before exponentiation.
        System.arraycopy(data, 0, padded, 0, data.length);
        String hex = new BigInteger(1, padded).modPow(key.getPublicExponent(), key.getModulus()).toString(16);
        // toString(16) drops leading zeros, and left padding restores exactly keyLength*2
        // characters.
        return "0".repeat(Math.max(0, keyLength * 2 - hex.length())) + hex;
    }

    // ======================== KRC 歌词解码 ========================

    public static String decodeKrc(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        // 前四字节是魔数，不参与解密。
        byte[] krc = new byte[bytes.length - 4];
        for (int i = 0; i < krc.length; i++) {
            // The 16-entry key repeats, e.g. payload byte 17 uses entry 1.
            krc[i] = (byte) (bytes[i + 4] ^ KRC_KEY[i % KRC_KEY.length]);
        }
        // The XOR output is zlib data, and the default Inflater expects the zlib header.
        Inflater inflater = new Inflater();
        inflater.setInput(krc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Stops when input runs out before the stream ends, returning what was decoded so
                // far instead of spinning.
                if (n == 0 && inflater.needsInput()) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            throw new IllegalStateException("KRC inflate failed", e);
        } finally {
            inflater.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
