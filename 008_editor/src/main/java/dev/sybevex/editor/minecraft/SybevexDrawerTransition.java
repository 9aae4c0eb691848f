/*
 * Computes a drawer's open and close progress from nanosecond timestamps, each running linearly
 * over 220 ms, and hands out a callback once closing finishes.
 */
package dev.sybevex.editor.minecraft;

final class SybevexDrawerTransition {
    private long closingNanos;
    private double closingProgress;
    private boolean closing;
    private Runnable next;

    double progress(long nowNanos, long openedNanos) {
        return closing
                ? closingProgress * (1.0 - progress(nowNanos - closingNanos))
                : progress(nowNanos - openedNanos);
    }

    void close(long nowNanos, long openedNanos, Runnable afterClose) {
        // Only the first close captures the start time and progress; later calls just replace the
        // callback.
        if (!closing) {
            closingProgress = progress(nowNanos, openedNanos);
            closingNanos = nowNanos;
            closing = true;
        }
        next = afterClose;
    }

    boolean closing() { return closing; }

    Runnable completion(long nowNanos) {
        // Returns the callback only once; later calls give null because next is cleared.
        if (!closing || progress(nowNanos - closingNanos) < 1.0) return null;
        Runnable action = next;
        next = null;
        return action;
    }

    /**
     * The drawer stays in its closing state, and only the pending callback is dropped.
     */
    void cancel() { next = null; }

    static double progress(long elapsedNanos) {
        return Math.max(0.0, Math.min(1.0, elapsedNanos / 220_000_000.0));
    }
}
