/*
 * Keeps the images used to draw emojis in the interface: built-in emojis resolve to a fixed
 * resource path, while custom ones arrive as PNG bytes that are decoded, registered with the
 * client texture manager and remembered by name together with their pixel size. Drawing picks the
 * texture for a name, scales a non-square image to fit a square box and centers it there. Clearing
 * releases every registered custom texture, and accepting the name "*" does the same.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.client.ui.Ui;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Texturas de los emojis, de fábrica y propios, para dibujarlos en la interfaz.
 */
public final class EmojiTextures {

    /**
     * Texture id plus the source image's pixel size, which serves both to compute the aspect ratio
     * and as the UV region and full texture size when blitting.
     */
    private record Texture(Identifier id, int width, int height) {
    }

    /** Emojis propios cargados, por nombre. */
    private static final Map<String, Texture> CUSTOM = new HashMap<>();

    private EmojiTextures() {
    }

    /** Registra un emoji propio a partir de su PNG; el nombre ``{@code *}'' borra todos.*/
    public static void accept(String name, byte[] png) {
        if (name.equals("*")) {
            clear();
            return;
        }
        // A decode or registration failure is only logged, and CUSTOM is left untouched, so an
        // earlier entry under the same name stays usable.
        try {
            NativeImage image = NativeImage.read(png);
            Identifier id = ChaosChatPlus.id("custom_emoji/" + name);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "Chaos ChatPlus", image));
            CUSTOM.put(name, new Texture(id, image.getWidth(), image.getHeight()));
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.warn("Emoji propio no válido: {}", name, e);
        }
    }

    public static void clear() {
        // The map is the only record of which ids were registered, so each one is released before
        // the entries are dropped.
        CUSTOM.values().forEach(t -> Minecraft.getInstance().getTextureManager().release(t.id()));
        CUSTOM.clear();
    }

    public static void draw(GuiGraphicsExtractor g, ClientState.ClientEmoji emoji, int x, int y, int size) {
        draw(g, emoji.name(), emoji.builtin(), x, y, size);
    }

    public static void draw(
            GuiGraphicsExtractor g,
            String name,
            boolean builtin,
            int x,
            int y,
            int size
    ) {
        // Built-in textures are assumed to be 32 by 32, so they always take the square path below.
        Texture t = builtin
                ? new Texture(builtin(name), 32, 32)
                : CUSTOM.get(name);
        if (t == null) {
            return; // emoji propio no cargado
        }
        int w = size;
        int h = size;
        // Example: size 16 with a 64x32 image gives s = 0.25, w = 16, h = 8, drawn 4 pixels lower
        // so it sits centered; Math.max keeps a very thin image at least one pixel wide.
        if (t.width() != t.height()) {
            double s = (double) size / Math.max(t.width(), t.height());
            w = Math.max(1, (int) Math.round(t.width() * s));
            h = Math.max(1, (int) Math.round(t.height() * s));
        }
        Ui.smooth(t.id());
        // The UV region spans the whole texture, since region and texture dimensions are both the
        // image's own size.
        Ui.blit(g, t.id(), x + (size - w) / 2, y + (size - h) / 2,
                w, h, 0.0F, 0.0F, t.width(), t.height(), t.width(), t.height());
    }

    public static Identifier builtin(String name) {
        return ChaosChatPlus.id("textures/emoji/" + name + ".png");
    }

    /**
     * Returns null for a name that is not loaded; built-in names are never stored here.
     */
    @Nullable
    public static Identifier custom(String name) {
        Texture t = CUSTOM.get(name);
        return t == null ? null : t.id();
    }
}
