// Stand-in for Forge's packet distributor targets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    public PacketTarget with(T player) {
        return new PacketTarget((ServerPlayer) player);
    }

    public PacketTarget noArg() {
        return new PacketTarget(null);
    }

    /** A player on the server side, or null for the server (from the client). */
    public record PacketTarget(@Nullable ServerPlayer player) {
    }
}
