/*
 * Edits the state-machine program stored in an emote draft's metadata. The constructor loads the
 * draft, builds the clip catalog from its animation bindings, decodes the logic object and checks
 * that its references resolve against the catalog. Each edit derives a new program from the
 * current one, and save checks it again before writing. Only then does save replace the document
 * and program, so a rejected edit leaves both as they were.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Draft-owned editor for the editable state-machine program in an emote package. */
public final class EmoteAnimationLogicEditor {
    private final EmoteDraftLogicStore store = new EmoteDraftLogicStore();
    private final EmoteLogicJsonCodec codec = new EmoteLogicJsonCodec();
    private EmoteDraftLogicDocument document;
    private EmoteClipCatalog clips;
    private EmoteLogicProgram program;

    public EmoteAnimationLogicEditor(Path source) throws IOException, EditorImportException {
        document = store.load(source);
        clips = EmoteClipCatalog.fromMetadata(document.metadata());
        program = codec.decode(ClosedJson.object(document.metadata().get("logic"),
            "compiled emote logic"));
        EmoteLogicResolver.requireResolved(program, clips);
    }

    public EmoteLogicProgram program() { return program; }
    public List<EmoteClipDescriptor> clips() { return EmoteClipTargets.selectable(clips); }

    public void addState(String fromState, EmoteLogicProgram.Event trigger, String stateId, String clipId,
        EmoteLogicProgram.AnimationMode mode, long loopMillis) throws IOException, EditorImportException {
        // require throws IllegalArgumentException for an unknown clip before anything is built or
        // saved.
        final EmoteClipDescriptor clip = clips.require(clipId);
        // The loop duration is kept only for LOOP_FOR and zeroed for other modes; the entry uses a
        // 150 ms blend.
        final EmoteStateEntrySettings entry = new EmoteStateEntrySettings(stateId, clipId, EmoteClipTargets.target(clip),
            mode, mode == EmoteLogicProgram.AnimationMode.LOOP_FOR ? loopMillis : 0L, 150);
        save(EmoteLogicProgramEditor.addState(program, fromState, trigger, entry));
    }

    public void addInputAnimation(String stateId, EmoteLogicProgram.LogicalInput input, String clipId)
        throws IOException, EditorImportException {
        final EmoteClipDescriptor clip = clips.require(clipId);
        // Input-triggered animations always play in ONCE mode, whatever the state's own mode is.
        final EmoteLogicProgram.PlayAnimationAction action = new EmoteLogicProgram.PlayAnimationAction(
            clipId, EmoteClipTargets.target(clip), EmoteLogicProgram.AnimationMode.ONCE, 150);
        save(EmoteLogicProgramEditor.addRule(program, stateId, new EmoteLogicProgram.InputPressedEvent(input), action));
    }

    private void save(EmoteLogicProgram next) throws IOException, EditorImportException {
        EmoteLogicResolver.requireResolved(next, clips);
        // The store returns the updated document, which replaces the held one only after saving
        // succeeds.
        document = store.saveAuthoredLogic(document, next);
        program = next;
    }
}
