// Stand-in for the game's EditBox: a one-line text field with cursor, selection end, length cap,
// formatters for drawing and a responder told of each change.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Only Backspace, Left and Right are handled here, and any cursor move drops the selection; the
 * game's EditBox also handles Delete, Home, End, Shift selection and clipboard keys, and draws a
 * border, a cursor and a selection highlight, none of which this stub draws.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private final List<TextFormatter> formatters = new ArrayList<>();
    @Nullable private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        setCursorPosition(value.length());
        setHighlightPos(cursorPos);
        onValueChange();
    }

    /** Replaces the selection with the text, as far as the length cap allows. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + insert + value.substring(end);
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(pos, value.length()));
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    /** The screen x where the character at that index is drawn. */
    public int getScreenX(int charIndex) {
        return getX() + font.width(value.substring(0, Math.max(0, Math.min(charIndex, value.length()))));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case 42 -> { // Backspace: the selection, else the character before the cursor
                if (cursorPos == highlightPos && cursorPos > 0) highlightPos = cursorPos - 1;
                insertText("");
            }
            case 80 -> setCursorPosition(cursorPos - 1); // Left
            case 79 -> setCursorPosition(cursorPos + 1); // Right
            default -> {
                return false;
            }
        }
        setHighlightPos(cursorPos);
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int cp = event.codepoint();
        // Chat-allowed characters only, as in the game.
        if (cp < 32 || cp == 127 || cp == '\u00a7') return false;
        insertText(Character.toString(cp));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        FormattedCharSequence text = null;
        for (TextFormatter f : formatters) {
            if ((text = f.format(value, 0)) != null) break;
        }
        g.text(font, text != null ? text : FormattedCharSequence.forward(value, Style.EMPTY), getX(), getY(), 0xFFE0E0E0, true);
    }

    /** Styles the text for drawing; null leaves it to the next formatter. */
    public interface TextFormatter {
        @Nullable
        FormattedCharSequence format(String text, int offset);
    }
}
