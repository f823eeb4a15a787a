/*
 * Runs an autocomplete popup for one EditBox. update() scans back from the cursor for a ':' or '@'
 * token, fills the entries from emojis or from player and special mention names, and records where
 * the token starts. keyPressed and mouseClicked then move the selection or accept, and accept
 * splices the chosen text over the token. render lays out the box and stores boxX, boxY and boxW,
 * which contains and mouseClicked read, so hit tests use the last rendered layout. dismissedFor
 * keeps Esc from reopening the popup until the text or cursor changes.
 */
package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.client.ClientPrefs;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.EmojiTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jetbrains.annotations.Nullable;

// inline emoji (:name) + mention (@name) autocomplete for a chat input. Shows a
// popup ABOVE the input while the word at the cursor matches; keys or a click
// accept, Esc dismisses.
public final class Suggest {

    /**
     * insert is the text spliced in, with a trailing space, and label is what the row shows; emoji
     * is non-null only for emoji rows, where it adds the icon, 14px of row width and a use record
     * on accept.
     */
    private record Entry(String insert, String label, @Nullable ClientState.ClientEmoji emoji) {}

    private final EditBox input;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Stays -1 unless update() found entries, so accept only ever runs with a real token start.
     */
    private int start = -1; // where the word starts (at the ':' or '@')
    private int selected = 0;
    /**
     * Holds the value plus "|" plus the cursor position at Esc; any edit or cursor move changes
     * that key and lets the popup return.
     */
    private String dismissedFor = null; // esc closes; don't reopen for the same token
    /**
     * Written by render and read by contains and mouseClicked; they stay 0 until the first render.
     */
    private int boxX, boxY, boxW;
    private static final int MAX = 8;
    private static final int ROW = 12;

    public Suggest(EditBox input) {
        this.input = input;
    }

    public boolean visible() {
        return !entries.isEmpty();
    }

    public void update() {
        entries.clear();
        start = -1;
        String value = input.getValue();
        if (value.startsWith("/")) return; // commands take raw text, never suggest
        int cursor = Math.min(input.getCursorPosition(), value.length());
        // Walks back over name characters: for "hi :smi" with the cursor at 7, i stops at 3 on
        // ':', and the query becomes "smi".
        int i = cursor - 1;
        while (i >= 0 && isNameChar(value.charAt(i))) i--;
        if (i < 0 || (value.charAt(i) != ':' && value.charAt(i) != '@')) return;
        // Only '@' needs whitespace or the start of the text before it; a ':' right after a letter
        // still opens emoji suggestions.
        if (i > 0 && !Character.isWhitespace(value.charAt(i - 1)) && value.charAt(i) == '@') return; // email-like text is not a mention
        char kind = value.charAt(i);
        String query = value.substring(i + 1, cursor).toLowerCase(Locale.ROOT);
        String dismissKey = value + "|" + cursor;
        if (dismissKey.equals(dismissedFor)) return;
        if (kind == ':') {
            if (query.length() < 2) return; // a lone ':' shouldn't pop a giant list
            emojis(query);
        } else {
            if (!ClientState.mentions()) return;
            players(query);
        }
        if (!entries.isEmpty()) {
            start = i;
            // selected is clamped rather than reset, so it stays in range when a longer query
            // shrinks the list.
            selected = Math.min(selected, entries.size() - 1);
        }
    }

    /**
     * Prefix matches come first, ordered by recency; substring-only matches follow in their
     * original order, and the list is capped at MAX. List.sort is stable, so emojis of equal rank
     * keep the order emojis() gave.
     */
    private void emojis(String query) {
        List<ClientState.ClientEmoji> starts = new ArrayList<>();
        List<ClientState.ClientEmoji> contains = new ArrayList<>();
        for (ClientState.ClientEmoji e : ClientState.emojis()) {
            if (e.matches(query)) starts.add(e);
            else if (e.name().contains(query)) contains.add(e);
        }
        List<String> recent = ClientPrefs.get().recentEmojis;
        starts.sort((a, b) -> Integer.compare(rank(recent, a.name()), rank(recent, b.name())));
        starts.addAll(contains);
        for (ClientState.ClientEmoji e : starts) {
            if (entries.size() >= MAX) break;
            entries.add(new Entry(e.code() + " ", e.code(), e));
        }
    }

