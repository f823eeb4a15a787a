/*
 * Drives the custom chat bar drawn over a ChatScreen. It places the screen's EditBox after a
 * prefix, DM chip or command slash, draws the rounded bar with its button strip, and routes keys,
 * characters, clicks and scrolls to the popups before the buttons. The button set is rebuilt from
 * ClientState flags whenever their combined bit key changes, which layout checks on every call.
 * renderBar calls layout each frame, and the click hit tests reuse the barTop, barBottom and
 * buttonsX values it stores. Each frame renderOverlays draws the DM picker if it is open, else the
 * emoji picker, else the suggestions.
 */
package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.EmojiInput;
import com.chaos.chatplus.client.ShotCapture;
import com.chaos.chatplus.client.screen.ItemPickerScreen;
import com.chaos.chatplus.gif.GifServer;
import com.chaos.chatplus.mixin.client.EditBoxAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** The chat bar itself: prefix or chip, input, and the button strip. */
public final class ChatBar {

    /**
     * ICON is the icon size drawn inside each BOX-sized button, and GAP is the spacing between
     * buttons. MAX_LENGTH caps the text as it is sent, after emoji glyphs expand back to codes.
     */
    private static final int ICON = 12, BOX = 14, GAP = 3, MAX_LENGTH = 256;
    /**
     * How long the over-limit notice stays up after limitAt is set; the last 400 ms of that time
     * fade it out.
     */
    private static final long LIMIT_NOTICE_MS = 2500;

    private final ChatScreen screen;
    private final EditBox input;
    private final Suggest suggest;
    /**
     * Null while the emoji picker is closed. togglePicker builds a new picker on each open, so
     * nothing in it survives a close.
     */
    @Nullable private EmojiPicker picker;

    /**
     * icon is both the texture name under textures/gui and the identity that the click and
     * highlight code compare against.
     */
    private record Button(String icon, String tooltipKey, Runnable action) {}
    private final List<Button> buttons = new ArrayList<>();

    public ChatBar(ChatScreen screen, EditBox input) {
        this.screen = screen;
        this.input = input;
        this.suggest = new Suggest(input);
        // Buttons must exist before layout, because layout sizes the input from the strip's width.
        rebuildButtons();
        // The field's text passes through EmojiInput.format together with its offset.
        input.addFormatter((text, offset) -> EmojiInput.format(text, offset));
        layout();
    }

    /**
     * The strip runs emoji, item, shot, DM, then send. Each optional button appears only when its
     * ClientState flag allows it.
     */
    private void rebuildButtons() {
        buttons.clear();
        // The emoji button needs the server mod plus either custom emojis or GIF support.
        if (ClientState.serverMod() && (!ClientState.emojis().isEmpty() || ClientState.gifs()))
            buttons.add(new Button("btn_emoji", "bar.emojis", this::togglePicker));
        if (ClientState.items())
            buttons.add(new Button("btn_item", "bar.item",
                    () -> Minecraft.getInstance().gui.setScreen(new ItemPickerScreen(screen))));
        if (ClientState.shots())
            buttons.add(new Button("btn_shot", "bar.shot", ShotCapture::start));
        if (ClientState.serverMod())
            buttons.add(new Button("btn_dm", "dm.button", dmPicker::toggle));
        // Send is always there, even with no other features.
        buttons.add(new Button("btn_send", "bar.send", this::send));
        // Records the flags this set was built from so layout can spot a change. For example,
        // server mod plus items gives 1 | 2 = 3.
        features = featureKey();
    }

    /** What the button set was built from; the bar rebuilds when it changes. */
    private int features;

    /**
     * Packs the five flags that decide the button set into separate bits, so a change in any of
     * them yields a different key.
     */
    private static int featureKey() {
        return (ClientState.serverMod() ? 1 : 0) | (ClientState.items() ? 2 : 0)
                | (ClientState.shots() ? 4 : 0) | (ClientState.gifs() ? 8 : 0)
                | (!ClientState.emojis().isEmpty() ? 16 : 0);
    }

