/*
 * Drives a whole game through host commands: opening the music screen, clicking the account-tab
 * buttons at fixed screen coordinates, and answering each QR code with phone commands. Login
 * states are read on the client thread. Each step depends on the one before it, since a click
 * lands on whatever tab the previous click chose. The test ends with a code still showing, so it
 * can check that stopping the game clears it.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.client.QrCode;
import top.telrilio.jukeboxmuse.common.Platform;

/** Jobs 16 and 19: QR sign-in on the account tab, and leaving the server. */
class AccountTest {

    private static String state(Platform platform) {
        // Reads the state on the client thread and waits at most 20 s for it.
        return client(() -> ClientState.account(platform).loginState());
    }

    @Test
    void managersSignInByQrCodeAndLeavingClearsTheClient() throws Exception {
        // Unscanned codes expire after 3 s on the stand-in platforms.
        System.setProperty("standin.qrSeconds", "3");
        start("fabric", false);
        try {
            run("key K");
            assertTrue(screen().contains("label=\"酷狗扫码登录\""));
            run("click 123 131");
            // Both the drawn code and the prompt must be present, so the phone scan is not run
            // before the code exists.
            until(() -> QrCode.present() && ClientState.account(Platform.KUGOU).loginState().equals("请用酷狗音乐 App 扫描右侧二维码"));
            run("phone kugou scan");
            until(() -> ClientState.account(Platform.KUGOU).loginState().equals("已扫码，请在手机上确认登录"));
            run("phone kugou confirm");
            saw("[chat Dev] [点歌] 酷狗音乐账号登录成功：酷狗试听员");
            until(() -> ClientState.loggedIn(Platform.KUGOU));
            assertTrue(screen().contains("\"酷狗音乐：酷狗试听员（VIP）\""));

            // WeChat sits beside QQ; the phone refuses it.
            run("click 170 57");
            run("click 160 131");
            // The WeChat login reports through the QQ account, so the code appears under
            // Platform.QQ.
            until(() -> !ClientState.account(Platform.QQ).qrContent().isEmpty());
            run("phone wechat scan");
            run("phone wechat refuse");
            until(() -> ClientState.account(Platform.QQ).loginState().equals("已在手机上取消登录"));

            // An unscanned NetEase code expires; a QQ login started after a NetEase one cancels it.
            run("click 122 57");
            run("click 123 131");
            // No scan is sent, so this only passes once the 3 s expiry set above has run out.
            until(() -> ClientState.account(Platform.NETEASE).loginState().equals("二维码已过期，请重新扫码登录"));
            // Restarts a live NetEase code, so the QQ login started next has one to cancel.
            run("click 123 131");
            run("click 170 57");
            run("click 87 131");
            until(() -> !ClientState.account(Platform.QQ).qrContent().isEmpty());
            assertEquals("已取消扫码", state(Platform.NETEASE));
            assertTrue(client(() -> ClientState.account(Platform.NETEASE).qrContent().isEmpty()));

            run("click 74 57");
            // Logout works only because the KuGou login above succeeded; saw waits up to 20 s for
            // the chat line.
            run("click 123 155");
            saw("[chat Dev] [点歌] 已退出酷狗音乐账号");
            until(() -> !ClientState.loggedIn(Platform.KUGOU));

            // Leaving while a code is shown clears it.
            run("click 123 131");
            // Waiting here ensures a code is on screen when stop runs in the finally block.
            until(QrCode::present);
        } finally {
            stop();
        }
        // Checked after stop, outside the try, so it tests what leaving did.
        assertFalse(QrCode.present());
    }
}
