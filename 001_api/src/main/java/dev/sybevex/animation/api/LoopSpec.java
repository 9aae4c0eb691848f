/*
 * Describes whether a playback loops and, if it does, the millisecond interval it loops over;
 * once() returns a shared disabled instance. The interval's shape is checked on construction,
 * while validateFor separately checks that it fits inside a given clip.
 */
package dev.sybevex.animation.api;

/** Optional looping interval inside an animation clip. */
public final class LoopSpec {
    private static final LoopSpec ONCE = new LoopSpec(false, 0, 0);
    private final boolean enabled;
    private final long startMillis;
    private final long endMillis;

    private LoopSpec(boolean enabled, long startMillis, long endMillis) {
        // Disabled specs skip this check, which lets ONCE carry 0 and 0.
        if (enabled && (startMillis < 0 || endMillis <= startMillis)) {
            throw new IllegalArgumentException("Loop end must be greater than its non-negative start");
        }
        this.enabled = enabled;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public static LoopSpec once() { return ONCE; }

    public static LoopSpec loop(long startMillis, long endMillis) {
        return new LoopSpec(true, startMillis, endMillis);
    }

    public boolean enabled() { return enabled; }
    public long startMillis() { return startMillis; }
    public long endMillis() { return endMillis; }

    public void validateFor(AnimationClip clip) {
        // For example, loop(200, 1000) passes for a 1000 ms clip but throws for an 800 ms clip; a
        // disabled spec never throws.
        if (enabled && endMillis > clip.durationMillis()) {
            throw new IllegalArgumentException("Loop exceeds clip duration: " + clip.id());
        }
    }
}
