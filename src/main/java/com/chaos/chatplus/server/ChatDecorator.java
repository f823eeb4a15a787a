package com.chaos.chatplus.server;

import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.config.ChatConfig;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.perm.Perms;
import com.chaos.chatplus.text.ChatMarks;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side chat decoration: tokens only, the player's text is never formatted.
 *
 * <p>The tokens are {@code :emoji:}, {@code @player}, {@code @rank}, {@code @everyone}/{@code @here}
 * and {@code [item]}. Those get replaced, and everything else is copied through with its original
 * style.
 *
 * <p>Unicode emoji in the plain text are converted in the same pass when enabled.
 */
public final class ChatDecorator {

    // :name: emoji · @name mention (group 2) · [item]/[i] held-item share
    private static final Pattern TOKEN = Pattern.compile(":([a-zA-Z0-9_+\\-]{1,32}):|@([A-Za-z0-9_]{1,16})|\\[(item|i)]", Pattern.CASE_INSENSITIVE);

    private ChatDecorator() {}

    /** Mutable state threaded through one message's decoration. */
    private static final class Context {
        final ServerPlayer sender;
        /**
         * Read once per message, so every token in one message sees the same config.
         */
        final ChatConfig cfg = ChatConfig.get();
        final Set<ServerPlayer> pinged = new LinkedHashSet<>();
        boolean changed;
        boolean everyone;
        /**
         * Limits each message to a single item share.
         */
        boolean itemShared;

        Context(ServerPlayer sender) {
            this.sender = sender;
        }
    }

    /**
     * Transforms a public chat message's known tokens, preserving the rest. Returns the original
     * {@code message} instance when nothing changed.
     */
    public static Component decorate(ServerPlayer sender, Component message) {
        return decorate(sender, message, null);
    }

    /**
     * {@link #decorate(ServerPlayer, Component)} for a private message: only players among the
     * recipients get pinged.
     *
     * @param recipients the players who will receive {@code message}, or {@code null} for all of them.
     */
    public static Component decoratePrivate(ServerPlayer sender, Component message,
                                            Collection<ServerPlayer> recipients) {
        return decorate(sender, message, recipients);
    }

    private static Component decorate(ServerPlayer sender, Component message,
                                      Collection<ServerPlayer> recipients) {
        Context ctx = new Context(sender);
        MutableComponent out = Component.empty();
        // Returning empty keeps the visit going over every styled segment.
        message.visit((style, text) -> {
            segment(out, style, text, ctx);
            return Optional.empty();
        }, Style.EMPTY);
        // Every ping and item share comes with a replaced token, so an unchanged message pings
        // nobody and marks no share.
        if (!ctx.changed) return message;

        if (ctx.everyone) {
            // @everyone / @here pings every online player.
            for (ServerPlayer p : sender.level().getServer().getPlayerList().getPlayers()) ctx.pinged.add(p);
        }
        // Runs after the @everyone expansion, so the sender is excluded from that too.
        ctx.pinged.remove(sender); // never ping yourself
        // Runs last, so a private message never pings anyone outside its recipients, even with
        // @everyone.
        if (recipients != null) ctx.pinged.retainAll(recipients);
        for (ServerPlayer target : ctx.pinged) Mentions.ping(target, sender);
        // Only a message that actually shared an item counts as an item share.
        if (ctx.itemShared) ItemShare.markUsed(sender);
        return out;
    }

    /** Splits one styled segment into plain runs and tokens, appending both to {@code out}. */
    private static void segment(MutableComponent out, Style style, String text, Context ctx) {
        Matcher m = TOKEN.matcher(text);
        int last = 0;
        while (m.find()) {
            // The text between matches keeps the segment's style.
            plain(out, style, text.substring(last, m.start()), ctx);
            Component token = token(m, style, ctx);
            if (token != null) {
                out.append(token);
                ctx.changed = true;
            } else {
                plain(out, style, m.group(), ctx); // unknown token: keep the raw text
            }
            last = m.end();
        }
        // The text after the last match, or the whole segment if nothing matched.
        plain(out, style, text.substring(last), ctx);
    }

