// Stand-in for the game's Options, at their default values.
package net.minecraft.client;

import net.minecraft.world.entity.player.ChatVisiblity;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping();
    public final KeyMapping keyUse = new KeyMapping();
    public boolean pauseOnLostFocus = true;
    public boolean advancedItemTooltips;
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>(1.0);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<ChatVisiblity> chatVisibility() {
        return chatVisibility;
    }

    public OptionInstance<Double> chatOpacity() {
        return chatOpacity;
    }

    public OptionInstance<Double> textBackgroundOpacity() {
        return textBackgroundOpacity;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /** With the background on chat only (the default), the given colour is kept. */
    public int getBackgroundColor(int fallback) {
        // Text background opacity is never used here; the game applies it instead of the given
        // colour once its chat-only background option is turned off.
        return fallback;
    }
}
