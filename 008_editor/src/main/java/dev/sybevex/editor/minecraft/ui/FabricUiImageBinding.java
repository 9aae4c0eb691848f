/*
 * Describes an immutable, validated rectangular region of a fixed-size texture together with a
 * tint and a sampling mode. Both constructors funnel into the full one, which checks each argument
 * through the positive and nonNegative helpers before checking that the region fits inside the
 * texture, so a bad argument throws before construction finishes. The full and pixelPerfect
 * factories cover the whole texture with an opaque white tint, differing only in sampler.
 */
package dev.sybevex.editor.minecraft.ui;

import java.util.Objects;

import net.minecraft.class_2960;

/** Resolved immutable view into a fixed-size Minecraft texture. */
public final class FabricUiImageBinding {

    /** Filter selection for drawing the image. */
    public enum Sampling {
        /** Bilinear sampling, appropriate for continuous 2D art. */
        SMOOTH,
        /** Nearest sampling for pixel art. */
        PIXEL_PERFECT
    }

    private final class_2960 textureId;
    /**
     * Texture size, always positive; it bounds the source region.
     */
    private final int textureWidth;
    private final int textureHeight;
    /**
     * Region origin in texture pixels, zero or more.
     */
    private final int sourceX;
    private final int sourceY;
    /**
     * Region size, always positive, with origin plus size never exceeding the texture size.
     */
    private final int sourceWidth;
    private final int sourceHeight;
    /**
     * Stored as given; no tint value is rejected.
     */
    private final int tintArgb;
    private final Sampling sampling;

    /** Creates a validated texture view with smooth sampling. */
    public FabricUiImageBinding(class_2960 textureId,
                                int textureWidth,
                                int textureHeight,
                                int sourceX,
                                int sourceY,
                                int sourceWidth,
                                int sourceHeight,
                                int tintArgb) {
        // Defaults the sampler to SMOOTH.
        this(textureId, textureWidth, textureHeight, sourceX, sourceY, sourceWidth,
                sourceHeight, tintArgb, Sampling.SMOOTH);
    }

    /** Creates a validated texture view with an explicitly requested sampler. */
    public FabricUiImageBinding(class_2960 textureId,
                                int textureWidth,
                                int textureHeight,
                                int sourceX,
                                int sourceY,
                                int sourceWidth,
                                int sourceHeight,
                                int tintArgb,
                                Sampling sampling) {
        // Checks run in this order and each throws before later fields are set, so the first bad
        // argument met is the one reported.
        this.textureId = Objects.requireNonNull(textureId, "textureId");
        this.textureWidth = positive("textureWidth", textureWidth);
        this.textureHeight = positive("textureHeight", textureHeight);
        this.sourceX = nonNegative("sourceX", sourceX);
        this.sourceY = nonNegative("sourceY", sourceY);
        this.sourceWidth = positive("sourceWidth", sourceWidth);
        this.sourceHeight = positive("sourceHeight", sourceHeight);
        // Summing in long keeps large values from wrapping: sourceX near Integer.MAX_VALUE plus
        // width 10 would go negative as int and pass. For a 64-wide texture, x 48 with width 16
        // ends at 64 and is accepted; width 17 ends at 65 and throws.
        if ((long) sourceX + sourceWidth > textureWidth
                || (long) sourceY + sourceHeight > textureHeight) {
            throw new IllegalArgumentException("Image source region exceeds texture bounds");
        }
        this.tintArgb = tintArgb;
        this.sampling = Objects.requireNonNull(sampling, "sampling");
    }

    /** Creates a white, full-texture binding for resources that are already drawable images. */
    public static FabricUiImageBinding full(class_2960 textureId,
                                            int textureWidth,
                                            int textureHeight) {
        // Region spans the whole texture; the constructor still rejects non-positive sizes.
        return new FabricUiImageBinding(textureId, textureWidth, textureHeight,
                0, 0, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    /** Creates a white, full-texture binding with nearest sampling. */
    public static FabricUiImageBinding pixelPerfect(class_2960 textureId,
                                                    int textureWidth,
                                                    int textureHeight) {
        return new FabricUiImageBinding(textureId, textureWidth, textureHeight,
                0, 0, textureWidth, textureHeight, 0xFFFFFFFF, Sampling.PIXEL_PERFECT);
    }

    /**
     * Zero counts as invalid; returning the value lets the check sit inline in each field
     * assignment.
     */
    private static int positive(String label, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(label + " must be positive");
        }
        return value;
    }

    /**
     * Unlike positive, zero is accepted.
     */
    private static int nonNegative(String label, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(label + " must be non-negative");
        }
        return value;
    }

    public class_2960 textureId() { return textureId; }
    public int textureWidth() { return textureWidth; }
    public int textureHeight() { return textureHeight; }
    public int sourceX() { return sourceX; }
    public int sourceY() { return sourceY; }
    public int sourceWidth() { return sourceWidth; }
    public int sourceHeight() { return sourceHeight; }
    public int tintArgb() { return tintArgb; }
    public Sampling sampling() { return sampling; }
}
