/*
 * Produces a left-right mirrored copy of a player pose. Each anchor takes the transform of its
 * opposite-side partner: arms swap, legs swap, and every other anchor maps to itself. That
 * transform is re-expressed relative to the root anchor, reflected across the X axis in the root's
 * frame, and recombined with the root. Anchor order follows the source pose's map.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Builds the left-right mirrored player pose used by the editor's planning preview. */
final class CosmeticPreviewTransformations {
    private static final double MINIMUM_SCALE = 1.0E-12;

    private CosmeticPreviewTransformations() {}

    static SybevexPlayerPose mirroredPlanningPose(SybevexPlayerPose source) {
        Objects.requireNonNull(source, "source");
        Transform root = source.anchor(CosmeticAnchors.ROOT);
        Map<Identifier, Transform> mirrored = new LinkedHashMap<>();
        for (Identifier anchor : source.anchors().keySet()) {
            Transform target = source.anchor(mirrorTarget(anchor));
            Transform rootRelative = relative(root, target);
            // Reflecting the root-relative transform makes the mirror plane the root's own YZ
            // plane, not the world's.
            mirrored.put(anchor, Transform.combine(root, reflectAcrossX(rootRelative)));
        }
        return SybevexPlayerPreview.pose(mirrored);
    }

    private static Identifier mirrorTarget(Identifier source) {
        if (CosmeticAnchors.LEFT_ARM.equals(source)) {
            return CosmeticAnchors.RIGHT_ARM;
        }
        if (CosmeticAnchors.RIGHT_ARM.equals(source)) {
            return CosmeticAnchors.LEFT_ARM;
        }
        if (CosmeticAnchors.LEFT_LEG.equals(source)) {
            return CosmeticAnchors.RIGHT_LEG;
        }
        if (CosmeticAnchors.RIGHT_LEG.equals(source)) {
            return CosmeticAnchors.LEFT_LEG;
        }
        return source;
    }

    /**
     * Negating the x translation together with the y and z quaternion components mirrors a
     * transform through the plane x = 0. Scale is left unchanged.
     */
    private static Transform reflectAcrossX(Transform transform) {
        Vector3 translation = transform.translation();
        Quaternion rotation = transform.rotation();
        return new Transform(
                new Vector3(-translation.x(), translation.y(), translation.z()),
                new Quaternion(rotation.x(), -rotation.y(), -rotation.z(), rotation.w()),
                transform.scale());
    }

    private static Transform relative(Transform parent, Transform child) {
        Quaternion parentRotation = parent.rotation();
        // The conjugate is the inverse only for a unit quaternion, so the parent rotation is
        // assumed to be normalized.
        Quaternion inverseRotation = new Quaternion(
                -parentRotation.x(), -parentRotation.y(), -parentRotation.z(), parentRotation.w());
        // Example: a parent at (1,0,0) with no rotation and scale 2, and a child at (3,0,0), give
        // a difference of (2,0,0) and a relative translation of (1,0,0).
        Vector3 difference = child.translation().add(parent.translation().multiply(-1.0D));
        Vector3 unrotated = inverseRotation.rotate(difference);
        Vector3 parentScale = parent.scale();
        return new Transform(
                new Vector3(
                        divide(unrotated.x(), parentScale.x()),
                        divide(unrotated.y(), parentScale.y()),
                        divide(unrotated.z(), parentScale.z())),
                inverseRotation.multiply(child.rotation()),
                new Vector3(
                        divide(child.scale().x(), parentScale.x()),
                        divide(child.scale().y(), parentScale.y()),
                        divide(child.scale().z(), parentScale.z())));
    }

    private static double divide(double value, double divisor) {
        // A non-finite divisor, or one smaller in magnitude than MINIMUM_SCALE, throws instead of
        // putting infinities or NaN into the mirrored pose.
        if (!Double.isFinite(divisor) || Math.abs(divisor) < MINIMUM_SCALE) {
            throw new IllegalArgumentException("Cannot mirror a pose beneath a zero-scale player root");
        }
        return value / divisor;
    }
}
