/*
 * Intercepts raw key presses while ShotCapture's camera mode is on and no screen is open. It maps
 * one key to cancelling a shot and two keys to taking one, and stops vanilla handling of those
 * keys.
 */
package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ShotCapture;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Free-camera shooting keys. */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$camera(long window, int action, KeyEvent input, CallbackInfo ci) {
        int key = input.key();
        // Only press actions count; repeats, releases, an open screen or camera mode being off all
        // leave input to vanilla.
        if (!ShotCapture.cameraMode()
                || Minecraft.getInstance().gui.screen() != null
                || action != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        // 41 cancels the shot; 40 or X takes it.
        if (key == 41) {
            ShotCapture.cancel();
            // Cancelling here stops the key from also reaching vanilla bindings.
            ci.cancel();
        } else if (key == 40 || key == org.lwjgl.glfw.GLFW.GLFW_KEY_X) {
            ShotCapture.shoot();
            ci.cancel();
        }
    }
}
