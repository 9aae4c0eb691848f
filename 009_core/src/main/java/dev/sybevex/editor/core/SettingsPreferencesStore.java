/*
 * Loads, validates and saves the settings menu values, with SettingsMenuCatalog as the reference.
 * load parses bounded JSON, starts from the catalogue defaults, overlays only the keys the
 * catalogue knows, then hands the result to validate. validate demands exactly the catalogue's
 * keys, each with a value its control accepts. save writes the map as it is given, so a saved map
 * is checked the next time it is loaded.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings menu values as one JSON object of strings, keyed by SettingsMenuCatalog control
 * key. Loading fills every key the file lacks with its default and drops keys the catalogue no
 * longer has, so files written by older versions keep working.
 */
public final class SettingsPreferencesStore {
    /**
     * Limits passed to BoundedJsonReader on every load, so parsing stays within fixed bounds
     * whatever the file holds.
     */
    private static final ImportLimits LIMITS = new ImportLimits(256L * 1024L, 8, 4_096, 1_024, 1, 1, 1, 1);

    private SettingsPreferencesStore() {
    }

    public static Map<String, String> defaults() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // One entry per catalogue control, holding that control's default value.
        SettingsMenuCatalog.controls().forEach((key, control) -> values.put(key, control.defaultValue()));
        return Map.copyOf(values);
    }

    /** A missing file gives the defaults; a malformed file or a rejected value is an error. */
    public static Map<String, String> load(Path file) throws IOException, EditorImportException {
        // Only a missing file falls back to the defaults; an existing file is always parsed, and
        // read errors propagate.
        if (!Files.exists(file)) {
            return defaults();
        }
        Object root;
        try (InputStream input = Files.newInputStream(file)) {
            root = new BoundedJsonReader(LIMITS).read(input);
        }
        // Starting from the defaults fills in keys the file omits, so an older file still passes
        // the exact key check in validate.
        LinkedHashMap<String, String> values = new LinkedHashMap<>(defaults());
        for (Map.Entry<String, Object> entry : ClosedJson.object(root, "Settings preferences").entrySet()) {
            // Unknown keys are dropped before the type check, so even a non-string value under an
            // obsolete key is ignored.
            if (!SettingsMenuCatalog.controls().containsKey(entry.getKey())) {
                continue;
            }
            // A known key whose value is a number, a boolean or null is rejected instead of being
            // converted.
            if (!(entry.getValue() instanceof String value)) {
                throw new EditorImportException("Settings preference " + entry.getKey() + " must be a string");
            }
            values.put(entry.getKey(), value);
        }
        return validate(values);
    }

    /** Writes the given values as they are, replacing the file in one move. */
    public static void save(Path file, Map<String, String> values) throws IOException {
        JsonText.writeAtomically(file, JsonText.encode(new LinkedHashMap<>(values), true));
    }

    /**
     * Every catalogue key must be present with a value its control accepts, and no other key may
     * appear.
     */
    public static Map<String, String> validate(Map<String, String> values) throws EditorImportException {
        // Set equality catches both a missing key and an extra one before any value is checked,
        // which also guarantees that the lookup below finds a control for every entry.
        if (!values.keySet().equals(SettingsMenuCatalog.keys())) {
            throw new EditorImportException("Settings preferences must hold exactly the catalogue keys");
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!SettingsMenuCatalog.controls().get(entry.getKey()).accepts(entry.getValue())) {
                throw new EditorImportException("Settings preference " + entry.getKey() + " has an invalid value");
            }
        }
        // Returns an immutable copy, so later changes to the caller's map do not reach the result.
        return Map.copyOf(values);
    }
}
