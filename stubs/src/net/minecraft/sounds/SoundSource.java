// Stand-in for the game's SoundSource categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS, UI
}
