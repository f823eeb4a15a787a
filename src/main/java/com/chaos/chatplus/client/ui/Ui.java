package com.chaos.chatplus.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Drawing helpers shared by the chat UI: rounded panels, colours, hit tests and textures. */
public final class Ui {

    private Ui() {
    }

    /**
     * Filled rounded rectangle from (x0, y0) to (x1, y1), exclusive. The radius is capped at half
     * the shorter side, so small boxes stay solid.
     */
    public static void round(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int radius, int color) {
        int r = radius(x0, y0, x1, y1, radius);
        g.fill(x0, y0 + r, x1, y1 - r, color);
        // Corner rows, one pixel high, each inset by where the arc passes.
        for (int i = 0; i < r; i++) {
            int in = inset(r, i);
            g.fill(x0 + in, y0 + i, x1 - in, y0 + i + 1, color);
            g.fill(x0 + in, y1 - i - 1, x1 - in, y1 - i, color);
        }
    }

    /**
     * Rounded rectangle with a one-pixel border. The border is drawn as a ring, not under the fill,
     * so a translucent fill does not show the border colour through it.
     */
    public static void roundBordered(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int radius,
                                     int fill, int border) {
        int r = radius(x0, y0, x1, y1, radius);
        // Straight middle band: a border column on each side and the fill between.
        g.fill(x0, y0 + r, x0 + 1, y1 - r, border);
        g.fill(x1 - 1, y0 + r, x1, y1 - r, border);
        g.fill(x0 + 1, y0 + r, x1 - 1, y1 - r, fill);
        for (int i = 0; i < r; i++) {
            int out = inset(r, i);
            int top = y0 + i, bottom = y1 - i - 1;
            if (i == 0) {
                // The outermost row is all border.
                g.fill(x0 + out, top, x1 - out, top + 1, border);
                g.fill(x0 + out, bottom, x1 - out, bottom + 1, border);
                continue;
            }
            // The inner shape is the box shrunk by one pixel, with a radius one smaller.
            int in = 1 + inset(r - 1, i - 1);
            for (int y : new int[]{top, bottom}) {
                g.fill(x0 + out, y, x0 + in, y + 1, border);
                g.fill(x1 - in, y, x1 - out, y + 1, border);
                g.fill(x0 + in, y, x1 - in, y + 1, fill);
            }
        }
    }

    private static int radius(int x0, int y0, int x1, int y1, int radius) {
        return Math.max(0, Math.min(radius, Math.min(x1 - x0, y1 - y0) / 2));
    }

    /**
     * How far row i (counted from the edge) of a corner of radius r starts inside the box. For r
     * 4 the rows give 2, 1, 0, 0.
     */
    private static int inset(int r, int i) {
        double dy = r - i - 0.5;
        return r - (int) Math.round(Math.sqrt(r * r - dy * dy));
    }

    /** The colour with that alpha (0 to 255), e.g. alpha(0x111318, 153) gives 0x99111318. */
    public static int alpha(int rgb, int alpha) {
        return Math.max(0, Math.min(255, alpha)) << 24 | rgb & 0xFFFFFF;
    }

    /** Whether the point lies in the rectangle, left and top edges included, right and bottom not. */
    public static boolean inside(double x, double y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    /**
     * Draws the region (u, v, uWidth, vHeight) of a texture of textureWidth x textureHeight into
     * the box at (x, y) of width x height, untinted.
     */
    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height,
                            float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(g, texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    /** Same, with an ARGB tint multiplied in (its alpha fades the image). */
    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height,
                            float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, uWidth, vHeight,
                textureWidth, textureHeight, color);
    }

    /** Linear filtering for a texture, so scaled icons and emojis are not blocky. */
    public static void smooth(Identifier texture) {
        Minecraft.getInstance().getTextureManager().getTexture(texture).setFilter(true, false);
    }
}