    public void layout() {
        if (features != featureKey()) {
            rebuildButtons();
            // The old picker belongs to the previous feature set, and its emoji button may no
            // longer exist.
            picker = null;
        }
        int h = screen.height;
        // A rounded bar 2px off the bottom edge, buttons directly inside it.
        barTop = h - 16;
        // The bar is 14 px tall, exactly BOX, so buttonY lands on barTop.
        barBottom = h - 2;
        var font = Minecraft.getInstance().font;
        // Right-aligns the strip. At width 320 with 5 buttons, 320 - 5 - 85 + 3 = 233, so the last
        // box spans 301 to 315, 5 px from the edge.
        buttonsX = screen.width - 5 - buttons.size() * (BOX + GAP) + GAP;
        int x = 7 + prefixWidth(font);
        // The input fills the space up to 6 px before the buttons, but it never drops below 20 px,
        // even if it then reaches under the strip.
        int width = Math.max(20, buttonsX - 6 - x);
        // Setters run only when a value differs, since layout runs on every frame.
        if (input.getX() != x) input.setX(x);
        if (input.getWidth() != width) input.setWidth(width);
        int y = h - 13;
        if (input.getY() != y) input.setY(y);
    }

    /** A leading `/` switches the bar to command mode. */
    private boolean commandMode() {
        return input.getValue().startsWith("/");
    }

    /** When a DM target is set, the bar shows a DM chip instead of the player name. */
    @Nullable
    private Component dmChip() {
        String t = ClientState.dmTarget();
        // There is no chip in command mode, so typing a leading slash hides the DM target without
        // clearing it.
        return t == null || commandMode() ? null
                : Component.literal("\u2709 " + t + "  \u2715").withColor(GifServer.PRIVATE_COLOR);
    }

    /** The real identity prefix: the server's format, or your own name. */
    @Nullable
    private Component prefix() {
        if (commandMode()) return null;
        // Falls back to the player's profile name when the server sent no prefix. With neither,
        // the result is null and the input starts at x = 7.
        Component p = ClientState.prefix();
        if (p == null && Minecraft.getInstance().player != null)
            p = Component.literal(Minecraft.getInstance().player.getGameProfile().name())
                    .withColor(0xC9CDD6);
        return p;
    }

    private int prefixWidth(Font font) {
        // Each width leaves room after the drawn badge. For example, the DM chip is drawn text + 8
        // wide from x = 5, and the input starts at 7 + text + 12, leaving a 6 px gap.
        if (commandMode()) return font.width("/") + 8;
        Component dm = dmChip();
        if (dm != null) return font.width(dm) + 12;
        Component p = prefix();
        return p == null ? 0 : font.width(p) + 5;
    }

    private int barTop, barBottom, buttonsX;

    private int buttonX(int index) {
        return buttonsX + index * (BOX + GAP);
    }

    private int buttonY() {
        // Centers the box in the bar; with a 14 px bar and a 14 px box, the offset is 0.
        return barTop + (barBottom - barTop - BOX) / 2;
    }

    public void renderBar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        layout();
        var font = Minecraft.getInstance().font;
        int bg = Minecraft.getInstance().options.getBackgroundColor(Integer.MIN_VALUE);
        // The bar's alpha follows the top byte of the options background color but never goes
        // below 153.
        Ui.round(g, 2, barTop, screen.width - 2, barBottom, 5,
                Ui.alpha(0x111318, Math.max(153, bg >>> 24)));

        int textY = input.getY() + 2;
        if (commandMode()) {
            int w = font.width("/") + 6;
            Ui.round(g, 5, barTop + 2, 5 + w, barBottom - 2, 3, 0x447AA2FF);
            g.text(font, "/", 8, textY, 0xFF7AA2FF, false);
        } else if (dmChip() != null) {
            Component dm = dmChip();
            int w = font.width(dm) + 8;
            Ui.round(g, 5, barTop + 2, 5 + w, barBottom - 2, 4, 0x55734A9E);
            g.text(font, dm, 9, textY, 0xFFFFFFFF, false);
        } else {
            Component p = prefix();
            if (p != null) g.text(font, p, 7, textY, 0xFFFFFFFF, true);
        }

        // The hint sits where typed text would start and names the DM target when one is set.
        if (input.getValue().isEmpty()) {
            Component hint = ClientState.dmTarget() != null && !commandMode()
                    ? Lang.tr("dm.placeholder", ClientState.dmTarget())
                    : Lang.tr("bar.placeholder");
            g.text(font, hint, input.getX(), textY, 0xFF6C717B, false);
        }

