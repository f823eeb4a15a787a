/*
 * Keeps a popup list of the other players in the tab list and lets the user pin one as the DM
 * target held in ClientState. A target is set by clicking a row or by typing a search and pressing
 * a pick key, and clicking the pinned name again clears it. The visible list is recomputed from
 * the live connection on every render, click, hit test and key pick, so players who leave drop out
 * at once. render stores the popup's corner in dmX and dmY, which click and contains then use, so
 * clicks are tested against the last frame drawn. toggle opens or closes the popup, reshuffles and
 * clears the search.
 */
package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.Util;

/** Whisper picker: to <em>whom</em> the next send goes. */
public final class DmPicker {
    private boolean open;
    /**
     * Top-left corner as last drawn by render; both are 0 until the first render.
     */
    private int dmX, dmY;
    /**
     * DM_HEAD covers the title and the search box, which ends at 27. DM_RANDOM caps the unsearched
     * list, and DM_MAX caps search results.
     */
    private static final int DM_ROW = 12, DM_W = 120, DM_RANDOM = 5, DM_MAX = 8, DM_HEAD = 30;

    /** Every other player in the tab list, sorted by name. */
    private List<String> otherPlayers() {
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // With no connection or player the list is empty, and render then shows its "none" line.
        if (mc.getConnection() == null || mc.player == null) return out;
        for (PlayerInfo player : mc.getConnection().getOnlinePlayers()) {
            String name = player.getProfile().name();
            // Skips the local player by exact name match.
            if (!name.equals(mc.player.getGameProfile().name())) out.add(name);
        }
        // The case-insensitive sort keeps search results alphabetical regardless of case.
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** The search text, and the random order drawn when the picker toggles. */
    private String dmSearch = "";
    private List<String> dmShuffled = List.of();


    /**
     * Runs on both open and close, and the search resets each time.
     */
    public void toggle() {
                open = !open;
                dmSearch = "";
                // Shuffled once per toggle, so the random picks stay put while open.
                List<String> all = new ArrayList<>(otherPlayers());
                Collections.shuffle(all);
                dmShuffled = all;
    }

    /** A sticky pick always shows (pruned if they vanish); strangers are random,
     * and typing stops the shuffle and filters instead. */
    private List<String> visiblePlayers() {
        List<String> online = otherPlayers();
        List<String> out = new ArrayList<>();
        if (dmSearch.isEmpty()) {
            String target = ClientState.dmTarget();
            // The pinned target comes first if still online and counts toward DM_RANDOM, which
            // leaves room for four others.
            if (target != null && online.contains(target)) out.add(target);
            for (String name : dmShuffled) {
                if (out.size() >= DM_RANDOM) break;
                // Shuffled names are checked against the live list, so leavers are skipped.
                // Players who joined after the shuffle appear only after the next toggle.
                if (online.contains(name) && !out.contains(name)) out.add(name);
            }
        } else {
            String q = dmSearch.toLowerCase(Locale.ROOT);
            // Search is a case-insensitive substring match over the sorted list, stopping at
            // DM_MAX.
            for (String name : online)
                if (name.toLowerCase(Locale.ROOT).contains(q) && out.size() < DM_MAX)
                    out.add(name);
        }
        return out;
    }

    private int dmHeight(List<String> players) {
        // The "…" line says "some aren't shown" — it only tells the truth when the
        // list is the pick-five and not a search result from all of them.
        int extra = dmSearch.isEmpty() && otherPlayers().size() > players.size() ? DM_ROW : 0;
        // For example, 7 others with 5 shown give 30 + 60 + 12 + 4 = 106. An empty list still
        // reserves one row for its message: 30 + 12 + 4 = 46.
        return DM_HEAD + Math.max(1, players.size()) * DM_ROW + extra + 4;
    }

    /** Above the bar, right-aligned to it. */
    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, int screenWidth, int bottom) {
                List<String> players = visiblePlayers();
                int h = dmHeight(players);
                // The right edge sits 4 px in from the screen edge, and the bottom 3 px above the
                // given bottom, which the bar passes as barTop.
                dmX = screenWidth - 4 - DM_W;
                dmY = bottom - 3 - h;
                Ui.roundBordered(g, dmX, dmY, dmX + DM_W, dmY + h, 5, 0xF0181A20, 0xFF2A2D36);
                g.text(font, Lang.tr("dm.pick"), dmX + 6, dmY + 5, 0xFF8A8F98, false);
                // Search box.
                Ui.roundBordered(g, dmX + 4, dmY + 15, dmX + DM_W - 4, dmY + 27, 3, 0xFF15171C, 0xFF3A3E48);
                if (dmSearch.isEmpty())
                    g.text(font, Lang.tr("dm.search"), dmX + 7, dmY + 17, 0xFF6C717B, false);
                else {
                    // The caret is on for 500 ms, then off for 500 ms.
                    boolean caret = Util.getMillis() / 500 % 2 == 0;
                    // Only the trailing part that fits in DM_W - 16 px is drawn, so the end of a
                    // long query stays visible.
                    g.text(font, font.plainSubstrByWidth(dmSearch, DM_W - 16, true) + (caret ? "_" : ""),
                            dmX + 7, dmY + 17, 0xFFE6E8EE, false);
                }
                if (players.isEmpty()) {
                    g.text(font, Lang.tr("dm.none"), dmX + 6, dmY + DM_HEAD + 2, 0xFF8A8F98, false);
                    // Returning early skips the "more" line and the rows.
                    return;
                }
                // Counts the other players left unlisted, drawn in the row below the last entry;
                // this happens only for the unsearched list, as in dmHeight.
                int more = otherPlayers().size() - players.size();
                if (dmSearch.isEmpty() && more > 0)
                    g.text(font, Lang.tr("dm.more", more), dmX + 6,
                            dmY + DM_HEAD + players.size() * DM_ROW + 2, 0xFF8A8F98, false);
                for (int i = 0; i < players.size(); i++) {
                    int y = dmY + DM_HEAD + i * DM_ROW;
                    String name = players.get(i);
                    // The pinned target gets a filled highlight in place of the hover one.
                    boolean sel = name.equals(ClientState.dmTarget());
                    if (sel) Ui.round(g, dmX + 2, y, dmX + DM_W - 2, y + DM_ROW, 3, 0x55734A9E);
                    else if (Ui.inside(mouseX, mouseY, dmX + 2, y, dmX + DM_W - 2, y + DM_ROW))
                        Ui.round(g, dmX + 2, y, dmX + DM_W - 2, y + DM_ROW, 3, 0x22FFFFFF);
                    g.text(font, "\u2709 " + name, dmX + 6, y + 2, sel ? 0xFFFFFFFF : 0xFFD6B4FF, false);
                }
    }

