/*
 * Drives a chat GIF picker with a search bar, a row of source and category chips, and a scrollable
 * grid of GIFs. Typed text is debounced in render into requestNow. That call asks the server
 * through a GifSearch payload, runs an async KLIPY search, or stays offline for favorites. Server
 * replies come in through the static accept and land in static lists shared by every panel. Each
 * panel shows "loading" until the reply's query matches its own requested value. render must run
 * before clicks are handled, because it stores the layout that mouseClicked and at read back.
 */
package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientNetwork;
import com.chaos.chatplus.client.ClientPrefs;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.EmojiTextures;
import com.chaos.chatplus.client.GifCache;
import com.chaos.chatplus.client.KlipyClient;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.net.ChatPayloads;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** Buscador de GIFs: lista del servidor y, con llave de KLIPY, búsqueda en su biblioteca. */
public final class GifPanel {
    /**
     * The grid has four columns of 30-pixel-tall cells with 3-pixel gaps; the cell width comes
     * from the panel width at render time.
     */
    private static final int COLS = 4, CELL_H = 30, GAP = 3;
    private static final long DEBOUNCE_MS = 450, KLIPY_DEBOUNCE_MS = 900;
    /**
     * HEADER is the search bar (11 + 2) plus the chip row (11) plus spacing (6), 30 pixels in all,
     * and the grid starts that far below y.
     */
    private static final int HEADER = 11 + 2 + 11 + 6, CHIP = 11, FAV_COLOR = 0xFFFFD54F;

    /** Emoji de cada categoría conocida; las demás usan estrellas. */
    private static final Map<String, String> ICONS = Map.of("texto", "chat", "efectos",
            "brillos", "troll", "diablo", "emojis", "sonrisa", "animados", "creeper", "servidor",
            "corona", "anime", "gato_feliz");

    /**
     * query is the value the chip assigns to the chip field when clicked, icon is an emoji name
     * for EmojiTextures, and label is shown in the footer on hover.
     */
    private record Chip(String query, String icon, String label) {}

    /**
     * Replaced only when a server reply carries a categories array, so chips keep their last known
     * categories across empty replies and reset().
     */
    private static List<String> categories = List.of();

    private static List<Chip> chips() {
        var out = new ArrayList<Chip>();
        out.add(new Chip(CUSTOM, "arcoiris", Lang.tr("gif.custom").getString()));
        out.add(new Chip(FAVORITES, "estrella", Lang.tr("gif.favorites").getString()));
        out.add(new Chip("", "fuego", Lang.tr("gif.all").getString()));
        for (var c : categories) {
            var label = c.isEmpty() ? c : Character.toUpperCase(c.charAt(0)) + c.substring(1);
            out.add(new Chip(GIF_CATEGORY + c, ICONS.getOrDefault(c, "estrellas"), label));
        }
        return out;
    }

    private final Runnable onSent;
    private final Supplier<String> target;
    private String query = "", chip = "";
    private String requested;       // efectivo (query+chip) de la última búsqueda enviada
    /**
     * The time of the last keystroke or backspace; render waits the debounce interval after it
     * before sending the new search.
     */
    private long editedAt;
    /**
     * x, y, w, h and visibleRows are written by render and reused by at and mouseClicked for
     * hit-testing, so those see the layout of the last frame drawn.
     */
    private int scroll, x, y, w, h, visibleRows;

    public GifPanel(Runnable onSent, Supplier<String> target) {
        this.onSent = onSent; this.target = target;
        requestNow();
    }

    // ---- estado global de la última respuesta ----
    private static String resultQuery = "";
    /**
     * These statics are shared by every GifPanel: one panel's requestNow clears received for all,
     * and a reply or KLIPY callback overwrites what each of them shows.
     */
    private static List<GifInfo> local = List.of(), results = List.of();
    private static boolean received;
    private static String limited = "";

    /**
     * Decodes a gzipped JSON reply from the server. A missing "limited" resets the limit note to
     * empty. On any parse or gunzip failure only the two lists are emptied, while received and
     * resultQuery keep their previous values.
     */
    public static void accept(byte[] data) {
        try {
            var o = JsonParser.parseString(
                    ChatPayloads.gunzip(data)).getAsJsonObject();
            resultQuery = o.get("query").getAsString();
            if (o.has("categories")) {
                var cats = new ArrayList<String>();
                o.getAsJsonArray("categories").forEach(c -> cats.add(c.getAsString()));
                categories = List.copyOf(cats);
            }
            local = list(o, "local");
            results = list(o, "results");
            limited = o.has("limited") ? o.get("limited").getAsString() : "";
            received = true;
        } catch (Exception e) {
            local = List.of(); results = List.of();
        }
    }

