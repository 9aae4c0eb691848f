/*
 * Tests the settings catalogue and its stores. They check that every row names a real control and
 * each control accepts its default, and that the layout file round-trips and rejects off-screen
 * regions. They also check that appearance keys are shared between profiles only while persistent
 * appearance is on, and that preference files keep exactly the catalogue's keys with valid values.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {
    @TempDir
    Path directory;

    @Test
    void catalogueLaysOutEveryControlItNames() {
        // Counts how often each control key appears in any row; only the set of keys is checked
        // below.
        Map<String, Integer> placed = new HashMap<>();
        SettingsMenuCatalog.tabGroups().forEach(group -> group.tabSections().forEach(section ->
                section.settingGroups().forEach(settings -> settings.settings().forEach(setting ->
                        setting.content().forEach(content -> placed.merge(content.value(), 1, Integer::sum))))));

        // Every placed key must be a catalogue key, and the loop then requires these named keys to
        // be placed somewhere.
        assertTrue(SettingsMenuCatalog.keys().containsAll(placed.keySet()));
        for (String key : new String[] {"compatibility.wavey_capes", "compatibility.elytra_physics",
                "compatibility.cloth_cloaks", SettingsMenuCatalog.RICH_PRESENCE_ENABLED}) {
            assertTrue(placed.containsKey(key), key);
        }
        SettingsMenuCatalog.controls().values().forEach(control ->
                assertTrue(control.accepts(control.defaultValue()), control.key()));
        // fall_delay accepts "0.3" but not "0.35". time_format rejects "12 Hours", which differs
        // only in case from the "12 hours" value used in a later test.
        assertTrue(SettingsMenuCatalog.controls().get("animation.fall_delay").accepts("0.3"));
        assertFalse(SettingsMenuCatalog.controls().get("animation.fall_delay").accepts("0.35"));
        assertFalse(SettingsMenuCatalog.controls().get("general.time_format").accepts("12 Hours"));
    }

    @Test
    void settingsLayoutFileRoundTripsAndRejectsRegionsOffScreen() throws Exception {
        Path file = directory.resolve("settings_ui.json");
        SettingsUiLayoutStore.write(file, SettingsUiLayoutStore.Layout.redesignedDefaults());

        SettingsUiLayoutStore.Layout read = SettingsUiLayoutStore.read(file);

        assertEquals(SettingsUiLayoutStore.Layout.redesignedDefaults(), read);
        // Rows come from the catalogue, so a layout read from a file still finds the rich_presence
        // section.
        assertEquals("rich_presence", read.section("rich_presence").id());
        // Both the panel and the footer have width 0.8, so replace sets both to 1.8; x 0.1 plus
        // 1.8 goes past 1.0, so read must fail.
        Files.writeString(file, Files.readString(file).replace("\"width\":0.8", "\"width\":1.8"));
        assertThrows(EditorImportException.class, () -> SettingsUiLayoutStore.read(file));
    }

    @Test
    void sharesAppearanceBetweenProfiles() throws Exception {
        Path shared = directory.resolve("home").resolve(".sybevex").resolve("appearance.json");
        AppearancePreferencesStore store = new AppearancePreferencesStore(shared);
        Map<String, String> first = new LinkedHashMap<>(SettingsPreferencesStore.defaults());
        first.put(SettingsMenuCatalog.PERSISTENT_APPEARANCE, "On");
        // second is taken before the edits and stands for another profile's settings.
        Map<String, String> second = Map.copyOf(first);

        Map<String, String> edited = new LinkedHashMap<>(first);
        edited.put(SettingsMenuCatalog.COMPACT_BUTTONS, "On");
        edited.put("general.time_format", "24 hours");
        // save gets the profile's previous settings together with the validated edits.
        store.save(first, SettingsPreferencesStore.validate(edited));
        Map<String, String> refreshed = store.refresh(second);

        // The other profile picks up the compact buttons setting but keeps its own time format, so
        // only some keys are shared.
        assertEquals("On", refreshed.get(SettingsMenuCatalog.COMPACT_BUTTONS));
        assertEquals("12 hours", refreshed.get("general.time_format"));
        Map<String, String> optedOut = new LinkedHashMap<>(second);
        optedOut.put(SettingsMenuCatalog.PERSISTENT_APPEARANCE, "Off");
        // With persistent appearance off, refresh returns the profile's settings unchanged.
        assertEquals(optedOut, store.refresh(optedOut));
    }

    @Test
    void preferenceFilesKeepOnlyValidCatalogueValues() throws Exception {
        Path file = directory.resolve("settings-preferences.json");
        // A missing file loads as the defaults.
        assertEquals(SettingsPreferencesStore.defaults(), SettingsPreferencesStore.load(file));

        // The unknown key is dropped and absent keys are filled in, so the loaded key set equals
        // the catalogue keys.
        Files.writeString(file, "{\"emotes.enabled\":\"Off\",\"retired.key\":\"On\"}");
        Map<String, String> loaded = SettingsPreferencesStore.load(file);
        assertEquals("Off", loaded.get("emotes.enabled"));
        assertEquals(SettingsMenuCatalog.keys(), loaded.keySet());
        SettingsPreferencesStore.save(file, loaded);
        assertEquals(loaded, SettingsPreferencesStore.load(file));

        // An unknown value or a non-object root makes load throw instead of falling back to the
        // defaults.
        Files.writeString(file, "{\"emotes.enabled\":\"Maybe\"}");
        assertThrows(EditorImportException.class, () -> SettingsPreferencesStore.load(file));
        Files.writeString(file, "[\"emotes.enabled\"]");
        assertThrows(EditorImportException.class, () -> SettingsPreferencesStore.load(file));
        Map<String, String> missing = new LinkedHashMap<>(SettingsPreferencesStore.defaults());
        missing.remove("emotes.enabled");
        // validate requires every catalogue key to be present.
        assertThrows(EditorImportException.class, () -> SettingsPreferencesStore.validate(missing));
    }
}
