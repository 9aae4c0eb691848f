/*
 * Owns cached preview resources keyed by K and tracks pending asynchronous requests and the keys
 * used in the current frame. A frame runs beginFrame, then resident, beginRequest or retain for
 * each key it shows, then endFrame. Finished work goes through completeRequest and then install.
 * Residents are closed when they are replaced, evicted over the cap, invalidated, dropped by
 * endFrame when unretained, or released by close. reopen clears only the closed flag.
 */
package dev.sybevex.editor.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Owns one wardrobe's preview residents, pending requests and the keys retained this frame. */
final class WardrobePreviewLifecycle<K, V extends AutoCloseable> implements AutoCloseable {
    private final int maximumResidents;
    private final boolean keepOffscreenResidents;
    /**
     * Access order means each get moves a key to the end, so trimToCap, which evicts from the
     * front, drops the least recently read resident first; containsKey does not change the order.
     */
    private final Map<K, V> residents = new LinkedHashMap<>(16, 0.75F, true);
    private final Map<K, Long> requests = new LinkedHashMap<>();
    private final Set<K> retained = new LinkedHashSet<>();

    /**
     * Generations start at 1 so that 0 can mean no new request.
     */
    private long nextRequest = 1L;
    private boolean closed;

    WardrobePreviewLifecycle(final int maximumResidents) {
        this(maximumResidents, false);
    }

    WardrobePreviewLifecycle(final int maximumResidents, final boolean keepOffscreenResidents) {
        if (maximumResidents < 1) {
            throw new IllegalArgumentException("The resident cap must be positive");
        }
        this.maximumResidents = maximumResidents;
        this.keepOffscreenResidents = keepOffscreenResidents;
    }

    void reopen() {
        closed = false;
    }

    void beginFrame() {
        ensureOpen();
        retained.clear();
    }

    void retain(final K key) {
        ensureOpen();
        retained.add(Objects.requireNonNull(key, "key"));
    }

    Optional<V> resident(final K key) {
        retain(key);
        return Optional.ofNullable(residents.get(key));
    }

    /** Returns the request generation, or zero when the key is already resident or requested. */
    long beginRequest(final K key) {
        retain(key);
        // A second call for a pending or resident key only retains it, so each key has at most one
        // request in flight.
        if (residents.containsKey(key) || requests.containsKey(key)) {
            return 0L;
        }
        if (nextRequest == Long.MAX_VALUE) {
            throw new IllegalStateException("Wardrobe preview request generation exhausted");
        }
        final long request = nextRequest++;
        requests.put(key, request);
        return request;
    }

    /** Removes an exact request and reports whether it may still publish. */
    boolean completeRequest(final K key, final long request) {
        final Long current = requests.get(Objects.requireNonNull(key, "key"));
        // A stale generation, for example one removed by invalidate and then re-requested, leaves
        // the current request in place and returns false.
        if (current == null || current != request) {
            return false;
        }
        requests.remove(key);
        // Even after removal, the result is false when closed or when the key was not retained
        // this frame.
        return !closed && retained.contains(key);
    }

    /** Installs and transfers ownership of a resident to the lifecycle. */
    void install(final K key, final V resident) {
        ensureOpen();
        final K checkedKey = Objects.requireNonNull(key, "key");
        final V checkedResident = Objects.requireNonNull(resident, "resident");
        final V replaced = residents.put(checkedKey, checkedResident);
        // Reinstalling the same object does not close it. The new entry sits at the end of the
        // order, so trimToCap evicts other keys first.
        if (replaced != null && replaced != checkedResident) {
            closeResident(replaced);
        }
        trimToCap();
    }

    void invalidate(final K key) {
        final K checkedKey = Objects.requireNonNull(key, "key");
        requests.remove(checkedKey);
        retained.remove(checkedKey);
        final V removed = residents.remove(checkedKey);
        if (removed != null) {
            closeResident(removed);
        }
    }

    void invalidateAll() {
        requests.clear();
        retained.clear();
        // Every resident is closed even if some closes throw; the first failure is rethrown after
        // the map is cleared, with the later ones attached as suppressed.
        RuntimeException failure = null;
        for (final V resident : residents.values()) {
            try {
                closeResident(resident);
            } catch (RuntimeException closeFailure) {
                if (failure == null) {
                    failure = closeFailure;
                } else {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
        residents.clear();
        if (failure != null) {
            throw failure;
        }
    }

    void retainOnly(final Set<K> authorized) {
        // Keys are copied first because invalidate changes the maps that would otherwise be
        // iterated.
        final Set<K> known = new LinkedHashSet<>(residents.keySet());
        known.addAll(requests.keySet());
        for (final K key : known) {
            if (!authorized.contains(key)) {
                invalidate(key);
            }
        }
    }

    void endFrame() {
        if (closed) {
            return;
        }
        // With offscreen residents kept, unretained requests and residents survive, and only the
        // cap applies.
        if (keepOffscreenResidents) {
            trimToCap();
            return;
        }
        requests.keySet().removeIf(key -> !retained.contains(key));
        final Iterator<Map.Entry<K, V>> iterator = residents.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<K, V> entry = iterator.next();
            if (retained.contains(entry.getKey())) {
                continue;
            }
            // The entry is removed before closing, so a failing close still leaves it out of the
            // map, though the loop stops there.
            iterator.remove();
            closeResident(entry.getValue());
        }
        trimToCap();
    }

    int residentCount() {
        return residents.size();
    }

    int requestCount() {
        return requests.size();
    }

    int maximumResidents() {
        return maximumResidents;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        invalidateAll();
    }

    private void trimToCap() {
        final Iterator<Map.Entry<K, V>> iterator = residents.entrySet().iterator();
        while (residents.size() > maximumResidents && iterator.hasNext()) {
            final Map.Entry<K, V> eldest = iterator.next();
            iterator.remove();
            closeResident(eldest.getValue());
        }
    }

    /**
     * Unchecked failures pass through unchanged; checked ones are wrapped in
     * IllegalStateException.
     */
    private static void closeResident(final AutoCloseable resident) {
        try {
            resident.close();
        } catch (final RuntimeException failure) {
            throw failure;
        } catch (final Exception failure) {
            throw new IllegalStateException("Could not close a wardrobe preview resident", failure);
        }
    }

    /**
     * Guards beginFrame, retain, resident, beginRequest and install; invalidate and
     * completeRequest still work after close.
     */
    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Wardrobe preview lifecycle is closed");
        }
    }
}
