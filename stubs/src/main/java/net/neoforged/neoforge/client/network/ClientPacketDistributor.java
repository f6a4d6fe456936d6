// Stand-in for NeoForge's ClientPacketDistributor: sends a payload from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.host.Wire;

public final class ClientPacketDistributor {

    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = PayloadRegistrar.find(PayloadRegistrar.TO_SERVER, payload);
        Wire.toServer(r.encode(payload), r::receive);
    }
}
