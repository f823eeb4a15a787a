// Stand-in for the game's Connection: an in-memory pipe from the server to one client; what the
// server sends is handed to the client side's receiver.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.resources.Identifier;

public class Connection {
    /** The payload channels the client side announced, in play and in configuration. */
    public final Set<Identifier> channels = new HashSet<>();
    public final Set<Identifier> configurationChannels = new HashSet<>();
    private final Consumer<Packet> receiver;
    private boolean connected = true;

    public Connection(Consumer<Packet> receiver) {
        this.receiver = receiver;
    }

    public void send(Packet packet) {
        if (connected) receiver.accept(packet);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The client went away: nothing more is sent to it. */
    public void handleDisconnection() {
        connected = false;
    }

    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        connected = false;
    }
}
