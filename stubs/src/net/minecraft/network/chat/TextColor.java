// Stand-in for the game's TextColor: an RGB colour of a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor()) : null;
    }

    public int getValue() {
        return value;
    }

    /**
     * Always gives #RRGGBB here; the game's TextColor gives the format name, such as red, for
     * legacy colours.
     */
    public String serialize() {
        return String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
