package com.chaos.chatplus.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets the font manager's cached provider be invalidated on demand. */
@Mixin(targets = "net.minecraft.client.gui.font.FontManager$CachedFontProvider")
public interface FontCacheAccessor {
    /**
     * Targeted by class name string, so a renamed nested class shows up only when mixins are
     * applied.
     */
    @Invoker("invalidate")
    void chaoschatplus$invalidate();
}
