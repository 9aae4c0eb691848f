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
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false;
		try {
			Object value = BootstrapJson.object(
				BootstrapJson.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), "Preferences").get(KEY);
			return "On".equals(value);
		}
		catch (IllegalArgumentException invalid) {
			return false;
		}
	}

	/**
	 * The folder the pre-launch hook names, "$APPDATA/gg.sybevex.mod", on Windows; elsewhere the
	 * same folder name under the user's home.
	 */
	static Path applicationDirectory() {
		String appData = System.getenv("APPDATA");
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
		String root = windows && appData != null && !appData.isBlank() ? appData : System.getProperty("user.home");
		if (root == null || root.isBlank()) throw new IllegalStateException("Application directory is unavailable");
		return Path.of(root).resolve(APPLICATION).toAbsolutePath().normalize();
	}
}
