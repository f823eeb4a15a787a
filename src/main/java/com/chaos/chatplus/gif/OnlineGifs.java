package com.chaos.chatplus.gif;

import com.chaos.chatplus.config.ChatConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Búsqueda online con Klipy. Solo entra en juego si el admin pone una llave en la
 * config.
 *
 * Al enviar, el servidor no confía en lo que le manda el cliente: solo acepta GIF
 * con id de Klipy y una URL https servida desde klipy.com.
 */
public final class OnlineGifs {
    public static final String KLIPY = "klipy:";

    private OnlineGifs() {}

    public static boolean enabled() {
        // A blank key turns online search and online sends off.
        return !ChatConfig.get().gifs.klipyKey.isBlank();
    }

    /** Nombre para recordarle al jugador de dónde viene la búsqueda; "" si está apagada. */
    public static String sourceName() {
        return enabled() ? "Klipy" : "";
    }

    /** Solo aceptamos GIF servidos por https desde klipy.com (cualquier subdominio). */
    public static boolean allowedUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // The leading dot in ".klipy.com" rejects hosts like "notklipy.com"; only https is
            // accepted.
            return "https".equals(uri.getScheme()) && (host.endsWith(".klipy.com") || host.equals("klipy.com"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Info de un GIF de Klipy que manda el cliente; {@code null} si no es válida. */
    @Nullable
    public static GifInfo fromClient(String id, String encoded) {
        if (!enabled() || !id.startsWith(KLIPY)) return null;
        GifInfo info = GifInfo.decode(encoded);
        // The id inside the encoded info must equal the id that was sent, and the GIF URL must be
        // on klipy.com.
        if (info == null || !info.id().equals(id) || !allowedUrl(info.url())) return null;
        // The page is checked too, because clients without the mod get it as a clickable link.
        if (!info.page().isEmpty() && !allowedUrl(info.page())) return null;
        return info;
    }

    public static List<GifInfo> parse(@Nullable String body) {
        List<GifInfo> out = new ArrayList<>();
        if (body == null) return out;
        // A malformed body throws instead of returning an empty list.
        for (JsonElement el : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("results")) {
            JsonObject r = el.getAsJsonObject();
            JsonObject formats = r.getAsJsonObject("media_formats");
            JsonObject media = null;
            // Preferimos las versiones pequeñas.
            for (String f : new String[] {"tinygif", "gif", "nanogif", "mediumgif"})
                if (media == null && formats != null && formats.has(f)) media = formats.getAsJsonObject(f);
            if (media == null || !media.has("url")) continue;
            String url = media.get("url").getAsString();
            int[] dims = dims(media.has("dims") ? media.getAsJsonArray("dims") : null);
            String name = text(r, "title");
            if (name.isEmpty()) name = text(r, "content_description");
            if (name.isEmpty()) name = "GIF";
            // La web de Klipy para el enlace; si no hay, la URL del GIF.
            String page = r.has("itemurl") ? r.get("itemurl").getAsString() : url;
            // The "klipy:" prefix is what fromClient requires on the way back.
            out.add(new GifInfo(KLIPY + r.get("id").getAsString(), name, url, dims[0], dims[1], page));
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString().strip() : "";
    }

    private static int[] dims(@Nullable JsonArray arr) {
        // Defaults to 220x160 when dims are missing or don't have two entries; given values are
        // raised to at least 1.
        if (arr == null || arr.size() != 2) return new int[] {220, 160};
        return new int[] {Math.max(1, arr.get(0).getAsInt()), Math.max(1, arr.get(1).getAsInt())};
    }
}
