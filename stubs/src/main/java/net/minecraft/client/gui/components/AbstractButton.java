// Stand-in for Minecraft 26.3's AbstractButton: pressed by a left click, or by Return, Space or keypad Enter while
// focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {

    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This checks only that the button is active, unlike the game, whose buttons also ignore
        // keys while not visible.
        if (!active || event.key() != 40 && event.key() != 44 && event.key() != 88) {
            return false;
        }
        playDownSound();
        onPress(event);
        return true;
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) { output.add("title", getMessage()); }
}
