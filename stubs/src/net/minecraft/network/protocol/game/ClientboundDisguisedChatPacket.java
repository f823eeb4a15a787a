// Stand-in for the game's disguised (unsigned) chat packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisguisedChatPacket(Component message, ChatType.Bound chatType) implements Packet {
}
