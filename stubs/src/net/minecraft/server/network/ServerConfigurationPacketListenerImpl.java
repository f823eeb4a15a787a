// Stand-in for the game's configuration-phase server connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl {
    private final Connection connection;

    public ServerConfigurationPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
