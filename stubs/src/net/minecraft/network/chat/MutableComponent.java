// Stand-in for the game's MutableComponent: a component node that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * toString puts style and siblings in two separate bracket groups, unlike the game's
 * MutableComponent, which joins them in one bracket separated by a comma.
 */
public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        return setStyle(op.apply(style));
    }

    public MutableComponent withStyle(Style other) {
        return setStyle(other.applyTo(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return (contents.hashCode() * 31 + style.hashCode()) * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        return contents + (style.isEmpty() ? "" : "[style=" + style + "]")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
