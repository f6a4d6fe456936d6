/*
 * Starts a Fabric game in which the platform keeps a QR code waiting for 600 seconds, then begins
 * a Kugou login. Checks that the mod gives up on the code between 115 and 125 seconds after it
 * appears. It also checks that the login state then reads as timed out and the QR content is
 * cleared.
 */
package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.client.ClientState;
import top.telrilio.jukeboxmuse.common.LoginMethod;
import top.telrilio.jukeboxmuse.common.Platform;
import top.telrilio.jukeboxmuse.network.MusePayloads;

/** A code nobody scans is given up after two minutes, even while the platform still reports it as waiting. */
class QrTimeoutTest {

    @Test
    void anUnscannedCodeTimesOutAfterTwoMinutes() throws Exception {
        // The property is set before start(). 600 s is well past the two-minute limit, so any
        // timeout seen comes from the mod.
        System.setProperty("standin.qrSeconds", "600");
        start("fabric", false);
        try {
            send(new MusePayloads.LoginStartC2S(LoginMethod.KUGOU));
            until(() -> !ClientState.account(Platform.KUGOU).qrContent().isEmpty());
            long shown = System.currentTimeMillis();
            sleep(115_000);
            // At 115 s the state must still be the scan prompt, so the timeout cannot have fired
            // early.
            assertEquals("请用酷狗音乐 App 扫描右侧二维码", client(() -> ClientState.account(Platform.KUGOU).loginState()));
            until(() -> ClientState.account(Platform.KUGOU).loginState().equals("二维码已超时，请重新扫码登录"));
            assertTrue(System.currentTimeMillis() - shown < 125_000);
            assertTrue(client(() -> ClientState.account(Platform.KUGOU).qrContent().isEmpty()));
        } finally {
            stop();
        }
    }
}
