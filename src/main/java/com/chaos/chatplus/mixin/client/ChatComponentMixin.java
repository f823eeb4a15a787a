package com.chaos.chatplus.mixin.client;

import com.chaos.chatplus.client.ui.ChatTags;
import com.chaos.chatplus.client.ui.ModernChat;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The chat window drawn by {@link ModernChat}, and the mention tag on added lines. */
@Mixin(ChatComponent.class)
abstract class ChatComponentMixin {
    /**
     * While modern chat is on, it draws the window instead of vanilla. Otherwise vanilla draws
     * as usual.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void chaoschatplus$render(GuiGraphicsExtractor g, int tick, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        if (ModernChat.enabled()) {
            ModernChat.render((ChatComponent) (Object) this, g, tick, mouseX, mouseY, focused);
            ci.cancel();
        }
    }

    /**
     * Every added line passes its tag through ChatTags, which swaps in the mention tag (and may
     * play the mention sound) when the message mentions the local player.
     */
    @ModifyVariable(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private GuiMessageTag chaoschatplus$tag(GuiMessageTag tag, @Local(argsOnly = true) Component message) {
        return ChatTags.tagFor(message, tag);
    }
}
