package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientNetwork;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.net.ChatPayloads;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Selector del item a compartir: la grilla del inventario real (hotbar, inventario, mano secundaria y
 * armadura). Click derecho en una casilla con item lo comparte y cierra el selector; click derecho fuera
 * del panel vuelve a la pantalla anterior. El hover muestra el tooltip normal del item.
 */
public class ItemPickerScreen extends Screen {
   private static final int SLOT = 18;
   private static final int PAD = 8;

   private final Screen parent;
   private int left, top;
   /**
    * 8*2 + 9*18 = 178.
    */
   private static final int W = PAD * 2 + 9 * SLOT;
   private static final int H = 134;

   public ItemPickerScreen(Screen parent) {
      super(Lang.tr("item.picker_title"));
      this.parent = parent;
   }

   @Override
   protected void init() {
      left = (width - W) / 2;
      top = (height - H) / 2;
   }

   /** Posición (x, y) de una slot del inventario en la grilla, o null si no se muestra. Con el índice
    *  {@code Inventory.SLOT_OFFHAND} (40) muestra la mano secundaria, que no es uno de los índices
    *  0..39 de abajo. */
   @Nullable
   private int[] slotPos(int slot) {
      int gx = left + PAD;
      // Armor goes left to right from 39 (helmet) to 36.
      if (slot >= 36 && slot <= 39) { // armadura: el índice alto (39) es el casco
         return new int[]{gx + (39 - slot) * SLOT, top + 14};
      } else if (slot == Inventory.SLOT_OFFHAND) {
         // Column 5, leaving one empty column after the four armor slots.
         return new int[]{gx + 5 * SLOT, top + 14}; // casilla suelta al lado de la armadura
      } else if (slot >= 9 && slot < 36) { // inventario principal: 3 filas
         int i = slot - 9;
         // Below the armor row plus 6 px: slot 9 is at top+38, slot 35 at (gx+144, top+74).
         return new int[]{gx + (i % 9) * SLOT, top + 14 + SLOT + 6 + (i / 9) * SLOT};
      } else if (slot >= 0 && slot < 9) { // hotbar
         // Below the three rows plus 4 px: top+96.
         return new int[]{gx + slot * SLOT, top + 14 + SLOT + 6 + 3 * SLOT + 4};
      }
      return null;
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      super.extractRenderState(g, mouseX, mouseY, partial);
      Ui.roundBordered(g, left, top, left + W, top + H, 6, 0xF0181A20, 0xFF2A2D36);
      g.text(font, title, left + PAD, top + 4, 0xFFE6E8EE, false);

      Inventory inv = minecraft != null && minecraft.player != null
            ? minecraft.player.getInventory() : null;
      ItemStack hovered = ItemStack.EMPTY;
      if (inv != null) {
         // The inclusive bound covers 0..40; indices without a place in slotPos are skipped.
         for (int slot = 0; slot <= Inventory.SLOT_OFFHAND; slot++) {
            int[] p = slotPos(slot);
            if (p == null) {
               continue;
            }
            ItemStack stack = inv.getItem(slot);
            // Cells are 17 px wide, leaving a 1-px gap in the 18-px step.
            boolean hover = Ui.inside(mouseX, mouseY, p[0], p[1], p[0] + SLOT - 1, p[1] + SLOT - 1);
            int bg = hover && !stack.isEmpty() ? 0x55FFFFFF : 0x22FFFFFF;
            Ui.round(g, p[0], p[1], p[0] + SLOT - 1, p[1] + SLOT - 1, 3, bg);
            if (!stack.isEmpty()) {
               g.item(stack, p[0] + 1, p[1] + 1);
               g.itemDecorations(font, stack, p[0] + 1, p[1] + 1);
               if (hover) {
                  hovered = stack;
               }
            }
         }
         g.text(font, Lang.tr("item.picker_hint"), left + PAD, top + H - 11, 0xFF8A8F98, false);
         if (!hovered.isEmpty()) {
            g.setTooltipForNextFrame(font, hovered, mouseX, mouseY); // la ficha normal del item
         }
      }
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      g.fill(0, 0, width, height, 0x88000000);
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      double mx = event.x(), my = event.y();
      int button = event.button();
      // Only the left button (SDL 1) is handled here; other buttons go to super.
      if (minecraft != null && minecraft.player != null && button == 1) { // botón izquierdo = compartir
         Inventory inv = minecraft.player.getInventory();
         for (int slot = 0; slot <= Inventory.SLOT_OFFHAND; slot++) {
            int[] p = slotPos(slot);
            if (p != null && Ui.inside(mx, my, p[0], p[1], p[0] + SLOT - 1, p[1] + SLOT - 1)
                  && !inv.getItem(slot).isEmpty()) {
               ClientNetwork.send(new ChatPayloads.ShareItem(slot, ClientState.dmTargetOrEmpty()));
               minecraft.gui.setScreen(null);
               return true;
            }
         }
         // A right click outside the panel that hits no slot goes back to parent.
         if (!Ui.inside(mx, my, left, top, left + W, top + H)) {
            onClose();
            return true;
         }
      }
      return super.mouseClicked(event, doubleClick);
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
