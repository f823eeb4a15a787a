package com.chaos.chatplus.mixin;

import com.chaos.chatplus.server.ServerMessages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Restyles the death message where the game broadcasts it.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {
    @ModifyArg(
            method = "die",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
            index = 0
    )
    private Component chaoschatplus$death(Component message) {
        return ServerMessages.death(message);
    }
}
