package com.chaos.chatplus.server;

import com.chaos.chatplus.compat.ChaosRanksCompat;
import com.chaos.chatplus.emoji.Emoji;
import com.chaos.chatplus.emoji.EmojiRegistry;
import com.chaos.chatplus.text.ChatMarks;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;

/** Strips or preserves our marked substrings depending on the recipient. */
public final class ChatTransform {

    private ChatTransform() {
    }

    /** An emoji icon for a system message, for a recipient that parses tokens. Vanilla viewers get nothing. */
    public static Component icon(ServerPlayer viewer, String emojiName) {
        // Unknown emoji names and vanilla viewers both yield an empty component, so callers can
        // append it unconditionally.
        Emoji emoji = EmojiRegistry.byName(emojiName);
        if (emoji == null || !ChatServer.isModded(viewer)) {
            return Component.empty();
        }
        // The leading space separates the icon from the preceding text.
        return Component.literal(" ").append(ChatMarks.icon(emoji));
    }

    /** Adapts a message for one viewer: emoji icons and highlighting of mentions aimed at them. */
    public static Component forRecipient(ServerPlayer viewer, Component message) {
        // One tree walk decides "is there anything to transform at all"; the rebuild
        // only runs — and only copies nodes — when there is.
        if (!ChatMarks.any(message, c ->
                ChatMarks.isEmoji(c.getStyle()) || ChatMarks.mentionToken(c) != null)) {
            return message;
        }
        boolean modded = ChatServer.isModded(viewer);
        String me = "@" + viewer.getGameProfile().name().toLowerCase(Locale.ROOT);
        // The viewer's own rank mention token, if ranks are present.
        String rank = ChaosRanksCompat.present() ? ChaosRanksCompat.rankId(viewer) : null;
        // Without ranks, myRank stays null, and token.equals(null) is false, so rank highlighting
        // is off.
        String myRank = rank == null ? null : "@" + rank.toLowerCase(Locale.ROOT);

        return ChatMarks.rebuild(message, node -> {
            if (ChatMarks.isEmoji(node.getStyle())) {
                // Modded viewers keep the icon; others get its text code, or nothing without one.
                String text = ChatMarks.literal(node);
                // The emoji is looked up by the first code point of the node's text. An empty or
                // missing text gives null.
                Emoji emoji = text == null || text.isEmpty() ? null
                        : EmojiRegistry.byCodepoint(text.codePointAt(0));
                if (modded) {
                    return node;
                }
                // A node without an insertion has no text fallback for vanilla viewers, so it is
                // dropped.
                if (node.getStyle().getInsertion() == null) {
                    return Component.empty();
                }
                // The registry code is preferred, then the insertion. "?" covers an emoji whose
                // code is null.
                String code = emoji != null ? emoji.code() : node.getStyle().getInsertion();
                // The font and colour are removed so the code shows as ordinary text.
                return Component.literal(code == null ? "?" : code)
                        .setStyle(node.getStyle().withFont(null).withColor((TextColor) null));
            }
            String token = ChatMarks.mentionToken(node);
            // @everyone and @here highlight for every viewer. The viewer's own name and rank
            // tokens highlight only for that viewer.
            if (token != null && (token.equals(me) || token.equals("@everyone")
                    || token.equals("@here") || token.equals(myRank))) {
                return Component.literal(ChatMarks.literal(node)).setStyle(
                        node.getStyle().withColor(ChatMarks.SELF_MENTION_COLOR).withBold(true));
            }
            return node;
        });
    }
}
