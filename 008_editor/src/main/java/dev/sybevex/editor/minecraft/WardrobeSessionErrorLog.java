package dev.sybevex.editor.minecraft;

import java.io.PrintWriter;
import java.io.Writer;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Session-local diagnostics collector and its floating-panel state. */
public final class WardrobeSessionErrorLog {
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_SUMMARY_LENGTH = 160;
    public static final int MAX_COSMETIC_ID_LENGTH = 96;
    public static final int MAX_REASON_LENGTH = 512;
    public static final int MAX_DIAGNOSTIC_LENGTH = 16 * 1024;
    public static final int MAX_DISPLAY_DIAGNOSTIC_LENGTH = 2 * 1024;
    public static final int MAX_CLIPBOARD_LENGTH = 18 * 1024;
    public static final int MAX_TOAST_LENGTH = 256;

    private static final String DIAGNOSTIC_TRUNCATED = "\n... diagnostic truncated ...";
    private static volatile Consumer<Throwable> failureObserver = ignored -> { };

    /** Installs a best-effort observer that receives raw failures before they are recorded. */
    public static void setFailureObserver(Consumer<Throwable> observer) { failureObserver = Objects.requireNonNull(observer); }

    private static void observeFailure(Throwable failure) {
        try { failureObserver.accept(failure); } catch (Throwable ignored) { }
    }

    private static final WardrobeSessionErrorLog SESSION = new WardrobeSessionErrorLog();

    private static final Pattern HEADER_VALUE = Pattern.compile(
            "(?i)(\\b(?:authorization|proxy-authorization|cookie|set-cookie|x-[a-z0-9-]*(?:token|secret)[a-z0-9-]*)\\s*[:=]\\s*)"
                    + "(?:Bearer\\s+)?[A-Za-z0-9._~+/=-]+");
    private static final Pattern SECRET_VALUE = Pattern.compile(
            "(?i)(\\b(?:access[_-]?token|refresh[_-]?token|client[_-]?session|session[_-]?token|"
                    + "api[_-]?key|password|secret)\\s*[:=]\\s*)(?:Bearer\\s+)?[A-Za-z0-9._~+/=-]+");
    private static final Pattern BEARER_VALUE = Pattern.compile(
            "(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+");
    private static final Pattern QUERY_SECRET = Pattern.compile(
            "(?i)([?&](?:access_token|refresh_token|token|session|code|api_key|"
                    + "[^=&\\s]*(?:signature|credential|secret|security-token)[^=&\\s]*)=)[^&\\s]+");
    private static final Pattern ABSOLUTE_PATH = Pattern.compile(
            "(?i)(?:file:)?(?:[A-Z]:[\\\\/]|\\\\\\\\|/(?:Users|home|root|tmp|var|private|mnt|opt)/)[^\\s\\]\\[),;]+");

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long nextId = 1L;
    private long revision;

    public static WardrobeSessionErrorLog session() { return SESSION; }

    /** Clears the shared session log. */
    public static void resetSession() { SESSION.clear(); }

    public synchronized long revision() { return revision; }
    public synchronized int size() { return entries.size(); }

    /** Oldest first, newest last. */
    public synchronized List<Entry> snapshot() { return List.copyOf(entries); }

    public synchronized Entry find(long id) {
        for (Entry entry : entries) {
            if (entry.id() == id) return entry;
        }
        return null;
    }

    /** Records a failure without a cosmetic identifier; identical entries are merged. */
    public Entry record(String summary, Throwable failure) {
        observeFailure(failure);
        return record(summary, "", reason(failure), fullDiagnostic(failure));
    }

    /** Records a manually routed message without a cosmetic identifier; identical entries are merged. */
    public Entry record(String summary, String diagnostic) {
        return record(summary, "", reason(diagnostic), diagnostic);
    }

    /** Records a failure scoped to one cosmetic, including its failure-specific reason. */
    public Entry recordCosmetic(String summary, String cosmeticId, Throwable failure) {
        observeFailure(failure);
        return record(summary, cosmeticId, reason(failure), fullDiagnostic(failure));
    }

    /** Records a manually routed cosmetic-scoped failure. */
    public Entry recordCosmetic(String summary, String cosmeticId, String reason, String diagnostic) {
        return record(summary, cosmeticId, reason, diagnostic);
    }

