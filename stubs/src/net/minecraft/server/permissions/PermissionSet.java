// Stand-in for the game's PermissionSet, based on an op level.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
