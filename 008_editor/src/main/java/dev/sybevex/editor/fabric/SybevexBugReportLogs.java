/*
 * Builds the optional client-log section of a bug report. read decodes at most the last 131072
 * bytes of a log file, and inspect splits that text into entries at header lines. inspect drops
 * chat and system entries, redacts sensitive lines and token-like strings, and orders entries by
 * level (errors, then warnings, then the rest), newest first within each level, capped at
 * MAX_EXCERPT characters. prepare appends the excerpt to the report detail, shortening it one
 * character at a time until the policy validator accepts it. Snapshot carries the excerpt with an
 * error count that decides whether including logs is preselected.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.WardrobeSessionErrorLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded client-log collection for bug reports. */
final class SybevexBugReportLogs {
	/**
	 * Upper bound on the bytes read from the end of the file, 128 * 1024 = 131072.
	 */
	static final int MAX_READ_BYTES = 128 * 1024;
	/**
	 * Character cap applied to each entry and to the joined excerpt as a whole.
	 */
	static final int MAX_EXCERPT = 1_200;
	private static final String HEADER = "\n\n--- Client console logs (bounded excerpt; errors first) ---\n";
	/**
	 * Group 1 captures the level; a line without a match is treated as a continuation of the
	 * previous entry.
	 */
	private static final Pattern ENTRY = Pattern.compile(
		"^\\[\\d{2}:\\d{2}:\\d{2}[^]]*] \\[[^\\r\\n\\]]+/(TRACE|DEBUG|INFO|WARN|ERROR|FATAL)]"
	);
	/**
	 * Any case-insensitive match replaces the whole line, not just the matched text.
	 */
	private static final Pattern SENSITIVE = Pattern.compile(
		"(?i)authorization|cookie|bearer|access[_-]?token|refresh[_-]?token|"
			+ "client[_-]?session|session[_-]?token|api[_-]?key|password|secret|"
			+ "[?&](?:code|token|session|signature|credential)="
	);
	/**
	 * These token shapes are replaced in place, only on lines that passed the sensitive-word
	 * check.
	 */
	private static final Pattern TOKEN = Pattern.compile(
		"cmq_[A-Za-z0-9_-]+|eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"
	);

	private SybevexBugReportLogs() {}

	/** Attach client logs only when the user chooses to include them. */
	static SybevexDevBugReportPolicy.Report prepare(
		SybevexDevBugReportPolicy.Report report,
		boolean includeLogs,
		Supplier<String> logs
	) {
		if (!includeLogs) {
			return report;
		}
		String excerpt = logs.get();
		if (excerpt == null || excerpt.isBlank()) {
			excerpt = "No recent console logs available.";
		}
		// Space left under a 3500-character total after the detail and the 62-character header;
		// for example, a 2000-character detail leaves 1438, which is capped at 1200, while a
		// 3400-character detail leaves a negative value, so the loop never runs and the call
		// throws.
		int maximum = Math.min(MAX_EXCERPT, 3_500 - report.detail().length() - HEADER.length());
		// Tries decreasing lengths down to 128 characters, or down to the whole excerpt if it is
		// shorter, and returns the first detail the policy accepts.
		for (int length = Math.min(maximum, excerpt.length()); length >= Math.min(128, excerpt.length()); length--) {
			// Skips any cut that would end on a high surrogate and split a surrogate pair.
			if (length < excerpt.length() && Character.isHighSurrogate(excerpt.charAt(length - 1))) {
				continue;
			}
			// A truncated excerpt gets a marker, and the marker also counts toward what the policy
			// checks.
			String detail = report.detail()
				+ HEADER
				+ excerpt.substring(0, length)
				+ (length < excerpt.length() ? "\n[excerpt truncated]" : "");
			if (SybevexDevBugReportPolicy.valid(report.subject(), detail)) {
				return SybevexDevBugReportPolicy.validate(report.subject(), detail);
			}
		}
		throw new IllegalArgumentException("Shorten Detail or uncheck Include Client Logs to fit logs.");
	}

