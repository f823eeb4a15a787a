/*
 * Runs an automated multi-client check of the chat mod whenever the chaoschatplus.runtimeTest
 * system property is true; tick is polled by the client and does work at most once per 100 ms.
 * Before joining, it pings a local server, retries the ping on timeout, then connects. Once in a
 * world, the player name becomes the role and picks one of three paths: a sender that steps
 * through numbered phases, a recipient or an observer that react to what arrives, or a camera-only
 * run when chaoschatplus.cameraTest is set. Clients coordinate only through marker files named
 * "<role>.<step>" in a shared directory, and each path waits on the others' markers. observe
 * rescans the chat history on every processed tick into static flags and sets that the role
 * methods read; any failed check or thrown error writes a FAIL marker and stops the client.
 */
package com.chaos.chatplus.client;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.client.screen.ItemPreviewScreen;
import com.chaos.chatplus.client.screen.ShotSendScreen;
import com.chaos.chatplus.client.screen.ShotViewerScreen;
import com.chaos.chatplus.client.ui.ChatBar;
import com.chaos.chatplus.client.ui.EmojiPicker;
import com.chaos.chatplus.client.ui.GifPanel;
import com.chaos.chatplus.gif.GifInfo;
import com.chaos.chatplus.mixin.client.ChatComponentAccessor;
import com.chaos.chatplus.net.ChatPayloads;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.FormattedCharSequence;

/**
 * Runtime verification harness. It connects real clients to a local server,
 * coordinates via marker files, and exits only after all players report success.
 */
public final class RuntimeTest {
    /**
     * Read once when the class loads; if the property is absent it is false and tick returns at
     * once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("chaoschatplus.runtimeTest");
    /**
     * Marker directory shared by all clients; its path text also decides which local server port
     * is used.
     */
    private static final Path DIR = Path.of(System.getProperty("chaoschatplus.runtimeDir", "."));
    /**
     * Class-load time, the base for the 15-minute ceiling of the whole run.
     */
    private static final long START = System.currentTimeMillis();
    /**
     * entered is the start time of the current phase, reset by next; lastTick is the time of the
     * last processed tick and drives the 100 ms throttle.
     */
    private static long entered = START, lastTick;
    /**
     * checks counts passed checks and is written into the PASS markers; phase advances only
     * through next.
     */
    private static int phase, checks;
    /**
     * finished blocks every later tick after success or failure. joined latches once a world is
     * present, so losing the player later is treated as a disconnect. attemptedConnection allows
     * one ping per attempt and is cleared on ping timeout.
     */
    private static boolean finished, joined, attemptedConnection;
    private static long lastWaitingLog;
    /**
     * Stays "unknown" until a world is joined, so a failure while still on the menus writes the
     * marker "unknown.FAIL".
     */
    private static String role = "unknown", publicShot, privateShot;
    /**
     * The first two GIFs from the local GIF list, chosen in sender phase 5: the first is sent
     * publicly, the second privately.
     */
    private static GifInfo chosen, privateGif;
    /**
     * Screenshot IDs taken from chat click commands; insertion order is kept, so iterator().next()
     * yields the first ID seen.
     */
    private static final Set<String> shots = new LinkedHashSet<>();
    /**
     * GIFs decoded from chat style insertions, keyed by ID, so readyGif can find one from an ID
     * read out of a marker file.
     */
    private static final Map<String, GifInfo> gifs = new LinkedHashMap<>();
    /**
     * Flags set by observe; they are only ever switched on, so each one records whether anything
     * matching has ever appeared in chat.
     */
    private static boolean item, publicText, privateText, emoji, privateItem, privateEmoji;
    /**
     * Ping bookkeeping: the start time of the current ping and how many have been started, capped
     * at three.
     */
    private static long pingStarted;
    private static int pingAttempts;
    /**
     * Both exist only between starting a ping and either getting a reply or timing out, after
     * which the pinger is dropped.
     */
    private static ServerStatusPinger statusPinger;
    private static ServerData pendingServer;

    /**
     * All state is static, so no instance is needed.
     */
    private RuntimeTest() {}

