/*
 * Returns a random variant index in [0, count), and never the same index twice in a row when count
 * exceeds one.
 */
package dev.sybevex.editor.minecraft;

import java.util.Objects;
import java.util.random.RandomGenerator;

final class UiSoundVariants {
    private final int count;
    private final RandomGenerator random;
    private int previous = -1;

    UiSoundVariants(int count) {
        this(count, RandomGenerator.getDefault());
    }

    UiSoundVariants(int count, RandomGenerator random) {
        if (count < 1) {
            throw new IllegalArgumentException("A cue needs at least one sound");
        }
        this.count = count;
        this.random = Objects.requireNonNull(random, "random");
    }

    int next() {
        if (count == 1) {
            return 0;
        }
        // After the first pick, draws from count-1 slots and shifts values at or above previous up
        // by one. For count 4 with previous 2, a draw of 0..2 maps to 0, 1 or 3.
        int selected = random.nextInt(previous < 0 ? count : count - 1);
        if (previous >= 0 && selected >= previous) {
            selected++;
        }
        previous = selected;
        return selected;
    }
}
