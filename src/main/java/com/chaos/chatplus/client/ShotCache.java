/*
 * Keeps decoded screenshot images on the client in a cost-bounded cache, fetching missing ones
 * from the server on first lookup. get sends at most one request per id, tracked in REQUESTED.
 * accept handles the reply: it either records the id as gone or decodes the JPEG, registers a
 * sharp and a blurred texture, and caches both. When the cache evicts an entry, release frees its
 * textures and forgets the request so the id can be fetched again.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.image.SafeImages;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.util.BudgetCache;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Cliente: caché de las capturas (bajo demanda) + su versión desenfocada. */
public final class ShotCache {
    public record Shot(String id, String owner, byte[] jpeg,
                       Identifier texture, Identifier blurred, int width, int height) {}

    /**
     * Cost is the RGBA pixel bytes plus the kept JPEG, for example 1280×720 gives 3,686,400 bytes
     * plus the file length.
     */
    private static final BudgetCache<String, Shot> SHOTS =
            new BudgetCache<>(24, 64 * 1024 * 1024L,
                    shot -> (long) shot.width() * shot.height() * 4L + shot.jpeg().length,
                    ShotCache::release);
    private static final Set<String> REQUESTED = new HashSet<>();
    /** Tombstones: capturas que ya no existen en servidor, para no volver a pedirlas. */
    private static final Set<String> GONE = new HashSet<>();

    private ShotCache() {
    }

    /** null = aún no está (o se está pidiendo). */
    @Nullable
    public static Shot get(String id) {
        Shot s = SHOTS.get(id);
        // La captura ya expiró (tombstone) o ya se pidió: no reenviar nada.
        if (s == null && !GONE.contains(id) && ClientNetwork.canSend(ChatPayloads.RequestShot.TYPE)
                && REQUESTED.add(id)) {
            ClientNetwork.send(new ChatPayloads.RequestShot(id));
        }
        return s;
    }

    public static boolean gone(String id) {
        return GONE.contains(id);
    }

    public static void accept(ChatPayloads.ShotData data) {
        String id = data.id();
        // An empty JPEG is the server's answer that the shot no longer exists. Adding it to GONE
        // stops get from asking again until clear.
        if (data.jpeg().length == 0) {
            // La captura ya no existe en el servidor: marcarla como desaparecida para no insistir en vano.
            SHOTS.remove(id);
            GONE.add(id);
            return;
        }
        try {
            BufferedImage img = SafeImages.read(data.jpeg(), 4_000_000, 1280, 1_638_400L, "jpeg");
            if (img == null) {
                return;
            }
            // Drops any earlier entry and tombstone before registering new textures under the same
            // identifiers.
            SHOTS.remove(id);
            GONE.remove(id);
            Identifier tex = ChaosChatPlus.id("shot/" + id);
            Identifier blur = ChaosChatPlus.id("shot/" + id + "_blur");
            Minecraft.getInstance().getTextureManager()
                    .register(tex, new DynamicTexture(() -> "Chaos ChatPlus", toNative(img)));
            Minecraft.getInstance().getTextureManager()
                    .register(blur, new DynamicTexture(() -> "Chaos ChatPlus", toNative(blur(img))));
            SHOTS.put(id, new Shot(id, data.owner(), data.jpeg(), tex, blur, img.getWidth(), img.getHeight()));
        } catch (Exception e) {
            ChaosChatPlus.LOGGER.warn("Captura {} no válida", id, e);
        }
    }

    public static void clear() {
        SHOTS.clear();
        REQUESTED.clear();
        GONE.clear();
    }

    /**
     * Removing the id from REQUESTED lets a later get request an evicted shot again.
     */
    private static void release(Shot s) {
        REQUESTED.remove(s.id());
        Minecraft.getInstance().getTextureManager().release(s.texture());
        Minecraft.getInstance().getTextureManager().release(s.blurred());
    }

    static NativeImage toNative(BufferedImage img) {
        return toNative(img, false);
    }

    static NativeImage toNative(BufferedImage img, boolean alpha) {
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                // Without alpha, OR-ing 0xFF000000 forces every pixel fully opaque.
                out.setPixel(x, y, alpha ? argb : (argb | 0xFF000000));
            }
        }
        return out;
    }

    private static BufferedImage blur(BufferedImage img) {
        // Shrinks each side by 24, for example 1280×720 becomes 53×30, and the bilinear downscale
        // is stretched back up when drawn. The max(1, …) keeps images under 24 pixels wide or tall
        // from giving a zero size, which BufferedImage rejects.
        int w = Math.max(1, img.getWidth() / 24);
        int h = Math.max(1, img.getHeight() / 24);
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return small; // se escala otra vez en pantalla: desenfoque barato y suficiente
    }
}
