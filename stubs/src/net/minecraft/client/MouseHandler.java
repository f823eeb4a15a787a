// Stand-in for the game's MouseHandler. Positions are in GUI units (the stand-in window has no
// pixels). With a screen open, events go to it; without one, clicks press attack (left) or use
// (right) and the wheel moves the hotbar selection.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** A press (action 1) of a button at the current position. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        if (action != 1) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(xpos, ypos, button), false);
        } else if (button.button() == 1) {
            minecraft.options.keyAttack.click();
        } else if (button.button() == 3) {
            minecraft.options.keyUse.click();
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
        } else if (minecraft.player != null) {
            Inventory inventory = minecraft.player.getInventory();
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), 9));
        }
    }

    public void onDrop(long window, List<Path> paths) {
        if (minecraft.gui.screen() != null) minecraft.gui.screen().onFilesDrop(paths);
    }
}
