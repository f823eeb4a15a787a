// Stand-in for Fabric API's play-phase server networking over the stand-in's in-memory connections.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public interface Context {
        ServerPlayer player();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(new ClientboundCustomPayloadPacket(PayloadTypeRegistry.clientboundPlay().transfer(payload)));
    }

    /** True when the player's client announced a receiver for this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.getConnection().channels.contains(type.id());
    }

    /** Whether the server receives this type (what the server announces to clients). */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** A payload arriving from the player's client: through the codec, then to its receiver. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type().id());
        if (handler != null) handler.receive(copy, () -> player);
    }
}
