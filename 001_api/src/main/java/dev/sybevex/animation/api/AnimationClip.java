/*
 * Holds an immutable animation clip: an id, a positive duration in milliseconds and at most one
 * BoneTrack per bone ID, kept in insertion order. Clips are made through Builder, which collects
 * tracks and rejects a second track for the same bone. build() hands the tracks to the
 * constructor, which checks the duration and that no track's last keyframe falls after the clip's
 * end.
 */
package dev.sybevex.animation.api;

import dev.sybevex.core.Identifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Immutable, transform-only animation. */
public final class AnimationClip {
    private final Identifier id;
    private final long durationMillis;
    private final Map<Identifier, BoneTrack> tracks;

    private AnimationClip(
            Identifier id,
            long durationMillis,
            Map<Identifier, BoneTrack> tracks) {
        this.id = Objects.requireNonNull(id, "id");
        if (durationMillis <= 0) {
            throw new IllegalArgumentException("Animation duration must be positive");
        }
        // Keyframes are timed in microseconds, so the duration is converted for the comparison;
        // multiplyExact turns an overflow, such as a duration near Long.MAX_VALUE, into an
        // IllegalArgumentException instead of a wrapped value.
        final long durationMicros;
        try {
            durationMicros = Math.multiplyExact(durationMillis, 1_000L);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Animation duration is too large", exception);
        }
        for (var track : tracks.values()) {
            // Only the last keyframe is checked because BoneTrack keeps times strictly increasing;
            // for example, a 500 ms clip allows a final keyframe at 500000 µs but not at 500001
            // µs.
            var finalKeyframe = track.keyframes().get(track.keyframes().size() - 1);
            if (finalKeyframe.atMicros() > durationMicros) {
                throw new IllegalArgumentException("Track " + track.boneId()
                        + " exceeds clip duration");
            }
        }
        this.durationMillis = durationMillis;
        // Copied so that later changes to the builder's map do not reach the built clip.
        this.tracks = Collections.unmodifiableMap(new LinkedHashMap<>(tracks));
    }

    public static Builder builder(Identifier id, long durationMillis) {
        return new Builder(id, durationMillis);
    }

    public Identifier id() { return id; }
    public long durationMillis() { return durationMillis; }
    public Map<Identifier, BoneTrack> tracks() { return tracks; }

    public static final class Builder {
        private final Identifier id;
        private final long durationMillis;
        private final Map<Identifier, BoneTrack> tracks = new LinkedHashMap<>();

        private Builder(Identifier id, long durationMillis) {
            this.id = Objects.requireNonNull(id, "id");
            this.durationMillis = durationMillis;
        }

        public Builder track(BoneTrack track) {
            Objects.requireNonNull(track, "track");
            // put returns any track already stored for the same bone, which is how a duplicate is
            // detected.
            if (tracks.put(track.boneId(), track) != null) {
                throw new IllegalArgumentException("Duplicate bone track: " + track.boneId());
            }
            return this;
        }

        public AnimationClip build() {
            return new AnimationClip(id, durationMillis, tracks);
        }
    }
}
