// Stand-in for the game's PackResources: one pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public interface PackResources {
    /** The asset at assets/<namespace>/<path>, or null. */
    @Nullable
    IoSupplier<InputStream> getResource(Identifier id);
}
