/*
 * Shows one item stack in a centered 260×150 panel, with the item drawn large on the left and its
 * tooltip text on the right. init works out where the panel sits and wraps the tooltip into lines
 * once. Each frame then reads those cached values, so init must run before any drawing. The
 * enlarged item bobs up and down with the system clock. Closing the screen returns to the screen
 * passed in as parent.
 */
package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ui.FlatButton;
import com.chaos.chatplus.client.ui.Ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Minimal item viewer: big rendered item + its tooltip. */
public class ItemPreviewScreen extends Screen {
    /**
     * Panel size in GUI pixels; the text column width follows from it as W - 96 = 164.
     */
    private static final int W = 260;
    private static final int H = 150;
    private final ItemStack stack;
    private final Screen parent;
    /**
     * Empty until init fills it, so a frame drawn before init shows no text.
     */
    private List<FormattedCharSequence> lines = List.of();
    private int left;
    private int top;

    public ItemPreviewScreen(ItemStack stack, Screen parent) {
        super(stack.getHoverName());
        this.stack = stack;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers the panel, e.g. a screen 480 wide gives left = (480 - 260) / 2 = 110.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
        // The full tooltip needs a player and a level, so without a player only the hover name is
        // shown; the advanced flag follows the client's advanced-tooltips option.
        List<Component> tooltipLines = this.minecraft != null && this.minecraft.player != null
                ? this.stack.getTooltipLines(Item.TooltipContext.of(this.minecraft.level), this.minecraft.player, this.minecraft.options.advancedItemTooltips ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL)
                : List.of(this.stack.getHoverName());
        // Wraps each tooltip component to 164 px, so text that starts at left + 88 ends 8 px
        // inside the right edge.
        this.lines = tooltipLines.stream().flatMap(component -> this.font.split(component, W - 96).stream()).toList();

        // Puts the close button in the bottom-right corner, at left + 196, top + 128.
        this.addRenderableWidget(new FlatButton(this.left + W - 64, this.top + H - 22, 56, 14, Lang.tr("button.close"), false, b -> this.onClose()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        Ui.roundBordered(g, this.left, this.top, this.left + W, this.top + H, 6, 0xF0181A20, 0xFF2A2D36);

        Ui.round(g, this.left + 8, this.top + 8, this.left + 80, this.top + 80, 6, 0x22FFFFFF);
        // A sine over a 3000 ms cycle scaled by 2 gives a vertical offset between -2 and +2 px,
        // e.g. at 750 ms sin(π/2) = 1 gives +2.
        float bob = Mth.sin((System.currentTimeMillis() % 3000L) / 3000f * (float) (Math.PI * 2)) * 2f;
        g.pose().pushMatrix();
        g.nextStratum();
        // Moves the origin to the center of the 72 px box drawn just above (8..80, so center 44).
        g.pose().translate(this.left + 44, this.top + 44 + bob);
        g.pose().scale(4f, 4f);
        // A 16 px item drawn at -8,-8 and scaled 4× becomes 64 px centered on that origin; the
        // push/pop keeps the transform from reaching later drawing.
        g.item(this.stack, -8, -8);
        g.pose().popMatrix();
        if (this.stack.getCount() > 1) {
            g.text(this.font, "\u00D7" + this.stack.getCount(), this.left + 10, this.top + 84, 0xFFE6E8EE, false);
        }

        int y = this.top + 10;
        for (FormattedCharSequence line : this.lines) {
            // Lines start at top + 10 and step 10, so at most 12 fit (up to top + 120); the next
            // one is replaced by an ellipsis.
            if (y > this.top + H - 30) {
                g.text(this.font, "\u2026", this.left + 88, y, 0xFF8A8F98, false);
                break;
            }
            g.text(this.font, line, this.left + 88, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Dims whatever lies underneath with a translucent black fill.
        g.fill(0, 0, this.width, this.height, 0x88000000);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
