package com.chaos.chatplus.emoji;

import com.chaos.chatplus.image.SafeImages;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.Nullable;

/** Comprobación y normalizado de los PNG de emojis. */
public final class EmojiImages {

    /** Lado de los iconos de serie. */
    private static final int SIZE = 32;
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private EmojiImages() {
    }

    /** ¿Es un PNG de como mucho {@link EmojiRegistry#MAX_UPLOAD_SIZE} px de lado? Solo lee la cabecera. */
    public static boolean validUploadSize(byte[] png) {
        // Signature, then the IHDR chunk: width at offset 16 and height at 20, big-endian.
        if (png == null || png.length < 24) {
            return false;
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (png[i] != SIGNATURE[i]) {
                return false;
            }
        }
        int w = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | (png[19] & 0xFF);
        int h = (png[20] & 0xFF) << 24 | (png[21] & 0xFF) << 16 | (png[22] & 0xFF) << 8 | (png[23] & 0xFF);
        return w >= 1 && h >= 1 && w <= EmojiRegistry.MAX_UPLOAD_SIZE && h <= EmojiRegistry.MAX_UPLOAD_SIZE;
    }

    /**
     * Decodifica el PNG (bytes no fiables) y lo re-codifica con el lado mayor a 32 px, como los
     * iconos de serie. Null si no es un PNG utilizable.
     */
    @Nullable
    public static byte[] normalize(byte[] png) {
        try {
            // 8 MiB is the largest file load() reads.
            BufferedImage img = SafeImages.read(png, 8388608, 4096, 16L * 1024 * 1024, "png");
            if (img == null) {
                return null;
            }
            // Aspect kept: 64x32 gives 32x16, 16x16 gives 32x32.
            double s = SIZE / (double) Math.max(img.getWidth(), img.getHeight());
            int w = Math.max(1, (int) Math.round(img.getWidth() * s));
            int h = Math.max(1, (int) Math.round(img.getHeight() * s));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            // Pixel art is enlarged without blur; larger images are shrunk smoothly.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, s > 1
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bytes);
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
