/*
 * Computes how far a posed actor's chest point moves between two poses, for the editor viewport.
 * chestPosition builds an affine chain, maps a fixed reference point through it and returns the
 * result. The chain starts with the actor transform, then adds an optional root bone, then either
 * the precise rig's lower and upper torso bones or the body bone. Each transform is first made
 * pivot-relative by pivoted. boundedChestDisplacement subtracts two such positions, scales the
 * difference by intensity and clamps each axis.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.util.Objects;

/** Editor-viewport calculation for emote chest motion. */
public final class EmoteVisualMotion {

  /**
   * Per-axis ceiling applied after intensity scaling, so no intensity can push any component past
   * plus or minus 0.25.
   */
  public static final double MAXIMUM_CHEST_DISPLACEMENT_PER_TICK = 0.25D;
  /**
   * Point in the frame of the last transform appended to the chain, written in sixteenths;
   * chestPosition maps it through the whole chain.
   */
  private static final Vector3 CHEST_REFERENCE = new Vector3(0D, -3D / 16D, -2D / 16D);

  private EmoteVisualMotion() {}

  /** Computes the clamped chest displacement between two poses. */
  public static Vector3 boundedChestDisplacement(EmoteActorPose previous, EmoteActorPose current) {
    return boundedChestDisplacement(previous, current, 1D);
  }

  /** Applies the given intensity while retaining the same displacement ceiling. */
  public static Vector3 boundedChestDisplacement(
      EmoteActorPose previous, EmoteActorPose current, double intensity) {
    // Rejects NaN, infinities and negatives before any pose is read, so a bad intensity throws
    // even when a pose is null.
    if (!Double.isFinite(intensity) || intensity < 0D) {
      throw new IllegalArgumentException("Chest-motion intensity must be finite and non-negative");
    }
    // Current minus previous, then scaled; for example a chest y of 1.0 then 1.6 with intensity
    // 0.5 gives 0.3, which clamp cuts to 0.25.
    final Vector3 displacement =
        chestPosition(current).add(chestPosition(previous).multiply(-1D)).multiply(intensity);
    return new Vector3(
        clamp(displacement.x()), clamp(displacement.y()), clamp(displacement.z()));
  }

  static Vector3 chestPosition(EmoteActorPose pose) {
    final EmoteActorPose checked = Objects.requireNonNull(pose, "pose");
    AffineTransform hierarchy =
        AffineTransform.from(pivoted(checked.actorTransform(), checked.actorPivotOffsetBlocks()));
    // The root bone is optional; when present it is combined after the actor transform, so it acts
    // within the actor's frame.
    if (checked.bonePose().contains(CosmeticAnchors.ROOT)) {
      hierarchy =
          AffineTransform.combine(
              hierarchy,
              AffineTransform.from(
                  pivoted(
                      checked.bonePose().transform(CosmeticAnchors.ROOT),
                      checked.bonePivotOffsetBlocks(CosmeticAnchors.ROOT))));
    }
    // Precise rigs chain two torso bones, lower then upper, so the upper bone is applied within
    // the lower's frame; every other profile uses the single body bone.
    if (checked.rigProfile() == EmoteRigProfile.PRECISE) {
      hierarchy = appendBone(hierarchy, checked, EmoteRigProfile.PRECISE.bone("torso_lower"));
      hierarchy = appendBone(hierarchy, checked, EmoteRigProfile.PRECISE.bone("torso_upper"));
    } else {
      hierarchy = appendBone(hierarchy, checked, CosmeticAnchors.BODY);
    }
    return hierarchy.transformPoint(CHEST_REFERENCE);
  }

  private static AffineTransform appendBone(
      AffineTransform hierarchy, EmoteActorPose pose, Identifier bone) {
    // A bone absent from the pose adds nothing and leaves the chain as it was.
    if (!pose.bonePose().contains(bone)) {
      return hierarchy;
    }
    return AffineTransform.combine(
        hierarchy,
        AffineTransform.from(
            pivoted(pose.bonePose().transform(bone), pose.bonePivotOffsetBlocks(bone))));
  }

  private static Transform pivoted(Transform transform, Vector3 pivotOffset) {
    final Transform checkedTransform = Objects.requireNonNull(transform, "transform");
    final Vector3 checkedPivot = Objects.requireNonNull(pivotOffset, "pivotOffset");
    // Folds the pivot into the translation as T + pivot - R(S·pivot); with identity rotation,
    // scale 2, pivot (1,0,0) and zero translation this gives (-1,0,0), so scaling then translating
    // keeps the pivot at (1,0,0).
    final Vector3 transformedPivot =
        checkedTransform.rotation().rotate(checkedPivot.multiply(checkedTransform.scale()));
    return new Transform(
        checkedTransform.translation().add(checkedPivot).add(transformedPivot.multiply(-1D)),
        checkedTransform.rotation(),
        checkedTransform.scale());
  }

  private static double clamp(double value) {
    // 0.4 becomes 0.25 and -0.3 becomes -0.25, while values inside the range pass unchanged.
    return Math.max(
        -MAXIMUM_CHEST_DISPLACEMENT_PER_TICK,
        Math.min(value, MAXIMUM_CHEST_DISPLACEMENT_PER_TICK));
  }
}
