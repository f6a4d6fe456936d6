// Stand-in for NeoForge's ServerTickEvent: each server tick.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    /** After the server's tick. */
    public static class Post extends ServerTickEvent {
    }
}
