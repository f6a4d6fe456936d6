// Stand-in for Fabric API's HudElementRegistry: adds a mod's HUD element after the vanilla HUD.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    public static void addLast(Identifier id, HudElement element) {
        Minecraft.getInstance().hudLayers.add(graphics -> element.extractRenderState(graphics, DeltaTracker.ONE));
    }
}
