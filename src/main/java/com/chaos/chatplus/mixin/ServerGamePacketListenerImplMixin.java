/*
 * Adapts chat to each recipient on the connection that sends it. Player chat and disguised chat
 * both go through ChatTransform.forRecipient, with this listener's shadowed player as the viewer.
 * The leave broadcast in removePlayerFromWorld is replaced by ServerMessages.leave for the same
 * player. Every hook reads that one player field.
 */
package com.chaos.chatplus.mixin;

import com.chaos.chatplus.server.ChatTransform;
import com.chaos.chatplus.server.ServerMessages;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Adapts outgoing chat to the receiving player at send time via
 * {@link ChatTransform}, and styles the leave message.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin {
    /**
     * This is the player the connection belongs to: the viewer for chat sends, and the leaving
     * player for the leave message.
     */
    @Shadow public ServerPlayer player;

    @ModifyVariable(
            method = "sendPlayerChatMessage",
            at = @At("HEAD"),
            argsOnly = true
    )
    private PlayerChatMessage chaoschatplus$perViewer(PlayerChatMessage m) {
        Component u = m.unsignedContent();
        // Messages with no unsigned content are sent as they are, since the transform only ever
        // replaces the unsigned part.
        if (u == null) return m;
        Component adapted = ChatTransform.forRecipient(player, u);
        // The identity check keeps the original message object when the transform changed nothing.
        return adapted == u ? m : m.withUnsignedContent(adapted);
    }

    @ModifyArg(
            method = "removePlayerFromWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
            index = 0
    )
    private Component chaoschatplus$leave(Component message) {
        return ServerMessages.leave(message, player);
    }

    /**
     * Unlike the signed path, there is no null or identity guard here, so the transform's return
     * value is always used.
     */
    @ModifyVariable(
            method = "sendDisguisedChatMessage",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Component chaoschatplus$perViewerDisguised(Component message) {
        // Disguised chat gets the same per-recipient adaptation at send time.
        return ChatTransform.forRecipient(player, message);
    }
}
