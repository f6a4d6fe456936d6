// Stand-in for Minecraft 26.3's Gui: the open screen, the HUD, and each frame (a plain world backdrop, the HUD, the
// HUD layers the loaders add, then the screen). The host drives it with a key, text, click and scroll input and
// reads back the listing of what is shown (describe) and the last frame; all on the client thread.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private volatile Screen screen;
    private volatile List<String> lastTexts = List.of();
    /** The mouse stays where it last clicked or scrolled; before that it is off the screen. */
    private double mouseX = -1, mouseY = -1;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
    public Screen screen() { return screen; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, GuiGraphicsExtractor.WIDTH, GuiGraphicsExtractor.HEIGHT);
        }
    }

    public void tick() {
        hud.tick();
        Screen s = screen;
        if (s != null) {
            s.tick();
        }
    }

    public void render() {
        BufferedImage image = new BufferedImage(GuiGraphicsExtractor.WIDTH * GuiGraphicsExtractor.SCALE,
                GuiGraphicsExtractor.HEIGHT * GuiGraphicsExtractor.SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image, minecraft.getTextureManager());
        int w = g.guiWidth(), h = g.guiHeight();
        g.fill(0, 0, w, h * 2 / 3, 0xFF86B0FF); // sky
        g.fill(0, h * 2 / 3, w, h, 0xFF5E9E3C); // grass
        hud.extract(g, minecraft.font);
        for (Consumer<GuiGraphicsExtractor> layer : minecraft.hudLayers) {
            layer.accept(g);
        }
        Screen s = screen;
        if (s != null) {
            s.extractBackground(g, (int) mouseX, (int) mouseY, 1.0f);
            s.extractRenderState(g, (int) mouseX, (int) mouseY, 1.0f);
        }
        g.finishFrame();
        lastTexts = List.copyOf(g.texts());
        minecraft.getMainRenderTarget().setFrame(image);
    }

    // ---- host input ----

    /** To the open screen, or with none open, to the key mappings bound to the key. */
    public void pressKey(int scancode) {
        Screen s = screen;
        if (s == null) {
            KeyMapping.press(scancode);
            return;
        }
        // The SDL key code of a letter is its lower-case character.
        s.keyPressed(new KeyEvent(scancode, scancode >= 4 && scancode <= 29 ? 'a' + scancode - 4 : scancode | 1 << 30, 0));
    }

    public void typeText(String text) {
        Screen s = screen;
        if (s != null) {
            text.codePoints().forEach(cp -> s.charTyped(new CharacterEvent(cp)));
        }
    }

    /** A left click (button 1): pressed and released at (x, y). */
    public void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen s = screen;
        if (s != null) {
            MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
            s.mouseClicked(event, false);
            s.mouseReleased(event);
        }
    }

    public void scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        Screen s = screen;
        if (s != null) {
            s.mouseScrolled(x, y, 0, amount);
        }
    }

    /** The open screen, its widgets and every text of the last frame, one per line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Screen s = screen;
        out.append("screen ").append(s == null ? "none" : s.getClass().getSimpleName()).append('\n');
        if (s != null) {
            for (AbstractWidget w : s.children()) {
                String label = w instanceof EditBox box ? box.getValue() : w.getMessage().getString();
                out.append(String.format("widget %s x=%d y=%d w=%d h=%d label=\"%s\" active=%b focused=%b\n",
                        w.getClass().getSimpleName(), w.getX(), w.getY(), w.getWidth(), w.getHeight(), label, w.active, w.isFocused()));
            }
        }
        lastTexts.forEach(t -> out.append(t).append('\n'));
        return out.toString();
    }

    public BufferedImage lastFrame() { return minecraft.getMainRenderTarget().frame(); }
}
