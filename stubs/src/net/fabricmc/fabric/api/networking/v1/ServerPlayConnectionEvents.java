// Stand-in for Fabric API's play connection events.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Offers no INIT event, which Fabric fires before JOIN.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(l -> (h, s, server) -> l.forEach(x -> x.onPlayReady(h, s, server)));
    public static final Event<Disconnect> DISCONNECT = Event.create(l -> (h, server) -> l.forEach(x -> x.onPlayDisconnect(h, server)));

    private ServerPlayConnectionEvents() {
    }

    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
