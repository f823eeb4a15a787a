// Stand-in for the game's FontManager: the font sets by font id, and the fonts that look their
// glyphs up through a cache.
package net.minecraft.client.gui.font;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class FontManager {
    private final TextureManager textureManager;
    private final Map<Identifier, FontSet> fontSets = new HashMap<>();

    public FontManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public Font createFont() {
        return new Font(new CachedFontProvider());
    }

    public Font createFontFilterFishy() {
        return new Font(new CachedFontProvider());
    }

    /** Remembers each font set it found until invalidated. */
    class CachedFontProvider implements Font.Provider {
        private final Map<Identifier, FontSet> cache = new HashMap<>();

        @Nullable
        @Override
        public FontSet fontSet(Identifier font) {
            return cache.computeIfAbsent(font, fontSets::get);
        }

        void invalidate() {
            cache.clear();
        }
    }
}
