// Stand-in for the game's Registry type; only its name is used here, as a key's type.
package net.minecraft.core;

public interface Registry<T> {
}
