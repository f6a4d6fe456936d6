package top.telrilio.jukeboxmuse.common;

/** 支持的音乐平台。顺序就是线上的序号，不能调整。 */
public enum Platform {
    KUGOU("kugou", "酷狗音乐"),
    NETEASE("netease", "网易云音乐"),
    QQ("qq", "QQ音乐");

    private final String id;
    private final String displayName;

    Platform(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** 命令里用的英文名。 */
    public String id() {
        return id;
    }

    /** 界面上显示的中文名。 */
    public String displayName() {
        return displayName;
    }
}
