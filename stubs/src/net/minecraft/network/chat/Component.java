// Stand-in for the game's Component: a tree of styled contents with siblings.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent out = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component s : getSiblings()) {
            out.append(s.copy());
        }
        return out;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /**
     * The game goes through Language.getVisualOrder here; this stub skips the language step.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.fromComponent(this);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
