/*
 * Receives the server's font archive in numbered chunks, joins them, reads the archive into a
 * path-to-bytes map, and for each assets/<ns>/font/<path>.json entry builds a FontSet from its
 * provider definitions and puts it in the client font manager under that id. Any set it displaces
 * is kept so clear can put it back, and every loaded provider is kept so clear can close it. Each
 * inject starts by calling clear, and both end by flushing the glyph caches of the two client
 * fonts. A transfer must begin with part 0; chunks arriving without an active assembly are
 * dropped.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.mixin.client.FontAccessor;
import com.chaos.chatplus.mixin.client.FontCacheAccessor;
import com.chaos.chatplus.mixin.client.FontManagerAccessor;
import com.chaos.chatplus.mixin.client.MinecraftAccessor;
import com.chaos.chatplus.net.FontArchive;
import com.chaos.chatplus.net.PartAssembly;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphStitcher;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Inyecta en el gestor de fuentes las fuentes recibidas del servidor, guardando las que reemplaza
 * para restaurarlas al limpiar.
 */
public final class FontInjector {
    /**
     * Assembly in progress; null before part 0, after a completed injection and after any failure.
     */
    private static PartAssembly parts;
    /**
     * Font sets displaced by injection, keyed by id; ids that had no prior set have no entry.
     */
    private static final Map<Identifier, FontSet> ORIGINALS = new HashMap<>();
    /**
     * Counter that gives each GlyphStitcher a distinct texture name; clear never resets it, so
     * names stay unique across injections.
     */
    private static int fontGeneration;
    /**
     * Every id currently holding a server-built set; clear walks this set to undo the injection.
     */
    private static final Set<Identifier> INJECTED = new HashSet<>();
    /**
     * Providers loaded from server definitions, closed by clear.
     */
    private static final List<GlyphProvider> OWNED_PROVIDERS = new ArrayList<>();

    /**
     * Vacía las cachés de glifos de las fuentes del cliente para que tengan en cuenta las fuentes
     * añadidas o quitadas.
     */
    private static void invalidateCaches() {
        Minecraft mc = Minecraft.getInstance();
        for (Font font : List.of(mc.font, mc.fontFilterFishy)) {
            var provider = ((FontAccessor) font).chaoschatplus$provider();
            // Only providers implementing the cache accessor are flushed; others are left as they
            // are.
            if (provider instanceof FontCacheAccessor cached) {
                cached.chaoschatplus$invalidate();
            }
        }
    }

    private FontInjector() {
    }

    public static void accept(int part, int count, byte[] data) {
        try {
            // Part 0 always starts a fresh assembly with fixed limits, discarding any partial one.
            if (part == 0) {
                parts = new PartAssembly(count, 16, 900_000, 12_000_000);
            }
            // A later part with no active assembly, such as after a failure, is ignored.
            if (parts == null) {
                return;
            }
            parts.accept(part, count, data);
            if (!parts.complete()) {
                return;
            }
            // parts is cleared only after a successful injection; on any exception the catch
            // clears it instead.
            inject(FontArchive.read(parts.join()));
            parts = null;
        } catch (Exception e) {
            parts = null;
            ChaosChatPlus.LOGGER.warn("No se pudieron cargar las fuentes del servidor", e);
        }
    }

    public static void clear() {
        parts = null;
        FontManager fonts = ((MinecraftAccessor) Minecraft.getInstance()).chaoschatplus$fontManager();
        var sets = ((FontManagerAccessor) fonts).chaoschatplus$fontSets();
        // For each injected id the server set is closed and the displaced original restored; ids
        // with no original simply vanish from the map.
        for (Identifier id : INJECTED) {
            FontSet injected = sets.remove(id);
            if (injected != null) {
                injected.close();
            }
            FontSet original = ORIGINALS.get(id);
            if (original != null) {
                sets.put(id, original);
            }
        }
        INJECTED.clear();
        ORIGINALS.clear();
        // Providers are closed only after the sets that used them have been closed.
        OWNED_PROVIDERS.forEach(GlyphProvider::close);
        OWNED_PROVIDERS.clear();
        invalidateCaches();
    }

