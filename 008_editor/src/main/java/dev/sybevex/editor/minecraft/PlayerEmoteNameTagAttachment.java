/*
 * Shifts a player's name tag attachment point by how far an active emote has moved the head. Two
 * head matrices are built in the same way, one from the neutral pose and one with the emote's root
 * and head transforms added. The eight corners of a head box are pushed through each matrix to get
 * a center X, top Y and center Z. The attachment moves by the difference between the animated and
 * neutral values. A result that is not finite or is too large, and any runtime exception on the
 * way, clears the attachment instead.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.EmoteRigProfile;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Moves the name tag attachment point to follow the head during an active emote. */
public final class PlayerEmoteNameTagAttachment {
    /**
     * Largest absolute value allowed on each axis of the corrected point; a point beyond it is
     * dropped rather than placed.
     */
    private static final double MAXIMUM_COORDINATE = 64.0D;

    private PlayerEmoteNameTagAttachment() {
    }

    /**
     * Shifts the attachment point by the animated head's offset from the neutral head; clears it when the
     * result is not finite or out of range.
     */
    public static void apply(PlayerRenderState state) {
        PlayerRenderState checked = Objects.requireNonNull(state, "state");
        class_243 original = checked.nameTagAttachment;
        if (!PlayerAnimationRenderRegistry.hasActiveEmote(checked) || original == null) {
            // Without an active emote the attachment stays unchanged.
            return;
        }

        // A null root, pivot or pose lookup fails in requireNonNull, and a non-finite corner
        // throws in bounds; both land in the catch below.
        try {
            class_243 corrected = corrected(checked, original);
            checked.nameTagAttachment = isBounded(corrected) ? corrected : null;
        } catch (RuntimeException ignored) {
            checked.nameTagAttachment = null;
        }
    }

    private static class_243 corrected(PlayerRenderState state, class_243 original) {
        HeadBounds neutral = bounds(headMatrix(state, false));
        HeadBounds animated = bounds(headMatrix(state, true));
        double x = animated.centerX() - neutral.centerX();
        double y = animated.topY() - neutral.topY();
        double z = animated.centerZ() - neutral.centerZ();
        // Offsets within 1e-6 on every axis count as no movement, so the original point is
        // returned as it was.
        if (Math.abs(x) <= 1.0E-6D && Math.abs(y) <= 1.0E-6D && Math.abs(z) <= 1.0E-6D) {
            return original;
        }
        // Example: neutral top Y 0.50 and animated top Y 0.70 with equal centers gives an offset
        // of (0, 0.20, 0), which is added to the original point.
        return original.method_1031(x, y, z);
    }