    private static int rank(List<String> recent, String name) {
        int i = recent.indexOf(name);
        // With recent ["smile","sob"], smile ranks 0, sob ranks 1 and every other name ranks last.
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private void players(String query) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        List<String> names = new ArrayList<>();
        if (connection != null) for (PlayerInfo info : connection.getOnlinePlayers()) names.add(info.getProfile().name());
        // Special mentions are appended after the sorted player names, so they show only if fewer
        // than MAX players matched first.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        names.addAll(ClientState.specialMentions());
        for (String name : names) {
            if (entries.size() >= MAX) break;
            if (name.toLowerCase(Locale.ROOT).startsWith(query)) {
                entries.add(new Entry("@" + name + " ", "@" + name, null));
            }
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '+' || c == '-';
    }

    // keyboard handling while visible; returns true when the event was consumed
    public boolean keyPressed(int key) {
        if (!visible()) return false;
        switch (key) {
            case 81 -> { // previous entry
                // Wraps around: with 3 entries, 0 steps back to 2.
                selected = (selected - 1 + entries.size()) % entries.size();
                return true;
            }
            case 82 -> { // next entry
                selected = (selected + 1) % entries.size();
                return true;
            }
            case 40, 43, 88 -> { // accept the selection
                accept(selected);
                return true;
            }
            case 41 -> { // dismiss for this token
                dismissedFor = input.getValue() + "|" + input.getCursorPosition();
                entries.clear();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean contains(double mx, double my) {
        if (!visible()) return false;
        // The 4px added to the row height matches the frame that render draws.
        int h = entries.size() * ROW + 4;
        return Ui.inside(mx, my, boxX - 1, boxY - 3, boxX + boxW + 1, boxY + h - 1);
    }

    public boolean mouseClicked(double mx, double my) {
        if (!visible()) return false;
        for (int i = 0; i < entries.size(); i++) {
            int y = rowY(i);
            if (Ui.inside(mx, my, boxX, y, boxX + boxW, y + ROW)) {
                accept(i);
                return true;
            }
        }
        return false;
    }

    private void accept(int i) {
        Entry e = entries.get(i);
        String value = input.getValue();
        int cursor = Math.min(input.getCursorPosition(), value.length());
        int at = start; // setValue runs the responder, whose update() resets start
        // Replaces the token from start up to the cursor and keeps the text after the cursor; with
        // start 3 and cursor 7 in "hi :smi", only ":smi" is replaced.
        String next = value.substring(0, at) + e.insert() + value.substring(cursor);
        input.setValue(next);
        input.setCursorPosition(at + e.insert().length());
        // Setting the highlight to the cursor leaves no text selected after the insert.
        input.setHighlightPos(input.getCursorPosition());
        if (e.emoji() != null) ClientPrefs.useEmoji(e.emoji().name());
        entries.clear();
        selected = 0;
    }

    private int rowY(int i) {
        // Rows stack upward: entry 0 sits lowest at boxY + (n-1)*ROW, and the last entry sits at
        // boxY.
        return boxY + (entries.size() - 1 - i) * ROW;
    }

    // drawn just above the input bar (whose top is barTop), first entry at the bottom
    public void render(GuiGraphicsExtractor g, Font font, int barTop, int mouseX, int mouseY) {
        if (!visible()) return;
        int w = 0;
        for (Entry e : entries) w = Math.max(w, font.width(e.label()) + (e.emoji() != null ? 14 : 0));
        boxW = w + 10;
        // Starts 6px left of the token's screen x, clamped to stay 2px inside both screen edges.
        boxX = Math.max(2, Math.min(input.getScreenX(start) - 6, g.guiWidth() - boxW - 2));
        int h = entries.size() * ROW + 4;
        // Works out to barTop - h, so the frame's bottom edge (boxY + h - 1) lands one pixel above
        // the bar.
        boxY = barTop - h - 2 + 2;
        Ui.roundBordered(g, boxX - 1, boxY - 3, boxX + boxW + 1, boxY + h - 1, 4,
                0xF0181A20, 0xFF2A2D36);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            int y = rowY(i);
            boolean hover = Ui.inside(mouseX, mouseY, boxX, y, boxX + boxW, y + ROW);
            if (i == selected) Ui.round(g, boxX + 1, y, boxX + boxW - 1, y + ROW, 3, 0x337AA2FF);
            else if (hover) Ui.round(g, boxX + 1, y, boxX + boxW - 1, y + ROW, 3, 0x22FFFFFF);
            int x = boxX + 4;
            if (e.emoji() != null) {
                EmojiTextures.draw(g, e.emoji(), x, y + 2, 8);
                x += 12;
            }
            // Mention color is forced opaque by OR-ing in full alpha; the selected row overrides
            // either color with white.
            int color = e.emoji() == null ? (0xFF000000 | ClientState.mentionColor()) : 0xFFE6E8EE;
            g.text(font, e.label(), x, y + 2, i == selected ? 0xFFFFFFFF : color, false);
        }
    }
}
