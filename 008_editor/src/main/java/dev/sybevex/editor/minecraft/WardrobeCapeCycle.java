/*
 * Tracks which entry of a cape and elytra pair each card shows, separately for each
 * caller-supplied key. index is polled with the current time and returns the automatic phase,
 * phase 0 while interacting, or a manually chosen phase. toggle stores a manual phase that index
 * keeps returning for 15 seconds, after which automatic cycling picks up from the following phase.
 * Keys live in an access-ordered map trimmed to maximumCards, so cards not polled recently lose
 * their state.
 */
package dev.sybevex.editor.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Phase tracker for paired cape presentations.
 *
 * <p>Phases are kept per caller-supplied key, bounded to the most recently
 * used cards. A toggle sets a manual phase that holds for a fixed pause before
 * automatic cycling resumes.</p>
 */
final class WardrobeCapeCycle<K> {
    /**
     * 15 seconds, in nanoseconds.
     */
    private static final long MANUAL_PAUSE_NANOS = 15_000_000_000L;

    private final Map<K, State> states;

    WardrobeCapeCycle(int maximumCards) {
        if (maximumCards < 1) {
            throw new IllegalArgumentException("maximumCards must be positive");
        }
        // Access order with removeEldestEntry means every get or put refreshes a key, and the
        // least recently used key is evicted once the map exceeds maximumCards.
        this.states = new LinkedHashMap<>(maximumCards, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, State> eldest) {
                return size() > maximumCards;
            }
        };
    }

    int index(K key, int entryCount, long nowNanos, boolean interacting) {
        Objects.requireNonNull(key, "key");
        // The result is discarded. The call runs before any map change, so an entryCount it
        // rejects fails without altering state.
        WardrobeCapePresentation.cycleIndex(entryCount, 0L);
        State state = states.get(key);
        if (state != null
            && state.entryCount() == entryCount
            && state.manualIndex() >= 0) {
            if (nowNanos - state.startedNanos() < MANUAL_PAUSE_NANOS) {
                return state.manualIndex();
            }
            // Resume at the next automatic phase instead of snapping to phase 0.
            long resumedStart = state.startedNanos()
                + MANUAL_PAUSE_NANOS
                - (state.manualIndex() + 1L) * 4_000_000_000L;
            state = new State(resumedStart, entryCount, interacting, -1);
            states.put(key, state);
            return WardrobeCapePresentation.cycleIndex(
                entryCount,
                Math.max(0L, nowNanos - resumedStart)
            );
        }
        if (state == null
            || state.entryCount() != entryCount
            || state.interacting() != interacting
            || interacting) {
            // A new entry count, a change of interaction, or ongoing interaction restarts the cycle.
            state = new State(nowNanos, entryCount, interacting, -1);
            states.put(key, state);
        }
        // While interacting, phase 0 is always returned and the start time keeps resetting on
        // every call.
        return interacting
            ? 0
            : WardrobeCapePresentation.cycleIndex(
            entryCount,
            Math.max(0L, nowNanos - state.startedNanos())
        );
    }

    /**
     * Pairs need an even count of at least 2. current ^ 1 flips within a pair, 0 to 1 and 2 to 3.
     * The stored state is marked as interacting, and its time starts the manual pause.
     */
    void toggle(K key, int entryCount, long nowNanos) {
        if (entryCount < 2 || entryCount % 2 != 0) {
            throw new IllegalArgumentException("Cape presentations require Cape/Elytra pairs");
        }
        State state = states.get(key);
        int current = index(key, entryCount, nowNanos, state != null && state.interacting());
        states.put(key, new State(nowNanos, entryCount, true, current ^ 1));
    }

    boolean manual(K key) {
        State state = states.get(key);
        return state != null && state.manualIndex() >= 0;
    }

    /**
     * Drops only automatic states, so they restart from phase 0 on their next poll, while manual
     * choices keep their pause.
     */
    void restartAutomatic() {
        states.values().removeIf(state -> state.manualIndex() < 0);
    }

    void clear() {
        states.clear();
    }

    int size() {
        return states.size();
    }

    private record State(long startedNanos,
                         int entryCount,
                         boolean interacting,
                         int manualIndex) {
    }
}
