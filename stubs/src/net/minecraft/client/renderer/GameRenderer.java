// Stand-in for the game's GameRenderer: a frame sets the camera's field of view, then draws the
// HUD, the open screen and the toasts (recorded by GuiGraphicsExtractor).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /**
     * Camera and partialTick are ignored here: this stub gives the fov option or 70, while the
     * game also applies the player's FOV modifier and effects such as being underwater.
     */
    private float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0F;
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (renderLevel && minecraft.level != null) mainCamera.setFov(getFov(mainCamera, partialTick, true));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        int mouseX = (int) minecraft.mouseHandler.xpos();
        int mouseY = (int) minecraft.mouseHandler.ypos();
        minecraft.gui.hud.extractRenderState(g, deltaTracker);
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.extractRenderState(g, mouseX, mouseY, partialTick);
        minecraft.getToastManager().extractRenderState(g);
    }
}
