/*
 * Runs optional feature code so that an ordinary RuntimeException becomes a fallback value plus a
 * rate-limited warning, while Errors still propagate. run and value cover synchronous calls, and
 * future covers both failing to start and failing later. report logs each feature at most once per
 * 60 seconds and tracks at most 64 feature names.
 */
package dev.sybevex.editor.fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Bounds optional-feature failures so they cannot abort the game or later Sybevex work. */
final class SybevexFeatureIsolation {
    private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/FeatureIsolation");
    /**
     * Keys are never removed, so once 64 names are stored, failures from any new feature are never
     * logged. Guarded by the synchronized report method.
     */
    private static final Map<String, Long> NEXT_REPORT = new HashMap<>();
    /**
     * 60 seconds in nanoseconds.
     */
    private static final long REPORT_INTERVAL_NANOS = 60_000_000_000L;

    private SybevexFeatureIsolation() {
    }

    static void run(String feature, Runnable action) {
        value(feature, () -> {
            action.run();
            return null;
        }, null);
    }

    /**
     * Only RuntimeException is caught, so Errors pass through untouched. rethrowFatal still
     * rethrows an Error wrapped in a CompletionException, which is itself a RuntimeException.
     */
    static <T> T value(String feature, Supplier<T> action, T fallback) {
        try {
            return action.get();
        } catch (RuntimeException failure) {
            rethrowFatal(failure);
            report(feature, failure);
            return fallback;
        }
    }

    /** Converts ordinary asynchronous failures to null while rethrowing errors. */
    static <T> CompletableFuture<T> future(String feature, Supplier<CompletableFuture<T>> action) {
        // If building the future throws, value yields null and the caller gets an
        // already-completed null future.
        CompletableFuture<T> pending = value(feature, action, null);
        if (pending == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Unwraps nested CompletionExceptions so the underlying exception class is reported. An
        // Error rethrown here makes the returned future complete exceptionally.
        return pending.handle((result, failure) -> {
            if (failure == null) {
                return result;
            }
            Throwable cause = failure;
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            rethrowFatal(cause);
            report(feature, cause);
            return null;
        });
    }

    private static void rethrowFatal(Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof Error fatal) {
            throw fatal;
        }
    }

    private static synchronized void report(String feature, Throwable failure) {
        long now = System.nanoTime();
        Long next = NEXT_REPORT.get(feature);
        // The subtraction compares nanoTime values without overflow trouble; a negative difference
        // means the feature's 60-second window is still open.
        if (next != null && now - next < 0) {
            return;
        }
        // With 64 names stored, a name not seen before is dropped silently; known names still log
        // after their window ends.
        if (NEXT_REPORT.size() >= 64 && next == null) {
            return;
        }
        NEXT_REPORT.put(feature, now + REPORT_INTERVAL_NANOS);
        // Only the exception's simple class name is logged, without its message or stack trace.
        LOGGER.warn("Skipped failed Sybevex feature {} ({}); other features continue",
                feature, failure.getClass().getSimpleName());
    }
}
