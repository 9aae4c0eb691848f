/*
 * Remembers, per player render state, whether its back slot was last seen occupied, together with
 * a revision that rises only when that answer flips. Entries live in a WeakHashMap keyed by the
 * render state, so they are dropped once the state is no longer referenced elsewhere. Every access
 * is synchronized on the class. observe turns an item stack into a flag, and on any runtime
 * failure it forgets that state's entry and logs a warning only the first time.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.HumanoidRenderState;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1799;

/**
 * Tracks whether a player's logical back slot is occupied; observation failures are logged once and fail open.
 */
public final class LogicalBackSlotRuntime {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/BackSlot");
    private static final Map<PlayerRenderState, Observation> OBSERVATIONS = new WeakHashMap<>();
    /**
     * Set on the first failure and never reset, so at most one warning is logged.
     */
    private static boolean warned;

    private LogicalBackSlotRuntime() {
    }

    public static synchronized void observe(HumanoidRenderState state, class_1799 stack) {
        try {
            // A null stack, or one whose method_7960() returns true, counts as unoccupied.
            observeOccupied(state, stack != null && !stack.method_7960());
        } catch (RuntimeException failure) {
            if (state instanceof PlayerRenderState avatarState) {
                // Forgetting the entry makes occupied() return false and revision() return 0 for
                // this state.
                OBSERVATIONS.remove(avatarState);
            }
            if (!warned) {
                warned = true;
                LOGGER.log(System.Logger.Level.WARNING,
                        "Optional logical back-slot observation failed open", failure);
            }
        }
    }

    static synchronized void observeOccupied(HumanoidRenderState state, boolean occupied) {
        // States that are not PlayerRenderState are ignored.
        if (state instanceof PlayerRenderState avatarState) {
            Observation previous = OBSERVATIONS.get(avatarState);
            // First sighting gives revision 1; the same flag keeps the revision; a flip adds one,
            // so true at 1 then false gives 2.
            long revision = previous == null
                    ? 1
                    : previous.occupied() == occupied ? previous.revision() : Math.incrementExact(previous.revision());
            OBSERVATIONS.put(avatarState, new Observation(occupied, revision));
        }
    }

    static synchronized boolean occupied(PlayerRenderState state) {
        Observation observation = OBSERVATIONS.get(state);
        return observation != null && observation.occupied();
    }

    static synchronized long revision(PlayerRenderState state) {
        Observation observation = OBSERVATIONS.get(state);
        // 0 means never observed, which no stored observation can have.
        return observation == null ? 0 : observation.revision();
    }

    private record Observation(boolean occupied, long revision) {
    }
}
