// Stand-in for the game's GuiMessage: a chat message, and its wrapped display lines.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public record GuiMessage(int addedTime, Component content, @Nullable GuiMessageTag tag) {
    /** endOfEntry marks a message's last line. */
    public record Line(int addedTime, FormattedCharSequence content, @Nullable GuiMessageTag tag, boolean endOfEntry) {
    }
}
