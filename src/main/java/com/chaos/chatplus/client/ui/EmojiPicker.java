/*
 * Draws a popup inside a host screen with an emoji mode (tab row, 10x6 grid, scrollbar, info line)
 * and, when ClientState.gifs() was true at construction, a GIF mode delegated to a GifPanel. The
 * host calls place() to set x, top and y before render or input, since every hit box is measured
 * from them. render, at and mouseScrolled rebuild the visible list from the tab id through
 * current(); scroll and tabOffset are clamped lazily when used. Picking an emoji records it
 * through ClientPrefs.useEmoji and then passes it to onPick.
 */
package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientPrefs;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.EmojiTextures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Picker drawn inside any screen: tab row (Recent, Favorites,
 * categories), a color grid of custom emojis, and a hover info line. Left
 * click inserts an emoji, right click (SDL button 3) toggles a favorite.
 */
public final class EmojiPicker {
    private static final int COLS = 10;
    private static final int ROWS = 6;
    private static final int CELL = 19;
    private static final int PAD = 4;
    private static final int TAB = 12;
    public static final int WIDTH = PAD * 2 + COLS * CELL;   // 198
    /** Grid top offset (leaves room for the emojis/gifs mode row). */
    private static final int MODE = 16;
    /**
     * Fits the layout: MODE 16 + PAD 4 + TAB 12 + 4 + grid 6*19=114 puts the grid's bottom at
     * top+150, leaving the info line at top+151.
     */
    public static final int HEIGHT = 164;

    /**
     * id is "recent", "favorites" or a category; icon is an emoji name, or a text glyph if no
     * emoji has that name; an empty key makes the info line show the raw id.
     */
    private record Tab(String id, String icon, String key) {}

    /**
     * Maps category ids to the name of their tab icon emoji; tab order comes from the emoji list,
     * not from this map.
     */
    private static final Map<String, String> CATEGORY_ICONS = new LinkedHashMap<>();

    static {
        CATEGORY_ICONS.put("caras", "sonrisa");
        CATEGORY_ICONS.put("animales", "gato");
        CATEGORY_ICONS.put("comida", "hamburguesa");
        CATEGORY_ICONS.put("naturaleza", "arbol");
        CATEGORY_ICONS.put("corazones", "corazon");
        CATEGORY_ICONS.put("gestos", "pulgar_arriba");
        CATEGORY_ICONS.put("simbolos", "fuego");
        CATEGORY_ICONS.put("objetos", "regalo");
        CATEGORY_ICONS.put("minecraft", "diamante");
        CATEGORY_ICONS.put("servidor", "corona");
    }

    private final Consumer<ClientState.ClientEmoji> onPick;
    /** GIF panel; null when GIFs are disabled. */
    @Nullable
    private final GifPanel gifs;
    /** Which panel the top row shows. */
    private boolean gifMode;
    /** Vertical placement, set by place(). */
    private int top;
    private final List<Tab> tabs = new ArrayList<>();
    private String tab;
    private int scroll;
    private int tabOffset;
    private int x;
    private int y;

    public EmojiPicker(Consumer<ClientState.ClientEmoji> onPick, Runnable onGifSent) {
        this.onPick = onPick;
        this.gifs = ClientState.gifs()
                ? new GifPanel(onGifSent, ClientState::dmTargetOrEmpty) : null;
        tabs.add(new Tab("recent", "◷", "picker.recent"));
        tabs.add(new Tab("favorites", "★", "picker.favorites"));
        // Adds one tab per distinct category, in the order categories first appear in
        // ClientState.emojis(); unmapped categories get the "corona" icon and no key.
        ClientState.emojis().stream().map(ClientState.ClientEmoji::category)
                .distinct()
                .forEach(c -> tabs.add(new Tab(c, CATEGORY_ICONS.getOrDefault(c, "corona"),
                        CATEGORY_ICONS.containsKey(c) ? "category." + c : "")));
        // Opens on Recent when recent emojis exist, otherwise on the first category, or Recent
        // again if there are no categories.
        this.tab = ClientPrefs.get().recentEmojis.isEmpty()
                ? (tabs.size() > 2 ? tabs.get(2).id() : "recent") : "recent";
    }

