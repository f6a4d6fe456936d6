// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's input.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        KeyMapping.registerForInput(keyMapping);
        return keyMapping;
    }
}
