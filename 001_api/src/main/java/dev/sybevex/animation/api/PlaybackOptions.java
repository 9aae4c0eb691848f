/*
 * Bundles the settings for one playback: an unchecked integer priority, a weight from 0 to 1, a
 * BlendMode, a LoopSpec, and fade-in and fade-out times in milliseconds that may not be negative.
 * The four-argument constructor and the once and looping factories use DEFAULT_FADE_MILLIS for
 * both fades; the factories also fix the weight at 1 and the mode at OVERRIDE. All validation runs
 * in the six-argument constructor.
 */
package dev.sybevex.animation.api;

import java.util.Objects;

/** Per-playback priority, weight, blending, looping and fade settings. */
public final class PlaybackOptions {
    public static final long DEFAULT_FADE_MILLIS = 100L;

    private final int priority;
    private final double weight;
    private final BlendMode blendMode;
    private final LoopSpec loop;
    private final long fadeInMillis;
    private final long fadeOutMillis;

    public PlaybackOptions(
            int priority,
            double weight,
            BlendMode blendMode,
            LoopSpec loop) {
        this(priority, weight, blendMode, loop,
                DEFAULT_FADE_MILLIS, DEFAULT_FADE_MILLIS);
    }

    public PlaybackOptions(
            int priority,
            double weight,
            BlendMode blendMode,
            LoopSpec loop,
            long fadeInMillis,
            long fadeOutMillis) {
        // NaN fails every comparison, so it needs its own test; 0 and 1 themselves are accepted.
        if (Double.isNaN(weight) || Double.isInfinite(weight) || weight < 0 || weight > 1) {
            throw new IllegalArgumentException("Weight must be between 0 and 1");
        }
        if (fadeInMillis < 0 || fadeOutMillis < 0) {
            throw new IllegalArgumentException("Animation fades must be non-negative");
        }
        this.priority = priority;
        this.weight = weight;
        this.blendMode = Objects.requireNonNull(blendMode, "blendMode");
        this.loop = Objects.requireNonNull(loop, "loop");
        this.fadeInMillis = fadeInMillis;
        this.fadeOutMillis = fadeOutMillis;
    }

    public static PlaybackOptions once(int priority) {
        return new PlaybackOptions(priority, 1, BlendMode.OVERRIDE, LoopSpec.once());
    }

    public static PlaybackOptions looping(int priority, long startMillis, long endMillis) {
        // LoopSpec.loop rejects a malformed interval here, but whether the interval fits a clip is
        // checked only by LoopSpec.validateFor.
        return new PlaybackOptions(priority, 1, BlendMode.OVERRIDE, LoopSpec.loop(startMillis, endMillis));
    }

    public int priority() { return priority; }
    public double weight() { return weight; }
    public BlendMode blendMode() { return blendMode; }
    public LoopSpec loop() { return loop; }
    public long fadeInMillis() { return fadeInMillis; }
    public long fadeOutMillis() { return fadeOutMillis; }
}
