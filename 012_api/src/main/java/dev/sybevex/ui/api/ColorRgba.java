/*
 * Holds a color as four int channels; the compact constructor checks each channel against 0 to 255
 * and throws, naming the channel, when one is out of range.
 */
package dev.sybevex.ui.api;

/** Color with 8-bit red, green, blue and alpha channels, each 0 to 255. */
public record ColorRgba(int red, int green, int blue, int alpha) {
    public ColorRgba {
        channel("red", red);
        channel("green", green);
        channel("blue", blue);
        channel("alpha", alpha);
    }

    private static void channel(String label, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(label + " must be between 0 and 255");
        }
    }
}
