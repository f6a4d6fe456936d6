package top.telrilio.jukeboxmuse.qqmusic;

/**
 * QQ 登录用的 hash33：ptqrtoken = of(qrsig, 0)，g_tk = of(p_skey 或 musickey, 5381)。
 */
public final class Hash33 {

    private Hash33() {
    }

    /** h = seed; for each char c: h += (h << 5) + c; the result keeps the low 31 bits. */
    public static long of(String text, long seed) {
        long h = seed;
        for (int i = 0; i < text.length(); i++) {
            h += (h << 5) + text.charAt(i);
        }
        return h & 0x7fffffff;
    }
}
