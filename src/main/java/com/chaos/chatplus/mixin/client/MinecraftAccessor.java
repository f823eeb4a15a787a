/*
 * Reads the private font manager field of the Minecraft client, giving mod code the same
 * FontManager instance the client uses.
 */
package com.chaos.chatplus.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaching the client's font manager. */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("fontManager")
    FontManager chaoschatplus$fontManager();
}
