/*
 * Builds the local GIF catalog from files under gifs/, first seeding that folder once with the
 * GIFs bundled in the jar and listed in index.json. load() calls export, walks the folder and
 * drops oversized files. It shrinks each GIF through a SHA-1-keyed disk cache and publishes an
 * immutable State through one volatile write, so search, info and data read it without locking.
 * changed() compares a path/size/mtime snapshot against the one taken at the last load so callers
 * can decide to reload. Builtin metadata and hashes are read lazily once, under the class monitor
 * that load also holds.
 */
package com.chaos.chatplus.gif;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.config.ChatConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * GIFs en local, en {@code gifs/}. Reglas:
 * <ul>
 *   <li>los GIF de serie se copian una vez a {@code gifs/default/&lt;categoría&gt;/};</li>
 *   <li>lo que haya en {@code gifs/} (recursivo) se carga: subcarpetas = categoría, y se
 *       reduce con {@link GifShrinker}; los que pasan de {@code max-kilobytes-per-gif} se ignoran.</li>
 * </ul>
 * El id local es "local:&lt;ruta relativa en minúsculas&gt;", sin extensión.
 */
public final class GifRegistry {
    /**
     * Marker file inside gifs/ that lists the builtin ids already exported, one per line; ids in
     * it are skipped unless restoreAll is set.
     */
    private static final String EXPORTED = ".exportado";

    /**
     * One catalog item: the info sent to clients, the shrunk bytes served on request, the category
     * from its folder, and lowercase tags used by search.
     */
    private record Entry(GifInfo info, byte[] data, String category, List<String> tags) {}

    /**
     * Metadata for a GIF bundled in the jar; its category comes from the id prefix, not from
     * index.json.
     */
    private record Builtin(String id, String name, List<String> tags, String category) {}

    /** Catálogo cargado. Se sustituye entero y se lee sin locks. */
    private record State(Map<String, Entry> gifs, List<String> categories) {}

    /**
     * Replaced as a whole by load(); volatile so readers see either the old or the new fully built
     * catalog.
     */
    private static volatile State state = new State(Map.of(), List.of());
    /**
     * Filled once by builtins(); builtinSha1 maps each id to the SHA-1 of its jar bytes, only for
     * ids whose resource exists.
     */
    private static Map<String, Builtin> builtins;
    private static Map<String, String> builtinSha1;
    /** Última foto de {@code gifs/}; {@code ""} = aún no se ha cargado. */
    private static volatile String snapshot = "";

    /** Búsqueda "@cat:&lt;categoría&gt;" = todos los GIF de esa categoría. */
    public static final String CATEGORY_QUERY = "@cat:";

    private GifRegistry() {}

    public static Path dir() {
        return ChatConfig.dir().resolve("gifs");
    }

    /**
     * An id's prefix picks the folder, e.g. "x_foo" goes to "troll"; any unknown prefix falls back
     * to "animados".
     */
    private static String builtinCategory(String id) {
        if (id.startsWith("t_")) return "texto";
        if (id.startsWith("s_")) return "efectos";
        if (id.startsWith("x_")) return "troll";
        if (id.startsWith("e_")) return "emojis";
        if (id.startsWith("a_")) return "anime";
        return "animados";
    }

    /**
     * Cached after the first call even if parsing failed, so a broken index gives an empty or
     * partial map for the rest of the run. An entry without "id" or "name" throws and stops the
     * remaining entries, but the ones already parsed are kept.
     */
    private static synchronized Map<String, Builtin> builtins() {
        if (builtins != null) return builtins;
        Map<String, Builtin> out = new LinkedHashMap<>();
        Map<String, String> sha = new HashMap<>();
        try (InputStream in = GifRegistry.class.getResourceAsStream("/assets/chaoschatplus/gifs/index.json")) {
            if (in != null) {
                for (JsonElement el : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    String id = o.get("id").getAsString();
                    List<String> tags = new ArrayList<>();
                    if (o.has("tags")) o.getAsJsonArray("tags").forEach(t -> tags.add(t.getAsString().toLowerCase(Locale.ROOT)));
                    out.put(id, new Builtin(id, o.get("name").getAsString(), List.copyOf(tags), builtinCategory(id)));
                    // Hashing the jar bytes lets load() tell an untouched exported copy from one
                    // the user replaced.
                    byte[] data = jarData(id);
                    if (data != null) sha.put(id, sha1(data));
                }
            }
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.error("No se pudo leer la lista de GIFs de serie", e);
        }
        builtins = out;
        builtinSha1 = sha;
        return out;
    }

