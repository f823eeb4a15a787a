/*
 * Shows one GIF enlarged on a dark backdrop, with its name at the top and a Close button at the
 * bottom that returns to the screen it was opened from.
 */
package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.GifCache;
import com.chaos.chatplus.client.ui.FlatButton;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.gif.GifInfo;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Vista ampliada de un GIF. */
public class GifViewerScreen extends Screen {
   private final GifInfo gif;
   private final Screen parent;

   public GifViewerScreen(GifInfo gif, Screen parent) {
      super(Component.literal(gif.name()));
      this.gif = gif;
      this.parent = parent;
   }

   @Override
   protected void init() {
      addRenderableWidget(new FlatButton(width / 2 - 38, height - 26, 76, 16, Lang.tr("button.close"), false, b -> onClose()));
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      // Widgets are drawn before the panel; the panel ends at height - 42, so it never covers the
      // button at height - 26.
      super.extractRenderState(g, mouseX, mouseY, partial);
      // The box is at most 320 wide with at least 20 px on each side; for example, with width 480
      // you get maxW = 320 and x = 80.
      int maxW = Math.min(width - 40, 320);
      int maxH = height - 70;
      int x = (width - maxW) / 2;
      int y = 24;
      Ui.round(g, x - 4, y - 4, x + maxW + 4, y + maxH + 4, 6, 0xF0181A20);
      GifCache.draw(g, gif, x, y, maxW, maxH, true);
      // The name is cut to width - 20 so a long one cannot run off the screen.
      g.centeredText(font, font.plainSubstrByWidth(gif.name(), width - 20), width / 2, 8, 0xFFE6E8EE);
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      g.fill(0, 0, width, height, 0xCC0B0C10);
   }

   @Override
   public void onClose() {
      if (minecraft != null) minecraft.gui.setScreen(parent);
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }
}