    private Entry record(String summary, String cosmeticId, String reason, String diagnostic) {
        String safeSummary = sanitize(summary, MAX_SUMMARY_LENGTH, "Wardrobe session error");
        String safeCosmeticId = cosmeticId == null || cosmeticId.isBlank()
                ? "" : sanitize(cosmeticId, MAX_COSMETIC_ID_LENGTH, "Unknown");
        String safeReason = sanitize(reason, MAX_REASON_LENGTH, "Unknown wardrobe error");
        String safeDiagnostic = sanitize(diagnostic, MAX_DIAGNOSTIC_LENGTH, "No further diagnostic was provided");
        String fingerprint = String.join("\u0000", safeSummary, safeCosmeticId, safeReason, safeDiagnostic);
        long now = System.currentTimeMillis();
        synchronized (this) {
            Entry duplicate = null;
            for (Entry entry : entries) {
                if (entry.fingerprint().equals(fingerprint)) { duplicate = entry; break; }
            }
            if (duplicate != null) {
                entries.remove(duplicate);
                Entry updated = duplicate.repeated(now);
                entries.addLast(updated);
                revision = Math.incrementExact(revision);
                return updated;
            }
            Entry created = new Entry(nextIdentifier(), now, now, 1,
                    safeSummary, safeCosmeticId, safeReason, safeDiagnostic, fingerprint);
            entries.addLast(created);
            if (entries.size() > MAX_ENTRIES) entries.removeFirst();
            revision = Math.incrementExact(revision);
            return created;
        }
    }

    /** Removes one entry by identifier. */
    public synchronized boolean remove(long id) {
        for (Entry entry : entries) {
            if (entry.id() == id) {
                entries.remove(entry);
                revision = Math.incrementExact(revision);
                return true;
            }
        }
        return false;
    }

    /** Clears the complete in-memory session log. */
    public synchronized void clear() {
        if (entries.isEmpty()) return;
        entries.clear();
        revision = Math.incrementExact(revision);
    }

