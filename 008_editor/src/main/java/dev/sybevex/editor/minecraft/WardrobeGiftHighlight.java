/*
 * Gives a per-frame opacity that pulses once a second between 0.25 and 1.0, then latches at 0 on
 * the first hover or after 15 seconds.
 */
package dev.sybevex.editor.minecraft;

/** Pulsing highlight that ends after a fixed duration or on the first hover. */
public final class WardrobeGiftHighlight {
    public static final long DURATION_NANOS = 15_000_000_000L;

    private long started = -1L;
    private boolean finished;

    public double opacity(long now, boolean hovered) {
        if (finished) return 0.0;
        if (hovered) {
            finished = true;
            return 0.0;
        }
        // The first non-hovered call fixes the start time.
        if (started < 0L) started = now;
        long elapsed = Math.max(0L, now - started);
        if (elapsed >= DURATION_NANOS) {
            finished = true;
            return 0.0;
        }
        // At 0 s this is 1.0; at 0.5 s the cosine is −1, giving 0.25.
        return 0.25 + 0.75 * (0.5 + 0.5 * Math.cos(2.0 * Math.PI * elapsed / 1_000_000_000.0));
    }

    public boolean finished() {
        return finished;
    }
}
