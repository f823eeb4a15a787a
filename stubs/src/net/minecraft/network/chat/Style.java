// Stand-in for the game's Style: an immutable set of text attributes, compared by value.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    @Nullable final TextColor color;
    @Nullable final Boolean bold;
    @Nullable final Boolean italic;
    @Nullable final Boolean underlined;
    @Nullable final Boolean strikethrough;
    @Nullable final Boolean obfuscated;
    @Nullable final ClickEvent clickEvent;
    @Nullable final HoverEvent hoverEvent;
    @Nullable final String insertion;
    @Nullable final FontDescription font;

    Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
          Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    @Nullable public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    @Nullable public ClickEvent getClickEvent() { return clickEvent; }
    @Nullable public HoverEvent getHoverEvent() { return hoverEvent; }
    @Nullable public String getInsertion() { return insertion; }
    public FontDescription getFont() { return font == null ? FontDescription.DEFAULT : font; }

    /**
     * Compares by value here, whereas the game's Style tests identity with EMPTY; its with-methods
     * hand back EMPTY itself when a change leaves every attribute unset.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(@Nullable TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withColor(@Nullable ChatFormatting f) {
        return withColor(f == null ? null : TextColor.fromLegacyFormat(f));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withItalic(@Nullable Boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withUnderlined(@Nullable Boolean v) {
        return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withStrikethrough(@Nullable Boolean v) {
        return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withObfuscated(@Nullable Boolean v) {
        return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font);
    }

    public Style withClickEvent(@Nullable ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font);
    }

    public Style withHoverEvent(@Nullable HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font);
    }

    public Style withInsertion(@Nullable String s) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s, font);
    }

    public Style withFont(@Nullable FontDescription f) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion,
                FontDescription.DEFAULT.equals(f) ? null : f);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) {
            s = s.applyFormat(f);
        }
        return s;
    }

    /** This style over {@code parent}: attributes this style leaves unset come from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    public Style modify(UnaryOperator<Style> op) {
        return op.apply(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", click=" + clickEvent + ", hover=" + hoverEvent + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
