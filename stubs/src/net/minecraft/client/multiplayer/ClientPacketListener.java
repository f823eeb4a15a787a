// Stand-in for the game's ClientPacketListener: the local player's side of the connection. It
// turns the server's chat packets into chat lines, keeps the tab list, and hands what the client
// sends to the sink the host installs.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private Consumer<Packet> outgoing = packet -> {};

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localProfile = localProfile;
    }

    /** Host hook: where the packets this client sends go. */
    public void setOutgoing(Consumer<Packet> outgoing) {
        this.outgoing = outgoing;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Entering the world: the level and the local player appear, and the screen closes. */
    public void handleLogin() {
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(this, localProfile);
        minecraft.gui.setScreen(null);
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.gui.chatListener().handleSystemMessage(packet.content(), packet.overlay());
    }

    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        minecraft.gui.chatListener().handlePlayerChatMessage(packet.message(), packet.chatType());
    }

    /** Host hooks for the tab list (the game's player info packets). */
    public void addPlayer(GameProfile profile) {
        playerInfoMap.put(profile.id(), new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public void sendChat(String message) {
        send(new ServerboundChatPacket(message));
    }

    public void sendCommand(String command) {
        send(new ServerboundChatCommandPacket(command));
    }

    public void send(Packet packet) {
        outgoing.accept(packet);
    }
}
