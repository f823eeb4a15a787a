/*
 * Cancels all toast rendering whenever ShotCapture reports the HUD as hidden, so toasts vanish
 * along with the HUD in free-camera mode.
 */
package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Toasts are hidden along with the HUD in free-camera mode. */
@Mixin(ToastManager.class)
abstract class ToastManagerMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$camera(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // Only the drawing is cancelled; the toast manager's queued toasts are not touched here.
        if (ShotCapture.hideHud()) ci.cancel();
    }
}
