/*
 * Supplies the player poses for the editor preview: a fixed neutral pose built once at class load,
 * and factories that turn sampled anchor maps into poses. Each factory copies the caller's maps
 * and checks that every id in REQUIRED_ANCHORS maps to a non-null value. It then hands the copies
 * to a SybevexPlayerPose constructor, which copies again and compares id sets. Ids beyond the
 * required ones are accepted.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SybevexPlayerPreview {
    /**
     * The nine ids every pose must contain; maps may carry more.
     */
    private static final List<Identifier> REQUIRED_ANCHORS = List.of(
        CosmeticAnchors.ROOT,
        CosmeticAnchors.WAIST,
        CosmeticAnchors.HEAD,
        CosmeticAnchors.BODY,
        CosmeticAnchors.BACK,
        CosmeticAnchors.LEFT_ARM,
        CosmeticAnchors.RIGHT_ARM,
        CosmeticAnchors.LEFT_LEG,
        CosmeticAnchors.RIGHT_LEG
    );

    /**
     * Must stay below REQUIRED_ANCHORS, because static fields initialize in textual order and
     * pose() reads that list through requireAnchors; moving this line above it would iterate a
     * null list.
     */
    private static final SybevexPlayerPose NEUTRAL_POSE = pose(createNeutralAnchors());

    private SybevexPlayerPreview() {
    }

    public static SybevexPlayerPose neutralPose() {
        return NEUTRAL_POSE;
    }

    /** Anchors of the neutral player pose, in block units. */
    public static Map<Identifier, Transform> anchors() {
        return NEUTRAL_POSE.anchors();
    }

    /** Affine anchors of the neutral player pose, in block units. */
    public static Map<Identifier, AffineTransform> affineAnchors() {
        return NEUTRAL_POSE.affineAnchors();
    }

    /** Builds a validated pose snapshot from caller-provided anchor transforms. */
    public static SybevexPlayerPose pose(Map<Identifier, Transform> sampledAnchors) {
        Objects.requireNonNull(sampledAnchors, "sampledAnchors");
        // The copy is what gets validated and passed on, so the pose is built from exactly the
        // entries that passed the check.
        Map<Identifier, Transform> anchors = new LinkedHashMap<>(sampledAnchors);
        requireAnchors(anchors, "Player pose");
        return new SybevexPlayerPose(anchors);
    }

    /** Builds a validated pose containing both TRS anchors and affine anchors with the same ids. */
    public static SybevexPlayerPose poseAffine(
        Map<Identifier, Transform> sampledAnchors,
        Map<Identifier, AffineTransform> sampledAffineAnchors
    ) {
        Objects.requireNonNull(sampledAnchors, "sampledAnchors");
        Objects.requireNonNull(sampledAffineAnchors, "sampledAffineAnchors");
        Map<Identifier, Transform> anchors = new LinkedHashMap<>(sampledAnchors);
        Map<Identifier, AffineTransform> affineAnchors = new LinkedHashMap<>(sampledAffineAnchors);
        requireAnchors(anchors, "Player pose");
        // Both maps need the required ids, and any extra ids must also appear in both, or the pose
        // constructor rejects the pair.
        requireAnchors(affineAnchors, "Affine player pose");
        return new SybevexPlayerPose(anchors, affineAnchors);
    }

    private static void requireAnchors(Map<Identifier, ?> anchors, String label) {
        for (Identifier required : REQUIRED_ANCHORS) {
            // The null check catches ids stored with a null value, which containsKey alone
            // accepts; such entries fail here with the missing-anchor message instead of in the
            // pose constructor's null checks.
            if (!anchors.containsKey(required) || anchors.get(required) == null) {
                throw new IllegalArgumentException(label + " is missing required Sybevex anchor " + required);
            }
        }
    }

    private static Map<Identifier, Transform> createNeutralAnchors() {
        Map<Identifier, Transform> anchors = new LinkedHashMap<>();
        // Left-side anchors take positive x and right-side anchors the mirrored negative x, e.g.
        // LEFT_ARM at (0.3125, 1.375, 0) and RIGHT_ARM at (-0.3125, 1.375, 0). HEAD and BODY share
        // the point at 1.5, and BACK sits at arm height offset 0.125 along z.
        anchors.put(CosmeticAnchors.ROOT, Transform.identity());
        anchors.put(CosmeticAnchors.WAIST, translated(0.0, 0.75, 0.0));
        anchors.put(CosmeticAnchors.HEAD, translated(0.0, 1.50, 0.0));
        anchors.put(CosmeticAnchors.BODY, translated(0.0, 1.50, 0.0));
        anchors.put(CosmeticAnchors.BACK, translated(0.0, 1.375, 0.125));
        anchors.put(CosmeticAnchors.LEFT_ARM, translated(0.3125, 1.375, 0.0));
        anchors.put(CosmeticAnchors.RIGHT_ARM, translated(-0.3125, 1.375, 0.0));
        anchors.put(CosmeticAnchors.LEFT_LEG, translated(0.11875, 0.75, 0.0));
        anchors.put(CosmeticAnchors.RIGHT_LEG, translated(-0.11875, 0.75, 0.0));
        return anchors;
    }

    private static Transform translated(double x, double y, double z) {
        // Pure translation with identity rotation and unit scale, so each neutral anchor only
        // moves the origin.
        return new Transform(new Vector3(x, y, z), Quaternion.IDENTITY, Vector3.ONE);
    }
}
