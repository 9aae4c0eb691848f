package dev.sybevex.editor.fabric;

import java.util.Objects;
import java.util.UUID;

/**
 * Keeps one key for one validated report. Submitting the same report again reuses the key,
 * while changed text gets a new key.
 */
final class SybevexDevBugReportIdempotency {
    private SybevexDevBugReportPolicy.Report report;
    private UUID key;

    /**
     * Record equality compares subject and detail. A retry after a failed send therefore reuses
     * the key, and the first call always creates one because the stored report starts null.
     */
    UUID forReport(final SybevexDevBugReportPolicy.Report next) {
        Objects.requireNonNull(next, "next");
        if (!next.equals(report)) {
            report = next;
            key = UUID.randomUUID();
        }
        return key;
    }

    /**
     * Called after a successful send, so the next report gets a fresh key.
     */
    void clear() {
        report = null;
        key = null;
    }
}