	/** Read a bounded file tail, whose displayed excerpt then describes those same bytes. */
	static Snapshot read(Path path) {
		// An IOException or SecurityException yields a placeholder snapshot with zero errors.
		try (FileChannel input = FileChannel.open(path, StandardOpenOption.READ)) {
			// For example, a 200000-byte file is read from offset 68928, and any smaller file from
			// 0.
			long start = Math.max(0, input.size() - MAX_READ_BYTES);
			input.position(start);
			ByteBuffer bytes = ByteBuffer.allocate(MAX_READ_BYTES);
			// Keeps reading until the buffer is full or read returns 0 or -1.
			while (bytes.hasRemaining() && input.read(bytes) > 0) {
			}
			bytes.flip();
			// Charset.decode replaces malformed input, such as a multibyte sequence cut at the
			// start offset, instead of throwing.
			String tail = StandardCharsets.UTF_8.decode(bytes).toString();
			if (start > 0) {
				// A tail that starts mid-file drops its first partial line; a tail with no newline
				// becomes empty.
				int newline = tail.indexOf('\n');
				tail = newline < 0 ? "" : tail.substring(newline + 1);
			}
			return inspect(tail);
		} catch (IOException | SecurityException unavailable) {
			return new Snapshot("Client console log unavailable.", 0);
		}
	}

	/** Group log lines into sanitized, bounded entries and order them errors first, newest first. */
	static Snapshot inspect(String tail) {
		List<Entry> entries = new ArrayList<>();
		StringBuilder block = new StringBuilder();
		// priority and skip belong to the entry being built and carry over to its continuation
		// lines.
		int priority = 0;
		boolean skip = false;
		int errors = 0;
		for (String line : tail.split("\\R")) {
			Matcher match = ENTRY.matcher(line);
			boolean header = match.find();
			if (header) {
				if (!block.isEmpty()) {
					// order is the entry's position in the file, so a larger value sorts as newer.
					entries.add(new Entry(priority, entries.size(), block.toString()));
				}
				block.setLength(0);
				// ERROR and FATAL rank 2, WARN ranks 1, and any other level ranks 0.
				priority = match.group(1).equals("FATAL") || match.group(1).equals("ERROR")
					? 2
					: match.group(1).equals("WARN") ? 1 : 0;
				// Entries whose header contains [CHAT] or [System] are dropped together with their
				// continuation lines and are not counted as errors.
				skip = line.contains("[CHAT]") || line.contains("[System]");
				if (!skip && priority == 2) {
					errors++;
				}
			}
			// Continuation lines that arrive with no block started, such as lines before the first
			// header, are discarded.
			if (skip || (!header && block.isEmpty())) {
				continue;
			}
			String safe = SENSITIVE.matcher(line).find()
				? "[sensitive log line omitted]"
				: TOKEN.matcher(line).replaceAll("[credential redacted]");
			safe = WardrobeSessionErrorLog.sanitize(safe, MAX_EXCERPT, " ").strip();
			// Once a block reaches MAX_EXCERPT, further lines of that entry are dropped.
			if (safe.isEmpty() || block.length() >= MAX_EXCERPT) {
				continue;
			}
			if (!block.isEmpty()) {
				block.append('\n');
			}
			block.append(safe, 0, Math.min(safe.length(), MAX_EXCERPT - block.length()));
		}
		if (!block.isEmpty()) {
			entries.add(new Entry(priority, entries.size(), block.toString()));
		}
		// reversed applies to the whole chained comparator, so the highest priority comes first
		// and, within it, the highest order, meaning the latest entry.
		entries.sort(Comparator.comparingInt(Entry::priority).thenComparingInt(Entry::order).reversed());
		StringBuilder result = new StringBuilder();
		for (Entry entry : entries) {
			// Entries are appended until the total reaches MAX_EXCERPT, and the last one may be
			// cut mid-text.
			if (result.length() >= MAX_EXCERPT) {
				break;
			}
			if (!result.isEmpty()) {
				result.append('\n');
			}
			result.append(entry.text(), 0, Math.min(entry.text().length(), MAX_EXCERPT - result.length()));
		}
		// errors counts every kept ERROR or FATAL header, even one whose text was cut from the
		// excerpt.
		return new Snapshot(
			result.isEmpty() ? "No recent console logs available." : result.toString(),
			errors
		);
	}

	/** Sanitized log excerpt and default-opt-in state. */
	record Snapshot(String excerpt, int errorCount) {
		boolean selectedByDefault() {
			return errorCount > 0;
		}

		String statusText() {
			return errorCount + " errors found";
		}

		int statusColor() {
			return errorCount > 0 ? 0xFFFF8A8A : 0xFFFFFFFF;
		}
	}

	/**
	 * priority and order are the keys inspect sorts by.
	 */
	private record Entry(int priority, int order, String text) {}
}
