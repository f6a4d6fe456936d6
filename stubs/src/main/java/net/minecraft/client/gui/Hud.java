// Stand-in for Minecraft 26.3's Hud: whether the HUD is hidden (F1) and the "now playing" action bar.
package net.minecraft.client.gui;

import java.awt.Color;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import standin.host.Log;

public class Hud {
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private volatile boolean hidden;
    private volatile Component nowPlaying;
    private int overlayTicks;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /** Shown above the hotbar for 3 seconds in changing colours, as the game shows a record's name. */
    public void setNowPlaying(Component text) {
        nowPlaying = text;
        overlayTicks = 60;
        Log.line("[action bar] " + text.getString());
    }

    void tick() {
        if (overlayTicks > 0) {
            overlayTicks--;
        }
    }

    void extract(GuiGraphicsExtractor g, Font font) {
        if (hidden) {
            return;
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, (g.guiWidth() - 182) / 2, g.guiHeight() - 22, 182, 22);
        if (overlayTicks > 0 && nowPlaying != null) {
            int color = Color.HSBtoRGB(overlayTicks / 50f, 0.7f, 0.9f) | 0xFF000000;
            g.centeredText(font, "正在播放：" + nowPlaying.getString(), g.guiWidth() / 2, g.guiHeight() - 68, color);
        }
    }
}
