// Stand-in for the game's EventLoopGroupHolder: the network threads a connection would use.
package net.minecraft.server.network;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder REMOTE = new EventLoopGroupHolder();

    public static EventLoopGroupHolder remote(boolean useNativeTransport) {
        return REMOTE;
    }
}
