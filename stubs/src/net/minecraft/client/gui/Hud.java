// Stand-in for the game's Hud: the chat and the action bar line drawn over the world.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private int tickCount;
    @Nullable private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    /** The action bar line, shown for 3 seconds. */
    public void setOverlayMessage(Component message, boolean animate) {
        // animate is ignored; the game cycles the line's colour when it is set.
        overlayMessage = message;
        overlayMessageTime = 60;
    }

    public void tick() {
        tickCount++;
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        // Drawn opaque to the end, without the game's fade-out.
        if (overlayMessageTime > 0) g.centeredText(minecraft.font, overlayMessage, g.guiWidth() / 2, g.guiHeight() - 68, 0xFFFFFFFF);
        chat.extractRenderState(g, tickCount, (int) minecraft.mouseHandler.xpos(), (int) minecraft.mouseHandler.ypos(),
                minecraft.gui.screen() instanceof ChatScreen);
    }
}
