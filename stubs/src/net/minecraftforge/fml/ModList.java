// Stand-in for Forge's ModList: the loaded mods and their files, as the host set them up.
package net.minecraftforge.fml;

import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ModList {
    private static Map<String, String> mods = new LinkedHashMap<>();

    private ModList() {
    }

    /** Set by the host: mod id to its version. */
    public static void setUp(Map<String, String> modVersions) {
        mods = new LinkedHashMap<>(modVersions);
    }

    public static boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public static IModFileInfo getModFileById(String modId) {
        // Resolves a path through the context class loader, falling back to the bare path, rather
        // than inside the mod's own file as Forge does.
        return isLoaded(modId) ? () -> path -> {
            try {
                URL url = Thread.currentThread().getContextClassLoader().getResource(path);
                return url != null ? Path.of(url.toURI()) : Path.of(path);
            } catch (Exception e) {
                return Path.of(path);
            }
        } : null;
    }

    public static Optional<ModContainer> getModContainerById(String modId) {
        return isLoaded(modId) ? Optional.of(new ModContainer(mods.get(modId))) : Optional.empty();
    }

    public record ModContainer(String version) {
        public ModInfo getModInfo() {
            return new ModInfo(version);
        }
    }

    public record ModInfo(String getVersion) {
    }
}
