// Part of the stand-in host (not the real game or loader): runs the stand-in server with the mod
// loaded the way Fabric or Forge loads it, and plays a script of actions, one a line, printing
// what every player receives.
package standin.host;

import com.chaos.chatplus.forge.ForgeNetwork;
import com.chaos.ranks.rank.RankDef;
import com.chaos.ranks.rank.RankStore;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.net.PayloadCatalog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import standin.services.KlipyService;
import standin.services.ModerationService;

public final class Host {
    private static final Pattern SHOT_VIEW = Pattern.compile("/chatplus shot view ([a-z0-9]+)");
    private final PrintStream out;
    private final boolean forge;
    private final boolean ranks;
    private final Path gameDir;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /** The modded game's English: the vanilla keys and each loaded mod's. */
    private Language modded = Language.VANILLA;
    private MinecraftServer server;
    private LocalClient local;
    private String localName;
    private boolean started;
    private boolean stopped;
    /** The last screenshot id a player was offered, for "$shot" in later actions. */
    private String lastShot = "";

    private Host(String[] args, PrintStream out) throws Exception {
        this.out = out;
        var list = Arrays.asList(args);
        forge = list.contains("forge");
        ranks = list.contains("--ranks");
        int dir = list.indexOf("--dir");
        gameDir = dir >= 0 ? Path.of(args[dir + 1]) : Files.createTempDirectory("standin-game");
        Files.createDirectories(gameDir.resolve("config"));
    }

