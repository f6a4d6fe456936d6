// Stand-in for Minecraft 26.3's AbstractSliderButton: a value in 0..1 set by clicking or dragging along the track.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The class has no keyPressed override, so arrow keys leave the value alone here, whereas
 * Minecraft's slider steps it with Left and Right while focused.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final Identifier SLIDER = Identifier.withDefaultNamespace("widget/slider");
    private static final Identifier HANDLE = Identifier.withDefaultNamespace("widget/slider_handle");
    private static final Identifier HANDLE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/slider_handle_highlighted");

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { onDrag(event, 0, 0); }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        double v = Math.max(0.0, Math.min(1.0, (event.x() - (getX() + 4)) / (width - 8)));
        if (v != value) {
            value = v;
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, SLIDER, getX(), getY(), width, height);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, isHoveredOrFocused() ? HANDLE_HIGHLIGHTED : HANDLE,
                getX() + (int) (value * (width - 8)), getY(), 8, height);
        g.centeredText(Minecraft.getInstance().font, message, getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }
}
