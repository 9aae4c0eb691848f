/*
 * Memoizes prepared preview values per key, keeping at most the configured number and evicting the
 * least recently used. Entries are added only through getOrCompute, and computationCount counts
 * supplier calls, so it counts cache misses.
 */
package dev.sybevex.editor.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A small bounded LRU cache for expensive preview preparation. The least recently used value is
 * discarded once capacity is reached and can safely be recomputed later.
 */
final class WardrobePreparedCache<K, V> {
    private final int maximumEntries;
    /**
     * Access order makes each get move its entry to the tail, so iteration begins at the least
     * recently used.
     */
    private final Map<K, V> values = new LinkedHashMap<>(4, 0.75F, true);
    private long computationCount;

    WardrobePreparedCache(int maximumEntries) {
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("The prepared-value cap must be positive");
        }
        this.maximumEntries = maximumEntries;
    }

    V getOrCompute(K key, Supplier<V> supplier) {
        K checkedKey = Objects.requireNonNull(key, "key");
        V cached = values.get(checkedKey);
        if (cached != null) {
            return cached;
        }
        V computed = Objects.requireNonNull(Objects.requireNonNull(supplier, "supplier").get(),
                "computed value");
        values.put(checkedKey, computed);
        computationCount++;
        // The new entry sits at the tail, so removal from the head goes oldest first. With cap 2
        // holding A then B, adding C drops A.
        Iterator<Map.Entry<K, V>> iterator = values.entrySet().iterator();
        while (values.size() > maximumEntries && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        return computed;
    }

    void clear() {
        values.clear();
    }

    int size() {
        return values.size();
    }

    long computationCount() {
        return computationCount;
    }
}
