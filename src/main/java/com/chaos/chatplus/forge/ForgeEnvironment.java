/*
 * Supplies the core's Platform.Environment from Forge's FML paths and mod list: the config
 * directory, mod presence, a resource path inside a mod's file, and this mod's version.
 */
package com.chaos.chatplus.forge;

import com.chaos.chatplus.platform.Platform;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ForgeEnvironment implements Platform.Environment {

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean loaded(String modId) {
        return ModList.isLoaded(modId);
    }

    @Override
    public Optional<Path> resource(String modId, String path) {
        IModFileInfo file = ModList.getModFileById(modId);
        // A mod id with no mod file gives an empty Optional rather than an exception.
        return file == null ? Optional.empty() : Optional.of(file.getFile().findResource(path));
    }

    @Override
    public String version() {
        // orElseThrow throws NoSuchElementException if the chaoschatplus container is not in the
        // mod list.
        return ModList.getModContainerById("chaoschatplus")
                .orElseThrow()
                .getModInfo()
                .getVersion()
                .toString();
    }
}
