// Stand-in for the game's Language: English tables read from assets/<namespace>/lang/en_us.json.
// VANILLA holds the game's own keys (what a client without the mod knows); the host injects the
// table of the modded game, which adds each loaded mod's English.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
    public static final Language VANILLA = new Language(List.of("minecraft"));
    private static Language instance = VANILLA;
    private final Map<String, String> table = new HashMap<>();

    public Language(Collection<String> namespaces) {
        for (String namespace : namespaces) {
            try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) continue;
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    table.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception ignored) {
                // An unreadable table leaves its keys untranslated.
            }
        }
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
