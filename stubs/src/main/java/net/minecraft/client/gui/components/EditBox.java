// Stand-in for Minecraft 26.3's EditBox: a one-line text field; typed characters go in at the end, Backspace
// deletes the last one, the responder hears every change. The hint shows while it is empty and unfocused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class EditBox extends AbstractWidget {
    private static final Identifier FIELD = Identifier.withDefaultNamespace("widget/text_field");
    private static final Identifier FIELD_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/text_field_highlighted");

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String v) {
        v = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (!v.equals(value)) {
            value = v;
            if (responder != null) {
                responder.accept(v);
            }
        }
    }

    public String getValue() { return value; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        if (!active || !isFocused() || Character.isISOControl(cp) || cp == '§') {
            return false;
        }
        if (value.length() + Character.charCount(cp) <= maxLength) {
            setValue(value + Character.toString(cp));
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Backspace is the only key handled; Minecraft's field also moves the cursor, deletes
        // forward, selects text and uses the clipboard.
        if (!active || !isFocused() || event.key() != 42) { // Backspace
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, isFocused() ? FIELD_HIGHLIGHTED : FIELD, getX(), getY(), width, height);
        int tx = getX() + 4, ty = getY() + (height - 8) / 2;
        // The cursor is always at the end, so the end of a long value stays in view.
        String shown = value;
        while (font.width(shown) > width - 8) {
            shown = shown.substring(shown.offsetByCodePoints(0, 1));
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), tx, ty, 0xFF808080);
        } else {
            g.text(font, shown, tx, ty, 0xFFE0E0E0);
        }
        if (isFocused()) {
            g.fill(tx + font.width(shown), ty - 1, tx + font.width(shown) + 1, ty + 10, 0xFFD0D0D0);
        }
    }
}
