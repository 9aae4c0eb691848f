/*
 * Builds the text shown for animation-logic settings: the loop duration, the animation mode and
 * error messages.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteLogicProgram;

import net.minecraft.class_2561;

/** Shared labels for the animation-logic settings. */
final class EmoteAnimationSettingsLabels {
    private EmoteAnimationSettingsLabels() {
    }

    static class_2561 duration(long millis) {
        // Whole seconds by integer division, so 2500 ms reads "2 seconds" and anything under 1000
        // reads "0 seconds".
        return class_2561.method_43470("Timed loop: " + (millis / 1000L) + " seconds");
    }

    static class_2561 mode(EmoteLogicProgram.AnimationMode value) {
        // The switch covers all four modes without a default, each with fixed text.
        return class_2561.method_43470(switch (value) {
            case ONCE -> "Play once";
            case LOOP_UNTIL_INTERRUPTED -> "Loop until interrupted";
            case LOOP_FOR -> "Loop for time";
            case LOOP -> "Legacy loop";
        });
    }

    static String error(String prefix, Exception exception) {
        // Falls back to the exception's simple class name when it has no message. For example,
        // prefix "Load failed" with a message-less IOException gives "Load failed: IOException".
        return prefix + ": " + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
    }
}
