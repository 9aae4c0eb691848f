/*
 * Converts between plain map-and-list JSON trees and EmoteLogicProgram values. decode checks the
 * shape of the root object through ClosedJson and walks the states and their rules. It hands each
 * event to EmoteLogicJsonEvents and each action to EmoteLogicJsonActions. All semantic checks are
 * left to the EmoteLogicProgram constructors. encode walks the same nesting in reverse, building
 * insertion-ordered maps so each object's keys come out in a fixed order.
 */
package dev.sybevex.editor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Imports and exports the exact `sybevex.emote.logic.v0` graph. */
public final class EmoteLogicJsonCodec {

    public EmoteLogicProgram decode(Map<String, ?> source) throws EditorImportException {
        // These shape checks sit outside the try, so anything they throw is not rewrapped by the
        // catch below.
        Map<String, Object> root = ClosedJson.object(source, "emote logic");
        ClosedJson.requireFields(root, "emote logic", "schemaVersion", "initialState", "states");
        // Every IllegalArgumentException raised while building events, actions, states or the
        // program itself, such as a malformed clip ID or an unreachable state, is turned into an
        // EditorImportException by this catch.
        try {
            List<EmoteLogicProgram.State> states = new ArrayList<>();
            for (Object rawState : ClosedJson.array(root.get("states"), "emote logic states")) {
                states.add(decodeState(rawState));
            }
            return new EmoteLogicProgram(
                    ClosedJson.string(root, "schemaVersion", "emote logic"),
                    ClosedJson.string(root, "initialState", "emote logic"),
                    states);
        } catch (IllegalArgumentException exception) {
            // The original exception is kept as the cause, so its specific message stays available
            // to the caller.
            throw new EditorImportException("Emote logic is invalid", exception);
        }
    }

    public LinkedHashMap<String, Object> encode(EmoteLogicProgram program) {
        EmoteLogicProgram checked = Objects.requireNonNull(program, "program");
        LinkedHashMap<String, Object> root = ClosedJson.map(
                "schemaVersion", checked.schemaVersion(),
                "initialState", checked.initialState());
        List<Object> states = new ArrayList<>(checked.states().size());
        for (EmoteLogicProgram.State state : checked.states()) {
            List<Object> rules = new ArrayList<>(state.rules().size());
            for (EmoteLogicProgram.Rule rule : state.rules()) {
                rules.add(ClosedJson.map(
                        "event", EmoteLogicJsonEvents.encode(rule.event()),
                        "action", EmoteLogicJsonActions.encode(rule.action())));
            }
            states.add(ClosedJson.map("id", state.id(), "rules", rules));
        }
        // states is put after the two scalar fields, so the encoded root lists schemaVersion,
        // initialState and then states.
        root.put("states", states);
        return root;
    }

    private static EmoteLogicProgram.State decodeState(Object value) throws EditorImportException {
        Map<String, Object> state = ClosedJson.object(value, "emote logic state");
        ClosedJson.requireFields(state, "emote logic state", "id", "rules");
        List<EmoteLogicProgram.Rule> rules = new ArrayList<>();
        for (Object rawRule : ClosedJson.array(state.get("rules"), "emote logic state rules")) {
            Map<String, Object> rule = ClosedJson.object(rawRule, "emote logic rule");
            // Both halves of a rule are required before either is decoded.
            ClosedJson.requireFields(rule, "emote logic rule", "event", "action");
            rules.add(new EmoteLogicProgram.Rule(
                    EmoteLogicJsonEvents.decode(rule.get("event")),
                    EmoteLogicJsonActions.decode(rule.get("action"))));
        }
        // The State constructor rejects zero rules or more than 16 with IllegalArgumentException,
        // which the caller's catch converts.
        return new EmoteLogicProgram.State(ClosedJson.string(state, "id", "emote logic state"), rules);
    }
}
