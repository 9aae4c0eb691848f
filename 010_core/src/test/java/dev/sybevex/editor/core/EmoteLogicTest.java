/*
 * Exercises emote logic end to end: EmoteLogicJsonCodec decodes a state-machine map into an
 * EmoteLogicProgram, and EmoteLogicRuntime runs it. Each call to start, dispatch and advance
 * returns a snapshot of the state, the last actions and completion. The editors rewrite the logic
 * stored in a draft file, and a fresh editor on the same file must see the saved result. Malformed
 * actions must fail decoding.
 */
package dev.sybevex.editor.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmoteLogicTest {
    @TempDir
    Path directory;

    @Test
    void runsAnEmoteLogicProgram() throws Exception {
        // Main plays the wave once on entry, moves to hold on action_1 and completes on cancel.
        // Hold loops the wave for 500 ms and completes when that clip finishes.
        EmoteLogicProgram program = new EmoteLogicJsonCodec().decode(Map.of(
                "schemaVersion", "sybevex.emote.logic.v0",
                "initialState", "main",
                "states", List.of(
                        Map.of("id", "main", "rules", List.of(
                                rule(Map.of("type", "enter"), play("sybevex:test/wave", "once")),
                                rule(Map.of("type", "input_pressed", "input", "action_1"),
                                        Map.of("type", "transition", "state", "hold")),
                                rule(Map.of("type", "cancel"), Map.of("type", "complete")))),
                        Map.of("id", "hold", "rules", List.of(
                                rule(Map.of("type", "enter"), Map.of("type", "play_animation",
                                        "clipId", "sybevex:test/wave", "target", "host", "mode", "loop_for",
                                        "loopDurationMillis", 500, "blendMillis", 150)),
                                rule(Map.of("type", "animation_finished", "clipId", "sybevex:test/wave"),
                                        Map.of("type", "complete")))))));
        EmoteLogicRuntime runtime = new EmoteLogicRuntime(program);

        // start enters the initial state and runs its enter rule, so the first snapshot already
        // lists the once play with blend 150.
        EmoteLogicRuntime.Snapshot started = runtime.start();
        assertEquals("main", started.stateId());
        assertEquals(List.of(new EmoteLogicProgram.PlayAnimationAction("sybevex:test/wave", "host",
                EmoteLogicProgram.AnimationMode.ONCE, 150)), started.lastActions());
        EmoteLogicRuntime.Snapshot held = runtime.dispatch(
                new EmoteLogicProgram.InputPressedEvent(EmoteLogicProgram.LogicalInput.ACTION_1));
        assertEquals("hold", held.stateId());
        // After 499 of the 500 looped milliseconds, no new actions have fired.
        assertTrue(runtime.advance(499).lastActions().isEmpty());
        // The last millisecond reaches 500, so the clip finishes and the animation_finished rule
        // completes the emote.
        EmoteLogicRuntime.Snapshot done = runtime.advance(1);
        assertTrue(done.complete());
        // Encoding, decoding and encoding again gives the first encoding back, so a round trip
        // through the codec loses nothing the program holds.
        assertEquals(new EmoteLogicJsonCodec().encode(program), new EmoteLogicJsonCodec().encode(
                new EmoteLogicJsonCodec().decode(new EmoteLogicJsonCodec().encode(program))));
    }

    @Test
    void editsAndSavesDraftLogic() throws Exception {
        Path draft = EditorTestFiles.write(directory.resolve("Wave.bbmodel"), EditorTestFiles.emoteDraft());

        EmoteAnimationSettingsEditor settings = new EmoteAnimationSettingsEditor(draft);
        // Saves a 1500 ms loop_for of the wave as the entry play of main, written into the draft
        // file.
        settings.save("main", "sybevex:test/wave", EmoteLogicProgram.AnimationMode.LOOP_FOR, 1500);
        EmoteAnimationLogicEditor logic = new EmoteAnimationLogicEditor(draft);
        logic.addInputAnimation("main", EmoteLogicProgram.LogicalInput.ACTION_2, "sybevex:test/wave");

        EmoteAnimationSettingsEditor reloaded = new EmoteAnimationSettingsEditor(draft);
        // The reload shows target host and blend 150, although save was given neither.
        assertEquals(new EmoteStateEntrySettings("main", "sybevex:test/wave", "host",
                EmoteLogicProgram.AnimationMode.LOOP_FOR, 1500, 150), reloaded.current());
        // A fresh editor on the same file reads back the same program, so the added input rule was
        // written to disk.
        assertEquals(logic.program(), new EmoteAnimationLogicEditor(draft).program());
        // The draft still imports with its saved logic in place.
        assertEquals("wave", new BbModelEmoteImporter().importFile(draft).animationName());
    }

    @Test
    void rejectsMalformedActions() {
        EmoteLogicJsonCodec codec = new EmoteLogicJsonCodec();
        // Each case below goes into its own one-state program. Decode must throw for all of them:
        // loop_for without a duration, once with one, an unknown type, and complete carrying a
        // state.
        Map<String, Object> loopWithoutDuration = play("sybevex:test/wave", "loop_for");
        Map<String, Object> onceWithDuration = Map.of("type", "play_animation", "clipId", "sybevex:test/wave",
                "target", "host", "mode", "once", "loopDurationMillis", 10, "blendMillis", 150);
        for (Map<String, Object> action : List.<Map<String, Object>>of(loopWithoutDuration, onceWithDuration,
                Map.of("type", "teleport"), Map.of("type", "complete", "state", "main"))) {
            assertThrows(EditorImportException.class, () -> codec.decode(Map.of(
                    "schemaVersion", "sybevex.emote.logic.v0", "initialState", "main",
                    "states", List.of(Map.of("id", "main", "rules", List.of(
                            rule(Map.of("type", "enter"), action)))))));
        }
    }

    /**
     * Pairs one event with one action as a rule map.
     */
    private static Map<String, Object> rule(Map<String, Object> event, Map<String, Object> action) {
        return Map.of("event", event, "action", action);
    }

    /**
     * Builds a play action without loopDurationMillis, which decodes only for modes that take no
     * duration, such as once.
     */
    private static Map<String, Object> play(String clipId, String mode) {
        return Map.of("type", "play_animation", "clipId", clipId, "target", "host", "mode", mode,
                "blendMillis", 150);
    }
}
