/*
 * Computes a 0..1 blend weight for a layer from its elapsed time. The weight ramps up over the
 * fade-in and, when asked, ramps down over the fade-out before the clip's end; the combined ramp
 * is then smoothed.
 */
package dev.sybevex.animation.engine;

/** Evaluates finite non-overflowing fade envelopes without relying on wall clocks. */
public final class BlendWeights {
    private BlendWeights() {}

    public static double envelope(long elapsedMillis, long durationMillis, long fadeInMillis, long fadeOutMillis, boolean fadeAtNaturalEnd) {
        if (elapsedMillis < 0L || durationMillis <= 0L || fadeInMillis < 0L || fadeOutMillis < 0L) {
            throw new IllegalArgumentException("Animation envelope times are invalid");
        }
        // Each fade is capped at half the duration, with a floor of 1. For a 1000 ms clip, an 800
        // ms fade-in becomes 500 ms.
        long maxFade = Math.max(1L, durationMillis / 2L);
        double inProgress = progress(elapsedMillis, Math.min(fadeInMillis, maxFade));
        double weight = inProgress;
        if (fadeAtNaturalEnd) {
            long remaining = Math.max(0L, durationMillis - elapsedMillis);
            weight = Math.min(weight, progress(remaining, Math.min(fadeOutMillis, maxFade)));
        }
        // Smoothstep, 3w² - 2w³, keeps the ends flat. A linear 0.25 becomes 0.15625, while 0.5
        // stays 0.5.
        return weight * weight * (3.0 - 2.0 * weight);
    }

    private static double progress(long distanceMillis, long fadeMillis) {
        return fadeMillis == 0L ? 1.0 : Math.max(0.0, Math.min(1.0, (double) distanceMillis / (double) fadeMillis));
    }
}
