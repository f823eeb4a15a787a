/*
 * Draws a Button as a rounded rectangle with a centered label, choosing colors in order of
 * inactive, danger, primary and default, each with a brighter hover shade. danger() can be chained
 * after construction to switch to the red style.
 */
package com.chaos.chatplus.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Rounded flat button. */
public class FlatButton extends Button {
    private final boolean primary;
    private boolean danger;

    public FlatButton(int x, int y, int width, int height, Component message,
                      boolean primary, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.primary = primary;
    }

    public FlatButton danger() {
        this.danger = true;
        return this;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Keyboard focus counts as hover, but never on an inactive button.
        boolean hover = isHoveredOrFocused() && this.active;
        int fill;
        if (!this.active) {
            fill = 0xFF24262D;
        } else if (danger) {
            fill = hover ? 0xFFE05555 : 0xFF3A2328;
        } else if (primary) {
            fill = hover ? 0xFF93B4FF : 0xFF5F86E8;
        } else {
            fill = hover ? 0xFF353945 : 0xFF2A2D36;
        }
        Ui.round(g, getX(), getY(), getX() + getWidth(), getY() + getHeight(), 4, fill);
        // A danger label is light red until hovered, then white on the brighter red fill.
        int color = !this.active ? 0xFF6C717B : (danger && !hover ? 0xFFFF8A8A : 0xFFFFFFFF);
        Font font = Minecraft.getInstance().font;
        // Centers vertically assuming text 8 px tall.
        g.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2,
                getY() + (getHeight() - 8) / 2, color, false);
    }
}
