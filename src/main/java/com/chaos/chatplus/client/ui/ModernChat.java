package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.client.ChaosChatPlusClient;
import com.chaos.chatplus.client.ClientPrefs;
import com.chaos.chatplus.client.GifCache;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.mixin.client.ChatComponentAccessor;
import com.chaos.chatplus.text.ChatMarks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.jetbrains.annotations.Nullable;

// the chat HUD replacement:
//  - messages fade out over their last second instead of snapping off
//  - the box is one rounded panel behind the visible stack; while focused, the
//    message under the mouse is highlighted as a whole
//  - mention lines get an accent tint and gutter bar, error lines a red gutter bar
//  - new lines slide and fade in
//  - gif re-animation: gif-quote messages replay from the shared GifCache
//  - queued lines show vanilla's "chat.queue" indicator below the chat
//  - a scrollbar while focused and the history overflows the view
//  - the chat HIDDEN option still wins
// Vanilla's line data is reused as-is, so tags/hover and scrolling keep working.
public final class ModernChat {

    // ticks a new line takes to slide and fade in
    private static final float ENTER_TICKS = 3;
    // vanilla's ERROR message tag color
    private static final int ERROR_TAG = 0xFF5555;

    private record GifRect(GifInfo gif, int x0, int y0, int x1, int y1) {}

    // rebuilt every frame by render(); hit-tested by gifAt
    private static final List<GifRect> GIF_RECTS = new ArrayList<>();

    private ModernChat() {}

    private static boolean hidden() {
        return Minecraft.getInstance().options.chatVisibility().get() == ChatVisiblity.HIDDEN;
    }

    // mouse position -> chat-local coords (x past the 4px left pad, y from the
    // chat bottom). Undoes chat scale AND the 40px gui-bottom gap in one go.
    private static double chatX(ChatComponentAccessor acc, double x) {
        return x / acc.chaoschatplus$scale() - 4;
    }
    private static double chatY(ChatComponentAccessor acc, double y) {
        // The 40px gap is subtracted before dividing by scale. With gui height 240, scale 1 and
        // mouse y 190, this gives 10, which is line 1 of the view at lineHeight 9.
        return (Minecraft.getInstance().getWindow().getGuiScaledHeight() - 40 - y)
                / acc.chaoschatplus$scale();
    }

    // the end-of-entry line of the message under chat-local (chatX, chatY), or -1
    private static int messageEndAt(ChatComponentAccessor acc, double x, double y) {
        if (x < 0 || x > acc.chaoschatplus$width() / acc.chaoschatplus$scale() || y < 0) {
            return -1;
        }
        // Index 0 is the bottom line, so adding scroll maps the view row to the history index.
        int lineIdx = (int) (y / acc.chaoschatplus$lineHeight()) + acc.chaoschatplus$scroll();
        if (lineIdx >= acc.chaoschatplus$lines().size()
                || lineIdx - acc.chaoschatplus$scroll() >= ((ChatComponent) acc).getLinesPerPage()) {
            return -1;
        }
        // Walks toward lower indices until a line marked endOfEntry (a message's bottom line) is
        // reached, stopping at line 0.
        while (lineIdx > 0
                && !acc.chaoschatplus$lines().get(lineIdx).endOfEntry()) {
            lineIdx--;
        }
        return lineIdx;
    }

    // 1.0 when fresh, fading to 0 over the last second before the 10s mark,
    // squared so it drops sharper near the end
    private static double timeFactor(int age) {
        // Full until age 180 (9s at 20 ticks/s), then linear to 0 at 200. Age 190 gives (1 - 0.95)
        // * 10 = 0.5, squared to 0.25.
        double f = Math.max(0, Math.min(1, (1 - age / 200.0) * 10));
        return f * f;
    }

    // the style under the mouse position, or null
    @Nullable
    public static Style styleAt(double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.hud.getChat();
        ChatComponentAccessor acc = (ChatComponentAccessor) chat;
        double x = chatX(acc, mx);
        double y = chatY(acc, my);
        if (x < 0 || x > acc.chaoschatplus$width() / acc.chaoschatplus$scale() || y < 0) {
            return null;
        }
        int lineIdxInView = (int) (y / acc.chaoschatplus$lineHeight());
        int lineIdx = lineIdxInView + acc.chaoschatplus$scroll();
        if (lineIdxInView >= chat.getLinesPerPage() || lineIdx >= acc.chaoschatplus$lines().size()) {
            return null;
        }
        Style[] result = {null};
        float[] cursor = {0};
        acc.chaoschatplus$lines().get(lineIdx).content().accept((i, style, cp) -> {
            cursor[0] += mc.font.width(FormattedCharSequence.codepoint(cp, style));
            if (x < cursor[0]) {
                result[0] = style;
                return false;
            }
            return true;
        });
        return result[0];
    }

    // the gif whose rendered re-animation is under the screen position (mx,my), or
    // null -- hit rects come from the last render pass
    @Nullable
    public static GifInfo gifAt(double mx, double my) {
        if (!enabled()) return null;
        for (GifRect r : GIF_RECTS) {
            if (mx >= r.x0 && mx < r.x1 && my >= r.y0 && my < r.y1) return r.gif;
        }
        return null;
    }

