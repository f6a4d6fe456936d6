// Stand-in for Minecraft 26.3's PlayerFaceExtractor: skins are game art, so a face is a box coloured by its owner.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF000000 | 0x606060 + (skin.owner().hashCode() & 0x3F3F3F));
    }
}
