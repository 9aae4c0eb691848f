/*
 * Contract for starting a clip with PlaybackOptions, pausing, resuming and stopping it by handle,
 * and sampling a Pose at a caller-supplied time in milliseconds.
 */
package dev.sybevex.animation.api;

/** Plays, controls and samples animations. */
public interface AnimationRuntime {
    AnimationHandle play(AnimationClip clip, PlaybackOptions options, long nowMillis);
    boolean pause(AnimationHandle handle, long nowMillis);
    boolean resume(AnimationHandle handle, long nowMillis);
    boolean stop(AnimationHandle handle);
    Pose sample(long nowMillis, Pose target);
    void clear();
}
