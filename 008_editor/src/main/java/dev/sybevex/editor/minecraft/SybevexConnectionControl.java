/*
 * Holds process-wide connection state in static fields guarded by the class lock: an offline flag,
 * the start time of a corner notice, and the time when a manual reconnect is next allowed. pause
 * and reconnect change the state under the lock, then run the configured action outside it, so the
 * action may call back into this class without blocking. Times are in the same milliseconds as
 * WINDOW_MILLIS.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;

public final class SybevexConnectionControl {
    private static final long WINDOW_MILLIS = 10_000L;
    private static boolean offline;
    /**
     * -1 means no notice is running.
     */
    private static long noticeStarted = -1L;
    private static long refreshAvailableAt;
    private static Runnable pauseAction = () -> {};
    private static Runnable reconnectAction = () -> {};
    private SybevexConnectionControl() {}

    public static synchronized void configure(Runnable pause, Runnable reconnect) {
        pauseAction = Objects.requireNonNull(pause);
        reconnectAction = Objects.requireNonNull(reconnect);
    }
    public static synchronized boolean offline() { return offline; }
    public static synchronized void beginNotice(long now) {
        // Starts the notice only while online and when none is running, so repeated calls keep the
        // first start time.
        if (!offline && noticeStarted < 0L) noticeStarted = now;
    }
    public static synchronized boolean cornerVisible(long now) {
        return !offline && noticeStarted >= 0L && now - noticeStarted < WINDOW_MILLIS;
    }
    public static synchronized void connected() { noticeStarted = -1L; }
    public static synchronized long cooldownSeconds(long now) {
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2. Once the time has
        // passed, the negative result is clamped to 0.
        return Math.max(0L, (refreshAvailableAt - now + 999L) / 1_000L);
    }
    public static void pause() {
        Runnable action;
        synchronized (SybevexConnectionControl.class) {
            // Only the first pause runs the action; later calls made while offline do nothing.
            if (offline) return;
            offline = true;
            action = pauseAction;
        }
        action.run();
    }
    public static boolean reconnect(long now) {
        Runnable action;
        synchronized (SybevexConnectionControl.class) {
            // Rate-limited: a successful reconnect blocks the next one for 10 seconds and restarts
            // the notice.
            if (now < refreshAvailableAt) return false;
            refreshAvailableAt = now + WINDOW_MILLIS;
            noticeStarted = now;
            offline = false;
            action = reconnectAction;
        }
        action.run();
        return true;
    }
    public static synchronized void reset() {
        offline = false; noticeStarted = -1L; refreshAvailableAt = 0L;
    }
}
