/*
 * Keeps one scroll axis's current offset and a target offset, both held between 0 and a maximum
 * that configure derives from content and viewport size. Immediate calls (scrollBy, jumpTo,
 * non-smooth scrollTo) move both values together. Smooth calls move only the target, and advance
 * eases the offset toward it over time.
 */
package dev.sybevex.ui.engine;

/** Retained scroll physics state. Smooth scrolling is clamped to valid bounds at every animation step. */
public final class ScrollController {
    private double offset;
    private double targetOffset;
    private double maximumOffset;

    public void configure(double contentExtent, double viewportExtent) {
        if (!finiteNonNegative(contentExtent) || !finiteNonNegative(viewportExtent)) {
            throw new IllegalArgumentException("Scroll extents must be finite and non-negative");
        }
        // For content 500 and viewport 200 the maximum is 300, and content smaller than the
        // viewport gives 0. Re-clamping both offsets keeps them valid after the content shrinks.
        this.maximumOffset = Math.max(0.0D, contentExtent - viewportExtent);
        this.offset = clamp(offset);
        this.targetOffset = clamp(targetOffset);
    }

    private static boolean finiteNonNegative(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0.0D;
    }

    public boolean scrollBy(double delta) {
        if (Double.isNaN(delta) || Double.isInfinite(delta)) {
            throw new IllegalArgumentException("Scroll delta must be finite");
        }
        double previous = offset;
        offset = clamp(offset + delta);
        targetOffset = offset;
        // True only when the clamped result differs, so a scroll pushing past either end reports
        // no change.
        return Double.compare(previous, offset) != 0;
    }

    public void requestSmoothScroll(double delta) {
        if (Double.isNaN(delta) || Double.isInfinite(delta)) {
            throw new IllegalArgumentException("Scroll delta must be finite");
        }
        targetOffset = clamp(targetOffset + delta);
    }

    public boolean scrollTo(double requestedOffset, boolean smooth) {
        if (Double.isNaN(requestedOffset) || Double.isInfinite(requestedOffset)) {
            throw new IllegalArgumentException("Scroll offset must be finite");
        }
        double clamped = clamp(requestedOffset);
        // In smooth mode the change is judged against the old target, since the offset itself has
        // not moved yet.
        double previous = smooth ? targetOffset : offset;
        if (smooth) {
            targetOffset = clamped;
        } else {
            offset = clamped;
            targetOffset = clamped;
        }
        return Double.compare(previous, clamped) != 0;
    }

    public boolean advance(long elapsedMillis) {
        if (elapsedMillis < 0L) {
            throw new IllegalArgumentException("Elapsed time must be non-negative");
        }
        // Within 0.01 the offset snaps to the target, and false reports that no more animation is
        // needed.
        if (Math.abs(targetOffset - offset) < 0.01D) {
            offset = targetOffset;
            return false;
        }
        // Eases exponentially: 180 ms of elapsed time covers 99.9% of the gap and 16 ms about 46%.
        // Elapsed time is capped at 1000 ms, and 0 ms moves nothing yet still returns true.
        double alpha = 1.0D - Math.pow(0.001D, Math.min(elapsedMillis, 1000L) / 180.0D);
        offset += (targetOffset - offset) * alpha;
        offset = clamp(offset);
        return true;
    }

    public void jumpTo(double requestedOffset) {
        scrollTo(requestedOffset, false);
    }

    private double clamp(double value) {
        return Math.max(0.0D, Math.min(maximumOffset, value));
    }

    public double offset() {
        return offset;
    }

    public double maximumOffset() {
        return maximumOffset;
    }
}
