// Stand-in for Forge's SimpleChannel over the stand-in's in-memory connections: each message is
// written with its index and its encoder, and read back with its decoder, as the wire would.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class SimpleChannel {
    private final Identifier name;
    private final List<Message<?>> messages = new ArrayList<>();
    private boolean built;
    /** Where the host's local client sends on this channel while connected; null when not connected. */
    public static Consumer<Object> toServer;

    SimpleChannel(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    public <T> MessageBuilder<T> messageBuilder(Class<T> type, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    public SimpleChannel build() {
        built = true;
        return this;
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.channels.contains(name);
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        if (target.player() != null) {
            target.player().connection.send(new ClientboundCustomPayloadPacket((CustomPacketPayload) transfer(message)));
        } else {
            if (toServer == null) throw new IllegalStateException("Not connected");
            toServer.accept(message);
        }
    }

    /** A message from a player's client: through the wire, then to its consumer with the sender. */
    public void receiveOnServer(ServerPlayer sender, Object message) {
        dispatch(transfer(message), new CustomPayloadEvent.Context(sender));
    }

    /** A message from the server, already through the wire, to its consumer on the client. */
    public void receiveOnClient(Object message) {
        dispatch(message, new CustomPayloadEvent.Context(null));
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Object message, CustomPayloadEvent.Context context) {
        for (Message<?> m : messages) {
            if (m.type.isInstance(message)) {
                ((Message<Object>) m).consumer.accept(message, context);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object transfer(Object message) {
        if (!built) throw new IllegalStateException("Channel " + name + " is not built");
        for (int i = 0; i < messages.size(); i++) {
            Message<Object> m = (Message<Object>) messages.get(i);
            if (m.type.isInstance(message)) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
                buf.writeByte(i);
                m.encoder.accept(message, buf);
                return ((Message<Object>) messages.get(buf.readByte())).decoder.apply(buf);
            }
        }
        throw new IllegalArgumentException("Unregistered message " + message.getClass());
    }

    private record Message<T>(Class<T> type, NetworkDirection direction, BiConsumer<T, RegistryFriendlyByteBuf> encoder,
                              Function<RegistryFriendlyByteBuf, T> decoder, BiConsumer<T, CustomPayloadEvent.Context> consumer) {
    }

    public final class MessageBuilder<T> {
        private final Class<T> type;
        private final NetworkDirection direction;
        private BiConsumer<T, RegistryFriendlyByteBuf> encoder;
        private Function<RegistryFriendlyByteBuf, T> decoder;
        private BiConsumer<T, CustomPayloadEvent.Context> consumer;

        MessageBuilder(Class<T> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<T> encoder(BiConsumer<T, RegistryFriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<T> decoder(Function<RegistryFriendlyByteBuf, T> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Only stores the consumer, which dispatch then calls at once on the caller's thread;
         * Forge's version queues it onto the main thread and marks the packet handled.
         */
        public MessageBuilder<T> consumerMainThread(BiConsumer<T, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public SimpleChannel add() {
            messages.add(new Message<>(type, direction, encoder, decoder, consumer));
            return SimpleChannel.this;
        }
    }
}
