/*
 * Holds the selections behind an emote logic editing screen and applies them to an
 * EmoteAnimationLogicEditor, which is opened lazily from the source path. load must succeed before
 * states, clips, addState or bindInput are called, since they use the editor and, for the last
 * two, the selected clip. Exceptions from loading and editing are caught and turned into status
 * text instead of being thrown, so the screen reads status() to show each outcome.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.EmoteAnimationLogicEditor;
import dev.sybevex.editor.core.EmoteClipDescriptor;
import dev.sybevex.editor.core.EmoteLogicProgram;

import java.nio.file.Path;
import java.util.List;

final class EmoteLogicScreenState {
    private final Path source;
    private EmoteAnimationLogicEditor editor;
    private String stateId;
    private EmoteClipDescriptor clip;
    private EmoteLogicUiChoice trigger = EmoteLogicUiChoice.PARTNER_JOINED;
    private EmoteLogicProgram.LogicalInput input = EmoteLogicProgram.LogicalInput.ACTION_1;
    private EmoteLogicProgram.AnimationMode mode = EmoteLogicProgram.AnimationMode.ONCE;
    /**
     * Starts at 5 s; only cycleDuration changes it, keeping it between 1000 and 120000 in
     * whole-second steps.
     */
    private long loopMillis = 5_000L;
    private String status = "Add bounded transitions or logical-input animation rules.";

    EmoteLogicScreenState(final Path source) {
        this.source = source;
    }

    /**
     * Each field is filled only while still null, so repeated calls keep the user's current state
     * and clip. Returns true only when a clip is selected; with no clips it returns false without
     * writing an error status.
     */
    boolean load() {
        try {
            if (this.editor == null) {
                this.editor = new EmoteAnimationLogicEditor(this.source);
            }
            if (this.stateId == null) {
                this.stateId = this.editor.program().initialState();
            }
            if (this.clip == null && !this.clips().isEmpty()) {
                this.clip = this.clips().getFirst();
            }
            return this.clip != null;
        } catch (final Exception exception) {
            this.status = EmoteAnimationSettingsLabels.error("Save Animation settings before editing logic", exception);
            return false;
        }
    }

    List<String> states() {
        return this.editor.program().states().stream().map(state -> state.id()).toList();
    }

    List<EmoteClipDescriptor> clips() {
        return this.editor.clips();
    }

    /**
     * The next id is computed once, before the editor call, so the same value is passed to the
     * editor and becomes the current state. If the editor throws, stateId keeps its old value.
     */
    void addState() {
        try {
            final var next = EmoteLogicUiChoice.nextStateId(this.clip, this.editor.program());
            this.editor.addState(this.stateId, this.trigger.event(this.editor.program(), this.stateId), next,
                    this.clip.id(), this.mode, this.loopMillis);
            this.stateId = next;
            this.status = "Added state " + next + " using canonical bounded logic.";
        } catch (final Exception exception) {
            this.status = EmoteAnimationSettingsLabels.error("Could not add state", exception);
        }
    }

    /**
     * Binds the selected logical input to the selected clip within the current state; the status
     * names the input by its schema value.
     */
    void bindInput() {
        try {
            this.editor.addInputAnimation(this.stateId, this.input, this.clip.id());
            this.status = "Bound " + this.input.schemaValue() + " to " + this.clip.sourceName() + ".";
        } catch (final Exception exception) {
            this.status = EmoteAnimationSettingsLabels.error("Could not bind input", exception);
        }
    }

    String stateId() {
        return this.stateId;
    }

    void stateId(final String value) {
        this.stateId = value;
    }

    EmoteClipDescriptor clip() {
        return this.clip;
    }

    void clip(final EmoteClipDescriptor value) {
        this.clip = value;
    }

    EmoteLogicUiChoice trigger() {
        return this.trigger;
    }

    void trigger(final EmoteLogicUiChoice value) {
        this.trigger = value;
    }

    EmoteLogicProgram.LogicalInput input() {
        return this.input;
    }

    void input(final EmoteLogicProgram.LogicalInput value) {
        this.input = value;
    }

    EmoteLogicProgram.AnimationMode mode() {
        return this.mode;
    }

    void mode(final EmoteLogicProgram.AnimationMode value) {
        this.mode = value;
    }

    long loopMillis() {
        return this.loopMillis;
    }

    /**
     * Wraps rather than clamps: 119000 becomes 120000, then the next call gives 1000.
     */
    void cycleDuration() {
        this.loopMillis = this.loopMillis >= 120_000L ? 1_000L : this.loopMillis + 1_000L;
    }

    String status() {
        return this.status;
    }
}
