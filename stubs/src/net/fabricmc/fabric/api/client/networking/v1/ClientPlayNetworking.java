// Stand-in for Fabric API's play-phase client networking for the host's local client.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    /** Where the host's local client sends its payloads while connected; null when not connected. */
    public static Consumer<CustomPacketPayload> toServer;

    private ClientPlayNetworking() {
    }

    public interface Context {
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this client announces to the server. */
    public static Set<Identifier> channels() {
        return RECEIVERS.keySet();
    }

    public static void send(CustomPacketPayload payload) {
        if (toServer == null) throw new IllegalStateException("Cannot send payloads while not in game");
        toServer.accept(payload);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return toServer != null && ServerPlayNetworking.hasReceiver(type.id());
    }

    /** A payload from the server, already through its codec, handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context() {});
    }
}
