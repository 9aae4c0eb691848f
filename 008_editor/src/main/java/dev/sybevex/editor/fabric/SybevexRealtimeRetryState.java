/*
 * Tracks reconnect backoff for the realtime connection. scheduleFailure hands out a growing delay
 * once per pending retry, and retryStarted clears the pending flag. snapshotReady resets the
 * failure count after thirty seconds of continuous readiness.
 */
package dev.sybevex.editor.fabric;

final class SybevexRealtimeRetryState {
    private static final long[] DELAYS_MILLIS = {
            1_000, 2_000, 4_000, 8_000, 16_000, 30_000
    };

    static final long STABLE_READY_MILLIS = 30_000;

    private int failures;
    private boolean retryPending;
    private long readySinceMillis;

    /**
     * Returns null while a retry is already pending, so repeated failures schedule only one retry.
     * Failure counts 0, 1 and 2 give 1 s, 2 s and 4 s. The count stops at 6, which holds the delay
     * at 30 s.
     */
    Long scheduleFailure() {
        if (retryPending) {
            return null;
        }
        retryPending = true;
        readySinceMillis = 0;
        long delay = delayMillis(failures);
        if (failures < DELAYS_MILLIS.length) {
            failures++;
        }
        return delay;
    }

    void retryStarted() {
        retryPending = false;
    }

    /**
     * The first ready call after a failure, disconnect or cancel records the start time, since 0
     * means unset. Later calls reset failures once 30000 ms have passed since that start.
     */
    void snapshotReady(long nowMillis) {
        if (readySinceMillis == 0) {
            readySinceMillis = nowMillis;
        }
        if (stableReadyPeriodElapsed(readySinceMillis, nowMillis)) {
            failures = 0;
        }
    }

    void disconnected() {
        readySinceMillis = 0;
    }

    void cancel() {
        failures = 0;
        retryPending = false;
        readySinceMillis = 0;
    }

    int failures() {
        return failures;
    }

    boolean retryPending() {
        return retryPending;
    }

    static long delayMillis(int failures) {
        if (failures < 0) {
            throw new IllegalArgumentException("failures must not be negative");
        }
        return DELAYS_MILLIS[Math.min(failures, DELAYS_MILLIS.length - 1)];
    }

    static boolean stableReadyPeriodElapsed(long readySinceMillis, long nowMillis) {
        return readySinceMillis > 0 && nowMillis - readySinceMillis >= STABLE_READY_MILLIS;
    }
}
