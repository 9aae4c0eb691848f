/*
 * Keeps one in-memory settings UI layout in step with a JSON config file. initialize must run
 * first. It installs the packaged default when the file is missing or the packaged hash differs
 * from the marker; otherwise it reads the file. Either way it records the file's modification
 * time. onEndClientTick then checks that time every 250 ms and re-reads the file when it changes.
 * save and reset write through and update the recorded time, so their own writes are not reloaded.
 * All state is static, and every public method is synchronized on the class.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore.Layout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.class_310;

/** Holds the settings UI layout loaded from the config file and reloads it when the file changes. */
public final class SettingsUiLayoutRuntime {
	private static final System.Logger LOGGER = System.getLogger("Sybevex/SettingsUi");
	private static final String DEFAULT_LAYOUT_RESOURCE = "/assets/sybevex/ui/settings_ui.json";
	private static final String DEFAULT_LAYOUT_MARKER = "settings_ui.default.sha256";
	/**
	 * Built-in layout, in effect before initialize and after any load failure.
	 */
	private static Layout layout = Layout.redesignedDefaults();
	private static Path configFile;
	/**
	 * -1 means no modification time is known, so the next poll reloads the file as soon as it
	 * exists.
	 */
	private static long loadedModifiedMillis = -1L;
	/**
	 * Ticks earlier than this wall-clock time skip the file check. It starts at 0, so the first
	 * tick polls.
	 */
	private static long nextPollMillis;
	/**
	 * Limits hot-reload warnings to one every 5 seconds while reloading keeps failing.
	 */
	private static long lastFailureLogMillis;

	private SettingsUiLayoutRuntime() {
	}

	public static synchronized void initialize(final Path file) {
		// Made absolute so that resolveSibling places the marker next to the actual config file.
		configFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
		try {
			final PackagedLayout packaged = packagedLayout();
			final Path marker = configFile.resolveSibling(DEFAULT_LAYOUT_MARKER);
			// With NOFOLLOW_LINKS, a symbolic link at the config path counts as existing even if
			// its target is gone.
			final boolean installPackaged = !Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)
					|| WardrobeUiLayoutRuntime.packagedDefaultChanged(marker, packaged.sha256());
			if (installPackaged) {
				layout = packaged.layout();
				SettingsUiLayoutStore.write(configFile, layout);
				// The marker is written after the layout file, so a failed layout write leaves the
				// old marker in place.
				Files.writeString(marker, packaged.sha256() + "\n", StandardCharsets.UTF_8);
			} else {
				try {
					layout = SettingsUiLayoutStore.read(configFile);
				} catch (final EditorImportException invalidConfig) {
					// A malformed file stays on disk and only the in-memory layout falls back. Its
					// modification time is still recorded below, so polling ignores it until it is
					// edited again.
					layout = packaged.layout();
					LOGGER.log(System.Logger.Level.WARNING, "Invalid settings UI config was ignored; packaged defaults are active", invalidConfig);
				}
			}
			loadedModifiedMillis = modifiedMillis(configFile);
		} catch (final IOException | EditorImportException exception) {
			// Any I/O failure, or a failure in the packaged resource, falls back to the built-in
			// layout. The -1 lets a later poll pick up the file, because configFile is already
			// set.
			layout = Layout.redesignedDefaults();
			loadedModifiedMillis = -1L;
			LOGGER.log(System.Logger.Level.WARNING, "Could not load the settings UI layout", exception);
		}
	}

	public static synchronized Layout layout() {
		return layout;
	}

	public static synchronized Layout save(final Layout next) throws IOException, EditorImportException {
		requireInitialized();
		// The file is written before the field is swapped, so a failed write leaves the previous
		// layout active.
		SettingsUiLayoutStore.write(configFile, next);
		layout = next;
		// Recording the new time stops the next poll from re-reading this same write.
		loadedModifiedMillis = modifiedMillis(configFile);
		return layout;
	}

	public static synchronized Layout reset() throws IOException, EditorImportException {
		// Writes the packaged layout to the config file but leaves the hash marker unchanged.
		return save(packagedLayout().layout());
	}

	public static synchronized void onEndClientTick(final class_310 client) {
		if (configFile == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		if (now < nextPollMillis) {
			return;
		}
		// The next check is scheduled before reading, so a failing read is also retried only every
		// 250 ms.
		nextPollMillis = now + 250L;
		try {
			final long currentModified = modifiedMillis(configFile);
			// An equal time means nothing changed. A negative time means the file is gone, and the
			// current layout is kept.
			if (currentModified == loadedModifiedMillis || currentModified < 0L) {
				return;
			}
			layout = SettingsUiLayoutStore.read(configFile);
			// The time is recorded only after a successful read, so a file that fails to parse is
			// tried again on every poll until it reads cleanly or stops changing.
			loadedModifiedMillis = currentModified;
		} catch (final IOException | EditorImportException | IllegalArgumentException failure) {
			if (now - lastFailureLogMillis >= 5_000L) {
				lastFailureLogMillis = now;
				LOGGER.log(System.Logger.Level.WARNING, "Could not hot-reload settings_ui.json", failure);
			}
		}
	}

	public static synchronized Path configFile() {
		requireInitialized();
		return configFile;
	}

	private static void requireInitialized() {
		if (configFile == null) {
			throw new IllegalStateException("The settings UI layout runtime is not initialized");
		}
	}

	private static long modifiedMillis(final Path file) throws IOException {
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return -1L;
		}
		return Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
	}

	private static PackagedLayout packagedLayout() throws IOException, EditorImportException {
		// The resource is copied to a temporary file because SettingsUiLayoutStore.read is only
		// called here with a Path.
		try (final InputStream input = SettingsUiLayoutRuntime.class.getResourceAsStream(DEFAULT_LAYOUT_RESOURCE)) {
			if (input == null) {
				// With no packaged resource, the built-in layout is used with the fixed hash text
				// "missing".
				return new PackagedLayout(Layout.redesignedDefaults(), "missing");
			}
			final byte[] bytes = input.readAllBytes();
			final Path temporary = Files.createTempFile("sybevex-settings-ui-", ".json");
			try {
				Files.write(temporary, bytes);
				return new PackagedLayout(SettingsUiLayoutStore.read(temporary), sha256(bytes));
			} finally {
				// Deleted in finally, so the temporary file goes away even if parsing throws.
				Files.deleteIfExists(temporary);
			}
		}
	}

	private static String sha256(final byte[] bytes) {
		try {
			// Lowercase hex digest of the raw resource bytes. This is the value written to and
			// compared with the marker.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (final NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	private record PackagedLayout(Layout layout, String sha256) {
	}
}
