/*
 * Defines three compatibility toggles and the layout that shows them. controls builds the toggle
 * definitions, and addTab appends a section to the group whose id is tabs.compatibility. Each
 * setting in that section names its control by the same key. Both methods build on the three
 * constants, so a key changed here changes both the control and its layout entry.
 */
package dev.sybevex.editor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the cape and elytra physics mods the client works with: one toggle per mod, read
 * through the preference keys below, and a Physics Mods section on the Compatibility tab.
 */
public final class PhysicsModsSettings {
    public static final String WAVEY_CAPES = "compatibility.wavey_capes";
    public static final String ELYTRA_PHYSICS = "compatibility.elytra_physics";
    public static final String CLOTH_CLOAKS = "compatibility.cloth_cloaks";

    private PhysicsModsSettings() {
    }

    /**
     * Each toggle offers Off and On, in that order, and defaults to On.
     */
    public static List<SettingsMenuCatalog.Control> controls() {
        return List.of(
                toggle(WAVEY_CAPES, "Wavey Capes"),
                toggle(ELYTRA_PHYSICS, "Elytra Physics"),
                toggle(CLOTH_CLOAKS, "Cloth Cloaks"));
    }

    /** Adds the Physics Mods section to the Compatibility tab group; other groups pass unchanged. */
    public static List<SettingsUiLayoutStore.TabGroup> addTab(List<SettingsUiLayoutStore.TabGroup> groups) {
        List<SettingsUiLayoutStore.TabGroup> output = new ArrayList<>(groups.size());
        for (SettingsUiLayoutStore.TabGroup group : groups) {
            // Groups are matched by id alone; if no group has this id, the result holds the same
            // groups as the input.
            if (!"tabs.compatibility".equals(group.id())) {
                output.add(group);
                continue;
            }
            // The group's existing sections are kept and the Physics Mods section is appended
            // after them.
            List<SettingsUiLayoutStore.TabSection> sections = new ArrayList<>(group.tabSections());
            sections.add(new SettingsUiLayoutStore.TabSection("physics_mods", "Physics Mods", List.of(
                    new SettingsUiLayoutStore.SettingGroup("physics_mods.options", "Physics Mods", List.of(
                            setting(WAVEY_CAPES, "Wavey Capes",
                                    "Let Wavey Capes follow the body while an emote plays."),
                            setting(ELYTRA_PHYSICS, "Elytra Physics",
                                    "Let Elytra Physics follow the body while an emote plays."),
                            setting(CLOTH_CLOAKS, "Cloth Cloaks",
                                    "Let Cloth Cloaks follow the body while an emote plays."))))));
            output.add(new SettingsUiLayoutStore.TabGroup(group.id(), group.label(), sections));
        }
        // Returns an unmodifiable copy and leaves the caller's list as it was.
        return List.copyOf(output);
    }

    private static SettingsMenuCatalog.Control toggle(String key, String label) {
        return new SettingsMenuCatalog.Control(key, label, "toggle", "On", List.of("Off", "On"), 0, 0, 1, "");
    }

    private static SettingsUiLayoutStore.Setting setting(String key, String title, String description) {
        // The setting id is the key plus ".setting", for example
        // compatibility.wavey_capes.setting, and its only content is the control with that key.
        return new SettingsUiLayoutStore.Setting(key + ".setting", title, description,
                List.of(new SettingsUiLayoutStore.Content("control", key)));
    }
}
