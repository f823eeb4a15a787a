// Stand-in for the game's MouseButtonInfo: a button (SDL numbering: 1 left, 2 middle, 3 right)
// and the modifiers held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
    public boolean hasShiftDown() {
        // Either shift key (SDL's KMOD_SHIFT).
        return (modifiers & 3) != 0;
    }
}
