package com.chaos.chatplus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Traducciones propias del mod. Se leen del .json del idioma y se sirven como
 * componentes traducibles, con el texto del idioma del servidor como fallback.
 */
public final class Lang {

    /**
     * English is read once when the class loads. If en_us is missing this map is empty, and text()
     * then returns the key itself.
     */
    private static final Map<String, String> ENGLISH = read("en_us");
    private static Map<String, String> server = ENGLISH;

    private Lang() {
    }

    public static void setServerLanguage(String code) {
        String lang = code == null ? "en_us" : code.toLowerCase(Locale.ROOT);
        // en_us reuses the cached map instead of reading it again. An unknown or unreadable
        // language gives an empty map, and English is used instead.
        Map<String, String> found = lang.equals("en_us") ? ENGLISH : read(lang);
        server = found.isEmpty() ? ENGLISH : found;
    }

    /** Componente traducible: el cliente usa su idioma, con el del servidor de fallback. */
    public static MutableComponent tr(String key, Object... args) {
        // Keys get the mod prefix, e.g. tr("shot.gone") looks up "chaoschatplus.shot.gone".
        String full = "chaoschatplus." + key;
        return Component.translatableWithFallback(full, text(full), args);
    }

    /** Texto en el idioma por defecto del servidor. */
    public static String text(String fullKey) {
        String s = server.get(fullKey);
        // Lookup order is the server language, then English, then the raw key.
        return s != null ? s : ENGLISH.getOrDefault(fullKey, fullKey);
    }

    private static Map<String, String> read(String lang) {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = Lang.class.getResourceAsStream("/assets/" + ChaosChatPlus.MOD_ID + "/lang/" + lang + ".json")) {
            if (in == null) {
                return out;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // A value that isn't a string throws here, so only the entries read before it are
                // returned.
                out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.error("No se pudo leer {}.json", lang, e);
        }
        return out;
    }
}
