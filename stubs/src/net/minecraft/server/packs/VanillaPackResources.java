// Stand-in for the game's built-in pack: assets read from the game's class path.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public final class VanillaPackResources implements PackResources {
    public PackResources fullResources() {
        return this;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(Identifier id) {
        // Assets only, unlike the game, whose pack type also reaches data.
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        return VanillaPackResources.class.getResource(path) == null ? null
                : () -> VanillaPackResources.class.getResourceAsStream(path);
    }
}
