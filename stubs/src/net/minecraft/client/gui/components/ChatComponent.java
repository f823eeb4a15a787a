// Stand-in for the game's ChatComponent: the chat history as wrapped display lines (newest first),
// its scrolling and layout at the default chat options, and a plain drawing of the visible lines.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Width and scale are fixed here at 320 and 1 instead of being read from the chat width and scale
 * options, only the wrapped lines are kept, so nothing can be rewrapped later, and an unfocused
 * line vanishes once it is 200 ticks old, where the game fades it out gradually.
 */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
    private boolean newMessageSinceScroll;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int tick, int mouseX, int mouseY, boolean focused) {
        int bottom = g.guiHeight() - 40;
        for (int u = 0; u < getLinesPerPage() && u + chatScrollbarPos < trimmedMessages.size(); u++) {
            GuiMessage.Line line = trimmedMessages.get(u + chatScrollbarPos);
            // Unfocused, a line shows for 10 seconds.
            if (focused || tick - line.addedTime() < 200) {
                g.text(minecraft.font, line.content(), 4, bottom - u * getLineHeight() - 8, 0xFFFFFFFF);
            }
        }
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public void addMessage(Component message) {
        addMessage(message, null);
    }

    public void addMessage(Component message, @Nullable GuiMessageTag tag) {
        int tick = minecraft.gui.hud.getGuiTicks();
        List<FormattedCharSequence> lines = minecraft.font.split(message, Mth.floor(getWidth() / getScale()));
        for (int i = 0; i < lines.size(); i++) {
            // A scrolled-back view stays on the same lines and notes the new one.
            if (chatScrollbarPos > 0) {
                newMessageSinceScroll = true;
                scrollChat(1);
            }
            trimmedMessages.add(0, new GuiMessage.Line(tick, lines.get(i), tag, i == lines.size() - 1));
        }
        while (trimmedMessages.size() > 100) trimmedMessages.remove(trimmedMessages.size() - 1);
    }

    public void scrollChat(int lines) {
        chatScrollbarPos = Mth.clamp(chatScrollbarPos + lines, 0, Math.max(0, trimmedMessages.size() - getLinesPerPage()));
        if (chatScrollbarPos == 0) newMessageSinceScroll = false;
    }

    public int getLinesPerPage() {
        // 180 focused and 90 unfocused: the default chat heights.
        return (minecraft.gui.screen() instanceof ChatScreen ? 180 : 90) / getLineHeight();
    }

    private int getLineHeight() {
        return (int) (9.0 * (minecraft.options.chatLineSpacing().get() + 1.0));
    }

    private double getScale() {
        return 1.0;
    }

    private int getWidth() {
        return 320;
    }
}
