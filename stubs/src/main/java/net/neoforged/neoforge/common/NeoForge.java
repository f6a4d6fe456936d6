// Stand-in for NeoForge's NeoForge: the game event bus, a real net.neoforged:bus EventBus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Not final in the stand-in, so that the host can start over with an empty bus. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    /** Stand-in only: replaces the game bus with a new, empty one. */
    public static void resetEventBus() {
        EVENT_BUS = BusBuilder.builder().build();
    }
}
