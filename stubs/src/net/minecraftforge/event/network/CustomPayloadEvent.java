// Stand-in for Forge's payload context.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /**
     * Only the sender; Forge's context also queues work.
     */
    public record Context(@Nullable ServerPlayer getSender) {
    }
}
