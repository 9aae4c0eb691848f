/*
 * Immutable, validated settings for the emote wheel; the constructor rejects out-of-range values,
 * and DEFAULT is one accepted instance.
 */
package dev.sybevex.editor.core;

/**
 * Geometry of the radial emote wheel. Positions and sizes are fractions: centre and label centre
 * of the screen width and height, radius, slot diameter and dead zone of the shorter screen side.
 *
 * @param startAngleDegrees angle offset of the first slot
 * @param slotOpacity opacity of the slot backgrounds, 0 to 1
 * @param borderWidthPixels slot border width in GUI pixels
 * @param previewZoom zoom of the emote preview drawn in a slot
 */
public record RadialEmoteWheelLayout(
        double centerX,
        double centerY,
        double radius,
        double slotDiameter,
        double deadZoneRadius,
        double startAngleDegrees,
        double labelCenterX,
        double labelCenterY,
        double slotOpacity,
        int borderWidthPixels,
        double previewZoom) {
    /** The ring of eight segments the wheel screen draws. */
    public static final RadialEmoteWheelLayout DEFAULT = new RadialEmoteWheelLayout(
            0.5D, 0.5D, 0.3D, 0.16D, 0.08D, 0.0D, 0.5D, 0.5D, 0.85D, 1, 1.0D);

    public RadialEmoteWheelLayout {
        requireFraction(centerX, "center x");
        requireFraction(centerY, "center y");
        requireFraction(labelCenterX, "label center x");
        requireFraction(labelCenterY, "label center y");
        requireFraction(slotOpacity, "slot opacity");
        // The ranges are written negated so that NaN, which fails every comparison, is rejected
        // too; the dead zone must stay strictly inside the radius, as the default 0.08 lies inside
        // 0.3.
        if (!(radius > 0.0D && radius <= 0.5D) || !(slotDiameter > 0.0D && slotDiameter <= 0.5D)
                || !(deadZoneRadius >= 0.0D && deadZoneRadius < radius)) {
            throw new IllegalArgumentException("Emote wheel radius, slot diameter or dead zone is out of range");
        }
        // isFinite catches NaN, which would pass the two range comparisons on their own.
        if (!Double.isFinite(startAngleDegrees) || startAngleDegrees < -360.0D || startAngleDegrees > 360.0D) {
            throw new IllegalArgumentException("Emote wheel start angle must be within -360 to 360 degrees");
        }
        if (borderWidthPixels < 0 || borderWidthPixels > 8) {
            throw new IllegalArgumentException("Emote wheel border width must be 0 to 8 pixels");
        }
        // The negated range rejects NaN as well as zoom values outside 0.25 to 4.
        if (!(previewZoom >= 0.25D && previewZoom <= 4.0D)) {
            throw new IllegalArgumentException("Emote wheel preview zoom must be 0.25 to 4");
        }
    }

    private static void requireFraction(double value, String name) {
        // The negated form rejects NaN as well as values outside 0 to 1.
        if (!(value >= 0.0D && value <= 1.0D)) {
            throw new IllegalArgumentException("Emote wheel " + name + " must be between 0 and 1");
        }
    }
}
