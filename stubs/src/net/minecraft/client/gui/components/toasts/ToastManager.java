// Stand-in for the game's ToastManager: toast titles drawn in the top right corner.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Toasts added here stay and stack forever, unlike the game, where each toast times out.
 */
public class ToastManager {
    private final List<Component> toasts = new ArrayList<>();

    public void addToast(Component title) {
        toasts.add(title);
    }

    public void extractRenderState(GuiGraphicsExtractor g) {
        for (int i = 0; i < toasts.size(); i++) {
            g.text(Minecraft.getInstance().font, toasts.get(i), g.guiWidth() - 160, 12 + i * 32, 0xFFFFFFFF, false);
        }
    }
}
