// Stand-in for the game's KeyboardHandler: F2 (SDL scancode 59) saves a screenshot and tells the
// chat; other keys and typed characters go to the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private static final int KEY_SCREENSHOT = 59;

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 0 release, 1 press, 2 repeat. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (action == 1 && event.key() == KEY_SCREENSHOT) {
            Screenshot.grab(minecraft.gameDirectory, null, minecraft.gameRenderer.mainRenderTarget(), 1,
                    message -> minecraft.execute(() -> minecraft.gui.hud.getChat().addMessage(message)));
            return;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null && action != 0) screen.keyPressed(event);
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