    /** Anchors the popup: bottom-right corner at (right, bottom). */
    public void place(int right, int bottom) {
        // Example: place(300, 200) gives x=102, top=36 and y=52, so emoji content starts just
        // below the mode row.
        this.x = right - WIDTH;
        this.top = bottom - HEIGHT;
        this.y = top + MODE;
    }

    public boolean contains(double mx, double my) {
        return Ui.inside(mx, my, x, top, x + WIDTH, top + HEIGHT);
    }

    /** Jumps to the GIFs mode. */
    public void showGifs() {
        // With no GIF panel this keeps the picker in emoji mode.
        this.gifMode = gifs != null;
    }

    /** Type keystrokes feed the GIF search while that mode is open. */
    public boolean charTyped(char c) {
        // Returns false in emoji mode so the host screen keeps its own typing.
        return gifMode && gifs != null && gifs.charTyped(c);
    }

    public boolean keyPressed(int key) {
        return gifMode && gifs != null && gifs.keyPressed(key);
    }

    // ---------------------------------------------------------------- mode bar

    private void renderModes(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // With GIFs the inner 190 px splits into two 95 px options, each drawn 2 px narrower to
        // leave a gap; without GIFs a single option spans the row.
        int half = (WIDTH - PAD * 2) / (gifs == null ? 1 : 2);
        String[] labels = gifs == null ? new String[]{"picker.tab_emojis"}
                : new String[]{"picker.tab_emojis", "picker.tab_gifs"};
        for (int i = 0; i < labels.length; i++) {
            int tx = x + PAD + i * half;
            // Option 0 is selected in emoji mode, option 1 in GIF mode.
            boolean sel = (i == 1) == gifMode;
            boolean hover = Ui.inside(mouseX, mouseY, tx, top + PAD, tx + half - 2, top + PAD + TAB);
            if (sel) {
                Ui.round(g, tx, top + PAD, tx + half - 2, top + PAD + TAB, 3, 0x337AA2FF);
            } else if (hover) {
                Ui.round(g, tx, top + PAD, tx + half - 2, top + PAD + TAB, 3, 0x22FFFFFF);
            }
            Component label = Lang.tr(labels[i]);
            g.text(font, label, tx + (half - 2 - font.width(label)) / 2, top + PAD + 2,
                    sel ? 0xFFFFFFFF : 0xFF8A8F98, false);
        }
    }