    /** Builds the head matrix from a fresh stack, optionally with the emote's root and head transforms. */
    private static Matrix4f headMatrix(PlayerRenderState state, boolean animated) {
        class_4587 stack = new class_4587();
        // These base steps are the same for both matrices, so they shape the offset only through
        // how the emote transforms are carried through them.
        stack.method_22905(state.scale, state.scale, state.scale);
        stack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - state.bodyRot));
        stack.method_22905(-1.0F, -1.0F, 1.0F);
        stack.method_22905(0.9375F, 0.9375F, 0.9375F);
        if (animated) {
            applyRoot(stack, state);
        }
        // Root layers go before this translation and head transforms after it, so the emote's root
        // moves the whole body while head bones act from the head's own origin.
        stack.method_46416(0.0F, -1.501F, 0.0F);
        if (animated) {
            applyHead(stack, state);
        }
        return new Matrix4f(stack.method_23760().method_23761());
    }

    private static void applyRoot(class_4587 stack, PlayerRenderState state) {
        List<Transform> layers = Objects.requireNonNull(
                PlayerAnimationRenderRegistry.findRootLayers(state), "active emote root layers");
        List<Vector3> pivots = Objects.requireNonNull(
                PlayerAnimationRenderRegistry.findRootPivotOffsets(state), "active emote root pivots");
        PlayerAnimationTransforms.applyRootLayers(stack, layers, pivots);
    }

    private static void applyHead(class_4587 stack, PlayerRenderState state) {
        Pose pose = Objects.requireNonNull(
                PlayerAnimationRenderRegistry.find(state), "active emote pose");
        // The PRECISE rig uses a single precomputed head delta in place of the bone chain below.
        if (PlayerAnimationRenderRegistry.findRigProfile(state) == EmoteRigProfile.PRECISE) {
            stack.method_34425(PrecisePlayerMesh.headModelDelta(pose));
            return;
        }
        Map<Identifier, Vector3> pivots = Objects.requireNonNullElse(
                PlayerAnimationRenderRegistry.findPartPivotOffsets(state), Map.of());
        // The torso bone, upper body first and otherwise body, is applied before the head so the
        // head follows the torso's motion.
        if (pose.contains(CosmeticAnchors.UPPER_BODY)) {
            applyBone(stack, pose, pivots, CosmeticAnchors.UPPER_BODY);
        } else if (pose.contains(CosmeticAnchors.BODY)) {
            applyBone(stack, pose, pivots, CosmeticAnchors.BODY);
        }
        applyBone(stack, pose, pivots, CosmeticAnchors.HEAD);
    }

    private static void applyBone(class_4587 stack, Pose pose,
            Map<Identifier, Vector3> pivots, Identifier bone) {
        // A pose without this bone adds an identity transform, which leaves only the pivot
        // handling.
        Transform transform = pose.contains(bone) ? pose.transform(bone) : Transform.identity();
        PlayerAnimationTransforms.applySemanticTransform(stack,
                PlayerAnimationTransforms.pivotedTransform(
                        transform, pivots.getOrDefault(bone, Vector3.ZERO)));
    }

    private static HeadBounds bounds(Matrix4f matrix) {
        float minimumX = Float.POSITIVE_INFINITY;
        float maximumX = Float.NEGATIVE_INFINITY;
        float maximumY = Float.NEGATIVE_INFINITY;
        float minimumZ = Float.POSITIVE_INFINITY;
        float maximumZ = Float.NEGATIVE_INFINITY;
        // The box spans -0.3125 to 0.3125 on X and Z and -0.5625 to 0.0625 on Y, so the loops
        // visit 2 x 2 x 2 = 8 corners.
        float[] horizontal = {-0.3125F, 0.3125F};
        float[] vertical = {-0.5625F, 0.0625F};
        for (float x : horizontal) {
            for (float y : vertical) {
                for (float z : horizontal) {
                    Vector3f point = matrix.transformPosition(x, y, z, new Vector3f());
                    if (!Float.isFinite(point.x())
                            || !Float.isFinite(point.y())
                            || !Float.isFinite(point.z())) {
                        throw new IllegalArgumentException("Animated head bound is not finite");
                    }
                    minimumX = Math.min(minimumX, point.x());
                    maximumX = Math.max(maximumX, point.x());
                    maximumY = Math.max(maximumY, point.y());
                    minimumZ = Math.min(minimumZ, point.z());
                    maximumZ = Math.max(maximumZ, point.z());
                }
            }
        }
        // X and Z are midpoints of their extremes, and Y keeps only the largest value as the
        // head's top.
        return new HeadBounds((minimumX + maximumX) * 0.5D, maximumY,
                (minimumZ + maximumZ) * 0.5D);
    }

    private static boolean isBounded(class_243 point) {
        return Double.isFinite(point.field_1352)
                && Double.isFinite(point.field_1351)
                && Double.isFinite(point.field_1350)
                && Math.abs(point.field_1352) <= MAXIMUM_COORDINATE
                && Math.abs(point.field_1351) <= MAXIMUM_COORDINATE
                && Math.abs(point.field_1350) <= MAXIMUM_COORDINATE;
    }

    private record HeadBounds(double centerX, double topY, double centerZ) {
    }
}
