/*
 * Lists the QR-code login choices, each linking a backing platform to its button label and scan
 * prompt. WECHAT uses Platform.QQ, so platform() is not unique across the constants.
 */
package top.telrilio.jukeboxmuse.common;

/** 二维码登录的方式。 */
public enum LoginMethod {
    KUGOU(Platform.KUGOU, "酷狗扫码登录", "请用酷狗音乐 App 扫描右侧二维码"),
    NETEASE(Platform.NETEASE, "网易云扫码登录", "请用网易云音乐 App 扫描右侧二维码"),
    QQ(Platform.QQ, "QQ 扫码登录", "请用手机 QQ 扫描右侧二维码"),
    WECHAT(Platform.QQ, "微信扫码登录", "请用微信扫描右侧二维码");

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
