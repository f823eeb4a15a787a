/*
 * Hooks the shared client code into Forge on the physical client. register only subscribes setup
 * to the mod bus. setup is queued as enqueued work and installs a ClientNetwork transport backed
 * by ForgeNetwork.CHANNEL. It then initializes ChaosChatPlusClient and only after that subscribes
 * the tick and logout forwarders, so no client tick reaches the client code before initialization.
 */
package com.chaos.chatplus.forge;

import com.chaos.chatplus.client.ChaosChatPlusClient;
import com.chaos.chatplus.client.ClientNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

public final class ForgeClient {

    public static void register(FMLJavaModLoadingContext context) {
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(ForgeClient::setup);
    }

    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            ClientNetwork.install(new ClientNetwork.Transport() {
                @Override
                public void send(CustomPacketPayload payload) {
                    // Every payload sent through this transport is addressed to the connected
                    // server.
                    ForgeNetwork.CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
                }

                // The payload type is ignored, and the null check on the connection must come
                // first because the presence test dereferences it.
                @Override
                public boolean canSend(CustomPacketPayload.Type<?> type) {
                    // Only when connected to a server that also has the channel.
                    return Minecraft.getInstance().getConnection() != null
                            && ForgeNetwork.CHANNEL.isRemotePresent(Minecraft.getInstance().getConnection().getConnection());
                }
            });
            ChaosChatPlusClient.initialize();
            // The Pre and Post tick phases map to startTick and endTick, each passed the Minecraft
            // singleton.
            TickEvent.ClientTickEvent.Pre.BUS.addListener(ForgeClient::start);
            TickEvent.ClientTickEvent.Post.BUS.addListener(ForgeClient::end);
            ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(ForgeClient::logout);
        });
    }

    private static void start(TickEvent.ClientTickEvent.Pre event) {
        ChaosChatPlusClient.startTick(Minecraft.getInstance());
    }

    private static void end(TickEvent.ClientTickEvent.Post event) {
        ChaosChatPlusClient.endTick(Minecraft.getInstance());
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forwards logout so ChaosChatPlusClient.disconnect runs whenever the client leaves a
        // server.
        ChaosChatPlusClient.disconnect();
    }
}
