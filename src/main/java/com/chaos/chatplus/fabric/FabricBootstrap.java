/*
 * Adapts the shared chat mod to Fabric on the server side. It installs an environment adapter and
 * a server transport adapter over Fabric's loader and networking APIs. Then it registers every
 * catalog payload by direction, plus the handshake payload for the configuration phase, before
 * calling ChaosChatPlus.initialize. The rest hooks Fabric events to the shared code: chat
 * decoration, commands, lifecycle, per-tick work and connections. Connecting players are turned
 * away during configuration when they cannot receive the handshake.
 */
package com.chaos.chatplus.fabric;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.command.ChatPlusCommand;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.net.PayloadCatalog;
import com.chaos.chatplus.platform.Platform;
import com.chaos.chatplus.platform.ServerNetwork;
import com.chaos.chatplus.server.ChatDecorator;
import com.chaos.chatplus.server.ChatServer;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class FabricBootstrap implements ModInitializer {
    @Override
    public void onInitialize() {
        Platform.install(new Platform.Environment() {
            @Override
            public Path configDir() {
                return FabricLoader.getInstance().getConfigDir();
            }

            @Override
            public boolean loaded(String id) {
                return FabricLoader.getInstance().isModLoaded(id);
            }

            @Override
            public Optional<Path> resource(String id, String path) {
                // Empty when the mod is not loaded or the path does not exist inside its
                // container.
                return FabricLoader.getInstance().getModContainer(id).flatMap(mod -> mod.findPath(path));
            }

            @Override
            public String version() {
                // Looks up this mod's own container; orElseThrow throws NoSuchElementException if
                // no mod with that id is loaded. The result also feeds the disconnect message sent
                // to clients without the mod.
                return FabricLoader.getInstance().getModContainer("chaoschatplus")
                        .orElseThrow().getMetadata().getVersion().getFriendlyString();
            }
        });

        ServerNetwork.install(new ServerNetwork.Transport() {
            @Override
            public void send(ServerPlayer player, CustomPacketPayload payload) {
                ServerPlayNetworking.send(player, payload);
            }

            @Override
            public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
                return ServerPlayNetworking.canSend(player, type);
            }
        });

        // Catalog entries are registered only for the play phase, so the handshake type is
        // registered separately as clientbound in the configuration phase.
        PayloadCatalog.ALL.forEach(FabricBootstrap::register);
        PayloadTypeRegistry.clientboundConfiguration().register(ChatPayloads.Hello.TYPE, ChatPayloads.Hello.CODEC);

        ChaosChatPlus.initialize();

        // Runs in the content phase, so the decorator's output becomes the message content. A null
        // sender returns the message unchanged, and only player-sent messages reach ChatDecorator.
        ServerMessageDecoratorEvent.EVENT.register(ServerMessageDecoratorEvent.CONTENT_PHASE,
                (sender, message) -> sender == null ? message : ChatDecorator.decorate(sender, message));

        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                ChatPlusCommand.register(dispatcher));
        ServerLifecycleEvents.SERVER_STARTED.register(ChaosChatPlus::serverStarted);
        // Stopping is tied to SERVER_STOPPED, while startup goes through
        // ChaosChatPlus.serverStarted.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ChatServer.stop());
        ServerTickEvents.END_SERVER_TICK.register(ChatServer::tick);

        // Clients without the mod cannot receive the handshake payload and are turned away.
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            if (!ServerConfigurationNetworking.canSend(handler, ChatPayloads.Hello.TYPE)) {
                // The rejection text is the "mod.required" translation filled with this server's
                // mod version, so the player can see which version to install.
                handler.disconnect(Lang.tr("mod.required", Platform.get().version()));
            }
        });
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> ChatServer.join(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> ChatServer.leave(handler.player));
    }

    /**
     * The type parameter ties the entry's type to its codec. Serverbound entries get a codec and a
     * global receiver that forwards each payload with its sending player to ServerNetwork.receive.
     * Clientbound entries only get a codec, since the server only sends them.
     */
    private static <T extends CustomPacketPayload> void register(PayloadCatalog.Entry<T> entry) {
        if (entry.toServer()) {
            PayloadTypeRegistry.serverboundPlay().register(entry.type(), entry.codec());
            ServerPlayNetworking.registerGlobalReceiver(entry.type(),
                    (payload, context) -> ServerNetwork.receive(payload, context.player()));
        } else {
            PayloadTypeRegistry.clientboundPlay().register(entry.type(), entry.codec());
        }
    }
}
