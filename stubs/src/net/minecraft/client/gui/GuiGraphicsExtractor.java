// Stand-in for the game's GuiGraphicsExtractor: draw calls change no pixels; the text, images,
// items and tooltips a frame would show are recorded in DRAWN at their GUI position, so a run can
// print the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** Everything drawn since the host last cleared it, in drawing order. */
    public static final List<Drawn> DRAWN = new ArrayList<>();

    /**
     * Text as drawn; a code point in another font is written [font U+XXXX], with "missing" when
     * that font has no such glyph. Images are [img id], items [item ...], tooltips [tooltip] ....
     */
    public record Drawn(int x, int y, String text) {
        @Override
        public String toString() {
            return x + "," + y + " " + text;
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Pose pose = new Pose();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Pose pose() {
        return pose;
    }

    public void nextStratum() {
    }

    /**
     * Clipping is not applied, so text and images outside the box are still recorded, unlike the
     * game, which hides them.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        // Only the texture and position are kept; region, size and tint are dropped, so two
        // sprites from one atlas record alike.
        record(x, y, "[img " + texture + "]");
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        // As in the game, fully transparent text is skipped.
        if (color >>> 24 == 0) return;
        StringBuilder out = new StringBuilder();
        text.accept((index, style, cp) -> {
            if (style.getFont() instanceof FontDescription.Resource r && !FontDescription.DEFAULT.equals(r)) {
                FontSet set = font.provider.fontSet(r.id());
                out.append(String.format("[%s U+%04X%s]", r.id(), cp, set != null && set.hasGlyph(cp) ? "" : " missing"));
            } else {
                out.appendCodePoint(cp);
            }
            return true;
        });
        record(x, y, out.toString());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        centeredText(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getVisualOrderText(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void item(ItemStack stack, int x, int y) {
        record(x, y, "[item " + stack + "]");
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the stack count is drawn; the game also draws the durability bar and the cooldown
        // shade.
        if (stack.getCount() > 1) text(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF, true);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // Recorded at once at the given point as a plain string, whereas the game queues the
        // tooltip to draw last in the frame, placed near that point and kept on screen.
        record(x, y, "[tooltip] " + text.getString());
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setTooltipForNextFrame(font, stack.getHoverName(), x, y);
    }

    private void record(int x, int y, String text) {
        DRAWN.add(new Drawn(Math.round(pose.x + x * pose.sx), Math.round(pose.y + y * pose.sy), text));
    }

    /** The 2D transform stack (the game's matrix stack): translations and scales. */
    public static final class Pose {
        private final Deque<float[]> saved = new ArrayDeque<>();
        private float x;
        private float y;
        private float sx = 1;
        private float sy = 1;

        public Pose pushMatrix() {
            saved.push(new float[] {x, y, sx, sy});
            return this;
        }

        public Pose popMatrix() {
            float[] s = saved.pop();
            x = s[0];
            y = s[1];
            sx = s[2];
            sy = s[3];
            return this;
        }

        public Pose translate(float dx, float dy) {
            x += dx * sx;
            y += dy * sy;
            return this;
        }

        public Pose scale(float fx, float fy) {
            sx *= fx;
            sy *= fy;
            return this;
        }
    }
}
