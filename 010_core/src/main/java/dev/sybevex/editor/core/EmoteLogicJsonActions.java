/*
 * Converts emote logic actions between JSON objects and EmoteLogicProgram.Action values. decode
 * dispatches on the type string and checks that case's fields, and encode writes the same fields
 * back. Encoded output therefore decodes again, except that a loop duration set outside loop_for
 * mode is lost.
 */
package dev.sybevex.editor.core;

import java.util.LinkedHashMap;
import java.util.Map;

final class EmoteLogicJsonActions {

    private EmoteLogicJsonActions() {
    }

    /**
     * The type field picks the case, and each case requires its complete field list. A
     * play_animation action carries loopDurationMillis only in loop_for mode.
     */
    static EmoteLogicProgram.Action decode(Object value) throws EditorImportException {
        Map<String, Object> action = ClosedJson.object(value, "emote logic action");
        String type = ClosedJson.string(action, "type", "emote logic action");
        return switch (type) {
            case "play_animation" -> {
                // The mode is resolved before the field check, so an unknown mode is reported as
                // unsupported even when fields are also missing.
                String mode = ClosedJson.string(action, "mode", type);
                EmoteLogicProgram.AnimationMode animationMode = mode(mode);
                if (animationMode == EmoteLogicProgram.AnimationMode.LOOP_FOR) {
                    ClosedJson.requireFields(action, "play-animation action",
                            "type", "clipId", "target", "mode", "loopDurationMillis", "blendMillis");
                } else {
                    ClosedJson.requireFields(action, "play-animation action",
                            "type", "clipId", "target", "mode", "blendMillis");
                }
                yield new EmoteLogicProgram.PlayAnimationAction(
                        ClosedJson.string(action, "clipId", type),
                        ClosedJson.string(action, "target", type),
                        animationMode,
                        animationMode == EmoteLogicProgram.AnimationMode.LOOP_FOR
                                ? ClosedJson.integer(action, "loopDurationMillis", type) : 0L,
                        ClosedJson.integerInt(action, "blendMillis", type));
            }
            case "transition" -> {
                ClosedJson.requireFields(action, "transition action", "type", "state");
                yield new EmoteLogicProgram.TransitionAction(ClosedJson.string(action, "state", type));
            }
            case "complete" -> {
                ClosedJson.requireFields(action, "complete action", "type");
                yield new EmoteLogicProgram.CompleteAction();
            }
            // Any other type string fails here; the ClosedJson.string call above has already
            // required type to be a string.
            default -> throw new EditorImportException("Unsupported emote logic action: " + type);
        };
    }

    /** Writes the same field set that decode requires for each type. */
    static LinkedHashMap<String, Object> encode(EmoteLogicProgram.Action action) {
        // The type field is taken from action.type(), so each action record decides the string
        // written.
        LinkedHashMap<String, Object> result = ClosedJson.map("type", action.type());
        if (action instanceof EmoteLogicProgram.PlayAnimationAction play) {
            result.put("clipId", play.clipId());
            result.put("target", play.target());
            result.put("mode", play.mode().schemaValue());
            if (play.mode() == EmoteLogicProgram.AnimationMode.LOOP_FOR) {
                // Only LOOP_FOR writes loopDurationMillis, so a play action in another mode that
                // holds a nonzero duration comes back from decode with 0.
                result.put("loopDurationMillis", play.loopDurationMillis());
            }
            result.put("blendMillis", play.blendMillis());
        } else if (action instanceof EmoteLogicProgram.TransitionAction transition) {
            result.put("state", transition.state());
        }
        // A CompleteAction matches neither branch and is written as type alone.
        return result;
    }

    private static EmoteLogicProgram.AnimationMode mode(String value) throws EditorImportException {
        // Modes are matched exactly, with equals, against each schemaValue, so a value that
        // differs only in case is rejected.
        for (EmoteLogicProgram.AnimationMode mode : EmoteLogicProgram.AnimationMode.values()) {
            if (mode.schemaValue().equals(value)) {
                return mode;
            }
        }
        throw new EditorImportException("Unsupported emote animation mode: " + value);
    }
}
