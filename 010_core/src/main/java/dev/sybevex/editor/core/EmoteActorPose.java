/*
 * Bundles the actor transform, per-bone pose, pivot offsets and rig profile for one moment of an
 * emote. The shorter constructors fill in a zero actor pivot, no bone offsets and the simple rig
 * profile. The compact constructor rejects nulls and copies the offset map, so later changes to
 * the caller's map have no effect. blended produces a weighted copy that scales only the
 * transforms.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** One simultaneous pose for the emote actor and its authored model parts. */
public record EmoteActorPose(Transform actorTransform, Pose bonePose, Vector3 actorPivotOffsetBlocks,
    Map<Identifier, Vector3> bonePivotOffsetsBlocks, EmoteRigProfile rigProfile) {
    public EmoteActorPose(Transform actorTransform, Pose bonePose) {
        this(actorTransform, bonePose, Vector3.ZERO, Map.of(), EmoteRigProfile.SIMPLE);
    }

    /** Uses the simple rig profile. */
    public EmoteActorPose(Transform actorTransform, Pose bonePose, Vector3 actorPivotOffsetBlocks,
        Map<Identifier, Vector3> bonePivotOffsetsBlocks) {
        this(actorTransform, bonePose, actorPivotOffsetBlocks, bonePivotOffsetsBlocks, EmoteRigProfile.SIMPLE);
    }

    public EmoteActorPose {
        actorTransform = Objects.requireNonNull(actorTransform, "actorTransform");
        bonePose = Objects.requireNonNull(bonePose, "bonePose");
        actorPivotOffsetBlocks = Objects.requireNonNull(actorPivotOffsetBlocks, "actorPivotOffsetBlocks");
        // Map.copyOf also rejects null keys or values and yields an unmodifiable map.
        bonePivotOffsetsBlocks = Map.copyOf(Objects.requireNonNull(bonePivotOffsetsBlocks,
            "bonePivotOffsetsBlocks"));
        rigProfile = Objects.requireNonNull(rigProfile, "rigProfile");
    }

    public Vector3 bonePivotOffsetBlocks(Identifier boneId) {
        // Bones without an entry get a zero offset, so callers need not check presence.
        return bonePivotOffsetsBlocks.getOrDefault(Objects.requireNonNull(boneId, "boneId"), Vector3.ZERO);
    }

    /** Interpolates the actor and bone transforms from identity by a weight from 0 through 1. */
    public EmoteActorPose blended(double weight) {
        if (!Double.isFinite(weight) || weight < 0D || weight > 1D) {
            throw new IllegalArgumentException("Emote blend weight must be from 0 through 1");
        }
        // Full weight returns this unchanged and skips interpolating every bone.
        if (weight == 1D) {
            return this;
        }
        final LinkedHashMap<Identifier, Transform> weightedBones = new LinkedHashMap<>();
        // LinkedHashMap keeps the pose's bone iteration order in the new Pose; pivot offsets and
        // the rig profile pass through unscaled.
        bonePose.transforms().forEach((boneId, transform) -> weightedBones.put(boneId,
            Transform.interpolate(Transform.identity(), transform, weight)));
        return new EmoteActorPose(
            Transform.interpolate(Transform.identity(), actorTransform, weight), new Pose(weightedBones),
            actorPivotOffsetBlocks, bonePivotOffsetsBlocks, rigProfile);
    }
}
