// Stand-in for the game's Stats: the custom stats the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier LEAVE_GAME = Identifier.withDefaultNamespace("leave_game");
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");

    private Stats() {
    }
}