    /**
     * Per-frame entry point. Before a world is present, it handles connecting. After joining, it
     * runs observe and then the code for the current role. Every failure ends up in the catch
     * block.
     */
    public static void tick(Minecraft mc) {
        // Skips the call unless at least 100 ms have passed since the last processed tick, which
        // keeps file checks and chat scans to about ten per second.
        if (!ENABLED || finished || System.currentTimeMillis() - lastTick < 100L) return;
        lastTick = System.currentTimeMillis();
        // Throwable is caught so that failed checks, reflection errors and I/O errors all end the
        // run the same way.
        try {
            // Each run has a 15-minute ceiling and each phase its own deadline, reset by next():
            // phase 0 gets 10 minutes to cover startup, connecting and waiting for all three
            // players, and later phases get 3 minutes each. The recipient and the observer stay in
            // phase 1 for the whole session, so only the ceiling bounds them there.
            boolean phased = phase == 0 || role.equals("Luis") || Boolean.getBoolean("chaoschatplus.cameraTest");
            if (lastTick - START > 15 * 60_000L || phased && lastTick - entered > (phase == 0 ? 10 * 60_000L : 3 * 60_000L)) {
                throw new IllegalStateException("Runtime test timed out at phase " + phase + ", screen=" + mc.gui.screen());
            }
            // No world or connection yet: the client is still on the menus, connecting, or
            // loading.
            if (mc.player == null || mc.level == null || mc.getConnection() == null) {
                // Once a world has been seen, losing it means the server dropped the client, so
                // the run fails instead of reconnecting.
                if (joined) throw new IllegalStateException("Disconnected before runtime test completed: " + mc.gui.screen());
                // Every 15 seconds, logs which screen is blocking and saves a startup screenshot
                // to help with diagnosis.
                if (mc.gui.screen() != null && lastTick - lastWaitingLog > 15_000L) {
                    lastWaitingLog = lastTick;
                    ChaosChatPlus.LOGGER.info("[RuntimeTest] waiting on {}", mc.gui.screen().getClass().getName());
                    shot(mc, "startup");
                }
                // The ping starts only from the title screen with no overlay, meaning startup
                // loading is done.
                if (!attemptedConnection && mc.gui.overlay() == null && mc.gui.screen() instanceof TitleScreen) {
                    attemptedConnection = true;
                    // "neoforge" is tested before "forge" because it contains "forge"; for
                    // example, a directory ending in neoforge/run gives 26133, forge/run gives
                    // 26132, and any other path gives 26131.
                    int port = DIR.toString().contains("neoforge") ? 26133 : DIR.toString().contains("forge") ? 26132 : 26131;
                    pendingServer = new ServerData("Runtime", "127.0.0.1:" + port, ServerData.Type.OTHER);
                    pendingServer.ping = -1;
                    statusPinger = new ServerStatusPinger();
                    pingStarted = lastTick;
                    pingAttempts++;
                    statusPinger.pingServer(pendingServer, () -> {}, () -> {}, EventLoopGroupHolder.remote(false));
                }
                if (statusPinger != null) {
                    statusPinger.tick();
                    // After 35 s with no reply, the pinger is dropped. Attempts one and two clear
                    // attemptedConnection, so the next tick on the title screen pings again. The
                    // third timeout throws and fails the run.
                    if (pendingServer.ping < 0 && lastTick - pingStarted > 35_000L) {
                        statusPinger.removeAll();
                        statusPinger = null;
                        if (pingAttempts >= 3) {
                            throw new IllegalStateException("Server status ping failed after three attempts");
                        }
                        attemptedConnection = false;
                        ChaosChatPlus.LOGGER.warn("[RuntimeTest] retrying server status query after timeout, attempt {}", pingAttempts);
                        return;
                    }
                    // A reply proves the server is accepting status queries, so the real
                    // connection starts, with the current screen as its parent.
                    if (pendingServer.ping >= 0) {
                        statusPinger.removeAll();
                        statusPinger = null;
                        ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString(pendingServer.ip), pendingServer, false, null);
                    }
                }
                // This screen is matched by simple class name and replaced with the title screen,
                // so that the connection branch above can trigger.
                if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("AccessibilityOnboardingScreen")) {
                    mc.gui.setScreen(new TitleScreen());
                }
                return;
            }
            // Role is refreshed from the player name on every tick; the three role names compared
            // below pick the path.
            joined = true;
            role = mc.player.getGameProfile().name();
            // Keeps the client running while its window is unfocused, since several clients run
            // side by side.
            mc.options.pauseOnLostFocus = false;
            // A camera run skips chat observation and the three-player roles entirely.
            if (Boolean.getBoolean("chaoschatplus.cameraTest")) { camera(mc); return; }
            // Runs before the phase logic on every tick, so the flags and sets below reflect the
            // latest chat history.
            observe(mc);
            if (phase == 0) {
                // Phase 0 waits until the server mod is detected, the emoji list has at least 197
                // entries, and three players are online.
                if (!ClientState.serverMod() || ClientState.emojis().size() < 197
                        || mc.getConnection().getOnlinePlayers().size() < 3) return;
                // A 2×1 image round-trips through the native conversion. Pixel 0 has alpha 0x7F,
                // and pixel 1 is opaque red.
                var colors = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
                colors.setRGB(0, 0, 0x7F1234AB);
                colors.setRGB(1, 0, 0xFFFF0000);
                // try-with-resources frees the native image after the checks.
                try (var pixels = ShotCache.toNative(colors, true)) {
                    // Both native pixels must match exactly. On the way back, only the RGB of
                    // pixel 0 is compared: 0x7F1234AB & 0xFFFFFF = 0x1234AB.
                    check(pixels.getPixel(0, 0) == 0x7F1234AB && pixels.getPixel(1, 0) == 0xFFFF0000
                            && (ShotCapture.toBuffered(pixels).getRGB(0, 0) & 0xFFFFFF) == 0x1234AB,
                            "ARGB screenshot colors and emoji transparency preserved");
                }
                check(ClientState.items() && ClientState.shots() && ClientState.gifs(),
                        "feature permissions synchronized");
                // Passes if the ranks integration is off; otherwise a prefix must have arrived.
                check(!ChaosChatPlusClient.CHAOS_RANKS || ClientState.prefix() != null, "optional ranks integration state valid");
                // Reads the private static INJECTED set by reflection; an empty set means no
                // server font was injected.
                check(!((Set<?>) field(FontInjector.class, null, "INJECTED")).isEmpty(), "server font injected");
                // Writes "<role>.ready"; the sender's phase 1 waits for the other two players'
                // ready markers.
                mark("ready", "ok");
                next();
                return;
            }
            // Any player name other than the two checked here runs as the observer.
            if (role.equals("Luis")) sender(mc);
            else if (role.equals("Pepe")) recipient(mc);
            else observer(mc);
        } catch (Throwable t) {
            // finished is set before marking, and a failure to write the FAIL marker is swallowed,
            // so the client still stops and never ticks again.
            finished = true;
            ChaosChatPlus.LOGGER.error("[RuntimeTest] FAIL {} phase {}", role, phase, t);
            try { mark("FAIL", t.toString()); } catch (Exception ignored) {}
            mc.stop();
        }
    }

    /**
     * Camera-only sequence: start camera mode and zoom, check the projection, capture, confirm the
     * preview, then report. Each step waits for a delay measured from phase entry.
     */
    private static void camera(Minecraft mc) throws Exception {
        if (phase == 0) {
            if (!ClientState.serverMod() || ClientState.emojis().size() < 197) return;
            ShotCapture.start();
            ShotCapture.scrollZoom(1);
            next();
        } else if (phase == 1 && elapsed() > 1500) {
            // Zooming narrows the camera FOV. For example, with an options FOV of 70 and a zoom of
            // 2, the camera uses 35, and 35 × 2 = 70 is within the 0.5 tolerance.
            float fov = mc.gameRenderer.mainCamera().getFov();
            check(ShotCapture.cameraMode() && ShotCapture.zoom() > 1
                    && Math.abs(fov * ShotCapture.zoom() - mc.options.fov().get()) < 0.5,
                    "camera zoom changes the field of view used by the projection");
            // hudFrames is a private static counter read by reflection; it must have moved while
            // the camera was active.
            check((Integer) field(ShotCapture.class, null, "hudFrames") > 0,
                    "native HUD suppression hook rendered");
            shot(mc, "camera");
            // Phase 2 waits until the capture shows ShotSendScreen.
            ShotCapture.shoot();
            next();
        } else if (phase == 2 && mc.gui.screen() instanceof ShotSendScreen && elapsed() > 1500) {
            check(!ShotCapture.cameraMode(), "camera restores into screenshot preview");
            shot(mc, "preview");
            next();
        } else if (phase == 3 && elapsed() > 1000) {
            // Writes "<role>.camera" with the check count, then stops without waiting for other
            // players' markers.
            mark("camera", "PASS " + checks);
            finished = true;
            mc.stop();
        }
    }

    /**
     * Sender script. Each case returns early until its preconditions hold, and calls next only
     * once its actions have been issued. A phase therefore runs to completion exactly once, and
     * later phases rely on the side effects of earlier ones.
     */
    private static void sender(Minecraft mc) throws Exception {
        switch (phase) {
            case 1 -> {
                // Needs both other players' ready markers and gamemaster permission, because the
                // next line uses the give command.
                if (!exists("Pepe.ready") || !exists("Audit.ready")
                        || !mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
                // The sword lands in slot 0, which phase 2 waits for and then shares with
                // ShareItem(0, ...).
                mc.player.connection.sendCommand("give @s minecraft:diamond_sword");
                // The recipient and observer detect this text by its RUNTIME_PUBLIC marker; the
                // shortcodes provide the emoji that observe looks up by codepoint.
                mc.player.connection.sendChat("RUNTIME_PUBLIC @Pepe :fuego: :corazon:");
                next();
            }
            case 2 -> {
                if (!exists("Pepe.public") || !exists("Audit.public") || mc.player.getInventory().getItem(0).isEmpty()) return;
                check(emoji, "public emoji rendered with server codepoint");
                ClientNetwork.send(new ChatPayloads.ShareItem(0, ""));
                // Opens chat prefilled with ":fue" so phase 3 can test Tab autocomplete.
                mc.gui.setScreen(new ChatScreen(":fue", true));
                next();
            }
            case 3 -> {
                // Waits 1.5 s for the chat to render the item link before clicking it.
                if (elapsed() < 1500 || !exists("Pepe.item")) return;
                ChatBar bar = bar(mc);
                // Sends a real mouse click at the link's on-screen position instead of running the
                // command directly.
                clickLink(mc, "/chatplus item view");
                check(mc.gui.screen() instanceof ItemPreviewScreen, "item link opens preview through mouse input");
                // The item preview replaced the chat screen, so chat is reopened and the bar is
                // fetched again from the new screen.
                mc.gui.setScreen(new ChatScreen(":fue", true));
                bar = bar(mc);
                // Private EditBox read by reflection so its text can be checked after key and
                // character events.
                var input = (EditBox) field(ChatBar.class, bar, "input");
                // SDL scancode 43 = Tab
                check(mc.gui.screen().keyPressed(new KeyEvent(43, 0, 0)),
                        "Tab handles emoji autocomplete");
                check(!input.getValue().equals(":fue"), "autocomplete inserts emoji");
                mc.gui.screen().charTyped(new CharacterEvent('ñ'));
                check(input.getValue().contains("ñ"), "Unicode typing works");
                // The picker opens asynchronously; phase 4 checks for it after 1.5 s.
                bar.togglePicker();
                next();
            }
            case 4 -> {
                if (elapsed() < 1500) return;
                check(field(ChatBar.class, bar(mc), "picker") != null, "emoji picker opens");
                shot(mc, "emojis");
                bar(mc).openGifsForTest();
                next();
            }
            case 5 -> {
                // Static list on GifPanel read by reflection; it must hold at least two GIFs, one
                // for the public send and one for the private send.
                List<?> local = (List<?>) field(GifPanel.class, null, "local");
                if (local.size() < 2 || elapsed() < 2000) return;
                chosen = (GifInfo) local.get(0);
                privateGif = (GifInfo) local.get(1);
                var gif = GifCache.get(chosen);
                // Returns and retries on later ticks until the GIF cache has finished decoding.
                if (!gif.ready) return;
                check(gif.frames.size() > 1, "GIF animation decoded to multiple textures");
                shot(mc, "gifs");
                // Leaves the picker closed, because the Escape check at its end requires that.
                verifyPickerInput(mc, chosen);
                // The GIF IDs go into markers so the other players can look them up with readyGif.
                mark("publicGif", chosen.id());
                mark("privateGif", privateGif.id());
                // The empty last argument sends publicly; phase 10 passes the recipient's name to
                // send privately.
                ClientNetwork.send(new ChatPayloads.SendGif(chosen.id(), "", ""));
                // Closes chat so the camera can start on the game view.
                mc.gui.setScreen(null);
                next();
            }
            case 6 -> {
                if (!exists("Pepe.gif") || !exists("Audit.gif")) return;
                ShotCapture.start();
                ShotCapture.scrollZoom(1);
                check(ShotCapture.cameraMode() && ShotCapture.zoom() > 1, "camera and zoom active");
                next();
            }
            case 7 -> {
                if (elapsed() < 1500) return;
                shot(mc, "camera");
                ShotCapture.shoot();
                next();
            }
            case 8 -> {
                // Waits for the capture to open the send screen; the pattern binding supplies the
                // screen used below.
                if (!(mc.gui.screen() instanceof ShotSendScreen screen) || elapsed() < 1500) return;
                check(!ShotCapture.cameraMode(), "camera restores after capture");
                shot(mc, "preview");
                screen.sendForTest();
                next();
            }
            case 9 -> {
                // The recipient writes the screenshot ID it received into its shot marker; the
                // sender reuses that ID as its own publicShot.
                if (!exists("Pepe.shot") || !exists("Audit.shot")) return;
                publicShot = read("Pepe.shot");
                // Waits until the sender's own cache holds the image too.
                if (ShotCache.get(publicShot) == null) return;
                check(ShotCache.get(publicShot).jpeg().length > 0, "own screenshot roundtrip");
                mc.gui.setScreen(new ChatScreen("", true));
                clickLink(mc, "/chatplus shot view " + publicShot);
                check(mc.gui.screen() instanceof ShotViewerScreen, "screenshot link opens viewer through mouse input");
                next();
            }
            case 10 -> {
                if (elapsed() < 1500) return;
                shot(mc, "viewer");
                mc.gui.setScreen(null);
                // Sets a direct-message target, so the Enter on the next line sends the text
                // privately.
                ClientState.setDmTarget("Pepe");
                mc.gui.setScreen(new ChatScreen("RUNTIME_PRIVATE :corazon:", true));
                // SDL scancode 40 = Enter
                check(mc.gui.screen().keyPressed(new KeyEvent(40, 0, 0)),
                        "Enter submits private-mode chat");
                // The item share and GIF name the recipient explicitly, so both are private as
                // well.
                ClientNetwork.send(new ChatPayloads.ShareItem(0, "Pepe"));
                ClientNetwork.send(new ChatPayloads.SendGif(privateGif.id(), "", "Pepe"));
                next();
            }
            case 11 -> {
                if (!exists("Pepe.private")) return;
                mc.gui.setScreen(new ChatScreen("", true));
                // Opens the DM target picker for the screenshot taken in phase 12.
                bar(mc).dmPickerForTest();
                next();
            }
            case 12 -> {
                if (elapsed() < 1500) return;
                shot(mc, "private_picker");
                // The DM target from phase 10 stays set until phase 14, and this capture is taken
                // without zoom.
                ShotCapture.start();
                ShotCapture.shoot();
                next();
            }
            case 13 -> {
                if (!(mc.gui.screen() instanceof ShotSendScreen screen) || elapsed() < 1000) return;
                screen.sendForTest();
                next();
            }
            case 14 -> {
                // Waits for the recipient's private screenshot ID and the observer's denied
                // marker.
                if (!exists("Pepe.privateShot") || !exists("Audit.denied")) return;
                privateShot = read("Pepe.privateShot");
                ClientState.setDmTarget(null);
                byte[] png;
                // A PNG bundled in the mod's assets is the upload payload; if it is missing, the
                // run fails.
                try (var in = RuntimeTest.class.getResourceAsStream("/assets/chaoschatplus/textures/emoji/fuego.png")) {
                    if (in == null) throw new IllegalStateException("Missing built-in PNG");
                    png = in.readAllBytes();
                }
                // runtime_probe is the name that all three players later wait for before writing
                // their upload markers.
                ClientNetwork.send(new ChatPayloads.UploadEmoji("runtime_probe", png));
                next();
            }
            case 15 -> {
                // Waits until the emoji is both known and has a texture locally, and until both
                // other players report it.
                if (ClientState.emoji("runtime_probe") == null || EmojiTextures.custom("runtime_probe") == null
                        || !exists("Pepe.upload") || !exists("Audit.upload")) return;
                check(ClientState.emoji("runtime_probe") != null, "emoji upload and approval roundtrip");
                // The reload is expected to bring in a further emoji, runtime_added, which phase
                // 16 and the other roles wait for.
                mc.player.connection.sendCommand("chatplus reload");
                mark("reload", "requested");
                next();
            }
            case 16 -> {
                if (ClientState.emoji("runtime_added") == null
                        || !exists("Pepe.reload") || !exists("Audit.reload")) return;
                check(EmojiTextures.custom("runtime_added") != null, "directory reload distributes custom texture");
                // Types both custom emoji into chat so the phase 17 screenshot shows them
                // rendered.
                mc.gui.setScreen(new ChatScreen("Prueba :runtime_probe: :runtime_added:", true));
                next();
            }
            case 17 -> {
                // Waits for the recipient's report of the public screenshot before deleting it.
                if (elapsed() < 1500 || !exists("Pepe.report")) return;
                shot(mc, "custom_emojis");
                mc.player.connection.sendCommand("chatplus shot delete " + publicShot);
                next();
            }
            case 18 -> {
                // Deletion must reach the sender's own cache as well as the recipient and observer
                // markers.
                if (!ShotCache.gone(publicShot) || !exists("Pepe.deleted") || !exists("Audit.deleted")) return;
                check(ShotCache.gone(publicShot), "moderator deletion revokes sender cache");
                // Sends a three-byte shot part, which is not a valid image, and a request for an
                // unknown ID; phase 19 then checks the connection survived.
                ClientNetwork.send(new ChatPayloads.ShotPart(0, 1, new byte[] {1, 2, 3}, ""));
                ClientNetwork.send(new ChatPayloads.RequestShot("missing1"));
                next();
            }
            case 19 -> {
                // Waits at least 2.5 s and until the unknown ID shows as gone, then waits for the
                // private shot to be in cache.
                if (elapsed() < 2500 || !ShotCache.gone("missing1")) return;
                if (ShotCache.get(privateShot) == null) return;
                check(mc.getConnection() != null && ClientState.serverMod(), "invalid image and missing ID handled without disconnect");
                check(ShotCache.get(privateShot) != null, "private screenshot remains available to owner");
                // Writes "<role>.done"; both other roles wait on the sender's done marker before
                // writing their own.
                mark("done", "PASS " + checks);
                next();
            }
            // Polls each tick until all three done markers exist.
            case 20 -> finish(mc);
            default -> throw new IllegalStateException("Unknown sender phase " + phase);
        }
    }

    /**
     * Recipient path, run on every tick from phase 1. Each step is guarded by the absence of its
     * own marker, so it marks at most once; steps fire whenever their data arrives, in any order.
     * The sender's phases wait for these markers.
     */
    private static void recipient(Minecraft mc) throws Exception {
        // check(true, ...) only counts and logs the step; the real condition is in the if.
        if (publicText && emoji && !exists("Pepe.public")) { check(true, "public chat, mention and emoji received"); mark("public", "ok"); }
        if (item && !exists("Pepe.item")) { check(true, "shared item click and hover received"); mark("item", "ok"); }
        if (exists("Luis.publicGif") && readyGif(read("Luis.publicGif")) && !exists("Pepe.gif")) {
            check(true, "public GIF received and animated"); mark("gif", "ok");
        }
        // The first screenshot ID seen is the public one; it is marked only after the image has
        // downloaded.
        if (shots.size() >= 1 && !exists("Pepe.shot")) {
            String id = shots.iterator().next();
            if (ShotCache.get(id) != null) {
                publicShot = id;
                check(true, "public screenshot downloaded"); mark("shot", id);
            }
        }
        if (privateText && privateEmoji && privateItem && exists("Luis.privateGif")
                && readyGif(read("Luis.privateGif")) && !exists("Pepe.private")) {
            check(true, "private text, emoji, item and GIF received"); mark("private", "ok");
        }
        if (shots.size() >= 2 && !exists("Pepe.privateShot")) {
            // The private screenshot is the first ID that differs from the public one.
            String id = shots.stream().filter(s -> !s.equals(publicShot)).findFirst().orElseThrow();
            if (ShotCache.get(id) != null) {
                privateShot = id;
                check(true, "private screenshot downloaded by recipient"); mark("privateShot", id);
            }
        }
        if (ClientState.emoji("runtime_probe") != null && EmojiTextures.custom("runtime_probe") != null) markOnce("upload");
        if (ClientState.emoji("runtime_added") != null && EmojiTextures.custom("runtime_added") != null) markOnce("reload");
        // Reports the public screenshot only after the observer has been denied the private one
        // and the private ID is known.
        if (exists("Audit.denied") && privateShot != null && !exists("Pepe.report")) {
            check(ShotCache.get(publicShot) != null, "public screenshot still available before moderation");
            ClientNetwork.send(new ChatPayloads.ReportShot(publicShot));
            mark("report", "ok");
        }
        // The public screenshot must show as gone after the sender's moderator delete.
        if (publicShot != null && ShotCache.gone(publicShot) && !exists("Pepe.deleted")) {
            check(true, "moderation revokes recipient cache"); mark("deleted", "ok");
        }
        // The recipient writes done only after the sender has done so.
        if (exists("Luis.done") && !exists("Pepe.done")) mark("done", "PASS " + checks);
        // finish is tried on every tick and stops the client once all three done markers exist.
        finish(mc);
    }

    /**
     * Observer path: it confirms public traffic, tries to fetch and report the recipient's private
     * screenshot, and checks that no private data ever reached it. It uses the same marker-guarded
     * steps as the recipient.
     */
    private static void observer(Minecraft mc) throws Exception {
        if (publicText && emoji) markOnce("public");
        if (exists("Luis.publicGif") && readyGif(read("Luis.publicGif"))) markOnce("gif");
        if (!shots.isEmpty() && !exists("Audit.shot")) {
            String id = shots.iterator().next();
            if (ShotCache.get(id) != null) {
                publicShot = id;
                check(true, "third player receives public screenshot"); mark("shot", id);
            }
        }
        // The private screenshot ID comes from the recipient's marker, not from chat. The request
        // and report are resent on every tick until the cache marks that ID as gone.
        if (exists("Pepe.privateShot") && !exists("Audit.denied")) {
            String id = read("Pepe.privateShot");
            ClientNetwork.send(new ChatPayloads.RequestShot(id));
            ClientNetwork.send(new ChatPayloads.ReportShot(id));
            if (!ShotCache.gone(id)) return;
            // The private flags must never have latched for this player, because observe scans the
            // entire chat history.
            check(!privateText && !privateItem, "private text and items hidden from third player");
            // The private GIF's ID, read from the sender's marker, must be missing from this
            // player's decoded GIFs.
            check(!gifs.containsKey(read("Luis.privateGif")), "private GIF hidden from third player");
            check(!shots.contains(id), "private screenshot link hidden from third player");
            check(ShotCache.gone(id), "forged private screenshot request denied");
            mark("denied", "ok");
        }
        if (ClientState.emoji("runtime_probe") != null && EmojiTextures.custom("runtime_probe") != null) markOnce("upload");
        if (ClientState.emoji("runtime_added") != null && EmojiTextures.custom("runtime_added") != null) markOnce("reload");
        // Uses the public screenshot ID recorded when it was downloaded above.
        if (publicShot != null && ShotCache.gone(publicShot)) markOnce("deleted");
        if (exists("Luis.done") && !exists("Audit.done")) {
            // Exactly one screenshot link, the public one, may have been seen during the whole
            // session.
            check(!privateText && !privateItem && shots.size() == 1, "private data remains isolated through entire session");
            mark("done", "PASS " + checks);
        }
        finish(mc);
    }

    /**
     * Walks every stored chat line, not only the visible ones, and latches flags and IDs. Because
     * nothing is ever cleared, a match anywhere in history stays true.
     */
    private static void observe(Minecraft mc) {
        for (var line : ((ChatComponentAccessor) mc.gui.hud.getChat()).chaoschatplus$lines()) {
            var text = new StringBuilder();
            // One-element arrays let the lambda record per-line results that are read after the
            // walk.
            boolean[] lineItem = {false}, lineEmoji = {false};
            // Visits each codepoint with its style; returning true continues to the next
            // codepoint.
            line.content().accept((index, style, cp) -> {
                text.appendCodePoint(cp);
                if (ClientState.emojiByCodepoint(cp) != null) { emoji = true; lineEmoji[0] = true; }
                if (style.getClickEvent() instanceof ClickEvent.RunCommand command
                        && command.command().startsWith("/chatplus shot view "))
                    shots.add(command.command().substring("/chatplus shot view ".length()));
                if (style.getClickEvent() instanceof ClickEvent.RunCommand command
                        && command.command().equals("/chatplus item view") && style.getHoverEvent() != null) { item = true; lineItem[0] = true; }
                if (style.getInsertion() != null && style.getInsertion().startsWith("chaoschatplus:gif:")) {
                    // Insertions that fail to decode are skipped.
                    GifInfo gif = GifInfo.decode(style.getInsertion().substring("chaoschatplus:gif:".length()));
                    if (gif != null) gifs.put(gif.id(), gif);
                }
                return true;
            });
            publicText |= text.toString().contains("RUNTIME_PUBLIC");
            privateText |= text.toString().contains("RUNTIME_PRIVATE");
            privateEmoji |= text.toString().contains("RUNTIME_PRIVATE") && lineEmoji[0];
            // A private item is a line that has an item link together with the ✉ character.
            privateItem |= lineItem[0] && text.toString().contains("✉");
        }
    }

    /**
     * True only for a GIF that was seen in chat, has finished decoding, and has more than one
     * frame, meaning it is animated.
     */
    private static boolean readyGif(String id) {
        var info = gifs.get(id);
        return info != null && GifCache.get(info).ready && GifCache.get(info).frames.size() > 1;
    }

    /**
     * Gets the chat bar through the SelfTest.BarAccess view of the current screen; throws if the
     * screen has no bar.
     */
    private static ChatBar bar(Minecraft mc) {
        if (mc.gui.screen() instanceof SelfTest.BarAccess access && access.chaoschatplus$bar() != null)
            return access.chaoschatplus$bar();
        throw new IllegalStateException("Chat bar missing on " + mc.gui.screen());
    }

    /**
     * Reflective read of a declared field, public or not; owner is null for static fields.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        var f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Each phase change resets the phase timer used by elapsed and by the phase deadline in tick.
     */
    private static void next() { phase++; entered = System.currentTimeMillis(); ChaosChatPlus.LOGGER.info("[RuntimeTest] {} phase {}", role, phase); }
    private static long elapsed() { return System.currentTimeMillis() - entered; }
    private static boolean exists(String name) { return Files.exists(DIR.resolve(name)); }
    /**
     * Strips surrounding whitespace so that IDs read back from markers compare equal.
     */
    private static String read(String name) throws Exception { return Files.readString(DIR.resolve(name)).strip(); }
    /**
     * Creates the directory if needed and writes "<role>.<name>"; a role of X marking "ready"
     * writes the file X.ready, replacing any earlier content.
     */
    private static void mark(String name, String value) throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve(role + "." + name), value);
    }
    /**
     * Checks this player's own marker, so repeated calls count and log only once.
     */
    private static void markOnce(String name) throws Exception {
        if (!exists(role + "." + name)) { check(true, name + " synchronized"); mark(name, "ok"); }
    }
    /**
     * Throws with the label on failure, which tick's catch turns into a FAIL marker. On success,
     * it increments checks.
     */
    private static void check(boolean condition, String label) {
        if (!condition) throw new IllegalStateException(label);
        checks++;
        ChaosChatPlus.LOGGER.info("[RuntimeTest] PASS {}: {}", role, label);
    }

    /**
     * Drives the GIF panel with synthetic SDL input and reads its private state to see the
     * effects. It must run while the picker is open, and it leaves the picker closed.
     */
    private static void verifyPickerInput(Minecraft mc, GifInfo gif) throws Exception {
        Object picker = field(ChatBar.class, bar(mc), "picker");
        GifPanel panel = (GifPanel) field(EmojiPicker.class, picker, "gifs");
        // The point lies 2 pixels in from the panel's left edge and 2 pixels below its header.
        double x = (Integer) field(GifPanel.class, panel, "x") + 2;
        double y = (Integer) field(GifPanel.class, panel, "y") + (Integer) field(GifPanel.class, null, "HEADER") + 2;
        // Favorite state is recorded first so that the second right-click can be checked to
        // restore it.
        boolean original = ClientPrefs.isFavoriteGif(gif.id());
        // SDL button 3 = right mouse button
        var rightClick = new MouseButtonEvent(x, y, new MouseButtonInfo(3, 0));
        mc.gui.screen().mouseClicked(rightClick, false);
        boolean changed = ClientPrefs.isFavoriteGif(gif.id()) != original;
        mc.gui.screen().mouseClicked(rightClick, false);
        check(changed && ClientPrefs.isFavoriteGif(gif.id()) == original,
                "SDL right-click toggles GIF favorites and restores them");

        // SDL scancodes: 42 = Backspace, 40 = Enter, 41 = Escape
        mc.gui.screen().charTyped(new CharacterEvent('x'));
        mc.gui.screen().keyPressed(new KeyEvent(42, 0, 0));
        check(field(GifPanel.class, panel, "query").equals(""), "SDL Backspace edits GIF search");
        check(mc.gui.screen().keyPressed(new KeyEvent(40, 0, 0)), "SDL Enter submits GIF search");
        mc.gui.screen().keyPressed(new KeyEvent(41, 0, 0));
        check(field(ChatBar.class, bar(mc), "picker") == null, "SDL Escape closes the GIF picker");
    }

    /**
     * Finds the first visible chat line containing a glyph whose click runs the command, then
     * clicks the middle of that glyph. Throws if no visible line has it.
     */
    private static void clickLink(Minecraft mc, String command) {
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.gui.hud.getChat();
        var lines = chat.chaoschatplus$lines();
        double scale = chat.chaoschatplus$scale();
        // Only rows on the current chat page can be clicked.
        for (int row = 0; row < Math.min(lines.size(), mc.gui.hud.getChat().getLinesPerPage()); row++) {
            double[] x = {0}, target = {-1};
            lines.get(row).content().accept((i, style, cp) -> {
                int width = mc.font.width(FormattedCharSequence.codepoint(cp, style));
                if (style.getClickEvent() instanceof ClickEvent.RunCommand click
                        && click.command().equals(command)) {
                    // The middle of the matching glyph, at least 1 pixel in; for example, an
                    // 8-pixel glyph after 20 pixels of text gives 24.
                    target[0] = x[0] + Math.max(1, width / 2.0);
                    return false;
                }
                x[0] += width;
                return true;
            });
            if (target[0] >= 0) {
                // Row 0 is drawn lowest. For example, with a scaled height of 240, a line height
                // of 9 and scale 1, row 0 is clicked at y = 240 − 40 − 4.5 = 195.5, and row 1 at
                // 186.5.
                double mx = (4 + target[0]) * scale;
                double my = mc.getWindow().getGuiScaledHeight() - 40
                        - (row + 0.5) * chat.chaoschatplus$lineHeight() * scale;
                // Button 1 is the SDL left button.
                mc.gui.screen().mouseClicked(new MouseButtonEvent(mx, my,
                        new MouseButtonInfo(1, 0)), false);
                return;
            }
        }
        throw new IllegalStateException("Chat link not found: " + command);
    }
    /**
     * Saves the main render target under the game directory as runtime_<name>.png; the result
     * message is ignored.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "runtime_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, msg -> {});
    }
    /**
     * Every role calls this; it stops the client only after all three players have written their
     * done markers.
     */
    private static void finish(Minecraft mc) throws Exception {
        if (!exists("Luis.done") || !exists("Pepe.done") || !exists("Audit.done")) return;
        finished = true;
        ChaosChatPlus.LOGGER.info("[RuntimeTest] COMPLETE {}: {} checks", role, checks);
        mc.stop();
    }
}