    public boolean click(double mx, double my) {
        List<String> players = visiblePlayers();
        int h = dmHeight(players);
        // A click outside returns false. Inside, it returns true even on the title or search box,
        // so the click goes no further.
        if (!Ui.inside(mx, my, dmX, dmY, dmX + DM_W, dmY + h)) return false;
        for (int i = 0; i < players.size(); i++) {
            int y = dmY + DM_HEAD + i * DM_ROW;
            if (Ui.inside(mx, my, dmX + 2, y, dmX + DM_W - 2, y + DM_ROW)) {
                String name = players.get(i);
                // Clicking the pinned name unpins it, and any row click closes the popup.
                ClientState.setDmTarget(name.equals(ClientState.dmTarget()) ? null : name);
                open = false;
            }
        }
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public boolean contains(double mx, double my) {
        // A closed picker contains no point, and the height is recomputed from the live list.
        return open && Ui.inside(mx, my, dmX, dmY, dmX + DM_W, dmY + dmHeight(visiblePlayers()));
    }

    public boolean keyPressed(int key) {
        if (!open) return false;
        // Key 41 closes, key 42 deletes the last search character, and keys 40 and 88 pick. Every
        // key returns true while open, so the bar and field see none of them.
        if (key == 41) close();
        else if (key == 42 && !dmSearch.isEmpty())
            dmSearch = dmSearch.substring(0, dmSearch.length() - 1);
        else if (key == 40 || key == 88) {
            // Picks the top match.
            List<String> players = visiblePlayers();
            // With no search, the top entry is the pinned target or the first shuffled name; with
            // a search, it is the first alphabetical match. An empty list changes nothing and the
            // popup stays open.
            if (!players.isEmpty()) {
                ClientState.setDmTarget(players.get(0));
                close();
            }
        }
        return true;
    }

    public boolean charTyped(char c) {
        if (!open) return false;
        // The search holds at most 16 letters, digits or underscores, and other characters are
        // still swallowed.
        if (dmSearch.length() < 16 && (Character.isLetterOrDigit(c) || c == '_'))
            dmSearch += c;
        return true;
    }

}
