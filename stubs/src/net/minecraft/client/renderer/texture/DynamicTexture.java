// Stand-in for the game's DynamicTexture: a texture made from an image it owns.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    @Nullable private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
