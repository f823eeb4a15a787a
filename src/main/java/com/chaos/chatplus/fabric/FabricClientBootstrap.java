/*
 * Adapts the client side of the chat mod to Fabric. It installs a play-phase transport,
 * initializes the shared client, and only when ChaosChatPlusClient.ACTIVE is set registers the
 * handshake and play receivers. The disconnect and tick hooks are registered either way.
 */
package com.chaos.chatplus.fabric;

import com.chaos.chatplus.client.ChaosChatPlusClient;
import com.chaos.chatplus.client.ClientNetwork;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.net.PayloadCatalog;
import com.chaos.chatplus.platform.ClientDispatch;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class FabricClientBootstrap implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientNetwork.install(new ClientNetwork.Transport() {
            @Override
            public void send(CustomPacketPayload payload) {
                ClientPlayNetworking.send(payload);
            }

            @Override
            public boolean canSend(CustomPacketPayload.Type<?> type) {
                return ClientPlayNetworking.canSend(type);
            }
        });

        ChaosChatPlusClient.initialize();

        // When inactive, no handshake receiver is registered, so the server's configuration check
        // disconnects this client.
        if (ChaosChatPlusClient.ACTIVE) {
            // Registering the receiver is enough to advertise the handshake channel to the server.
            ClientConfigurationNetworking.registerGlobalReceiver(ChatPayloads.Hello.TYPE, (payload, context) -> {
            });
            PayloadCatalog.ALL.forEach(FabricClientBootstrap::register);
        }
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(ChaosChatPlusClient::disconnect));
        ClientTickEvents.START_CLIENT_TICK.register(ChaosChatPlusClient::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(ChaosChatPlusClient::endTick);
    }

    /**
     * Only clientbound entries get a receiver here, and each payload goes to
     * ClientDispatch.receive. The codecs for all entries are registered with PayloadTypeRegistry
     * in FabricBootstrap.register, not here.
     */
    private static <T extends CustomPacketPayload> void register(PayloadCatalog.Entry<T> entry) {
        if (!entry.toServer()) {
            ClientPlayNetworking.registerGlobalReceiver(entry.type(),
                    (payload, context) -> ClientDispatch.receive(payload));
        }
    }
}
