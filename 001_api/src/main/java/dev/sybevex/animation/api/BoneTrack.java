/*
 * Holds the keyframes of a single bone in time order; AnimationClip reads the last of them as the
 * track's end time. Builder appends keyframes in call order without sorting, and build() rejects
 * an empty list or any time that is not strictly greater than the one before it.
 */
package dev.sybevex.animation.api;

import dev.sybevex.core.Identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Track for exactly one bone ID. */
public final class BoneTrack {
    private final Identifier boneId;
    private final List<TransformKeyframe> keyframes;

    private BoneTrack(Identifier boneId, List<TransformKeyframe> keyframes) {
        this.boneId = Objects.requireNonNull(boneId, "boneId");
        if (keyframes.isEmpty()) {
            throw new IllegalArgumentException("A bone track needs at least one keyframe");
        }
        // Starting at -1 lets a first keyframe at 0 µs pass, since keyframe times are never
        // negative; times 0, 500, 500 fail at the third keyframe.
        long previous = -1;
        for (var keyframe : keyframes) {
            if (keyframe.atMicros() <= previous) {
                throw new IllegalArgumentException("Keyframe times must be strictly increasing");
            }
            previous = keyframe.atMicros();
        }
        // Copied so that the builder's list can change later without affecting the track.
        this.keyframes = Collections.unmodifiableList(new ArrayList<>(keyframes));
    }

    public static Builder builder(Identifier boneId) {
        return new Builder(boneId);
    }

    public Identifier boneId() { return boneId; }
    public List<TransformKeyframe> keyframes() { return keyframes; }

    public static final class Builder {
        private final Identifier boneId;
        private final List<TransformKeyframe> keyframes = new ArrayList<>();

        private Builder(Identifier boneId) {
            this.boneId = Objects.requireNonNull(boneId, "boneId");
        }

        public Builder keyframe(TransformKeyframe keyframe) {
            keyframes.add(Objects.requireNonNull(keyframe, "keyframe"));
            return this;
        }

        public BoneTrack build() {
            return new BoneTrack(boneId, keyframes);
        }
    }
}
