/*
 * Stops toast notifications from being drawn while ShotCapture.hideHud() returns true; otherwise
 * ToastManager renders them as usual.
 */
package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
abstract class ToastComponentMixin {

    /**
     * Injecting at HEAD and cancelling skips the entire toast render pass for that frame.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$camera(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (ShotCapture.hideHud()) {
            ci.cancel();
        }
    }
}
