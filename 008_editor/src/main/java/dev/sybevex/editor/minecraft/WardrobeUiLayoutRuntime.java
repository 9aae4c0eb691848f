/*
 * Keeps the active wardrobe UI layout in memory, backed by a JSON config file. `initialize` must
 * run before `save`, `reset`, `importFrom` or `configFile` can be used. On `initialize` the
 * packaged layout resource replaces the config when the config is absent, or when the SHA-256
 * recorded in a sibling marker file differs from the resource's hash; otherwise the config is
 * read. `save`, `reset` and `importFrom` write the config and record its modification time, and
 * `onEndClientTick` polls that time to pick up edits made outside the game. Every public method
 * synchronizes on the class, so ticks and saves never interleave.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;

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

public final class WardrobeUiLayoutRuntime {
	private static final System.Logger LOGGER = System.getLogger("Sybevex/WardrobeUi");
	private static final String DEFAULT_LAYOUT_RESOURCE = "/assets/sybevex/ui/wardrobe-ui-layout3.json";
	private static final String DEFAULT_LAYOUT_MARKER = "sybevex_wardrobe_ui.default.sha256";
	/**
	 * Starts as the built-in defaults so `layout()` has a value before `initialize` runs.
	 */
	private static WardrobeUiLayoutStore.Layout layout = WardrobeUiLayoutStore.Layout.defaults();
	private static Path configFile;
	/**
	 * Modification time of the config as last read or written here, or -1 when the file was absent
	 * or loading failed; polling compares against it to tell outside edits from this class's own
	 * writes.
	 */
	private static long loadedModifiedMillis = -1L;
	/**
	 * Earliest wall-clock time of the next poll; zero lets the first tick poll at once.
	 */
	private static long nextPollMillis;
	/**
	 * Time of the last hot-reload warning, used to log at most one warning per 5 seconds.
	 */
	private static long lastFailureLogMillis;

	private WardrobeUiLayoutRuntime() {
	}

	public static synchronized void initialize(Path file) {
		// Stored before the try block, so the runtime counts as initialized even when loading
		// fails below, and later ticks keep polling this path.
		configFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
		try {
			PackagedLayout packaged = packagedLayout();
			Path marker = configFile.resolveSibling(DEFAULT_LAYOUT_MARKER);
			// A changed packaged default overwrites user edits once. The marker is written after
			// the config, so a failed config write leaves the install pending for the next start.
			boolean installPackaged = !Files.exists(configFile, LinkOption.NOFOLLOW_LINKS)
					|| packagedDefaultChanged(marker, packaged.sha256());
			if (installPackaged) {
				layout = packaged.layout();
				WardrobeUiLayoutStore.write(configFile, layout);
				Files.writeString(marker, packaged.sha256() + "\n", StandardCharsets.UTF_8);
			} else {
				try {
					layout = WardrobeUiLayoutStore.read(configFile);
				} catch (EditorImportException invalidConfig) {
					layout = packaged.layout();
					LOGGER.log(System.Logger.Level.WARNING,
							"Invalid wardrobe UI config was ignored; the packaged production UI is active",
							invalidConfig);
				}
			}
			loadedModifiedMillis = modifiedMillis(configFile);
		} catch (IOException | EditorImportException exception) {
			layout = WardrobeUiLayoutStore.Layout.defaults();
			loadedModifiedMillis = -1L;
			LOGGER.log(System.Logger.Level.WARNING, "Could not load the wardrobe UI layout", exception);
		}
	}

	public static synchronized WardrobeUiLayoutStore.Layout layout() {
		return layout;
	}

	public static synchronized WardrobeUiLayoutStore.Layout save(WardrobeUiLayoutStore.Layout next)
			throws IOException, EditorImportException {
		requireInitialized();
		WardrobeUiLayoutStore.write(configFile, next);
		layout = next;
		// Recording the new time stops the next poll from reloading the file just written.
		loadedModifiedMillis = modifiedMillis(configFile);
		return layout;
	}

	public static synchronized void onEndClientTick(class_310 minecraft) {
		if (configFile == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now < nextPollMillis) {
			return;
		}
		nextPollMillis = now + 250L;
		try {
			long currentModified = modifiedMillis(configFile);
			// A result of -1 means the file is gone; the current layout stays until a file with a
			// different time appears.
			if (currentModified == loadedModifiedMillis || currentModified < 0L) {
				return;
			}
			WardrobeUiLayoutStore.Layout reloaded = WardrobeUiLayoutStore.read(configFile);
			layout = reloaded;
			loadedModifiedMillis = currentModified;
		} catch (IOException | EditorImportException | IllegalArgumentException failure) {
			if (now - lastFailureLogMillis >= 5_000L) {
				lastFailureLogMillis = now;
				LOGGER.log(System.Logger.Level.WARNING, "Could not hot-reload the wardrobe UI layout", failure);
			}
		}
	}

	public static synchronized WardrobeUiLayoutStore.Layout reset() throws IOException, EditorImportException {
		// Writes the packaged layout, or the built-in defaults when the resource is absent,
		// through `save`.
		return save(packagedLayout().layout());
	}

	public static synchronized WardrobeUiLayoutStore.Layout importFrom(Path file)
			throws IOException, EditorImportException {
		// `read` validates before anything is written, so a rejected import leaves both the config
		// and the active layout unchanged.
		WardrobeUiLayoutStore.Layout imported = WardrobeUiLayoutStore.read(file);
		return save(imported);
	}

	public static synchronized void exportTo(Path file) throws IOException, EditorImportException {
		// Writes the in-memory layout, which after an invalid config at startup is the packaged
		// one rather than the file's contents.
		WardrobeUiLayoutStore.write(file, layout);
	}

	public static synchronized Path configFile() {
		requireInitialized();
		return configFile;
	}

	private static void requireInitialized() {
		if (configFile == null) {
			throw new IllegalStateException("The wardrobe UI layout runtime is not initialized");
		}
	}

	private static long modifiedMillis(Path file) throws IOException {
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return -1L;
		}
		return Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
	}

	static boolean packagedDefaultChanged(Path marker, String sha256) throws IOException {
		// `strip` removes the trailing newline that `initialize` writes after the hash.
		return !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
				|| !Files.readString(marker, StandardCharsets.UTF_8).strip().equals(sha256);
	}

	private static PackagedLayout packagedLayout() throws IOException, EditorImportException {
		try (InputStream input = WardrobeUiLayoutRuntime.class.getResourceAsStream(DEFAULT_LAYOUT_RESOURCE)) {
			if (input == null) {
				// Without a bundled resource, the hash recorded in the marker is the literal
				// "missing".
				return new PackagedLayout(WardrobeUiLayoutStore.Layout.defaults(), "missing");
			}
			byte[] bytes = input.readAllBytes();
			// `WardrobeUiLayoutStore.read` takes a path, so the resource bytes go through a
			// temporary file that the finally block deletes.
			Path temporary = Files.createTempFile("sybevex-wardrobe-ui-layout3-", ".json");
			try {
				Files.write(temporary, bytes);
				return new PackagedLayout(WardrobeUiLayoutStore.read(temporary), sha256(bytes));
			} finally {
				Files.deleteIfExists(temporary);
			}
		}
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	private record PackagedLayout(WardrobeUiLayoutStore.Layout layout, String sha256) {
	}
}
