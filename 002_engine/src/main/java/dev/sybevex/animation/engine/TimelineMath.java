/*
 * Maps layer elapsed time to a clip-local time. Without looping it clamps at the clip duration.
 * With looping it plays once up to the loop start and then wraps inside the loop span.
 */
package dev.sybevex.animation.engine;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.LoopSpec;

import java.util.Objects;

/** Converts monotonic playback time to a clip-local time using explicit loop semantics. */
public final class TimelineMath {
    private TimelineMath() {}

    public static long timelineMillis(long elapsedMillis, AnimationClip clip, LoopSpec loop) {
        Objects.requireNonNull(clip, "clip");
        Objects.requireNonNull(loop, "loop");
        loop.validateFor(clip);
        long elapsed = Math.max(0L, elapsedMillis);
        if (!loop.enabled()) return Math.min(elapsed, clip.durationMillis());
        if (elapsed < loop.startMillis()) return elapsed;
        long span = loop.endMillis() - loop.startMillis();
        // With a loop from 200 to 1000 and an elapsed time of 1500, the span is 800, so the result
        // is 200 + 1300 % 800 = 700.
        return loop.startMillis() + ((elapsed - loop.startMillis()) % span);
    }
}
