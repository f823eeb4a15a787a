package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import java.util.function.Consumer;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** The "screenshot saved" line of the screenshot key gets the "send to chat" button. */
@Mixin(KeyboardHandler.class)
abstract class ScreenshotMessageMixin {
    /**
     * Wraps the callback that puts the saved-screenshot line in chat, so the line goes through
     * ShotCapture first. Failure lines pass unchanged, since only the success line is decorated.
     */
    @ModifyArg(
            method = "keyPress",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Screenshot;grab(Ljava/io/File;Ljava/lang/String;Lcom/mojang/blaze3d/pipeline/RenderTarget;ILjava/util/function/Consumer;)V"),
            index = 4
    )
    private Consumer<Component> chaoschatplus$decorate(Consumer<Component> chat) {
        return message -> chat.accept(ShotCapture.decorateScreenshotMessage(message));
    }
}
