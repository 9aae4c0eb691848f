/*
 * Keeps a per-thread flag: enter sets it and returns the prior value, consume reads it once and
 * clears it, and restore puts the prior value back.
 */
package dev.sybevex.editor.minecraft;

/** Thread-local flag telling whether the current elytra layer render is the vanilla one. */
public final class NativeElytraLayerScope {
    private static final ThreadLocal<Boolean> VANILLA = new ThreadLocal<>();

    private NativeElytraLayerScope() {
    }

    public static Boolean enter(boolean vanilla) {
        Boolean previous = VANILLA.get();
        VANILLA.set(vanilla);
        return previous;
    }

    public static boolean consume() {
        // An unset flag reads as false, so a second consume returns false.
        boolean vanilla = Boolean.TRUE.equals(VANILLA.get());
        VANILLA.remove();
        return vanilla;
    }

    public static void restore(Boolean previous) {
        if (previous == null) {
            VANILLA.remove();
            return;
        }
        VANILLA.set(previous);
    }
}
