/*
 * Picks the per-user base data folder for the running OS and resolves a fixed folder name under
 * it, with a "-dev" suffix when the caller reports a development environment. The folder is
 * created if it is missing and returned in real-path form.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The per-user Sybevex folder shared by every game instance: %APPDATA%/gg.sybevex.mod on Windows
 * (the folder the bootstrap hook names), ~/Library/Application Support/gg.sybevex.mod on macOS and
 * $XDG_DATA_HOME/gg.sybevex.mod (default ~/.local/share) elsewhere. A Fabric development
 * environment gets its own gg.sybevex.mod-dev folder so it never touches a player's files.
 */
final class SybevexApplicationDirectory {
	private static final String NAME = "gg.sybevex.mod";

	private SybevexApplicationDirectory() {
	}

	static Path prepare(boolean developmentEnvironment) throws IOException {
		String name = developmentEnvironment ? NAME + "-dev" : NAME;
		Path directory = base().resolve(name);
		Files.createDirectories(directory);
		// toRealPath needs the folder to exist, so createDirectories must run first. The result
		// has symbolic links resolved.
		return directory.toRealPath();
	}

	private static Path base() {
		// The OS is matched by substring on the lower-cased os.name. An absent property gives the
		// empty string, which falls through to the XDG branch.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		Path home = Path.of(System.getProperty("user.home"));
		if (os.contains("win")) {
			String appData = System.getenv("APPDATA");
			// A missing or blank APPDATA falls back to AppData/Roaming under the user home.
			return appData == null || appData.isBlank() ? home.resolve("AppData").resolve("Roaming") : Path.of(appData);
		}
		if (os.contains("mac")) {
			return home.resolve("Library").resolve("Application Support");
		}
		String data = System.getenv("XDG_DATA_HOME");
		return data == null || data.isBlank() ? home.resolve(".local").resolve("share") : Path.of(data);
	}
}
