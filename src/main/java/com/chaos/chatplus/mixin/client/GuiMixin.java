/*
 * Short-circuits HUD drawing while ShotCapture reports the HUD as hidden: only the viewfinder is
 * drawn and the vanilla HUD is cancelled.
 */
package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Free-camera HUD hide and the viewfinder for active screenshot sessions. */
@Mixin(Hud.class)
abstract class GuiMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$camera(GuiGraphicsExtractor g, DeltaTracker dt, CallbackInfo ci) {
        // This is checked at the head of every frame, so the HUD comes back on the first frame
        // after hideHud turns false.
        if (ShotCapture.hideHud()) {
            ShotCapture.renderViewfinder(g);
            // Cancelling after drawing the viewfinder keeps all vanilla HUD output out of this
            // frame.
            ci.cancel();
        }
    }

}
