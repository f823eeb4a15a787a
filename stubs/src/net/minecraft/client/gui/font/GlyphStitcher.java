// Stand-in for the game's GlyphStitcher: where a font set's glyph textures would go.
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public record GlyphStitcher(TextureManager textureManager, Identifier texturePrefix) {
}
