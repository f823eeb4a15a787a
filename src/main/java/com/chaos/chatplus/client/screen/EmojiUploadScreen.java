/*
 * Builds a preview of one image file before it is uploaded as an emoji. The constructor calls
 * load, which checks the file size, decodes the image with size limits, scales it down and encodes
 * it to PNG. The result goes into png, or an error message goes into error. init turns png into a
 * preview texture and builds the name box and the buttons. tick enables Upload only while png
 * exists and the name matches EmojiRegistry.NAME. send posts the lowercased name and the bytes to
 * the server. removed releases the texture that init registered.
 */
package com.chaos.chatplus.client.screen;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ClientNetwork;
import com.chaos.chatplus.client.ui.FlatButton;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.image.SafeImages;
import com.chaos.chatplus.net.ChatPayloads;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Vista previa de una imagen antes de subirla como emoji. El cliente la reduce a un lado mayor de 32 px,
 * la convierte a PNG y la manda con el nombre elegido.
 */
public class EmojiUploadScreen extends Screen {
   /**
    * One texture id is shared by every instance: init registers it and removed releases it.
    */
   private static final Identifier PREVIEW = ChaosChatPlus.id("emoji_upload_preview");
   private static final int W = 220, H = 120;
   // tamaño máximo del archivo de origen
   private static final int SRC_CAP = 8 * 1024 * 1024;

   private final Path file;
   private final Screen parent;
   /**
    * Stays null when loading or the preview decoding failed; the Upload button, the preview and
    * send all depend on it.
    */
   @Nullable private byte[] png;
   @Nullable private Component error;

   private EditBox name;
   private FlatButton upload;
   private int left, top;

   public EmojiUploadScreen(Path file, Screen parent) {
      super(Lang.tr("emoji.upload_title"));
      this.file = file;
      this.parent = parent;
      load();
   }

   /**
    * Runs in the constructor, so png and error are settled before init builds the widgets.
    */
   private void load() {
      try {
         // se filtra el TAMAÑO antes de leer los bytes: lo que el jugador elija como archivo no debe poder
         // tumbar el juego
         if (Files.size(file) > SRC_CAP) {
            // Caught just below, so an oversized file shows the same bad_image message as an
            // undecodable one.
            throw new IOException("Image file too large");
         }
         byte[] data = Files.readAllBytes(file);
         BufferedImage img = SafeImages.read(data, SRC_CAP, 4096, 16L * 1024 * 1024, "png");
         if (img == null) {
            error = Lang.tr("emoji.error.bad_image", EmojiRegistry.MAX_UPLOAD_SIZE);
            return;
         }
         int size = 32; // lado mayor del emoji en píxeles
         // The factor is capped at 1.0, so small images are never enlarged: 100x50 gives s = 0.32
         // and a 32x16 emoji, while 20x10 keeps s = 1.0 and stays 20x10.
         double s = Math.min(1.0, size / (double) Math.max(img.getWidth(), img.getHeight()));
         // The max(1, …) keeps very thin images from reaching zero width or height, e.g. 1000x10
         // scales its height to round(0.32) = 0, which becomes 1.
         int w = Math.max(1, (int) Math.round(img.getWidth() * s));
         int h = Math.max(1, (int) Math.round(img.getHeight() * s));
         BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = out.createGraphics();
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         g.drawImage(img, 0, 0, w, h, null);
         g.dispose();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ImageIO.write(out, "png", bytes);
         png = bytes.toByteArray();
         // The byte limit is checked on the encoded PNG, not on the source file.
         if (png.length > EmojiRegistry.MAX_UPLOAD_BYTES) {
            png = null;
            error = Lang.tr("emoji.error.too_big", EmojiRegistry.MAX_UPLOAD_SIZE);
         }
      } catch (Exception ignored) {
         error = Lang.tr("emoji.error.bad_image", EmojiRegistry.MAX_UPLOAD_SIZE);
      }
   }

