/*
 * Gives read access to a Font's private glyph provider field through a generated getter.
 */
package com.chaos.chatplus.mixin.client;

import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the font's glyph provider. */
@Mixin(Font.class)
public interface FontAccessor {
    @Accessor("provider")
    Font.Provider chaoschatplus$provider();
}
