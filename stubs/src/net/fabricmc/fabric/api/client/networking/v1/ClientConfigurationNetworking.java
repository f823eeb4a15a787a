// Stand-in for Fabric API's configuration-phase client networking.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Set<Identifier> CHANNELS = new LinkedHashSet<>();

    private ClientConfigurationNetworking() {
    }

    public interface Context {
    }

    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 ConfigurationPayloadHandler<T> handler) {
        // The handler is discarded and never called here; Fabric invokes it for each received
        // payload.
        return CHANNELS.add(type.id());
    }

    /** The configuration channels this client announces to the server. */
    public static Set<Identifier> channels() {
        return CHANNELS;
    }
}
