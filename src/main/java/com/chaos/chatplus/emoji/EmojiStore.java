package com.chaos.chatplus.emoji;

import com.chaos.chatplus.config.JsonFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Estado guardado en emojis.json. La lista de serie va en el jar. */
final class EmojiStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    static class Store {
        /** Emojis propios y su codepoint asignado. */
        List<Custom> custom = new ArrayList<>();
        /** Nombres de los emojis de serie desactivados. */
        List<String> disabled = new ArrayList<>();
        /** Emojis subidos a la espera de aprobar (PNG en {@code emojis/pending/}). */
        List<EmojiRegistry.Pending> pending = new ArrayList<>();
        /** Rangos que pueden usar cada emoji de serie. */
        Map<String, List<String>> builtinRanks = new LinkedHashMap<>();
    }

    static class Custom {
        String name;
        int codepoint;
        List<String> aliases = new ArrayList<>();
        List<String> ranks = new ArrayList<>();
    }

    static Store read(Path path) throws IOException {
        // A field written as null in the JSON comes back null despite its initializer. The checks
        // below turn each one back into an empty collection.
        Store store = JsonFiles.read(path, GSON, Store.class, Store::new);
        if (store.custom == null) store.custom = new ArrayList<>();
        if (store.disabled == null) store.disabled = new ArrayList<>();
        if (store.pending == null) store.pending = new ArrayList<>();
        if (store.builtinRanks == null) store.builtinRanks = new LinkedHashMap<>();
        // Pendientes con nombre inválido (p. ej. editados a mano) se descartan.
        store.pending.removeIf(p -> p == null || p.name == null
                || !EmojiRegistry.NAME.matcher(p.name).matches());
        return store;
    }

    static void write(Path path, Store store) throws IOException {
        JsonFiles.write(path, GSON, store);
    }
}
