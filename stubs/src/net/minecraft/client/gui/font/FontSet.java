// Stand-in for the game's FontSet: the glyphs a font has, from the providers it was loaded with.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FontSet implements AutoCloseable {
    private final Set<Integer> glyphs = new HashSet<>();

    public FontSet(GlyphStitcher stitcher) {
    }

    public void reload(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
        glyphs.clear();
        for (GlyphProvider.Conditional c : providers) glyphs.addAll(c.provider().getSupportedGlyphs());
    }

    public boolean hasGlyph(int codepoint) {
        return glyphs.contains(codepoint);
    }

    @Override
    public void close() {
        glyphs.clear();
    }
}
