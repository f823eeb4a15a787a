package com.chaos.chatplus.pack;

import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resourcepack the server streams to clients: a {@code font/emoji.json} of bitmap providers plus
 * the emoji PNGs.
 *
 * <p>When ChaosRanks is installed, its client assets are added to the same pack.
 */
public final class PackBuilder {

    private PackBuilder() {}

    /** {@code path -> bytes} of the emoji pack: the font plus every registered emoji PNG. */
    public static Map<String, byte[]> files() throws IOException {
        // Keeps insertion order: emoji PNGs, then the font, then ChaosRanks assets. A later put on
        // the same path replaces the earlier bytes.
        Map<String, byte[]> out = new LinkedHashMap<>();
        JsonArray providers = new JsonArray();

        for (Emoji e : EmojiRegistry.all()) {
            byte[] png = EmojiRegistry.png(e);
            // An emoji without a PNG gets neither texture nor provider, so the font never names a
            // missing file.
            if (png == null) continue;

            out.put("assets/chaoschatplus/textures/emoji/" + e.name() + ".png", png);

            JsonObject p = new JsonObject();
            p.addProperty("type", "bitmap");
            // This namespaced id resolves under textures/, to the same file put above.
            p.addProperty("file", "chaoschatplus:emoji/" + e.name() + ".png");
            // One glyph per provider; an ascent of 7 in a height of 8 leaves one pixel below the
            // baseline.
            p.addProperty("height", 8);
            p.addProperty("ascent", 7);
            JsonArray chars = new JsonArray();
            chars.add(e.glyph());
            p.add("chars", chars);
            providers.add(p);
        }

        JsonObject font = new JsonObject();
        font.add("providers", providers);
        // Written after the loop so it lists every emoji added; an empty registry still yields a
        // font with an empty providers array.
        out.put("assets/chaoschatplus/font/emoji.json", font.toString().getBytes(StandardCharsets.UTF_8));

        for (Map.Entry<String, byte[]> e : ChaosRanksCompat.clientAssets().entrySet()) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
