/*
 * Gives mod code read access to the private character limit of an EditBox through a generated
 * getter.
 */
package com.chaos.chatplus.mixin.client;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla length cap. */
@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("maxLength")
    int chaoschatplus$maxLength();
}
