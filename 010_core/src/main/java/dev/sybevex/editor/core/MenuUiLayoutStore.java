/*
 * Loads, validates and re-encodes the menu editor's layout document. readFile caps how many bytes
 * it reads, and readDocument checks the schema, page names, node ids, rects and style maps before
 * passing the parsed values to document. That helper always regenerates the JSON text from the
 * parsed pages and styles, so a Document's json is the normalized encoding rather than the input
 * bytes; emptyDocument builds the same shape with no pages. writeAtomic stores text the caller
 * supplies, and Document.layout turns a stored page into the UiEditorLayout the editor works with.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.ui.api.UiEditorLayout;
import dev.sybevex.ui.api.UiEditorStyles;
import dev.sybevex.ui.api.UiRect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The menu layout document the dev-mode menu editor saves (menu_ui.json):
 * <pre>
 * {"schemaVersion": "sybevex.menu-ui.v1",
 *  "pages": {"title": {"sybevex:title/buttons": {"x": 0.1, "y": 0.2, "width": 0.3, "height": 0.1}}},
 *  "styles": {"templates": {"sybevex:button": 0.2},
 *             "assignments": {"sybevex:title/buttons": "sybevex:button"},
 *             "radii": {"sybevex:title/buttons": 0.1}}}
 * </pre>
 * Placements are normalized to their parent; node ids of a page have paths under that page.
 */
