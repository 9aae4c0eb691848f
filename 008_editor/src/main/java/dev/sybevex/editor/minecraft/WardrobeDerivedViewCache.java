package dev.sybevex.editor.minecraft;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * One-slot cache for a value derived from a key; the value is rebuilt whenever the key changes.
 *
 * <p>Its key must capture every input that can change the derived value.</p>
 */
final class WardrobeDerivedViewCache<K, V> {
    private K key;
    private V value;
    private long rebuildCount;

    /**
     * A hit needs both a stored value and an equal key. A supplier that returns null throws and
     * leaves the cache unchanged.
     */
    V get(final K requestedKey, final Supplier<V> supplier) {
        final K checkedKey = Objects.requireNonNull(requestedKey, "requestedKey");
        if (value != null && checkedKey.equals(key)) {
            return value;
        }
        final V replacement = Objects.requireNonNull(
                Objects.requireNonNull(supplier, "supplier").get(),
                "derived view"
        );
        key = checkedKey;
        value = replacement;
        ++rebuildCount;
        return replacement;
    }

    /**
     * The rebuild count is kept, and the next get always rebuilds.
     */
    void clear() {
        key = null;
        value = null;
    }

    /**
     * Counts rebuilds since creation; clear does not reset it.
     */
    long rebuildCount() {
        return rebuildCount;
    }
}
