// Stand-in for Fabric API's configuration-phase connection events.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    /**
     * Fabric also has a BEFORE_CONFIGURE event, which this stub lacks.
     */
    public static final Event<Configure> CONFIGURE = Event.create(l -> (h, server) -> l.forEach(x -> x.onSendConfiguration(h, server)));

    private ServerConfigurationConnectionEvents() {
    }

    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
