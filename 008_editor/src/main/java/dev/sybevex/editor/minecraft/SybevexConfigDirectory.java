/*
 * Resolves the sybevex folder directly under a given config root, creates it, and copies each
 * listed legacy file from the root into it. Directory failures are only logged, and the path is
 * still returned; each file copy fails on its own, so one bad file does not stop the rest.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Creates config/sybevex and copies known top-level config files into it.
 */
public final class SybevexConfigDirectory {

	public static final String DIRECTORY_NAME = "sybevex";

	private static final System.Logger LOGGER = System.getLogger("Sybevex/Config");
	private static final List<String> LEGACY_FILES = List.of(
			"sybevex.json",
			"sybevex_editor.json",
			"sybevex_background_scenes.properties",
			"sybevex_wardrobe_ui.json",
			"sybevex_wardrobe_dev.json",
			"wardrobe-ui-layout1.json",
			"wardrobe-ui-layout2.json");

	private SybevexConfigDirectory() {
	}

	public static Path prepare(Path configRoot) {
		Path root = Objects.requireNonNull(configRoot, "configRoot")
				.toAbsolutePath()
				.normalize();
		Path directory = root.resolve(DIRECTORY_NAME).normalize();
		// The directory must be the root's immediate child; otherwise the caller gets an exception
		// rather than a logged warning.
		if (!root.equals(directory.getParent())) {
			throw new IllegalArgumentException("The Sybevex config directory must be direct");
		}
		try {
			Files.createDirectories(directory);
			// createDirectories can succeed on a symbolic link to a directory, so this check
			// without following links routes that case into the catch below.
			if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("The Sybevex config path is not a direct directory");
			}
		} catch (IOException failure) {
			LOGGER.log(System.Logger.Level.WARNING,
					"Could not prepare config/sybevex; individual settings will use safe fallbacks",
					failure);
			// Returned even when unusable, so callers must cope with later read or write failures.
			return directory;
		}
		for (String fileName : LEGACY_FILES) {
			try {
				copyForward(root.resolve(fileName), directory.resolve(fileName));
			} catch (IOException failure) {
				LOGGER.log(System.Logger.Level.WARNING,
						"Could not copy forward legacy Sybevex config " + fileName, failure);
			}
		}
		return directory;
	}

	private static void copyForward(Path legacy, Path destination) throws IOException {
		// Skips when the destination already exists, so later runs never overwrite it, or when the
		// legacy path is missing, not a regular file, or a link.
		if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS) ||
				!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(legacy)) {
			return;
		}
		// Without options, copy throws if the destination appears after the check; the caller logs
		// it.
		Files.copy(legacy, destination);
	}
}
