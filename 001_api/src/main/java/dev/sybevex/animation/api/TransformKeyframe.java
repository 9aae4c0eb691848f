/*
 * One keyframe: a time stored in microseconds, a transform, and how to interpolate at it. The
 * millisecond constructor and factories convert through millisToMicros, while the Micros factories
 * pass the value as given. Both paths end in the private constructor, which rejects negative times
 * and null values.
 */
package dev.sybevex.animation.api;

import dev.sybevex.core.Transform;

import java.util.Objects;

/** Transform keyframe, timed internally in microseconds. */
public final class TransformKeyframe {
    private static final long MICROS_PER_MILLI = 1_000L;

    private final long atMicros;
    private final Transform transform;
    private final Interpolation interpolation;

    public TransformKeyframe(long atMillis, Transform transform, Interpolation interpolation) {
        this(millisToMicros(atMillis), transform, interpolation, true);
    }

    private TransformKeyframe(
            long atMicros,
            Transform transform,
            Interpolation interpolation,
            boolean microsecondPrecision) {
        if (atMicros < 0) {
            throw new IllegalArgumentException("Keyframe time must be non-negative");
        }
        this.atMicros = atMicros;
        this.transform = Objects.requireNonNull(transform, "transform");
        this.interpolation = Objects.requireNonNull(interpolation, "interpolation");
    }

    public static TransformKeyframe linear(long atMillis, Transform transform) {
        return new TransformKeyframe(atMillis, transform, Interpolation.LINEAR);
    }

    public static TransformKeyframe step(long atMillis, Transform transform) {
        return new TransformKeyframe(atMillis, transform, Interpolation.STEP);
    }

    /** Creates a keyframe at microsecond precision. */
    public static TransformKeyframe linearMicros(long atMicros, Transform transform) {
        return new TransformKeyframe(atMicros, transform, Interpolation.LINEAR, true);
    }

    /** Creates a keyframe at microsecond precision. */
    public static TransformKeyframe stepMicros(long atMicros, Transform transform) {
        return new TransformKeyframe(atMicros, transform, Interpolation.STEP, true);
    }

    /**
     * Integer division truncates, so a keyframe at 1500 µs reads as 1 ms.
     */
    public long atMillis() { return atMicros / MICROS_PER_MILLI; }
    public long atMicros() { return atMicros; }
    public Transform transform() { return transform; }
    public Interpolation interpolation() { return interpolation; }

    private static long millisToMicros(long atMillis) {
        // Checked before multiplying so that a negative time fails with the non-negative message
        // rather than reaching the conversion.
        if (atMillis < 0) {
            throw new IllegalArgumentException("Keyframe time must be non-negative");
        }
        try {
            // For example, 250 ms becomes 250000 µs; values above Long.MAX_VALUE / 1000 overflow
            // and are rejected instead of wrapping.
            return Math.multiplyExact(atMillis, MICROS_PER_MILLI);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Keyframe time is too large", exception);
        }
    }
}
