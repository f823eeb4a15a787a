/*
 * Decodes a GIF byte array into fully composited, size-capped frames with per-frame delays in
 * milliseconds. decode sizes a canvas from the first frame and the logical screen and checks
 * dimension and pixel budgets. It then draws each frame onto that shared canvas at its offset,
 * snapshots and scales the result, and applies the frame's disposal method before the next frame.
 * copy, scale and the DOM helpers child, attr and text support that loop by reading the
 * javax_imageio GIF metadata trees.
 */
package com.chaos.chatplus.gif;

import com.chaos.chatplus.image.SafeImages;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class GifDecoder {

    /**
     * Upper bound on the number of frames decoded, and also the count used when the reader cannot
     * report one.
     */
    private static final int MAX_FRAMES = 120;

    /**
     * images and delays are index-aligned; delays holds milliseconds and is trimmed to
     * images.size() when decoding stops early.
     */
    public record Frames(List<BufferedImage> images, int[] delays) {
    }

    private GifDecoder() {
    }

    public static Frames decode(byte[] data, int maxSize) throws Exception {
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, false);
                int frames;
                try {
                    // getNumImages(true) scans the whole stream to count frames, and the count is
                    // then clamped to MAX_FRAMES.
                    frames = Math.min(MAX_FRAMES, reader.getNumImages(true));
                } catch (Exception e) {
                    // Frame count unknown: try up to the cap and stop at the first unreadable frame.
                    frames = MAX_FRAMES;
                }
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                IIOMetadata stream = reader.getStreamMetadata();
                if (stream != null) {
                    Node screen = child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                    if (screen != null) {
                        // The logical screen can be larger than the first frame, and later frames
                        // are drawn at offsets within it, so the canvas takes the larger of the
                        // two sizes.
                        width = Math.max(width, attr(screen, "logicalScreenWidth", width));
                        height = Math.max(height, attr(screen, "logicalScreenHeight", height));
                    }
                }
                SafeImages.checkDimensions(width, height, 2048, 4_194_304L);
                if (maxSize < 1 || frames < 1) {
                    throw new IOException("Empty GIF or invalid target size");
                }
                // The long cast keeps this output-pixel budget from overflowing int. A 512x512 GIF
                // with 120 frames gives 256*256*120 = 7,864,320 at maxSize 256 and passes, but at
                // maxSize 512 it gives 512*512*120 = 31,457,280 and is rejected.
                if ((long) Math.min(width, maxSize) * Math.min(height, maxSize) * frames > 16_777_216L) {
                    throw new IOException("GIF exceeds decoded frame budget");
                }

                BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                List<BufferedImage> out = new ArrayList<>();
                int[] delays = new int[frames];
                for (int i = 0; i < frames; i++) {
                    BufferedImage frame;
                    IIOMetadata meta;
                    try {
                        // Each frame is size-checked before it is read. A failure on the first
                        // frame propagates, while a failure on a later frame ends decoding with
                        // the frames already produced.
                        SafeImages.checkDimensions(reader.getWidth(i), reader.getHeight(i), 2048, 4_194_304L);
                        frame = reader.read(i);
                        meta = reader.getImageMetadata(i);
                    } catch (Exception e) {
                        if (out.isEmpty()) {
                            throw e;
                        }
                        delays = Arrays.copyOf(delays, out.size());
                        break;
                    }
                    Node tree = meta.getAsTree("javax_imageio_gif_image_1.0");
                    Node desc = child(tree, "ImageDescriptor");
                    Node gce = child(tree, "GraphicControlExtension");
                    int x = desc == null ? 0 : attr(desc, "imageLeftPosition", 0);
                    int y = desc == null ? 0 : attr(desc, "imageTopPosition", 0);
                    // GIF delays are in hundredths of a second; when the control extension is
                    // missing the default is 10, which is 100 ms.
                    int delay = gce == null ? 10 : attr(gce, "delayTime", 10);
                    String disposal = gce == null ? "none" : text(gce, "disposalMethod", "none");
                    // The delay is converted to milliseconds with a 20 ms floor: delayTime 0 gives
                    // 20 and delayTime 5 gives 50.
                    delays[i] = Math.max(20, delay * 10);

                    // restoreToPrevious needs the canvas as it was before this frame, so it is
                    // snapshotted before drawing.
                    BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(frame, x, y, null);
                    g.dispose();
                    // The canvas is copied before scaling because scale returns its input
                    // unchanged when it already fits, and the canvas keeps changing.
                    out.add(scale(copy(canvas), maxSize));

                    // restoreToBackgroundColor clears only this frame's rectangle to transparent,
                    // and any disposal other than the two handled here leaves the frame on the
                    // canvas.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(x, y, frame.getWidth(), frame.getHeight());
                        clear.dispose();
                    } else if (previous != null) {
                        canvas = previous;
                    }
                }
                return new Frames(out, delays);
            } finally {
                reader.dispose();
            }
        }
    }

    private static BufferedImage copy(BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage scale(BufferedImage img, int maxSize) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (w <= maxSize && h <= maxSize) {
            return img;
        }
        // Fits the longer side to maxSize and keeps the aspect ratio: 300x150 at maxSize 100 gives
        // s = 1/3 and a 100x50 image. The max(1, ...) keeps a thin side from rounding to 0.
        double s = (double) maxSize / Math.max(w, h);
        int nw = Math.max(1, (int) Math.round(w * s));
        int nh = Math.max(1, (int) Math.round(h * s));
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }

    private static Node child(Node node, String name) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static int attr(Node node, String name, int def) {
        try {
            // A missing attribute and a non-numeric value both give def.
            return Integer.parseInt(text(node, name, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String text(Node node, String name, String def) {
        NamedNodeMap attrs = node.getAttributes();
        Node item = attrs == null ? null : attrs.getNamedItem(name);
        return item == null ? def : item.getNodeValue();
    }
}
