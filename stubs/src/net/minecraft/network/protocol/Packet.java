// Stand-in for the game's Packet: anything a connection carries to the other side.
package net.minecraft.network.protocol;

public interface Packet {
}
