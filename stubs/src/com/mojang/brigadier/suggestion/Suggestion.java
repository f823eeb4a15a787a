// Stand-in for Brigadier (com.mojang.brigadier): one completion, replacing the text from its start to the end.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The input with this completion in place of its last word. */
    public String apply(String input) {
        return input.substring(0, start) + text;
    }
}
