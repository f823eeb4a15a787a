// Stand-in for Fabric API's message decorator event: its phases become the server's chat decorator.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageDecoratorEvent {
    public static final Identifier CONTENT_PHASE = Identifier.fromNamespaceAndPath("fabric", "content");
    public static final Identifier STYLING_PHASE = Identifier.fromNamespaceAndPath("fabric", "styling");
    /**
     * Phases run in first-use order here; Fabric fixes content, then default, then styling.
     */
    public static final Event<ServerMessageDecorator> EVENT = Event.create(l -> (sender, message) -> {
        for (ServerMessageDecorator d : l) message = d.decorate(sender, message);
        return message;
    });

    private ServerMessageDecoratorEvent() {
    }

    public interface ServerMessageDecorator {
        Component decorate(ServerPlayer sender, Component message);
    }
}
