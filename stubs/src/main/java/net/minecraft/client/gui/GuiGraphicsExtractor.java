// Stand-in for Minecraft 26.3's GuiGraphicsExtractor: draws one frame into a Java2D image at twice the GUI size,
// every draw through the pose stack. Vanilla sprites, textures and items are game art the stand-in does not have:
// they are drawn as placeholder boxes. Textures registered with the TextureManager (DynamicTexture) are drawn from
// their pixels. Every text drawn is recorded with its GUI position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public static final int WIDTH = 427, HEIGHT = 240, SCALE = 2;

    private final BufferedImage image;
    private final Graphics2D g2;
    private final TextureManager textures;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private Runnable tooltip;

    public GuiGraphicsExtractor(BufferedImage image, TextureManager textures) {
        this.image = image;
        this.textures = textures;
        g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() { return image.getWidth() / SCALE; }
    public int guiHeight() { return image.getHeight() / SCALE; }
    public Matrix3x2fStack pose() { return pose; }

    /** The Java2D graphics with the current pose applied. */
    private Graphics2D posed() {
        AffineTransform t = AffineTransform.getScaleInstance(SCALE, SCALE);
        t.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        g2.setTransform(t);
        return g2;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        posed().setColor(new Color(argb, true));
        g2.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (argb >>> 24 == 0 || text.isEmpty()) {
            return;
        }
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add("text x=" + Math.round(at.x) + " y=" + Math.round(at.y) + " \"" + text + "\"");
        if (shadow) {
            posed().setColor(new Color(argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2, true));
            font.draw(g2, text, x + 1, y + 1);
        }
        posed().setColor(new Color(argb, true));
        font.draw(g2, text, x, y);
    }

    public void text(Font font, String text, int x, int y, int argb) { text(font, text, x, y, argb, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) { text(font, text.text(), x, y, argb, shadow); }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        // A component's own colour wins over the one given, as in the game.
        if (text instanceof MutableComponent m && m.style() != null) {
            argb = argb & 0xFF000000 | m.style().getColor() & 0xFFFFFF;
        }
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb) { text(font, text, x, y, argb, true); }
    public void centeredText(Font font, String text, int x, int y, int argb) { text(font, text, x - font.width(text) / 2, y, argb); }
    public void centeredText(Font font, Component text, int x, int y, int argb) { text(font, text, x - font.width(text) / 2, y, argb); }

    /** Drawn by {@link #finishFrame()} above everything else, beside the mouse. */
    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        tooltip = () -> {
            pose.identity();
            String s = text.getString();
            int w = font.width(s), x = Math.min(mouseX + 12, guiWidth() - w - 4), y = Math.max(4, mouseY - 12);
            fill(x - 3, y - 3, x + w + 3, y + 12, 0xF0100010);
            outline(x - 3, y - 3, w + 6, 15, 0xFF28007F);
            text(font, s, x, y, 0xFFFFFFFF, true);
        };
    }

    // ---- art the game would supply: placeholders ----

    /** A 16 px box in the item's colour. */
    public void item(ItemStack stack, int x, int y) {
        int c = stack.getItem().color();
        fill(x + 1, y + 1, x + 15, y + 15, c);
        outline(x + 1, y + 1, 14, 14, c & 0xFF000000 | (c & 0xFEFEFE) >> 1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) { placeholder(sprite, x, y, w, h); }

    /** The (u, v) part of a spriteW x spriteH sprite, unscaled, at (x, y). */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteW, int spriteH, int u, int v,
                           int x, int y, int w, int h) {
        placeholder(sprite, x, y, w, h);
    }

    /** Stretches the (u, v, srcW, srcH) part of a texW x texH texture into w x h at (x, y). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int srcW, int srcH, int texW, int texH) {
        AbstractTexture t = textures.getTexture(texture);
        if (!(t instanceof DynamicTexture dynamic)) {
            placeholder(texture, x, y, w, h);
            return;
        }
        BufferedImage src = dynamic.getPixels().awt();
        double sx = (double) src.getWidth() / texW, sy = (double) src.getHeight() / texH;
        RenderSystem.Sampler sampler = t.getSampler();
        posed().setRenderingHint(RenderingHints.KEY_INTERPOLATION, sampler.filter() == FilterMode.LINEAR
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(src, x, y, x + w, y + h, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + srcW) * sx), (int) Math.round((v + srcH) * sy), null);
    }

    /** A grey box tinted by the id; "disabled" art is darker, "highlighted" and "selected" art has a white edge. */
    private void placeholder(Identifier id, int x, int y, int w, int h) {
        String path = id.getPath();
        int c = 0xFF000000 | (path.contains("disabled") ? 0x383838 : 0x707070) + (id.hashCode() & 0x1F1F1F);
        fill(x, y, x + w, y + h, c);
        outline(x, y, w, h, path.contains("highlighted") || path.contains("selected") ? 0xFFFFFFFF : 0xFF000000 | (c & 0xFEFEFE) >> 1);
    }

    private void outline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    // ---- stand-in only: for the Gui that owns the frame ----

    /** Draws the pending tooltip and ends the frame. */
    public void finishFrame() {
        if (tooltip != null) {
            tooltip.run();
        }
        g2.dispose();
    }

    /** The texts drawn so far, one `text x=.. y=.. "…"` line each. */
    public List<String> texts() { return texts; }
}
