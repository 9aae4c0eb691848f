package dev.sybevex.ui.api;

import java.util.Arrays;
import java.util.Objects;

/**
 * Persistent viewport scaling constraint for one editor node.
 */
public final class UiEditorResponsive {
    /**
     * Null means the size is not locked. Otherwise the value must be finite and lie from 0.1
     * through 65,536 pixels.
     */
    private static final Double dimension(Double value) {
        if (value != null && (
            !Double.isFinite(value) || value < .1 || value > 65_536
        )) {
            throw new IllegalArgumentException(
                "Locked size exceeds pixel limits"
            );
        }
        return value;
    }

    private final String origin;

    private final double offsetX;

    private final double offsetY;

    private final Double width;

    private final Double height;

    /**
     * Creates mandatory screen-{@code origin} geometry with optional locked size.
     *
     * @param origin {@code none}, {@code top-left}, {@code bottom-left},
     *     {@code top-right}, {@code bottom-right}, or {@code menu-buttons}
     * @param offsetX horizontal offset from the screen anchor in viewport pixels
     * @param offsetY vertical offset from the screen anchor in viewport pixels
     * @param width optional fixed width in viewport pixels
     * @param height optional fixed height in viewport pixels
     */
    public UiEditorResponsive(
        String origin,
        double offsetX,
        double offsetY,
        Double width,
        Double height
    ) {
        // Exact, case-sensitive match. Null is not in the list, so it also throws.
        if (!Arrays.asList("none", "top-left", "bottom-left", "top-right", "bottom-right", "menu-buttons").contains(origin)) {
            throw new IllegalArgumentException("Unknown editor origin");
        }
        // Offsets must be finite and lie within 65,536 pixels either side of the anchor.
        if (!Double.isFinite(offsetX) || !Double.isFinite(offsetY)
            || Math.abs(offsetX) > 65_536 || Math.abs(offsetY) > 65_536) {
            throw new IllegalArgumentException(
                "Origin offset exceeds pixel limits"
            );
        }
        this.origin = origin;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = dimension(width);
        this.height = dimension(height);
    }

    /**
     * @return stable screen-anchor contract
     */
    public String origin() {
        return origin;
    }

    /**
     * @return horizontal anchor offset in viewport pixels
     */
    public double offsetX() {
        return offsetX;
    }

    /**
     * @return vertical anchor offset in viewport pixels
     */
    public double offsetY() {
        return offsetY;
    }

    /**
     * @return optional fixed width in viewport pixels
     */
    public Double width() {
        return width;
    }

    /**
     * @return optional fixed height in viewport pixels
     */
    public Double height() {
        return height;
    }

    /**
     * Projects the fixed-size node into the current viewport.
     *
     * @param bounds measured normalized editor bounds
     * @param layer normalized screen bounds
     * @param scaleX current viewport pixels per normalized x unit
     * @param scaleY current viewport pixels per normalized y unit
     * @param menuButtons normalized stationary workspace geometry
     * @return viewport-specific normalized rectangle
     */
    public UiRect resolve(
        UiRect bounds,
        UiRect layer,
        double scaleX,
        double scaleY,
        UiRect menuButtons
    ) {
        Objects.requireNonNull(bounds, "bounds");
        // Locked sizes are in pixels and are divided by the scale; unlocked sizes keep the
        // measured bounds. With scaleX 1000, a width of 200 becomes 0.2.
        double w = width == null ? bounds.width() : width / scaleX;
        double h = height == null ? bounds.height() : height / scaleY;
        double x = bounds.x();
        double y = bounds.y();
        // The origin none keeps the measured position and applies only locked sizes. The layer
        // argument is read only by the four corner origins, and menuButtons only by menu-buttons.
        if (!origin.equals("none")) {
            boolean right = origin.endsWith("right");
            boolean bottom = origin.startsWith("bottom");
            // menu-buttons neither ends with right nor starts with bottom, so it pins to the
            // top-left of menuButtons.
            UiRect anchor = origin.equals("menu-buttons")
                ? menuButtons : layer;
            // Offsets are added for every origin, so right and bottom anchors need negative
            // offsets to move inward. For example, a right edge of 1.0 with w 0.2, offsetX -10 and
            // scaleX 1000 gives x = 0.79.
            x = (right ? anchor.right() - w : anchor.x())
                + offsetX / scaleX;
            y = (bottom ? anchor.bottom() - h : anchor.y())
                + offsetY / scaleY;
        }
        return new UiRect(x, y, w, h);
    }
}
