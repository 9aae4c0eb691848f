/*
 * Builds a setup screen for the seven emote wheel slots, with a slot list, a list of converted
 * emote candidates and action buttons placed by a retained layout tree. Widgets are first created
 * in method_25426 at a placeholder size. retainedRoot then describes panels keyed by the same
 * identifiers, and afterRetainedLayout copies each laid-out rectangle onto the matching widget.
 * Refresh, drop import, assign and clear all follow one pattern: set the status text, start an
 * asynchronous call on the shared LocalEmoteWheelRuntime, and gate buttons through updateButtons.
 * On completion each one stores the returned snapshot or scan and rebuilds the widgets, but only
 * while this screen is still current.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7919;

/**
 * Emote wheel setup rendered by the retained UI runtime. Every dropped BBModel is validated and converted to the
 * local .sybevex format before it can be assigned to a wheel slot.
 */
public final class EmoteWheelSetupScreen extends FabricRetainedUiScreen {
    /**
     * These identifiers link layout panels in retainedRoot to widgets in afterRetainedLayout, so
     * each one must appear in both places or its widget keeps its placeholder bounds.
     */
    private static final Identifier SLOT_LIST_ID = id("emote-wheel-setup/slot-list");
    private static final Identifier EMOTE_LIST_ID = id("emote-wheel-setup/emote-list");
    private static final Identifier REFRESH_ID = id("emote-wheel-setup/refresh");
    private static final Identifier RUNNER_ID = id("emote-wheel-setup/runner");
    private static final Identifier ASSIGN_ID = id("emote-wheel-setup/assign");
    private static final Identifier CLEAR_ID = id("emote-wheel-setup/clear");
    private static final Identifier DONE_ID = id("emote-wheel-setup/done");
    private static final UiStyle PANEL_STYLE = new UiStyle("color.surface", "color.text", "typography.body",
            "metric.radius.large", "metric.shadow.soft", true, 0.97D);
    private static final UiStyle LIST_STYLE = new UiStyle("color.surface.raised", "color.text", "typography.body",
            "metric.radius.medium", null, true, 0.94D);
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");

    private final class_437 parent;
    private final LocalEmoteWheelRuntime runtime;

    /**
     * Holds the last known slot state, which is null until the runtime has one; while it is null,
     * assignment() reports every slot as empty.
     */
    private LocalEmoteWheelStore.Snapshot snapshot;
    /**
     * Holds the latest package scan, which is null until the first scan completes; until then
     * emoteOptions() returns an empty list.
     */
    private LocalEmoteWheelStore.ScanResult scan;
    private EditorSelectionList<Integer> slotList;
    private EditorSelectionList<LocalEmoteWheelStore.Candidate> emoteList;
    private class_4185 assignButton;
    private class_4185 clearButton;
    private class_4185 refreshButton;
    private class_4185 runnerButton;
    private class_4185 doneButton;
    /**
     * Zero-based slot index from 0 to 6 that defaults to 0; user-facing text always shows it plus
     * one.
     */
    private int selectedSlot;
    private LocalEmoteWheelStore.Candidate selectedCandidate;
    /**
     * Guards against reloading more than once, because widget setup runs again after each
     * asynchronous result and would otherwise start another reload every time.
     */
    private boolean initialLoadStarted;
    /**
     * Chooses the status text style in retainedRoot; every status change sets this flag together
     * with status.
     */
    private boolean statusError;
    private String status = "Loading converted emotes and saved wheel slots...";

    public EmoteWheelSetupScreen(class_437 parent) {
        this(parent, LocalEmoteWheelRuntime.instance());
    }

    /**
     * The runtime is injectable here, while the public constructor uses the shared instance. The
     * snapshot is seeded from whatever the runtime already holds, so saved slots can show before
     * the first reload finishes.
     */
    EmoteWheelSetupScreen(class_437 parent, LocalEmoteWheelRuntime runtime) {
        super(class_2561.method_43470("Sybevex Emote Wheel Setup"), parent);
        this.parent = Objects.requireNonNull(parent, "parent");
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.snapshot = runtime.snapshot().orElse(null);
    }

