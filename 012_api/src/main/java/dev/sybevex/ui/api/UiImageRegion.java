/*
 * Immutable value that pairs a UV rectangle with a fit mode and a mask. It compares by value, so
 * two regions built from equal parts are equal and hash alike. The shared FULL instance (the whole
 * UV rectangle, stretched, with no mask) is what UiNode.Builder.image(id) falls back on when no
 * region has been given.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

/** Describes how an immutable source image is sampled within a component. */
public final class UiImageRegion {
    private static final UiImageRegion FULL = new UiImageRegion(
            UiUvRect.FULL,
            UiImageFit.STRETCH,
            UiImageMask.NONE
    );

    private final UiUvRect uvRect;
    private final UiImageFit fit;
    private final UiImageMask mask;

    public UiImageRegion(UiUvRect uvRect, UiImageFit fit, UiImageMask mask) {
        this.uvRect = Objects.requireNonNull(uvRect, "uvRect");
        this.fit = Objects.requireNonNull(fit, "fit");
        this.mask = Objects.requireNonNull(mask, "mask");
    }

    public static UiImageRegion full() {
        return FULL;
    }

    public UiUvRect uvRect() {
        return uvRect;
    }

    public UiImageFit fit() {
        return fit;
    }

    public UiImageMask mask() {
        return mask;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UiImageRegion)) {
            return false;
        }
        UiImageRegion that = (UiImageRegion) other;
        // The enum fields compare by identity, while uvRect relies on UiUvRect's own equals.
        return uvRect.equals(that.uvRect) && fit == that.fit && mask == that.mask;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uvRect, fit, mask);
    }
}
