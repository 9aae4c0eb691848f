/*
 * Translates the six emote logic event kinds between JSON maps and EmoteLogicProgram.Event
 * records. decode reads the type string first, checks the field list expected for that kind, and
 * builds the matching record; the record's constructor does the value checks. encode writes type
 * first and then the one extra field, if any, that the kind carries. The type strings matched here
 * are the same ones each record's type() returns, which is what encode writes, so an encoded event
 * decodes back to an equal record.
 */
package dev.sybevex.editor.core;

import java.util.LinkedHashMap;
import java.util.Map;

final class EmoteLogicJsonEvents {

    private EmoteLogicJsonEvents() {
    }

    /**
     * Range and format errors from record constructors, such as a timer under 50 ms or the
     * reserved role all, propagate as IllegalArgumentException for the caller to wrap.
     */
    static EmoteLogicProgram.Event decode(Object value) throws EditorImportException {
        Map<String, Object> event = ClosedJson.object(value, "emote logic event");
        // The type string doubles as the context label when the kind-specific field is read below.
        String type = ClosedJson.string(event, "type", "emote logic event");
        return switch (type) {
            case "enter" -> noFields(event, "enter", new EmoteLogicProgram.EnterEvent());
            case "participant_joined" -> {
                ClosedJson.requireFields(event, "participant-joined event", "type", "role");
                yield new EmoteLogicProgram.ParticipantJoinedEvent(
                        ClosedJson.string(event, "role", type));
            }
            case "animation_finished" -> {
                ClosedJson.requireFields(event, "animation-finished event", "type", "clipId");
                yield new EmoteLogicProgram.AnimationFinishedEvent(
                        ClosedJson.string(event, "clipId", type));
            }
            case "input_pressed" -> {
                ClosedJson.requireFields(event, "input-pressed event", "type", "input");
                String input = ClosedJson.string(event, "input", type);
                // fromSchemaValue throws IllegalArgumentException for anything other than action_1
                // through action_4; it is converted here so the message names the rejected value.
                try {
                    yield new EmoteLogicProgram.InputPressedEvent(
                            EmoteLogicProgram.LogicalInput.fromSchemaValue(input));
                } catch (IllegalArgumentException exception) {
                    throw new EditorImportException("Unsupported logical emote input: " + input, exception);
                }
            }
            case "timer_elapsed" -> {
                ClosedJson.requireFields(event, "timer-elapsed event", "type", "afterMillis");
                // The integer feeds the long afterMillis; a value of 30, for example, passes this
                // read but fails the 50 ms minimum in TimerElapsedEvent.
                yield new EmoteLogicProgram.TimerElapsedEvent(
                        ClosedJson.integer(event, "afterMillis", type));
            }
            case "cancel" -> noFields(event, "cancel", new EmoteLogicProgram.CancelEvent());
            // Unknown type strings fail here rather than being skipped.
            default -> throw new EditorImportException("Unsupported emote logic event: " + type);
        };
    }

    static LinkedHashMap<String, Object> encode(EmoteLogicProgram.Event event) {
        // EnterEvent and CancelEvent match none of the branches below, so they encode as a map
        // holding type alone.
        LinkedHashMap<String, Object> result = ClosedJson.map("type", event.type());
        if (event instanceof EmoteLogicProgram.ParticipantJoinedEvent joined) {
            result.put("role", joined.role());
        } else if (event instanceof EmoteLogicProgram.AnimationFinishedEvent finished) {
            result.put("clipId", finished.clipId());
        } else if (event instanceof EmoteLogicProgram.InputPressedEvent pressed) {
            // The schema string, such as action_2, is written rather than the constant name, so
            // fromSchemaValue can read it back.
            result.put("input", pressed.input().schemaValue());
        } else if (event instanceof EmoteLogicProgram.TimerElapsedEvent timer) {
            result.put("afterMillis", timer.afterMillis());
        }
        return result;
    }

    /**
     * Serves the field-less kinds: the instance is built by the caller but returned only after
     * requireFields is given type as the sole expected field.
     */
    private static <T extends EmoteLogicProgram.Event> T noFields(
            Map<String, Object> source, String label, T event) throws EditorImportException {
        ClosedJson.requireFields(source, label + " event", "type");
        return event;
    }
}
