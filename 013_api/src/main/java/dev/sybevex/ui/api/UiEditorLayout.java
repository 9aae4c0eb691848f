package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Normalized visual placements keyed by editor identifiers.
 */
public final class UiEditorLayout {
    /**
     * Maximum placements and responsive records permitted in one normalized
     * layout document; styles have their own bounded vocabulary limits.
     */
    public static final int MAXIMUM_NODES = 512;

        /** Shared empty editor layout. */
        public static final UiEditorLayout EMPTY =
            new UiEditorLayout(Collections.emptyMap());

    /**
     * Keeps the insertion order of the caller's map. Keys are never null, and every value has
     * passed validate.
     */
    private final Map<Identifier, UiRect> placements;

    private final UiEditorStyles styles;

    /**
     * Every key here is also a key of placements, so an empty placement map implies no responsive
     * data. That is why isEmpty does not check this map.
     */
    private final Map<Identifier, UiEditorResponsive> responsive;

    /**
     * Pixels per normalized unit, always finite and positive. The public constructors pass 1.0, so
     * until withViewport supplies a real scale, a locked 200-pixel width resolves to 200
     * normalized units.
     */
    private final double scaleX;

    private final double scaleY;

    /**
     * Anchor for the menu-buttons origin. The public constructors default it to the unit
     * rectangle.
     */
    private final UiRect menuButtons;
    /**
     * Creates {@code placements}.
     *
     * @param placements normalized placements keyed by semantic editor identifier
     * @throws IllegalArgumentException when a rectangle exceeds supported limits
     */
    public UiEditorLayout(Map<Identifier, UiRect> placements) {
        this(placements, UiEditorStyles.EMPTY);
    }

    /**
     * Creates persistent {@code placements} and {@code styles}.
     *
     * @param placements normalized placements keyed by semantic editor identifier
     * @param styles semantic designer view attached to the authored UI
     * @throws IllegalArgumentException when a rectangle exceeds supported limits
     */
    public UiEditorLayout(Map<Identifier, UiRect> placements, UiEditorStyles styles) {
        this(placements, styles, Collections.emptyMap());
    }

    /**
     * Creates persistent layout, style, and responsive placement data.
     *
     * @param placements normalized placements keyed by semantic editor identifier
     * @param styles semantic designer view attached to the authored UI
     * @param responsive per-node fixed-size origin constraints
     * @throws IllegalArgumentException when a rectangle exceeds supported limits
     */
    public UiEditorLayout(
        Map<Identifier, UiRect> placements,
        UiEditorStyles styles,
        Map<Identifier, UiEditorResponsive> responsive
    ) {
        this(placements, styles, responsive, 1.0, 1.0, new UiRect(0.0, 0.0, 1.0, 1.0));
    }

    private UiEditorLayout(
        Map<Identifier, UiRect> placements,
        UiEditorStyles styles,
        Map<Identifier, UiEditorResponsive> responsive,
        double scaleX,
        double scaleY,
        UiRect menuButtons
    ) {
        this.styles = Objects.requireNonNull(styles, "styles");
        if (!Double.isFinite(scaleX) || !Double.isFinite(scaleY)
            || scaleX <= 0.0 || scaleY <= 0.0) {
            throw new IllegalArgumentException("Invalid editor pixel scale");
        }
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.menuButtons = Objects.requireNonNull(menuButtons, "menuButtons");
        // Each responsive key is checked against the caller's placements map, and a null
        // constraint value throws.
        Map<Identifier, UiEditorResponsive> constraints = new LinkedHashMap<>();
        for (Map.Entry<Identifier, UiEditorResponsive> entry : responsive.entrySet()) {
            if (!placements.containsKey(entry.getKey())) {
                throw new IllegalArgumentException("Responsive node needs placement");
            }
            constraints.put(entry.getKey(), Objects.requireNonNull(entry.getValue(), "responsive"));
        }
        this.responsive = Collections.unmodifiableMap(constraints);
        Objects.requireNonNull(placements, "placements");
        // 512 entries is accepted and 513 throws. This limit counts placements only.
        if (placements.size() > MAXIMUM_NODES) {
            throw new IllegalArgumentException("Too many editor placements");
        }
        Map<Identifier, UiRect> copied = new LinkedHashMap<>();
        for (Map.Entry<Identifier, UiRect> entry : placements.entrySet()) {
            copied.put(Objects.requireNonNull(entry.getKey(), "nodeId"), validate(entry.getValue()));
        }
        this.placements = Collections.unmodifiableMap(copied);
    }

