// Stand-in for Fabric API's configuration-phase server networking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {
    }

    /** True when the connecting client announced a configuration receiver for this type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.getConnection().configurationChannels.contains(type.id());
    }
}
