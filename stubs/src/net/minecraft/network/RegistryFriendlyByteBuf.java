// Stand-in for the game's RegistryFriendlyByteBuf: a buffer whose codecs may need registries.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
