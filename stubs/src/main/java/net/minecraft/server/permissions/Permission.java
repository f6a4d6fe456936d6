// Stand-in for Minecraft 26.3's Permission: something a permission set may grant.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel() implements Permission {
    }
}
