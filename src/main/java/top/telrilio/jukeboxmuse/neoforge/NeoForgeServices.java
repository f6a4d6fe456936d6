/*
 * Implements the loader-neutral services on NeoForge: it looks up the config directory and sends
 * payloads in either direction. Each payload is wrapped in an McPacket, so NeoForge's distributors
 * route it by its registered type.
 */
package top.telrilio.jukeboxmuse.neoforge;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;

import top.telrilio.jukeboxmuse.network.McPacket;
import top.telrilio.jukeboxmuse.network.MusePayloads;
import top.telrilio.jukeboxmuse.platform.LoaderServices;

/** {@link LoaderServices} 的 NeoForge 实现：配置根目录 + 收发包（NeoForge 自带的 PacketDistributor）。 */
final class NeoForgeServices implements LoaderServices {

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendToServer(MusePayloads.Payload payload) {
        // ClientPacketDistributor is a client-side class, so this path is for client code only.
        ClientPacketDistributor.sendToServer(new McPacket(payload));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, MusePayloads.Payload payload) {
        // The payload reaches only the given player's connection.
        PacketDistributor.sendToPlayer(player, new McPacket(payload));
    }
}
