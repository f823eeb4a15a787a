// Stand-in for the game's StatType: a family of stats keyed by value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
