// Stand-in for Minecraft 26.3's AbstractWidget: a rectangle that draws itself and takes the left mouse button
// (button 1 in 26.3), and keys and typed characters while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget {
    /**
     * Position is fixed at construction in this stub; Minecraft's widget can be moved with setX,
     * setY and setPosition.
     */
    private final int x, y;
    protected int width, height;
    protected Component message;
    public boolean active = true;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            g.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip.message(), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    /**
     * The body is empty in this stub, whereas in Minecraft this method is abstract and fills in
     * what the narrator reads.
     */
    protected void updateWidgetNarration(NarrationElementOutput output) { }

    public boolean isMouseOver(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 1 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound();
        onClick(event, doubleClick);
        return true;
    }

    /**
     * Only the button is checked here; Minecraft's widget also calls onRelease for a valid button.
     */
    public boolean mouseReleased(MouseButtonEvent event) { return event.button() == 1; }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (event.button() == 1) {
            onDrag(event, dx, dy);
        }
        return event.button() == 1;
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { }
    protected void onDrag(MouseButtonEvent event, double dx, double dy) { }

    protected void playDownSound() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    public boolean isHoveredOrFocused() { return isHovered || focused; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
