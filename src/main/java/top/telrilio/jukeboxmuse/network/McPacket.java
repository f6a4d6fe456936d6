package top.telrilio.jukeboxmuse.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Wrapper record that carries any muse payload as a Minecraft packet. Its {@link CustomPacketPayload.Type} is taken
 * from the wrapped payload's {@link PayloadType}.
 */
public record McPacket(MusePayloads.Payload payload) implements CustomPacketPayload {
    @Override
    public Type<McPacket> type() {
        // The Minecraft packet type comes from the wrapped payload's own type, so each muse
        // payload gets a distinct channel id.
        return payload.type().mcType();
    }
}
