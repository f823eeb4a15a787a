// Stand-in for the game's KeyMapping: counts presses until the game consumes them.
package net.minecraft.client;

public class KeyMapping {
    private int clickCount;

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
