// Stand-in for the game's player chat packet: the message and its bound chat type, which the
// receiving client decorates.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(PlayerChatMessage message, ChatType.Bound chatType) implements Packet {
}