    /** Clicks the mode bar; true when an option was hit. No-op without GIFs. */
    private boolean clickModes(double mx, double my) {
        if (gifs == null) return false;
        // Must match the geometry in renderModes so clicks land on the drawn options.
        int half = (WIDTH - PAD * 2) / 2;
        for (int i = 0; i < 2; i++) {
            int tx = x + PAD + i * half;
            if (Ui.inside(mx, my, tx, top + PAD, tx + half - 2, top + PAD + TAB)) {
                gifMode = i == 1;
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ content

    private List<ClientState.ClientEmoji> current() {
        List<ClientState.ClientEmoji> out = new ArrayList<>();
        // Returns a fresh list on each call; Recent and Favorites resolve stored names and skip
        // names with no known emoji.
        switch (tab) {
            case "recent" -> ClientPrefs.get().recentEmojis.forEach(n -> add(out, n));
            case "favorites" -> ClientPrefs.get().favoriteEmojis.forEach(n -> add(out, n));
            default -> ClientState.emojis().stream()
                    .filter(e -> e.category().equals(tab))
                    .forEach(out::add);
        }
        return out;
    }

    private static void add(List<ClientState.ClientEmoji> out, String name) {
        ClientState.ClientEmoji e = ClientState.emoji(name);
        if (e != null) out.add(e);
    }

    private int maxScroll(int count) {
        // Rounds up to full rows: 75 emojis give 8 rows and a max scroll of 2; 25 emojis give 3
        // rows and 0.
        int rows = (count + COLS - 1) / COLS;
        return Math.max(0, rows - ROWS);
    }

    // ------------------------------------------------------------------- render

    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        Ui.roundBordered(g, x, top, x + WIDTH, top + HEIGHT, 5, 0xF0181A20, 0xFF2A2D36);
        renderModes(g, font, mouseX, mouseY);
        if (gifMode && gifs != null) {
            // The GIF panel gets the 190x130 area below the mode row, and the emoji content is
            // skipped.
            gifs.render(g, font, x + PAD, y + 2, WIDTH - PAD * 2, 130,
                    mouseX, mouseY);
            return;
        }

        int tx = x + PAD;
        Tab hoveredTab = null;
        // visibleTabs also clamps tabOffset, so a tab-row scroll takes effect here.
        for (Tab t : visibleTabs()) {
            boolean sel = t.id().equals(tab);
            boolean hover = Ui.inside(mouseX, mouseY, tx, y + PAD, tx + TAB, y + PAD + TAB);
            if (sel) {
                Ui.round(g, tx, y + PAD, tx + TAB, y + PAD + TAB, 3, 0x337AA2FF);
            } else if (hover) {
                Ui.round(g, tx, y + PAD, tx + TAB, y + PAD + TAB, 3, 0x22FFFFFF);
            }
            if (hover) hoveredTab = t;
            ClientState.ClientEmoji icon = ClientState.emoji(t.icon());
            if (icon != null) {
                EmojiTextures.draw(g, icon, tx + 1, y + PAD + 1, 10);
            } else {
                g.text(font, t.icon(), tx + (TAB - font.width(t.icon())) / 2 + 1,
                        y + PAD + 2, sel ? 0xFFFFD54A : 0xFF8A8F98, false);
            }
            // Tabs are 12 px wide with a 1 px gap; mouseClicked walks the same spacing.
            tx += TAB + 1;
        }

        g.fill(x + PAD, y + PAD + TAB + 2, x + WIDTH - PAD, y + PAD + TAB + 3, 0xFF2A2D36);

        List<ClientState.ClientEmoji> list = current();
        // Clamps every frame because the list can shrink between frames, for example after
        // unfavoriting in the Favorites tab.
        this.scroll = Mth.clamp(scroll, 0, maxScroll(list.size()));
        int gx = x + PAD;
        int gy = y + PAD + TAB + 4;
        ClientState.ClientEmoji hovered = null;
        // Draws only the six visible rows: with scroll=2 that is indices 20 through 79.
        for (int i = scroll * COLS; i < list.size() && i < (scroll + ROWS) * COLS; i++) {
            int col = i % COLS;
            int row = i / COLS - scroll;
            int cx = gx + col * CELL;
            int cy = gy + row * CELL;
            ClientState.ClientEmoji e = list.get(i);
            if (Ui.inside(mouseX, mouseY, cx, cy, cx + CELL, cy + CELL)) {
                Ui.round(g, cx, cy, cx + CELL, cy + CELL, 3, 0x22FFFFFF);
                hovered = e;
            }
            EmojiTextures.draw(g, e, cx + 1, cy + 1, 17);
            // A small gold dot marks favorites, except in the Favorites tab where every cell is
            // one.
            if (ClientPrefs.get().favoriteEmojis.contains(e.name())
                    && !tab.equals("favorites")) {
                g.fill(cx + CELL - 3, cy + 1, cx + CELL - 1, cy + 3, 0xFFFFD54A);
            }
        }

        if (list.isEmpty()) {
            Component empty = Lang.tr(tab.equals("favorites")
                    ? "picker.no_favorites" : "picker.no_recent");
            g.centeredText(font, empty, x + WIDTH / 2, gy + ROWS * CELL / 2 - 4, 0xFF8A8F98);
        }

        // Thin scrollbar when there's more than one screenful.
        int max = maxScroll(list.size());
        if (max > 0) {
            int trackH = ROWS * CELL;
            // The bar is sized by the visible share: with max=2 it is 114*6/8=85 px tall and moves
            // over the remaining 29 px as scroll goes 0..2.
            int barH = Math.max(6, trackH * ROWS / (ROWS + max));
            int barY = gy + (trackH - barH) * scroll / max;
            Ui.round(g, x + WIDTH - 3, barY, x + WIDTH - 1, barY + barH, 1, 0x66FFFFFF);
        }

        // Hover info line.
        int fy = top + HEIGHT - PAD - 9;
        if (hovered != null) {
            g.text(font, hovered.code(), x + PAD, fy, 0xFFE6E8EE, false);
            Component hint = Lang.tr("picker.fav_hint");
            int hw = font.width(hint);
            // The right-click hint is drawn only if the code, the hint and 8 px of spacing fit in
            // the 190 px row.
            if (font.width(hovered.code()) + hw + PAD * 2 < WIDTH - PAD * 2) {
                g.text(font, hint, x + WIDTH - PAD - hw, fy, 0xFF8A8F98, false);
            }
        } else {
            // With no emoji hovered, the line names the hovered tab, or else the current one.
            Tab t = hoveredTab != null ? hoveredTab
                    : tabs.stream().filter(tt -> tt.id().equals(tab)).findFirst().orElse(null);
            if (t != null) {
                g.text(font, t.key().isEmpty()
                                ? Component.literal(t.id()) : Lang.tr(t.key()),
                        x + PAD, fy, 0xFF8A8F98, false);
            }
        }
    }

    // ------------------------------------------------------------------- input

    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks outside return false so the host screen can handle them.
        if (!contains(mx, my)) return false;
        // The mode bar is checked first so a click can leave GIF mode.
        if (clickModes(mx, my)) return true;
        if (gifMode && gifs != null) {
            gifs.mouseClicked(mx, my, button);
            // Any click inside the popup in GIF mode is consumed, whatever the panel does with it.
            return true;
        }
        int tx = x + PAD;
        for (Tab t : visibleTabs()) {
            if (Ui.inside(mx, my, tx, y + PAD, tx + TAB, y + PAD + TAB)) {
                this.tab = t.id();
                // A new tab starts at its first row.
                this.scroll = 0;
                return true;
            }
            tx += TAB + 1;
        }
        ClientState.ClientEmoji e = at(mx, my);
        if (e != null) {
            // SDL button 3 is the right button; any other button picks the emoji.
            if (button == 3) {
                ClientPrefs.toggleFavorite(e.name());
            } else {
                // The use is recorded before the callback runs.
                ClientPrefs.useEmoji(e.name());
                onPick.accept(e);
            }
        }
        // Even clicks on empty space or separators return true so they do not reach widgets behind
        // the popup.
        return true; // consume clicks inside the popup
    }

    @Nullable
    private ClientState.ClientEmoji at(double mx, double my) {
        List<ClientState.ClientEmoji> list = current();
        int gx = x + PAD;
        int gy = y + PAD + TAB + 4;
        // Tests the full 10x6 grid box; cells past the end of the list are rejected by the index
        // check below.
        if (!Ui.inside(mx, my, gx, gy, gx + COLS * CELL, gy + ROWS * CELL)) return null;
        int col = (int) ((mx - gx) / CELL);
        int row = (int) ((my - gy) / CELL);
        // Example: 40 px right and 20 px down of the grid origin give col 2 and row 1; with scroll
        // 1 the index is 2*10+2=22.
        int i = (row + scroll) * COLS + col;
        return (i >= 0 && i < list.size()) ? list.get(i) : null;
    }

    /** Tabs that fit in one row; horizontal scroll brings in the rest. */
    private List<Tab> visibleTabs() {
        // Each tab takes 13 px and the last needs no gap, so (190+1)/13 gives 14 tabs per row.
        int capacity = Math.max(1, (WIDTH - PAD * 2 + 1) / (TAB + 1));
        // Keeps the last visible range full, which also undoes any overshoot left by
        // mouseScrolled.
        tabOffset = Mth.clamp(tabOffset, 0, Math.max(0, tabs.size() - capacity));
        return tabs.subList(tabOffset, Math.min(tabs.size(), tabOffset + capacity));
    }

    /** False when the position is outside the popup (so the screen handles its own input). */
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!contains(mx, my)) return false;
        // The tab row scrolls the visible tab range; the grid scrolls rows.
        if (!gifMode && my < y + PAD + TAB + 4) {
            // Scrolling up moves the tab range left; the offset may overshoot here and is clamped
            // by the next visibleTabs call.
            tabOffset += amount > 0 ? -1 : 1;
            return true;
        }
        if (gifMode && gifs != null) return gifs.mouseScrolled(amount);
        // Moves one row per event whatever the magnitude of amount, clamped to the current tab's
        // range.
        scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, maxScroll(current().size()));
        return true;
    }

    @Nullable
    public GifPanel gifsForTest() {
        return gifs;
    }
}
