// Stand-in for the game's PlayerChatMessage: the sender's text plus the server's unsigned
// (decorated) content.
package net.minecraft.network.chat;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record PlayerChatMessage(UUID sender, String signedContent, @Nullable Component unsignedContent) {
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content, null);
    }

    public PlayerChatMessage withUnsignedContent(Component content) {
        return new PlayerChatMessage(sender, signedContent, content);
    }

    public Component decoratedContent() {
        return unsignedContent != null ? unsignedContent : Component.literal(signedContent);
    }
}
