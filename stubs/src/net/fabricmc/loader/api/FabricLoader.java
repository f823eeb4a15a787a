// Stand-in for Fabric Loader: the config dir, the loaded mods and their resources, as the host
// set them up.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path configDir;
    private final Map<String, ModContainer> mods;

    private FabricLoader(Path configDir, Map<String, ModContainer> mods) {
        this.configDir = configDir;
        this.mods = mods;
    }

    /** Set by the host before any entry point runs: mod id to its version. */
    public static void setUp(Path configDir, Map<String, String> modVersions) {
        Map<String, ModContainer> mods = new java.util.LinkedHashMap<>();
        modVersions.forEach((id, version) -> mods.put(id, new ModContainer(id, version)));
        instance = new FabricLoader(configDir, mods);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** The version a mod's fabric.mod.json declares. */
    public static String declaredVersion() {
        try (var in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("version").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public record ModContainer(String id, String version) {
        public ModMetadata getMetadata() {
            return new ModMetadata(version);
        }

        /** A file or folder of this mod's resources, when it is on disk. */
        public Optional<Path> findPath(String path) {
            try {
                URL url = Thread.currentThread().getContextClassLoader().getResource(path);
                return url != null && url.getProtocol().equals("file") ? Optional.of(Path.of(url.toURI())) : Optional.empty();
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }

    public record ModMetadata(String version) {
        public Version getVersion() {
            return new Version(version);
        }
    }

    public record Version(String getFriendlyString) {
    }
}
