package com.chaos.chatplus.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Size-checked decoding of untrusted image bytes. */
public final class SafeImages {
    private SafeImages() {}

    /** Throws unless a {@code width} x {@code height} image fits the budget. */
    public static void checkDimensions(int width, int height, int maxSide, long maxPixels) throws IOException {
        // Sides are multiplied as longs so large values cannot wrap: 50000 x 50000 is
        // 2,500,000,000, which would overflow an int and could pass the pixel check. Zero or
        // negative sides are rejected as well.
        if (width < 1 || height < 1 || width > maxSide || height > maxSide
                || (long) width * height > maxPixels) {
            throw new IOException("Image dimensions exceed the allowed budget");
        }
    }

    /**
     * Inspects dimensions before decoding any pixel data, so a crafted file
     * cannot make the decoder allocate past the budget. Pass null as
     * {@code expectedFormat} to accept any recognized format.
     */
    public static BufferedImage read(byte[] data, int maxBytes, int maxSide, long maxPixels, String expectedFormat)
            throws IOException {
        // The byte count is checked before any parsing, so an oversized buffer never reaches a
        // reader.
        if (data.length == 0 || data.length > maxBytes) {
            throw new IOException("Image file too large or empty");
        }
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Unknown image format");
            }
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only with metadata ignored, so the reader never buffers back or
                // parses metadata blocks.
                reader.setInput(in, true, true);
                if (expectedFormat != null && !expectedFormat.equalsIgnoreCase(reader.getFormatName())) {
                    throw new IOException("Unexpected image format");
                }
                // Only the header is consulted here; pixel storage is allocated by read(0), which
                // runs after this check passes.
                checkDimensions(reader.getWidth(0), reader.getHeight(0), maxSide, maxPixels);
                return reader.read(0);
            } finally {
                // Runs on every exit path, including the format and dimension rejections.
                reader.dispose();
            }
        }
    }
}
