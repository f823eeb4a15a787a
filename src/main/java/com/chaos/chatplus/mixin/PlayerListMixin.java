/*
 * Restyles the join broadcast sent from placeNewPlayer by passing it through ServerMessages.join.
 * The argument hook only sees the message, so the joining player is stored in a thread-local at
 * method entry and cleared at return. The hook reads it in between, which makes the three
 * injections depend on running in that order within one call.
 */
package com.chaos.chatplus.mixin;

import com.chaos.chatplus.server.ServerMessages;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Styles the join message broadcast when a new player is placed into the level.
 */
@Mixin(PlayerList.class)
abstract class PlayerListMixin {
    /**
     * Holds a player only during a placeNewPlayer call on the current thread.
     */
    @Unique private static final ThreadLocal<ServerPlayer> chaoschatplus$joining = new ThreadLocal<>();

    @Inject(method = "placeNewPlayer", at = @At("HEAD"))
    private void chaoschatplus$remember(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        chaoschatplus$joining.set(player);
    }

    @Inject(method = "placeNewPlayer", at = @At("RETURN"))
    private void chaoschatplus$forget(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        // This runs only on a normal return; if placeNewPlayer throws, the stored player stays
        // until the next join overwrites it.
        chaoschatplus$joining.remove();
    }

    @ModifyArg(
            method = "placeNewPlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
            index = 0
    )
    private Component chaoschatplus$join(Component message) {
        ServerPlayer player = chaoschatplus$joining.get();
        // Null means the broadcast happened outside a tracked call, so the vanilla message is sent
        // unchanged.
        return player == null ? message : ServerMessages.join(message, player);
    }
}
