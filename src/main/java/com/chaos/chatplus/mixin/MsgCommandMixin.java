/*
 * Hooks the vanilla private-message command at two points in sendMessage. At method entry the
 * message argument is swapped for one whose unsigned content has been decorated by ChatDecorator.
 * Later, the chat-type key passed to ChatType.bind is redirected from the vanilla whisper keys to
 * this mod's dm_incoming and dm_outgoing keys. The two hooks share no state and act independently
 * on each call.
 */
package com.chaos.chatplus.mixin;

import com.chaos.chatplus.ChaosChatPlus;
import com.chaos.chatplus.platform.Platform;
import com.chaos.chatplus.server.ChatDecorator;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.MsgCommand;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Styles the whisper rows: replaces the incoming and outgoing chat types on
 * the bound chat type used by /msg and /tell. Both get a fixed DM style.
 *
 * <p>Private message decoration is skipped on Fabric and for non-player
 * senders.</p>
 */
@Mixin(MsgCommand.class)
abstract class MsgCommandMixin {
    @ModifyVariable(
            method = "sendMessage",
            at = @At(value = "HEAD"),
            argsOnly = true
    )
    private static PlayerChatMessage chaoschatplus$decoratePrivate(PlayerChatMessage message, CommandSourceStack source, Collection<ServerPlayer> recipients, PlayerChatMessage original) {
        // When the Fabric loader is present, decoration is skipped and the message goes through
        // unchanged.
        if (Platform.get().loaded("fabricloader")) return message;
        // Senders with no player, such as the console or command blocks, keep the original message
        // because decoratePrivate needs a player.
        if (source.getPlayer() == null) return message;
        Component content = message.decoratedContent();
        Component decorated = ChatDecorator.decoratePrivate(source.getPlayer(), content, recipients);
        // This is an identity comparison: if the decorator returns the same component object, the
        // original message is kept rather than rebuilt with unsigned content.
        return decorated == content ? message : message.withUnsignedContent(decorated);
    }

    /**
     * The replacement keys are created once, in the chat type registry, under this mod's own id.
     */
    @Unique private static final ResourceKey<ChatType> INCOMING =
            ResourceKey.create(Registries.CHAT_TYPE, ChaosChatPlus.id("dm_incoming"));
    @Unique private static final ResourceKey<ChatType> OUTGOING =
            ResourceKey.create(Registries.CHAT_TYPE, ChaosChatPlus.id("dm_outgoing"));

    @ModifyArg(
            method = "sendMessage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/ChatType;bind(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/commands/CommandSourceStack;)Lnet/minecraft/network/chat/ChatType$Bound;"),
            index = 0
    )
    private static ResourceKey<ChatType> chaoschatplus$style(ResourceKey<ChatType> key) {
        // These are reference comparisons against the vanilla constants, and any other key passes
        // through unchanged.
        if (key == ChatType.MSG_COMMAND_INCOMING) return INCOMING;
        if (key == ChatType.MSG_COMMAND_OUTGOING) return OUTGOING;
        return key;
    }
}
