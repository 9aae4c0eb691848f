/*
 * Works out where an image is drawn and which texture coordinates it samples. `resolve` picks a
 * container (a centered square when the mask is `CIRCLE`, otherwise the given bounds) and takes
 * the source aspect from the binding's pixel size scaled by the region's uv extent. `CONTAIN` then
 * shrinks the destination to that aspect, and `COVER` instead crops the uv. Last, the region-local
 * uv is mapped into the binding's sub-rectangle of the whole texture. The result keeps both
 * outcomes in final fields for the renderer to read.
 */
package dev.sybevex.editor.minecraft.ui;

import dev.sybevex.ui.api.UiImageFit;
import dev.sybevex.ui.api.UiImageMask;
import dev.sybevex.ui.api.UiImageRegion;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiUvRect;

import java.util.Objects;

/** Pure placement math for images drawn by the Fabric UI. */
public final class FabricUiImagePlacement {
    private final UiRect destination;
    private final UiUvRect textureUv;

    private FabricUiImagePlacement(final UiRect destination, final UiUvRect textureUv) {
        this.destination = destination;
        this.textureUv = textureUv;
    }

    public static FabricUiImagePlacement resolve(
        final UiRect bounds,
        final FabricUiImageBinding binding,
        final UiImageRegion region) {
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(region, "region");
        final UiRect container = region.mask() == UiImageMask.CIRCLE
            ? centeredSquare(bounds)
            : bounds;
        final UiUvRect uv = region.uvRect();
        final double pixelWidth = binding.sourceWidth() * uv.width();
        final double pixelHeight = binding.sourceHeight() * uv.height();
        final double sourceAspect = pixelWidth / pixelHeight;
        // A zero-height container falls back to aspect 1.0 so the division cannot fail. The fit
        // branch below skips such containers anyway.
        final double targetAspect = container.height() == 0.0
            ? 1.0
            : container.width() / container.height();
        UiRect destination = container;
        UiUvRect cropped = uv;
        // Containers with zero or negative size, and fits other than `CONTAIN` or `COVER`, keep
        // the full container and the uncropped uv, so the image is stretched.
        if (container.width() > 0.0 && container.height() > 0.0) {
            if (region.fit() == UiImageFit.CONTAIN) {
                // For example, a 200x100 container (aspect 2) with a 100x100 source (aspect 1)
                // gives a 100-wide destination offset by 50 on x.
                destination = contain(container, sourceAspect, targetAspect);
            } else if (region.fit() == UiImageFit.COVER) {
                // For example, source aspect 2 in a square container leaves half the width
                // visible. A full uv of 0..1 becomes 0.25..0.75 in u.
                cropped = cover(uv, sourceAspect, targetAspect);
            }
        }
        return new FabricUiImagePlacement(destination, mapToBinding(cropped, binding));
    }

    public static UiRect centeredSquare(final UiRect bounds) {
        Objects.requireNonNull(bounds, "bounds");
        // The shorter side sets the size and the slack is split evenly: bounds of 200x100 at (0,0)
        // give a 100x100 square at (50,0).
        final double size = Math.min(bounds.width(), bounds.height());
        return new UiRect(
            bounds.x() + (bounds.width() - size) * 0.5,
            bounds.y() + (bounds.height() - size) * 0.5,
            size,
            size
        );
    }

    private static UiRect contain(
        final UiRect bounds,
        final double sourceAspect,
        final double targetAspect) {
        // A wider source fills the full width and is centered vertically. Otherwise it fills the
        // full height and is centered horizontally.
        if (sourceAspect > targetAspect) {
            final double height = bounds.width() / sourceAspect;
            return new UiRect(
                bounds.x(),
                bounds.y() + (bounds.height() - height) * 0.5,
                bounds.width(),
                height
            );
        }
        final double width = bounds.height() * sourceAspect;
        return new UiRect(
            bounds.x() + (bounds.width() - width) * 0.5,
            bounds.y(),
            width,
            bounds.height()
        );
    }

    private static UiUvRect cover(
        final UiUvRect uv,
        final double sourceAspect,
        final double targetAspect) {
        // Only the axis where the source is relatively longer is trimmed, equally on both ends.
        // Equal aspects return the uv unchanged.
        if (sourceAspect > targetAspect) {
            final double visible = targetAspect / sourceAspect;
            final double margin = uv.width() * (1.0 - visible) * 0.5;
            return new UiUvRect(uv.u0() + margin, uv.u1() - margin, uv.v0(), uv.v1());
        }
        if (sourceAspect < targetAspect) {
            final double visible = sourceAspect / targetAspect;
            final double margin = uv.height() * (1.0 - visible) * 0.5;
            return new UiUvRect(uv.u0(), uv.u1(), uv.v0() + margin, uv.v1() - margin);
        }
        return uv;
    }

    private static UiUvRect mapToBinding(
        final UiUvRect local,
        final FabricUiImageBinding binding) {
        // Converts the binding's pixel rectangle into normalized texture coordinates. For example,
        // sourceX 64, sourceWidth 32 and textureWidth 256 give u 0.25..0.375.
        final double bindingU0 =
            (double) binding.sourceX() / binding.textureWidth();
        final double bindingU1 =
            (double) (binding.sourceX() + binding.sourceWidth()) / binding.textureWidth();
        final double bindingV0 =
            (double) binding.sourceY() / binding.textureHeight();
        final double bindingV1 =
            (double) (binding.sourceY() + binding.sourceHeight()) / binding.textureHeight();
        // Each local coordinate is a fraction of the binding's span, so a local u of 0.5 in the
        // example above maps to 0.3125.
        return new UiUvRect(
            interpolate(bindingU0, bindingU1, local.u0()),
            interpolate(bindingU0, bindingU1, local.u1()),
            interpolate(bindingV0, bindingV1, local.v0()),
            interpolate(bindingV0, bindingV1, local.v1())
        );
    }

    private static double interpolate(
        final double start,
        final double end,
        final double progress) {
        // Progress 0 yields start and 1 yields end, and values outside 0..1 extrapolate linearly.
        return start + (end - start) * progress;
    }

    public UiRect destination() {
        return destination;
    }

    public UiUvRect textureUv() {
        return textureUv;
    }
}
