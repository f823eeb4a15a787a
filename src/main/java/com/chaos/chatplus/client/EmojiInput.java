package com.chaos.chatplus.client;

import com.chaos.chatplus.text.ChatMarks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Emojis del servidor en el chat del cliente.
 *
 *<ul>
 * <li>{@link #wrap} (render): cada glifo se dibuja con la fuente de emojis y el resto del texto
 *     se delega a la función original.</li>
 * <li>{@link #toCodes} (envío): sustituye cada glifo por su código y deja lo demás tal cual.</li>
 * <li>{@link #toGlyphs} (escritura): convierte los códigos en glifos y reajusta la posición del cursor.</li>
 *</ul>
 */
public final class EmojiInput {
    // Solo códigos en minúscula, de 1 a 32 caracteres, entre dos puntos.
    private static final Pattern CODE = Pattern.compile(":([a-z0-9_+\\-]{1,32}):");

    private EmojiInput() {
    }

    /** Estilo que dibuja el glifo con la fuente de emojis. */
    private static final Style EMOJI_STYLE =
            Style.EMPTY.withFont(
                    new FontDescription.Resource(ChatMarks.EMOJI_FONT));

    /**
     * Da formato a un texto con glifos usando un estilo vacío para el resto; si no hay glifos o es
     * un comando devuelve {@code null}.
     */
    public static FormattedCharSequence format(String text, int offset) {
        // Only chat text that is not a command and holds a glyph is formatted here. The rest of
        // the text keeps an empty style, and the caller gets null so it can format the text
        // itself.
        if (hasGlyph(text) && !text.startsWith("/")) {
            return wrap((part, start) -> FormattedCharSequence.forward(part, Style.EMPTY)).apply(text, offset);
        }
        return null;
    }

    /** Resultado de {@link #toGlyphs}: el texto con glifo visible y el cursor reajustado. */
    public record Converted(String text, int cursor) {
    }

    /** Se puede dibujar si es de fábrica o si el cliente tiene el pack. */
    private static boolean drawable(ClientState.ClientEmoji e) {
        return e.builtin() || ClientState.pack();
    }

    /**
     * Código &rarr; glifo, solo para los emojis que se pueden dibujar. Si es un comando, no hay
     * servidor con el mod o no cambia nada, devuelve {@code null}. El cursor se desplaza según lo
     * que se acortó el texto antes de él.
     */
    @Nullable
    public static Converted toGlyphs(String text, int cursor) {
        // This cheap check skips the regex when the text has no colon, since every code needs two.
        if (!ClientState.serverMod() || text.startsWith("/") || text.indexOf(':') < 0) {
            return null;
        }
        var m = CODE.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        int newCursor = cursor;
        boolean changed = false;
        while (m.find()) {
            ClientState.ClientEmoji e = ClientState.emoji(m.group(1));
            // An unknown or undrawable code stays as typed. `last` does not advance, so the next
            // append copies it unchanged.
            if (e == null || !drawable(e)) {
                continue;
            }
            out.append(text, last, m.start()).appendCodePoint(e.codepoint());
            // Chars removed from the text. For example, ":smile:" is 7 chars and a private-use
            // glyph is 1, so 6 are removed.
            int removed = m.group().length() - Character.charCount(e.codepoint());
            // A cursor past the code shifts left by the chars removed. A cursor inside the code
            // lands just after the new glyph, which is the current end of `out`.
            if (cursor >= m.end()) {
                newCursor -= removed;
            } else if (cursor > m.start()) {
                newCursor = out.length();
            }
            last = m.end();
            changed = true;
        }
        if (!changed) {
            return null;
        }
        out.append(text.substring(last));
        // The clamp keeps the cursor within the new text even if the incoming cursor was out of
        // range.
        return new Converted(out.toString(), Math.max(0, Math.min(newCursor, out.length())));
    }

    /**
     * Al enviar texto: el glifo de cada emoji vuelve a su código y el resto se copia punto de
     * código a punto de código. Si no hay glifos, devuelve el texto sin tocar.
     */
    public static String toCodes(String text) {
        if (!hasGlyph(text)) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(cp -> {
            // Only private-use code points are looked up. Other code points, including surrogate
            // pairs, are copied whole.
            ClientState.ClientEmoji e = isGlyph(cp) ? ClientState.emojiByCodepoint(cp) : null;
            if (e != null) {
                out.append(e.code());
            } else {
                out.appendCodePoint(cp);
            }
        });
        return out.toString();
    }

    /** Área de uso privado del plano básico (U+E000 a U+F8FF). */
    public static boolean isGlyph(int cp) {
        return cp >= 0xE000 && cp <= 0xF8FF;
    }

    /**
     * Checking single chars is enough, because the private-use range lies in the basic plane and
     * never overlaps surrogates.
     */
    private static boolean hasGlyph(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isGlyph(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Envuelve la función de formato: solo el glifo usa la fuente de emojis, y los fragmentos entre
     * emojis se delegan a la función original con su desplazamiento. Sin glifos o en comandos se
     * llama directamente a la original.
     */
    public static BiFunction<String, Integer, FormattedCharSequence> wrap(
            BiFunction<String, Integer, FormattedCharSequence> original
    ) {
        return (text, offset) -> {
            if (!hasGlyph(text) || text.startsWith("/")) {
                return original.apply(text, offset);
            }
            List<FormattedCharSequence> parts = new ArrayList<>();
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (!isGlyph(text.charAt(i))) {
                    continue;
                }
                if (i > start) {
                    // Adding `start` keeps offsets relative to the whole string, so the original
                    // function sees the same positions as without emojis.
                    parts.add(original.apply(text.substring(start, i), offset + start));
                }
                parts.add(FormattedCharSequence.codepoint(text.charAt(i), EMOJI_STYLE));
                // Each glyph is one char, so the next fragment starts right after it.
                start = i + 1;
            }
            if (start < text.length()) {
                parts.add(original.apply(text.substring(start), offset + start));
            }
            return FormattedCharSequence.composite(parts);
        };
    }
}
