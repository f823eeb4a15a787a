/*
 * Exposes private ChatComponent state to mod code. The wrapped display lines, scroll offset and
 * unread flag are read as fields. Line height, scale and width are reached through invokers that
 * run the vanilla computation each time.
 */
package com.chaos.chatplus.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Client-internal window state ChatPlus has to read or recompute. */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Returns the live list of wrapped lines, not a copy.
     */
    @Accessor("trimmedMessages")
    List<GuiMessage.Line> chaoschatplus$lines();

    @Accessor("chatScrollbarPos")
    int chaoschatplus$scroll();

    @Accessor("newMessageSinceScroll")
    boolean chaoschatplus$newSinceScroll();

    @Invoker("getLineHeight")
    int chaoschatplus$lineHeight();

    @Invoker("getScale")
    double chaoschatplus$scale();

    @Invoker("getWidth")
    int chaoschatplus$width();
}
