/*
 * Caches values under a limit on entry count and on total weight computed by a caller-supplied
 * function. The map keeps access order, so get and put mark a key as recently used. trim evicts
 * from the least recently used end until both limits hold, passing each evicted value to dispose.
 */
package com.chaos.chatplus.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

/**
 * 同时受条目数与字节预算约束的 LRU 缓存。{@code dispose} 会在驱逐、替换、移除和清空时收到旧值。
 */
public final class BudgetCache<K, V> {
    /**
     * The final argument true selects access order, so iteration runs from least to most recently
     * used.
     */
    private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75F, true);
    private final int maxEntries;
    private final long maxBytes;
    private final ToLongFunction<V> weight;
    private final Consumer<V> dispose;

    public BudgetCache(int maxEntries, long maxBytes, ToLongFunction<V> weight, Consumer<V> dispose) {
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        this.weight = weight;
        this.dispose = dispose;
    }

    public V get(K key) {
        return values.get(key);
    }

    public boolean containsValue(V value) {
        return values.containsValue(value);
    }

    public void put(K key, V value) {
        V previous = values.put(key, value);
        // Putting the same instance again does not dispose it. A different prior value is disposed
        // before trimming.
        if (previous != null && previous != value) {
            dispose.accept(previous);
        }
        trim();
    }

    public V remove(K key) {
        V value = values.remove(key);
        if (value != null) {
            dispose.accept(value);
        }
        return value;
    }

    public void trim() {
        // The total weight is recomputed on every trim. Example: with maxEntries 2, maxBytes 100
        // and three entries of weight 5, only the oldest is evicted.
        long bytes = values.values().stream().mapToLong(weight).sum();
        Iterator<Map.Entry<K, V>> it = values.entrySet().iterator();
        while (it.hasNext() && (values.size() > maxEntries || bytes > maxBytes)) {
            V value = it.next().getValue();
            bytes -= weight.applyAsLong(value);
            it.remove();
            dispose.accept(value);
        }
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        // The values are copied before clearing, so dispose runs once the map is already empty.
        List<V> old = List.copyOf(values.values());
        values.clear();
        old.forEach(dispose);
    }
}
