/*
 * Runs a scripted, tick-timed self-check of the chat features when the chaoschatplus.selftest
 * system property is true, driven by calls to tick. tick counts in-world ticks and picks one of
 * two scripts by the local player's profile name. The scripts open screens, send commands and
 * payloads, then save screenshots a few dozen ticks later. Steps depend on earlier ones: bar
 * actions need a chat screen already open, and the viewer step reads a shot id that an earlier
 * send must have put into chat history. The main client can also dump numbered frames for selected
 * tick ranges.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.client.screen.ItemPickerScreen;
import com.chaos.chatplus.client.screen.ShotSendScreen;
import com.chaos.chatplus.client.screen.ShotViewerScreen;
import com.chaos.chatplus.client.ui.ChatBar;
import com.chaos.chatplus.mixin.client.ChatComponentAccessor;
import com.chaos.chatplus.net.ChatPayloads;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.ClickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Autopilot de autoverificación (-Dchaoschatplus.selftest=true). Cada cliente corre su guion según
 * su nombre de jugador (Luis = cliente principal, Pepe = destinatario de menciones) y hace capturas
 * de cada pantalla clave en la carpeta del juego.
 */
public final class SelfTest {
    /**
     * Shared tick counter for whichever script runs. It starts at -1 so the first tick with a
     * player, level and connection becomes tick 0. It is never reset, so each script runs once per
     * game session.
     */
    private static int ticks = -1;

    private SelfTest() {}

    public static boolean enabled() {
        return Boolean.getBoolean("chaoschatplus.selftest");
    }

    /** Acceso al chatbar desde la pantalla de chat. */
    public interface BarAccess {
        /**
         * Implemented by screens that expose their chat bar. Every caller checks both instanceof
         * and a non-null bar before using it, so a step whose screen did not open is skipped
         * rather than throwing.
         */
        @Nullable ChatBar chaoschatplus$bar();
    }

