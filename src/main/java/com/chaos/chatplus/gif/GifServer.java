package com.chaos.chatplus.gif;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.perm.Perms;
import com.chaos.chatplus.platform.ServerNetwork;
import com.chaos.chatplus.server.ChatServer;
import com.chaos.chatplus.server.Mentions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * Le sirve los resultados de búsqueda a los clientes y crea los mensajes con GIF:
 * para clientes con el mod, el GIF va en el {@code insertion} de un espacio tras el
 * encabezado; para el resto, solo el nombre del GIF.
 */
public final class GifServer {
    /** Marcador que reconoce el cliente. */
    public static final String MARK = "chaoschatplus:gif:";
    /** Altura en líneas que se reserva para el GIF en el chat. */
    public static final int LINES = 4;
    /** Color de los mensajes privados. */
    public static final int PRIVATE_COLOR = 0xD6B4FF;
    /**
     * Time of each player's last successful send, in milliseconds.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private GifServer() {}

    public static boolean canUse(ServerPlayer player) {
        return Perms.can(player, ChatConfig.get().gifs.access);
    }

    /** Manda al cliente las categorías y los GIF locales que coinciden con la búsqueda. */
    public static void search(ServerPlayer player, String query) {
        // Players without access get no reply at all.
        if (!canUse(player)) return;
        JsonObject o = new JsonObject();
        o.addProperty("query", query);
        JsonArray cats = new JsonArray();
        GifRegistry.categories().forEach(cats::add);
        o.add("categories", cats);
        o.add("local", array(GifRegistry.search(query)));
        // The server only fills "local"; "results" is always empty.
        o.add("results", new JsonArray());
        ServerNetwork.send(player, new ChatPayloads.GifResults(ChatPayloads.gzip(o.toString())));
    }

    private static JsonArray array(List<GifInfo> list) {
        JsonArray a = new JsonArray();
        list.forEach(g -> a.add(g.toJson()));
        return a;
    }

    /** Manda los bytes de un GIF local. */
    public static void request(ServerPlayer player, String id) {
        byte[] data = GifRegistry.data(id);
        // Array vacío si el GIF no existe.
        ServerNetwork.send(player, new ChatPayloads.GifData(id, data == null ? new byte[0] : data));
    }

    /**
     * Envía un GIF por todo el chat, o en privado a {@code targetName} (con copia al
     * emisor y aviso al destinatario).
     */
    public static void send(ServerPlayer player, String id, String klipyInfo, String targetName) {
        if (!canUse(player)) {
            player.sendSystemMessage(Lang.tr("gif.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        // Seconds to milliseconds: 5 gives 5000.
        long cooldown = ChatConfig.get().gifs.cooldownSeconds * 1000L;
        Long last = LAST.get(player.getUUID());
        // Gamemaster-level players skip the cooldown. LAST is only updated once a send goes
        // through, so rejected attempts don't restart it.
        if (last != null && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                && System.currentTimeMillis() - last < cooldown) {
            // Rounded up to whole seconds: 1200 ms left shows 2.
            long left = (cooldown - (System.currentTimeMillis() - last) + 999) / 1000;
            player.sendSystemMessage(Lang.tr("cooldown", left).withStyle(ChatFormatting.RED));
            return;
        }
        // Any id without "local:" is checked as an online GIF; klipyInfo is only used in that
        // case.
        GifInfo info = id.startsWith("local:")
                ? GifRegistry.info(id)
                : OnlineGifs.fromClient(id, klipyInfo);
        if (info == null) {
            player.sendSystemMessage(Lang.tr("gif.not_found").withStyle(ChatFormatting.RED));
            return;
        }
        ServerPlayer target = null;
        if (!targetName.isEmpty()) {
            // An offline target aborts before the cooldown is recorded.
            target = player.level().getServer().getPlayerList().getPlayerByName(targetName);
            if (target == null) {
                player.sendSystemMessage(Lang.tr("dm.offline", targetName).withStyle(ChatFormatting.RED));
                return;
            }
        }
        LAST.put(player.getUUID(), System.currentTimeMillis());
        ChaosChatPlus.LOGGER.info("[ChatPlus] {} envió el GIF {} ({}){}", player.getGameProfile().name(),
                info.name(), info.id(), target == null ? "" : " en privado a " + target.getGameProfile().name());
        if (target == null) {
            for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers())
                viewer.sendSystemMessage(message(viewer, player, null, info));
        } else {
            player.sendSystemMessage(message(player, player, target, info));
            // A private GIF to oneself gives a single copy and no ping.
            if (target != player) {
                target.sendSystemMessage(message(target, player, target, info));
                Mentions.ping(target, player);
            }
        }
    }

    /** Encabezado del mensaje con GIF, público o privado. */
    private static Component header(ServerPlayer viewer, ServerPlayer sender, @Nullable ServerPlayer target) {
        if (target == null)
            return Lang.tr("gif.sent", sender.getDisplayName()).withStyle(ChatFormatting.GRAY);
        MutableComponent h = viewer == sender
                ? Lang.tr("dm.gif_out", target.getDisplayName())
                : Lang.tr("dm.gif_in", sender.getDisplayName());
        // Shift-click inserts a /msg reply to the other party of the conversation.
        return Component.literal("✉ ").append(h).withStyle(s -> s.withColor(PRIVATE_COLOR)
                .withInsertion("/msg " + (viewer == sender ? target : sender).getGameProfile().name() + " "));
    }

    private static Component message(ServerPlayer viewer, ServerPlayer sender, @Nullable ServerPlayer target, GifInfo info) {
        if (ChatServer.isModded(viewer)) {
            MutableComponent m = Component.empty().append(header(viewer, sender, target));
            // The GIF rides in the insertion of a single space on its own line; the client finds
            // it by the MARK prefix.
            m.append("\n").append(Component.literal(" ").withStyle(s -> s.withInsertion(MARK + info.encode())));
            // Adds LINES - 1 blank lines, so LINES lines sit below the header for the image.
            for (int i = 1; i < LINES; i++) m.append("\n ");
            return m;
        }
        // Cliente sin mod: solo el nombre, con enlace a la página si es un GIF online.
        MutableComponent name = Component.literal(info.name()).withStyle(ChatFormatting.AQUA);
        // Local GIFs never get a link; online ones get one only when they have a page.
        if (!info.local() && !info.page().isEmpty())
            name = name.withStyle(s -> s.withUnderlined(true)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(info.page()))));
        if (target != null)
            return Component.literal("✉ ")
                    .append(Lang.tr("dm.gif_vanilla", sender.getDisplayName(), name))
                    .withStyle(s -> s.withColor(PRIVATE_COLOR));
        return Lang.tr("gif.sent_vanilla", sender.getDisplayName(), name).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Drops the player's cooldown entry; their next send is not rate-limited.
     */
    public static void forget(ServerPlayer player) {
        LAST.remove(player.getUUID());
    }
}