    /** Entry used by standin.launch.Launcher inside the game class loader. */
    public static void run(String[] args, BufferedReader script, PrintStream out) throws Exception {
        PrintStream err = System.err;
        // The mod's log (slf4j-simple writes to System.err) joins the run's output.
        System.setErr(out);
        try {
            Host host = new Host(args, out);
            host.load();
            for (String line; (line = script.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                host.action(line.replace("$shot", host.lastShot).split(" "));
                if (host.stopped) break;
                // Tasks the server queued run only here, after each action, and during wait and
                // tick, rather than in a running server loop.
                if (host.server != null) host.server.runAllTasks();
            }
            if (host.started && !host.stopped) host.action(new String[] {"stop"});
        } finally {
            System.setErr(err);
        }
    }

    /** What the loader does before the game starts: its mod list, then the mod's entry points. */
    private void load() throws Exception {
        String version = FabricLoader.declaredVersion();
        Map<String, String> mods = new LinkedHashMap<>();
        mods.put("chaoschatplus", version);
        mods.put("minecraft", "stand-in");
        mods.put(forge ? "forge" : "fabricloader", "stand-in");
        if (ranks) mods.put("chaosranks", "stand-in");
        modded = new Language(mods.keySet());
        Language.inject(modded);
        if (forge) {
            FMLPaths.setGameDir(gameDir);
            ModList.setUp(mods);
            for (Class<?> type : modClasses()) {
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
                type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
                local = new LocalClient(gameDir, true, out);
                // Each mod's client setup is posted right after its own constructor and its queued
                // work runs at once, whereas Forge constructs every mod before client setup and
                // runs queued work afterwards on the main thread.
                FMLClientSetupEvent setup = FMLClientSetupEvent.getBus(context.getModBusGroup()).post(new FMLClientSetupEvent());
                setup.runWork();
            }
        } else {
            FabricLoader.setUp(gameDir.resolve("config"), mods);
            JsonObject entries = JsonParser.parseReader(new InputStreamReader(
                    Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("entrypoints");
            for (var e : entries.getAsJsonArray("main")) {
                ((net.fabricmc.api.ModInitializer) newInstance(e.getAsString())).onInitialize();
            }
            local = new LocalClient(gameDir, false, out);
            for (var e : entries.getAsJsonArray("client")) {
                ((net.fabricmc.api.ClientModInitializer) newInstance(e.getAsString())).onInitializeClient();
            }
        }
    }

    private static Object newInstance(String name) throws Exception {
        return Class.forName(name, true, Host.class.getClassLoader()).getConstructor().newInstance();
    }

    /** Forge finds its mods by their @Mod annotation: every class of the mod's own package tree. */
    private static java.util.List<Class<?>> modClasses() throws Exception {
        Path root = Path.of(Host.class.getResource("/META-INF/mods.toml").toURI()).getParent().getParent();
        java.util.List<Class<?>> out = new java.util.ArrayList<>();
        try (var files = Files.walk(root.resolve("com/chaos"))) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) continue;
                String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (name.contains(".mixin.")) continue;
                Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class)) out.add(type);
            }
        }
        return out;
    }

    /** The server, started on first use; actions before that (teams, files) see it unstarted. */
    private MinecraftServer server() {
        if (!started) start();
        return server;
    }

    private MinecraftServer created() {
        if (server == null) server = new MinecraftServer(c -> out.println("[console] " + render(c)));
        return server;
    }

    private void start() {
        started = true;
        created();
        if (forge) {
            server.chatEventHook = (player, message) -> ServerChatEvent.BUS.post(new ServerChatEvent(player, message)).getMessage();
            RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        } else {
            server.setChatDecorator(ServerMessageDecoratorEvent.EVENT.invoker()::decorate);
            // Passes null for the registry access and the environment, both of which Fabric
            // supplies on a real server.
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), null, null);
        }
        try {
            // A listener that throws ends the run with one line of output instead of crashing the
            // server, and the script stops once the current action returns.
            if (forge) ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
            else ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            out.println("server started");
        } catch (RuntimeException e) {
            out.println("server start failed: " + e.getMessage());
            stopped = true;
        }
    }

    private void action(String[] a) throws Exception {
        switch (a[0]) {
            case "start" -> server();
            case "team" -> created().getScoreboard().addPlayerTeam(a[1]);
            case "write" -> {
                Path file = gameDir.resolve(a[1]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, rest(a, 2));
            }
            case "delete" -> Files.delete(gameDir.resolve(a[1]));
            case "copy" -> {
                Path file = gameDir.resolve(a[2]);
                Files.createDirectories(file.getParent());
                Files.copy(Path.of(a[1]), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            case "join" -> join(a[1], a.length > 2 ? a[2] : "modded");
            case "leave" -> leave(player(a[1]));
            case "op" -> {
                server().setOpLevel(player(a[1]).getUUID(), Integer.parseInt(a[2]));
                if (a[1].equals(localName)) local.opLevel(Integer.parseInt(a[2]));
            }
            case "client" -> local.action(a, rest(a, 2));
            case "give" -> give(player(a[1]), a);
            case "chat" -> player(a[1]).connection.handleChat(rest(a, 2));
            case "cmd" -> {
                if (a[1].equals("console")) server().getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest(a, 2));
                else player(a[1]).connection.handleChatCommand(rest(a, 2));
            }
            case "msg" -> player(a[1]).connection.handleChatCommand("msg " + rest(a, 2));
            case "kill" -> {
                ServerPlayer killer = a.length > 2 ? player(a[2]) : null;
                player(a[1]).die(new DamageSource(killer, killer != null ? killer.getMainHandItem() : ItemStack.EMPTY));
            }
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "wait" -> {
                // Real time passes and queued tasks run every 10 ms, but unlike a running server
                // no ticks pass; the tick action does that.
                long until = System.currentTimeMillis() + (a.length > 1 ? Long.parseLong(a[1]) : 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(10);
                    server().runAllTasks();
                }
            }
            case "upload-emoji" -> payload(a[1], new ChatPayloads.UploadEmoji(a[2], Files.readAllBytes(Path.of(a[3]))));
            case "share" -> payload(a[1], new ChatPayloads.ShareItem(Integer.parseInt(a[2]), a.length > 3 ? a[3] : ""));
            case "shot" -> {
                byte[] data = Files.readAllBytes(Path.of(a[2]));
                int parts = Math.max(1, (data.length + ChatPayloads.SHOT_PART - 1) / ChatPayloads.SHOT_PART);
                for (int i = 0; i < parts; i++) {
                    byte[] chunk = Arrays.copyOfRange(data, i * ChatPayloads.SHOT_PART, Math.min(data.length, (i + 1) * ChatPayloads.SHOT_PART));
                    payload(a[1], new ChatPayloads.ShotPart(i, parts, chunk, a.length > 3 ? a[3] : ""));
                }
            }
            case "request-shot" -> payload(a[1], new ChatPayloads.RequestShot(a[2]));
            case "report-shot" -> payload(a[1], new ChatPayloads.ReportShot(a[2]));
            case "gif-search" -> payload(a[1], new ChatPayloads.GifSearch(rest(a, 2)));
            case "gif-request" -> payload(a[1], new ChatPayloads.GifRequest(a[2]));
            case "send-gif" -> payload(a[1], new ChatPayloads.SendGif(a[2], a.length > 4 ? rest(a, 4) : "", a.length > 3 && !a[3].equals("-") ? a[3] : ""));
            case "stop" -> {
                if (forge) ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server()));
                else ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server());
                out.println("server stopped");
                stopped = true;
            }
            case "echo" -> out.println(rest(a, 1));
            case "rank" -> RankStore.define(new RankDef(a[1], a[2], Integer.parseInt(a[3].substring(1), 16),
                    a.length > 4 ? a[4] : "", 0xAAAAAA));
            case "rank-member" -> RankStore.assign(player(a[1]).getUUID(), a[2]);
            case "klipy" -> {
                if (a[1].equals("start")) System.setProperty("chaoschatplus.klipy.url", KlipyService.start());
                else KlipyService.add(a[1], rest(a, 2));
            }
            case "moderation" -> System.setProperty("chaoschatplus.moderation.url",
                    a[1].equals("down") ? ModerationService.unreachable() : ModerationService.start());
            default -> throw new IllegalArgumentException("Unknown action: " + a[0]);
        }
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, Math.min(from, a.length), a.length));
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    /** A client connects: configuration (where Fabric's handshake check runs), then play. */
    private void join(String name, String kind) {
        MinecraftServer server = server();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        boolean isLocal = kind.equals("local");
        // A client without the mod reads the mod's lines through their fallback text.
        boolean vanilla = kind.equals("vanilla");
        Connection connection = new Connection(packet -> {
            receive(name, packet, vanilla);
            if (isLocal) local.receive(packet);
        });
        if (isLocal) {
            localName = name;
            local.announce(connection);
        }
        if (kind.equals("modded")) {
            // Another copy of the mod: it announces the handshake and every clientbound payload.
            connection.configurationChannels.add(ChatPayloads.Hello.TYPE.id());
            PayloadCatalog.ALL.stream().filter(e -> !e.toServer()).forEach(e -> connection.channels.add(e.type().id()));
            if (forge) connection.channels.add(ForgeNetwork.CHANNEL.getName());
        }
        // Only Fabric runs the configuration phase here, so no Forge handshake happens and a Forge
        // client goes straight into play.
        if (!forge) {
            ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(new ServerConfigurationPacketListenerImpl(connection), server);
            if (!connection.isConnected()) return;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        if (isLocal) local.login(connection, profile, players.values().stream().map(ServerPlayer::getGameProfile).toList());
        else if (localName != null) local.otherJoined(profile);
        players.put(name, player);
        server.getPlayerList().placeNewPlayer(connection, player, new CommonListenerCookie(profile));
        if (isLocal) local.joined(player);
        if (forge) PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        else ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
    }

    private void leave(ServerPlayer player) {
        if (forge) PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        else ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.connection.getConnection().handleDisconnection();
        player.connection.removePlayerFromWorld();
        players.values().remove(player);
        if (player.getGameProfile().name().equals(localName)) {
            local.disconnect();
            localName = null;
        } else if (localName != null) {
            local.otherLeft(player.getGameProfile());
        }
    }

    private void give(ServerPlayer player, String[] a) {
        int slot = a[2].equals("hand") ? player.getInventory().getSelectedSlot() : Integer.parseInt(a[2]);
        ItemStack stack = new ItemStack(Item.of(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1);
        if (a.length > 5) stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(rest(a, 5)));
        player.getInventory().setItem(slot, stack);
        if (player.getGameProfile().name().equals(localName)) local.give(slot, stack);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.runAllTasks();
            // Each tick here only runs queued tasks, adds one to every player's play-time
            // statistic and fires the end-of-tick event; the real server also ticks the world and
            // its entities.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) p.getStats().increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
            if (forge) TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
            else ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            if (local != null) local.tick();
        }
    }

    /** A payload from a player's client, through the loader's network. */
    private void payload(String name, CustomPacketPayload payload) {
        ServerPlayer player = player(name);
        // On Forge the payload goes through the channel's encode and decode round trip before its
        // handler sees it.
        if (forge) ForgeNetwork.CHANNEL.receiveOnServer(player, payload);
        else ServerPlayNetworking.deliver(player, payload);
    }

    private void receive(String name, Packet packet, boolean vanilla) {
        // A vanilla client lacks the mod's language keys, so its lines are rendered with only the
        // vanilla language in place, and the modded language is restored afterwards even if
        // printing throws.
        if (vanilla) Language.inject(Language.VANILLA);
        try {
            print(name, packet);
        } finally {
            Language.inject(modded);
        }
    }

    private void print(String name, Packet packet) {
        String line = packet instanceof ClientboundSystemChatPacket p ? (p.overlay() ? "actionbar: " : "system: ") + render(p.content())
                : packet instanceof ClientboundPlayerChatPacket p ? "chat: " + render(p.chatType().decorate(p.message().decoratedContent()))
                : packet instanceof ClientboundDisguisedChatPacket p ? "chat: " + render(p.chatType().decorate(p.message()))
                : packet instanceof ClientboundSoundPacket p ? "sound: " + p.sound().value().location()
                : packet instanceof ClientboundCustomPayloadPacket p ? "payload " + describe(p.payload())
                : packet instanceof ClientboundDisconnectPacket p ? "disconnected: " + render(p.reason())
                : packet.toString();
        Matcher m = SHOT_VIEW.matcher(line);
        while (m.find()) lastShot = m.group(1);
        out.println("[" + name + "] " + line);
    }

    /** A payload's type and fields: byte arrays by size, components as text. */
    private static String describe(CustomPacketPayload payload) {
        StringBuilder sb = new StringBuilder(payload.type().id().toString());
        for (RecordComponent c : payload.getClass().getRecordComponents()) {
            Object v;
            try {
                v = c.getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Gzipped JSON bodies are shown as their text.
            if (v instanceof byte[] b) {
                String text = b.length > 2 && b[0] == 0x1f && b[1] == (byte) 0x8b ? ChatPayloads.gunzip(b) : "";
                v = text.startsWith("{") ? text : b.length + " bytes";
            }
            if (v instanceof Optional<?> o) v = o.map(x -> x instanceof Component comp ? render(comp) : x).orElse("-");
            sb.append(' ').append(c.getName()).append('=').append(v);
        }
        return sb.toString();
    }

    /** Plain text with markers: {emoji:XXXX} glyphs, then insertion, click, hover, bold, and a colour
     *  that stands out (on bold or inserting text, or other than the line's first colour). */
    public static String render(Component component) {
        StringBuilder sb = new StringBuilder();
        Object[] base = {null};
        component.visit((style, text) -> {
            if (text.isEmpty()) return Optional.empty();
            if (style.getFont() instanceof FontDescription.Resource r && r.id().getPath().equals("emoji")) {
                text.codePoints().forEach(cp -> sb.append(String.format("{emoji:%04X}", cp)));
            } else {
                sb.append(text);
            }
            if (base[0] == null) base[0] = style.getColor() == null ? "" : style.getColor();
            marks(sb, style, style.getColor() != null && !style.getColor().equals(base[0]));
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    private static void marks(StringBuilder sb, Style style, boolean otherColor) {
        if (style.getInsertion() != null) sb.append("{ins:").append(style.getInsertion()).append('}');
        ClickEvent click = style.getClickEvent();
        if (click instanceof ClickEvent.RunCommand c) sb.append("{run:").append(c.command()).append('}');
        if (click instanceof ClickEvent.SuggestCommand c) sb.append("{suggest:").append(c.command()).append('}');
        if (click instanceof ClickEvent.OpenUrl c) sb.append("{url:").append(c.uri()).append('}');
        if (click instanceof ClickEvent.OpenFile c) sb.append("{file:").append(c.path()).append('}');
        HoverEvent hover = style.getHoverEvent();
        if (hover instanceof HoverEvent.ShowText h) sb.append("{hover:").append(render(h.value())).append('}');
        if (hover instanceof HoverEvent.ShowItem h) sb.append("{item:").append(h.item().item().id()).append(" x").append(h.item().count()).append('}');
        if (style.isBold()) sb.append("{bold}");
        if ((style.isBold() || style.getInsertion() != null || otherColor) && style.getColor() != null) sb.append("{color:").append(style.getColor()).append('}');
    }
}
