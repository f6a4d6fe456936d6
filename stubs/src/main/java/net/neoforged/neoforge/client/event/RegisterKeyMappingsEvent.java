// Stand-in for NeoForge's RegisterKeyMappingsEvent: key categories and mappings, on the mod bus.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void registerCategory(KeyMapping.Category category) {
        KeyMapping.registerCategory(category);
    }

    public void register(KeyMapping key) {
        KeyMapping.registerForInput(key);
    }
}
