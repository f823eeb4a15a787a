// Stand-in for the game's level-based PermissionSet.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    @Override
    public boolean hasPermission(Permission permission) {
        return level.ordinal() >= permission.required().ordinal();
    }
}