    /** Appends a literal run, rendering any Unicode-emoji code points as image components. */
    private static void plain(MutableComponent out, Style style, String text, Context ctx) {
        if (text.isEmpty()) {
            return;
        }
        if (!ctx.cfg.emojis.enabled || !ctx.cfg.emojis.convertUnicode) {
            out.append(Component.literal(text).setStyle(style));
            return;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            char ch = text.charAt(i);
            // The registry is only consulted for chars at or above U+2000; anything lower is
            // copied straight through.
            Map.Entry<Emoji, Integer> hit = ch >= 0x2000 ? EmojiRegistry.unicodeAt(text, i) : null;
            // An emoji hidden from the sender's rank stays plain text.
            if (hit != null && !Perms.inRanksOrAll(ctx.sender, hit.getKey().ranks())) hit = null;
            if (hit == null) {
                buf.append(ch);
                i++;
                continue;
            }
            if (!buf.isEmpty()) {
                out.append(Component.literal(buf.toString()).setStyle(style));
                buf.setLength(0);
            }
            out.append(ChatMarks.emoji(hit.getKey()));
            ctx.changed = true;
            // The entry's value is how many chars the match spans, so all of them are skipped.
            i += hit.getValue();
        }
        if (!buf.isEmpty()) {
            out.append(Component.literal(buf.toString()).setStyle(style));
        }
    }

    /** Resolves a matched token to a component, or {@code null} to leave the raw text. */
    private static @Nullable Component token(Matcher m, Style style, Context ctx) {
        // With emojis disabled, a :code: stays literal.
        if (m.group(1) != null) return ctx.cfg.emojis.enabled
                ? emoji(m.group(1), ctx) : null;
        if (m.group(2) != null) return mention(m.group(2), ctx);
        return item(ctx);
    }

    /** Renders a mapped emoji, or leaves the raw {@code :code:} when unmapped or rank-hidden. */
    private static @Nullable Component emoji(String code, Context ctx) {
        Emoji e = EmojiRegistry.byName(code);
        return e != null && Perms.inRanksOrAll(ctx.sender, e.ranks()) ? ChatMarks.emoji(e) : null;
    }

    /**
     * Renders {@code @name} as {@code @everyone}/{@code @here} (gated), an online player (added to
     * {@link Context#pinged}), or a rank (pings its online members); {@code null} when none matches.
     */
    private static @Nullable Component mention(String name, Context ctx) {
        if (!ctx.cfg.mentions.enabled) return null;
        int color = ctx.cfg.mentionRgb();
        String lower = name.toLowerCase(Locale.ROOT);
        // An @everyone or @here the sender may not use falls through to the player and rank
        // lookups below.
        if ((lower.equals("everyone") || lower.equals("here")) && Perms.canMentionEveryone(ctx.sender)) {
            ctx.everyone = true;
            return ChatMarks.mention("@" + lower, color);
        }
        ServerPlayer target = ctx.sender.level().getServer().getPlayerList().getPlayerByName(name);
        if (target != null) {
            ctx.pinged.add(target);
            // Shown with the player's profile name, not the casing that was typed.
            return ChatMarks.mention("@" + target.getGameProfile().name(), color);
        }
        if (Perms.canMentionRanks(ctx.sender)) {
            // The rank name matches case-insensitively, but membership compares exact ids.
            for (var rank : ChaosRanksCompat.ranks()) {
                if (rank.id().equalsIgnoreCase(name)) {
                    for (ServerPlayer p : ctx.sender.level().getServer().getPlayerList().getPlayers()) {
                        var r = ChaosRanksCompat.rankOf(p);
                        if (r != null && r.id().equals(rank.id())) {
                            ctx.pinged.add(p);
                        }
                    }
                    // Rank mentions use the rank's bgColor instead of mentionRgb.
                    return ChatMarks.mention("@" + rank.id(), rank.bgColor());
                }
            }
        }
        return null;
    }

    /** Renders the held-item token, or {@code null} when disabled, unpermitted, or not ready. */
    private static @Nullable Component item(Context ctx) {
        // A second [item] in the same message stays literal.
        if (!ctx.cfg.items.chatToken || ctx.itemShared) return null;
        if (!Perms.canItems(ctx.sender) || !ItemShare.ready(ctx.sender)) return null;
        ItemStack stack = ctx.sender.getMainHandItem();
        if (stack.isEmpty()) return null; // [item] with a bare hand stays literal text
        // Set only after every check has passed, so markUsed runs only when an item was really
        // shared.
        ctx.itemShared = true;
        return ItemShare.component(stack);
    }

    /** The server-wide mentions, for tab-completion suggestions. */
    public static List<String> specialMentions(ServerPlayer p) {
        // Only players who may use @everyone are offered it as a tab completion.
        return Perms.canMentionEveryone(p) ? List.of("everyone", "here") : List.of();
    }
}
