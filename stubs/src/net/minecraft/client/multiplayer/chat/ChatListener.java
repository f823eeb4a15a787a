// Stand-in for the game's ChatListener: chat from the server becomes chat lines (or the action
// bar) at once, so nothing waits in its queue.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
        else minecraft.gui.hud.getChat().addMessage(message);
    }

    public void handlePlayerChatMessage(PlayerChatMessage message, ChatType.Bound chatType) {
        minecraft.gui.hud.getChat().addMessage(chatType.decorate(message.decoratedContent()));
    }

    public long queueSize() {
        return 0;
    }
}
