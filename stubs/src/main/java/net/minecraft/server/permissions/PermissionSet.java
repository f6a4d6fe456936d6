// Stand-in for Minecraft 26.3's PermissionSet: the permissions a player or command source holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = p -> false;
    PermissionSet ALL_PERMISSIONS = p -> true;

    boolean hasPermission(Permission permission);
}
