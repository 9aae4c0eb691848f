/*
 * Produces a looping two-second pose that scales only the root anchor's height: an eased squash to
 * 0.45 by 600 ms, a hold until 1000 ms, an eased restore by 1600 ms, then full height until the
 * cycle repeats.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.util.Map;

/**
 * Deterministic full-body animation that squashes and restores the whole model vertically.
 */
public final class SquishTestAnimation {
    public static final long DURATION_MILLIS = 2_000L;
    public static final double COMPRESSED_Y_SCALE = 0.45D;

    private static final long COMPRESS_END_MILLIS = 600L;
    private static final long HOLD_END_MILLIS = 1_000L;
    private static final long RESTORE_END_MILLIS = 1_600L;

    private SquishTestAnimation() {
    }

    public static Pose sample(long elapsedMillis) {
        // floorMod keeps negative elapsed times inside 0 to 1999, so -500 maps to 1500 rather than
        // a negative offset.
        long timeline = Math.floorMod(elapsedMillis, DURATION_MILLIS);
        double scale;
        if (timeline <= COMPRESS_END_MILLIS) {
            scale = interpolate(1.0D, COMPRESSED_Y_SCALE, timeline / (double) COMPRESS_END_MILLIS);
        } else if (timeline <= HOLD_END_MILLIS) {
            scale = COMPRESSED_Y_SCALE;
        } else if (timeline <= RESTORE_END_MILLIS) {
            // At 1300 ms, alpha is 300/600 = 0.5, eased stays 0.5, giving scale 0.725.
            scale = interpolate(COMPRESSED_Y_SCALE, 1.0D,
                    (timeline - HOLD_END_MILLIS) / (double) (RESTORE_END_MILLIS - HOLD_END_MILLIS));
        } else {
            scale = 1.0D;
        }
        Transform root = new Transform(
                Vector3.ZERO,
                Quaternion.IDENTITY,
                new Vector3(1.0D, scale, 1.0D));
        return new Pose(Map.of(CosmeticAnchors.ROOT, root));
    }

    private static double interpolate(double from, double to, double alpha) {
        // Smoothstep easing has zero slope at alpha 0 and 1, so each phase starts and ends without
        // a sudden jump in speed.
        double eased = alpha * alpha * (3.0D - (2.0D * alpha));
        return from + ((to - from) * eased);
    }
}
