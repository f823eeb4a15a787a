// Stand-in for the game's permission levels (vanilla op levels 0-4, by ordinal).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }
}
