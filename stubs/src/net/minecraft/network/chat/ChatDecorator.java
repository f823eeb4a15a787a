// Stand-in for the game's ChatDecorator: how the server decorates a player's message (chat and
// /msg alike).
package net.minecraft.network.chat;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ChatDecorator {
    ChatDecorator PLAIN = (player, message) -> message;

    Component decorate(@Nullable ServerPlayer player, Component message);
}
