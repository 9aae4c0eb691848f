package dev.sybevex.ui.engine;

import dev.sybevex.ui.api.UiEditorDocumentAdapter;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/// Bounded undo/redo stack that stores snapshots through an editor document adapter.
public final class UiEditorHistory<T> {
    /// Maximum number of reversible edits retained by default.
    public static final int DEFAULT_LIMIT = 50;

    /// Largest permitted retained history length.
    public static final int MAXIMUM_LIMIT = 200;

    private final UiEditorDocumentAdapter<T> adapter;
    private final List<T> past;
    private final T present;
    private final List<T> future;
    private final int limit;

    private UiEditorHistory(@NotNull UiEditorDocumentAdapter<T> adapter, @NotNull List<T> past,
            @NotNull T present, @NotNull List<T> future, int limit) {
        this.adapter = adapter;
        // Defensive copies make each history immutable, so every transition builds a new instance
        // and older instances stay valid.
        this.past = Collections.unmodifiableList(new ArrayList<>(past));
        this.present = present;
        this.future = Collections.unmodifiableList(new ArrayList<>(future));
        this.limit = limit;
    }

    /// Opens a history with the default retained-edit limit.
    public static <T> @NotNull UiEditorHistory<T> open(@NotNull UiEditorDocumentAdapter<T> adapter, @NotNull T document) {
        return open(adapter, document, DEFAULT_LIMIT);
    }

    /// Opens a history retaining at most `limit` undo snapshots.
    public static <T> @NotNull UiEditorHistory<T> open(@NotNull UiEditorDocumentAdapter<T> adapter,
            @NotNull T document, int limit) {
        Objects.requireNonNull(adapter, "adapter");
        // The limit must be 1 through MAXIMUM_LIMIT. A limit of zero could never keep the snapshot
        // that commit pushes.
        if (limit < 1 || limit > MAXIMUM_LIMIT) {
            throw new IllegalArgumentException("Editor history limit must be from 1 through " + MAXIMUM_LIMIT);
        }
        T present = snapshot(adapter, document);
        return new UiEditorHistory<>(adapter, List.of(), present, List.of(), limit);
    }

    /// Records `document` as the edited state and clears redo.
    public @NotNull UiEditorHistory<T> commit(@NotNull T document) {
        // The incoming document is validated first, so an invalid document throws before any
        // history is built.
        T next = snapshot(adapter, document);
        List<T> nextPast = new ArrayList<>(past.size() + 1);
        nextPast.addAll(past);
        // The outgoing state is copied again instead of sharing the held reference.
        nextPast.add(snapshot(adapter, present));
        // Trimming drops the oldest entries. With limit 50 and 51 entries, indices 1 through 50
        // are kept.
        if (nextPast.size() > limit) {
            nextPast = new ArrayList<>(nextPast.subList(nextPast.size() - limit, nextPast.size()));
        }
        return new UiEditorHistory<>(adapter, nextPast, next, List.of(), limit);
    }

    /// Moves backwards by one edit, or returns this unchanged when nothing exists.
    public @NotNull UiEditorHistory<T> undo() {
        if (past.isEmpty()) {
            return this;
        }
        // The last past entry is the most recent state, so it becomes the new present.
        List<T> nextPast = new ArrayList<>(past.subList(0, past.size() - 1));
        List<T> nextFuture = new ArrayList<>(future.size() + 1);
        // The current state goes to the front of the redo list, so redo replays in the same order.
        nextFuture.add(snapshot(adapter, present));
        nextFuture.addAll(future);
        return new UiEditorHistory<>(adapter, nextPast,
                snapshot(adapter, past.get(past.size() - 1)), nextFuture, limit);
    }

    /// Moves forwards by one edit, or returns this unchanged when no redo state exists.
    public @NotNull UiEditorHistory<T> redo() {
        if (future.isEmpty()) {
            return this;
        }
        List<T> nextPast = new ArrayList<>(past.size() + 1);
        nextPast.addAll(past);
        nextPast.add(snapshot(adapter, present));
        // Redo trims the same way as commit, so redoing never grows past beyond the limit.
        if (nextPast.size() > limit) {
            nextPast = new ArrayList<>(nextPast.subList(nextPast.size() - limit, nextPast.size()));
        }
        return new UiEditorHistory<>(adapter, nextPast,
                snapshot(adapter, future.get(0)), new ArrayList<>(future.subList(1, future.size())), limit);
    }

    /// Returns an independent snapshot of the current edited document.
    public @NotNull T present() {
        return snapshot(adapter, present);
    }

    /// Returns true when an undo step exists.
    public boolean canUndo() {
        return !past.isEmpty();
    }

    /// Returns true when a redo step exists.
    public boolean canRedo() {
        return !future.isEmpty();
    }

    /// Returns the number of retained undo snapshots.
    public int pastSize() {
        return past.size();
    }

    /// Returns the number of retained redo snapshots.
    public int futureSize() {
        return future.size();
    }

    /// Returns the retained-edit limit.
    public int limit() {
        return limit;
    }

    /**
     * This fails both on a null input and when the adapter returns null.
     */
    private static <T> @NotNull T snapshot(@NotNull UiEditorDocumentAdapter<T> adapter, @NotNull T document) {
        Objects.requireNonNull(document, "document");
        return Objects.requireNonNull(adapter.validatedSnapshot(document), "validatedSnapshot");
    }
}
