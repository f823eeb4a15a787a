// Stand-in for the game's play-phase server connection of one player: chat, commands, sends and
// leaving.
package net.minecraft.server.network;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    public void sendPlayerChatMessage(PlayerChatMessage message, ChatType.Bound chatType) {
        send(new ClientboundPlayerChatPacket(message, chatType));
    }

    public void sendDisguisedChatMessage(Component message, ChatType.Bound chatType) {
        send(new ClientboundDisguisedChatPacket(message, chatType));
    }

    /** A chat line typed by the player: decorated by the server, then broadcast. */
    public void handleChat(String text) {
        Component content = server.getChatDecorator().decorate(player, Component.literal(text));
        content = server.chatEventHook.apply(player, content);
        if (content == null) return;
        // Messages are built unsigned here, unlike the game, which keeps the client's signature on
        // chat a player types.
        PlayerChatMessage message = PlayerChatMessage.unsigned(player.getUUID(), text).withUnsignedContent(content);
        server.getPlayerList().broadcastChatMessage(message, player, ChatType.bind(ChatType.CHAT, player));
    }

    public void handleChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void removePlayerFromWorld() {
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("multiplayer.player.left", player.getDisplayName()).withStyle(ChatFormatting.YELLOW), false);
        server.getPlayerList().remove(player);
    }
}