    /**
     * Null both when the resource is absent and when reading it fails.
     */
    @Nullable
    public static byte[] jarData(String builtinId) {
        try (InputStream gif = GifRegistry.class.getResourceAsStream("/assets/chaoschatplus/gifs/" + builtinId + ".gif")) {
            return gif == null ? null : gif.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copia los GIF de serie a {@code default/<categoría>/}, una sola vez. */
    public static int export(boolean restoreAll) {
        // Returns how many files were written. Ids whose jar resource is missing are still added
        // to the marker, so they are not retried later.
        Path base = dir().resolve("default");
        Path marker = dir().resolve(EXPORTED);
        Set<String> done = new LinkedHashSet<>();
        try {
            // With restoreAll the marker is ignored, so every builtin is considered again.
            if (Files.exists(marker) && !restoreAll) done.addAll(Files.readAllLines(marker, StandardCharsets.UTF_8));
            int copied = 0;
            for (Builtin b : builtins().values()) {
                Path target = base.resolve(b.category()).resolve(b.id() + ".gif");
                if (done.contains(b.id()) && !restoreAll) continue;
                // An existing file is never overwritten, even with restoreAll, so user edits
                // survive.
                if (!Files.exists(target)) {
                    byte[] data = jarData(b.id());
                    if (data != null) {
                        Files.createDirectories(target.getParent());
                        Files.write(target, data);
                        copied++;
                    }
                }
                done.add(b.id()); // si el usuario lo borra se respeta su decisión
            }
            Files.createDirectories(dir());
            Files.write(marker, done, StandardCharsets.UTF_8);
            return copied;
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudieron copiar los GIFs de serie a {}", base, e);
            return 0;
        }
    }

    /** Recorre {@code gifs/} y construye el catálogo. */
    public static synchronized void load() {
        export(false);
        Map<String, Entry> found = new LinkedHashMap<>();
        Set<String> cats = new LinkedHashSet<>();
        Path root = dir();
        // Config value in kilobytes converted to bytes, e.g. 512 gives 524288.
        long max = ChatConfig.get().gifs.maxKilobytes * 1024L;
        List<Path> files = files(root);
        for (Path p : files) {
            try {
                if (Files.size(p) > max) continue; // demasiado grande ni se lee
                byte[] original = Files.readAllBytes(p);
                // Checked again on the bytes actually read, since the file can grow between the
                // size call and the read.
                if (original.length > max) {
                    ChaosChatPlus.LOGGER.warn("GIF {} demasiado grande ({} KB, máximo {} KB)",
                            p.getFileName(), original.length / 1024, max / 1024);
                    continue;
                }
                byte[] data = shrunk(original);
                if (data == null) {
                    ChaosChatPlus.LOGGER.warn("GIF {} no válido", root.relativize(p));
                    continue;
                }
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                // The ".gif" suffix is cut by length, which relies on files() keeping only names
                // ending in .gif. Example: "default/Texto/Hola Mundo.gif" becomes
                // "default/texto/hola_mundo"; any character outside a-z, 0-9, _ and / turns into
                // "_".
                String key = rel.substring(0, rel.length() - 4).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_/]", "_");
                String file = p.getFileName().toString();
                String base = file.substring(0, file.length() - 4);
                Path parent = root.relativize(p).getParent();
                // Only the nearest folder is the category, e.g. default/texto/x.gif gives "texto";
                // files directly in gifs/ get "servidor".
                String category = parent == null ? "servidor" : parent.getFileName().toString().toLowerCase(Locale.ROOT);
                // Looked up by the raw file name, so a renamed builtin copy loses its bundled name
                // and tags.
                Builtin b = builtins().get(base);
                String name = b != null ? b.name() : base.replace('_', ' ');
                List<String> tags = new ArrayList<>(b != null ? b.tags() : List.of());
                // Every folder on the path becomes a tag, e.g. "default" and "texto".
                if (parent != null) parent.forEach(f -> tags.add(f.toString().toLowerCase(Locale.ROOT)));
                String hash = sha1(data);
                // Los de serie sin tocar se referencian por su id del jar.
                String url = b != null && sha1(original).equals(builtinSha1.get(base)) ? "jar:" + base : "sha1:" + hash;
                // Measured on the shrunk bytes, which are the ones clients receive.
                int[] size = size(data);
                String id = "local:" + key;
                found.put(id, new Entry(new GifInfo(id, name, url, size[0], size[1], ""), data, category, List.copyOf(tags)));
                cats.add(category);
            } catch (Exception e) {
                ChaosChatPlus.LOGGER.warn("No se pudo leer el GIF {}", p, e);
            }
        }
        // Copied and wrapped before the single volatile write, so later changes to found cannot
        // reach readers.
        state = new State(Collections.unmodifiableMap(new LinkedHashMap<>(found)), List.copyOf(cats));
        // Taken from the same list that was loaded, so a file added during loading still shows up
        // in changed().
        snapshot = snapshot(files);
        ChaosChatPlus.LOGGER.info("GIFs: {} en {} categorías ({})", state.gifs().size(), state.categories().size(), root);
    }

    /** Si los archivos de {@code gifs/} han cambiado desde el último {@link #load()}. */
    public static boolean changed() {
        // Walks the folder on every call; any added, removed, resized or retouched GIF makes the
        // snapshots differ.
        return !snapshot(files(dir())).equals(snapshot);
    }

    /**
     * Creates the folder if needed and excludes paths starting with .cache. Sorting keeps catalog
     * order and snapshots stable. An IOException yields an empty list, so load() then publishes an
     * empty catalog.
     */
    private static List<Path> files(Path root) {
        try {
            Files.createDirectories(root);
            try (Stream<Path> walk = Files.walk(root)) {
                return walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif"))
                        .filter(p -> !root.relativize(p).toString().startsWith(".cache"))
                        .sorted()
                        .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Files whose size or time can't be read are silently left out of the snapshot.
     */
    private static String snapshot(List<Path> files) {
        StringBuilder sb = new StringBuilder();
        for (Path p : files) {
            try {
                sb.append(p).append('|').append(Files.size(p)).append('|').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * Devuelve la versión reducida por {@link GifShrinker} (cacheada en disco para no
     * repetir el trabajo en cada reinicio). {@code null} si no se pudo reducir.
     */
    @Nullable
    private static byte[] shrunk(byte[] original) {
        try {
            // Keyed by the SHA-1 of the original, so identical content shares one cache entry and
            // any edit gets a new one.
            String key = sha1(original);
            Path cached = dir().resolve(".cache").resolve(key + ".gif");
            if (Files.exists(cached)) return Files.readAllBytes(cached);
            byte[] out = GifShrinker.shrink(original);
            // When shrink returns the same array nothing is cached, so such GIFs go through shrink
            // again on each load.
            if (out != original) {
                Files.createDirectories(cached.getParent());
                Files.write(cached, out);
            }
            return out;
        } catch (Exception e) {
            // Any failure, including a cache read error, becomes null, which load() logs as an
            // invalid GIF.
            return null;
        }
    }

    /** Dimensiones de presentación del GIF: 64x64 si no se puede leer. */
    private static int[] size(byte[] data) {
        try {
            // Uses the first frame's size; a decode error or a result with no frames falls back to
            // 64x64.
            GifDecoder.Frames f = GifDecoder.decode(data, Integer.MAX_VALUE);
            return new int[] {f.images().get(0).getWidth(), f.images().get(0).getHeight()};
        } catch (Exception e) {
            return new int[] {64, 64};
        }
    }

    /**
     * 40 lowercase hex characters; SHA-1 is always available on the JDK, so the exception path is
     * not reached in practice.
     */
    public static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> categories() {
        return state.categories();
    }

    public static List<GifInfo> search(String query) {
        // Lowercased, trimmed and stripped of accents: "Ánime " becomes "anime". Names, categories
        // and tags get the same treatment below.
        String q = plain(query.strip());
        // Because q is already lowercased, "@CAT:Anime" also works and selects the category
        // "anime".
        String category = q.startsWith(CATEGORY_QUERY) ? q.substring(CATEGORY_QUERY.length()) : null;
        List<GifInfo> out = new ArrayList<>();
        // Results keep catalog order, which follows the sorted file paths.
        for (Entry e : state.gifs().values()) {
            boolean match;
            // An empty or blank query returns the whole catalog.
            if (q.isEmpty()) {
                match = true;
            } else if (category != null) {
                match = plain(e.category()).equals(category);
            } else {
                match = plain(e.info().name()).contains(q) || e.tags().stream().anyMatch(t -> plain(t).contains(q));
            }
            if (match) out.add(e.info());
        }
        return out;
    }

    /** Lowercase and without accents, via NFD. */
    private static String plain(String text) {
        // NFD splits an accented letter into base plus combining mark, and \p{M} removes the mark,
        // so "á" becomes "a".
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    @Nullable
    public static GifInfo info(String id) {
        // Reads whichever catalog is current; unknown ids, or ids from before a reload that
        // dropped them, give null.
        Entry e = state.gifs().get(id);
        return e == null ? null : e.info();
    }

    @Nullable
    public static byte[] data(String id) {
        Entry e = state.gifs().get(id);
        return e == null ? null : e.data();
    }
}
