/*
 * Wraps a Transform used as a small placement offset and refuses any transform outside fixed
 * bounds: each translation axis within ±0.25, a total rotation of at most about 30 degrees, and
 * each scale axis within 0.75 to 1.25. All checks run in the private constructor, which every
 * factory reaches, so every instance holds a transform within these bounds.
 */
package dev.sybevex.cosmetic.api;

import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.Objects;

public final class CosmeticPlacement {
    public static final double MAXIMUM_ABSOLUTE_TRANSLATION = 0.25;
    public static final double MAXIMUM_ROTATION_RADIANS = Math.PI / 6.0;
    public static final double MINIMUM_SCALE = 0.75;
    public static final double MAXIMUM_SCALE = 1.25;
    private static final double IDENTITY_EPSILON = 1.0e-10;
    /**
     * Built through the checking constructor like any other instance. The bound constants above
     * are compile-time constants, so they are already set when this runs.
     */
    private static final CosmeticPlacement IDENTITY = new CosmeticPlacement(Transform.identity());

    private final Transform transform;

    private CosmeticPlacement(Transform transform) {
        this.transform = Objects.requireNonNull(transform, "transform");
        requireTranslation(transform.translation());
        requireRotation(transform);
        requireScale(transform.scale());
    }

    public static CosmeticPlacement identity() {
        return IDENTITY;
    }

    public static CosmeticPlacement of(Transform transform) {
        return new CosmeticPlacement(transform);
    }

    public static CosmeticPlacement ofDegrees(
            Vector3 translation,
            Vector3 rotationDegrees,
            Vector3 scale
    ) {
        Objects.requireNonNull(rotationDegrees, "rotationDegrees");
        // Each axis angle becomes its own quaternion, and the product is checked as one rotation,
        // so the axes add up. For example, 25° on x and 25° on y give w = cos²(12.5°) ≈ 0.953,
        // about 35°, and are rejected, while 20° and 20° give about 28° and pass.
        Quaternion x = Quaternion.fromAxisAngle(new Vector3(1.0D, 0.0D, 0.0D), Math.toRadians(rotationDegrees.x()));
        Quaternion y = Quaternion.fromAxisAngle(new Vector3(0.0D, 1.0D, 0.0D), Math.toRadians(rotationDegrees.y()));
        Quaternion z = Quaternion.fromAxisAngle(new Vector3(0.0D, 0.0D, 1.0D), Math.toRadians(rotationDegrees.z()));
        return of(new Transform(
                Objects.requireNonNull(translation, "translation"),
                z.multiply(y).multiply(x),
                Objects.requireNonNull(scale, "scale")
        ));
    }

    public Transform transform() {
        return transform;
    }

    public boolean isIdentity() {
        Vector3 translation = transform.translation();
        Vector3 scale = transform.scale();
        double rotationX = transform.rotation().x();
        double rotationY = transform.rotation().y();
        double rotationZ = transform.rotation().z();
        double rotationW = Math.abs(transform.rotation().w());
        // Allows rounding of up to 1e-10 per component. |w| is compared with 1 because w = -1 is
        // the same rotation as w = 1.
        return Math.abs(translation.x()) <= IDENTITY_EPSILON
                && Math.abs(translation.y()) <= IDENTITY_EPSILON
                && Math.abs(translation.z()) <= IDENTITY_EPSILON
                && Math.abs(scale.x() - 1.0D) <= IDENTITY_EPSILON
                && Math.abs(scale.y() - 1.0D) <= IDENTITY_EPSILON
                && Math.abs(scale.z() - 1.0D) <= IDENTITY_EPSILON
                && Math.abs(rotationX) <= IDENTITY_EPSILON
                && Math.abs(rotationY) <= IDENTITY_EPSILON
                && Math.abs(rotationZ) <= IDENTITY_EPSILON
                && Math.abs(rotationW - 1.0D) <= IDENTITY_EPSILON;
    }

    private static void requireTranslation(Vector3 translation) {
        // Each axis is bounded on its own, so (0.25, 0.25, 0.25), about 0.43 long, still passes.
        if (Math.abs(translation.x()) > MAXIMUM_ABSOLUTE_TRANSLATION
                || Math.abs(translation.y()) > MAXIMUM_ABSOLUTE_TRANSLATION
                || Math.abs(translation.z()) > MAXIMUM_ABSOLUTE_TRANSLATION) {
            throw new IllegalArgumentException("Cosmetic placement translation exceeds bounds");
        }
    }

    private static void requireRotation(Transform transform) {
        // Taking |w| treats q and -q as the same rotation, and the clamp keeps acos defined when
        // rounding pushes |w| just above 1. For example, |w| = cos(15°) ≈ 0.966 gives exactly 30
        // degrees.
        double cosineHalfAngle = Math.min(1.0D, Math.abs(transform.rotation().w()));
        double angle = 2.0D * Math.acos(cosineHalfAngle);
        // Thirty degrees plus a small tolerance for rounding.
        if (angle > 0.5235987756982988) {
            throw new IllegalArgumentException("Cosmetic placement rotation exceeds 30 degrees");
        }
    }

    private static void requireScale(Vector3 scale) {
        requireScaleAxis(scale.x(), "x");
        requireScaleAxis(scale.y(), "y");
        requireScaleAxis(scale.z(), "z");
    }

    private static void requireScaleAxis(double scale, String axis) {
        // Both ends are inclusive, so 0.75 and 1.25 are accepted.
        if (scale < MINIMUM_SCALE || scale > MAXIMUM_SCALE) {
            throw new IllegalArgumentException(
                    "Cosmetic placement " + axis + " scale must be between "
                            + MINIMUM_SCALE + " and " + MAXIMUM_SCALE
            );
        }
    }
}
