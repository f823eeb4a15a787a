package com.chaos.chatplus.net;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    /**
     * Type is a record, so Types with equal channel ids compare equal.
     */
    Type<? extends CustomPacketPayload> type();

    /** Identifies a payload by its channel id. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
