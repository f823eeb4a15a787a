package com.chaos.chatplus.gif;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reduce los GIF al tamaño al que los decodifica el cliente ({@code GifCache.MAX_SIZE}),
 * conservando fotogramas y tiempos.
 */
public final class GifShrinker {

    /** Igual que GifCache.MAX_SIZE (privado allí). */
    private static final int MAX_SIZE = 128;
    private static final String FORMAT = "javax_imageio_gif_image_1.0";

    private GifShrinker() {}

    /** El mismo array si ya cabe; si no, un GIF nuevo con los fotogramas reducidos. Lanza si no se puede leer. */
    public static byte[] shrink(byte[] gif) throws Exception {
        GifDecoder.Frames frames = GifDecoder.decode(gif, MAX_SIZE);
        BufferedImage first = frames.images().get(0);
        // Logical screen size from the header (bytes 6-9, little-endian). Frames of that size were
        // not scaled, so the GIF already fits.
        int w = (gif[6] & 0xFF) | (gif[7] & 0xFF) << 8;
        int h = (gif[8] & 0xFF) | (gif[9] & 0xFF) << 8;
        if (first.getWidth() == w && first.getHeight() == h) {
            return gif;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.images().size(); i++) {
                BufferedImage img = frames.images().get(i);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                // Frames come fully composited, so each one clears its area before the next. Delay
                // is in hundredths: 20 ms gives 2, which the decoder reads back as 20 ms.
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("transparentColorIndex", "0");
                gce.setAttribute("delayTime", String.valueOf(Math.round(frames.delays()[i] / 10.0F)));
                IIOMetadataNode root = new IIOMetadataNode(FORMAT);
                root.appendChild(gce);
                meta.mergeTree(FORMAT, root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
