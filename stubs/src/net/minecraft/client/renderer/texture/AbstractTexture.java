// Stand-in for the game's AbstractTexture: a texture with its filtering (no GPU side).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
    }

    @Override
    public void close() {
    }
}
