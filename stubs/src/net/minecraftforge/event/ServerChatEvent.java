// Stand-in for Forge's ServerChatEvent: a chat line whose message listeners may replace.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Cannot be cancelled here, unlike Forge's ServerChatEvent.
 */
public final class ServerChatEvent {
    public static final EventBus<ServerChatEvent> BUS = EventBus.create(ServerChatEvent.class);
    private final ServerPlayer player;
    private Component message;

    public ServerChatEvent(ServerPlayer player, Component message) {
        this.player = player;
        this.message = message;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
