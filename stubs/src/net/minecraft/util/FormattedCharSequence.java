// Stand-in for the game's FormattedCharSequence: styled code points fed to a sink.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    /**
     * Passes every code point as it is, even a lone surrogate, which the game's version turns into
     * the replacement character.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) return false;
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        return composite(List.of(parts));
    }

    static FormattedCharSequence fromComponent(Component component) {
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        component.visit((style, text) -> {
            parts.add(forward(text, style));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return composite(parts);
    }
}
