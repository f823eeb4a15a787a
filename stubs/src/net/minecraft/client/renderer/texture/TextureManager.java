// Stand-in for the game's TextureManager: textures by id; replacing or releasing one closes it.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** A texture not registered yet is loaded from the resources, as the game does. */
    public AbstractTexture getTexture(Identifier id) {
        return byPath.computeIfAbsent(id, k -> new AbstractTexture() {});
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }
}
