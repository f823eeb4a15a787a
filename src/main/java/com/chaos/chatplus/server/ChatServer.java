/*
 * Routes client payloads onto the server thread and keeps each modded client's view of its
 * permissions, emoji set and rank prefix up to date. Each receiver hands its work to
 * server().execute, so every handler runs on the server thread. sync compares a fingerprint of
 * permission level and rank, the emoji registry version and the prefix text against the record
 * kept in SENT from the last push, and sends only the payloads whose inputs changed. join,
 * resyncPrepared and a forced sync clear or bypass that record, so everything goes out again. tick
 * drives the once-a-second check and the five-second resource poll, and an accepted emoji upload
 * ends in resyncAll.
 */
package com.chaos.chatplus.server;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.Lang;
import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiImages;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.gif.GifServer;
import com.chaos.chatplus.gif.OnlineGifs;
import com.chaos.chatplus.net.ChatPayloads;
import com.chaos.chatplus.pack.FontSync;
import com.chaos.chatplus.perm.Perms;
import com.chaos.chatplus.platform.ServerNetwork;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;

/**
 * Server side of the mod: payload receivers, per-player sync of permissions, emojis and
 * rank prefix to modded clients, and emoji uploads.
 */
public final class ChatServer {

    /**
     * Fingerprint of what was last pushed to one player; sync compares each field separately to
     * decide which payloads to resend.
     */
    private record Sent(String permKey, int emojiVersion, String prefixKey) {
    }

    /**
     * Keyed by player UUID. A missing entry means the next non-forced sync sends everything; join,
     * leave, stop and resyncPrepared remove entries.
     */
    private static final Map<UUID, Sent> SENT = new ConcurrentHashMap<>();
    /** Server ticks; the sync poll runs once a second instead of every 50 ms. */
    private static int ticks;

    /** Upload cooldown tracking: uuid -> last upload time. */
    private static final Map<UUID, Long> LAST_UPLOAD = new ConcurrentHashMap<>();

    private ChatServer() {
    }

