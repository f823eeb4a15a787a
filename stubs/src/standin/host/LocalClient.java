// Part of the stand-in host: the local player's game client, joined to the stand-in server in the
// same process. It feeds the server's packets to the client and plays the client actions of a
// script (chat screen, typing, keys, mouse, dropped files, frames, screenshots).
package standin.host;

import com.chaos.chatplus.client.ShotCapture;
import com.chaos.chatplus.forge.ForgeNetwork;
import com.chaos.chatplus.mixin.client.ChatComponentAccessor;
import com.mojang.authlib.GameProfile;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.SimpleChannel;

final class LocalClient {
    /** SDL scancodes of the named keys. */
    private static final Map<String, Integer> KEYS = Map.of("enter", 40, "escape", 41, "backspace", 42, "tab", 43,
            "right", 79, "left", 80, "down", 81, "up", 82, "f2", 59);
    private final boolean forge;
    private final PrintStream out;
    final Minecraft mc;
    private ClientPacketListener listener;
    private ServerPlayer player;

    LocalClient(Path gameDir, boolean forge, PrintStream out) {
        this.forge = forge;
        this.out = out;
        this.mc = new Minecraft(gameDir.toFile());
    }

    /** The channels this client announces: whatever its loader's networking registered. */
    void announce(Connection connection) {
        if (forge) {
            connection.channels.add(ForgeNetwork.CHANNEL.getName());
        } else {
            connection.channels.addAll(ClientPlayNetworking.channels());
            connection.configurationChannels.addAll(ClientConfigurationNetworking.channels());
        }
    }

    /** Logged in: its packets go to the server as this player. */
    void login(Connection connection, GameProfile profile, List<GameProfile> online) {
        listener = new ClientPacketListener(mc, connection, profile);
        listener.setOutgoing(this::toServer);
        online.forEach(listener::addPlayer);
        listener.addPlayer(profile);
        listener.handleLogin();
    }

    void joined(ServerPlayer self) {
        player = self;
        if (forge) SimpleChannel.toServer = message -> ForgeNetwork.CHANNEL.receiveOnServer(player, message);
        else ClientPlayNetworking.toServer = payload -> ServerPlayNetworking.deliver(player, payload);
    }

    void otherJoined(GameProfile profile) {
        if (listener != null) listener.addPlayer(profile);
    }

    void otherLeft(GameProfile profile) {
        if (listener != null) listener.removePlayer(profile.id());
    }

    /**
     * Only chat messages and chat commands reach the server, handed straight to this player's
     * server connection; any other packet the client sends is dropped here, while a real client
     * connection would send every packet to the server.
     */
    private void toServer(Packet packet) {
        if (packet instanceof ServerboundChatPacket p) player.connection.handleChat(p.message());
        if (packet instanceof ServerboundChatCommandPacket p) player.connection.handleChatCommand(p.command());
    }

    /**
     * Only system chat, player chat, custom payload and disconnect packets take effect on the
     * client; every other clientbound packet is ignored here, while the game's client handles each
     * kind it receives.
     */
    void receive(Packet packet) {
        if (packet instanceof ClientboundSystemChatPacket p) listener.handleSystemChat(p);
        if (packet instanceof ClientboundPlayerChatPacket p) listener.handlePlayerChat(p);
        if (packet instanceof ClientboundCustomPayloadPacket p) {
            if (forge) ForgeNetwork.CHANNEL.receiveOnClient(p.payload());
            else ClientPlayNetworking.receive(p.payload());
        }
        if (packet instanceof ClientboundDisconnectPacket) disconnect();
    }

    void disconnect() {
        if (listener == null) return;
        if (forge) ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        else ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, mc);
        mc.disconnect();
        listener = null;
        ClientPlayNetworking.toServer = null;
        SimpleChannel.toServer = null;
    }

    void opLevel(int level) {
        if (mc.player != null) mc.player.setPermissionLevel(level);
    }

    void give(int slot, ItemStack stack) {
        if (mc.player != null) mc.player.getInventory().setItem(slot, stack.copy());
    }

    void tick() {
        if (forge) TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre());
        else ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.tick();
        if (forge) TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        else ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** One client action: "client <verb> args...". */
    void action(String[] a, String rest) throws Exception {
        switch (a[1]) {
            case "open" -> mc.gui.setScreen(new ChatScreen(rest, false));
            case "type" -> rest.codePoints().forEach(cp -> mc.keyboardHandler.charTyped(0, new CharacterEvent(cp)));
            case "key" -> mc.keyboardHandler.keyPress(0, 1, new KeyEvent(KEYS.getOrDefault(a[2], -1), 0,
                    a.length > 3 && a[3].equals("shift") ? 1 : 0));
            case "click" -> click(Integer.parseInt(a[2]), Integer.parseInt(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1);
            case "click-text" -> clickDrawn(rest, false);
            case "click-img" -> clickDrawn(rest, true);
            case "scroll" -> {
                mc.mouseHandler.onMove(0, Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                mc.mouseHandler.onScroll(0, 0, Double.parseDouble(a[4]));
            }
            case "drop" -> mc.mouseHandler.onDrop(0, List.of(Path.of(rest)));
            case "frame" -> frame();
            case "screen" -> printScreen();
            case "screenshot" -> mc.keyboardHandler.keyPress(0, 1, new KeyEvent(KEYS.get("f2"), 0, 0));
            case "camera" -> out.println("[client] camera=" + ShotCapture.cameraMode() + " zoom=" + ShotCapture.zoom()
                    + " fov=" + mc.gameRenderer.mainCamera().getFov());
            default -> throw new IllegalArgumentException("Unknown client action: " + a[1]);
        }
    }

    private void frame() {
        GuiGraphicsExtractor.DRAWN.clear();
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
    }

    private void click(int x, int y, int button) {
        mc.mouseHandler.onMove(0, x, y);
        mc.mouseHandler.onButton(0, new MouseButtonInfo(button, 0), 1);
    }

    /** Clicks the first drawn text (or image) containing the given part, as last drawn. */
    private void clickDrawn(String part, boolean image) {
        for (var d : GuiGraphicsExtractor.DRAWN) {
            int at = d.text().indexOf(part);
            if (at >= 0 && d.text().startsWith("[img") == image) {
                // A glyph of another font, drawn as [font U+XXXX], is one character wide.
                String before = d.text().substring(0, at).replaceAll("\\[\\S+ U\\+\\p{XDigit}+( missing)?]", "x");
                click(d.x() + (image ? 2 : before.codePointCount(0, before.length()) * 6 + 3), d.y() + (image ? 2 : 4), 1);
                return;
            }
        }
        throw new IllegalArgumentException("Nothing drawn with " + part);
    }

    private void printScreen() {
        frame();
        var screen = mc.gui.screen();
        out.println("[client] screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) {
            for (AbstractWidget w : screen.children()) {
                out.println("[client]   widget " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\""
                        + (w instanceof EditBox e ? " value=\"" + e.getValue() + "\"" : "") + (w.active ? "" : " inactive"));
            }
        }
        for (var d : GuiGraphicsExtractor.DRAWN) out.println("[client]   " + d);
        // The tags beside chat lines (the game marks them with a coloured bar), newest line first.
        for (var line : ((ChatComponentAccessor) mc.gui.hud.getChat()).chaoschatplus$lines()) {
            if (line.tag() == null) continue;
            StringBuilder text = new StringBuilder();
            line.content().accept((i, style, cp) -> text.appendCodePoint(cp) != null);
            out.println("[client]   tag " + line.tag().logTag() + ": " + text);
        }
    }
}
