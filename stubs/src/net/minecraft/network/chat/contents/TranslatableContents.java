// Stand-in for the game's TranslatableContents: a translation key with arguments, resolved
// through the stand-in Language, else the fallback, else the key itself.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key)
                : fallback != null ? fallback : key;
        Matcher m = FORMAT.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            Optional<T> r = text(consumer, style, format.substring(last, m.start()));
            if (r.isPresent()) return r;
            last = m.end();
            if (m.group(2).equals("%")) {
                r = text(consumer, style, "%");
            } else {
                // Any letter is taken as an argument slot here; the game's TranslatableContents
                // accepts only %s and %% and, on another letter, shows the whole format
                // unsubstituted.
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument becomes empty text here; in the game an index out of range
                // also makes the whole format show unsubstituted.
                Object arg = index >= 0 && index < args.length ? args[index] : "";
                r = arg instanceof Component c ? c.visit(consumer, style) : text(consumer, style, String.valueOf(arg));
            }
            if (r.isPresent()) return r;
        }
        return text(consumer, style, format.substring(last));
    }

    private static <T> Optional<T> text(FormattedText.StyledContentConsumer<T> consumer, Style style, String s) {
        return s.isEmpty() ? Optional.empty() : consumer.accept(style, s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
