package com.chaos.chatplus.emoji;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.config.ChatConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Fuente única de emojis. Los de serie se cargan del jar; los subidos al
 * servidor, de la carpeta {@code emojis/} de la configuración (la subcarpeta
 * en la que estén es su categoría).
 *
 * <p>La carpeta {@code emojis/default/} es el paquete de iconos de serie: si
 * existe, cualquier PNG dentro con el nombre de un icono de serie lo
 * sustituye, y los iconos de serie sin PNG allí no se activan.</p>
 *
 * <p>Si no se puede leer {@code emojis.json}, la carga se aborta y se
 * conservan los emojis activos y el archivo.</p>
 */
public final class EmojiRegistry {

    /** Nombre de emoji permitido. */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_]{2,32}");
    /** Tamaño máximo del PNG subido. */
    public static final int MAX_UPLOAD_BYTES = 30 * 1024;
    /** Lado máximo del PNG subido. */
    public static final int MAX_UPLOAD_SIZE = 128;

    private static final int STORE_SIZE = 32;
    private static final int FIRST_CUSTOM = 0xE800;
    private static final int LAST_CUSTOM = 0xF8FF;

    /** Un emoji a medio aprobar. Campos públicos: se guarda en EmojiStore. */
    public static class Pending {
        public String name;
        public String uploader;
        public long time;
    }

    private static final List<Emoji> BUILTIN = readBuiltin();

    private static EmojiStore.Store store = new EmojiStore.Store();

    /** Estado activo, inmutable; se sustituye entero en cada recarga. */
    private record State(List<Emoji> all, Map<String, Emoji> names,
                         Map<Integer, Emoji> codepoints, Map<String, Emoji> unicode,
                         int maxUnicodeLength, Map<String, byte[]> images,
                         Map<String, byte[]> defaults, int version) {}

    /**
     * defaults starts null, so before the first load a built-in PNG comes from the jar.
     */
    private static volatile State state = new State(List.of(), Map.of(), Map.of(),
            Map.of(), 0, Map.of(), null, 0);
    private static volatile List<Pending> pendingView = List.of();
    private static volatile List<String> disabledView = List.of();
    /** PNG de los propios por nombre (lo que se empuja al cliente). */
    private static Map<String, byte[]> customPng = Map.of();
    /** Categoría por nombre de un propio (la carpeta en la que está). */
    private static Map<String, String> customCategory = Map.of();
    /** Ruta del PNG de cada propio. */
    private static Map<String, Path> customFile = Map.of();
    /** PNG de la carpeta default/ por nombre: null si la carpeta no existe. */
    @Nullable
    private static Map<String, byte[]> builtinFiles = null;
    /** Huella de los PNG en la última carga; si cambia, hay que recargar. */
    private static volatile String snapshot = "";
    private static final String EXPORTED = ".exportado";
    /** Solo se toca con el lock de carga. */
    private static int version = 0;

    private EmojiRegistry() {
    }

    public static List<Emoji> all() {
        return state.all();
    }

    @Nullable
    public static Emoji byName(String nameOrAlias) {
        return state.names().get(nameOrAlias.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public static Emoji byCodepoint(int codepoint) {
        return state.codepoints().get(codepoint);
    }

    /** Emoji con secuencia Unicode al inicio de {@code text[index..]} y su
     *  longitud en caracteres del texto (con el variation selector). */
    @Nullable
    public static Map.Entry<Emoji, Integer> unicodeAt(String text, int index) {
        // Reading state once keeps every map from the same snapshot while a reload swaps it.
        State view = state;
        // Tries the longest match first, bounded by the remaining text. With maxLen 4 and 2 chars
        // left, lengths 2 then 1 are tried.
        for (int len = Math.min(view.maxUnicodeLength(), text.length() - index); len > 0; len--) {
            Emoji e = view.unicode().get(text.substring(index, index + len));
            if (e != null) {
                int end = index + len;
                // La forma emoji suele traer el variation selector detrás.
                if (end < text.length() && text.charAt(end) == 0xFE0F) {
                    end++;
                }
                // The length counts chars of the text, so U+2764 followed by U+FE0F gives 2.
                return Map.entry(e, end - index);
            }
        }
        return null;
    }

    /** PNG de los emojis propios (lo que se empuja al cliente). */
    public static Map<String, byte[]> customImages() {
        return state.images();
    }

    public static List<Pending> pending() {
        return pendingView;
    }

    public static int version() {
        return state.version();
    }

    /** PNG de un emoji: un propio devuelve su PNG cargado; uno de serie, el
     *  de la carpeta {@code default/} si lo hay, o el icono del jar. */
    @Nullable
    public static byte[] png(Emoji emoji) {
        if (!emoji.builtin()) {
            return state.images().get(emoji.name());
        }
        Map<String, byte[]> defaults = state.defaults();
        if (defaults != null && defaults.containsKey(emoji.name())) {
            return defaults.get(emoji.name());
        }
        return jarPng(emoji.name());
    }

    /** PNG de un icono de serie en el jar, crudo (o null si no hay). */
    @Nullable
    private static byte[] jarPng(String name) {
        try (InputStream in = EmojiRegistry.class
                .getResourceAsStream("/assets/chaoschatplus/textures/emoji/" + name + ".png")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static Path dir() {
        return ChatConfig.dir().resolve("emojis");
    }

    // ─── Carga ───────────────────────────────────────────────────────────

    public static synchronized void load() {
        // load() re-reads emojis.json into store. Any in-memory change must be saved first or it
        // is lost, which is why the operations below call save() before load().
        Path file = ChatConfig.dir().resolve("emojis.json");
        try {
            store = EmojiStore.read(file);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudo leer {}; se conservan los emojis y el archivo", file, e);
            // The return comes before save(), so a file that cannot be read is never overwritten
            // and the previous state stays active.
            return;
        }

        // Exporting before the scan lets icons copied now be part of this same load.
        export(false);

        Map<String, byte[]> images = new LinkedHashMap<>();
        Map<String, String> categories = new HashMap<>();
        Map<String, Path> files = new HashMap<>();
        // La carpeta default/ solo cuenta si existe.
        Map<String, byte[]> defaults = Files.isDirectory(dir().resolve("default"))
                ? new HashMap<>() : null;
        List<Path> pngFiles = pngFiles();
        // A folder that cannot be walked keeps the emojis and the file as they are.
        if (pngFiles == null) {
            return;
        }
        for (Path p : pngFiles) {
            Path rel = dir().relativize(p);
            // The first segment of the path relative to emojis/. A file directly in emojis/ gets
            // "".
            String first = rel.getNameCount() > 1 ? rel.getName(0).toString() : "";
            String name = fileName(p);
            try {
                if (first.equals("default")) {
                    if (defaults != null
                            && BUILTIN.stream().anyMatch(b -> b.name().equals(name))
                            && Files.size(p) <= 8388608L) {
                        // Si no se puede normalizar, se usa el icono del jar.
                        byte[] normalized = EmojiImages.normalize(Files.readAllBytes(p));
                        defaults.put(name, normalized != null ? normalized : jarPng(name));
                    }
                    // Nothing under default/ ever becomes a custom emoji, even with a name no
                    // built-in uses.
                    continue;
                }
                // The name comes from the lowercased file name, so "Gato.PNG" is checked as
                // "gato".
                if (!NAME.matcher(name).matches()) {
                    ChaosChatPlus.LOGGER.warn("Emoji {} ignorado: el nombre debe ser [a-z0-9_] de 2 a 32 letras", rel);
                    continue;
                }
                // 8388608 bytes is 8 MiB. Larger files are skipped before being read into memory.
                if (Files.size(p) > 8388608L) {
                    continue; // ni abrir estos
                }
                byte[] png = EmojiImages.normalize(Files.readAllBytes(p));
                if (png == null) {
                    ChaosChatPlus.LOGGER.warn("Emoji {} ignorado: no es una imagen PNG válida", rel);
                    continue;
                }
                // Paths arrive sorted, so when one name appears in two subfolders, the later path
                // overwrites the image, file and category.
                images.put(name, png);
                files.put(name, p);
                // subcarpeta propia = categoría; directo en emojis/ = "servidor"
                categories.put(name, rel.getNameCount() > 1
                        ? rel.getName(rel.getNameCount() - 2).toString().toLowerCase(Locale.ROOT)
                        : Emoji.CUSTOM_CATEGORY);
            } catch (IOException e) {
                ChaosChatPlus.LOGGER.warn("No se pudo leer el emoji {}", rel, e);
            }
        }
        // These must be set before rebuild(), which reads builtinFiles and customCategory.
        builtinFiles = defaults;
        customCategory = categories;
        customFile = files;
        snapshot = snapshot(pngFiles);

        // Entries whose PNG is gone are dropped, which frees their codepoint for later files.
        store.custom.removeIf(c -> c == null || c.name == null || !images.containsKey(c.name));
        Set<String> known = new HashSet<>();
        store.custom.forEach(c -> known.add(c.name));
        // New files are appended in scan order with no codepoint. rebuild() gives them one and
        // save() then persists it.
        for (String name : images.keySet()) {
            if (!known.contains(name)) {
                EmojiStore.Custom c = new EmojiStore.Custom();
                c.name = name;
                c.codepoint = 0; // 0 = hueco: rebuild le asigna uno libre
                store.custom.add(c);
            }
        }
        // A pending entry whose file vanished from pending/ is dropped.
        store.pending.removeIf(pend -> pend == null || pend.name == null || !Files.exists(pendingFile(pend.name)));

        customPng = images;
        rebuild();
        save();
        ChaosChatPlus.LOGGER.info("Emojis: {} activos ({} propios), {} pendientes de aprobar",
                state.all().size(), store.custom.size(), store.pending.size());
    }

    /** Ancho de un PNG según su cabecera, o -1 si no lo parece. */
    private static int pngWidth(byte[] png) {
        // This only checks the "PNG" signature bytes 1–3. Width is the big-endian int at offset
        // 16, so bytes 00 00 00 20 give 32. Length 24 covers the width and height fields.
        if (png != null && png.length >= 24 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G') {
            return (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16
                    | (png[18] & 0xFF) << 8 | (png[19] & 0xFF);
        }
        return -1;
    }

    /**
     * Vuelca los iconos de serie que falten a {@code default/<categoría>/}
     * para que sirvan de plantilla. Lleva un registro de lo ya copiado: lo
     * registrado no se vuelve a copiar, salvo con {@code restoreAll} o si se
     * borra el registro. Los iconos de 16 px se sustituyen por los de serie
     * de 32 px. Si algo falla, se deja de copiar.
     *
     * @return cuántos iconos se copiaron en esta ejecución
     */
    public static int export(boolean restoreAll) {
        Path marker = dir().resolve(EXPORTED);
        Set<String> done = new LinkedHashSet<>();
        int copied = 0;
        try {
            // With restoreAll the marker is ignored, so every missing icon is copied again.
            if (Files.exists(marker) && !restoreAll) {
                done.addAll(Files.readAllLines(marker, StandardCharsets.UTF_8));
            }
            for (Emoji b : BUILTIN) {
                Path target = dir().resolve("default").resolve(b.category()).resolve(b.name() + ".png");
                // Placeholders de 16 px: se sobrescriben con el icono de serie
                // real, esté registrado o no.
                if (Files.exists(target)
                        && pngWidth(Files.readAllBytes(target)) == 16) {
                    byte[] png = jarPng(b.name());
                    if (png != null && pngWidth(png) == STORE_SIZE) {
                        Files.write(target, png);
                        copied++;
                    }
                }
                // A recorded name is skipped, so an icon the admin deleted stays deleted.
                if (done.contains(b.name()) && !restoreAll) {
                    continue;
                }
                // An existing file is never overwritten here, which keeps admin edits.
                if (!Files.exists(target)) {
                    byte[] png = jarPng(b.name());
                    if (png != null) {
                        Files.createDirectories(target.getParent());
                        Files.write(target, png);
                        copied++;
                    }
                }
                // The name is recorded even when the jar has no PNG for it.
                done.add(b.name());
            }
            Files.createDirectories(dir());
            // On an IOException this write is skipped and the marker keeps its earlier contents.
            Files.write(marker, done, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudieron copiar los emojis de serie a {}", dir(), e);
        }
        return copied;
    }

    /** ¿Cambió la carpeta desde la última carga? */
    public static boolean changed() {
        // Compares path, size and modification time only. A change that keeps all three goes
        // unnoticed.
        List<Path> files = pngFiles();
        return files != null && !snapshot(files).equals(snapshot);
    }

    /** The PNGs under the folder, or null when it cannot be walked. */
    @Nullable
    private static List<Path> pngFiles() {
        try {
            // pending/ se crea de paso
            Files.createDirectories(dir().resolve("pending"));
            try (Stream<Path> walk = Files.walk(dir())) {
                return walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .filter(p -> !dir().relativize(p).getName(0).toString().equals("pending"))
                        .sorted()
                        .toList();
            }
        } catch (IOException | UncheckedIOException e) {
            ChaosChatPlus.LOGGER.error("No se pudo recorrer {}", dir(), e);
            return null;
        }
    }

    private static String snapshot(List<Path> files) {
        StringBuilder sb = new StringBuilder();
        for (Path p : files) {
            try {
                sb.append(p).append('|').append(Files.size(p)).append('|')
                        .append(Files.getLastModifiedTime(p).toMillis()).append('\n');
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /** Reconstruye el catálogo activo y asigna codepoint a los propios sin uno.
     *  Lo hace con el lock tomado. */
    private static void rebuild() {
        int maxCustom = ChatConfig.get().emojis.maxCustom;

        Set<Integer> used = new HashSet<>();
        // The first holder of a codepoint keeps it and later duplicates go back to 0. Out-of-range
        // values never enter used and are reassigned below.
        store.custom.forEach(c -> {
            if (c.codepoint >= FIRST_CUSTOM && c.codepoint <= LAST_CUSTOM && !used.add(c.codepoint)) {
                c.codepoint = 0; // duplicado: reasignar
            }
        });

        // next only moves forward, so the range 0xE800–0xF8FF (4352 slots) is scanned at most once
        // per rebuild.
        int next = FIRST_CUSTOM;
        List<Emoji> list = new ArrayList<>();
        Map<String, Emoji> names = new HashMap<>();
        Map<Integer, Emoji> cps = new HashMap<>();
        Map<String, Emoji> unicode = new HashMap<>();
        int maxLen = 0;

        for (Emoji b : BUILTIN) {
            // Con carpeta default/, un icono de serie sin PNG allí no entra.
            if (store.disabled.contains(b.name())
                    || (builtinFiles != null && !builtinFiles.containsKey(b.name()))) {
                continue;
            }
            List<String> ranks = store.builtinRanks.getOrDefault(b.name(), List.of());
            Emoji e = new Emoji(b.name(), b.aliases(), b.category(), b.codepoint(),
                    true, List.copyOf(ranks), b.unicode());
            list.add(e);
            cps.put(e.codepoint(), e);
            for (String u : e.unicode()) {
                // When two built-ins share a sequence, the first in list order wins.
                unicode.putIfAbsent(u, e);
                // maxLen is measured in chars, matching the substring lengths tried in unicodeAt.
                maxLen = Math.max(maxLen, u.length());
            }
        }

        int count = 0;
        for (EmojiStore.Custom c : store.custom) {
            // Entries past maxCustom stay in the store but are inactive and get no new codepoint.
            // Entries that fail allocation still count.
            if (count++ >= maxCustom) {
                break;
            }
            if (c.codepoint < FIRST_CUSTOM || c.codepoint > LAST_CUSTOM) {
                while (used.contains(next) && next <= LAST_CUSTOM) {
                    next++;
                }
                if (next > LAST_CUSTOM) {
                    ChaosChatPlus.LOGGER.warn("No quedan codepoints libres para el emoji {}", c.name);
                    // An emoji without a free codepoint stays in the store with codepoint 0 and is
                    // not active.
                    continue;
                }
                c.codepoint = next;
                used.add(next);
            }
            // Hand-edited JSON can leave these null, and List.copyOf rejects null.
            if (c.aliases == null) c.aliases = new ArrayList<>();
            if (c.ranks == null) c.ranks = new ArrayList<>();
            Emoji e = new Emoji(c.name, List.copyOf(c.aliases),
                    customCategory.getOrDefault(c.name, Emoji.CUSTOM_CATEGORY),
                    c.codepoint, false, List.copyOf(c.ranks), List.of());
            list.add(e);
            cps.put(e.codepoint(), e);
        }
        // Names go in before aliases, and aliases use putIfAbsent, so a real name always beats
        // another emoji's alias. A repeated name keeps the later entry, with customs coming after
        // built-ins.
        for (Emoji e : list) {
            names.put(e.name(), e);
        }
        for (Emoji e : list) {
            for (String a : e.aliases()) {
                names.putIfAbsent(a.toLowerCase(Locale.ROOT), e);
            }
        }
        // version only changes here. rebuild() runs only inside the synchronized load().
        state = new State(List.copyOf(list), Map.copyOf(names), Map.copyOf(cps),
                Map.copyOf(unicode), maxLen, Map.copyOf(customPng),
                builtinFiles == null ? null : Map.copyOf(builtinFiles), ++version);
    }

    private static void save() {
        try {
            Files.createDirectories(ChatConfig.dir());
            EmojiStore.write(ChatConfig.dir().resolve("emojis.json"), store);
            // el panel lee vistas inmutables, no la store mutable
            pendingView = List.copyOf(store.pending);
            disabledView = List.copyOf(store.disabled);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudo guardar emojis.json", e);
        }
    }

    // ─── Lista de serie ──────────────────────────────────────────────────

    private static List<Emoji> readBuiltin() {
        List<Emoji> out = new ArrayList<>();
        try (InputStream in = EmojiRegistry.class.getResourceAsStream("/assets/chaoschatplus/emojis.json")) {
            // A missing resource makes the reader throw. The catch then leaves an empty built-in
            // list.
            JsonArray arr = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                // A malformed entry ends the loop, keeping the entries already read.
                out.add(new Emoji(o.get("name").getAsString(),
                        strings(o.getAsJsonArray("aliases")),
                        o.get("category").getAsString(),
                        o.get("codepoint").getAsInt(),
                        true, List.of(),
                        strings(o.getAsJsonArray("unicode"))));
            }
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.error("No se pudo leer la lista de emojis de serie", e);
        }
        return List.copyOf(out);
    }

    private static List<String> strings(@Nullable JsonArray arr) {
        List<String> out = new ArrayList<>();
        if (arr != null) {
            arr.forEach(e -> out.add(e.getAsString()));
        }
        return List.copyOf(out);
    }

    // ─── Operaciones ─────────────────────────────────────────────────────

    public enum Result { OK, PENDING, BAD_NAME, TAKEN, BAD_IMAGE, TOO_BIG, LIMIT, NOT_FOUND }

    /**
     * Sube un emoji. Si {@code approved} es false queda pendiente de aprobar;
     * si es true entra directo.
     *
     * @param rawName  nombre tal cual lo escribió el jugador
     * @param pngBytes PNG subido: se normaliza en el servidor
     * @param uploader subidor, para los límites por jugador
     */
    public static synchronized Result add(String rawName, byte[] pngBytes, String uploader, boolean approved) {
        String name = rawName.toLowerCase(Locale.ROOT).strip();
        if (!NAME.matcher(name).matches()) {
            return Result.BAD_NAME;
        }
        // Checks active names, active aliases and the pending queue.
        if (state.names().containsKey(name)
                || store.pending.stream().anyMatch(p -> p.name.equals(name))) {
            return Result.TAKEN;
        }
        // The limit applies to the raw upload, before normalizing.
        if (pngBytes.length > MAX_UPLOAD_BYTES) {
            return Result.TOO_BIG;
        }
        ChatConfig.Emojis cfg = ChatConfig.get().emojis;
        // Counts every custom in the store, including those inactive because of maxCustom.
        if (!UploadLimits.hasCapacity(store.custom.size(), store.pending.size(),
                store.pending.stream().filter(p -> uploader.equals(p.uploader)).count(), approved, cfg)) {
            return Result.LIMIT;
        }
        // Normalizar en el servidor; si no es una imagen válida, fuera.
        byte[] png = EmojiImages.normalize(pngBytes);
        if (png == null) {
            return Result.BAD_IMAGE;
        }
        try {
            if (!approved) {
                Files.createDirectories(dir().resolve("pending"));
                Files.write(pendingFile(name), png);
                Pending p = new Pending();
                p.name = name;
                p.uploader = uploader;
                p.time = System.currentTimeMillis();
                store.pending.add(p);
                save();
                return Result.PENDING;
            }
            // Approved uploads go straight into emojis/, so their category is "servidor".
            Files.write(dir().resolve(name + ".png"), png);
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudo guardar el emoji {}", name, e);
            // A write failure is reported as BAD_IMAGE.
            return Result.BAD_IMAGE;
        }
        load();
        return Result.OK;
    }

    @Nullable
    public static synchronized Pending approve(String name) {
        Pending p = findPending(name);
        // Approval checks only maxCustom, not the queue limits.
        if (p == null || store.custom.size() >= ChatConfig.get().emojis.maxCustom) {
            return null;
        }
        try {
            Files.move(pendingFile(p.name), dir().resolve(p.name + ".png"));
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.error("No se pudo aprobar el emoji {}", name, e);
            return null;
        }
        // The entry leaves the queue only after the move succeeded.
        store.pending.remove(p);
        save();
        load();
        return p;
    }

    @Nullable
    public static synchronized Pending deny(String name) {
        Pending p = findPending(name);
        if (p == null) {
            return null;
        }
        try {
            Files.deleteIfExists(pendingFile(p.name));
        } catch (IOException e) {
            ChaosChatPlus.LOGGER.warn("No se pudo borrar {}", pendingFile(p.name), e);
        }
        // The entry is removed even if deleting the file failed.
        store.pending.remove(p);
        save();
        return p;
    }

    @Nullable
    public static byte[] pendingPng(String name) {
        try {
            Path f = pendingFile(name);
            return Files.exists(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized Result remove(String name) {
        Emoji e = byName(name);
        if (e == null) {
            return Result.NOT_FOUND;
        }
        if (e.builtin()) {
            // Built-ins are only marked disabled. Their PNG files stay.
            store.disabled.add(e.name());
        } else {
            try {
                // Falls back to the root-level path when no scanned file is known.
                Files.deleteIfExists(customFile.getOrDefault(e.name(), dir().resolve(e.name() + ".png")));
            } catch (IOException ex) {
                ChaosChatPlus.LOGGER.warn("No se pudo borrar el emoji {}", e.name(), ex);
            }
        }
        save();
        load();
        return Result.OK;
    }

    public static synchronized Result enable(String name) {
        // Disabled names are stored as e.name(), so the lowercased input must match exactly.
        if (!store.disabled.remove(name.toLowerCase(Locale.ROOT))) {
            return Result.NOT_FOUND;
        }
        save();
        load();
        return Result.OK;
    }

    public static Collection<String> disabled() {
        return disabledView;
    }

    public static synchronized Result addAlias(String name, String alias) {
        Emoji e = byName(name);
        String a = alias.toLowerCase(Locale.ROOT).strip();
        if (e == null) {
            return Result.NOT_FOUND;
        }
        if (!NAME.matcher(a).matches()) {
            return Result.BAD_NAME;
        }
        if (state.names().containsKey(a)) {
            return Result.TAKEN;
        }
        if (e.builtin()) {
            // Built-in aliases come from the jar and cannot be extended.
            return Result.NOT_FOUND; // los de serie no tienen store.custom
        }
        store.custom.stream().filter(c -> c.name.equals(e.name())).findFirst().ifPresent(c -> c.aliases.add(a));
        save();
        load();
        return Result.OK;
    }

    /** Asigna los rangos que pueden usar el emoji (vacío = sin rangos). */
    public static synchronized Result setRanks(String name, List<String> ranks) {
        Emoji e = byName(name);
        if (e == null) {
            return Result.NOT_FOUND;
        }
        List<String> clean = new ArrayList<>();
        ranks.forEach(r -> clean.add(r.toLowerCase(Locale.ROOT).strip()));
        // Blank ranks vanish. For a built-in, an empty result removes its entry entirely.
        clean.removeIf(String::isEmpty);
        if (e.builtin()) {
            if (clean.isEmpty()) {
                store.builtinRanks.remove(e.name());
            } else {
                store.builtinRanks.put(e.name(), clean);
            }
        } else {
            store.custom.stream().filter(c -> c.name.equals(e.name())).findFirst().ifPresent(c -> c.ranks = clean);
        }
        save();
        load();
        return Result.OK;
    }

    @Nullable
    private static Pending findPending(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Pending names match NAME, so they are already lowercase.
        return store.pending.stream().filter(p -> p.name.equals(n)).findFirst().orElse(null);
    }

    private static Path pendingFile(String name) {
        return dir().resolve("pending").resolve(name + ".png");
    }

    private static String fileName(Path p) {
        String n = p.getFileName().toString();
        // pngFiles only returns names ending in ".png" in any case, so cutting 4 chars removes the
        // extension.
        return n.substring(0, n.length() - 4).toLowerCase(Locale.ROOT); // sin .png
    }
}
