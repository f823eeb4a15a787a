// Stand-in for the game's per-player stats counter, kept by the player list across sessions.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public synchronized int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return getValue(type.get(value));
    }

    public synchronized void increment(Stat<?> stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