    /**
     * Removes controls, redacts common credential/header/path forms, collapses whitespace, and
     * truncates the result to the given maximum with an ellipsis.
     */
    public static String sanitize(String value, int maximum, String fallback) {
        if (maximum < 1) throw new IllegalArgumentException("Sanitization limit must be positive");
        String source = value == null || value.isBlank() ? Objects.requireNonNull(fallback) : value;
        StringBuilder normalized = new StringBuilder(Math.min(source.length(), maximum));
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (character != '\n' && character != '\t' && Character.isISOControl(character)) {
                normalized.append(' ');
            } else {
                normalized.append(character);
            }
        }
        String sanitized = normalized.toString()
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" *\\n *", "\n")
                .strip();
        sanitized = HEADER_VALUE.matcher(sanitized).replaceAll("$1[redacted]");
        sanitized = SECRET_VALUE.matcher(sanitized).replaceAll("$1[redacted]");
        sanitized = BEARER_VALUE.matcher(sanitized).replaceAll("Bearer [redacted]");
        sanitized = QUERY_SECRET.matcher(sanitized).replaceAll("$1[redacted]");
        sanitized = ABSOLUTE_PATH.matcher(sanitized).replaceAll("[path redacted]");
        if (sanitized.isBlank()) sanitized = Objects.requireNonNull(fallback).strip();
        if (sanitized.length() <= maximum) return sanitized;
        int contentLength = Math.max(0, maximum - 3);
        return sanitized.substring(0, contentLength).stripTrailing() + "...";
    }

    /** Captures a throwable's stack trace while never accumulating more than 16384 characters. */
    public static String fullDiagnostic(Throwable failure) {
        if (failure == null) return "No further diagnostic was provided";
        BoundedDiagnosticWriter output = new BoundedDiagnosticWriter(MAX_DIAGNOSTIC_LENGTH);
        try (PrintWriter writer = new PrintWriter(output)) {
            failure.printStackTrace(writer);
        }
        return sanitize(output.content(), MAX_DIAGNOSTIC_LENGTH, "No further diagnostic was provided");
    }

    private static String reason(Throwable failure) {
        if (failure == null) return "No further diagnostic was provided";
        Throwable deepestWithMessage = null;
        int depth = 0;
        for (Throwable current = failure; current != null && depth < 16; current = current.getCause(), depth++) {
            if (current.getMessage() != null && !current.getMessage().isBlank()) deepestWithMessage = current;
        }
        Throwable selected = deepestWithMessage == null ? failure : deepestWithMessage;
        String message = selected.getMessage();
        return message == null || message.isBlank() ? selected.getClass().getSimpleName() : message;
    }

    private static String reason(String diagnostic) {
        if (diagnostic == null || diagnostic.isBlank()) return "No further diagnostic was provided";
        int newline = diagnostic.indexOf('\n');
        // The first line of the diagnostic serves as its reason.
        return newline < 0 ? diagnostic : diagnostic.substring(0, newline);
    }

    private long nextIdentifier() {
        if (nextId == Long.MAX_VALUE) nextId = 1L;
        return nextId++;
    }

    /** Collapsed/open and selected-entry state. It has no persistent component. */
    public static final class PanelState {
        private boolean open;
        private long expandedId = -1L;

        public boolean open() { return open; }
        public void toggle() { open = !open; }
        public void close() { open = false; }
        public long expandedId() { return expandedId; }
        public void toggleExpanded(long id) { expandedId = expandedId == id ? -1L : id; }
        public void clearExpanded() { expandedId = -1L; }

        /** Clears an expanded identifier whose entry was removed or the complete log was cleared. */
        public void clearIfMissing(List<Entry> currentEntries) {
            if (expandedId < 0L) return;
            for (Entry entry : currentEntries) if (entry.id() == expandedId) return;
            expandedId = -1L;
        }
    }

    /** Immutable, sanitized diagnostic record. repeated deduplication preserves first-seen time. */
    public static final class Entry {
        private final long id;
        private final long firstSeenMillis;
        private final long lastSeenMillis;
        private final int occurrenceCount;
        private final String summary;
        private final String cosmeticId;
        private final String reason;
        private final String diagnostic;
        private final String fingerprint;

        private Entry(long id, long firstSeenMillis, long lastSeenMillis, int occurrenceCount,
                      String summary, String cosmeticId, String reason, String diagnostic, String fingerprint) {
            this.id = id;
            this.firstSeenMillis = firstSeenMillis;
            this.lastSeenMillis = lastSeenMillis;
            this.occurrenceCount = occurrenceCount;
            this.summary = summary;
            this.cosmeticId = cosmeticId;
            this.reason = reason;
            this.diagnostic = diagnostic;
            this.fingerprint = fingerprint;
        }

        public long id() { return id; }
        public long firstSeenMillis() { return firstSeenMillis; }
        public long lastSeenMillis() { return lastSeenMillis; }
        public int occurrenceCount() { return occurrenceCount; }
        public String summary() { return summary; }
        public String cosmeticId() { return cosmeticId; }
        public String reason() { return reason; }
        public String diagnostic() { return diagnostic; }

        /** Bounded, already-sanitized text for rendering. */
        public String displayDiagnostic() {
            if (diagnostic.length() <= MAX_DISPLAY_DIAGNOSTIC_LENGTH) return diagnostic;
            return diagnostic.substring(0, MAX_DISPLAY_DIAGNOSTIC_LENGTH - 3).stripTrailing() + "...";
        }

        /** Summary and bounded reason only. */
        public String toastText() {
            return sanitize(summary + ": " + reason, MAX_TOAST_LENGTH, "Wardrobe session error");
        }

        public String clipboardText() {
            StringBuilder output = new StringBuilder();
            output.append("Sybevex Wardrobe Error\n");
            output.append("Summary: ").append(summary).append('\n');
            if (!cosmeticId.isBlank()) output.append("Cosmetic ID: ").append(cosmeticId).append('\n');
            output.append("Reason: ").append(reason).append('\n');
            output.append("Occurrences: ").append(occurrenceCount).append('\n');
            output.append("First seen: ").append(Instant.ofEpochMilli(firstSeenMillis)).append('\n');
            output.append("Last seen: ").append(Instant.ofEpochMilli(lastSeenMillis)).append('\n');
            output.append("Full diagnostic:\n").append(diagnostic);
            return sanitize(output.toString(), MAX_CLIPBOARD_LENGTH, "Wardrobe session error");
        }

        private String fingerprint() { return fingerprint; }

        private Entry repeated(long now) {
            return new Entry(id, firstSeenMillis, now,
                    occurrenceCount == Integer.MAX_VALUE ? occurrenceCount : occurrenceCount + 1,
                    summary, cosmeticId, reason, diagnostic, fingerprint);
        }
    }

    /** Privately retains only maximum characters and records whether the diagnostic was truncated. */
    private static final class BoundedDiagnosticWriter extends Writer {
        private final int maximum;
        private final StringBuilder output;
        private boolean truncated;

        private BoundedDiagnosticWriter(int maximum) {
            this.maximum = maximum;
            this.output = new StringBuilder(maximum);
        }

        @Override
        public void write(char[] characters, int offset, int length) {
            if (length <= 0 || truncated) return;
            int available = maximum - DIAGNOSTIC_TRUNCATED.length() - output.length();
            if (available <= 0) {
                truncated = true;
                return;
            }
            int copied = Math.min(length, available);
            output.append(characters, offset, copied);
            truncated = copied < length;
        }

        @Override
        public void flush() { }

        @Override
        public void close() { }

        private String content() {
            return truncated ? output + DIAGNOSTIC_TRUNCATED : output.toString();
        }
    }
}
