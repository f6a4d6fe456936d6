// Stand-in for Minecraft 26.3's NameAndId: a player's profile id and name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