    /**
     * Every handler defers its work through server().execute, so no player or world state is
     * touched from the network thread that delivered the payload.
     */
    public static void registerReceivers() {
        ServerNetwork.registerGlobalReceiver(ChatPayloads.ShareItem.TYPE,
                (payload, context) -> context.server().execute(() -> ItemShare.shareSlot(
                        context.player(), payload.slot(), payload.target())));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.ShotPart.TYPE,
                (payload, context) -> context.server().execute(
                        () -> Shots.onPart(context.player(), payload)));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.RequestShot.TYPE,
                (payload, context) -> context.server().execute(
                        () -> Shots.send(context.player(), payload.id())));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.ReportShot.TYPE,
                (payload, context) -> context.server().execute(
                        () -> Shots.report(context.player(), payload.id())));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.GifSearch.TYPE,
                (payload, context) -> context.server().execute(
                        () -> GifServer.search(context.player(), payload.query())));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.GifRequest.TYPE,
                (payload, context) -> context.server().execute(
                        () -> GifServer.request(context.player(), payload.id())));
        ServerNetwork.registerGlobalReceiver(ChatPayloads.SendGif.TYPE,
                (payload, context) -> context.server().execute(() -> GifServer.send(
                        context.player(), payload.id(), payload.info(), payload.target())));
        // upload does its own permission, cooldown and size checks before it reaches the registry.
        ServerNetwork.registerGlobalReceiver(ChatPayloads.UploadEmoji.TYPE,
                (payload, context) -> context.server().execute(() -> upload(context.player(), payload)));
    }

    /**
     * A client counts as modded when it can receive the ServerInfo payload; the sync payloads are
     * only ever sent to such players.
     */
    public static boolean isModded(ServerPlayer player) {
        return ServerNetwork.canSend(player, ChatPayloads.ServerInfo.TYPE);
    }

    /** Called when a player joins. */
    public static void join(ServerPlayer player) {
        // Dropping any stale record first means a rejoining player is never compared against the
        // state from an earlier session.
        SENT.remove(player.getUUID());
        if (isModded(player)) {
            // Only modded players get the font data and the forced full sync; vanilla players get
            // nothing here.
            FontSync.send(player);
            sync(player, true);
        }
    }

    /**
     * Releases per-player state held here and by the item-share, screenshot and GIF handlers.
     */
    public static void leave(ServerPlayer player) {
        SENT.remove(player.getUUID());
        ItemShare.forget(player);
        Shots.forget(player);
        GifServer.forget(player);
    }

    /** Clears per-session state and stops the resource poll worker. */
    public static void stop() {
        SENT.clear();
        ResourceReload.stop();
        LAST_UPLOAD.clear();
        Shots.clear();
    }

    /** Once a second: push permission/rank/emoji changes to modded players and tick screenshots;
     * every fifth second, poll the resources for changes. */
    public static void tick(MinecraftServer server) {
        // ++ticks is a pre-increment, so the 20th call is the first to get past this check; at 20
        // ticks per second that is one pass per second.
        if (++ticks % 20 != 0) {
            return;
        }
        // A non-forced sync, so players whose fingerprint has not changed receive no payloads at
        // all.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isModded(player)) {
                sync(player, false);
            }
        }
        Shots.tick(server);
        // Only multiples of 20 get this far, so this holds on every fifth pass: 100 = 5 × 20.
        if (ticks % 100 == 0) {
            ResourceReload.poll(server);
        }
    }

    /** Rebuilds the font pack and pushes up-to-date data to everyone. */
    public static void resyncAll(MinecraftServer server) {
        // The font rebuild runs on the calling thread here, unlike the resource poller, which
        // rebuilds on its worker and then calls resyncPrepared directly.
        FontSync.rebuild();
        resyncPrepared(server);
    }

    /** Like {@link #resyncAll} but for data the {@link ResourceReload} poller already rebuilt off-thread. */
    public static void resyncPrepared(MinecraftServer server) {
        // Invalidate cached "sent" state so full payloads go out.
        SENT.clear();

        // Font data goes to every player first; only modded players then get the forced sync.
        FontSync.sendAll(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isModded(player)) {
                sync(player, true);
            }
        }
    }

    /**
     * With force set, the stored record is ignored and every payload is sent. Otherwise a new
     * permKey or emoji version resends the info payload, only a version change also resends the
     * images, and a different prefix key resends the prefix. The new record is stored whether or
     * not anything was sent.
     */
    private static void sync(ServerPlayer player, boolean force) {
        Sent last = force ? null : SENT.get(player.getUUID());
        String permKey = permKey(player);
        int version = EmojiRegistry.version();
        Component prefix = prefix(player);
        // The component's toString serves only as a comparison key; a player without a rank maps
        // to the empty string.
        String prefixKey = prefix == null ? "" : prefix.toString();

        // On a first or forced sync, last is null, so this branch and the prefix branch below both
        // run.
        if (last == null || !last.permKey().equals(permKey) || last.emojiVersion() != version) {
            ServerNetwork.send(player, new ChatPayloads.ServerInfo(ChatPayloads.gzip(info(player).toString())));
            // Images depend only on the emoji version: a permission or rank change alone resends
            // the info payload but not the images.
            if (last == null || last.emojiVersion() != version) {
                sendImages(player);
            }
        }
        if (last == null || !last.prefixKey().equals(prefixKey)) {
            // Both the badge prefix and the text-label fallback go out together; for a player
            // without a rank, both Optionals are empty.
            ServerNetwork.send(player, new ChatPayloads.SelfPrefix(Optional.ofNullable(prefix),
                    Optional.ofNullable(prefixFallback(player))));
        }
        SENT.put(player.getUUID(), new Sent(permKey, version, prefixKey));
    }

    /** Permission level plus rank id; a change triggers a fresh info payload. */
    private static String permKey(ServerPlayer player) {
        // Example: a permission level whose ordinal is 2 and a rank id of "vip" give "2|vip". With
        // no rank id, Objects.toString yields "2|null".
        return player.level().getServer().getProfilePermissions(new NameAndId(player.getGameProfile())).level().ordinal()
                + "|" + Objects.toString(ChaosRanksCompat.rankId(player));
    }

    /**
     * Built per player because the capability flags, special mentions and emoji list all depend on
     * that player's permissions and ranks.
     */
    private static JsonObject info(ServerPlayer player) {
        ChatConfig cfg = ChatConfig.get();
        JsonObject o = new JsonObject();
        o.addProperty("items", Perms.canItems(player));
        o.addProperty("shots", Perms.canShots(player));
        o.addProperty("upload", Perms.canUpload(player));
        o.addProperty("mentions", cfg.mentions.enabled);
        o.addProperty("mentionColor", cfg.mentionRgb());
        o.addProperty("blurShots", cfg.screenshots.blurUntilClick);
        o.addProperty("maxShotKb", cfg.screenshots.maxKilobytes);
        o.addProperty("pack", true);
        o.addProperty("gifs", GifServer.canUse(player));
        o.addProperty("gifSource", OnlineGifs.sourceName());
        // The key goes only to players allowed to use GIFs; everyone else receives an empty
        // string.
        o.addProperty("klipyKey", GifServer.canUse(player) ? cfg.gifs.klipyKey : "");
        JsonArray special = new JsonArray();
        ChatDecorator.specialMentions(player).forEach(special::add);
        // Rank mentions, for players allowed to use them.
        if (Perms.canMentionRanks(player)) {
            ChaosRanksCompat.ranks().forEach(r -> special.add(r.id()));
        }
        o.add("specialMentions", special);
        JsonArray emojis = new JsonArray();
        // With emojis disabled, the "emojis" array is still added, but it is empty.
        if (cfg.emojis.enabled) {
            for (Emoji e : EmojiRegistry.all()) {
                // Emojis limited to ranks this player does not have are left out of this player's
                // list.
                if (!Perms.inRanksOrAll(player, e.ranks())) {
                    continue;
                }
                // Short keys: n is the name, a the aliases, c the category, p the codepoint and b
                // the builtin flag.
                JsonObject j = new JsonObject();
                j.addProperty("n", e.name());
                JsonArray a = new JsonArray();
                e.aliases().forEach(a::add);
                j.add("a", a);
                j.addProperty("c", e.category());
                j.addProperty("p", e.codepoint());
                j.addProperty("b", e.builtin());
                emojis.add(j);
            }
        }
        o.add("emojis", emojis);
        return o;
    }

    /// Sends the registry's custom images: a "*" marker first, then each
    /// image in its own payload.
    private static void sendImages(ServerPlayer player) {
        // The "*" entry with an empty byte array is sent on every image resend, even when the
        // registry has no custom images.
        ServerNetwork.send(player,
                new ChatPayloads.EmojiImage("*", new byte[0]));
        for (Map.Entry<String, byte[]> e : EmojiRegistry.customImages().entrySet()) {
            ServerNetwork.send(player, new ChatPayloads.EmojiImage(e.getKey(), e.getValue()));
        }
    }

    /** This player's rank prefix as a component: badge, name and separator. */
    private static Component prefix(ServerPlayer player) {
        // Returns null for a player without a rank; sync turns that into an empty Optional.
        ChaosRanksCompat.Rank rank = ChaosRanksCompat.rankOf(player);
        if (rank == null) {
            return null;
        }
        MutableComponent out = Component.empty()
                .append(rank.badge())
                .append(" ")
                .append(Component.literal(player.getGameProfile().name()).setStyle(rank.nameStyle()));
        // A null or empty separator adds nothing, not even the space in front of it.
        if (rank.separator() != null && !rank.separator().isEmpty()) {
            out.append(" ").append(Component.literal(rank.separator()).withColor(rank.separatorColor()));
        }
        return out;
    }

    /** Fallback prefix with a plain text label instead of the badge. */
    private static Component prefixFallback(ServerPlayer player) {
        // Uses the same rank lookup as prefix, so both are null together for a player without a
        // rank.
        ChaosRanksCompat.Rank rank = ChaosRanksCompat.rankOf(player);
        if (rank == null) {
            return null;
        }
        MutableComponent out = Component.empty();
        // Example: the label "VIP" becomes "[VIP] " in bold, in the rank's background colour,
        // placed before the name. A missing label leaves only the name and separator.
        if (rank.label() != null && !rank.label().isEmpty()) {
            out.append(Component.literal("[" + rank.label() + "] ")
                    .withStyle(s -> s.withColor(rank.bgColor()).withBold(true)));
        }
        out.append(Component.literal(player.getGameProfile().name()).setStyle(rank.nameStyle()));
        if (rank.separator() != null && !rank.separator().isEmpty()) {
            out.append(" ").append(Component.literal(rank.separator()).withColor(rank.separatorColor()));
        }
        return out;
    }

    // ---- Emoji upload ----

    private static void upload(ServerPlayer player, ChatPayloads.UploadEmoji payload) {
        // The checks run in this order: permission, then cooldown, then the size of the image.
        if (!Perms.canUpload(player)) {
            player.sendSystemMessage(Lang.tr("emoji.no_permission").withStyle(ChatFormatting.RED));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_UPLOAD.get(player.getUUID());
        // Example: with a 30-second cooldown and 12 400 ms elapsed, 17 600 ms remain, and (17 600
        // + 999) / 1000 = 18, so the message rounds up to 18 seconds.
        long cooldown = ChatConfig.get().emojis.uploadCooldownSeconds * 1000L;
        if (last != null && now - last < cooldown) {
            player.sendSystemMessage(Lang.tr("cooldown", (cooldown - (now - last) + 999L) / 1000L)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The time is stored before the size check, so an upload rejected for its size still
        // starts the cooldown.
        LAST_UPLOAD.put(player.getUUID(), now);
        if (!EmojiImages.validUploadSize(payload.png())) {
            player.sendSystemMessage(Lang.tr("emoji.bad_image", EmojiRegistry.MAX_UPLOAD_SIZE).withStyle(ChatFormatting.RED));
            return;
        }
        // Uploads land pending approval unless the config disables approval or the uploader is a gamemaster.
        boolean approved = !ChatConfig.get().emojis.requireApproval
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        EmojiRegistry.Result result = EmojiRegistry.add(payload.name(), payload.png(),
                player.getGameProfile().name(), approved);
        switch (result) {
            case OK -> {
                player.sendSystemMessage(Lang.tr("emoji.added", ":" + payload.name().toLowerCase() + ":")
                        .withStyle(ChatFormatting.GREEN));
                // Acceptance rebuilds the font data and forces a full resync for every online
                // player.
                resyncAll(player.level().getServer());
            }
            case PENDING -> {
                player.sendSystemMessage(Lang.tr("emoji.pending").withStyle(ChatFormatting.YELLOW));
                // Heads-up to every gamemaster online.
                Component note = Lang.tr("emoji.pending_staff", player.getGameProfile().name(),
                        payload.name().toLowerCase()).withStyle(ChatFormatting.GOLD);
                for (ServerPlayer p : player.level().getServer().getPlayerList().getPlayers()) {
                    if (p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                        p.sendSystemMessage(note);
                    }
                }
                ChaosChatPlus.LOGGER.info("[ChatPlus] {} subió el emoji {} (pendiente de aprobar)",
                        player.getGameProfile().name(), payload.name());
            }
            // Any other result becomes an error message keyed by the lowercased constant name,
            // with the maximum upload size passed as an argument.
            default -> player.sendSystemMessage(
                    Lang.tr("emoji.error." + result.name().toLowerCase(), EmojiRegistry.MAX_UPLOAD_SIZE)
                            .withStyle(ChatFormatting.RED));
        }
    }
}
