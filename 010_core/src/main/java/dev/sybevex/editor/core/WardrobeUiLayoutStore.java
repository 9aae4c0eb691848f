/*
 * Persists the wardrobe screen layout as JSON by walking record components reflectively. write
 * turns the Layout tree into maps, enum names and plain values. read parses the file, and decode
 * rebuilds each record through its canonical constructor, taking every value missing from the JSON
 * from Layout.defaults(). Because records validate in their constructors, a rejection anywhere
 * surfaces as one EditorImportException whose label names the path to the bad value. Layout keeps
 * exactly one Rect per ELEMENT_IDS entry and changes only by copying through its with methods.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes the wardrobe UI layout file: the card, catalogue, panel, scene-text, toast and
 * emote-wheel records, the price and sale display modes, and one rect per screen element. Each
 * record is stored as a JSON object of its components; a component missing from the file keeps
 * its default, and any value a record rejects makes the whole file invalid.
 */
public final class WardrobeUiLayoutStore {
    /** Every screen element with a rect, in the order that breaks z ties. */
    public static final List<String> ELEMENT_IDS = List.of(
            "header", "catalogue", "profile", "actors", "player_doll", "equipped_cosmetics",
            "emote_wheel", "free_roam", "player_tip", "promo_code", "layout_editor");

    /**
     * Only static methods; no instances.
     */
    private WardrobeUiLayoutStore() {
    }

    /**
     * The whole file is read into memory first. The default layout supplies any value the file
     * leaves out, so an empty object decodes to Layout.defaults().
     */
    public static Layout read(Path file) throws IOException, EditorImportException {
        Object root = LocalStoreFiles.readJson(Files.readAllBytes(file));
        return (Layout) decode(root, Layout.defaults(), Layout.class, Layout.class, "Wardrobe UI layout");
    }

    public static void write(Path file, Layout layout) throws IOException {
        LocalStoreFiles.writeJson(file, encode(Objects.requireNonNull(layout, "layout")));
    }

