// Stand-in for the game's LocalPlayer: this client's player, its connection and op level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private PermissionSet permissions = new LevelBasedPermissionSet(PermissionLevel.ALL);

    public LocalPlayer(ClientPacketListener connection, GameProfile profile) {
        super(profile);
        this.connection = connection;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** What the server says this player's op level is. */
    public void setPermissionLevel(int level) {
        permissions = new LevelBasedPermissionSet(PermissionLevel.byId(level));
    }

    /** Leaving the death screen; the stand-in server keeps players alive, so there is nothing to ask. */
    public void respawn() {
    }
}
