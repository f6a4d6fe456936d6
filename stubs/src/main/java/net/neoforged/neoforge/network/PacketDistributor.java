// Stand-in for NeoForge's PacketDistributor: sends a payload to a player's client (dropped for a client without
// the mod).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.host.Wire;

public final class PacketDistributor {

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.find(PayloadRegistrar.TO_CLIENT, payload);
        Wire.toClient(player, r.encode(payload), buf -> r.receive(buf, Minecraft.getInstance().player));
    }
}
