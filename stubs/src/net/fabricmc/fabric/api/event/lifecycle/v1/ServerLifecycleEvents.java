// Stand-in for Fabric API's server lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only the started and stopped events; Fabric also has starting and stopping events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(l -> s -> l.forEach(x -> x.onServerStarted(s)));
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(l -> s -> l.forEach(x -> x.onServerStopped(s)));

    private ServerLifecycleEvents() {
    }

    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
