package com.chaos.chatplus.platform;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Hands a received server-to-client payload to the installed client-side handler; until one is
 * installed, payloads are ignored.
 */
public final class ClientDispatch {

    /**
     * A no-op default, so payloads that arrive before install are dropped rather than failing.
     */
    private static Consumer<CustomPacketPayload> receiver = payload -> {};

    private ClientDispatch() {}

    public static void install(Consumer<CustomPacketPayload> value) {
        // Only one receiver exists; installing again replaces the previous one.
        receiver = value;
    }

    public static void receive(CustomPacketPayload payload) {
        receiver.accept(payload);
    }
}
