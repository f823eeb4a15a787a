package com.chaos.chatplus.emoji;

import java.util.List;

/** Emoji activo (de serie o subido al servidor). */
public record Emoji(String name, List<String> aliases, String category,
                    int codepoint, boolean builtin, List<String> ranks, List<String> unicode) {

    public static final String CUSTOM_CATEGORY = "servidor";

    /** Glifo del emoji: su codepoint como texto. */
    public String glyph() {
        // A codepoint outside the BMP becomes a two-char surrogate pair, so a glyph is not always
        // one char long.
        return Character.toString(codepoint);
    }

    public String code() {
        return ":" + name + ":";
    }
}
