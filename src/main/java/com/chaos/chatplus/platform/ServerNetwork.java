package com.chaos.chatplus.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a server payload and dispatches received ones, without naming a loader. The loader installs
 * its {@link Transport}.
 */
public final class ServerNetwork {

    private static Transport transport;

    /** How the loader delivers a payload to one player. */
    public interface Transport {
        void send(ServerPlayer player, CustomPacketPayload payload);
        boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);
    }

    /** The player a serverbound payload came from. */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.level().getServer();
        }
    }

    /**
     * One handler per payload type; registering the same type again replaces the previous handler.
     */
    private static final Map<CustomPacketPayload.Type<?>, BiConsumer<CustomPacketPayload, Context>> HANDLERS =
            new HashMap<>();

    private ServerNetwork() {}

    public static void install(Transport value) {
        transport = value;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Unlike canSend, this needs a transport to be installed first.
        transport.send(player, payload);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Returns false while no transport is installed.
        return transport != null && transport.canSend(player, type);
    }

    /** Registers {@code handler} to run when {@code type} arrives from a player. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, BiConsumer<T, Context> handler) {
        HANDLERS.put(type, (payload, context) -> {
            @SuppressWarnings("unchecked")
            T typed = (T) payload;
            handler.accept(typed, context);
        });
    }

    /** Called by the loader when a serverbound payload arrives. */
    public static void receive(CustomPacketPayload payload, ServerPlayer player) {
        BiConsumer<CustomPacketPayload, Context> handler = HANDLERS.get(payload.type());
        // Payload types with no registered handler are ignored.
        if (handler != null) handler.accept(payload, new Context(player));
    }
}