    public static void tick(Minecraft mc) {
        // Until all three exist the counter does not advance, so script timings count from joining
        // a world, not from client start.
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            return;
        }
        // Without this the game pauses when the window loses focus, and unattended clients would
        // stall mid-script.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // The two clients keep independent counters, so their ticks line up only roughly.
        if (mc.player.getGameProfile().name().equals("Luis")) {
            // Recording runs before the script step, so a frame on a given tick comes before that
            // tick's scripted action.
            record(mc);
            luis(mc);
        } else {
            pepe(mc);
        }
    }

    private static void luis(Minecraft mc) {
        switch (ticks) {
            // Each action is followed some ticks later by its screenshot, for example the chat
            // opens at 120 and is captured at 160, giving the screen time to render and populate.
            case 30 -> mc.player.connection.sendCommand("give @s minecraft:diamond_sword"
                    + "[minecraft:enchantments={levels:{\"minecraft:sharpness\":5}},"
                    + "minecraft:custom_name='\"Excalibur\"']");
            case 40 -> mc.player.connection.sendCommand("time set day");
            case 60 -> mc.player.connection.sendChat("Hola a todos :chaos: :fuego: :risa: \ud83d\ude02 ❤️ mirad [item]");
            case 100 -> shot("01_chat_cerrado");
            case 120 -> mc.gui.setScreen(new ChatScreen("Probando :cor", true));
            case 160 -> shot("02_autocompletado");
            case 180 -> mc.gui.setScreen(new ChatScreen("@P", true));
            case 200 -> shot("03_mencion_autocompletado");
            case 220 -> mc.gui.setScreen(new ChatScreen("", true));
            case 225 -> {
                if (mc.gui.screen() instanceof BarAccess b && b.chaoschatplus$bar() != null) {
                    // Acts on the chat screen opened five ticks earlier at 220.
                    b.chaoschatplus$bar().togglePicker();
                }
            }
            case 260 -> shot("04_selector_emojis");
            case 280 -> mc.gui.setScreen(new ItemPickerScreen(new ChatScreen("", true)));
            case 320 -> shot("05_mostrar_item");
            case 330 -> {
                // Automatiza el paso final: pulsar el botón "Mostrar item".
                ClientNetwork.send(new ChatPayloads.ShareItem(0, ""));
                mc.gui.setScreen(null);
            }
            case 380 -> ShotCapture.start();
            case 400 -> {
                shot("06a_modo_camara");
            }
            case 410 -> ShotCapture.shoot();
            case 430 -> shot("06_enviar_captura");
            case 440 -> {
                if (mc.gui.screen() instanceof ShotSendScreen s) {
                    // Only does something if the shoot at 410 left a send screen open; otherwise
                    // the shot never reaches chat and the lookup at 580 finds nothing.
                    s.sendForTest();
                }
            }
            case 520 -> mc.gui.setScreen(new ChatScreen("", true));
            case 560 -> shot("07_chat_abierto");
            case 580 -> {
                // Busca la captura recién publicada en el historial y la abre en el visor.
                String id = lastShotId(mc);
                ChaosChatPlus.LOGGER.info("[SelfTest] última captura: {}", id);
                if (id != null) {
                    mc.gui.setScreen(new ShotViewerScreen(id, new ChatScreen("", true), false));
                }
            }
            case 640 -> shot("08_visor_captura");
            case 660 -> mc.gui.setScreen(new ChatScreen("hola :diablo: que tal :fuego: ", true));
            case 700 -> shot("09_emoji_en_barra");
            case 720 -> mc.gui.setScreen(new ChatScreen("a".repeat(256), true));
            case 740 -> shot("09b_limite");
            case 760 -> {
                String id = lastShotId(mc);
                if (id != null) {
                    mc.gui.setScreen(new ShotViewerScreen(id, new ChatScreen("", true), true));
                }
            }
            case 800 -> shot("09c_revision");
            case 820 -> {
                // Muerte y reaparición.
                mc.gui.setScreen(null);
                // The respawn at 850 assumes this kill has gone through by then.
                mc.player.connection.sendCommand("kill");
            }
            case 850 -> {
                mc.player.respawn();
                mc.gui.setScreen(null);
            }
            case 870 -> ClientNetwork.send(new ChatPayloads.SendGif("local:default/animados/creeper_baile", "", ""));
            case 920 -> mc.gui.setScreen(new ChatScreen("", true));
            case 960 -> shot("11_muerte_y_gif");
            case 980 -> {
                if (mc.gui.screen() instanceof BarAccess b && b.chaoschatplus$bar() != null) {
                    b.chaoschatplus$bar().openGifsForTest();
                }
            }
            case 1030 -> shot("12_gifs_todos");
            // Each category switch needs the GIF panel opened at 980 to still be the current
            // screen.
            case 1035 -> gifTab("cat:texto");
            case 1060 -> shot("12a_gifs_texto");
            case 1065 -> gifTab("cat:efectos");
            case 1090 -> shot("12b_gifs_efectos");
            case 1095 -> gifTab("cat:troll");
            case 1120 -> shot("12c_gifs_troll");
            case 1125 -> gifTab("cat:emojis");
            case 1150 -> shot("12d_gifs_emojis");
            case 1155 -> gifTab("cat:anime");
            case 1180 -> shot("12e_gifs_anime");
            case 1185 -> gifTab("custom");
            case 1450 -> shot("12f_klipy_destacados"); // dan tiempo a cargar los destacados de Klipy
            // Búsqueda letra a letra como al teclear.
            case 1460 -> gifTab("custom:c");
            case 1470 -> gifTab("custom:ca");
            case 1480 -> gifTab("custom:cat");
            case 1720 -> shot("12g_klipy_busqueda");
            // Envía la GIF elegida.
            case 1725 -> gifTab("send");
            case 1745 -> mc.gui.setScreen(new ChatScreen("", true));
            case 1800 -> shot("12h_klipy_en_chat");              // la GIF de Klipy animada en el chat
            // Favoritos.
            case 1805 -> {
                if (mc.gui.screen() instanceof BarAccess b && b.chaoschatplus$bar() != null) {
                    b.chaoschatplus$bar().openGifsForTest();
                }
            }
            case 1815 -> gifTab("");
            case 1830 -> gifTab("fav");                          // pestaña de favoritos
            case 1860 -> shot("12i_gifs_favoritos");
            case 1865 -> mc.gui.setScreen(null);
            // Mensaje directo a Pepe; luego abre el chat en estado "PM a Pepe".
            case 1900 -> mc.player.connection.sendCommand("msg Pepe hola en privado :fuego: :corazon:");
            case 1930 -> ClientNetwork.send(new ChatPayloads.SendGif(
                    "local:default/troll/x_rickrolled", "", "Pepe")); // GIF privada
            case 1960 -> {
                // Set right before opening the chat so the bar opens in direct-message mode; it is
                // cleared again at 2040.
                ClientState.setDmTarget("Pepe");
                mc.gui.setScreen(new ChatScreen("", true));
            }
            case 2000 -> shot("13_modo_privado");
            case 2005 -> {
                if (mc.gui.screen() instanceof BarAccess b && b.chaoschatplus$bar() != null) {
                    b.chaoschatplus$bar().dmPickerForTest();
                }
            }
            case 2030 -> shot("13b_elegir_jugador");
            case 2040 -> {
                ClientState.setDmTarget(null); // deja el estado limpio
                mc.gui.setScreen(null);
            }
            case 2100 -> mc.gui.setScreen(new ChatScreen("", true));
            case 2140 -> shot("10_mencion_recibida"); // tras la mención de Pepe
            // Stops before the other client, which stops at its own tick 2300.
            case 2200 -> mc.stop();
            default -> {}
        }
    }

    /** Guion de Pepe (destinatario de las menciones). */
    private static void pepe(Minecraft mc) {
        // Sends the mention that the main client captures at 2140, and a broadcast mention in
        // between.
        switch (ticks) {
            case 200 -> mc.player.connection.sendChat("@Luis mira esto :corazon: :fuego: (desde vanilla)");
            case 260 -> mc.player.connection.sendChat("@everyone esto no debería sonar"); // guardarraíl
            case 2050 -> mc.gui.setScreen(new ChatScreen("", true));
            case 2090 -> shot("pepe_chat");
            case 2300 -> mc.stop();
            default -> {}
        }
    }

    /** Id de la última captura publicada: se lee al vuelo del historial (click "/chatplus shot view <id>"). */
    @Nullable
    private static String lastShotId(Minecraft mc) {
        // Scans chat lines in list order and returns the id from the first line that has a styled
        // character whose click runs a command with the view prefix. For example, "/chatplus shot
        // view abc" gives "abc". The AtomicReference lets the visitor lambda store the match, and
        // the null check keeps the first match within a line.
        List<GuiMessage.Line> lines =
                ((ChatComponentAccessor) mc.gui.hud.getChat()).chaoschatplus$lines();
        AtomicReference<String> found = new AtomicReference<>();
        for (GuiMessage.Line line : lines) {
            line.content().accept((index, style, codepoint) -> {
                ClickEvent click = style.getClickEvent();
                if (found.get() == null
                        && click instanceof ClickEvent.RunCommand command
                        && command.command().startsWith("/chatplus shot view ")) {
                    found.set(command.command().substring("/chatplus shot view ".length()));
                }
                return true;
            });
            if (found.get() != null) {
                return found.get();
            }
        }
        return null;
    }

    /** Tramos (ticks) en los que Luis graba fotogramas con -Dchaoschatplus.record (cada N ticks). */
    private static final int[][] RECORD = {
            {215, 335, 3},   // selector de emojis y mostrar item
            {375, 650, 3},   // captura y visor
            {975, 1190, 3},  // pestañas de GIFs
            {1185, 1810, 5}, // búsqueda en Klipy y envío
            {1895, 2045, 3}, // modo privado
    };

    /** En el modo grabación, Luis vuelca fotogramas a la carpeta de capturas para montar un vídeo. */
    private static void record(Minecraft mc) {
        // Frames are written only when the separate record property is also true.
        if (!Boolean.getBoolean("chaoschatplus.record")) {
            return;
        }
        // Rows can overlap: tick 1185 matches both the 975 row ((1185-975)%3 = 0) and the 1185
        // row. The return after the first hit keeps it to one frame per tick.
        for (int[] r : RECORD) {
            if (ticks >= r[0] && ticks <= r[1] && (ticks - r[0]) % r[2] == 0) {
                // The five-digit tick in the name keeps files in order, for example tick 215
                // becomes frame_00215.png.
                Screenshot.grab(mc.gameDirectory, String.format("frame_%05d.png", ticks), mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
                return;
            }
        }
    }

    private static void gifTab(String which) {
        // If no bar is showing, the call is silently skipped.
        if (Minecraft.getInstance().gui.screen() instanceof BarAccess b && b.chaoschatplus$bar() != null) {
            b.chaoschatplus$bar().gifTabForTest(which);
        }
    }

    private static void shot(String name) {
        Minecraft mc = Minecraft.getInstance();
        // Saves selftest_<name>.png through the screenshot helper, with the game directory as its
        // base.
        Screenshot.grab(mc.gameDirectory, "selftest_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
        ChaosChatPlus.LOGGER.info("[SelfTest] captura {}", name);
    }
}
