/*
 * Holds one immutable snapshot of named anchor transforms, kept in two forms: TRS transforms and
 * affine transforms under the same set of ids. Each constructor copies its input maps in iteration
 * order and rejects null ids or values. It then checks that both id sets match and wraps the
 * copies as unmodifiable maps. The one-map constructor derives the affine map from the TRS map. Id
 * lookups throw when the id is not in the pose.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class SybevexPlayerPose {
    private final Map<Identifier, Transform> anchors;
    private final Map<Identifier, AffineTransform> affineAnchors;

    /**
     * Derives one affine anchor per TRS anchor under the same key, so the id-set check in the
     * two-map constructor always passes on this path.
     */
    SybevexPlayerPose(Map<Identifier, Transform> anchors) {
        this(anchors, toAffineAnchors(anchors));
    }

    SybevexPlayerPose(Map<Identifier, Transform> anchors, Map<Identifier, AffineTransform> affineAnchors) {
        Objects.requireNonNull(anchors, "anchors");
        Objects.requireNonNull(affineAnchors, "affineAnchors");
        // Copying detaches the pose from later changes to the caller's maps while keeping their
        // iteration order.
        Map<Identifier, Transform> anchorsCopy = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Transform> anchor : anchors.entrySet()) {
            anchorsCopy.put(
                Objects.requireNonNull(anchor.getKey(), "anchor id"),
                Objects.requireNonNull(anchor.getValue(), "anchor transform")
            );
        }
        Map<Identifier, AffineTransform> affineCopy = new LinkedHashMap<>();
        for (Map.Entry<Identifier, AffineTransform> anchor : affineAnchors.entrySet()) {
            affineCopy.put(
                Objects.requireNonNull(anchor.getKey(), "affine anchor id"),
                Objects.requireNonNull(anchor.getValue(), "affine anchor transform")
            );
        }
        // Set equality ignores order, so {ROOT, HEAD} against {HEAD, ROOT} passes, while {ROOT,
        // HEAD} against {ROOT} throws.
        if (!anchorsCopy.keySet().equals(affineCopy.keySet())) {
            throw new IllegalArgumentException("TRS and affine player anchors must have identical ids");
        }
        // Only these read-only wrappers are ever handed out, so the copied maps stay unchanged
        // after construction.
        this.anchors = Collections.unmodifiableMap(anchorsCopy);
        this.affineAnchors = Collections.unmodifiableMap(affineCopy);
    }

    public Map<Identifier, Transform> anchors() {
        return anchors;
    }

    /**
     * Unlike anchors().get, which yields null for an absent id, this throws
     * IllegalArgumentException naming the id.
     */
    public Transform anchor(Identifier anchorId) {
        Transform transform = anchors.get(Objects.requireNonNull(anchorId, "anchorId"));
        if (transform == null) {
            throw new IllegalArgumentException("Pose does not contain Sybevex anchor " + anchorId);
        }
        return transform;
    }

    public Map<Identifier, AffineTransform> affineAnchors() {
        return affineAnchors;
    }

    public AffineTransform affineAnchor(Identifier anchorId) {
        AffineTransform transform = affineAnchors.get(Objects.requireNonNull(anchorId, "anchorId"));
        if (transform == null) {
            throw new IllegalArgumentException("Pose does not contain Sybevex affine anchor " + anchorId);
        }
        return transform;
    }

    /**
     * Runs before the two-map constructor is entered, so it repeats the null checks itself and
     * converts each value with AffineTransform.from, keeping ids and order.
     */
    private static Map<Identifier, AffineTransform> toAffineAnchors(Map<Identifier, Transform> anchors) {
        Objects.requireNonNull(anchors, "anchors");
        Map<Identifier, AffineTransform> affine = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Transform> anchor : anchors.entrySet()) {
            affine.put(
                Objects.requireNonNull(anchor.getKey(), "anchor id"),
                AffineTransform.from(Objects.requireNonNull(anchor.getValue(), "anchor transform"))
            );
        }
        return affine;
    }
}
