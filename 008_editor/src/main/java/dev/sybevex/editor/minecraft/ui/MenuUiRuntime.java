/*
 * Connects a hot-reloaded menu layout JSON file to live menu rendering, and does nothing useful
 * outside dev mode. poll() rereads the layout at most once per second and rewrites a sibling
 * catalog file whenever the recorded catalog changes. Each frame starts with beginCaptureFrame.
 * Then capture, rememberFrame, region and widget record normalized node bounds into a per-page
 * catalog, and record frame-scoped screen bounds, ids and corner radii. region and widget also
 * move widgets to placements saved in the document, while remembering their natural bounds so that
 * disabling dev mode restores them.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.MenuUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.SybevexDevMode;
import dev.sybevex.ui.api.UiEditorLayout;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.engine.UiEditorLayoutEngine;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_339;

public final class MenuUiRuntime {

    /**
     * Guards the catalog, the per-frame pages, bounds and snapshot, and the poll timing fields.
     */
    private static final Object LOCK = new Object();
    private static final UiEditorLayoutEngine ENGINE = new UiEditorLayoutEngine();
    /**
     * Maps page to node id to Node, in insertion order. record caps it at 64 pages and 512 nodes
     * per page, and catalogJsonUnchecked serializes it into the catalog file.
     */
    private static final Map<String, Map<String, Node>> CATALOG = new LinkedHashMap<>();
    /**
     * Weak keys let widgets the game drops release their entries. Each value keeps the natural and
     * applied bounds so later passes can tell the game's own relayout from a placement applied
     * here.
     */
    private static final Map<class_339, WidgetBounds> WIDGETS = new WeakHashMap<>();
    private static final Map<class_339, Double> WIDGET_RADII = new WeakHashMap<>();
    private static final Map<class_339, String> WIDGET_IDS = new WeakHashMap<>();
    /**
     * Identity maps keyed by the exact UiRect instance from a frame entry, so bindWidget only
     * matches when it gets that same instance, not an equal rect.
     */
    private static final Map<UiRect, String> FRAME_IDS = new IdentityHashMap<>();
    private static final Map<UiRect, Double> FRAME_RADII = new IdentityHashMap<>();
    /**
     * Holds id to screen bounds for the current capture frame. It is cleared in beginCaptureFrame
     * and capped at 1024 entries by every writer.
     */
    private static final Map<String, UiRect> FRAME_BOUNDS = new LinkedHashMap<>();
    /**
     * Volatile because layout, radius and hasPlacement read it without taking LOCK.
     */
    private static volatile MenuUiLayoutStore.Document document = MenuUiLayoutStore.emptyDocument();
    private static long nextPoll;
    /**
     * Differs from the -1 that poll uses for a missing file, so the first poll always installs a
     * document.
     */
    private static long lastModified = Long.MIN_VALUE;
    /**
     * A serialized catalog is never empty, so the first poll always writes the catalog file.
     */
    private static String lastCatalog = "";
    private static volatile Path configFile;
    private static long captureFrame;
    private static final Set<String> FRAME_PAGES = new HashSet<>();
    /**
     * Snapshot taken at frame start; captureLayoutJson compares it with document by reference.
     */
    private static MenuUiLayoutStore.Document frameDocument = document;

    private MenuUiRuntime() {
    }

    /**
     * Polls before snapshotting so a pending reload lands before the frame begins. Radii are not
     * cleared here; rememberFrame bounds them separately.
     */
    public static void beginCaptureFrame() {
        if (!SybevexDevMode.enabled()) {
            return;
        }
        poll();
        synchronized (LOCK) {
            captureFrame++;
            FRAME_PAGES.clear();
            FRAME_BOUNDS.clear();
            FRAME_IDS.clear();
            frameDocument = document;
        }
    }

    public static long captureFrame() {
        synchronized (LOCK) {
            return captureFrame;
        }
    }

    public static boolean capturedThisFrame(String page) {
        synchronized (LOCK) {
            return FRAME_PAGES.contains(page);
        }
    }

    /**
     * Returns a fresh insertion-ordered copy of this frame's bounds, keeping only ids that pass
     * safeNode for the given page.
     */
    public static Map<String, UiRect> artworkBounds(String page) {
        synchronized (LOCK) {
            Map<String, UiRect> result = new LinkedHashMap<>();
            FRAME_BOUNDS.forEach((id, bounds) -> {
                if (safeNode(page, id)) {
                    result.put(id, bounds);
                }
            });
            return result;
        }
    }

    /**
     * Throws if a reload replaced the document after beginCaptureFrame, so the returned JSON
     * always matches the bounds captured in the same frame.
     */
    public static String captureLayoutJson() {
        synchronized (LOCK) {
            if (frameDocument != document) {
                throw new IllegalStateException("Layout changed during rendering");
            }
            return frameDocument.json();
        }
    }

    /**
     * Resets every map and counter. The cleared timing and catalog fields make the next poll that
     * runs reload the file and rewrite the catalog.
     */
    public static void initialize(Path layoutFile) {
        synchronized (LOCK) {
            configFile = Objects.requireNonNull(layoutFile, "layoutFile").toAbsolutePath().normalize();
            document = MenuUiLayoutStore.emptyDocument();
            CATALOG.clear();
            FRAME_PAGES.clear();
            FRAME_BOUNDS.clear();
            captureFrame = 0;
            frameDocument = document;
            WIDGETS.clear();
            WIDGET_RADII.clear();
            FRAME_RADII.clear();
            WIDGET_IDS.clear();
            FRAME_IDS.clear();
            nextPoll = 0;
            lastModified = Long.MIN_VALUE;
            lastCatalog = "";
        }
    }

    /**
     * menu_ui.json maps to the configured path itself, and any other name resolves beside it, so
     * menu_ui_catalog.json lands in the same directory. Calling this before initialize throws.
     */
    private static Path file(String name) {
        Path configured = configFile;
        if (configured == null) {
            throw new IllegalStateException("Menu layouts are not initialized");
        }
        return name.equals("menu_ui.json") ? configured : configured.resolveSibling(name);
    }

    /**
     * Takes the first path segment, so a path "wardrobe/grid/cell" gives "wardrobe", and a path
     * without a slash is returned whole.
     */
    public static String page(Identifier root) {
        String path = root.path();
        int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }

    /**
     * wardrobe, settings and social are not retained. layout passes this flag as the geometry
     * argument, so those pages get a layout without geometry.
     */
    private static boolean retainedPage(String page) {
        return !(page.equals("wardrobe") || page.equals("settings") || page.equals("social"));
    }

    public static UiEditorLayout layout(Identifier root) {
        if (!SybevexDevMode.enabled()) {
            return UiEditorLayout.EMPTY;
        }
        poll();
        String page = page(root);
        return viewportLayout(page, retainedPage(page));
    }

    /**
     * Without a client or window, returns the document layout unchanged. Otherwise it attaches two
     * window size ratios and a fixed 200 by 116 rect. Integer division places that rect: w=400 and
     * h=240 give the rect (100, 108, 200, 116).
     */
    private static UiEditorLayout viewportLayout(String page, boolean geometry) {
        class_310 minecraft = class_310.method_1551();
        UiEditorLayout layout = document.layout(page, geometry);
        if (minecraft == null || minecraft.method_22683() == null) {
            return layout;
        }
        class_1041 window = minecraft.method_22683();
        int w = window.method_4486();
        int h = window.method_4502();
        return layout.withViewport(
            (double) window.method_4489() / w,
            (double) window.method_4506() / h,
            new UiRect(w / 2 - 100, h / 4 + 48, 200, 116)
        );
    }

    /**
     * Reads only the style part of the document. Returns null outside dev mode.
     */
    public static Double radius(Identifier node, Identifier template) {
        if (!SybevexDevMode.enabled()) {
            return null;
        }
        poll();
        return document.styleOnly().styles().radius(node, template);
    }

    public static void rememberFrame(UiFrame frame) {
        rememberFrame(frame, null);
    }

    /**
     * Entries must come parents first, because privacy spreads through privateSubtrees by parent
     * id. A node is private if its parent is private or it fails safeNode. A virtual-list node
     * stays public but makes all its children private. Ids are remembered for every entry, private
     * ones included, up to 4096.
     */
    public static void rememberFrame(UiFrame frame, WardrobeUiScale.Viewport canvas) {
        if (!SybevexDevMode.enabled()) {
            return;
        }
        // With 4000 stored radii and 200 new entries, 4200 exceeds 4096, so every stored radius is
        // dropped before the new ones are added.
        if (FRAME_RADII.size() + frame.entries().size() > 4096) {
            FRAME_RADII.clear();
        }
        Set<Identifier> privateSubtrees = new HashSet<>();
        for (UiLayoutEntry entry : frame.entries()) {
            String id = entry.node().id().toString();
            String page = page(entry.node().id());
            boolean privateNode = privateSubtrees.contains(entry.parentId()) || !safeNode(page, id);
            if (privateNode || entry.node().virtualListSpec() != null) {
                privateSubtrees.add(entry.node().id());
            }
            if (FRAME_IDS.size() < 4096) {
                FRAME_IDS.put(entry.bounds(), id);
            }
            synchronized (LOCK) {
                // Bounds are kept only for public nodes with positive area whose id is already
                // cataloged. Wardrobe and settings non-virtual-list nodes are also kept, since
                // capture never catalogs them. With a canvas, the position is converted to GUI
                // coordinates and the size is multiplied by renderScale.
                if (!privateNode
                    && entry.bounds().width() > 0
                    && entry.bounds().height() > 0
                    && (CATALOG.getOrDefault(page, Map.of()).containsKey(id)
                        || ((page.equals("wardrobe") || page.equals("settings")) && entry.node().virtualListSpec() == null))
                    && FRAME_BOUNDS.size() < 1024) {
                    UiRect bounds = entry.bounds();
                    FRAME_BOUNDS.put(id, canvas == null ? bounds : new UiRect(
                        canvas.guiXCoordinate(bounds.x()),
                        canvas.guiYCoordinate(bounds.y()),
                        bounds.width() * canvas.renderScale(),
                        bounds.height() * canvas.renderScale()
                    ));
                }
            }
            // Removing on a null radius keeps an earlier radius stored under the same rect
            // instance from outliving the style change.
            Double radius = entry.node().style().cornerRadius();
            if (radius == null) {
                FRAME_RADII.remove(entry.bounds());
            } else {
                FRAME_RADII.put(entry.bounds(), radius);
            }
        }
    }

    /**
     * Must run after rememberFrame for the frame that produced this bounds instance. The radius is
     * bound even outside dev mode, but the id only inside it.
     */
    public static void bindWidget(class_339 widget, UiRect bounds) {
        bindRadius(widget, FRAME_RADII.get(bounds));
        if (SybevexDevMode.enabled() && FRAME_IDS.containsKey(bounds)) {
            WIDGET_IDS.put(widget, FRAME_IDS.get(bounds));
        }
    }

    public static String widgetId(class_339 widget) {
        return SybevexDevMode.enabled() ? WIDGET_IDS.get(widget) : null;
    }

    private static void bindRadius(class_339 widget, Double radius) {
        if (radius == null) {
            WIDGET_RADII.remove(widget);
        } else {
            WIDGET_RADII.put(widget, radius);
        }
    }

    public static Double widgetRadius(class_339 widget) {
        return SybevexDevMode.enabled() ? WIDGET_RADII.get(widget) : null;
    }

    /**
     * Compares the placement path against page + "/" + prefix as a plain string prefix. Page
     * "settings" with prefix "tabs" matches both "settings/tabs" and "settings/tabsbar".
     */
    public static boolean hasPlacement(String page, String prefix) {
        if (!SybevexDevMode.enabled()) {
            return false;
        }
        return document.layout(page, true).placements().keySet().stream()
            .anyMatch(id -> id.path().startsWith(page + "/" + prefix));
    }

    /**
     * The page comes from the first entry. Social frames are ignored. Wardrobe and settings frames
     * are only marked as captured and given an empty catalog entry, and their bounds arrive
     * through rememberFrame instead.
     */
    public static void capture(UiFrame frame, UiRect screen) {
        if (!SybevexDevMode.enabled() || frame == null || frame.entries().isEmpty()
            || screen.width() <= 0.0 || screen.height() <= 0.0) {
            return;
        }
        String page = page(frame.entries().getFirst().node().id());
        if (!retainedPage(page)) {
            if (page.equals("wardrobe") || page.equals("settings")) {
                synchronized (LOCK) {
                    FRAME_PAGES.add(page);
                    CATALOG.computeIfAbsent(page, key -> new LinkedHashMap<>());
                }
            }
            return;
        }
        Map<Identifier, UiLayoutEntry> parents = new LinkedHashMap<>();
        for (UiLayoutEntry entry : frame.entries()) {
            UiLayoutEntry parent = parents.get(entry.parentId());
            // A missing parent means the parent was skipped, so whole subtrees drop out. This
            // relies on parents being listed before their children.
            if (entry.parentId() != null && parent == null) {
                continue;
            }
            if (parent != null && (parent.node().virtualListSpec() != null
                || !safeNode(page, parent.node().id().toString()))) {
                continue;
            }
            String id = entry.node().id().toString();
            if (!safeNode(page, id)) {
                continue;
            }
            // Roots are normalized against the screen and children against their parent's bounds.
            // A zero-area context cannot be divided into, so that entry and its subtree are
            // skipped.
            UiRect context = parent == null ? screen : parent.bounds();
            if (context.width() <= 0.0 || context.height() <= 0.0) {
                continue;
            }
            UiRect normalized = ENGINE.relative(entry.bounds(), context);
            try {
                UiEditorLayout.validate(normalized);
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            // An entry becomes a parent only after passing every check, so children of rejected
            // entries are skipped at the earlier parent lookup.
            parents.put(entry.node().id(), entry);
            record(page, id,
                parent == null ? null : parent.node().id().toString(),
                entry.node().kind().name(), normalized, templateName(entry.node().templateId()));
        }
    }

    // Ids containing long hex runs (hashes, UUID parts) are treated as private.
    private static boolean safeNode(String page, String id) {
        return MenuUiLayoutStore.validNode(page, id)
            && !id.matches(".*[0-9a-f]{8,}.*");
    }

    /**
     * Only sybevex-namespace templates with a valid name are reported. Anything else is recorded as
     * null.
     */
    private static String templateName(Identifier id) {
        return id != null && id.namespace().equals("sybevex")
            && MenuUiLayoutStore.validName(id.path()) ? id.path() : null;
    }

    /**
     * Used by region, which has no template to report.
     */
    private static void record(String page, String id, String parent, String kind, UiRect bounds) {
        record(page, id, parent, kind, bounds, null);
    }

    private static void record(String page, String id, String parent, String kind, UiRect bounds,
                               String template) {
        // Validated again because region calls this without prior validation. An invalid rect
        // records nothing, and the page is not even marked captured.
        try {
            UiEditorLayout.validate(bounds);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        synchronized (LOCK) {
            FRAME_PAGES.add(page);
            // The page is marked captured even when the 64-page cap refuses it. Known nodes are
            // always updated, but new nodes are added only while the page holds fewer than 512.
            if (!CATALOG.containsKey(page) && CATALOG.size() >= 64) return;
            Map<String, Node> nodes = CATALOG.computeIfAbsent(page, key -> new LinkedHashMap<>());
            if (nodes.containsKey(id) || nodes.size() < 512) {
                nodes.put(id, new Node(id, parent, kind, bounds, template));
            }
        }
    }

    /**
     * Uses the whole window as both the natural and the placed parent, with no parent id. Outside
     * dev mode or with a non-positive size, the natural rect comes back unchanged.
     */
    public static UiRect region(String page, String name, UiRect natural, int width, int height) {
        if (!SybevexDevMode.enabled() || width <= 0 || height <= 0) return natural;
        UiRect screen = new UiRect(0, 0, width, height);
        return region(page, name, null, natural, screen, screen);
    }

    /**
     * Ids take the form "sybevex:page/name". A saved placement overrides the natural position,
     * which is projected into placedParent. Child regions are resolved against the whole window,
     * and top-level ones against placedParent. The natural rect is recorded even when a placement
     * exists.
     */
    public static UiRect region(String page, String name, String parent, UiRect natural, UiRect naturalParent, UiRect placedParent) {
        if (!SybevexDevMode.enabled() || naturalParent.width() <= 0.0 || naturalParent.height() <= 0.0) {
            return natural;
        }
        poll();
        String id = "sybevex:" + page + "/" + name;
        if (!safeNode(page, id)) {
            return natural;
        }
        // The normalized natural rect is what gets cataloged, and it also stands in for the
        // placement when none is saved.
        UiRect normalized = ENGINE.relative(natural, naturalParent);
        record(page, id, parent == null ? null : "sybevex:" + page + "/" + parent, "REGION", normalized);
        UiEditorLayout layout = viewportLayout(page, true);
        UiRect placement = layout.placement(Identifier.parse(id));
        class_310 minecraft = class_310.method_1551();
        class_1041 window = minecraft == null ? null : minecraft.method_22683();
        // A child resolves against the full window when one exists and falls back to placedParent.
        // A top-level region always resolves against placedParent.
        UiRect screen = parent != null && window != null
            ? new UiRect(0, 0, window.method_4486(), window.method_4502())
            : placedParent;
        UiRect placed = layout.resolve(Identifier.parse(id),
            ENGINE.project(placement == null ? normalized : placement, placedParent), screen);
        synchronized (LOCK) {
            // Past 1024 entries the placement is still returned but no longer exported for this
            // frame.
            if (FRAME_BOUNDS.size() < 1024) {
                FRAME_BOUNDS.put(id, placed);
            }
        }
        return placed;
    }

    public static void widgets(String page, Iterable<?> children, int width, int height) {
        widgets(page, children, width, height, Map.of());
    }

    /**
     * Names come from order. Ungrouped widgets get "control-0", "control-1" and so on, and grouped
     * widgets get a counter per group. A widget belongs to the first group, in map order,
     * containing its center. Three widgets with only the second centered in "tabs" become
     * control-0, tabs/control-0 and control-1. Non-widget children consume no index.
     */
    public static void widgets(String page, Iterable<?> children, int width, int height,
                               Map<String, UiRect> groups) {
        int index = 0;
        Map<String, Integer> groupIndexes = new LinkedHashMap<>();
        for (Object child : children) {
            if (!(child instanceof class_339 widget)) continue;
            UiRect natural = naturalWidgetBounds(widget);
            String group = groups.entrySet().stream()
                .filter(entry -> entry.getValue().contains(
                    natural.x() + natural.width() / 2.0,
                    natural.y() + natural.height() / 2.0))
                .map(Map.Entry::getKey).findFirst().orElse(null);
            String name = group == null
                ? "control-" + index++
                : group + "/control-"
                    + (groupIndexes.merge(group, 1, Integer::sum) - 1);
            widget(page, name, widget, width, height, groups);
        }
    }

    public static void widget(String page, String name, class_339 widget, int width, int height,
                              Map<String, UiRect> groups) {
        // Outside dev mode, tracked widgets still run: region then returns their natural bounds,
        // which puts them back where the game laid them out.
        if (!SybevexDevMode.enabled() && !WIDGETS.containsKey(widget)) return;
        UiRect natural = naturalWidgetBounds(widget);
        Map.Entry<String, UiRect> parent = groups.entrySet().stream()
            .filter(group -> group.getValue().contains(
                natural.x() + natural.width() / 2.0,
                natural.y() + natural.height() / 2.0))
            .findFirst().orElse(null);
        // A grouped widget first resolves the group itself as a region named by the group key, and
        // the group's placed rect becomes its placedParent.
        UiRect placed = parent == null
            ? region(page, name, natural, width, height)
            : region(page, name, parent.getKey(), natural, parent.getValue(),
                region(page, parent.getKey(), parent.getValue(), width, height));
        widget.method_46421((int) Math.round(placed.x()));
        widget.method_46419((int) Math.round(placed.y()));
        // Size is rounded but never below 1.
        widget.method_25358(Math.max(1, (int) Math.round(placed.width())));
        widget.method_53533(Math.max(1, (int) Math.round(placed.height())));
        // The radius is looked up with no template, and a missing one clears any earlier binding.
        bindRadius(widget, radius(Identifier.of("sybevex", page + "/" + name), null));
        if (SybevexDevMode.enabled()) {
            WIDGET_IDS.put(widget, "sybevex:" + page + "/" + name);
        }
        // The applied rect is read back from the widget after the setters, so naturalWidgetBounds
        // compares against what the widget really holds.
        WIDGETS.put(widget, new WidgetBounds(natural, new UiRect(
            widget.method_46426(), widget.method_46427(),
            widget.method_25368(), widget.method_25364())));
    }

    /**
     * Each coordinate is compared with what was last applied. If they match, the stored natural
     * value is used. If not, the game changed the widget itself and the current value is the new
     * natural one. With natural x 10 and placed x 40, a later x of 40 yields 10, while a later x
     * of 12 yields 12.
     */
    private static UiRect naturalWidgetBounds(class_339 widget) {
        UiRect current = new UiRect(
            widget.method_46426(), widget.method_46427(),
            widget.method_25368(), widget.method_25364());
        WidgetBounds previous = WIDGETS.get(widget);
        if (previous == null) return current;
        return new UiRect(
            current.x() == previous.applied().x() ? previous.natural().x() : current.x(),
            current.y() == previous.applied().y() ? previous.natural().y() : current.y(),
            current.width() == previous.applied().width() ? previous.natural().width() : current.width(),
            current.height() == previous.applied().height() ? previous.natural().height() : current.height()
        );
    }

    public static String json() {
        if (!SybevexDevMode.enabled()) {
            throw new IllegalStateException("Edit mode is disabled");
        }
        poll();
        return document.json();
    }

    /**
     * Parsing comes first, so bad bytes throw before anything is written. Storing the new
     * modification time stops the next poll from rereading this write.
     */
    public static void save(byte[] bytes) throws Exception {
        if (!SybevexDevMode.enabled()) {
            throw new IllegalStateException("Edit mode is disabled");
        }
        MenuUiLayoutStore.Document validated = MenuUiLayoutStore.readDocument(bytes);
        synchronized (LOCK) {
            MenuUiLayoutStore.writeAtomic(file("menu_ui.json"), validated.json());
            document = validated;
            lastModified = Files.getLastModifiedTime(file("menu_ui.json")).toMillis();
        }
    }

    public static String catalogJson() {
        if (!SybevexDevMode.enabled()) throw new IllegalStateException("Edit mode is disabled");
        return catalogJsonUnchecked();
    }

    /**
     * Emits at most 1024 nodes across all pages. Once the cap is hit, each later page is still
     * listed, but as an empty array.
     */
    private static String catalogJsonUnchecked() {
        synchronized (LOCK) {
            StringBuilder out = new StringBuilder(
                "{\"schemaVersion\":\"cosmiq.menu-catalog.v2\",\"pages\":{");
            int total = 0;
            boolean firstPage = true;
            for (Map.Entry<String, Map<String, Node>> page : CATALOG.entrySet()) {
                if (!firstPage) out.append(',');
                firstPage = false;
                out.append('"').append(page.getKey()).append("\":[");
                boolean firstNode = true;
                for (Node node : page.getValue().values()) {
                    // The counter increments before the check, so the 1025th node breaks out, and
                    // every later page breaks on its first node.
                    if (++total > 1024) break;
                    if (!firstNode) out.append(',');
                    firstNode = false;
                    out.append("{\"id\":\"").append(node.id()).append("\",\"parent\":")
                        .append(node.parent() == null ? "null" : "\"" + node.parent() + "\"")
                        .append(",\"kind\":\"").append(node.kind()).append("\",\"bounds\":")
                        .append(MenuUiLayoutStore.rectJson(node.bounds()))
                        .append(",\"template\":")
                        .append(node.template() == null ? "null" : "\"" + node.template() + "\"")
                        .append('}');
                }
                out.append(']');
            }
            return out.append("}}").toString();
        }
    }

    /**
     * Runs at most once per second across all callers, and the deadline advances before any work.
     * A missing file yields an empty document. On any failure the exception is swallowed and
     * lastModified is left alone, so the next poll a second later retries the reload.
     */
    private static void poll() {
        long now = System.nanoTime();
        synchronized (LOCK) {
            if (now < nextPoll) return;
            nextPoll = now + 1_000_000_000L;
            try {
                Path path = file("menu_ui.json");
                // -1 marks a missing file, so deleting the file later also counts as a change and
                // swaps in an empty document.
                long modified = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1;
                if (modified != lastModified) {
                    MenuUiLayoutStore.Document replacement =
                        modified < 0
                            ? MenuUiLayoutStore.emptyDocument()
                            : MenuUiLayoutStore.readDocument(MenuUiLayoutStore.readFile(path));
                    document = replacement;
                    lastModified = modified;
                }
                // The catalog file is rewritten only when its serialized text differs from the
                // last one written.
                String catalog = catalogJsonUnchecked();
                if (!catalog.equals(lastCatalog)) {
                    MenuUiLayoutStore.writeAtomic(file("menu_ui_catalog.json"), catalog);
                    lastCatalog = catalog;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The bounds are normalized against the parent node, the screen or the natural parent rect,
     * whichever the recorder used.
     */
    private record Node(String id, String parent, String kind, UiRect bounds, String template) { }
    /**
     * Pairs the bounds the game gave a widget with the bounds last applied to it.
     */
    private record WidgetBounds(UiRect natural, UiRect applied) {
    }
}
