/*
 * Parses a binding's transform policy and combines a current and a baseline anchor transform. The
 * translation comes from one of them, chosen by followPosition, and the linear part from the
 * other, chosen by followRotation. apply reads both only through transformPoint, so with both
 * flags false it rebuilds the baseline, and with both true the current anchor.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Vector3;

import java.util.Map;
import java.util.Set;

/**
 * How an exported accessory root follows its ROOT or HITBOX anchor. A node binding's
 * {@code transformPolicy} is an object {@code {"position": P, "rotation": R}}, each value either
 * {@code "follow"} (take the current anchor) or {@code "baseline"} (keep the anchor as first
 * seen). Rotation here is the whole linear part of the anchor, scale included.
 */
public record AnchorTransformPolicy(boolean followPosition, boolean followRotation) {
    private static final Set<String> MODES = Set.of("follow", "baseline");

    static AnchorTransformPolicy parse(Object json) throws EditorImportException {
        Map<String, Object> object = ClosedJson.object(json, "Anchor transform policy");
        ClosedJson.requireFields(object, "Anchor transform policy", "position", "rotation");
        String position = ClosedJson.string(object, "position", "Anchor transform policy");
        String rotation = ClosedJson.string(object, "rotation", "Anchor transform policy");
        // Both values must be exactly "follow" or "baseline"; any other string is rejected before
        // the record is built.
        if (!MODES.contains(position) || !MODES.contains(rotation)) {
            throw new EditorImportException("Anchor transform policy modes must be follow or baseline");
        }
        return new AnchorTransformPolicy("follow".equals(position), "follow".equals(rotation));
    }

    /** Builds the root anchor from the current anchor and the baseline the policy state kept. */
    public AffineTransform apply(AffineTransform current, AffineTransform baseline) {
        AffineTransform position = followPosition ? current : baseline;
        AffineTransform rotation = followRotation ? current : baseline;
        // origin is where the position source maps the zero point, which is its translation.
        Vector3 origin = position.transformPoint(Vector3.ZERO);
        // base is the rotation source's own translation. It is subtracted from each mapped unit
        // vector so that only the linear part remains.
        Vector3 base = rotation.transformPoint(Vector3.ZERO);
        return AffineTransform.fromBasis(
                origin,
                axis(rotation, base, new Vector3(1.0, 0.0, 0.0)),
                axis(rotation, base, new Vector3(0.0, 1.0, 0.0)),
                axis(rotation, base, new Vector3(0.0, 0.0, 1.0)));
    }

    private static Vector3 axis(AffineTransform transform, Vector3 origin, Vector3 unit) {
        // Example: a rotation source that is only a translation by (5, 0, 0) maps (1, 0, 0) to (6,
        // 0, 0); subtracting base leaves (1, 0, 0), so that translation never leaks into the axes.
        return transform.transformPoint(unit).add(origin.multiply(-1.0));
    }
}
