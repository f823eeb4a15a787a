// Stand-in for Fabric API's client play connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Only the disconnect event is offered here; Fabric API also has init and join.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = Event.create(l -> (h, c) -> l.forEach(x -> x.onPlayDisconnect(h, c)));

    private ClientPlayConnectionEvents() {
    }

    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
