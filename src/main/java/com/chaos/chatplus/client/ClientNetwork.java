package com.chaos.chatplus.client;

import com.chaos.chatplus.platform.ClientDispatch;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Acceso a la red desde código común: las clases cliente no dependen de la API
 * de red de cada plataforma; esta instala su transporte con install().
 */
public final class ClientNetwork {

    /**
     * Null until install(). Calling send() before then throws NullPointerException, while
     * canSend() returns false.
     */
    private static Transport transport;

    public interface Transport {
        void send(CustomPacketPayload payload);

        boolean canSend(CustomPacketPayload.Type<?> type);
    }

    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, Context>> HANDLERS = new HashMap<>();

    private ClientNetwork() {
    }

    public static void install(Transport value) {
        transport = value;
        // Payloads coming from the platform are routed to receive().
        ClientDispatch.install(ClientNetwork::receive);
    }

    public static void send(CustomPacketPayload payload) {
        transport.send(payload);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return transport != null && transport.canSend(type);
    }

    // El Context solo da acceso a client(), así las clases cliente no dependen
    // de tipos propios de cada plataforma.
    public record Context() {
        public Minecraft client() {
            return Minecraft.getInstance();
        }
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, BiConsumer<T, Context> handler) {
        // The cast relies on the map key, since a payload only reaches the handler registered for
        // its own type. Registering the same type again replaces the earlier handler.
        HANDLERS.put(type, (payload, context) -> handler.accept((T) payload, context));
    }

    private static void receive(CustomPacketPayload payload) {
        BiConsumer<CustomPacketPayload, Context> handler = HANDLERS.get(payload.type());
        // Payloads without a registered handler are dropped silently.
        if (handler != null) {
            handler.accept(payload, new Context());
        }
    }
}
