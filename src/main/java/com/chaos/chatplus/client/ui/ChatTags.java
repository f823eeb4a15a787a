package com.chaos.chatplus.client.ui;

import com.chaos.chatplus.Lang;
import com.chaos.chatplus.client.ChaosChatPlusClient;
import com.chaos.chatplus.client.ClientPrefs;
import com.chaos.chatplus.client.ClientState;
import com.chaos.chatplus.text.ChatMarks;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/** Marks chat lines that mention the local player with a {@link GuiMessageTag}. */
public final class ChatTags {

    /** Shared so equality and reference checks agree everywhere we compare. */
    public static final GuiMessageTag MENTION = new GuiMessageTag(
            ChatMarks.SELF_MENTION_COLOR, null, Lang.tr("mention.tag"), "Mention");

    private ChatTags() {}

    /**
     * Matches by log tag and indicator color rather than by reference, so an equal tag from
     * elsewhere also counts.
     */
    public static boolean isMention(@Nullable GuiMessageTag tag) {
        return tag != null && "Mention".equals(tag.logTag())
                && tag.indicatorColor() == ChatMarks.SELF_MENTION_COLOR;
    }

    /** Tags a message that mentions us; without the server mod, also plays the mention
     * sound here when enabled. */
    @Nullable
    public static GuiMessageTag tagFor(Component message, @Nullable GuiMessageTag original) {
        if (ChaosChatPlusClient.ACTIVE && mentionsMe(message)) {
            if (!ClientState.serverMod()
                    && ClientPrefs.get().mentionSound)
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL, 1.3f));
            return MENTION;
        }
        return original;
    }

    /** With the server mod, a mention is a bold mention token in the mention color;
     * without it, fall back to a word-bounded `@us` in the plain text. */
    private static boolean mentionsMe(Component message) {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player there is no name to match, so nothing counts as a mention.
        if (mc.player == null) return false;
        if (ClientState.serverMod()) {
            // This is the same color as the tag, and the token must also be bold to count.
            var self = TextColor.fromRgb(ChatMarks.SELF_MENTION_COLOR);
            return ChatMarks.any(message,
                    c -> ChatMarks.mentionToken(c) != null
                            && c.getStyle().isBold()
                            && self.equals(c.getStyle().getColor()));
        }
        String name = mc.player.getGameProfile().name();
        // Both the name and the text are lowercased. Letters, digits and underscore continue a
        // word, so "hi @steve!" matches steve, while "@steve_2" and "a@steve" do not.
        Pattern p = Pattern.compile(
                "(^|[^A-Za-z0-9_])@" + Pattern.quote(name.toLowerCase(Locale.ROOT))
                        + "($|[^A-Za-z0-9_])");
        return p.matcher(message.getString().toLowerCase(Locale.ROOT)).find();
    }
}
