/*
 * Holds fixed ceilings for sizes, counts and durations as constants; the badge and tag sprite
 * sheet checks read the badge byte, GIF frame and badge duration limits.
 */
package dev.sybevex.asset;

/**
 * Cross-format hard limits accepted by the shared asset validators.
 */
public final class AssetLimits {
    public static final int MAX_MANIFEST_BYTES = 256 * 1024;
    public static final int MAX_COSMETIC_NODES = 512;
    public static final int MAX_BONES = 128;
    public static final int MAX_KEYFRAMES = 4096;
    public static final int MAX_VERTICES = 8192;
    public static final int MAX_TRIANGLES = 16384;
    public static final int MAX_MATERIALS = 8;
    public static final long MAX_ANIMATION_MILLIS = 120_000L;
    /**
     * 4 * 1024 * 1024 is 4,194,304 bytes.
     */
    public static final int MAX_BADGE_BYTES = 4 * 1024 * 1024;
    public static final int MAX_BADGE_GIF_FRAMES = 120;
    public static final long MAX_BADGE_ANIMATION_MILLIS = 30_000L;

    /**
     * The private constructor keeps this a holder of constants with no instances.
     */
    private AssetLimits() {
    }
}
