// Stand-in for the game's Font: every code point is 6 wide and lines are 9 high; which glyphs a
// font has comes from the font sets its provider finds.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class Font {
    private static final int ADVANCE = 6;

    final Provider provider;

    public Font(Provider provider) {
        this.provider = provider;
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, cp) -> {
            count[0]++;
            return true;
        });
        return count[0] * ADVANCE;
    }

    public String plainSubstrByWidth(String text, int width) {
        return plainSubstrByWidth(text, width, false);
    }

    /** The longest start (or, with tail, end) of the text that fits the width. */
    public String plainSubstrByWidth(String text, int width, boolean tail) {
        int fit = Math.max(0, width / ADVANCE);
        if (text.length() <= fit) return text;
        return tail ? text.substring(text.length() - fit) : text.substring(0, fit);
    }

    /**
     * The text as lines no wider than the width, broken at newlines and, as the game does, after
     * words.
     */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        int perLine = Math.max(1, width / ADVANCE);
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        do {
            int end = start;
            while (end < cps.size() && cps.get(end) != '\n' && end - start < perLine) end++;
            int next = end;
            if (end < cps.size() && cps.get(end) == '\n') {
                next = end + 1;
            } else if (end < cps.size()) {
                // A full line breaks after its last space, if it has one.
                int space = cps.subList(start, end).lastIndexOf((int) ' ');
                if (space > 0) next = end = start + space + 1;
            }
            List<FormattedCharSequence> parts = new ArrayList<>();
            for (int i = start; i < end; i++) parts.add(FormattedCharSequence.codepoint(cps.get(i), styles.get(i)));
            lines.add(FormattedCharSequence.composite(parts));
            start = next;
        } while (start < cps.size());
        return lines;
    }

    /** Where the font finds its glyphs. */
    public interface Provider {
        @Nullable
        FontSet fontSet(Identifier font);
    }
}
