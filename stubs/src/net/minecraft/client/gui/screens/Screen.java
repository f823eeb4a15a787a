// Stand-in for the game's Screen: a full-window GUI layer with widgets; events go to the widget
// under the mouse or the focused one, Escape closes.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * In this stub Escape always closes and Tab moves no focus, where the game's Screen first checks
 * whether the screen may close on Escape and cycles focus with Tab; scrolling here always returns
 * false instead of reaching the child under the pointer.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    @Nullable private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Lays the screen out for the window size; widgets are made again. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    public List<AbstractWidget> children() {
        return children;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        widget.setFocused(true);
    }

    public void tick() {
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setInitialFocus(widget);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void onFilesDrop(List<Path> paths) {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
