package top.telrilio.jukeboxmuse.common;

/** 二维码登录的方式。 */
public enum LoginMethod {
    KUGOU(Platform.KUGOU, "", ""),
    NETEASE(Platform.NETEASE, "", ""),
    QQ(Platform.QQ, "", ""),
    WECHAT(Platform.QQ, "", "");

    private final Platform platform;
    private final String buttonLabel;
    private final String scanHint;

    LoginMethod(Platform platform, String buttonLabel, String scanHint) {
        this.platform = platform;
        this.buttonLabel = buttonLabel;
        this.scanHint = scanHint;
    }

    /** 这种登录方式背后用的是哪套平台的 API。微信不是平台，走 QQ。 */
    public Platform platform() {
        return platform;
    }

    public String buttonLabel() {
        return buttonLabel;
    }

    public String scanHint() {
        return scanHint;
    }
}
