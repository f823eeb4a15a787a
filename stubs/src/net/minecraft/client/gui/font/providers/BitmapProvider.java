// Stand-in for the game's bitmap glyph provider: a grid of glyphs cut from a PNG that is read
// through the resource manager it is given.
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.datafixers.util.Either;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * This stub only records which code points the grid names and ignores height and ascent, while the
 * game's provider also cuts each glyph from the image and measures its width.
 */
public final class BitmapProvider implements GlyphProvider {
    private final NativeImage image;
    private final Set<Integer> glyphs;

    private BitmapProvider(NativeImage image, Set<Integer> glyphs) {
        this.image = image;
        this.glyphs = glyphs;
    }

    @Override
    public Set<Integer> getSupportedGlyphs() {
        return glyphs;
    }

    @Override
    public void close() {
        image.close();
    }

    public record Definition(Identifier file, int height, int ascent, int[][] codepointGrid)
            implements GlyphProviderDefinition, GlyphProviderDefinition.Loader {
        @Override
        public Either<Loader, Reference> unpack() {
            return Either.left(this);
        }

        @Override
        public GlyphProvider load(ResourceManager resources) throws IOException {
            // The file id names a texture: ns:emoji/a.png is assets/ns/textures/emoji/a.png.
            Identifier texture = Identifier.fromNamespaceAndPath(file.getNamespace(), "textures/" + file.getPath());
            Resource resource = resources.getResource(texture).orElseThrow(() -> new FileNotFoundException(texture.toString()));
            NativeImage image;
            try (InputStream in = resource.open()) {
                image = NativeImage.read(in);
            }
            Set<Integer> glyphs = new HashSet<>();
            for (int[] row : codepointGrid) {
                for (int cp : row) if (cp != 0) glyphs.add(cp);
            }
            return new BitmapProvider(image, glyphs);
        }
    }
}
