package top.telrilio.jukeboxmuse.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import top.telrilio.jukeboxmuse.JukeboxMuse;

/**
 * 截图巡游：JVM 属性 {@code jukeboxmuse.screenshotTour} 打开时，进入游戏后打开点歌界面，
 * 把玩家能看到的每个页签各截一张图（screenshots/ 下按页签命名），然后关掉界面结束。
 */
final class ScreenshotTour {
    private static final boolean ENABLED = System.getProperty("jukeboxmuse.screenshotTour") != null;
    /** 每个页签停留的 tick 数，等界面画出来、封面加载好再截图。 */
    private static final int TICKS_PER_TAB = 20;

    private static boolean done;
    private static int index;
    private static int ticks;

    private ScreenshotTour() {}

    static void tick(Minecraft mc) {
        // The account state arrives right after joining; until then it is unknown which tabs the player sees.
        if (!ENABLED || done || mc.player == null || ClientState.accounts.isEmpty()) {
            return;
        }
        if (!(McGui.screen(mc) instanceof MusicScreen screen)) {
            show(mc);
            return;
        }
        if (++ticks < TICKS_PER_TAB) {
            return;
        }
        MusicScreen.Tab[] tabs = screen.tabs();
        Screenshot.grab(mc.gameDirectory, "jukeboxmuse_" + tabs[index].name().toLowerCase() + ".png",
                mc.getMainRenderTarget(), 1, message -> JukeboxMuse.LOGGER.info("Screenshot tour: {}", message.getString()));
        if (++index < tabs.length) {
            show(mc);
        } else {
            done = true;
            McGui.setScreen(mc, null);
        }
    }

    /** 打开界面并切到当前要截的页签；页签在构造之后设置，盖过构造器里的默认跳转。 */
    private static void show(Minecraft mc) {
        MusicScreen screen = new MusicScreen();
        MusicScreen.tab = screen.tabs()[index];
        McGui.setScreen(mc, screen);
        ticks = 0;
    }
}
