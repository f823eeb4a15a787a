/*
 * Owns the single Forge SimpleChannel that carries every payload in PayloadCatalog. register must
 * run before the channel is used: it adds one message per catalog entry and then builds the
 * channel. install wires ServerNetwork to send through that channel. Incoming messages are handled
 * on the main thread and routed to ServerNetwork or ClientDispatch according to the entry's
 * direction.
 */
package com.chaos.chatplus.forge;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.net.PayloadCatalog;
import com.chaos.chatplus.platform.ClientDispatch;
import com.chaos.chatplus.platform.ServerNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ForgeNetwork {

    /**
     * The channel is named from ChaosChatPlus.id("main") with network protocol version 1, and the
     * same channel serves both directions.
     */
    public static final SimpleChannel CHANNEL = ChannelBuilder.named(ChaosChatPlus.id("main"))
            .networkProtocolVersion(1)
            .simpleChannel();

    public static void install() {
        ServerNetwork.install(new ServerNetwork.Transport() {
            @Override
            public void send(ServerPlayer player, CustomPacketPayload payload) {
                CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
            }

            @Override
            public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
                // The payload type is not consulted; sending is allowed whenever the player's
                // connection reports the channel present on the remote side.
                return CHANNEL.isRemotePresent(player.connection.getConnection());
            }
        });
    }

    public static void register() {
        PayloadCatalog.ALL.forEach(ForgeNetwork::register);
        CHANNEL.build();
    }

    private static <T extends CustomPacketPayload> void register(PayloadCatalog.Entry<T> entry) {
        CHANNEL.<T>messageBuilder(
                        entry.javaType(),
                        entry.toServer() ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT)
                .encoder((payload, buffer) -> entry.codec().encode(buffer, payload))
                .decoder(buffer -> entry.codec().decode(buffer))
                .consumerMainThread((payload, context) -> {
                    // Server-bound payloads with no sender are dropped, and client-bound payloads
                    // go straight to ClientDispatch.
                    if (entry.toServer()) {
                        ServerPlayer player = context.getSender();
                        if (player != null) {
                            ServerNetwork.receive(payload, player);
                        }
                    } else {
                        ClientDispatch.receive(payload);
                    }
                })
                .add();
    }
}
