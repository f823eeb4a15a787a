package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Camera zoom on the mouse wheel. */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {
    /**
     * In camera mode with no screen open, the wheel zooms and vanilla never sees it (no hotbar
     * scrolling while aiming).
     */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$zoom(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (ShotCapture.cameraMode() && Minecraft.getInstance().gui.screen() == null) {
            ShotCapture.scrollZoom(yOffset);
            ci.cancel();
        }
    }
}
