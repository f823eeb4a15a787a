/*
 * Persists client-only preferences as pretty-printed JSON in the platform config directory. One
 * static instance, current, is replaced by load and written back by save. Each mutator edits
 * current and saves at once. load has to run before the mutators, or the defaults in the initial
 * instance would be saved over the file.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Preferencias de cliente que persisten (estilo, favoritos, recientes): se guardan
 * en el directorio de config de la plataforma.
 */
public final class ClientPrefs {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ClientPrefs current = new ClientPrefs();

    public boolean modernChat = true;
    public boolean animations = true;
    public boolean mentionSound = true;
    public List<String> recentEmojis = new ArrayList<>();
    public Set<String> favoriteEmojis = new LinkedHashSet<>();
    public List<GifInfo> favoriteGifs = new ArrayList<>();

    public static ClientPrefs get() {
        return current;
    }

    private static Path file() {
        return Platform.get().configDir().resolve("chaoschatplus-client.json");
    }

    public static void load() {
        Path f = file();
        if (Files.exists(f)) {
            try {
                // Gson leaves fields that are absent from the file at their initializer values. An
                // explicit JSON null still nulls a collection, hence the checks below. A document
                // that is just null yields null and keeps the current defaults.
                ClientPrefs loaded = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ClientPrefs.class);
                if (loaded != null) {
                    if (loaded.recentEmojis == null) loaded.recentEmojis = new ArrayList<>();
                    if (loaded.favoriteEmojis == null) loaded.favoriteEmojis = new LinkedHashSet<>();
                    if (loaded.favoriteGifs == null) loaded.favoriteGifs = new ArrayList<>();
                    // Se descartan los GIF favoritos incompletos y los de Klipy.
                    loaded.favoriteGifs.removeIf(g -> g == null || g.id() == null
                            || g.url() == null || g.id().startsWith("klipy:"));
                    current = loaded;
                }
            } catch (Exception e) {
                ChaosChatPlus.LOGGER.warn("No se pudo leer {}", f, e);
                // Not saved, so the file that could not be read is not replaced by the defaults.
                return;
            }
        }
        // Reached when no file exists, which creates it with defaults, and after a successful
        // load, which rewrites it in normalized form.
        save();
    }

    public static void save() {
        try {
            Files.writeString(file(), GSON.toJson(current), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.warn("No se pudo guardar chaoschatplus-client.json", e);
        }
    }

    private static final int MAX_RECENT = 18;

    /**
     * Moves name to the front, removing any earlier copy first, then trims to MAX_RECENT. For
     * example, a 19th distinct emoji pushes the oldest one off the end.
     */
    public static void useEmoji(String name) {
        List<String> recent = current.recentEmojis;
        recent.remove(name);
        recent.add(0, name);
        while (recent.size() > MAX_RECENT) {
            recent.remove(recent.size() - 1);
        }
        save();
    }

    public static void toggleFavorite(String name) {
        // Set.remove returns false when the name is absent, so this one call both removes and
        // adds.
        if (!current.favoriteEmojis.remove(name)) {
            current.favoriteEmojis.add(name);
        }
        save();
    }

    /** GIF favoritos, guardados solo en el cliente. Máx. 100 GIFs. */
    public static boolean isFavoriteGif(String id) {
        return current.favoriteGifs.stream().anyMatch(g -> g.id().equals(id));
    }

    public static void toggleFavoriteGif(GifInfo gif) {
        // A GIF with a matching id is removed. Otherwise the new GIF goes first, and entries
        // beyond 100 are dropped from the end.
        if (!current.favoriteGifs.removeIf(g -> g.id().equals(gif.id()))) {
            current.favoriteGifs.add(0, gif);
            while (current.favoriteGifs.size() > 100) {
                current.favoriteGifs.remove(current.favoriteGifs.size() - 1);
            }
        }
        save();
    }
}
