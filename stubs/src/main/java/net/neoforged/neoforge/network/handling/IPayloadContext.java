// Stand-in for NeoForge's IPayloadContext: who a payload came from (the client's own player for clientbound ones).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
