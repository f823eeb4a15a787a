package com.chaos.chatplus.platform;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The seam between the portable half of the mod and the loader-specific part.
 */
public final class Platform {

    private static Environment environment;

    private Platform() {}

    /** Installed by the loader-specific code. */
    public static void install(Environment value) {
        // A later install replaces the earlier environment.
        environment = value;
    }

    public static Environment get() {
        // Fails fast when called before the loader has installed its services.
        if (environment == null) {
            throw new IllegalStateException("Loader services have not been installed");
        }
        return environment;
    }

    /** The questions ChatPlus puts to the loader. */
    public interface Environment {

        /** The game's {@code config} directory. */
        Path configDir();

        /** Whether a mod with this id is present. */
        boolean loaded(String modId);

        /** The version of ChatPlus itself. */
        String version();

        /** A resource shipped by the given mod, if it ships one. */
        Optional<Path> resource(String namespace, String path);
    }
}
