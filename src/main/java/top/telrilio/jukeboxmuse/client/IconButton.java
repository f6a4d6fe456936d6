package top.telrilio.jukeboxmuse.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** 带物品图标的按钮；处于选中状态时点击不触发动作。 */
final class IconButton extends AbstractButton {
    private final ItemStack icon;
    private final boolean selected;
    private final Runnable action;

    IconButton(int x, int y, int w, int h, ItemStack icon, Component tooltip,
               boolean selected, boolean active, Runnable action) {
        // The same component serves as the button message and as the hover tooltip.
        super(x, y, w, h, tooltip);
        this.icon = icon;
        this.selected = selected;
        this.active = active;
        this.action = action;
        setTooltip(Tooltip.create(tooltip));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // A selected button ignores presses, so choosing the current option again has no effect.
        if (!selected) {
            action.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // A selected button always uses the highlighted sprite, as if it were hovered.
        McGui.sprite(g, McGui.BUTTON.get(active, selected || isHoveredOrFocused()),
                getX(), getY(), getWidth(), getHeight());
        // Centres the 16 px item icon within the button.
        g.item(icon, getX() + (getWidth() - 16) / 2, getY() + (getHeight() - 16) / 2);
        if (!active) {
            // Inactive buttons get a translucent dark overlay, inset 2 px from each edge.
            g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2,
                    0x99303030);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
