/*
 * String keys naming optional drawing features. A backend reports the subset it supports as a
 * UiHostCapabilities, and callers test one key at a time with has().
 */
package dev.sybevex.ui.spi;

public final class UiCapabilities {
    public static final String ROUNDED_RECTANGLES = "ui.rounded_rectangles";
    public static final String SOFT_SHADOWS = "ui.soft_shadows";
    public static final String NESTED_SCISSOR = "ui.nested_scissor";
    public static final String PREVIEW_3D = "ui.preview_3d";
    public static final String PREVIEW_RENDER_TARGET = "ui.preview_render_target";
    public static final String ANTIALIASED_CIRCLES = "ui.antialiased_circles";
    public static final String IMAGE_REGIONS = "ui.image_regions";
    public static final String IMAGE_MASKS = "ui.image_masks";
    public static final String BACKDROP_BLUR = "ui.backdrop_blur";
    public static final String ACCESSIBILITY_METADATA = "ui.accessibility_metadata";

    /**
     * The private constructor keeps this a holder of constants with no instances.
     */
    private UiCapabilities() {}
}
