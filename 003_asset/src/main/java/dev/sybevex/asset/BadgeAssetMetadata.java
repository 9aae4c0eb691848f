/*
 * Carries the media type, square size, frame count, total animation time and byte size of one
 * badge. The constructor checks every value against the allowed ranges, so a built instance holds
 * consistent values. A PNG must be a single frame with zero duration, while a GIF may go up to the
 * frame and time limits.
 */
package dev.sybevex.asset;

import java.util.Objects;

/**
 * Renderer-independent metadata for a validated badge.
 */
public final class BadgeAssetMetadata {
    private final BadgeMediaType mediaType;
    private final int dimension;
    private final int frameCount;
    private final long animationDurationMillis;
    private final int byteCount;

    public BadgeAssetMetadata(BadgeMediaType mediaType, int dimension, int frameCount,
                              long animationDurationMillis, int byteCount) {
        this.mediaType = Objects.requireNonNull(mediaType, "mediaType");
        // Checks run in order and the first failing one throws; fields are assigned only after all
        // pass, so a partly built object never escapes.
        if (!isAllowedDimension(dimension)) {
            throw new IllegalArgumentException("Badge dimension must be 64, 128, or 256 pixels");
        }
        if (frameCount <= 0 || frameCount > AssetLimits.MAX_BADGE_GIF_FRAMES) {
            throw new IllegalArgumentException("Badge frame count is outside the client hard limit");
        }
        if (animationDurationMillis < 0L
                || animationDurationMillis > AssetLimits.MAX_BADGE_ANIMATION_MILLIS) {
            throw new IllegalArgumentException("Badge animation duration is outside the client hard limit");
        }
        if (byteCount <= 0 || byteCount > AssetLimits.MAX_BADGE_BYTES) {
            throw new IllegalArgumentException("Badge byte count is outside the client hard limit");
        }
        // Only PNG is forced static; a one-frame GIF also passes. For example, a PNG with
        // frameCount 2 is rejected here even though 2 is within the frame limit.
        if (mediaType == BadgeMediaType.PNG
                && (frameCount != 1 || animationDurationMillis != 0L)) {
            throw new IllegalArgumentException("PNG badges must be static");
        }
        this.dimension = dimension;
        this.frameCount = frameCount;
        this.animationDurationMillis = animationDurationMillis;
        this.byteCount = byteCount;
    }

    /**
     * Exact match only, so sizes such as 96 or 512 are rejected.
     */
    public static boolean isAllowedDimension(int dimension) {
        return dimension == 64 || dimension == 128 || dimension == 256;
    }

    public BadgeMediaType mediaType() { return mediaType; }
    public int dimension() { return dimension; }
    public int frameCount() { return frameCount; }
    public long animationDurationMillis() { return animationDurationMillis; }
    public int byteCount() { return byteCount; }
    /**
     * A one-frame GIF reports false, so it is treated like a static image.
     */
    public boolean animated() { return mediaType == BadgeMediaType.GIF && frameCount > 1; }
}
