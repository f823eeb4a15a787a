package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.screen.ShotSendScreen;
import com.chaos.chatplus.client.ui.Ui;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.server.Shots;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * "Insertar captura al chat" — MODO CÁMARA (solo el lado del cliente).
 *
 * Se cierra la pantalla abierta y se muestra un visor: las esquinas de la mira, un punto al centro y un
 * aviso. La rueda del ratón hace zoom digital hasta x8. Click izquierdo hace la captura; abrir cualquier
 * pantalla (por ejemplo con Escape) cierra la cámara. Al tomarla, se abre la vista previa y, si se envía,
 * la imagen se codifica en JPEG y se manda al servidor en trozos.
 */
public final class ShotCapture {
   /** Comando local que abre una captura guardada para enviarla al chat. */
   public static final String SEND_FILE_COMMAND = "/chatplus-local sendshot ";

   private ShotCapture() {
   }

   // tope del ancho de la imagen al codificarla
   private static final int MAX_WIDTH = 960;

   private static boolean cameraMode;
   /** Zoom digital de la cámara: 1 = sin zoom. */
   private static double zoom = 1.0;
   /** Cuenta regresiva del click a la toma: -1 nada, >0 ticks, -2 esperando el resultado de la captura. */
   private static int countdown = -1;
   /**
    * Counts frames drawn while the camera is open; start() resets it to 0.
    */
   private static int hudFrames;

   /** Abre el modo cámara. */
   public static void start() {
      Minecraft mc = Minecraft.getInstance();
      // se cierra cualquier pantalla abierta para ver el mundo
      mc.gui.setScreen(null);
      cameraMode = true;
      hudFrames = 0;
      countdown = -1;
      zoom = 1.0;
   }

   /** Zoom digital actual: 1 = sin zoom. */
   public static double zoom() {
      return zoom;
   }

   /** Rueda con la cámara abierta: zoom exponencial entre x1 y x8. */
   public static void scrollZoom(double amount) {
      // Each notch multiplies or divides by 1.15 and the result is clamped to [1, 8]. From 1.0, 15
      // notches up give 1.15^15 ≈ 8.14, stored as 8. An amount of 0 zooms out.
      zoom = Math.max(1.0, Math.min(8.0, zoom * (amount > 0 ? 1.15 : 1.0 / 1.15)));
   }

   public static boolean cameraMode() {
      return cameraMode;
   }

   /** Con la cámara abierta se oculta el HUD. */
   public static boolean hideHud() {
      return cameraMode;
   }

   /** Click izquierdo con la cámara abierta: arranca la cuenta de 2 ticks antes de la captura. */
   public static void shoot() {
      // A click during the countdown or while waiting for the result (-2) is ignored, so there is
      // only one capture per shot.
      if (cameraMode && countdown < 0) {
         countdown = 2;
      }
   }

   /** Cierra la cámara sin capturar. */
   public static void cancel() {
      cameraMode = false;
      countdown = -1;
      zoom = 1.0;
   }

   /** Tick con la cámara abierta: cualquier pantalla o la falta de jugador la cierra. Los clicks de atacar
    *  y usar se consumen sin actuar en el mundo; el de atacar dispara la captura. */
   public static void startTick(Minecraft mc) {
      if (!cameraMode) {
         return;
      }
      if (mc.gui.screen() != null || mc.player == null) {
         cancel();
         return;
      }
      boolean clicked = false;
      // All queued attack clicks are drained so none reach the world; several in one tick count as
      // one shot.
      while (mc.options.keyAttack.consumeClick()) {
         clicked = true;
      }
      // Use clicks are drained too, so nothing is used or placed while aiming.
      while (mc.options.keyUse.consumeClick()) {
         // se gasta sin más
      }
      if (clicked) {
         shoot();
      }
   }