    /**
     * A missing key yields an empty list rather than an error, so a reply may omit "local" or
     * "results".
     */
    private static List<GifInfo> list(JsonObject o, String key) {
        var out = new ArrayList<GifInfo>();
        if (o.has(key)) for (var el : o.getAsJsonArray(key)) out.add(GifInfo.fromJson(el.getAsJsonObject()));
        return out;
    }

    /* Prefijos de los chips: categoría, KLIPY y favoritos (guardados en ClientPrefs,
       sin red, buscables por su nombre). */
    private static final String GIF_CATEGORY = "@cat:";
    private static final String CUSTOM = "@klipy:", FAVORITES = "@fav";
    private boolean customMode() { return chip.equals(CUSTOM); }
    private boolean favoritesMode() { return chip.equals(FAVORITES); }
    /**
     * The KLIPY source counts as available whenever ClientState holds a non-empty key.
     */
    private static boolean klipy() { return !ClientState.klipyKey().isEmpty(); }

    private String effective() {
        if (customMode()) return CUSTOM + query;     // el query viaja pegado al chip: debounce
        if (favoritesMode()) return FAVORITES;       // los favoritos se filtran en vivo mientras escribes
        return query.isEmpty() ? chip : query;       // sin texto manda el chip
    }

    /**
     * Favorites are read locally from ClientPrefs, and KLIPY without a key has nothing to query,
     * so neither sends anything to the server.
     */
    private boolean offline() { return favoritesMode() || customMode() && !klipy(); }

    private void requestNow() {
        requested = effective();
        received = false; scroll = 0;
        if (customMode()) {
            if (klipy()) {
                // The callback may arrive after the user has moved on; comparing against requested
                // drops stale results instead of overwriting the current search.
                String asked = requested;    // el fetch es async: solo aplica si seguís en esta búsqueda
                KlipyClient.search(query, r -> {
                    if (asked.equals(requested)) {
                        local = List.of(); results = r.gifs();
                        limited = r.limited() ? "player" : "";
                        resultQuery = asked; received = true;
                    }
                });
            }
            return;
        }
        if (!offline() && ClientNetwork.canSend(ChatPayloads.GifSearch.TYPE))
            ClientNetwork.send(new ChatPayloads.GifSearch(requested));
    }

    /** Tecla del panel; true = la consumió. */
    public boolean charTyped(char c) {
        // Caps the query at 48 characters and ignores control characters and DEL. Returning true
        // for every character keeps typed keys from reaching whatever is behind the panel.
        if (query.length() < 48 && c >= 32 && c != 127) { query += c; edited(); }
        return true;
    }

