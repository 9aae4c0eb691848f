/*
 * Keeps bounded undo and redo stacks of before/after pairs. Callers record each finished edit. To
 * step, they peek for the change, checked against the state now shown, apply it themselves, then
 * call complete to move it to the other stack. A failed edit or a mismatched peek empties both
 * stacks.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/**
 * Undo and redo stacks of recorded before/after states. A change is replayed only while the
 * current state still matches the side it starts from; otherwise the history no longer describes
 * what is on screen and is dropped.
 */
final class WardrobeUndoHistory<T> {
    /**
     * The 51st push drops the oldest change from the bottom of the undo deque.
     */
    private static final int LIMIT = 50;

    private final Deque<Change<T>> undo = new ArrayDeque<>();
    private final Deque<Change<T>> redo = new ArrayDeque<>();

    record Change<T>(T before, T after) {}

    /** Records a finished edit; an edit that changed nothing is not recorded. */
    void record(T before, T after) {
        if (Objects.equals(before, after)) return;
        undo.push(new Change<>(before, after));
        if (undo.size() > LIMIT) undo.removeLast();
        redo.clear();
    }

    /** An edit that failed part way leaves a state the history cannot replay across. */
    void failed(T before, T after) {
        if (!Objects.equals(before, after)) clear();
    }

    /** The change an undo or redo would apply to {@code current}, or null when there is none. */
    Change<T> peek(boolean forward, T current) {
        Change<T> change = (forward ? redo : undo).peek();
        if (change == null) return null;
        // Undo starts from a change's after state and redo from its before state: after record(A,
        // B), an undo peek with current B returns the change, while with current C it resets both
        // stacks and throws.
        if (!Objects.equals(forward ? change.before() : change.after(), current)) {
            clear();
            throw new IllegalStateException("Accessories changed since that edit. History was reset.");
        }
        return change;
    }

    /** Moves a replayed change to the other stack. */
    void complete(boolean forward, Change<T> change) {
        Deque<Change<T>> from = forward ? redo : undo;
        // Identity check: if the stacks changed between peek and complete, the change is no longer
        // on top and nothing moves.
        if (from.peek() != change) return;
        from.pop();
        (forward ? undo : redo).push(change);
    }

    void clear() {
        undo.clear();
        redo.clear();
    }
}
