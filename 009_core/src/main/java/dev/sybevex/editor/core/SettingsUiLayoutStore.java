/*
 * Reads and writes the settings screen layout file and turns it into immutable records. read
 * parses the file under fixed reader limits and checks the field sets first. It then builds Rect
 * and Metrics records, whose constructors enforce the ranges, and turns any
 * IllegalArgumentException from them into an EditorImportException. write emits the same three
 * fields from a Layout, so a written file reads back equal. Layout holds no rows of its own:
 * tabGroups and section always ask SettingsMenuCatalog, and the Content, Setting, SettingGroup,
 * TabSection and TabGroup records form the immutable row tree it returns.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Layout of the settings screen: the screen regions as fractions of the screen, the control
 * metrics, and the tab groups, sections, setting groups and rows of SettingsMenuCatalog. The
 * layout file ({@code settings_ui.json}) holds {@code redesigned}, {@code rects} (region id to
 * {@code {x, y, width, height}}) and {@code metrics}; the rows always come from the catalogue.
 */
public final class SettingsUiLayoutStore {
    /**
     * The exact region ids a layout must have. Both read and the Layout constructor compare key
     * sets against it, so a missing or an extra region is rejected.
     */
    private static final Set<String> RECT_IDS = Set.of("panel", "sidebar", "content", "footer");
    /**
     * Fixed limits handed to BoundedJsonReader; a file beyond them fails in read before any field
     * is checked.
     */
    private static final ImportLimits LIMITS = new ImportLimits(64L * 1024L, 8, 1_024, 256, 1, 1, 1, 1);

    private SettingsUiLayoutStore() {
    }