public final class MenuUiLayoutStore {
    /**
     * This exact value must appear in schemaVersion, and document writes it back, so every saved
     * document reads again through readDocument.
     */
    static final String SCHEMA = "sybevex.menu-ui.v1";
    /**
     * One mebibyte, enforced by both readFile and readDocument, so a file that passes the read
     * also passes the parser's size check.
     */
    static final int MAXIMUM_DOCUMENT_BYTES = 1024 * 1024;
    /**
     * A page key starts with a lowercase letter, followed by up to 31 lowercase letters, digits,
     * underscores or hyphens, so it is at most 32 characters long.
     */
    private static final Pattern PAGE = Pattern.compile("[a-z][a-z0-9_-]{0,31}");
    /**
     * A node path is up to 128 characters; slashes are allowed here, and validName adds the rules
     * about where they may appear.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9_/-]{0,127}");
    private static final ImportLimits LIMITS =
            new ImportLimits(MAXIMUM_DOCUMENT_BYTES, 16, 65_536, 4_096, 1, 1, 1, 1);

    private MenuUiLayoutStore() {
    }

    public static Document emptyDocument() {
        return document(Map.of(), UiEditorStyles.EMPTY);
    }

    /** Validates a whole document; any unknown field, bad id or rect rejects it. */
    public static Document readDocument(byte[] bytes) throws IOException, EditorImportException {
        // This is checked before parsing, so oversized input never reaches the JSON reader.
        if (bytes.length > MAXIMUM_DOCUMENT_BYTES) {
            throw new EditorImportException("The menu layout is too large");
        }
        Map<String, Object> root = ClosedJson.object(
                new BoundedJsonReader(LIMITS).read(new java.io.ByteArrayInputStream(bytes)), "Menu layout");
        ClosedJson.requireFields(root, "Menu layout", "schemaVersion", "pages", "styles");
        // Comparing with equals on the stored object rejects a missing or non-string version the
        // same way as a wrong one.
        if (!SCHEMA.equals(root.get("schemaVersion"))) {
            throw new EditorImportException("Unsupported menu layout schema");
        }
        // Any IllegalArgumentException raised while the pages and styles are built is rethrown as
        // an EditorImportException that keeps its message and cause, so callers see one import
        // error type.
        try {
            Map<String, Map<Identifier, UiRect>> pages = new LinkedHashMap<>();
            for (Map.Entry<String, Object> page : ClosedJson.object(root.get("pages"), "Menu layout pages").entrySet()) {
                // Every page key and node key is checked before it is parsed; node
                // sybevex:title/buttons is accepted under page title but rejected under page menu.
                if (!validPage(page.getKey())) {
                    throw new EditorImportException("Invalid menu layout page: " + page.getKey());
                }
                Map<Identifier, UiRect> placements = new LinkedHashMap<>();
                for (Map.Entry<String, Object> node : ClosedJson.object(page.getValue(), "Menu layout page").entrySet()) {
                    if (!validNode(page.getKey(), node.getKey())) {
                        throw new EditorImportException("Invalid menu layout node: " + node.getKey());
                    }
                    // The LinkedHashMap keeps nodes in document order, and document preserves that
                    // order when it re-encodes them.
                    placements.put(Identifier.parse(node.getKey()), rect(node.getValue()));
                }
                // Checks the node count and every rect against the editor limits.
                new UiEditorLayout(placements);
                pages.put(page.getKey(), placements);
            }
            Map<String, Object> styles = ClosedJson.object(root.get("styles"), "Menu layout styles");
            ClosedJson.requireFields(styles, "Menu layout styles", "templates", "assignments", "radii");
            Map<Identifier, Identifier> assignments = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ClosedJson.object(styles.get("assignments"), "Style assignments").entrySet()) {
                assignments.put(Identifier.parse(entry.getKey()),
                        Identifier.parse(ClosedJson.string(Map.of("template", entry.getValue()), "template", "Style")));
            }
            // The templates and radii sections share the radii reader, so both map identifiers to
            // finite numbers; the result is re-encoded through document so its JSON matches the
            // parsed values.
            return document(pages, new UiEditorStyles(radii(styles.get("templates")), assignments,
                    radii(styles.get("radii"))));
        } catch (IllegalArgumentException invalid) {
            throw new EditorImportException("Invalid menu layout: " + invalid.getMessage(), invalid);
        }
    }

    public static byte[] readFile(Path file) throws IOException {
        // NOFOLLOW_LINKS asks the platform not to open the path through a symbolic link at its
        // last element.
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the limit separates a file of exactly 1048576 bytes, which is
            // accepted, from a larger one, which gives 1048577 bytes and is rejected, without
            // loading the whole file.
            byte[] bytes = input.readNBytes(MAXIMUM_DOCUMENT_BYTES + 1);
            if (bytes.length > MAXIMUM_DOCUMENT_BYTES) {
                throw new IOException("The menu layout file is too large");
            }
            return bytes;
        }
    }

    public static void writeAtomic(Path file, String text) throws IOException {
        JsonText.writeAtomically(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String rectJson(UiRect rect) {
        // Only the four rect fields are encoded, with the false flag passed to JsonText.encode,
        // while document passes true.
        return new String(JsonText.encode(rectMap(rect), false), StandardCharsets.UTF_8);
    }

    public static boolean validPage(String page) {
        return page != null && PAGE.matcher(page).matches();
    }

    public static boolean validName(String name) {
        // Besides matching the pattern, the name may not contain an empty segment or end with a
        // slash: title/buttons passes, but title//buttons and title/ do not.
        return name != null && NAME.matcher(name).matches() && !name.contains("//") && !name.endsWith("/");
    }

    /** A node id names the sybevex namespace and a path on its page, such as sybevex:title/buttons. */
    public static boolean validNode(String page, String id) {
        // The id must start with the literal sybevex: prefix; any other id, including null, is not
        // a node of this store.
        if (!validPage(page) || id == null || !id.startsWith("sybevex:")) {
            return false;
        }
        String path = id.substring("sybevex:".length());
        // The slash appended to the page stops prefix matches across pages: on page title, the
        // path title/buttons passes but titles/buttons does not.
        return validName(path) && (path.equals(page) || path.startsWith(page + "/"));
    }

    private static Document document(Map<String, Map<Identifier, UiRect>> pages, UiEditorStyles styles) {
        Map<String, Object> encodedPages = new LinkedHashMap<>();
        pages.forEach((page, placements) -> {
            Map<String, Object> nodes = new LinkedHashMap<>();
            // Identifiers are written with toString, the form that readDocument parses back with
            // Identifier.parse.
            placements.forEach((id, rect) -> nodes.put(id.toString(), rectMap(rect)));
            encodedPages.put(page, nodes);
        });
        Map<String, Object> assignments = new LinkedHashMap<>();
        styles.assignments().forEach((node, template) -> assignments.put(node.toString(), template.toString()));
        Map<String, Object> root = ClosedJson.map("schemaVersion", SCHEMA, "pages", encodedPages,
                "styles", ClosedJson.map("templates", radiusMap(styles.templates()),
                        "assignments", assignments, "radii", radiusMap(styles.radii())));
        // The pages and styles are handed to Document as given; its constructor makes the
        // read-only copies.
        return new Document(new String(JsonText.encode(root, true), StandardCharsets.UTF_8), pages, styles);
    }

    private static UiRect rect(Object json) throws EditorImportException {
        Map<String, Object> rect = ClosedJson.object(json, "Menu layout rect");
        ClosedJson.requireFields(rect, "Menu layout rect", "x", "y", "width", "height");
        // All four keys must be present and numeric; the rect then goes through
        // UiEditorLayout.validate, and its result is what gets stored.
        return UiEditorLayout.validate(new UiRect(number(rect.get("x")), number(rect.get("y")),
                number(rect.get("width")), number(rect.get("height"))));
    }

    private static Map<Identifier, Double> radii(Object json) throws EditorImportException {
        Map<Identifier, Double> radii = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ClosedJson.object(json, "Menu layout radii").entrySet()) {
            radii.put(Identifier.parse(entry.getKey()), number(entry.getValue()));
        }
        return radii;
    }

    private static double number(Object value) throws EditorImportException {
        // A null or non-numeric value fails the instanceof test, and NaN or an infinity fails
        // isFinite, so only finite JSON numbers pass.
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new EditorImportException("Menu layout values must be finite numbers");
        }
        return number.doubleValue();
    }

    private static Map<String, Object> rectMap(UiRect rect) {
        return ClosedJson.map("x", rect.x(), "y", rect.y(), "width", rect.width(), "height", rect.height());
    }

    /**
     * Each id is written with toString in the map's iteration order, which is the inverse of what
     * radii reads.
     */
    private static Map<String, Object> radiusMap(Map<Identifier, Double> radii) {
        Map<String, Object> encoded = new LinkedHashMap<>();
        radii.forEach((id, radius) -> encoded.put(id.toString(), radius));
        return encoded;
    }

    /**
     * A validated document: its normalized JSON text, the placements of each page, and the
     * styles shared by all pages.
     */
    public record Document(String json, Map<String, Map<Identifier, UiRect>> pages, UiEditorStyles styles) {
        public Document {
            Objects.requireNonNull(json, "json");
            Map<String, Map<Identifier, UiRect>> copied = new LinkedHashMap<>();
            // Each page's placements are copied into an unmodifiable LinkedHashMap, so later
            // changes to the caller's maps cannot reach the record, and their order stays as
            // given.
            pages.forEach((page, placements) -> copied.put(page, Collections.unmodifiableMap(new LinkedHashMap<>(placements))));
            pages = Collections.unmodifiableMap(copied);
            Objects.requireNonNull(styles, "styles");
        }

        /** The page's placements with the styles, or the styles alone when geometry is off. */
        public UiEditorLayout layout(String page, boolean geometry) {
            // A page with no stored placements gives an empty layout with the styles instead of
            // failing; styleOnly returns the same as passing false here.
            return new UiEditorLayout(geometry ? pages.getOrDefault(page, Map.of()) : Map.of(), styles);
        }

        public UiEditorLayout styleOnly() {
            return new UiEditorLayout(Map.of(), styles);
        }
    }
}
