/*
 * Reads the two settings the bootstrap needs before doing any work: whether auto-update is on for
 * an instance, and where the per-user application directory lies. enabled() parses the instance's
 * preferences file with BootstrapJson, and applicationDirectory() picks a root from system
 * properties and environment variables.
 */
package dev.sybevex.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;

/**
 * What the bootstrap reads of the mod's own settings: the per-instance auto-update flag and the
 * per-user application directory that holds the bootstrap jar and its log.
 */
final class BootstrapPreferences {
	private static final String KEY = "preferences.auto_update";
	private static final String APPLICATION = "gg.sybevex.mod";

	private BootstrapPreferences() {
	}

	/**
	 * Reads the flag the mod keeps in config/sybevex/settings-preferences.json of the instance.
	 * Only the exact value "On" enables updates; a missing key, a missing file or an unparsable
	 * file means off. Other read failures propagate.
	 */
	static boolean enabled(Path instance) throws IOException {
		Path file = instance.resolve("config").resolve("sybevex").resolve("settings-preferences.json");
		// A symbolic link, a folder or a missing path all count as off, without reading anything.
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false;
		try {
			Object value = BootstrapJson.object(
				BootstrapJson.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), "Preferences").get(KEY);
			// The comparison is exact, so "on", true or a number leave updates off.
			return "On".equals(value);
		}
		catch (IllegalArgumentException invalid) {
			// Both parse and object() throw IllegalArgumentException, so bad syntax and a
			// non-object top level both read as off.
			return false;
		}
	}

	/**
	 * The mod's per-user folder (its SybevexApplicationDirectory): "$APPDATA/gg.sybevex.mod", the
	 * folder the pre-launch hook names, on Windows; ~/Library/Application Support on macOS;
	 * $XDG_DATA_HOME (default ~/.local/share) elsewhere.
	 */
	static Path applicationDirectory() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String home = System.getProperty("user.home");
		if (home == null || home.isBlank()) throw new IllegalStateException("Application directory is unavailable");
		String appData = System.getenv("APPDATA");
		String data = System.getenv("XDG_DATA_HOME");
		// Windows is checked first, and a blank variable counts as unset. For example, on Linux
		// with XDG_DATA_HOME unset and home /h, the result is /h/.local/share/gg.sybevex.mod.
		Path root = os.contains("win") ? (appData == null || appData.isBlank() ? Path.of(home, "AppData", "Roaming") : Path.of(appData))
			: os.contains("mac") ? Path.of(home, "Library", "Application Support")
			: data == null || data.isBlank() ? Path.of(home, ".local", "share") : Path.of(data);
		// A relative APPDATA or XDG_DATA_HOME is made absolute against the working directory.
		return root.resolve(APPLICATION).toAbsolutePath().normalize();
	}
}
