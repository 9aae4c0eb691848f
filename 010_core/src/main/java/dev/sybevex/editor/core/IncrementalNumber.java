/*
 * A displayed counter that eases from a start value to a target over 0.9 seconds with a quartic
 * ease-out, using nanosecond timestamps supplied by the caller. value() computes the current
 * number and also marks the animation finished once the time is up. Every value must lie between 0
 * and MAXIMUM_VALUE inclusive.
 */
package dev.sybevex.editor.core;

public final class IncrementalNumber {
    public static final long DURATION_NANOS = 900_000_000L;
    public static final long MAXIMUM_VALUE = 9_007_199_254_740_991L;

    private long start;
    private long target;
    private long startedAtNanos;

    public IncrementalNumber(long initialValue) {
        validate(initialValue);
        start = initialValue;
        target = initialValue;
    }

    /**
     * Restarts from the value shown right now, so changing the target mid-animation causes no
     * visible jump. Asking again for the same target after the animation has settled does nothing.
     */
    public void animateTo(long nextTarget, long nowNanos) {
        validate(nextTarget);
        long current = value(nowNanos);
        if (nextTarget == target && current == nextTarget) return;
        start = current;
        target = nextTarget;
        startedAtNanos = nowNanos;
    }

    /**
     * Settles at once with no animation.
     */
    public void jumpTo(long nextTarget) {
        validate(nextTarget);
        start = nextTarget;
        target = nextTarget;
        startedAtNanos = 0L;
    }

    public long target() {
        return target;
    }

    /**
     * Example: start 0, target 100, elapsed 450 ms gives progress 0.5, eased 0.9375, result 94. A
     * clock earlier than startedAtNanos counts as zero elapsed time.
     */
    public long value(long nowNanos) {
        if (start == target) return target;
        long elapsed = Math.max(0L, nowNanos - startedAtNanos);
        if (elapsed >= DURATION_NANOS) {
            // Writes the target back into start so later calls take the fast path at the top.
            start = target;
            return target;
        }
        double progress = elapsed / (double) DURATION_NANOS;
        double eased = 1.0 - Math.pow(1.0 - progress, 4.0);
        return Math.round(start + ((target - start) * eased));
    }

    private static void validate(long value) {
        if (value < 0L || value > MAXIMUM_VALUE) {
            throw new IllegalArgumentException("Incremental number is outside its limit");
        }
    }
}
