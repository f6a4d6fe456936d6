package top.telrilio.jukeboxmuse.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import top.telrilio.jukeboxmuse.JukeboxMuse;
import top.telrilio.jukeboxmuse.common.Platform;

/**
 * 本版本游戏 API 的适配层：界面、HUD、姿态栈与绘制。游戏版本变动时只改这里。
 */
public final class McGui {
    /** 原版按钮素材。 */
    public static final WidgetSprites BUTTON = new WidgetSprites(JukeboxMuse.vanillaId("widget/button"),
            JukeboxMuse.vanillaId("widget/button_disabled"), JukeboxMuse.vanillaId("widget/button_highlighted"));

    // 原版容器配色
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, PANEL = 0xFFC6C6C6, PANEL_SHADOW = 0xFF555555,
            SLOT = 0xFF8B8B8B, SLOT_SHADOW = 0xFF373737, FIELD_BORDER = 0xFFA0A0A0;

    private McGui() {}

    // ---- 界面与 HUD ----

    public static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    /** null 关闭当前界面。 */
    public static void setScreen(Minecraft mc, Screen screen) {
        mc.gui.setScreen(screen);
    }

    /** HUD 是否被隐藏（F1）。 */
    public static boolean hudHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    /** 动作栏的"正在播放"，和唱片机放唱片时一样。 */
    public static void setNowPlaying(Minecraft mc, Component title) {
        mc.gui.hud.setNowPlaying(title);
    }

    // ---- 姿态栈 ----

    public static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    public static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    /** 按角度旋转（游戏的姿态栈用弧度）。 */
    public static void rotate(GuiGraphicsExtractor g, float degrees) {
        g.pose().rotate((float) Math.toRadians(degrees));
    }

    public static void scale(GuiGraphicsExtractor g, float scale) {
        g.pose().scale(scale, scale);
    }

    // ---- 素材 ----

    public static void sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, id, x, y, w, h);
    }

    /** 画精灵图的一部分，不缩放：比如经验条只画已填满的那一截。 */
    public static void spritePart(GuiGraphicsExtractor g, Identifier id, int spriteW, int spriteH, int u, int v,
                                  int x, int y, int w, int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, id, spriteW, spriteH, u, v, x, y, w, h);
    }

    /** 把整张 texW×texH 的纹理拉伸到 w×h。 */
    public static void texture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, texW, texH, texW, texH);
    }

    // ---- 文字（无阴影，原版容器标题的画法） ----

    public static void label(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x, y, color, false);
    }

    public static void centeredLabel(GuiGraphicsExtractor g, Font font, String text, int centerX, int y, int color) {
        g.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    // ---- 背板：用原版配色的填充拼出来 ----

    /** 容器面板：黑色圆角描边，左上亮边、右下暗边，浅灰底。 */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The outline skips the four corner pixels, which rounds the corners as the vanilla
        // background does.
        g.fill(x + 1, y, x + w - 1, y + h, BLACK);
        g.fill(x, y + 1, x + w, y + h - 1, BLACK);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.fill(x + 1, y + 1, x + w - 3, y + 3, WHITE);
        g.fill(x + 1, y + 3, x + 3, y + h - 3, WHITE);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, PANEL_SHADOW);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 3, PANEL_SHADOW);
    }

    /** 凹槽（物品栏格子的样子）：左上暗边、右下亮边，深灰底。 */
    public static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, SLOT);
        g.fill(x, y, x + w - 1, y + 1, SLOT_SHADOW);
        g.fill(x, y + 1, x + 1, y + h - 1, SLOT_SHADOW);
        g.fill(x + 1, y + h - 1, x + w, y + h, WHITE);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, WHITE);
    }

    /** 原版输入框的样子：灰边黑底。 */
    public static void textBox(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, FIELD_BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BLACK);
    }

    /** 每个渠道一张唱片：酷狗蓝（wait）、网易云红（chirp）、QQ 绿（cat）。 */
    public static ItemStack disc(Platform platform) {
        return new ItemStack(switch (platform) {
            case KUGOU -> Items.MUSIC_DISC_WAIT;
            case NETEASE -> Items.MUSIC_DISC_CHIRP;
            case QQ -> Items.MUSIC_DISC_CAT;
        });
    }
}
