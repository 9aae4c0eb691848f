/*
 * Keeps the auto-update toggle as On or Off under KEY in a settings JSON file and caches it in a
 * volatile flag for readers on any thread. initialize must run before setEnabled. The class also
 * decides which settings stay device-local: preserveLocalValue writes local values over account
 * values, and accountSynced returns false for the same key groups.
 */
package dev.sybevex.editor.fabric;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.SettingsMenuCatalog;
import dev.sybevex.editor.core.SettingsPreferencesStore;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class SybevexUpdatePreferences {
	static final String KEY = "preferences.auto_update";
	private static Path file;
	private static volatile boolean enabled;

	private SybevexUpdatePreferences() {
	}

	static synchronized void initialize(Path configuredFile) throws IOException {
		file = Objects.requireNonNull(configuredFile, "configuredFile").toAbsolutePath().normalize();
		try {
			// Only the exact value On enables updates; a missing key or an unreadable file leaves
			// them disabled, while other IOExceptions propagate.
			enabled = "On".equals(SettingsPreferencesStore.load(file).get(KEY));
		} catch (EditorImportException | JsonProcessingException | IllegalArgumentException exception) {
			enabled = false;
		}
	}

	static void removeLegacyGlobalFile(Path legacyFile) throws IOException {
		// NOFOLLOW_LINKS and the symlink test make a link itself be deleted rather than its
		// target; a directory at that path is left alone.
		if (Files.isRegularFile(legacyFile, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(legacyFile)) {
			Files.deleteIfExists(legacyFile);
		}
	}

	static boolean enabled() {
		return enabled;
	}

	static synchronized void setEnabled(boolean next) throws IOException {
		if (file == null) {
			throw new IllegalStateException("Update preferences are not initialized");
		}
		Map<String, String> current;
		try {
			// Reads the whole file so other keys are kept, falling back to defaults if it cannot
			// be parsed. The cached flag changes only after the save succeeds.
			current = SettingsPreferencesStore.load(file);
		} catch (EditorImportException | JsonProcessingException | IllegalArgumentException exception) {
			current = SettingsPreferencesStore.defaults();
		}
		LinkedHashMap<String, String> replacement = new LinkedHashMap<>(current);
		replacement.put(KEY, next ? "On" : "Off");
		SettingsPreferencesStore.save(file, replacement);
		enabled = next;
	}

	// Keeps device-local settings from being overwritten by values synced from the account.
	static Map<String, String> preserveLocalValue(Map<String, String> accountValues) {
		// Account values go in first, and each local value then replaces its key. The result is
		// returned as an unmodifiable copy.
		LinkedHashMap<String, String> merged = new LinkedHashMap<>(accountValues);
		merged.put(KEY, enabled ? "On" : "Off");
		for (String key : SettingsMenuCatalog.RICH_PRESENCE_KEYS) {
			merged.put(key, LocalClientSettingsRuntime.preference(key));
		}
		for (String key : SettingsMenuCatalog.CAMERA_PITCH_KEYS) {
			merged.put(key, LocalClientSettingsRuntime.preference(key));
		}
		for (String key : SettingsMenuCatalog.WHEEL_BACKGROUND_KEYS) {
			merged.put(key, LocalClientSettingsRuntime.preference(key));
		}
		for (String key : SettingsMenuCatalog.STATIONARY_TURN_KEYS) {
			merged.put(key, LocalClientSettingsRuntime.preference(key));
		}
		SettingsMenuCatalog.keys().stream()
				.filter(SettingsMenuCatalog::appearanceKey)
				.forEach(key -> merged.put(key, LocalClientSettingsRuntime.preference(key)));
		return Map.copyOf(merged);
	}

	static boolean accountSynced(String key) {
		// Must name the same key groups that preserveLocalValue overwrites, so local-only keys are
		// never treated as account-synced.
		return !SettingsMenuCatalog.STATIONARY_TURN_KEYS.contains(key)
				&& !SettingsMenuCatalog.RICH_PRESENCE_KEYS.contains(key)
				&& !SettingsMenuCatalog.CAMERA_PITCH_KEYS.contains(key)
				&& !SettingsMenuCatalog.appearanceKey(key) && !KEY.equals(key)
				&& !SettingsMenuCatalog.WHEEL_BACKGROUND_KEYS.contains(key);
	}
}
