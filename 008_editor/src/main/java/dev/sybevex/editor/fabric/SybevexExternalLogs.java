/*
 * Log4j appender that copies events at WARN and above into two size-capped files under the
 * application directory's "logs" folder. install builds it once, starts it and attaches it to the
 * root logger. append formats and sanitizes each event, then routes it: ERROR and above go to
 * game-engine-errors.log, and events from listed HTTPS loggers go to https-errors.log, so one
 * event can reach both files. Writes share one class-level lock, and each path is checked for
 * symbolic links and non-regular files before it is created, written or rotated.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.WardrobeSessionErrorLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

final class SybevexExternalLogs extends AbstractAppender {
	/**
	 * 2 MiB, which is 2,097,152 bytes per file before rotation.
	 */
	private static final long MAXIMUM_FILE_BYTES = 2L * 1024L * 1024L;
	private static final int MAXIMUM_ENTRY_LENGTH = 16 * 1024;
	/**
	 * Names must match exactly, and matching events reach https-errors.log at any level the
	 * appender receives, including WARN.
	 */
	private static final Set<String> HTTPS_LOGGERS = Set.of(
			"SybevexClientAuthentication",
			"Sybevex/Updater",
			"Sybevex/WardrobeHttpClient",
			"Sybevex/WardrobeClient",
			"Sybevex/WardrobeProtocol",
			"SybevexRealtimeClient",
			"SybevexRealtimeMessages",
			"SybevexRealtimeSocket",
			"Sybevex/FriendActivity",
			"Sybevex/Tags",
			"SybevexAdminPreview"
	);
	/**
	 * Guarded by the lock on install, so the appender is added to the root logger at most once.
	 */
	private static boolean installed;

	private final Path gameEngine;
	private final Path https;

	/**
	 * Passes no filter and no layout to the base class and sets it to ignore exceptions. The logs
	 * folder must sit directly under the normalized root and be a real directory, not a link. Both
	 * log files are created empty if missing.
	 */
	SybevexExternalLogs(Path applicationDirectory) throws IOException {
		super("SybevexExternalLogs", null, null, true, Property.EMPTY_ARRAY);
		Path root = applicationDirectory.toAbsolutePath().normalize();
		Path logs = root.resolve("logs");
		Files.createDirectories(logs);
		if (!logs.getParent().equals(root)
				|| Files.isSymbolicLink(logs)
				|| !Files.isDirectory(logs, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex logs path is unsafe");
		}
		this.gameEngine = prepare(logs.resolve("game-engine-errors.log"));
		this.https = prepare(logs.resolve("https-errors.log"));
	}

	static synchronized void install(FabricLoader loader) {
		if (installed) return;
		try {
			SybevexExternalLogs appender = new SybevexExternalLogs(
					SybevexApplicationDirectory.prepare(loader.isDevelopmentEnvironment())
			);
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			// The appender is started before it is attached, so it is ready once updateLoggers
			// publishes the change.
			appender.start();
			// With the WARN threshold, INFO and DEBUG events never reach append.
			context.getConfiguration().getRootLogger().addAppender(appender, Level.WARN, null);
			context.updateLoggers();
			// Set only after every step succeeds, so a failed install can be retried on a later
			// call.
			installed = true;
		} catch (IOException failure) {
			throw new UncheckedIOException("Could not prepare Sybevex logs", failure);
		}
	}

	@Override
	public void append(LogEvent event) {
		// A null name becomes "unknown", which never matches HTTPS_LOGGERS.
		String logger = event.getLoggerName() == null ? "unknown" : event.getLoggerName();
		StringBuilder content = new StringBuilder()
				.append(Instant.ofEpochMilli(event.getTimeMillis()))
				.append(' ')
				.append(event.getLevel())
				.append(' ')
				.append(logger)
				.append(": ")
				.append(event.getMessage().getFormattedMessage());
		if (event.getThrown() != null) {
			content.append('\n').append(WardrobeSessionErrorLog.fullDiagnostic(event.getThrown()));
		}
		// The line separator is added after sanitizing, so it does not count toward the entry cap.
		String safe = WardrobeSessionErrorLog.sanitize(
				content.toString(),
				MAXIMUM_ENTRY_LENGTH,
				"Sybevex runtime error"
		) + System.lineSeparator();
		if (event.getLevel().isMoreSpecificThan(Level.ERROR)) write(gameEngine, safe);
		if (HTTPS_LOGGERS.contains(logger)) write(https, safe);
	}

	private static Path prepare(Path file) throws IOException {
		// && binds tighter than ||, so the check fails for a link, or for an existing path that is
		// not a regular file.
		if (Files.isSymbolicLink(file) || Files.exists(file, LinkOption.NOFOLLOW_LINKS)
				&& !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex log file path is unsafe");
		}
		if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) Files.createFile(file);
		return file;
	}

	private static synchronized void write(Path file, String value) {
		try {
			// Checked again on every write because the path may have changed since prepare; an
			// unsafe path silently drops the entry.
			if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return;
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			// For example, a 2,097,000-byte file plus a 200-byte entry gives 2,097,200, which is
			// over 2,097,152, so the file rotates first and the entry starts the new file.
			if (Files.size(file) + bytes.length > MAXIMUM_FILE_BYTES) rotate(file);
			Files.write(file, bytes, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
			// Failures while writing the log files are ignored.
		}
	}

	/**
	 * Keeps a single older generation; each rotation replaces the previous ".previous" file.
	 */
	private static void rotate(Path file) throws IOException {
		Path previous = file.resolveSibling(file.getFileName() + ".previous");
		if (Files.isSymbolicLink(previous)
				|| Files.exists(previous, LinkOption.NOFOLLOW_LINKS)
				&& !Files.isRegularFile(previous, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Sybevex rotated log path is unsafe");
		}
		Files.move(file, previous, StandardCopyOption.REPLACE_EXISTING);
		Files.createFile(file);
	}
}
