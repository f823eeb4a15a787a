// Stand-in for the game's NativeImage: real ARGB pixels in memory, read from and written to PNG
// through ImageIO; closing frees them.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Keeps its pixels in a Java int array: the useCalloc argument is ignored and new images always
 * start zeroed, while the game's class allocates native memory and zeroes it only when useCalloc
 * is set.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] data) throws IOException {
        return read(new ByteArrayInputStream(data));
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return x + y * width;
    }

    /** ARGB. */
    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(img, "png", file);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