    /**
     * Validates {@code rectangle} against deployment geometry limits.
     *
     * @param rectangle normalized rectangle to validate
     * @return {@code rectangle}
     * @throws IllegalArgumentException when an origin magnitude or a
     * dimension is too small below {@code 0.0001}, or too large
     * above {@code 8.0}
     * @throws NullPointerException when {@code rectangle} is {@code null}
     */
    public static UiRect validate(UiRect rectangle) {
        Objects.requireNonNull(rectangle, "rectangle");
        // Origins may lie from -8.0 through 8.0, and sizes from 0.0001 through 8.0. For example,
        // (0.5, 0.5, 0.25, 0.1) passes, while a width of 0 or an x of 9.0 throws.
        if (Math.abs(rectangle.x()) > 8.0 || Math.abs(rectangle.y()) > 8.0
            || rectangle.width() < 0.0001 || rectangle.height() < 0.0001
            || rectangle.width() > 8.0 || rectangle.height() > 8.0) {
            throw new IllegalArgumentException("Editor placement exceeds normalized geometry limits");
        }
        return rectangle;
    }

    /**
     * Returns the normalized placements.
     *
     * @return map of editor identifier to placement
     */
    public Map<Identifier, UiRect> placements() {
        return placements;
    }

    /**
     * Returns the stored placement for {@code nodeId}, if any.
     *
     * @param nodeId editor identifier
     * @return placement, or {@code null}
     */
    public UiRect placement(Identifier nodeId) {
        // A null id throws instead of returning null.
        return placements.get(Objects.requireNonNull(nodeId, "nodeId"));
    }

    /**
     * Returns whether this layout contains neither placements nor semantic style data.
     *
     * @return {@code true} when the layout is empty
     */
    public boolean isEmpty() {
        return placements.isEmpty() && styles.isEmpty();
    }

    /** @return semantic designer style view */
    public UiEditorStyles styles() {
        return styles;
    }

    /** @return validated responsive constraints keyed by semantic node identifier */
    public Map<Identifier, UiEditorResponsive> responsive() {
        return responsive;
    }

    /**
     * Returns an equivalent layout calibrated for the current {@code scaleX},
     * {@code scaleY}, and {@code menuButtons}.
     *
     * @param scaleX finite positive viewport pixels per normalized x unit
     * @param scaleY finite positive viewport pixels per normalized y unit
     * @param menuButtons normalized stationary workspace geometry
     * @return viewport-bound layout
     */
    public UiEditorLayout withViewport(
        double scaleX,
        double scaleY,
        UiRect menuButtons
    ) {
        // Without responsive constraints, resolve returns bounds unchanged, so the scale and menu
        // geometry would have no effect and the same instance is reused. Otherwise the placements
        // are copied and validated again.
        return responsive.isEmpty() ? this
            : new UiEditorLayout(
                placements,
                styles,
                responsive,
                scaleX,
                scaleY,
                menuButtons
            );
    }

    /**
     * Resolves the persistent responsive geometry for {@code id}.
     *
     * @param id semantic node identifier
     * @param bounds measured normalized bounds
     * @param screen normalized screen anchor
     * @return viewport-specific normalized rectangle
     */
    public UiRect resolve(Identifier id, UiRect bounds, UiRect screen) {
        UiEditorResponsive value = responsive.get(id);
        // Nodes without a constraint keep their measured bounds.
        return value == null ? bounds : value.resolve(
            bounds,
            screen,
            scaleX,
            scaleY,
            menuButtons
        );
    }
}
