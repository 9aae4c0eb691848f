/*
 * Turns a clip and a millisecond time into a pose that holds one transform per bone track. Each
 * track is evaluated independently from its keyframe list, which is scanned in order and assumed
 * to be sorted by microsecond time. Times outside the keyframe range hold the nearest end
 * keyframe.
 */
package dev.sybevex.animation.engine;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.BoneTrack;
import dev.sybevex.animation.api.Interpolation;
import dev.sybevex.animation.api.Pose;
import dev.sybevex.animation.api.TransformKeyframe;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Pure sampler over per-bone transform tracks. */
public final class ClipSampler {

    public Pose sample(AnimationClip clip, long timelineMillis) {
        Objects.requireNonNull(clip, "clip");
        // Clamping to [0, duration] keeps the later microsecond conversion in range unless the
        // duration itself is enormous, and multiplyExact throws in that case.
        long clampedMillis = Math.max(0L, Math.min(timelineMillis, clip.durationMillis()));
        long timelineMicros = Math.multiplyExact(clampedMillis, 1_000L);
        Map<Identifier, Transform> transforms = new LinkedHashMap<>();
        for (BoneTrack track : clip.tracks().values()) {
            transforms.put(track.boneId(), sampleTrack(track.keyframes(), timelineMicros));
        }
        return new Pose(transforms);
    }

    private static Transform sampleTrack(List<TransformKeyframe> keyframes, long time) {
        // Needs at least one keyframe. Any time at or before the first keyframe returns the first
        // keyframe's transform.
        TransformKeyframe first = keyframes.get(0);
        if (time <= first.atMicros()) {
            return first.transform();
        }
        // A linear scan finds the first keyframe at or after the time, so the cost grows with the
        // track length.
        for (int index = 1; index < keyframes.size(); index++) {
            TransformKeyframe right = keyframes.get(index);
            if (time <= right.atMicros()) {
                TransformKeyframe left = keyframes.get(index - 1);
                // STEP on the left keyframe holds its value until the right keyframe's time is
                // reached.
                if (left.interpolation() == Interpolation.STEP) {
                    return left.transform();
                }
                // With the left key at 0, the right key at 1000 and a time of 250, the fraction is
                // 0.25. The right key's time exceeds the left's here, because an equal time would
                // have matched the earlier iteration.
                double fraction = (double) (time - left.atMicros()) / (double) (right.atMicros() - left.atMicros());
                return Transform.interpolate(left.transform(), right.transform(), fraction);
            }
        }
        // A time past the last keyframe holds the last transform.
        return keyframes.get(keyframes.size() - 1).transform();
    }
}
