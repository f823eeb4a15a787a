/*
 * Pairs writing a payload to a FriendlyByteBuf with reading one back.
 */
package com.chaos.chatplus.net;

import net.minecraft.network.FriendlyByteBuf;

public interface PacketCodec<T> {
    void encode(FriendlyByteBuf buf, T payload);

    T decode(FriendlyByteBuf buf);
}
