package top.telrilio.jukeboxmuse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.telrilio.jukeboxmuse.Game.*;

import org.junit.jupiter.api.Test;

import top.telrilio.jukeboxmuse.client.ClientState;

/** On a dedicated server nobody owns the game: only an operator manages. */
class DedicatedTest {

    @Test
    void onlyOperatorsManage() throws Exception {
        start("fabric", true);
        try {
            until(() -> ClientState.accounts.size() == 3 && !ClientState.canManage);
            run("key K");
            // Three tabs only: the account tab is the managers'. Nothing opens, nor is a label drawn, where it would be.
            run("click 137 15");
            String tabs = screen();
            assertTrue(tabs.contains("\"正在播放\""), tabs);
            assertFalse(tabs.contains("\"账号\""), tabs);
            run("op Dev");
            run("key ESCAPE");
            run("key K");
            until(() -> ClientState.canManage);
        } finally {
            stop();
        }
    }
}
