package com.chaos.chatplus.perm;

import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.config.ChatConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.Stats;

/** Resolves whether a player may use a gated feature, asking ChaosRanks for the rank. */
public final class Perms {

    private Perms() {}

    /**
     * Master switch + (op level {@code >=} threshold or rank in allow-list). Op level comes from the
     * player's profile permissions; the rank from ChaosRanks. The decision itself is in {@link AccessRules}.
     */
    public static boolean can(ServerPlayer p, ChatConfig.Access a) {
        // A null section denies access. Checking the switch here also skips the permission lookup
        // when the feature is off.
        if (a == null || !a.enabled) return false;
        // The op level is the ordinal of the permission level, compared as an int against
        // a.opLevel.
        return AccessRules.allowed(a.enabled,
                p.level().getServer().getProfilePermissions(new NameAndId(p.getGameProfile())).level().ordinal(),
                a.opLevel,
                ChaosRanksCompat.present() ? ChaosRanksCompat.rankId(p) : null,
                a.allowedRanks);
    }

    /** An item is allowed when the list is empty (everyone) or the player's rank is in it. */
    public static boolean inRanksOrAll(ServerPlayer p, List<String> ranks) {
        // Here an empty or null list means everyone; in inRanks it matches no one.
        return ranks == null || ranks.isEmpty() || inRanks(p, ranks);
    }

    /** {@code true} if the player's rank is in the (rank-id) allow-list. */
    private static boolean inRanks(ServerPlayer p, List<String> ranks) {
        // Without ChaosRanks no rank can match, so rank-restricted items are denied.
        if (ranks == null || ranks.isEmpty() || !ChaosRanksCompat.present()) return false;
        String id = ChaosRanksCompat.rankId(p);
        return id != null && ranks.contains(id.toLowerCase(Locale.ROOT));
    }

    /** May share the held item in chat. */
    public static boolean canItems(ServerPlayer p) {
        return can(p, ChatConfig.get().items.access);
    }

    /** May take screenshots: access rule + (minimum playtime, unless gamemaster). */
    public static boolean canShots(ServerPlayer p) {
        ChatConfig.Screenshots s = ChatConfig.get().screenshots;
        if (!can(p, s.access)) return false;
        // Gamemasters are exempt from the playtime requirement.
        if (s.minPlayMinutes <= 0
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            return true;
        // A minimum of zero or less turns the playtime check off.
        return playMinutes(p) >= s.minPlayMinutes;
    }

    /** May upload their own emojis, and does the feature exist for them. */
    public static boolean canUpload(ServerPlayer p) {
        // The emoji feature switch is checked on top of the upload rule's own switch.
        return ChatConfig.get().emojis.enabled && can(p, ChatConfig.get().emojis.upload);
    }

    /** May ping everyone with {@code @everyone} / {@code @here}. */
    public static boolean canMentionEveryone(ServerPlayer p) {
        return ChatConfig.get().mentions.enabled && can(p, ChatConfig.get().mentions.everyone);
    }

    /** May ping a whole rank with {@code @<rank>} (requires ChaosRanks). */
    public static boolean canMentionRanks(ServerPlayer p) {
        // Rank mentions are also off whenever ChaosRanks is absent, whatever the rule says.
        return ChatConfig.get().mentions.enabled && ChaosRanksCompat.present()
                && can(p, ChatConfig.get().mentions.ranks);
    }

    /** Minutes the player has played, from the play-time stat (1 tick = 1/20 s). */
    public static int playMinutes(ServerPlayer p) {
        int ticks = p.getStats().getValue(Stats.CUSTOM,
                Stats.PLAY_TIME);
        // Integer division rounds down: 72,000 ticks is 60 minutes, and 1,199 ticks is 0.
        return ticks / 20 / 60;
    }
}