    /** Records become objects of their components, enums their names, maps objects. */
    static Object encode(Object value) {
        // Components are visited in declaration order and the LinkedHashMap keeps that order, so
        // the file lists fields as the record declares them.
        if (value instanceof Record record) {
            Map<String, Object> object = new LinkedHashMap<>();
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                object.put(component.getName(), encode(component(record, component)));
            }
            return object;
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> object = new LinkedHashMap<>();
            // Keys are stringified, matching decode, which reads map keys only as strings.
            map.forEach((key, item) -> object.put(String.valueOf(key), encode(item)));
            return object;
        }
        // Anything else, such as numbers, strings and booleans, is returned unchanged.
        return value;
    }

    /** Reads {@code json} as {@code type}; an absent value, or an absent component, keeps {@code fallback}'s. */
    static Object decode(Object json, Object fallback, Class<?> type, Type genericType, String label)
            throws EditorImportException {
        // A missing key reaches here as null and yields the fallback; this is how a partial file
        // keeps defaults for every value it omits.
        if (json == null) {
            return fallback;
        }
        if (type.isRecord()) {
            Map<String, Object> object = ClosedJson.object(json, label);
            RecordComponent[] components = type.getRecordComponents();
            Object[] arguments = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];
            for (int index = 0; index < components.length; index++) {
                RecordComponent component = components[index];
                types[index] = component.getType();
                // Each component decodes against the fallback record's own component, so defaults
                // apply at every depth, and the label grows by the component name.
                arguments[index] = decode(object.get(component.getName()), component(fallback, component),
                        component.getType(), component.getGenericType(), label + " " + component.getName());
            }
            try {
                // The argument types are the component types in order, which selects the canonical
                // constructor, so each record's validation runs on the decoded data.
                return type.getDeclaredConstructor(types).newInstance(arguments);
            } catch (InvocationTargetException rejected) {
                // A constructor's exception arrives wrapped, and its message is prefixed with the
                // label. For example, a player_tip rect with opacity 1.5 fails in Rect and is
                // reported as "Wardrobe UI layout rects player_tip: Wardrobe element rect is out
                // of range".
                throw new EditorImportException(label + ": " + rejected.getCause().getMessage(), rejected.getCause());
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        if (type.isEnum()) {
            // Constants match by exact, case-sensitive name, the same form encode writes. A
            // non-string or an unknown name is rejected.
            if (json instanceof String name) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(name)) return constant;
                }
            }
            throw new EditorImportException(label + " has an unknown value: " + json);
        }
        if (type == Map.class) {
            // The value type comes from the component's generic type (Rect for rects). It is cast
            // to Class, which holds only while map values are plain, non-generic types.
            Type valueType = ((ParameterizedType) genericType).getActualTypeArguments()[1];
            Map<String, Object> values = new LinkedHashMap<>();
            ((Map<?, ?>) fallback).forEach((key, value) -> values.put((String) key, value));
            // Starting from a copy of the fallback means omitted keys keep their defaults. A key
            // absent from the fallback is refused, so the key set never grows.
            for (Map.Entry<String, Object> entry : ClosedJson.object(json, label).entrySet()) {
                if (!values.containsKey(entry.getKey())) {
                    throw new EditorImportException(label + " has an unknown element: " + entry.getKey());
                }
                values.put(entry.getKey(), decode(entry.getValue(), values.get(entry.getKey()), (Class<?>) valueType,
                        valueType, label + " " + entry.getKey()));
            }
            return values;
        }
        if (type == double.class) {
            // Only finite numbers are accepted; NaN or infinity is rejected.
            if (json instanceof Number number && Double.isFinite(number.doubleValue())) return number.doubleValue();
            throw new EditorImportException(label + " must be a number");
        }
        if (type == int.class) {
            // A BigDecimal counts as integral when stripping trailing zeros leaves no fraction:
            // 2.0 strips to 2 and passes, while 2.5 keeps scale 1 and fails. The one-entry map
            // lets ClosedJson.integerInt do the int conversion under the same label.
            if (json instanceof Number number && !(number instanceof BigDecimal decimal && decimal.stripTrailingZeros().scale() > 0)) {
                return ClosedJson.integerInt(Map.of("value", json), "value", label);
            }
            throw new EditorImportException(label + " must be an integer");
        }
        // Booleans and strings must already be those JSON types; any other declared type falls
        // through to the error.
        if ((type == boolean.class && json instanceof Boolean) || (type == String.class && json instanceof String)) {
            return json;
        }
        throw new EditorImportException(label + " has the wrong type");
    }

    private static Object component(Object record, RecordComponent component) {
        try {
            // Reads one component through its accessor, turning reflective failures into
            // IllegalStateException rather than an import error.
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The whole wardrobe layout. Rect positions and sizes are fractions of the screen; every id
     * of {@link #ELEMENT_IDS} has one.
     */
    public record Layout(
            WardrobeCardLayout cardLayout,
            WardrobeCatalogueLayout catalogueLayout,
            WardrobePanelLayout equippedPanel,
            WardrobePanelLayout emoteWheelPanel,
            WardrobeSceneText inventoryText,
            WardrobeSceneText marketplaceText,
            WardrobeToastLayout toast,
            PriceDisplayMode priceDisplayMode,
            SaleDisplayMode saleDisplayMode,
            RadialEmoteWheel radialEmoteWheel,
            Map<String, Rect> rects) {
        /**
         * Whatever order the given map has, rects end up in ELEMENT_IDS order in an unmodifiable
         * map, which is also the order encode writes them in.
         */
        public Layout {
            Objects.requireNonNull(cardLayout, "cardLayout");
            Objects.requireNonNull(catalogueLayout, "catalogueLayout");
            Objects.requireNonNull(equippedPanel, "equippedPanel");
            Objects.requireNonNull(emoteWheelPanel, "emoteWheelPanel");
            Objects.requireNonNull(inventoryText, "inventoryText");
            Objects.requireNonNull(marketplaceText, "marketplaceText");
            Objects.requireNonNull(toast, "toast");
            Objects.requireNonNull(priceDisplayMode, "priceDisplayMode");
            Objects.requireNonNull(saleDisplayMode, "saleDisplayMode");
            Objects.requireNonNull(radialEmoteWheel, "radialEmoteWheel");
            // Set equality ignores order but demands the same keys, so a missing id and an extra
            // one both fail. A null map fails here with NullPointerException.
            if (!rects.keySet().equals(new java.util.HashSet<>(ELEMENT_IDS))) {
                throw new IllegalArgumentException("The layout needs exactly one rect per wardrobe element");
            }
            Map<String, Rect> ordered = new LinkedHashMap<>();
            for (String id : ELEMENT_IDS) {
                // A present key mapped to null passes the key check and is caught here.
                ordered.put(id, Objects.requireNonNull(rects.get(id), id));
            }
            rects = Collections.unmodifiableMap(ordered);
        }

        /**
         * equipped_cosmetics and emote_wheel share the same rect, and header, promo_code and
         * layout_editor get higher z than the panels.
         */
        public static Layout defaults() {
            Map<String, Rect> rects = new LinkedHashMap<>();
            rects.put("header", new Rect(0.0D, 0.0D, 1.0D, 0.08D, 10, 1.0D));
            rects.put("catalogue", new Rect(0.42D, 0.1D, 0.56D, 0.86D, 0, 1.0D));
            rects.put("profile", new Rect(0.02D, 0.1D, 0.2D, 0.3D, 5, 1.0D));
            rects.put("actors", new Rect(0.22D, 0.1D, 0.2D, 0.8D, 0, 1.0D));
            rects.put("player_doll", new Rect(0.22D, 0.12D, 0.18D, 0.76D, 1, 1.0D));
            rects.put("equipped_cosmetics", new Rect(0.02D, 0.42D, 0.2D, 0.5D, 5, 1.0D));
            rects.put("emote_wheel", new Rect(0.02D, 0.42D, 0.2D, 0.5D, 5, 1.0D));
            rects.put("free_roam", new Rect(0.24D, 0.9D, 0.14D, 0.06D, 6, 1.0D));
            rects.put("player_tip", new Rect(0.22D, 0.9D, 0.18D, 0.04D, 6, 0.8D));
            rects.put("promo_code", new Rect(0.35D, 0.35D, 0.3D, 0.3D, 20, 1.0D));
            rects.put("layout_editor", new Rect(0.7D, 0.1D, 0.28D, 0.6D, 30, 1.0D));
            return new Layout(WardrobeCardLayout.DEFAULT, WardrobeCatalogueLayout.DEFAULT,
                    WardrobePanelLayout.EQUIPPED_COSMETICS, WardrobePanelLayout.EMOTE_WHEEL,
                    WardrobeSceneText.INVENTORY, WardrobeSceneText.MARKETPLACE, WardrobeToastLayout.DEFAULT,
                    PriceDisplayMode.IN_FRAME_RIGHT, SaleDisplayMode.BOTTOM_STRIP,
                    new RadialEmoteWheel(RadialEmoteWheelLayout.DEFAULT), rects);
        }

        public Rect rect(String id) {
            Rect rect = rects.get(id);
            if (rect == null) {
                throw new IllegalArgumentException("Unknown wardrobe element: " + id);
            }
            return rect;
        }

        public Layout withRect(String id, Rect rect) {
            // Called for its check: an unknown id fails with the element's name before any copy is
            // made.
            rect(id);
            Map<String, Rect> changed = new LinkedHashMap<>(rects);
            changed.put(id, Objects.requireNonNull(rect, "rect"));
            return new Layout(cardLayout, catalogueLayout, equippedPanel, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, priceDisplayMode, saleDisplayMode, radialEmoteWheel, changed);
        }

        /**
         * Each with method copies every other component unchanged, so the new Layout reruns the
         * constructor's checks.
         */
        public Layout withCardLayout(WardrobeCardLayout changed) {
            return new Layout(changed, catalogueLayout, equippedPanel, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, priceDisplayMode, saleDisplayMode, radialEmoteWheel, rects);
        }

        public Layout withCatalogueLayout(WardrobeCatalogueLayout changed) {
            return new Layout(cardLayout, changed, equippedPanel, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, priceDisplayMode, saleDisplayMode, radialEmoteWheel, rects);
        }

        public Layout withEquippedPanel(WardrobePanelLayout changed) {
            return new Layout(cardLayout, catalogueLayout, changed, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, priceDisplayMode, saleDisplayMode, radialEmoteWheel, rects);
        }

        public Layout withEmoteWheelPanel(WardrobePanelLayout changed) {
            return new Layout(cardLayout, catalogueLayout, equippedPanel, changed, inventoryText,
                    marketplaceText, toast, priceDisplayMode, saleDisplayMode, radialEmoteWheel, rects);
        }

        public Layout withPriceDisplayMode(PriceDisplayMode changed) {
            return new Layout(cardLayout, catalogueLayout, equippedPanel, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, changed, saleDisplayMode, radialEmoteWheel, rects);
        }

        public Layout withSaleDisplayMode(SaleDisplayMode changed) {
            return new Layout(cardLayout, catalogueLayout, equippedPanel, emoteWheelPanel, inventoryText,
                    marketplaceText, toast, priceDisplayMode, changed, radialEmoteWheel, rects);
        }
    }

    /** The emote wheel presets; the wheel screen draws the segmented ring. */
    public record RadialEmoteWheel(RadialEmoteWheelLayout segmentedPreset) {
        public RadialEmoteWheel {
            Objects.requireNonNull(segmentedPreset, "segmentedPreset");
        }
    }

    /**
     * One element's place on screen (fractions), its z order (-100 to 100) and opacity (0 to 1).
     * Moves keep it on screen and resizes keep it at least 0.04 wide and tall.
     */
    public record Rect(double x, double y, double width, double height, int z, double opacity) {
        static final double MINIMUM_SIZE = 0.04D;

        /**
         * x and y need only be finite, while width and height lie in (0, 1] and opacity in [0, 1].
         * Because these tests are written as negated ranges, they also reject NaN, whose
         * comparisons are all false.
         */
        public Rect {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !(width > 0.0D && width <= 1.0D)
                    || !(height > 0.0D && height <= 1.0D) || z < -100 || z > 100
                    || !(opacity >= 0.0D && opacity <= 1.0D)) {
                throw new IllegalArgumentException("Wardrobe element rect is out of range");
            }
        }

        public double right() {
            return x + width;
        }

        public double bottom() {
            return y + height;
        }

        public Rect moveBy(double deltaX, double deltaY) {
            // Each coordinate is clamped so the far edge stays within 1. With width 0.2 at x 0.7,
            // moving by 0.3 gives x 0.8, not 1.0.
            return new Rect(clamp(x + deltaX, 0.0D, 1.0D - width), clamp(y + deltaY, 0.0D, 1.0D - height),
                    width, height, z, opacity);
        }

        public Rect resizeBy(double deltaWidth, double deltaHeight) {
            // The upper bound is the room left to the screen edge, but never below MINIMUM_SIZE.
            // At x 0.7, growing width 0.2 by 0.5 stops at 0.3; at x 0.98 the width is held at
            // 0.04.
            return new Rect(x, y, clamp(width + deltaWidth, MINIMUM_SIZE, Math.max(MINIMUM_SIZE, 1.0D - x)),
                    clamp(height + deltaHeight, MINIMUM_SIZE, Math.max(MINIMUM_SIZE, 1.0D - y)), z, opacity);
        }

        /** Layering is clamped to -100 through 100 instead of being rejected. */
        public Rect changeZ(int delta) {
            return new Rect(x, y, width, height, Math.max(-100, Math.min(100, z + delta)), opacity);
        }

        public Rect withOpacity(double changed) {
            // Unlike the constructor, this clamps an out-of-range opacity instead of rejecting it:
            // 1.3 becomes 1.0.
            return new Rect(x, y, width, height, z, clamp(changed, 0.0D, 1.0D));
        }

        private static double clamp(double value, double minimum, double maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }

    /** Where a card shows its price. */
    public enum PriceDisplayMode {
        IN_FRAME_RIGHT("In frame"),
        DETAILS_GRID("Details grid"),
        CREATOR_STACK("Creator stack");

        private final String label;

        PriceDisplayMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public PriceDisplayMode next() {
            // Cycles in declaration order and wraps, so CREATOR_STACK.next() is IN_FRAME_RIGHT.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** How a card shows a sale. */
    public enum SaleDisplayMode {
        BADGE_LEFT("Badge left"),
        VARIANT_ADJACENT("Beside variants"),
        BOTTOM_STRIP("Bottom strip"),
        HOVER_INFO("Hover info"),
        SLASHED_PRICE("Slashed price");

        private final String label;

        SaleDisplayMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public SaleDisplayMode next() {
            // Wraps after the last constant: SLASHED_PRICE.next() is BADGE_LEFT.
            return values()[(ordinal() + 1) % values().length];
        }
    }
}
