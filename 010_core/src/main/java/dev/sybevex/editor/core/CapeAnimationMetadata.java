/*
 * Validates cape animation parameters when the record is built, so every instance already meets
 * each limit. The compact constructor checks frame shape, frame count, playback rate and pixel
 * area. It then runs the overflow checks that stripHeight and frameBytes depend on.
 */
package dev.sybevex.editor.core;

public record CapeAnimationMetadata(int width, int frameHeight, int frameCount, int framesPerSecond) {
    public static final int MAXIMUM_WIDTH = 2048;
    public static final int MAXIMUM_FRAME_HEIGHT = 1024;
    public static final int MAXIMUM_FRAMES = 144;
    public static final int MAXIMUM_FRAMES_PER_SECOND = 16;

    public static final long MAXIMUM_FRAME_PIXELS = 2_097_152L;
    public static final long MAXIMUM_FRAME_BYTES = 8_388_608L;

    public CapeAnimationMetadata {
        // Width must be a power of two from 64 to 2048, with each frame exactly half as tall, so
        // sizes run from 64x32 to 2048x1024.
        if (width < 64 || width > MAXIMUM_WIDTH || Integer.bitCount(width) != 1
                || frameHeight != width / 2 || frameHeight > MAXIMUM_FRAME_HEIGHT) {
            throw new IllegalArgumentException("Cape frame dimensions are unsupported");
        }
        if (frameCount < 1 || frameCount > MAXIMUM_FRAMES) {
            throw new IllegalArgumentException("Cape frame count is outside its limit");
        }
        if (framesPerSecond < 1 || framesPerSecond > MAXIMUM_FRAMES_PER_SECOND) {
            throw new IllegalArgumentException("Cape playback rate is outside its limit");
        }
        // Widening to long keeps the product exact before it is compared with the pixel cap.
        long frameArea = Math.multiplyExact((long) width, frameHeight);
        if (frameArea > MAXIMUM_FRAME_PIXELS) {
            throw new IllegalArgumentException("Cape frame pixels are outside their limit");
        }
        // Fail early if the derived byte size or strip height would overflow
        Math.multiplyExact(frameArea, 4L);
        Math.multiplyExact(frameHeight, frameCount);
    }

    public int stripHeight() {
        // Frames are stacked vertically in one strip; for example, 32-pixel frames times 144
        // frames give 4608.
        return Math.multiplyExact(frameHeight, frameCount);
    }

    public int frameBytes() {
        // Four bytes per pixel: a 64x32 frame is 2048 pixels, or 8192 bytes.
        return Math.toIntExact(Math.multiplyExact(Math.multiplyExact((long) width, (long) frameHeight), 4L));
    }

    public boolean animated() {
        return frameCount > 1;
    }
}
