/*
 * Edits how the initial main state of the file at source plays: which clip, which playback mode
 * and, for LOOP_FOR, how long the loop runs. method_25426 loads the clips and the current settings
 * through EmoteAnimationSettingsEditor and builds the widgets at placeholder geometry.
 * retainedRoot describes a panel of empty slot nodes, and afterRetainedLayout moves each widget
 * onto its slot's bounds, matched by the shared slot identifiers. The widget callbacks write into
 * the clip, mode and loopMillis fields, and save reads those fields.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.EmoteAnimationSettingsEditor;
import dev.sybevex.editor.core.EmoteClipDescriptor;
import dev.sybevex.editor.core.EmoteLogicProgram;
import dev.sybevex.editor.core.EmoteStateEntrySettings;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

/// Retained customizer for the initially playable body-animation choice.
final class EmoteAnimationSettingsScreen extends FabricRetainedUiScreen {
    /**
     * retainedRoot creates these slot nodes and afterRetainedLayout looks up their bounds by the
     * same ids. An id changed in only one place leaves its widget at the placeholder geometry.
     */
    private static final Identifier CLIP_SLOT_ID = id("animation-settings/clip-slot");
    private static final Identifier MODE_SLOT_ID = id("animation-settings/mode-slot");
    private static final Identifier DURATION_SLOT_ID =
            id("animation-settings/duration-slot");
    private static final Identifier SAVE_SLOT_ID = id("animation-settings/save-slot");
    private static final Identifier DONE_SLOT_ID = id("animation-settings/done-slot");
    private static final UiStyle PANEL_STYLE = new UiStyle(
            "color.surface", "color.text", "typography.body", "metric.radius.large",
            "metric.shadow.soft", true, 0.98);
    private static final UiStyle HEADING_STYLE =
            textStyle("color.text", "typography.heading");
    private static final UiStyle MUTED_STYLE =
            textStyle("color.text.muted", "typography.body");

    private final class_437 parent;
    private final Path source;
    /**
     * load creates the editor lazily and then reuses it. It stays null if its constructor threw,
     * so a later load tries again.
     */
    private EmoteAnimationSettingsEditor editor;
    private EmoteClipDescriptor clip;
    /**
     * These defaults apply when the file has no current entry settings. loopMillis is in
     * milliseconds, and loaded settings replace it only when the loaded mode is LOOP_FOR.
     */
    private EmoteLogicProgram.AnimationMode mode = EmoteLogicProgram.AnimationMode.ONCE;
    private long loopMillis = 5_000L;
    /**
     * The first loadCurrentValues call sets this, so later calls keep the choices made in the
     * screen instead of reloading them from the editor.
     */
    private boolean loadedValues;
    private class_5676<EmoteClipDescriptor> clipButton;
    private class_5676<EmoteLogicProgram.AnimationMode> modeButton;
    private class_4185 durationButton;
    private class_4185 saveButton;
    private class_4185 doneButton;
    private String status = "Choose how the initial main state plays.";

    EmoteAnimationSettingsScreen(final class_437 parent, final Path source) {
        super(class_2561.method_43470("Animation Settings"), parent);
        this.parent = Objects.requireNonNull(parent, "parent");
        this.source = Objects.requireNonNull(source, "source");
    }

    /**
     * The editing widgets are built only when clips loaded and the current settings match one of
     * them. Otherwise only Done exists, and retainedRoot sees the null clipButton and shows the
     * reduced panel with the status message.
     */
    @Override
    protected void method_25426() {
        final List<EmoteClipDescriptor> clips = load();
        if (!clips.isEmpty() && loadCurrentValues(clips)) {
            // With no current entry settings, loadCurrentValues leaves clip null, so the first
            // listed clip becomes the default.
            clip = clip == null ? clips.get(0) : clip;
            clipButton = method_37063(class_5676
                    .<EmoteClipDescriptor>method_32606(value -> class_2561.method_43470(value.sourceName()))
                    .method_32619(clip)
                    .method_32620(clips)
                    .method_32617(0, 0, 1, 20, class_2561.method_43470("Clip"),
                            (button, value) -> clip = value));
            modeButton = method_37063(class_5676
                    .<EmoteLogicProgram.AnimationMode>method_32606(
                            EmoteAnimationSettingsLabels::mode)
                    .method_32619(mode)
                    .method_32620(List.of(
                            EmoteLogicProgram.AnimationMode.ONCE,
                            EmoteLogicProgram.AnimationMode.LOOP_UNTIL_INTERRUPTED,
                            EmoteLogicProgram.AnimationMode.LOOP_FOR))
                    .method_32617(0, 0, 1, 20, class_2561.method_43470("Playback"),
                            (button, value) -> {
                                mode = value;
                                // This keeps durationButton's field_22763 flag tied to the mode:
                                // it is true only for LOOP_FOR.
                                durationButton.field_22763 =
                                        value == EmoteLogicProgram.AnimationMode.LOOP_FOR;
                            }));
            durationButton = method_37063(class_4185.method_46430(
                            EmoteAnimationSettingsLabels.duration(loopMillis),
                            button -> cycleDuration())
                    .method_46434(0, 0, 1, 20)
                    .method_46431());
            durationButton.field_22763 = mode == EmoteLogicProgram.AnimationMode.LOOP_FOR;
            saveButton = method_37063(class_4185.method_46430(
                            class_2561.method_43470("Save to .bbmodel"), button -> save())
                    .method_46434(0, 0, 1, 20)
                    .method_46431());
        }
        doneButton = method_37063(class_4185.method_46430(
                        class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(0, 0, 1, 20)
                .method_46431());
    }

    /**
     * Returns the editor's clips. On an exception it stores an error in status and returns an
     * empty list, which makes method_25426 skip the editing widgets.
     */
    private List<EmoteClipDescriptor> load() {
        try {
            if (editor == null) {
                editor = new EmoteAnimationSettingsEditor(source);
            }
            return editor.clips();
        } catch (Exception exception) {
            status = EmoteAnimationSettingsLabels.error(
                    "Could not load animation settings", exception);
            return List.of();
        }
    }

    /**
     * Writes to the current entry's state id, or to "main" when the editor reports no current
     * entry. Exceptions become a status message. clip is set here because the Save button is only
     * built after a clip was chosen.
     */
    private void save() {
        try {
            final EmoteStateEntrySettings current = editor.current();
            editor.save(current == null ? "main" : current.stateId(), clip.id(), mode,
                    loopMillis);
            status = "Saved canonical main-state settings. Reload the draft in Blockbench.";
        } catch (Exception exception) {
            status = EmoteAnimationSettingsLabels.error(
                    "Could not save animation settings", exception);
        }
    }

    /**
     * Steps the loop by one second and wraps after two minutes. For example, 5000 becomes 6000,
     * and 120000, or any larger loaded value, becomes 1000. The label is then refreshed to match.
     */
    private void cycleDuration() {
        loopMillis = loopMillis >= 120_000L ? 1_000L : loopMillis + 1_000L;
        durationButton.method_25355(
                EmoteAnimationSettingsLabels.duration(loopMillis));
    }

    /**
     * Copies the file's current entry settings into the fields once. It returns false when the
     * stored clip id matches no listed clip. Later calls answer from loadedValues and clip, so a
     * failed match stays failed.
     */
    private boolean loadCurrentValues(final List<EmoteClipDescriptor> clips) {
        if (loadedValues) {
            return clip != null;
        }
        final EmoteStateEntrySettings current = editor.current();
        if (current != null) {
            clip = clips.stream()
                    .filter(value -> value.id().equals(current.clipId()))
                    .findFirst()
                    .orElse(null);
            // When no listed clip has the stored id, the form is withheld rather than showing some
            // other clip that a save would then write.
            if (clip == null) {
                status = "Initial animation uses an actor role this editor cannot "
                        + "safely remap.";
                loadedValues = true;
                return false;
            }
            mode = current.mode();
            // For other modes, loopMillis keeps its default or current value, which a later switch
            // to LOOP_FOR starts from.
            if (mode == EmoteLogicProgram.AnimationMode.LOOP_FOR) {
                loopMillis = current.loopDurationMillis();
            }
        }
        loadedValues = true;
        return true;
    }

    /**
     * Without clipButton, the panel holds only the heading, a taller status text and the Done
     * slot. Otherwise it adds the selector row, the duration slot and the action row.
     */
    @Override
    protected UiNode retainedRoot() {
        if (clipButton == null) {
            return panel(
                    text("animation-settings/heading", "Animation Settings", 26.0,
                            HEADING_STYLE),
                    text("animation-settings/status", status, 54.0, MUTED_STYLE),
                    slot(DONE_SLOT_ID, 20.0));
        }
        return panel(
                text("animation-settings/heading", "Animation Settings", 26.0,
                        HEADING_STYLE),
                text("animation-settings/intro",
                        "Choose how the initial main state plays.", 20.0, MUTED_STYLE),
                UiComponents.panel(id("animation-settings/selectors"),
                        LayoutSpec.builder(LayoutDirection.ROW)
                                .preferredSize(-1.0, 20.0)
                                .gap(8.0)
                                .build(),
                        UiStyle.none(),
                        growingSlot(CLIP_SLOT_ID),
                        growingSlot(MODE_SLOT_ID)),
                slot(DURATION_SLOT_ID, 20.0),
                text("animation-settings/status", status, 36.0, MUTED_STYLE),
                UiComponents.panel(id("animation-settings/actions"),
                        LayoutSpec.builder(LayoutDirection.ROW)
                                .preferredSize(-1.0, 20.0)
                                .gap(8.0)
                                .build(),
                        UiStyle.none(),
                        growingSlot(SAVE_SLOT_ID),
                        growingSlot(DONE_SLOT_ID)));
    }

    @Override
    protected void afterRetainedLayout(final UiFrame frame) {
        place(clipButton, retainedHost().bounds(CLIP_SLOT_ID));
        place(modeButton, retainedHost().bounds(MODE_SLOT_ID));
        place(durationButton, retainedHost().bounds(DURATION_SLOT_ID));
        place(saveButton, retainedHost().bounds(SAVE_SLOT_ID));
        place(doneButton, retainedHost().bounds(DONE_SLOT_ID));
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    private static UiNode panel(final UiNode... children) {
        return UiComponents.panel(id("animation-settings/panel"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.68, 0.72)
                        .minimumSize(280.0, 210.0)
                        .maximumSize(700.0, 400.0)
                        .padding(Insets.all(14.0))
                        .gap(8.0)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                        .build(),
                PANEL_STYLE,
                children);
    }

    private static UiNode text(
            final String path,
            final String value,
            final double height,
            final UiStyle style) {
        return UiComponents.text(id(path), value,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, height)
                        .build(),
                style);
    }

    private static UiNode slot(final Identifier id, final double height) {
        return UiComponents.panel(id,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1.0, height)
                        .build(),
                UiStyle.none());
    }

    /**
     * A zero preferred width with grow 1.0 means the two slots in a row take their width from
     * growing rather than from their content.
     */
    private static UiNode growingSlot(final Identifier id) {
        return UiComponents.panel(id,
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(0.0, 20.0)
                        .grow(1.0)
                        .build(),
                UiStyle.none());
    }

    private static UiStyle textStyle(final String color, final String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1.0);
    }

    /**
     * Rounds the bounds to whole pixels and clamps width and height to at least 1, so a slot 0.4
     * wide still gives a 1-pixel widget. The unrounded bounds then go to MenuUiRuntime.bindWidget.
     * A null widget or null bounds changes nothing.
     */
    private static void place(final class_339 widget, final UiRect bounds) {
        if (widget == null || bounds == null) {
            return;
        }
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private static Identifier id(final String path) {
        return Identifier.of("sybevex", path);
    }
}
