// Stand-in for the game's Permissions constants.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
