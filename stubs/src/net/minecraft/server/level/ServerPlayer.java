// Stand-in for the game's ServerPlayer: a connected player on the stand-in server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final RandomSource random = new RandomSource();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(profile);
        this.server = server;
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public PermissionSet permissions() {
        return server.getProfilePermissions(new NameAndId(getGameProfile()));
    }

    public ServerStatsCounter getStats() {
        return server.getPlayerList().getPlayerStats(this);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getGameProfile().name(),
                permissions() instanceof net.minecraft.server.permissions.LevelBasedPermissionSet l ? l.level().ordinal() : 0);
    }

    /** Death: the game broadcasts the death line. */
    public void die(DamageSource source) {
        // This stub only broadcasts the death line, while the game's die also drops items, updates
        // stats and skips the message when the showDeathMessages game rule is off.
        Component message = source.getLocalizedDeathMessage(this);
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    /**
     * Fixed at (0.5, 64, 0.5) in this stub; the game returns the player's current coordinates.
     */
    public double getX() {
        return 0.5;
    }

    public double getY() {
        return 64.0;
    }

    public double getZ() {
        return 0.5;
    }

    public RandomSource getRandom() {
        return random;
    }
}