   /** Fin de tick: corre la cuenta regresiva y, al vencer, toma la captura; el resultado se procesa en el
    *  hilo del cliente. */
   public static void tick(Minecraft mc) {
      if (!cameraMode || countdown < 0) {
         return;
      }
      // Countdown 2 means the first end-of-tick leaves 1 and returns, and the second reaches 0 and
      // captures. From the click on, countdown is not -1, so the frames drawn in between skip the
      // viewfinder.
      if (--countdown > 0) {
         return; // todavía corre la cuenta regresiva de la toma
      }
      // -2 blocks both shoot() and a second capture until the callback runs cancel().
      countdown = -2; // toma pedida; no se pide otra y el visor ya no se dibuja
      // The screenshot result is handled on the client thread through mc.execute.
      Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), img -> mc.execute(() -> {
         // Read the flag before cancel() clears it. If the camera was closed while the capture was
         // pending, the image is closed instead of shown, and countdown goes back to -1 either
         // way.
         boolean active = cameraMode;
         cancel();
         if (active && mc.player != null) {
            // ShotSendScreen gets the image; on the other path it is closed here.
            mc.gui.setScreen(new ShotSendScreen(img)); // queda la vista previa + «¿enviar?»
         } else {
            img.close(); // se cerró la cámara o el cliente justo en medio de la toma
         }
      }));
   }

   /** HUD del visor: mira hecha de esquinas, un punto al centro, el título y el aviso. Desde que se decide
    *  capturar no se dibuja nada. */
   public static void renderViewfinder(GuiGraphicsExtractor g) {
      if (cameraMode) {
         hudFrames++;
      }
      // -1 is the only idle state; any other value draws nothing.
      if (!cameraMode || countdown != -1) {
         return; // desde que se decide capturar hasta que llega el resultado: no hay visor ni aviso
      }
      Minecraft mc = Minecraft.getInstance();
      int w = g.guiWidth();
      int h = g.guiHeight();
      int m = 12;       // margen a la orilla
      int len = 14;     // largo de cada esquina
      int c = 0xEEFFFFFF; // mira de la cámara
      int sh = 0x66000000;
      // mira de la cámara: cuatro esquinas, cada una con su sombra desplazada un píxel
      for (int[] corner : new int[][]{{m, m, 1, 1}, {w - m, m, -1, 1}, {m, h - m, 1, -1}, {w - m, h - m, -1, -1}}) {
         int x = corner[0], y = corner[1], dx = corner[2], dy = corner[3];
         // The shadow is drawn first, one pixel down-right, so the white bar covers all but its
         // edge. Each corner is two 2-px bars of length 14 pointing inward; top-left at (12,12)
         // gives bars to (26,14) and (14,26).
         fillLine(g, x + 1, y + 1, x + dx * len + 1, y + dy * 2 + 1, sh);
         fillLine(g, x + 1, y + 1, x + dx * 2 + 1, y + dy * len + 1, sh);
         fillLine(g, x, y, x + dx * len, y + dy * 2, c);
         fillLine(g, x, y, x + dx * 2, y + dy * len, c);
      }
      g.fill(w / 2 - 1, h / 2 - 1, w / 2 + 1, h / 2 + 1, 0x99FFFFFF); // punto al centro
      // título arriba, con el zoom si lo hay
      Component title = zoom > 1.01 ? Lang.tr("camera.title").append(String.format(" · x%.1f", zoom)) : Lang.tr("camera.title");
      // The 22 px of padding are 16 before the text (8-px icon at +5) and 6 after.
      int tw = mc.font.width(title) + 22;
      Ui.round(g, w / 2 - tw / 2, m + 2, w / 2 + tw / 2, m + 16, 5, 0xAA111318);
      // ícono de la cámara junto al título
      net.minecraft.resources.Identifier ic = ChaosChatPlus.id("textures/gui/btn_shot.png");
      Ui.smooth(ic);
      Ui.blit(g, ic, w / 2 - tw / 2 + 5, m + 5, 8, 8, 0, 0, 32, 32, 32, 32);
      g.text(mc.font, title, w / 2 - tw / 2 + 16, m + 5, 0xFFFFFFFF, false);

      Component hint = Lang.tr("camera.hint");
      int hw = mc.font.width(hint) + 16;
      Ui.round(g, w / 2 - hw / 2, h - m - 18, w / 2 + hw / 2, h - m - 4, 5, 0xAA111318);
      g.text(mc.font, hint, w / 2 - hw / 2 + 8, h - m - 15, 0xFFE6E8EE, false);
   }

   private static void fillLine(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
      // Corners are normalized so bars pointing left or up (negative dx/dy) still give a valid
      // rectangle.
      g.fill(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color);
   }

   /** Abre una captura guardada para la vista previa + «¿enviar?». Solo acepta archivos PNG que estén
    *  directamente en la carpeta screenshots. */
   public static void openFile(String path) {
      Minecraft mc = Minecraft.getInstance();
      try {
         // el chequeo corre sobre la RUTA NORMALIZADA y la imagen se lee de ella, no del String crudo: una
         // ruta hecha a mano no debe escaparse con ../ ni symlinks. Se exige PNG para no leer cualquier
         // archivo del disco.
         File file = new File(path).getCanonicalFile();
         File dir = new File(mc.gameDirectory, "screenshots").getCanonicalFile();
         // The file must sit directly in screenshots; subfolders are rejected and the extension
         // check ignores case. A root path has no parent, and the exception it causes is caught
         // and logged.
         if (!file.getParentFile().equals(dir) || !file.getName().toLowerCase().endsWith(".png")) {
            return;
         }
         // leído por InputStream desde la ruta ya validada
         try (InputStream in = Files.newInputStream(file.toPath())) {
            mc.gui.setScreen(new ShotSendScreen(NativeImage.read(in)));
         }
      } catch (Exception e) {
         ChaosChatPlus.LOGGER.warn("No se pudo abrir la captura {}", path, e);
      }
   }

   /** A la confirmación de la captura le agrega el botón «Enviar al chat» (el clic corre
    *  {@link #SEND_FILE_COMMAND} con el archivo). Si el mod no está activo o las capturas no están
    *  permitidas, el mensaje queda como lo dejó vanilla. */
   public static Component decorateScreenshotMessage(Component message) {
      if (!ChaosChatPlusClient.ACTIVE || !ClientState.shots()) {
         return message;
      }
      // Only the vanilla "screenshot.success" message whose first argument has an OpenFile click
      // event gets the button.
      if (!(message.getContents() instanceof TranslatableContents t)
            || !t.getKey().equals("screenshot.success") || t.getArgs().length == 0) {
         return message;
      }
      if (!(t.getArgs()[0] instanceof Component file)
            || !(file.getStyle().getClickEvent() instanceof ClickEvent.OpenFile f)) {
         return message;
      }
      // copy() leaves the passed message unmodified.
      return message
         .copy()
         .append(" ")
         .append(
            Lang.tr("shot.send_to_chat")
               .withStyle(
                  s -> s.withColor(0x7AD7FF)
                     .withUnderlined(true)
                     .withClickEvent(new ClickEvent.RunCommand(SEND_FILE_COMMAND + f.path()))
                     .withHoverEvent(
                        new HoverEvent.ShowText(Lang.tr("shot.send_hover"))
                     )
               )
         );
   }

   /** Codifica la captura en segundo plano y la manda al chat. */
   public static void send(NativeImage image) {
      // The pixels are copied before the image is closed; send() takes ownership of the image.
      BufferedImage rgb = toBuffered(image);
      image.close();
      // KiB to bytes, e.g. 200 → 204800.
      int maxBytes = ClientState.maxShotKb() * 1024;
      // la subida solo ocurre si sigue la misma conexión
      Minecraft mc = Minecraft.getInstance();
      // If the connection changes while encoding (disconnect, other server), the upload is
      // dropped.
      ClientPacketListener connection = mc.getConnection();
      // el destino se fija AQUÍ, antes de codificar, para que la captura vaya a donde se pidió
      String target = ClientState.dmTargetOrEmpty();
      CompletableFuture.supplyAsync(() -> encode(rgb, maxBytes), Util.backgroundExecutor()).thenAccept(jpeg -> Minecraft.getInstance()
         .execute(() -> {
            if (Minecraft.getInstance().getConnection() == connection) {
               upload(jpeg, target);
            }
         }));
   }

   @Nullable
   private static byte[] encode(BufferedImage img, int maxBytes) {
      try {
         int w = img.getWidth(), h = img.getHeight();
         // menos resolución: se escala al ancho máximo manteniendo la proporción
         if (w > MAX_WIDTH) {
            // Only the width is capped: 1920x1080 becomes 960x540, and narrow images keep their
            // size.
            h = Math.round(h * (MAX_WIDTH / (float) w));
            w = MAX_WIDTH;
         }
         BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
         // se vuelca a RGB opaco para el JPEG
         Graphics2D g = scaled.createGraphics();
         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         g.drawImage(img, 0, 0, w, h, null);
         g.dispose();
         // Qualities go from high to low; the first result within maxBytes wins. Null at 0.45
         // makes upload show the too-big message.
         for (float quality : new float[]{0.82F, 0.65F, 0.45F}) {
            byte[] out = Shots.jpeg(scaled, quality);
            if (out.length <= maxBytes) {
               return out;
            }
         }
         return null; // ni a calidad baja entra
      } catch (Exception e) {
         ChaosChatPlus.LOGGER.warn("No se pudo codificar la captura", e);
         return null;
      }
   }

   private static void upload(@Nullable byte[] jpeg, String target) {
      Minecraft mc = Minecraft.getInstance();
      if (jpeg == null) {
         if (mc.player != null) {
            Minecraft.getInstance().gui.hud
               .getChat()
               .addClientSystemMessage(Lang.tr("shot.too_big", ClientState.maxShotKb()).withStyle(ChatFormatting.RED));
         }
         return;
      }
      // Nothing is shown to the player in this case.
      if (!ClientNetwork.canSend(ChatPayloads.ShotPart.TYPE)) {
         return; // sin el server con el mod no hay a quién mandarle la captura
      }
      // trozos de hasta 30000 bytes; cada uno lleva su índice y el total
      int parts = (jpeg.length + ChatPayloads.SHOT_PART - 1) / ChatPayloads.SHOT_PART;
      for (int i = 0; i < parts; i++) {
         int from = i * ChatPayloads.SHOT_PART;
         int to = Math.min(jpeg.length, from + ChatPayloads.SHOT_PART);
         ClientNetwork.send(new ChatPayloads.ShotPart(i, parts, Arrays.copyOfRange(jpeg, from, to), target));
      }
      if (mc.player != null) {
         Minecraft.getInstance().gui.hud.setOverlayMessage(Lang.tr("shot.sending").withStyle(ChatFormatting.GRAY), false);
      }
   }

   /** NativeImage a BufferedImage RGB opaco, píxel a píxel. */
   static BufferedImage toBuffered(NativeImage image) {
      int w = image.getWidth(), h = image.getHeight();
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            int rgb = image.getPixel(x, y) & 0xFFFFFF; // se descarta el alfa; quedan solo los colores
            out.setRGB(x, y, rgb);
         }
      }
      return out;
   }

   public static Path screenshotsDir() {
      return Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
   }
}