    // a line's gif quote mark (carried in a style insertion), or null
    @Nullable
    private static GifInfo gifMark(GuiMessage.Line line) {
        String[] found = {null};
        line.content().accept((i, style, cp) -> {
            String ins = style.getInsertion();
            if (ins != null && ins.startsWith("chaoschatplus:gif:")) {
                found[0] = ins.substring("chaoschatplus:gif:".length());
                return false;
            }
            return true;
        });
        return found[0] == null ? null : GifInfo.decode(found[0]);
    }

    public static boolean enabled() {
        return ChaosChatPlusClient.ACTIVE && ClientPrefs.get().modernChat;
    }

    public static void render(ChatComponent chat, GuiGraphicsExtractor g, int tick,
                              int mouseX, int mouseY, boolean focused) {
        ChatComponentAccessor acc = (ChatComponentAccessor) chat;
        // Cleared before the early returns, so nothing hidden or cleared stays clickable.
        GIF_RECTS.clear();
        if (hidden()) return;
        // Early returns sit before the profiler push and pose push so each push always meets its
        // pop at the end.
        List<GuiMessage.Line> lines = acc.chaoschatplus$lines();
        int total = lines.size();

        if (total == 0) return;

        Minecraft mc = Minecraft.getInstance();
        Profiler.get().push("chat");

        int perPage = chat.getLinesPerPage();
        int scroll = acc.chaoschatplus$scroll();
        float scale = (float) acc.chaoschatplus$scale();
        int width = Mth.ceil(acc.chaoschatplus$width() / scale);
        // the hud sits 40px above the bottom edge
        int bottom = Mth.floor((g.guiHeight() - 40) / scale);

        int hovered = messageEndAt(acc, chatX(acc, mouseX), chatY(acc, mouseY));
        // Rescales the option from 0..1 to 0.1..1, so text stays faintly visible even at the
        // lowest setting.
        double textOpacity = mc.options.chatOpacity().get() * 0.9F + 0.1F;
        double bgOpacity = mc.options.textBackgroundOpacity().get();
        double spacing = mc.options.chatLineSpacing().get();
        int lineHeight = acc.chaoschatplus$lineHeight();
        // Spacing 0 puts the text 8px above the line bottom. Spacing 1 gives -16 + 4 = -12.
        int textOffset = (int) Math.round(-8.0 * (spacing + 1) + 4.0 * spacing);
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        boolean animate = ClientPrefs.get().animations;

        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        g.pose().translate(4, 0);

        // pass 1: resolve each visible line's fade (lines expire after 10s and
        // fade over their last second).
        // focused: show the whole history at full opacity.
        int count = Math.min(perPage, total - scroll);
        double[] fade = new double[Math.max(0, count)];
        int topVisible = -1;
        double maxFade = 0;
        int visibleLines = 0;
        for (int u = 0; u < count; u++) {
            GuiMessage.Line line = lines.get(u + scroll);
            int age = tick - line.addedTime();
            if (age < 200 || focused) {
                double f = focused ? 1.0 : timeFactor(age);
                // Lines at alpha 3 or below count as gone. They add nothing to the panel height,
                // the hover clip or visibleLines.
                if ((int) (255.0 * f * textOpacity) > 3) {
                    fade[u] = f;
                    topVisible = u;
                    maxFade = Math.max(maxFade, f);
                    visibleLines++;
                }
            }
        }

        // one rounded panel for the whole visible stack
        if (topVisible >= 0) {
            int panelAlpha = (int) (255.0 * maxFade * bgOpacity);
            // topVisible is the highest visible row, so the panel grows upward to cover it, with
            // 2px of padding at both ends.
            int top = bottom - (topVisible + 1) * lineHeight - 2;
            Ui.round(g, -4, top, width + 8, bottom + 2, 4,
                    Ui.alpha(0x111318, panelAlpha));
            // the hovered message's full extent -- a multi-line message reads as
            // one unit instead of a single line lighting up alone
            if (focused && hovered >= 0) {
                int first = hovered;
                int last = hovered;
                while (last + 1 < total && !lines.get(last + 1).endOfEntry()) last++;
                int yTop = bottom - (last - scroll + 1) * lineHeight;
                int yBottom = bottom - (first - scroll) * lineHeight;
                int clipTop = bottom - (topVisible + 1) * lineHeight;
                g.fill(-2, Math.max(yTop, clipTop), width + 6, Math.min(yBottom, bottom),
                        0x22FFFFFF);
            }
        }

        // pass 2: draw the visible lines
        for (int u = 0; u < count; u++) {
            double f = fade[u];
            if (f <= 0) continue;
            int index = u + scroll;
            GuiMessage.Line line = lines.get(index);
            int alpha = (int) (255.0 * f * textOpacity);
            // Row u sits u lines above the chat bottom, so higher indices draw higher on screen.
            int lineBottom = bottom - u * lineHeight;
            int textY = lineBottom + textOffset;
            GuiMessageTag tag = line.tag();

            // mention ping: the whole line gets a soft accent tint plus a bar down
            // the gutter, fading as the line does
            if (ChatTags.isMention(tag)) {
                g.fill(-2, lineBottom - lineHeight, width + 6, lineBottom,
                        Ui.alpha(ChatMarks.SELF_MENTION_COLOR, (int) (0x26 * f)));
                g.fill(-4, lineBottom - lineHeight, -2, lineBottom,
                        Ui.alpha(ChatMarks.SELF_MENTION_COLOR, alpha));
            } else if (tag != null && tag.indicatorColor() == ERROR_TAG) {
                g.fill(-4, lineBottom - lineHeight, -2, lineBottom,
                        Ui.alpha(tag.indicatorColor(), alpha));
            }

            // the hovered message's tag icon, drawn right after its line's text
            if (tag != null && tag.icon() != null && index == hovered) {
                GuiMessageTag.Icon icon = tag.icon();
                icon.extractRenderState(g, mc.font.width(line.content()) + 4,
                        textY + 9 - icon.height - 1);
            }

            // slide in from the left + fade in over the first ticks
            float slide = 0;
            if (animate && !focused) {
                float age = tick - line.addedTime() + partial;
                if (age < ENTER_TICKS) {
                    // The clamp keeps t non-negative, so the alpha never goes negative. Slide
                    // eases out: t = 0 gives -10px, and t = 0.5 gives -2.5px.
                    float t = Math.max(0, age / ENTER_TICKS);
                    slide = (1 - t) * (1 - t) * -10;
                    alpha = (int) (alpha * t);
                }
            }
            if (alpha > 3) {
                g.pose().pushMatrix();
                // own stratum so text and gif frames land above the panel and tags
                g.nextStratum();
                g.pose().translate(slide, 0);
                g.text(mc.font, line.content(), 0, textY, 0xFFFFFF | (alpha << 24));

                // gif-quote messages replay their image inline
                GifInfo gif = gifMark(line);
                // The box runs from the line's top down to lineBottom + 3 * lineHeight - 1, so it
                // needs three lines beneath it to stay above the chat bottom.
                if (gif != null && u >= 3) { // the box reaches down over the three newer lines below
                    // fixed preview box (~4 lines tall), width fitted to the gif's
                    // aspect ratio and capped at twice the height and the chat width
                    int boxH = 4 * lineHeight - 2;
                    // Math.max(1, ...) keeps a zero-sized gif from dividing by zero. With
                    // lineHeight 9, boxH is 34, and a 200x100 gif gives 30 * 200 / 100 + 4 = 64,
                    // under the 68 cap.
                    int fitW = (boxH - 4) * Math.max(1, gif.width()) / Math.max(1, gif.height()) + 4;
                    int boxW = Math.min(Math.min(width - 4, boxH * 2), fitW);
                    int top = lineBottom - lineHeight + 1;
                    Ui.round(g, 0, top, boxW, top + boxH, 4, Ui.alpha(0, (int) (alpha * 0.35)));
                    int used = GifCache.draw(g, gif, 2, top + 2, boxW - 4, boxH - 4,
                            false, 0xFFFFFF | (alpha << 24));
                    // hit rect in screen coords: the left pad, slide and scale applied
                    GIF_RECTS.add(new GifRect(gif,
                            (int) ((4 + slide) * scale), (int) (top * scale),
                            (int) ((4 + slide + used + 2) * scale), (int) ((top + boxH) * scale)));
                }
                g.pose().popMatrix();
            }
        }

        // lines still waiting in the chat queue -- show the count below the chat
        long queued = mc.gui.chatListener().queueSize();
        if (queued > 0) {
            int a = (int) (128 * textOpacity);
            g.pose().pushMatrix();
            g.pose().translate(0, bottom);
            Ui.round(g, -2, 0, width + 4, 10, 3,
                    Ui.alpha(0x111318, (int) (255 * bgOpacity)));
            g.nextStratum(); // text clears the panel
            g.pose().translate(0, 0);
            g.text(mc.font, Component.translatable("chat.queue", queued),
                    0, 1, 0xFFFFFF | (a << 24));
            g.pose().popMatrix();
        }

        // scrollback cue: only when history overflows the view
        if (focused && total * lineHeight != visibleLines * lineHeight && total * lineHeight > 0) {
            int span = visibleLines * lineHeight;
            // The thumb is span * span / history height, with a minimum of 6px. For 10 visible
            // lines of 9px out of 40 total, span is 90 and barH is 8100 / 360 = 22.
            int barH = Math.max(6, span * span / (total * lineHeight));
            // The offset moves the thumb up from the bottom in proportion to scroll / total.
            int offset = scroll * span / total;
            int x = width + 5;
            int y1 = bottom - offset;
            int y0 = y1 - barH;
            int color = acc.chaoschatplus$newSinceScroll() ? 0xFF7AA2FF : 0xAAFFFFFF;
            Ui.round(g, x, y0, x + 2, y1, 1, color);
        }

        g.pose().popMatrix();
        Profiler.get().pop();
    }
}
