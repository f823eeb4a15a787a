// Stand-in for the game's GlyphProviderDefinition: one entry of a font JSON's "providers", read
// through its codec (the "bitmap" type).
package net.minecraft.client.gui.font.providers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The codec here reads only the bitmap type and casts its input to JSON, where the game's codec
 * works with any format and also reads other types, such as space, ttf and reference.
 */
public interface GlyphProviderDefinition {
    MapCodec<GlyphProviderDefinition> MAP_CODEC = () -> new Codec<>() {
        @Override
        public <T> DataResult<GlyphProviderDefinition> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject o = ((JsonElement) input).getAsJsonObject();
                String type = o.get("type").getAsString();
                if (!type.equals("bitmap")) return DataResult.error(() -> "Unknown font provider type: " + type);
                int[][] grid = o.getAsJsonArray("chars").asList().stream()
                        .map(row -> row.getAsString().codePoints().toArray()).toArray(int[][]::new);
                return DataResult.success(new BitmapProvider.Definition(Identifier.parse(o.get("file").getAsString()),
                        o.has("height") ? o.get("height").getAsInt() : 8, o.get("ascent").getAsInt(), grid));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Invalid font provider: " + e.getMessage());
            }
        }
    };

    Either<Loader, Reference> unpack();

    interface Loader {
        GlyphProvider load(ResourceManager resources) throws IOException;
    }

    /** A provider that names another font. */
    record Reference(Identifier id) {
    }
}
