/*
 * Fabric implementation of the loader services. The config directory comes from FabricLoader, and
 * sends to a player go through ServerPlayNetworking. Sends to the server go through a swappable
 * consumer that the client initializer replaces.
 */
package top.telrilio.jukeboxmuse.fabric;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

import top.telrilio.jukeboxmuse.network.McPacket;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

final class FabricServices implements LoaderServices {

    // Assigned by the client entry point; throws a clear error on a dedicated server.
    static volatile Consumer<MusePayloads.Payload> clientSender = p -> {
        throw new IllegalStateException("Not a client");
    };

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void sendToServer(MusePayloads.Payload payload) {
        clientSender.accept(payload);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, MusePayloads.Payload payload) {
        // Drops the payload when the player's connection has not registered this payload channel,
        // such as a client without the mod, instead of sending a packet it cannot decode.
        if (ServerPlayNetworking.canSend(player, payload.type().mcType())) {
            ServerPlayNetworking.send(player, new McPacket(payload));
        }
    }
}