    @Override
    protected void method_25426() {
        // Lists and buttons start at 1x1 at the origin and get their real bounds in
        // afterRetainedLayout. Options are read from the current snapshot and scan, and the
        // current selections are passed back in so they survive a rebuild.
        slotList = method_37063(new EditorSelectionList<>(class_310.method_1551(), class_2561.method_43470("Wheel slots"),
                0, 0, 1, 1, 30, slotOptions(), selectedSlot, this::selectSlot));
        emoteList = method_37063(new EditorSelectionList<>(class_310.method_1551(), class_2561.method_43470("Converted emotes"),
                0, 0, 1, 1, 30, emoteOptions(), selectedCandidate, this::selectCandidate));
        refreshButton = method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Packages"), button -> refreshAll())
                .method_46434(0, 0, 1, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Rescan validated .sybevex packages from sybevex/dev/emotes")))
                .method_46431());
        runnerButton = method_37063(class_4185.method_46430(class_2561.method_43470("Full Runner"), button -> openFullRunner())
                .method_46434(0, 0, 1, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Open the raw .bbmodel actor, prop, skin, and camera creator preview")))
                .method_46431());
        assignButton = method_37063(class_4185.method_46430(class_2561.method_43470("Assign"), button -> assignSelected())
                .method_46434(0, 0, 1, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(
                        "Assign the selected converted one-player, prop-free emote to this slot")))
                .method_46431());
        clearButton = method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), button -> clearSelected())
                .method_46434(0, 0, 1, 20).method_46431());
        doneButton = method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(0, 0, 1, 20).method_46431());
        // Button enablement depends on the runtime's busy state and on the selections, so it is
        // recomputed on every setup.
        updateButtons();
        // Only the first setup triggers a load; later rebuilds reuse the data already fetched.
        if (!initialLoadStarted) {
            initialLoadStarted = true;
            refreshAll();
        }
    }

    @Override
    protected UiNode retainedRoot() {
        // Failure messages use a separate colour key; any other status uses the muted style.
        UiStyle statusStyle = statusError
                ? textStyle("color.presence.dnd", "typography.body") : MUTED_STYLE;
        // The outer column takes 90% of the screen, clamped between 300x230 and 1080x720. The
        // lists row grows to fill the remaining height and splits its width 2:3 between slots and
        // emotes. The two action rows stay 20 high.
        return UiComponents.panel(id("emote-wheel-setup/panel"), LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.90D, 0.90D).minimumSize(300.0D, 230.0D).maximumSize(1080.0D, 720.0D)
                        .padding(Insets.all(12.0D)).gap(8.0D)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER).build(), PANEL_STYLE,
                text("emote-wheel-setup/heading", "Emote Wheel Setup", 27.0D, HEADING_STYLE),
                text("emote-wheel-setup/status", status, 24.0D, statusStyle),
                UiComponents.panel(id("emote-wheel-setup/lists"), LayoutSpec.builder(LayoutDirection.ROW)
                                .preferredSize(-1.0D, 0.0D).grow(1.0D).gap(8.0D).build(), UiStyle.none(),
                        growingSurface(SLOT_LIST_ID, 2.0D), growingSurface(EMOTE_LIST_ID, 3.0D)),
                actionRow("emote-wheel-setup/tools", REFRESH_ID, RUNNER_ID),
                actionRow("emote-wheel-setup/actions", ASSIGN_ID, CLEAR_ID, DONE_ID));
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // Bounds are looked up by identifier. If a bound is missing, place and placeList ignore it
        // and the widget stays where it was.
        placeList(slotList, retainedHost().bounds(SLOT_LIST_ID));
        placeList(emoteList, retainedHost().bounds(EMOTE_LIST_ID));
        place(refreshButton, retainedHost().bounds(REFRESH_ID));
        place(runnerButton, retainedHost().bounds(RUNNER_ID));
        place(assignButton, retainedHost().bounds(ASSIGN_ID));
        place(clearButton, retainedHost().bounds(CLEAR_ID));
        place(doneButton, retainedHost().bounds(DONE_ID));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_29638(List<Path> paths) {
        // A drop while the runtime is busy is rejected with an error status; it is not queued for
        // later.
        if (runtime.isBusy()) {
            statusError = true;
            status = "Wait for the current emote-wheel operation before importing another draft.";
            updateButtons();
            return;
        }
        // Accepts exactly one file whose name ends in .bbmodel, compared case-insensitively. Two
        // files, or a single .sybevex file, both end up here.
        if (paths.size() != 1 || !isBbmodel(paths.get(0))) {
            statusError = true;
            status = "Drop exactly one .bbmodel emote draft; it will be converted before assignment.";
            updateButtons();
            return;
        }
        Path source = paths.get(0);
        statusError = false;
        status = "Validating and converting dropped draft " + sourceName(source) + "...";
        // updateButtons runs after the import starts so that it sees the runtime's busy state for
        // this import.
        CompletableFuture<LocalEmoteWheelStore.Candidate> imported = runtime.importBbmodel(source);
        updateButtons();
        finishImport(imported);
    }

    @Override
    public void method_25419() {
        // Closing always returns to the parent screen given at construction.
        field_22787.method_1507(parent);
    }

    private void refreshAll() {
        statusError = false;
        status = "Refreshing saved slots and validated .sybevex emote packages...";
        // Reload and scan start together and are combined into one RefreshResult. If either fails,
        // the combined future fails and the handler reports it through setFailure.
        CompletableFuture<LocalEmoteWheelStore.Snapshot> loaded = runtime.reload();
        CompletableFuture<LocalEmoteWheelStore.ScanResult> scanned = runtime.scan();
        updateButtons();
        loaded.thenCombine(scanned, RefreshResult::new).whenComplete((result, failure) -> {
            // Results may arrive after the user has left this screen; they are ignored unless this
            // instance is still the client's current screen.
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure != null || result == null) {
                setFailure("Could not refresh the local emote wheel", failure);
                return;
            }
            snapshot = result.snapshot();
            scan = result.scan();
            // A previous selection survives only if a scanned candidate has the same file name and
            // the same package hash. A package rebuilt with a new hash is therefore deselected.
            if (selectedCandidate != null) {
                selectedCandidate = scan.candidates().stream()
                        .filter(candidate -> candidate.fileName().equals(selectedCandidate.fileName())
                                && candidate.packageHash().equals(selectedCandidate.packageHash()))
                        .findFirst().orElse(null);
            }
            // Counts scan warnings, plus recovered slots, plus one when the state recovery is
            // anything but NONE. For example, 2 scan warnings, 1 recovered slot and a non-NONE
            // recovery give 4.
            int warnings = scan.warnings().size() + snapshot.recoveredSlots().size()
                    + (snapshot.stateRecovery() == LocalEmoteWheelStore.StateRecovery.NONE ? 0 : 1);
            long experimentalScaleCount = scan.candidates().stream()
                    .filter(candidate -> candidate.emote().playerScaleUsage().detected())
                    .count();
            statusError = false;
            status = "Found " + scan.candidates().size() + " converted package(s); " + warnings
                    + " bounded warning(s); " + experimentalScaleCount + " use experimental player scaling.";
            // Rebuilds the widgets so that both lists are regenerated from the new snapshot and
            // scan.
            method_41843();
        });
    }

    /**
     * Works in two stages: it waits for the conversion, then rescans so the new package appears in
     * the list. The new package is then selected by matching both file name and hash.
     */
    private void finishImport(CompletableFuture<LocalEmoteWheelStore.Candidate> imported) {
        imported.whenComplete((candidate, failure) -> {
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure != null || candidate == null) {
                setFailure("Could not convert the emote draft", failure);
                return;
            }
            statusError = false;
            status = "Converted " + candidate.sourceFileName() + " to " + candidate.fileName()
                    + "; refreshing converted emotes...";
            CompletableFuture<LocalEmoteWheelStore.ScanResult> rescanned = runtime.scan();
            updateButtons();
            rescanned.whenComplete((updated, scanFailure) -> {
                if (field_22787.field_1755 != this) {
                    return;
                }
                if (scanFailure != null || updated == null) {
                    setFailure("Converted the draft but could not refresh emotes", scanFailure);
                    return;
                }
                scan = updated;
                selectedCandidate = scan.candidates().stream()
                        .filter(current -> current.fileName().equals(candidate.fileName())
                                && current.packageHash().equals(candidate.packageHash()))
                        .findFirst().orElse(null);
                // If the rescan does not return the converted package, this is shown as an error
                // and nothing stays selected.
                if (selectedCandidate == null) {
                    statusError = true;
                    status = "Converted " + candidate.sourceFileName() + " to " + candidate.fileName()
                            + ", but validation did not return its package.";
                } else if (selectedCandidate.gameplayCompatible()) {
                    statusError = false;
                    status = "Converted " + selectedCandidate.sourceFileName() + " to "
                            + selectedCandidate.fileName() + "." + experimentalScaleSuffix(selectedCandidate)
                            + " Choose a slot and Assign.";
                } else {
                    statusError = true;
                    status = "Converted " + selectedCandidate.sourceFileName() + " to "
                            + selectedCandidate.fileName()
                            + "; gameplay currently needs one actor and no props.";
                }
                method_41843();
            });
        });
    }

    /**
     * Assigning needs a selected candidate that is gameplay compatible. Either failed check only
     * updates the status and starts no runtime call.
     */
    private void assignSelected() {
        if (selectedCandidate == null) {
            statusError = true;
            status = "Select a converted .sybevex emote before assigning a slot.";
            return;
        }
        if (!selectedCandidate.gameplayCompatible()) {
            statusError = true;
            status = "That package remains preview-only: gameplay currently needs one actor and no props.";
            return;
        }
        statusError = false;
        // The candidate and slot are captured before the call, so the success message names what
        // was requested even if the selection changes while the save runs.
        LocalEmoteWheelStore.Candidate requested = selectedCandidate;
        int requestedSlot = selectedSlot;
        status = "Validating and saving " + requested.sourceFileName() + " from "
                + requested.fileName() + "...";
        CompletableFuture<LocalEmoteWheelStore.Snapshot> assigned = runtime.assign(requestedSlot, requested);
        updateButtons();
        assigned.whenComplete((saved, failure) -> {
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure != null || saved == null) {
                setFailure("Could not assign the emote", failure);
            } else {
                snapshot = saved;
                statusError = false;
                // Adds one to the zero-based slot index for display, so slot index 0 is reported
                // as slot 1.
                status = requested.sourceFileName() + " (" + requested.fileName()
                        + ") assigned to slot " + (requestedSlot + 1) + ".";
                method_41843();
            }
        });
    }

    /**
     * Does not check that the slot holds an assignment; updateButtons enables Clear only when it
     * does.
     */
    private void clearSelected() {
        int requestedSlot = selectedSlot;
        statusError = false;
        status = "Clearing slot " + (requestedSlot + 1) + "...";
        CompletableFuture<LocalEmoteWheelStore.Snapshot> cleared = runtime.clear(requestedSlot);
        updateButtons();
        cleared.whenComplete((saved, failure) -> {
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure != null || saved == null) {
                setFailure("Could not clear the emote slot", failure);
            } else {
                snapshot = saved;
                statusError = false;
                status = "Slot " + (requestedSlot + 1) + " is empty.";
                method_41843();
            }
        });
    }

    private void selectSlot(int slot) {
        selectedSlot = slot;
        updateButtons();
    }

    private void selectCandidate(LocalEmoteWheelStore.Candidate candidate) {
        selectedCandidate = Objects.requireNonNull(candidate, "candidate");
        // Selecting an incompatible candidate is allowed but marked as an error, and updateButtons
        // then keeps Assign disabled.
        statusError = !candidate.gameplayCompatible();
        status = candidate.gameplayCompatible()
                ? "Selected " + candidate.sourceFileName() + " (" + candidate.fileName() + ")."
                        + experimentalScaleSuffix(candidate) + " Choose a wheel slot and Assign."
                : candidate.sourceFileName() + " (" + candidate.fileName()
                        + ") is preview-only until world props and synchronized actors are implemented.";
        updateButtons();
    }

    private void openFullRunner() {
        // The preview gets a new setup screen as its parent, not this one. Returning from the
        // preview therefore starts a fresh instance whose first setup reloads all data.
        field_22787.method_1507(new EmotePreviewScreen(new EmoteWheelSetupScreen(parent)));
    }

    private List<EditorSelectionList.Option<Integer>> slotOptions() {
        // Always produces seven entries, one per slot, even when the snapshot holds fewer; slots
        // without an assignment show "Empty". Each label carries the slot's angle from
        // EmoteWheelGeometry, cast to whole degrees.
        List<EditorSelectionList.Option<Integer>> options = new ArrayList<>(7);
        for (int slot = 0; slot < 7; slot++) {
            LocalEmoteWheelStore.Assignment assignment = assignment(slot);
            class_2561 secondary = assignment == null
                    ? class_2561.method_43470("Empty")
                    : class_2561.method_43470(assignment.sourceFileName() + " -> " + assignment.fileName());
            class_2561 badge = assignment == null
                    ? class_5244.field_39003
                    : class_2561.method_43470(assignmentBadge(assignment));
            options.add(new EditorSelectionList.Option<>(slot,
                    class_2561.method_43470("Slot " + (slot + 1) + " · "
                            + (int) EmoteWheelGeometry.slotDegrees(slot) + "°"),
                    secondary, badge));
        }
        return options;
    }

    private List<EditorSelectionList.Option<LocalEmoteWheelStore.Candidate>> emoteOptions() {
        if (scan == null) {
            return List.of();
        }
        List<EditorSelectionList.Option<LocalEmoteWheelStore.Candidate>> options = new ArrayList<>(scan.candidates().size());
        for (LocalEmoteWheelStore.Candidate candidate : scan.candidates()) {
            options.add(new EditorSelectionList.Option<>(candidate,
                    class_2561.method_43470(candidate.sourceFileName()),
                    class_2561.method_43470(candidate.fileName() + " · "
                            + candidate.emote().displayName()),
                    class_2561.method_43470(candidateBadge(candidate))));
        }
        return options;
    }

    private LocalEmoteWheelStore.Assignment assignment(int slot) {
        // Out-of-range indices and a missing snapshot both yield null, the same result as an
        // unassigned slot.
        return snapshot == null || slot < 0 || slot >= snapshot.slots().size()
                ? null : snapshot.slots().get(slot).assignment().orElse(null);
    }

    private static String experimentalScaleSuffix(LocalEmoteWheelStore.Candidate candidate) {
        return candidate.emote().playerScaleUsage().detected()
                ? " Experimental player scaling detected; moderation may disable it." : "";
    }

    /**
     * PREVIEW takes precedence, so an incompatible candidate never shows the SCALE* marker even
     * when player scaling is detected.
     */
    private static String candidateBadge(LocalEmoteWheelStore.Candidate candidate) {
        if (!candidate.gameplayCompatible()) {
            return "PREVIEW";
        }
        return candidate.emote().playerScaleUsage().detected() ? "SCALE*" : "READY";
    }

    /**
     * Applies the same badge rule as candidateBadge, but to a saved assignment.
     */
    private static String assignmentBadge(LocalEmoteWheelStore.Assignment assignment) {
        if (!assignment.gameplayCompatible()) {
            return "PREVIEW";
        }
        return assignment.emote().playerScaleUsage().detected() ? "SCALE*" : "READY";
    }

    /**
     * The null checks cover calls made before method_25426 has created the buttons. The runner and
     * done buttons are never disabled here.
     */
    private void updateButtons() {
        boolean busy = runtime.isBusy();
        if (assignButton != null) {
            assignButton.field_22763 = !busy && selectedCandidate != null
                    && selectedCandidate.gameplayCompatible();
        }
        if (clearButton != null) {
            // Clear needs a saved assignment in the selected slot.
            clearButton.field_22763 = !busy && assignment(selectedSlot) != null;
        }
        if (refreshButton != null) {
            refreshButton.field_22763 = !busy;
        }
    }

    /**
     * Every failure path goes through this method, so the error flag, the message and the button
     * state always change together.
     */
    private void setFailure(String prefix, Throwable failure) {
        statusError = true;
        status = prefix + ": " + LocalEmoteWheelRuntime.failureMessage(failure);
        updateButtons();
    }

    /**
     * A null path, or a path with no file-name element, is rejected before the extension check.
     */
    private static boolean isBbmodel(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bbmodel");
    }

    /**
     * Copies at most 128 characters and replaces control characters with spaces for the status
     * text. For example, a name containing a tab prints with a space in its place.
     */
    private static String sourceName(Path path) {
        String raw = path.getFileName() == null ? "emote.bbmodel" : path.getFileName().toString();
        StringBuilder readable = new StringBuilder(Math.min(raw.length(), 128));
        for (int index = 0; index < raw.length() && readable.length() < 128; index++) {
            char character = raw.charAt(index);
            readable.append(Character.isISOControl(character) ? ' ' : character);
        }
        return readable.toString();
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(id(path), value, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1.0D, height).build(), style);
    }

    private static UiNode growingSurface(Identifier identifier, double grow) {
        return UiComponents.panel(identifier, LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(0.0D, -1.0D).grow(grow).build(), LIST_STYLE);
    }

    /**
     * Each identifier gets an empty cell 20 high with grow 1, so the cells in a row have equal
     * grow factors. The button is moved onto its cell later in afterRetainedLayout.
     */
    private static UiNode actionRow(String path, Identifier... slots) {
        UiNode[] children = new UiNode[slots.length];
        for (int index = 0; index < slots.length; index++) {
            children[index] = UiComponents.panel(slots[index], LayoutSpec.builder(LayoutDirection.COLUMN)
                    .preferredSize(0.0D, 20.0D).grow(1.0D).build(), UiStyle.none());
        }
        return UiComponents.panel(id(path), LayoutSpec.builder(LayoutDirection.ROW)
                .preferredSize(-1.0D, 20.0D).gap(8.0D).build(), UiStyle.none(), children);
    }

    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1.0D);
    }

    /**
     * Rounds the layout doubles to whole pixels and keeps width and height at least 1.
     * MenuUiRuntime.bindWidget receives the unrounded bounds.
     */
    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null || bounds == null) {
            return;
        }
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    /**
     * Width, height and top are applied in one call taking width, height and y; x is set
     * separately afterwards.
     */
    private static void placeList(EditorSelectionList<?> list, UiRect bounds) {
        if (list == null || bounds == null) {
            return;
        }
        list.method_57714(Math.max(1, (int) Math.round(bounds.width())),
                Math.max(1, (int) Math.round(bounds.height())), (int) Math.round(bounds.y()));
        list.method_46421((int) Math.round(bounds.x()));
    }

    /**
     * All element identifiers share the sybevex namespace.
     */
    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }

    /**
     * Pairs the reload and scan results so that thenCombine can deliver both to one handler.
     */
    private record RefreshResult(LocalEmoteWheelStore.Snapshot snapshot, LocalEmoteWheelStore.ScanResult scan) {
    }
}