   @Override
   protected void init() {
      left = (width - W) / 2;
      top = (height - H) / 2;
      // If the preview texture cannot be built, png is cleared, so the preview is not drawn and
      // Upload stays disabled.
      if (png != null && minecraft != null) {
         try {
            minecraft.getTextureManager().register(PREVIEW, new DynamicTexture(
                  () -> "Chaos ChatPlus", NativeImage.read(png)));
         } catch (Exception e) {
            png = null;
         }
      }

      // Only the last extension is dropped, then the rest is lowercased and non-[a-z0-9_]
      // characters are replaced, e.g. "My Cat.v2.PNG" becomes "my_cat_v2".
      String suggested = file.getFileName().toString().replaceFirst("\\.[^.]+$", "")
            .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
      if (suggested.length() > 32) {
         suggested = suggested.substring(0, 32);
      }
      name = new EditBox(font, left + 64, top + 36, 148, 16, Lang.tr("emoji.name"));
      name.setMaxLength(32);
      name.setValue(suggested);
      // Removes disallowed characters as they are typed; calling setValue re-enters the responder
      // with text that is already valid, so it stops there. Uppercase is kept here and lowercased
      // at tick, render and send.
      name.setResponder(text -> {
         String valid = text.replaceAll("[^a-zA-Z0-9_]", "");
         if (!valid.equals(text)) {
            name.setValue(valid);
         }
      });
      addRenderableWidget(name);
      setInitialFocus(name);

      upload = addRenderableWidget(new FlatButton(left + W - 8 - 70, top + H - 24, 70, 16,
            Lang.tr("emoji.upload"), true, b -> send()));
      addRenderableWidget(new FlatButton(left + W - 8 - 70 - 6 - 70, top + H - 24, 70, 16,
            Lang.tr("button.cancel"), false, b -> onClose()));
   }

   @Override
   public void tick() {
      String n = name.getValue().toLowerCase(Locale.ROOT);
      // Re-evaluated every tick, so the button follows the name as it is edited.
      upload.active = png != null && EmojiRegistry.NAME.matcher(n).matches();
   }

   private void send() {
      // Without server support nothing is sent and the screen stays open.
      if (png == null || !ClientNetwork.canSend(ChatPayloads.UploadEmoji.TYPE)) {
         return;
      }
      ClientNetwork.send(new ChatPayloads.UploadEmoji(name.getValue().toLowerCase(Locale.ROOT), png));
      onClose(); // se vuelve a la pantalla anterior
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      Ui.roundBordered(g, left, top, left + W, top + H, 6, 0xF0181A20, 0xFF2A2D36);
      g.text(font, title, left + 8, top + 8, 0xFFE6E8EE, false);

      Ui.round(g, left + 8, top + 24, left + 8 + 48, top + 24 + 48, 5, 0x22FFFFFF);
      if (png != null) {
         Ui.blit(g, PREVIEW, left + 16, top + 32, 32, 32, 0, 0, 1, 1, 1, 1);
      }

      g.text(font, Lang.tr("emoji.name"), left + 64, top + 25, 0xFF8A8F98, false);
      g.text(font, ":" + name.getValue().toLowerCase(Locale.ROOT) + ":", left + 64, top + 58, 0xFF7AA2FF, false);

      if (error != null) {
         g.text(font, error, left + 8, top + 80, 0xFFFF6B6B, false);
      } else {
         g.textWithWordWrap(font, Lang.tr("emoji.upload_note"), left + 8, top + 78, W - 16, 0xFF8A8F98);
      }
      super.extractRenderState(g, mouseX, mouseY, partial);
   }

   @Override
   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
      g.fill(0, 0, width, height, 0x88000000);
   }

   @Override
   public void removed() {
      // Frees the preview texture on any exit, not only through onClose.
      if (minecraft != null) minecraft.getTextureManager().release(PREVIEW);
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
