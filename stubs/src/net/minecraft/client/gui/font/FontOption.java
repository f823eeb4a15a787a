// Stand-in for the game's FontOption and its provider filter.
package net.minecraft.client.gui.font;

public enum FontOption {
    UNIFORM;

    public static final class Filter {
        public static final Filter ALWAYS_PASS = new Filter();
    }
}
