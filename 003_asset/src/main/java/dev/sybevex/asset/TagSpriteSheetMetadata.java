/*
 * Describes a tag sprite sheet as a 64-pixel-wide strip of square frames whose height grows with
 * the frame count. The constructor checks the frame count, ticks per frame and byte size against
 * fixed ranges. Width is constant and height is derived.
 */
package dev.sybevex.asset;

/** Shared metadata for a validated animated tag sprite sheet. */
public final class TagSpriteSheetMetadata {
    public static final int DIMENSION = 64;
    public static final int MAXIMUM_FRAMES = 120;
    public static final int MAXIMUM_TICKS_PER_FRAME = 20;

    private final int frameCount;
    private final int ticksPerFrame;
    private final int byteCount;

    public TagSpriteSheetMetadata(int frameCount, int ticksPerFrame, int byteCount) {
        if (frameCount < 1 || frameCount > MAXIMUM_FRAMES) {
            throw new IllegalArgumentException("Tag frame count is outside the client limit");
        }
        if (ticksPerFrame < 1 || ticksPerFrame > MAXIMUM_TICKS_PER_FRAME) {
            throw new IllegalArgumentException("Tag frame timing is outside the client limit");
        }
        // Tags reuse the badge byte ceiling from AssetLimits.
        if (byteCount < 1 || byteCount > AssetLimits.MAX_BADGE_BYTES) {
            throw new IllegalArgumentException("Tag sprite sheet is outside the client byte limit");
        }
        this.frameCount = frameCount;
        this.ticksPerFrame = ticksPerFrame;
        this.byteCount = byteCount;
    }

    public int frameCount() { return frameCount; }
    public int ticksPerFrame() { return ticksPerFrame; }
    public int byteCount() { return byteCount; }
    public int width() { return DIMENSION; }
    /**
     * For example, 120 frames give 64 * 120 = 7680 pixels; multiplyExact would throw rather than
     * wrap, though the frame limit keeps the result small.
     */
    public int height() { return Math.multiplyExact(DIMENSION, frameCount); }
    public boolean animated() { return frameCount > 1; }
}
