/*
 * Converts one action into its text form for a rule's right-hand side, for use by
 * EmoteLogicSourceWriter. Clip ids, targets and state names are inserted between double quotes as
 * they are, and blend times are written as whole milliseconds.
 */
package dev.sybevex.editor.core;

import java.math.BigDecimal;

final class EmoteLogicSourceActions {
    private EmoteLogicSourceActions() {
    }

    static String encode(EmoteLogicProgram.Action action) {
        if (action instanceof EmoteLogicProgram.TransitionAction transition) {
            return "state(\"" + transition.state() + "\")";
        }
        if (action instanceof EmoteLogicProgram.CompleteAction) {
            return "complete()";
        }
        if (action instanceof EmoteLogicProgram.PlayAnimationAction play) {
            String arguments = '"' + play.clipId() + "\", \"" + play.target() + '"';
            if (play.mode() == EmoteLogicProgram.AnimationMode.ONCE) {
                return "play.once(" + arguments + ", " + play.blendMillis() + ')';
            }
            if (play.mode() == EmoteLogicProgram.AnimationMode.LOOP_FOR) {
                // Scale 3 turns milliseconds into seconds, and trailing zeros are stripped, so
                // 1500 becomes "1.5" and 2000 becomes "2".
                String seconds = BigDecimal.valueOf(play.loopDurationMillis(), 3)
                    .stripTrailingZeros()
                        .toPlainString();
                return "play.loopTime(" + arguments + ", " + seconds + ", "
                    + play.blendMillis() + ')';
            }
            // Any mode other than ONCE and LOOP_FOR is written as loopUntilInterrupted.
            return "play.loopUntilInterrupted(" + arguments + ", " + play.blendMillis() + ')';
        }
        throw new IllegalArgumentException("Unsupported emote logic action " + action);
    }
}
