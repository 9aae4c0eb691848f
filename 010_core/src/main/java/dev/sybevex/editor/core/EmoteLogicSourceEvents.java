/*
 * Converts one event into its text form for a rule's left-hand side, for use by
 * EmoteLogicSourceWriter. The writer adds no "when" before enter. Input events use the input's
 * schema value, and timers keep raw milliseconds, unlike loopTime's seconds.
 */
package dev.sybevex.editor.core;

final class EmoteLogicSourceEvents {
    private EmoteLogicSourceEvents() {
    }

    static String encode(EmoteLogicProgram.Event event) {
        if (event instanceof EmoteLogicProgram.EnterEvent) {
            return "enter";
        }
        if (event instanceof EmoteLogicProgram.CancelEvent) {
            return "cancel";
        }
        if (event instanceof EmoteLogicProgram.ParticipantJoinedEvent joined) {
            return "participant.joined(\"" + joined.role() + "\")";
        }
        if (event instanceof EmoteLogicProgram.AnimationFinishedEvent finished) {
            return "animation.finished(\"" + finished.clipId() + "\")";
        }
        if (event instanceof EmoteLogicProgram.InputPressedEvent input) {
            return "input.pressed(\"" + input.input().schemaValue() + "\")";
        }
        if (event instanceof EmoteLogicProgram.TimerElapsedEvent timer) {
            return "timer.elapsed(" + timer.afterMillis() + ')';
        }
        throw new IllegalArgumentException("Unsupported emote logic event " + event);
    }
}
