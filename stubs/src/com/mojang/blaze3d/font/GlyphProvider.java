// Stand-in for the game's GlyphProvider: a source of glyphs for a font set.
package com.mojang.blaze3d.font;

import java.util.Set;

import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider extends AutoCloseable {
    Set<Integer> getSupportedGlyphs();

    @Override
    default void close() {
    }

    record Conditional(GlyphProvider provider, FontOption.Filter filter) {
    }
}
