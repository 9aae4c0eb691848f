/*
 * Holds one process-wide listener that loadout changes are forwarded to, plus a helper that
 * snapshots selected loadouts.
 */
package dev.sybevex.editor.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Forwards cosmetic loadout changes to a single installed recording listener. */
public final class CosmeticRecordingBridge {
    /**
     * The no-op listener doubles as the "nothing installed" marker and is compared by identity.
     */
    private static final Listener NOOP = () -> {};
    private static Listener listener = NOOP;

    private CosmeticRecordingBridge() {}

    public static synchronized void install(Listener next) {
        // A second install throws, leaving the first listener in place.
        if (listener != NOOP) {
            throw new IllegalStateException("The cosmetic recording listener was already installed");
        }
        listener = Objects.requireNonNull(next, "next");
    }

    /**
     * Synchronized with install, so the listener runs while the class lock is held and calls never
     * overlap.
     */
    public static synchronized void changed() {
        listener.changed();
    }

    /**
     * Freezes only the non-empty loadouts of players the caller reports as visibly submitted.
     * Visibility is taken solely from the given set.
     */
    public static <T> Map<UUID, List<T>> freezeVisibleLoadouts(
            Map<UUID, List<T>> activeLoadouts, Set<UUID> visiblySubmittedPlayers) {
        Objects.requireNonNull(activeLoadouts, "activeLoadouts");
        Objects.requireNonNull(visiblySubmittedPlayers, "visiblySubmittedPlayers");
        Map<UUID, List<T>> snapshot = new LinkedHashMap<>();
        activeLoadouts.forEach((playerId, selections) -> {
            if (visiblySubmittedPlayers.contains(playerId) && !selections.isEmpty()) {
                // Each kept list is copied, and order follows the iteration of activeLoadouts;
                // players with empty lists are omitted.
                snapshot.put(playerId, List.copyOf(selections));
            }
        });
        return Collections.unmodifiableMap(snapshot);
    }

    @FunctionalInterface
    public interface Listener {
        void changed();
    }
}
