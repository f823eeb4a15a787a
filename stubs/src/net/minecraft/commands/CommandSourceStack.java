// Stand-in for the game's CommandSourceStack: who runs a command (a player or the console).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable private final ServerPlayer player;
    private final String name;
    private final int level;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, String name, int level) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.level = level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        // The game throws its translatable permissions.requires.player error here; this stub gives
        // a fixed English message.
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public PermissionSet permissions() {
        return new LevelBasedPermissionSet(PermissionLevel.byId(level));
    }

    public String getTextName() {
        return name;
    }

    public Component getDisplayName() {
        return player != null ? player.getDisplayName() : Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }

    /** The command's own feedback; with {@code broadcastToOps} gamemasters see it too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        sendSystemMessage(text);
        // Unlike the game, this stub checks no gamerule such as sendCommandFeedback or
        // logAdminCommands and does not log the admin note to the server console.
        if (broadcastToOps) {
            Component note = Component.translatable("chat.type.admin", getDisplayName(), text)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p != player && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) p.sendSystemMessage(note);
            }
        }
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendChatMessage(PlayerChatMessage message, ChatType.Bound chatType) {
        if (player != null) player.connection.sendPlayerChatMessage(message, chatType);
        else server.sendSystemMessage(chatType.decorate(message.decoratedContent()));
    }
}
