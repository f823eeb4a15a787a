package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Camera zoom narrows the field of view. */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
    /** Zoom x2 halves the field of view; outside camera mode the zoom is 1 and nothing changes. */
    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float chaoschatplus$zoom(float fov) {
        return (float) (fov / ShotCapture.zoom());
    }
}