    /**
     * Checks shape before values. The root must be an object with redesigned, rects and metrics,
     * redesigned must be a JSON boolean, and rects must be keyed by exactly the four region ids;
     * only then are numbers read and records built. An IOException from opening or reading the
     * file passes through unchanged.
     */
    public static Layout read(Path file) throws IOException, EditorImportException {
        Object parsed;
        try (InputStream input = Files.newInputStream(file)) {
            parsed = new BoundedJsonReader(LIMITS).read(input);
        }
        String label = "Settings UI layout";
        Map<String, Object> root = ClosedJson.object(parsed, label);
        ClosedJson.requireFields(root, label, "redesigned", "rects", "metrics");
        if (!(root.get("redesigned") instanceof Boolean redesigned)) {
            throw new EditorImportException(label + " redesigned must be a boolean");
        }
        Map<String, Object> rawRects = ClosedJson.object(root.get("rects"), label + " rects");
        // Key-set equality also fails on an extra region such as "header", and the message lists
        // the required ids.
        if (!rawRects.keySet().equals(RECT_IDS)) {
            throw new EditorImportException(label + " rects must be exactly " + RECT_IDS);
        }
        Map<String, Object> metrics = ClosedJson.object(root.get("metrics"), label + " metrics");
        ClosedJson.requireFields(metrics, label + " metrics", "buttonGapPixels", "buttonHeightPixels",
                "controlWidth", "navigationWidth", "scrollWheelPixels", "scrollSmoothing");
        // Rect and Metrics constructors report range errors as IllegalArgumentException, and this
        // try turns them into EditorImportException so callers see one failure type. For example,
        // a panel with x 0.1 and width 1.8 ends at 1.9, fails the Rect check and surfaces here.
        try {
            Map<String, Rect> rects = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : rawRects.entrySet()) {
                Map<String, Object> rect = ClosedJson.object(entry.getValue(), label + " rect");
                ClosedJson.requireFields(rect, label + " rect", "x", "y", "width", "height");
                // number accepts any finite JSON number, integer or fractional, and itself throws
                // EditorImportException for a missing, non-numeric or infinite value.
                rects.put(entry.getKey(), new Rect(number(rect, "x"), number(rect, "y"),
                        number(rect, "width"), number(rect, "height")));
            }
            // The two pixel metrics go through integerInt and the four others through number,
            // matching the int and double components of Metrics.
            return new Layout(rects, new Metrics(
                    ClosedJson.integerInt(metrics, "buttonGapPixels", label),
                    ClosedJson.integerInt(metrics, "buttonHeightPixels", label),
                    number(metrics, "controlWidth"), number(metrics, "navigationWidth"),
                    number(metrics, "scrollWheelPixels"), number(metrics, "scrollSmoothing")),
                    redesigned);
        } catch (IllegalArgumentException invalid) {
            throw new EditorImportException(label + " is invalid: " + invalid.getMessage(), invalid);
        }
    }

    /**
     * Writes the object that read expects. The order of the regions follows the iteration order of
     * layout.rects(), which comes from Map.copyOf and is not fixed; read does not depend on it.
     */
    public static void write(Path file, Layout layout) throws IOException {
        Map<String, Object> rects = new LinkedHashMap<>();
        layout.rects().forEach((id, rect) -> rects.put(id, ClosedJson.map(
                "x", rect.x(), "y", rect.y(), "width", rect.width(), "height", rect.height())));
        Metrics metrics = layout.metrics();
        JsonText.writeAtomically(file, JsonText.encode(ClosedJson.map(
                "redesigned", layout.redesigned(),
                "rects", rects,
                "metrics", ClosedJson.map(
                        "buttonGapPixels", metrics.buttonGapPixels(),
                        "buttonHeightPixels", metrics.buttonHeightPixels(),
                        "controlWidth", metrics.controlWidth(),
                        "navigationWidth", metrics.navigationWidth(),
                        "scrollWheelPixels", metrics.scrollWheelPixels(),
                        "scrollSmoothing", metrics.scrollSmoothing())), false));
    }

    /**
     * Returns the field as a double; a number too large for a double, which would come out
     * infinite, is refused here rather than reaching the range checks.
     */
    private static double number(Map<String, Object> object, String field) throws EditorImportException {
        if (!(object.get(field) instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new EditorImportException("Settings UI layout " + field + " must be a finite number");
        }
        return number.doubleValue();
    }

    /** Screen regions, metrics and the catalogue's rows; {@code redesigned} picks the newer row style. */
    public record Layout(Map<String, Rect> rects, Metrics metrics, boolean redesigned) {
        public Layout {
            // The copy makes the regions immutable and detached from the caller's map; Map.copyOf
            // also throws NullPointerException on a null key or value.
            rects = Map.copyOf(rects);
            Objects.requireNonNull(metrics, "metrics");
            // Checked again here so that layouts built in code, not only those read from a file,
            // always have exactly the four regions.
            if (!rects.keySet().equals(RECT_IDS)) {
                throw new IllegalArgumentException("A settings layout needs the regions " + RECT_IDS);
            }
        }

        /**
         * The default panel spans 0.1 to 0.9 on both axes. The sidebar fills its left quarter (x
         * 0.1 to 0.3) down to y 0.8, the content takes x 0.3 to 0.9 over the same height, and the
         * footer is the strip from y 0.8 to 0.9.
         */
        public static Layout defaults() {
            return new Layout(Map.of(
                    "panel", new Rect(0.1, 0.1, 0.8, 0.8),
                    "sidebar", new Rect(0.1, 0.1, 0.2, 0.7),
                    "content", new Rect(0.3, 0.1, 0.6, 0.7),
                    "footer", new Rect(0.1, 0.8, 0.8, 0.1)),
                    new Metrics(4, 20, 0.4, 0.9, 24.0, 12.0), false);
        }

        /**
         * Same regions and metrics with only redesigned switched on.
         */
        public static Layout redesignedDefaults() {
            Layout defaults = defaults();
            return new Layout(defaults.rects(), defaults.metrics(), true);
        }

        public Rect rect(String id) {
            Rect rect = rects.get(id);
            if (rect == null) {
                throw new IllegalArgumentException("Unknown settings layout region: " + id);
            }
            return rect;
        }

        /**
         * Rows come from the catalogue on every call, never from the layout file, so every layout
         * lists the same tabs.
         */
        public List<TabGroup> tabGroups() {
            return SettingsMenuCatalog.tabGroups();
        }

        /** The section with this id; an unknown id gives the first section. */
        public TabSection section(String id) {
            List<TabGroup> groups = tabGroups();
            for (TabGroup group : groups) {
                for (TabSection section : group.tabSections()) {
                    if (section.id().equals(id)) {
                        return section;
                    }
                }
            }
            // The fallback is the first section of the first group; this assumes the catalogue has
            // at least one group with a section, otherwise get(0) throws
            // IndexOutOfBoundsException.
            return groups.get(0).tabSections().get(0);
        }
    }

    /** A region as fractions of the screen width and height. */
    public record Rect(double x, double y, double width, double height) {
        public Rect {
            // Every region must start on the screen and have a positive size. The 1e-9 slack lets
            // an edge whose sum lands just above 1.0 through floating-point rounding still pass,
            // while x 0.1 with width 1.8, ending at 1.9, fails. The negated form also rejects NaN,
            // since every comparison with NaN is false.
            if (!(x >= 0.0 && y >= 0.0 && width > 0.0 && height > 0.0 && x + width <= 1.0 + 1e-9
                    && y + height <= 1.0 + 1e-9)) {
                throw new IllegalArgumentException("A settings layout region must lie on the screen");
            }
        }
    }

    /** Button sizes in pixels, control and navigation widths as fractions, and scroll settings. */
    public record Metrics(int buttonGapPixels, int buttonHeightPixels, double controlWidth,
                          double navigationWidth, double scrollWheelPixels, double scrollSmoothing) {
        public Metrics {
            // The gap must be at least 0, the button height at least 1 pixel, both widths in (0,
            // 1] and both scroll values positive. Negated comparisons reject NaN, and the finite
            // check on the sum rejects an infinite value or two values whose sum overflows. The
            // defaults 4, 20, 0.4, 0.9, 24.0 and 12.0 pass; a controlWidth of 1.2 fails.
            if (buttonGapPixels < 0 || buttonHeightPixels < 1 || !(controlWidth > 0.0 && controlWidth <= 1.0)
                    || !(navigationWidth > 0.0 && navigationWidth <= 1.0) || !(scrollWheelPixels > 0.0)
                    || !(scrollSmoothing > 0.0) || !Double.isFinite(scrollWheelPixels + scrollSmoothing)) {
                throw new IllegalArgumentException("Settings layout metrics are out of range");
            }
        }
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
            // The copy makes the row lists immutable; List.copyOf throws on a null list or a null
            // element.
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