        Button hovered = null;
        int by = buttonY();
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            int x = buttonX(i);
            boolean hover = Ui.inside(mouseX, mouseY, x, by, x + BOX, by + BOX);
            // && binds tighter than ||. The emoji button lights while its picker is open; the DM
            // button lights while its picker is open or a target is pinned.
            boolean active = b.icon().equals("btn_emoji") && picker != null
                    || b.icon().equals("btn_dm") && (dmPicker.isOpen() || ClientState.dmTarget() != null);
            int border = hover || active ? 0xFFA8ADB8 : 0xFF4A4F5A;
            int fill = active ? 0x447AA2FF : hover ? 0x33FFFFFF : 0x22000000;
            Ui.roundBordered(g, x, by, x + BOX, by + BOX, 3, fill, border);
            Ui.smooth(icon(b.icon()));
            // The 32x32 textures are scaled down to ICON px at a 1 px inset, and idle icons draw
            // at reduced alpha.
            Ui.blit(g, icon(b.icon()), x + 1, by + 1, ICON, ICON, 0, 0, 32, 32, 32, 32,
                    hover || active ? 0xFFFFFFFF : 0xBFFFFFFF);
            if (hover) hovered = b;
        }
        if (hovered != null)
            g.setTooltipForNextFrame(font, Lang.tr(hovered.tooltipKey()), mouseX, mouseY);
    }

    private static Identifier icon(String name) {
        return ChaosChatPlus.id("textures/gui/" + name + ".png");
    }

    private long limitAt;

    /** Overlays (limit notice, DM picker, emoji picker or suggestions) draw in a new
     * stratum above the bar. */
    public void renderOverlays(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        var font = Minecraft.getInstance().font;
        g.pose().pushMatrix();
        // The new stratum puts these popups above everything drawn earlier this frame.
        g.nextStratum();
        g.pose().translate(0, 0);
        long since = Util.getMillis() - limitAt;
        if (since < LIMIT_NOTICE_MS) {
            // Alpha stays full until the last 400 ms, then falls linearly. At since = 2300, a =
            // 200 / 400 = 0.5.
            float a = since > LIMIT_NOTICE_MS - 400 ? (LIMIT_NOTICE_MS - since) / 400f : 1f;
            Component t = Lang.tr("bar.limit", MAX_LENGTH);
            int w = font.width(t) + 12, x = 4, y = barTop - 16;
            Ui.round(g, x, y, x + w, y + 13, 4, Ui.alpha(0x3A1E22, (int) (230 * a)));
            g.text(font, t, x + 6, y + 3, Ui.alpha(0xFF8A8A, Math.max(4, (int) (255 * a))), false);
        }
        if (dmPicker.isOpen())
            dmPicker.render(g, font, mouseX, mouseY, screen.width, barTop);
        else if (picker != null) {
            // The emoji picker is re-anchored every frame to the right edge, just above the bar,
            // so it follows resizes.
            picker.place(screen.width - 4, barTop - 3);
            picker.render(g, font, mouseX, mouseY);
        } else
            suggest.render(g, font, barTop, mouseX, mouseY);
        g.pose().popMatrix();
    }

    private boolean converting;

    public void onEdited() {
        // Guards against re-entry while the field is rewritten below, so a nested call does not
        // convert a second time.
        if (converting) return;
        // toGlyphs returns null when nothing needs converting; otherwise it gives the new text and
        // cursor.
        var c = EmojiInput.toGlyphs(input.getValue(), input.getCursorPosition());
        if (c != null) {
            converting = true;
            input.setValue(c.text());
            input.setCursorPosition(c.cursor());
            // Putting the highlight at the cursor collapses any selection.
            input.setHighlightPos(c.cursor());
            converting = false;
        }
        // The field's cap counts glyphs but the sent text expands them back to codes,
        // so the cap shrinks by the difference.
        String value = input.getValue();
        int sent = EmojiInput.toCodes(value).length();
        // Math.max keeps the cap at or above the current length, so existing text is not cut. For
        // example, 10 chars that send as 16 give a cap of max(10, 256 - 6) = 250.
        input.setMaxLength(Math.max(value.length(), MAX_LENGTH - (sent - value.length())));
        if (sent >= MAX_LENGTH) limitAt = Util.getMillis();
        // Suggestions refresh after every edit, from the final converted text.
        suggest.update();
    }

    public boolean keyPressed(int key) {
        // While open, the DM picker consumes every key, so it goes first. A false result leaves
        // the key to the screen.
        if (dmPicker.keyPressed(key)) return true;
        // Key 41 closes an open emoji picker instead of passing to the picker or the screen.
        if (picker != null && key == 41) {
            picker = null;
            return true;
        }
        if (picker != null && picker.keyPressed(key)) return true;
        // Suggestions get keys only while the emoji picker is closed, which matches when they are
        // drawn.
        if (picker == null && suggest.keyPressed(key)) return true;
        return false;
    }

    public boolean charTypedPicker(char c) {
        // While the DM picker is open, all typed characters go to its search rather than the
        // input.
        if (dmPicker.charTyped(c)) return true;
        return picker != null && picker.charTyped(c);
    }

    public void charTyped() {
        // Runs after a character lands. It restarts the notice if the sent form reaches MAX_LENGTH
        // or the field sits at its own cap, read through the accessor.
        if (EmojiInput.toCodes(input.getValue()).length() >= MAX_LENGTH
                || input.getValue().length() >= ((EditBoxAccessor) input).chaoschatplus$maxLength())
            limitAt = Util.getMillis();
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks are checked top to bottom as drawn: the DM picker, the chip, the emoji picker or
        // suggestions, then the buttons.
        if (dmPicker.isOpen() && dmPicker.click(mx, my)) return true;
        // The chip is a button too: one click unpins.
        Component chip = dmChip();
        if (chip != null) {
            int w = Minecraft.getInstance().font.width(chip) + 8;
            // This hit area matches the chip that renderBar draws.
            if (Ui.inside(mx, my, 5, barTop + 2, 5 + w, barBottom - 2)) {
                ClientState.setDmTarget(null);
                return true;
            }
        }
        if (picker != null && picker.mouseClicked(mx, my, button)) return true;
        // Suggest rows sit above the bar too, so they're ours before vanilla sees it.
        if (picker == null && suggest.mouseClicked(mx, my)) return true;
        int by = buttonY();
        for (int i = 0; i < buttons.size(); i++) {
            int x = buttonX(i);
            if (Ui.inside(mx, my, x, by, x + BOX, by + BOX)) {
                Button b = buttons.get(i);
                // Any other button closes the emoji picker, and any button but DM closes the DM
                // picker. The DM button closes the emoji picker, so at most one popup stays open
                // before the action runs, and the emoji button's toggle then flips its picker.
                if (!b.icon().equals("btn_emoji")) picker = null;
                if (!b.icon().equals("btn_dm")) dmPicker.close(); else picker = null;
                b.action().run();
                return true;
            }
        }
        if (picker != null) {
            // A click that misses both the picker and the buttons dismisses; if it
            // lands on chat we don't swallow it (vanilla handles it too).
            picker = null;
        }
        // Every click that gets this far closes the DM picker and returns false, so the screen
        // still handles it.
        dmPicker.close();
        return false;
    }

    /** Whether an open popup covers this point. */
    public boolean blocksMouse(double mx, double my) {
        // While the DM picker is open, only its own area counts.
        if (dmPicker.isOpen()) return dmPicker.contains(mx, my);
        return picker != null && picker.contains(mx, my)
                || picker == null && suggest.contains(mx, my);
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        // Only the emoji picker takes scrolling.
        return picker != null && picker.mouseScrolled(mx, my, amount);
    }

    private void send() {
        // Sends like pressing Enter, then closes the screen.
        screen.handleChatInput(input.getValue(), true);
        Minecraft.getInstance().gui.setScreen(null);
    }

    /**
     * Instance field initializers run before the constructor body, so dmPicker already exists when
     * rebuildButtons binds dmPicker::toggle.
     */
    private final DmPicker dmPicker = new DmPicker();

    private void insertEmoji(ClientState.ClientEmoji e) {
        String value = input.getValue();
        // Clamping keeps charAt below from going past the end of the text.
        int cursor = Math.min(input.getCursorPosition(), value.length());
        // Keep the code apart from the preceding word; codes expand at send.
        String before = cursor > 0 && !Character.isWhitespace(value.charAt(cursor - 1)) ? " " : "";
        input.insertText(before + e.code() + " ");
    }

    /** Test seam: toggles the DM picker. */
    public void dmPickerForTest() { dmPicker.toggle(); }

    /** Test seam: jump straight to a tab instead of clicking one. */
    public void gifTabForTest(String which) {
        if (picker != null && picker.gifsForTest() != null)
            picker.gifsForTest().tabForTest(which);
    }

    /** Test seam: open the picker and show its GIFs. */
    public void openGifsForTest() {
        // Opens the picker only if it is closed, so showGifs always has a picker to act on.
        if (picker == null) togglePicker();
        picker.showGifs();
    }

    public void togglePicker() {
        // Each open builds a new picker; its second callback closes the whole screen.
        picker = picker == null
                ? new EmojiPicker(this::insertEmoji, () -> Minecraft.getInstance().gui.setScreen(null))
                : null;
    }
}
