/*
 * Reads two private fields of the client FontManager: its map of font sets keyed by identifier,
 * and its texture manager.
 */
package com.chaos.chatplus.mixin.client;

import java.util.Map;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw font manager state. */
@Mixin(FontManager.class)
public interface FontManagerAccessor {
    /**
     * This is the manager's own map, so the entries seen here are the ones it uses.
     */
    @Accessor("fontSets")
    Map<Identifier, FontSet> chaoschatplus$fontSets();

    /** The font manager's texture manager. */
    @Accessor("textureManager")
    TextureManager chaoschatplus$textureManager();
}
