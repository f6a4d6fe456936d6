// Stand-in for Minecraft 26.3's Permissions: the permission the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel();

}
