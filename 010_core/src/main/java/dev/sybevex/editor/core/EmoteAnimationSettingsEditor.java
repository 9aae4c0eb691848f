/*
 * Lets the creator pick the clip and timing for an emote's initial state. The constructor loads
 * the draft and clip catalog, and decodes logic only when the metadata has it, leaving program
 * null otherwise. current reads the initial state's entry animation back out. save either builds a
 * fresh one-state program or replaces that entry in the existing one. It then writes the draft and
 * rebuilds the catalog from the saved metadata.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Draft-owned editor for the emote's single selected animation and timing contract. */
public final class EmoteAnimationSettingsEditor {
    private final EmoteDraftLogicStore store = new EmoteDraftLogicStore();
    private EmoteDraftLogicDocument document;
    private EmoteClipCatalog clips;
    private EmoteLogicProgram program;

    public EmoteAnimationSettingsEditor(Path source) throws IOException, EditorImportException {
        document = store.load(source);
        clips = EmoteClipCatalog.fromMetadata(document.metadata());
        if (document.metadata().get("logic") != null) {
            program = new EmoteLogicJsonCodec().decode(
                ClosedJson.object(document.metadata().get("logic"), "compiled emote logic"));
            EmoteLogicResolver.requireResolved(program, clips);
        }
    }

    public List<EmoteClipDescriptor> clips() { return EmoteClipTargets.selectable(clips); }
    /**
     * Returns null both when there is no program and when entryAnimation rejects the initial
     * state, so callers get null instead of an exception.
     */
    public EmoteStateEntrySettings current() {
        if (program == null) {
            return null;
        }
        final EmoteLogicProgram.PlayAnimationAction action;
        try {
            action = EmoteLogicProgramEditor.entryAnimation(program, program.initialState());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        return new EmoteStateEntrySettings(program.initialState(), action.clipId(), action.target(), action.mode(),
            action.loopDurationMillis(), action.blendMillis());
    }

    public void save(String stateId, String clipId, EmoteLogicProgram.AnimationMode mode, long loopMillis)
        throws IOException, EditorImportException {
        final EmoteClipDescriptor clip = clips.require(clipId);
        // With an existing program the stateId argument is ignored and the initial state keeps its
        // name; stateId names the state only for a new program.
        final String initial = program == null ? stateId : program.initialState();
        // The previous blend is carried over; without a readable entry, 150 ms is used.
        final EmoteStateEntrySettings saved = current();
        final EmoteStateEntrySettings entry = new EmoteStateEntrySettings(initial, clipId,
            EmoteClipTargets.target(clip), Objects.requireNonNull(mode, "mode"),
            mode == EmoteLogicProgram.AnimationMode.LOOP_FOR ? loopMillis : 0L, saved == null ? 150 :
                saved.blendMillis());
        final EmoteLogicProgram next;
        if (program == null) {
            final List<EmoteLogicProgram.Rule> rules = new ArrayList<>();
            rules.add(new EmoteLogicProgram.Rule(new EmoteLogicProgram.EnterEvent(), entry.action()));
            // When the mode reports isFinite, finishing the clip completes the emote; otherwise
            // only the cancel rule completes it.
            if (mode.isFinite()) {
                rules.add(new EmoteLogicProgram.Rule(new EmoteLogicProgram.AnimationFinishedEvent(clipId),
                    new EmoteLogicProgram.CompleteAction()));
            }
            rules.add(new EmoteLogicProgram.Rule(new EmoteLogicProgram.CancelEvent(),
                new EmoteLogicProgram.CompleteAction()));
            // The new program has one state, which is also the initial state, with rules in the
            // order enter, finish when present, then cancel.
            next = new EmoteLogicProgram("sybevex.emote.logic.v0", initial, List.of(
                new EmoteLogicProgram.State(initial, rules)));
        } else {
            next = EmoteLogicProgramEditor.replaceInitialEntry(program, entry);
        }
        document = store.saveAuthoredLogic(document, next);
        program = next;
        // Rebuilt from the saved document's metadata so the catalog matches what was written.
        clips = EmoteClipCatalog.fromMetadata(document.metadata());
    }
}
