/*
 * Boots the mod on Forge: the constructor registers the network channel, installs the Forge
 * environment and server transport, initializes the shared core, then subscribes to game events.
 * Each listener unwraps its event and forwards it to ChatPlusCommand, ChaosChatPlus, ChatServer or
 * ChatDecorator. Server lifecycle, ticks, player joins and leaves, and chat all reach the shared
 * code this way, without that code handling Forge event types.
 */
package com.chaos.chatplus.forge;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.command.ChatPlusCommand;
import com.chaos.chatplus.platform.Platform;
import com.chaos.chatplus.server.ChatDecorator;
import com.chaos.chatplus.server.ChatServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("chaoschatplus")
public final class ForgeBootstrap {

    public ForgeBootstrap(FMLJavaModLoadingContext context) {
        // Client-only wiring is registered only on the physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.register(context);
        }

        // Payload types are registered and the channel is built first, and initialize runs last,
        // after both the environment and the server transport are in place.
        ForgeNetwork.register();
        Platform.install(new ForgeEnvironment());
        ForgeNetwork.install();
        ChaosChatPlus.initialize();

        RegisterCommandsEvent.BUS.addListener(this::commands);
        ServerStartedEvent.BUS.addListener(this::started);
        ServerStoppedEvent.BUS.addListener(this::stopped);
        TickEvent.ServerTickEvent.Post.BUS.addListener(this::tick);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(this::join);
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(this::leave);
        ServerChatEvent.BUS.addListener(this::chat);
    }

    private void commands(RegisterCommandsEvent event) {
        ChatPlusCommand.register(event.getDispatcher());
    }

    private void started(ServerStartedEvent event) {
        ChaosChatPlus.serverStarted(event.getServer());
    }

    private void stopped(ServerStoppedEvent event) {
        ChatServer.stop();
    }

    private void tick(TickEvent.ServerTickEvent.Post event) {
        ChatServer.tick(event.server());
    }

    private void join(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are forwarded and any other player type is ignored; leave
        // applies the same filter, so join and leave see the same set of players.
        if (event.getEntity() instanceof ServerPlayer player) {
            ChatServer.join(player);
        }
    }

    private void leave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ChatServer.leave(player);
        }
    }

    private void chat(ServerChatEvent event) {
        // The decorated component replaces the event's message, so the decorated form is what the
        // server goes on to broadcast.
        event.setMessage(ChatDecorator.decorate(event.getPlayer(), event.getMessage()));
    }
}
