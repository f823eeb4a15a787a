// Stand-in for the game's GuiMessageTag: the marker beside a chat line (colour, icon, text).
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record GuiMessageTag(int indicatorColor, @Nullable Icon icon, @Nullable Component text, @Nullable String logTag) {
    public enum Icon {
        CHAT_MODIFIED(9);

        public final int height;

        Icon(int height) {
            this.height = height;
        }

        public void extractRenderState(GuiGraphicsExtractor g, int x, int y) {
        }
    }
}