    private static void inject(Map<String, byte[]> files) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        FontManager fonts = ((MinecraftAccessor) mc).chaoschatplus$fontManager();
        FontManagerAccessor access = (FontManagerAccessor) fonts;
        // Lets providers resolve files they reference from the archive first, then from the
        // client's own resources.
        ResourceManager resources = new Files(files, mc.getResourceManager());
        // Un reemplazo previo debe deshacerse antes de guardar el nuevo original.
        clear();
        int count = 0;
        for (var f : files.entrySet()) {
            // Example: "assets/foo/font/bar/baz.json" splits into assets, foo, font, bar/baz.json
            // and gives id foo:bar/baz; non-font entries are skipped here but stay reachable
            // through Files.
            String[] p = f.getKey().split("/", 4); // assets/<ns>/font/<ruta>.json
            if (p.length != 4 || !p[0].equals("assets") || !p[2].equals("font") || !p[3].endsWith(".json")) {
                continue;
            }
            Identifier id = Identifier.fromNamespaceAndPath(p[1], p[3].substring(0, p[3].length() - 5));
            // Non-object JSON or a missing "providers" array throws and aborts the whole
            // injection; sets already injected by this loop remain tracked for clear.
            JsonObject json = JsonParser.parseString(new String(f.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<GlyphProvider.Conditional> providers = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("providers")) {
                GlyphProviderDefinition def = GlyphProviderDefinition.MAP_CODEC.codec()
                        .parse(JsonOps.INSTANCE, el)
                        .getOrThrow();
                // Only definitions that unpack to a loader are loaded; the other side of the
                // Either is skipped.
                var loader = def.unpack().left();
                if (loader.isPresent()) {
                    GlyphProvider provider = loader.get().load(resources);
                    // Recorded before the set is built, so clear closes it even if the reload
                    // below fails.
                    OWNED_PROVIDERS.add(provider);
                    providers.add(new GlyphProvider.Conditional(provider, FontOption.Filter.ALWAYS_PASS));
                }
            }
            FontSet set = new FontSet(new GlyphStitcher(access.chaoschatplus$textureManager(),
                    ChaosChatPlus.id("server_font/" + ++fontGeneration)));
            try {
                set.reload(providers, Set.of());
                // put returns the displaced set, which is recorded only when one existed.
                FontSet previous = access.chaoschatplus$fontSets().put(id, set);
                if (previous != null) {
                    ORIGINALS.put(id, previous);
                }
                INJECTED.add(id);
                count++;
            } catch (Exception error) {
                // The unused set is closed before the error propagates to accept's catch.
                set.close();
                throw error;
            }
        }
        invalidateCaches();
        ChaosChatPlus.LOGGER.info("Fuentes del servidor cargadas: {}", count);
    }

    /**
     * Minimal resource manager over the archive: keys are "assets/<ns>/<path>", matching the
     * archive's own paths.
     */
    private record Files(Map<String, byte[]> files, ResourceManager fallback) implements ResourceManager {
        @Override
        public Optional<Resource> getResource(Identifier id) {
            byte[] data = files.get("assets/" + id.getNamespace() + "/" + id.getPath());
            if (data == null) {
                return fallback.getResource(id);
            }
            // The resource is attributed to the vanilla pack, and each open reads the in-memory
            // bytes anew.
            return Optional.of(new Resource(Minecraft.getInstance().getVanillaPackResources().fullResources(), () -> new ByteArrayInputStream(data)));
        }

        @Override
        public Set<String> getNamespaces() {
            return fallback.getNamespaces();
        }

        @Override
        public List<Resource> getResourceStack(Identifier id) {
            // A stack here holds at most one resource, the same one getResource finds.
            return getResource(id).map(List::of).orElse(List.of());
        }

        @Override
        public Map<Identifier, Resource> listResources(String path, ResourceManager.Selector filter) {
            // Listing returns nothing, so archive files are seen only through direct lookups.
            return Map.of();
        }

        @Override
        public Map<Identifier, List<Resource>> listResourceStacks(String path, ResourceManager.Selector filter) {
            return Map.of();
        }

        @Override
        public Stream<PackResources> listPacks() {
            return Stream.empty();
        }
    }
}
