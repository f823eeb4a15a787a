// Stand-in for the game's ServerStatusPinger. The stand-in client reaches no server over the
// network, so a ping never gets an answer.
package net.minecraft.client.multiplayer;

import net.minecraft.server.network.EventLoopGroupHolder;

public class ServerStatusPinger {
    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onPingFailed, EventLoopGroupHolder eventLoopGroup) {
    }

    public void tick() {
    }

    public void removeAll() {
    }
}
