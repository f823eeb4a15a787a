// Stand-in for Brigadier (com.mojang.brigadier): a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** {@code cursor} is where in {@code input} the fault lies. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    /** The message, then the last few characters before the fault when the input is known. */
    @Override
    public String getMessage() {
        if (input == null) {
            return getRawMessage();
        }
        int from = Math.max(0, cursor - 10);
        return getRawMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, cursor) + "<--[HERE]";
    }
}
