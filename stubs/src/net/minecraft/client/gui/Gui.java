// Stand-in for the client's GUI holder: the open screen over the HUD, and the chat listener.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.chat.ChatListener;

import org.jetbrains.annotations.Nullable;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ChatListener chatListener;
    @Nullable private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
        this.chatListener = new ChatListener(minecraft);
    }

    @Nullable
    public Screen screen() {
        return screen;
    }

    /** The loading overlay; the stand-in never loads anything. */
    @Nullable
    public Overlay overlay() {
        return null;
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) this.screen.removed();
        // Out of a world, no screen means the title screen.
        if (screen == null && minecraft.level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }
}