    public boolean keyPressed(int key) {
        if (key == 42 /*BACKSPACE*/ && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1); edited(); return true;
        }
        if (key == 40 /*ENTER*/ || key == 88 /*KP_ENTER*/) { requestNow(); return true; }
        // Every other key, arrows included, is consumed while the panel is open.
        return key != 41; // ESC no se consume
    }

    /**
     * Only records the time; the actual search happens in a later render once the debounce has
     * elapsed.
     */
    private void edited() { editedAt = Util.getMillis(); scroll = 0; }

    /** Lo que se está mostrando ahora: favoritos filtrados o los resultados cacheados.
     *  En KLIPY sin llave la lista queda vacía (el panel muestra el aviso). */
    private List<GifInfo> items() {
        // Favorites are filtered by a case-insensitive substring match on the name. For example,
        // "Cat" matches "Happy cat", and an empty filter keeps them all.
        if (favoritesMode()) {
            String q = query.strip().toLowerCase(Locale.ROOT);
            var out = new ArrayList<GifInfo>();
            // Los de KLIPY no se guardan: los heredados se ignoran
            for (var g : ClientPrefs.get().favoriteGifs) if (!g.id().startsWith("klipy:")
                    && (q.isEmpty() || g.name().toLowerCase(Locale.ROOT).contains(q)))
                out.add(g);
            return out;
        }
        if (customMode() && !klipy()) return List.of();
        // Server results put the "local" list before "results", and a KLIPY search leaves local
        // empty, so the grid order follows that concatenation.
        var out = new ArrayList<>(local);
        out.addAll(results);
        return out;
    }

    private boolean selected(Chip c) {
        if (!c.query().equals(chip)) return false;
        // En las pestañas fijas, el chip queda encendido al tipear; en una categoría,
        // tipear sale a "todos" (el chip no refleja la búsqueda, sino la sección).
        return query.isEmpty() || customMode() || favoritesMode();
    }

    public void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                       int mouseX, int mouseY) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        long debounce = customMode() ? KLIPY_DEBOUNCE_MS : DEBOUNCE_MS;
        // KLIPY waits 900 ms instead of 450 and also needs an empty query or at least two
        // non-blank characters. So "a" never fires on its own, while "ab" fires once 900 ms pass
        // without typing.
        if (!effective().equals(requested) && Util.getMillis() - editedAt > debounce
                && (!customMode() || query.isEmpty() || query.strip().length() >= 2))
            requestNow();

        /* barra de búsqueda + chips de categoría (los bordes reflejan la fuente: violeta = KLIPY) */
        Ui.roundBordered(g, x, y, x + w, y + 13, 3, 0xFF15171C, customMode() ? 0xFF5A4A8E : 0xFF3A3E48);
        // The caret toggles every 500 ms, using the parity of the elapsed half-seconds.
        boolean caret = Util.getMillis() / 500 % 2 == 0;
        if (query.isEmpty()) g.text(font, Lang.tr(customMode() ? "gif.search_klipy" : "gif.search"), x + 4, y + 3, 0xFF6C717B, false);
        else {
            String shown = font.plainSubstrByWidth(query, w - 10, true);
            g.text(font, shown + (caret ? "_" : ""), x + 4, y + 3, 0xFFE6E8EE, false);
        }
        String hoveredLabel = null;
        var chipList = chips();
        for (int i = 0; i < chipList.size(); i++) {
            var c = chipList.get(i);
            // Chips sit 12 pixels apart (11 wide plus a 1-pixel gap), and any that would overflow
            // the panel width are neither drawn nor clickable.
            int cx = x + i * 12;
            if (cx + CHIP > x + w) break;
            boolean hover = Ui.inside(mouseX, mouseY, cx, y + 16, cx + CHIP, y + 16 + CHIP);
            if (selected(c)) Ui.round(g, cx, y + 16, cx + CHIP, y + 16 + CHIP, 3, 0x337AA2FF);
            else if (hover) Ui.round(g, cx, y + 16, cx + CHIP, y + 16 + CHIP, 3, 0x22FFFFFF);
            EmojiTextures.draw(g, c.icon(), true, cx + 1, y + 17, CHIP - 2);
            if (hover) hoveredLabel = c.label();
            // Después del chip de favoritos va un separador entre las pestañas fijas y las categorías.
            if (i == 1) g.fill(cx + CHIP + 1, y + 18, cx + CHIP + 2, y + 16 + CHIP - 2, 0xFF3A3E48);
        }

        /* grilla de GIFs */
        int gy = y + HEADER, gh = h - HEADER;
        var list = items();
        // The row count is rounded up: 9 GIFs give (9 + 3) / 4 = 3 rows.
        int rows = (list.size() + COLS - 1) / COLS;
        // With h = 130 the grid height is 100, so 100 / 33 gives 3 visible rows. At least one row
        // is kept so very short panels still show something.
        visibleRows = Math.max(1, gh / (CELL_H + GAP));
        // The clamp here also bounds mouseScrolled, which only stops at zero; scrolling past the
        // end is pulled back on the next frame. Nine GIFs in three visible rows give a maximum
        // scroll of 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows - visibleRows));
        // For example, w = 120 gives (120 - 9) / 4 = 27 pixels per cell, with the remainder left
        // unused at the right.
        int cellW = (w - (COLS - 1) * GAP) / COLS;
        GifInfo hovered = null;
        g.enableScissor(x, gy, x + w, gy + gh);
        // Only the rows that fit whole are drawn; the scissor clips the single row of a panel
        // shorter than one.
        for (int i = scroll * COLS; i < list.size() && i < (scroll + visibleRows) * COLS; i++) {
            var gif = list.get(i);
            int col = i % COLS, row = i / COLS - scroll;
            int cx = x + col * (cellW + GAP), cy = gy + row * (CELL_H + GAP);
            boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cx + cellW, cy + CELL_H);
            Ui.round(g, cx, cy, cx + cellW, cy + CELL_H, 3, hover ? 0x33FFFFFF : 0x18FFFFFF);
            GifCache.draw(g, gif, cx + 2, cy + 2, cellW - 4, CELL_H - 4, true);
            // The star is drawn on a new stratum so it sits on top of the GIF frame drawn just
            // before.
            if (ClientPrefs.isFavoriteGif(gif.id())) {
                g.pose().pushMatrix();
                g.nextStratum();
                g.pose().translate(0, 0);
                g.text(font, "★", cx + cellW - 8, cy + 1, FAV_COLOR, true);
                g.pose().popMatrix();
            }
            if (hover) hovered = gif;
        }
        g.disableScissor();

        // KLIPY without a key shows a title and up to four wrapped hint lines instead of any
        // status note.
        if (customMode() && !klipy()) {
            int cy = gy + gh / 2 - 12;
            g.centeredText(font, Lang.tr("gif.klipy_off"), x + w / 2, cy, 0xFFE6E8EE);
            var hint = font.split(Lang.tr("gif.klipy_hint"), w - 8);
            for (int i = 0; i < hint.size() && i < 4; i++)
                g.centeredText(font, hint.get(i), x + w / 2, cy + 13 + i * 10, 0xFF8A8F98);
        } else {
            String note = null;
            if (favoritesMode()) {
                if (list.isEmpty()) note = Lang.tr(query.isEmpty() ? "gif.fav_empty" : "gif.none").getString();
            } else if (received && resultQuery.equals(requested)) {
                if (customMode() && !limited.isEmpty() && list.isEmpty()) note = Lang.tr("gif.limit_" + limited).getString();
                else if (list.isEmpty()) note = Lang.tr("gif.none").getString();
            } else note = Lang.tr("gif.loading").getString();
            if (note != null) {
                var lines = font.split(Component.literal(note), w - 8);
                for (int i = 0; i < lines.size(); i++)
                    g.centeredText(font, lines.get(i), x + w / 2, gy + gh / 2 - 4 - (lines.size() - 1) * 5 + i * 10, 0xFF8A8F98);
            }
        }

        /* pie: nombre del GIF bajo el cursor con su acción, o el estado de las APIs */
        int fy = y + h + 2;
        if (hovered != null) {
            // La pista no recorta el nombre; los de KLIPY no se guardan y no la llevan.
            boolean fromKlipy = hovered.id().startsWith("klipy:");
            String hint = fromKlipy ? "" : " · " + Lang.tr("gif.fav_hint").getString();
            // The name keeps at least 20 pixels even when the hint is wider than the panel; in
            // that case the width check below drops the hint instead of cutting the name further.
            String name = font.plainSubstrByWidth(hovered.name(),
                    Math.max(20, w - font.width(hint)), false);
            g.text(font, name, x, fy, 0xFFE6E8EE, false);
            if (font.width(name + hint) <= w) g.text(font, hint, x + font.width(name), fy, 0xFF8A8F98, false);
        } else if (hoveredLabel != null) {
            g.text(font, hoveredLabel, x, fy, 0xFFE6E8EE, false);
        } else if (GifCache.pausedSeconds() > 0) {
            // Seconds are rounded up to whole minutes, so 61 seconds shows 2 and 1 second shows 1.
            String wait = Lang.tr("gif.busy", (GifCache.pausedSeconds() + 59) / 60).getString();
            g.text(font, font.plainSubstrByWidth(wait, w, false), x, fy, 0xFFFFB74D, false);
        } else if (customMode() && !limited.isEmpty() && received) {
            String warn = Lang.tr("gif.limit_" + limited).getString();
            g.text(font, font.plainSubstrByWidth(warn, w, false), x, fy, 0xFFFFB74D, false);
        } else if (customMode()) {
            if (klipy()) g.text(font, Lang.tr("gif.powered_klipy"), x, fy, 0xFFB9A6FF, false);
        } else {
            g.text(font, font.plainSubstrByWidth(Lang.tr("gif.server_only").getString(), w, false),
                    x, fy, 0xFF8A8F98, false);
        }
    }

    /**
     * Repeats render's cell geometry and visible-row range, so a click only hits a cell drawn in
     * the last frame.
     */
    private @Nullable GifInfo at(double mx, double my) {
        int gy = y + HEADER;
        int cellW = (w - (COLS - 1) * GAP) / COLS;
        var list = items();
        // Only the rows render drew.
        for (int i = scroll * COLS; i < list.size() && i < (scroll + visibleRows) * COLS; i++) {
            int col = i % COLS, row = i / COLS - scroll;
            int cx = x + col * (cellW + GAP), cy = gy + row * (CELL_H + GAP);
            if (Ui.inside(mx, my, cx, cy, cx + cellW, cy + CELL_H)) return list.get(i);
        }
        return null;
    }

    /** Click en el panel; true = lo consumió. */
    public boolean mouseClicked(double mx, double my, int button) {
        // Chips are checked before the grid, using the same 12-pixel layout and overflow cut as
        // render. Selecting a chip clears the typed text and searches at once, without any
        // debounce.
        var chipList = chips();
        for (int i = 0; i < chipList.size(); i++) {
            int cx = x + i * 12;
            if (cx + CHIP > x + w) break;
            if (Ui.inside(mx, my, cx, y + 16, cx + CHIP, y + 16 + CHIP)) {
                chip = chipList.get(i).query(); query = "";
                requestNow();
                return true;
            }
        }
        var gif = at(mx, my);
        // A KLIPY GIF is still consumed on button 3, but nothing is toggled.
        if (gif != null && button == 3) {
            // Botón derecho = favorito (los de KLIPY no se guardan)
            if (!gif.id().startsWith("klipy:")) ClientPrefs.toggleFavoriteGif(gif);
            return true;
        }
        if (gif != null && button == 1 && ClientNetwork.canSend(ChatPayloads.SendGif.TYPE)) {
            // Only KLIPY GIFs carry their encoded info, since the server presumably has no entry
            // for them; server GIFs are sent by id alone.
            String info = gif.id().startsWith("klipy:") ? gif.encode() : "";
            ClientNetwork.send(new ChatPayloads.SendGif(gif.id(), info, target.get()));
            onSent.run();
            return true;
        }
        // Any click inside the panel bounds is consumed, even on empty space, and clicks outside
        // it pass through.
        return Ui.inside(mx, my, x, y, x + w, y + h);
    }

    public boolean mouseScrolled(double amount) {
        // Each wheel event moves one row regardless of magnitude, and a positive amount scrolls
        // up.
        scroll = Math.max(0, scroll - (int) Math.signum(amount));
        return true;
    }

    /** Gancho de pruebas: elige la fuente y (opcional) manda el primer resultado. */
    public void tabForTest(String which) {
        // "fav" first makes the first item of the current view a favorite. It then falls through
        // and switches to the favorites chip below.
        if (which.equals("fav")) {
            var list = items();
            if (!list.isEmpty() && !ClientPrefs.isFavoriteGif(list.get(0).id()))
                ClientPrefs.toggleFavoriteGif(list.get(0));
        }
        if (which.equals("send")) {
            var list = items();
            if (!list.isEmpty()) {
                var gif = list.get(0);
                String info = gif.id().startsWith("klipy:") ? gif.encode() : "";
                ClientNetwork.send(new ChatPayloads.SendGif(gif.id(), info, target.get()));
                onSent.run();
            }
            return;
        }
        query = ""; // se parte del chip pedido, no de lo último tipeado
        if (which.startsWith("custom")) {
            chip = CUSTOM;
            // "custom:xyz" searches "xyz" on KLIPY; a bare "custom" opens that tab empty.
            query = which.startsWith("custom:") ? which.substring(7) : "";
        } else {
            // "cat:anime" selects the "@cat:anime" chip. Any other value, unless it is "fav",
            // selects the "all" chip.
            chip = which.startsWith("cat:") ? GIF_CATEGORY + which.substring(4)
                    : which.equals("fav") ? FAVORITES : "";
        }
        requestNow();
    }

    /**
     * Clears the shared results but keeps categories and the limit note. Every panel shows
     * "loading" until the next reply.
     */
    public static void reset() { local = List.of(); results = List.of(); received = false; resultQuery = ""; }
}
