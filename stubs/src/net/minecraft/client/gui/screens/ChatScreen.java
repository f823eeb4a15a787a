// Stand-in for the game's ChatScreen: the chat input box; Enter sends its text as chat or as a
// command, the wheel scrolls the chat, a clicked chat style inserts or runs its event.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(minecraft.fontFilterFishy, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        input.setResponder(this::onEdited);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    private void onEdited(String value) {
        // The game refreshes its command suggestions here; the stand-in has none.
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == 40 || event.key() == 88) {
            handleChatInput(input.getValue(), true);
            minecraft.gui.setScreen(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The game first looks up the chat style under the pointer; the stand-in's own chat
        // drawing has no hit test, so clicks on chat text come from the mod's chat window.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        minecraft.gui.hud.getChat().scrollChat((int) scrollY);
        return true;
    }

    private boolean handleComponentClicked(Style style, boolean insert) {
        if (insert) {
            if (style.getInsertion() == null) return false;
            input.insertText(style.getInsertion());
            return true;
        }
        if (style.getClickEvent() instanceof ClickEvent.RunCommand run) {
            String command = run.command();
            minecraft.player.connection.sendCommand(command.startsWith("/") ? command.substring(1) : command);
            return true;
        }
        if (style.getClickEvent() instanceof ClickEvent.SuggestCommand suggest) {
            input.setValue(suggest.command());
            return true;
        }
        return false;
    }

    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.trim();
        if (message.isEmpty()) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, minecraft.options.getBackgroundColor(Integer.MIN_VALUE));
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
