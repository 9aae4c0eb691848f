package dev.sybevex.editor.core;

import java.util.List;
import java.util.Objects;

/** Layout of the settings screen: tab groups, their sections, setting groups and rows. */
public final class SettingsUiLayoutStore {
    private SettingsUiLayoutStore() {
    }

    /** One row's content item: {@code type} "control" names a SettingsMenuCatalog key in value. */
    public record Content(String type, String value) {
        public Content {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(value, "value");
        }
    }

    /** One settings row with its title, description and controls. */
    public record Setting(String id, String title, String description, List<Content> content) {
        public Setting {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(description, "description");
            content = List.copyOf(content);
        }
    }

    public record SettingGroup(String id, String label, List<Setting> settings) {
        public SettingGroup {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            settings = List.copyOf(settings);
        }
    }

    public record TabSection(String id, String label, List<SettingGroup> settingGroups) {
        public TabSection {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            settingGroups = List.copyOf(settingGroups);
        }
    }

    public record TabGroup(String id, String label, List<TabSection> tabSections) {
        public TabGroup {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            tabSections = List.copyOf(tabSections);
        }
    }
}
