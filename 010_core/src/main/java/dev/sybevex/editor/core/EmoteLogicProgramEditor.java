/*
 * Produces edited copies of an emote logic program instead of changing the one passed in. Each
 * method rebuilds the state list, puts a new State in place of the one it edits, and hands the
 * list to copy, which keeps the schema version and initial state. addState links an existing state
 * to a newly appended state built from entry settings, and addRule appends one rule to a named
 * state. replaceInitialEntry swaps the initial state's entry clip and keeps its animation-finished
 * rules consistent with the new mode, using entryAnimation to find the old clip. An unknown source
 * or target state is rejected with IllegalArgumentException.
 */
package dev.sybevex.editor.core;

import java.util.ArrayList;
import java.util.List;

public final class EmoteLogicProgramEditor {
    private EmoteLogicProgramEditor() {
    }

    /**
     * Points the trigger in fromState at the new state, then appends that state with standard
     * rules. The new state's id is taken from entry.stateId().
     */
    public static EmoteLogicProgram addState(EmoteLogicProgram program,
                                             String fromState,
                                             EmoteLogicProgram.Event trigger,
                                             EmoteStateEntrySettings entry) {
        List<EmoteLogicProgram.State> states = new ArrayList<>();
        boolean sourceFound = false;
        for (EmoteLogicProgram.State state : program.states()) {
            if (state.id().equals(fromState)) {
                sourceFound = true;
                List<EmoteLogicProgram.Rule> rules = new ArrayList<>(state.rules());
                EmoteLogicProgram.Rule transition = new EmoteLogicProgram.Rule(
                    trigger,
                    new EmoteLogicProgram.TransitionAction(entry.stateId())
                );
                // Only the first rule with the same trigger and a completion is replaced. For
                // example, a state ending on animation.finished("wave") -> complete() now moves to
                // the new state on that event instead. With no such rule, the transition is
                // appended.
                boolean replacedCompletion = false;
                for (int index = 0; index < rules.size(); index++) {
                    EmoteLogicProgram.Rule rule = rules.get(index);
                    if (rule.event().equals(trigger) && rule.action() instanceof EmoteLogicProgram.CompleteAction) {
                        rules.set(index, transition);
                        replacedCompletion = true;
                        break;
                    }
                }
                if (!replacedCompletion) {
                    rules.add(transition);
                }
                states.add(new EmoteLogicProgram.State(state.id(), rules));
            } else {
                states.add(state);
            }
        }
        // Checked only after the full scan, so an unknown source state throws before any state is
        // appended.
        if (!sourceFound) {
            throw new IllegalArgumentException("Unknown emote state: " + fromState);
        }

        // The entry rule comes first. Finite modes add a completion when the new state's own clip
        // finishes, and cancel always completes. For example, a once-mode "bow" entry gives [entry
        // rule, animation.finished("bow") -> complete(), cancel -> complete()].
        List<EmoteLogicProgram.Rule> rules = new ArrayList<>();
        rules.add(entry.rule());
        if (entry.mode().isFinite()) {
            rules.add(new EmoteLogicProgram.Rule(
                new EmoteLogicProgram.AnimationFinishedEvent(entry.clipId()),
                new EmoteLogicProgram.CompleteAction()
            ));
        }
        rules.add(new EmoteLogicProgram.Rule(
            new EmoteLogicProgram.CancelEvent(),
            new EmoteLogicProgram.CompleteAction()
        ));
        states.add(new EmoteLogicProgram.State(entry.stateId(), rules));
        return copy(program, states);
    }

    /**
     * Appends to the end of the state's rules with no duplicate check. The runtime acts on only
     * the first matching non-play action for an event, so an appended control rule is ignored if
     * an earlier rule on the same event already has one.
     */
    public static EmoteLogicProgram addRule(EmoteLogicProgram program,
                                            String stateId,
                                            EmoteLogicProgram.Event event,
                                            EmoteLogicProgram.Action action) {
        List<EmoteLogicProgram.State> states = new ArrayList<>();
        boolean found = false;
        for (EmoteLogicProgram.State state : program.states()) {
            if (state.id().equals(stateId)) {
                found = true;
                List<EmoteLogicProgram.Rule> rules = new ArrayList<>(state.rules());
                rules.add(new EmoteLogicProgram.Rule(event, action));
                states.add(new EmoteLogicProgram.State(state.id(), rules));
            } else {
                states.add(state);
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Unknown emote state: " + stateId);
        }
        return copy(program, states);
    }

    public static EmoteLogicProgram replaceInitialEntry(EmoteLogicProgram program, EmoteStateEntrySettings entry) {
        String stateId = program.initialState();
        // Only the initial state can be edited here, so any other target in the settings is
        // rejected before anything is read.
        if (!stateId.equals(entry.stateId())) {
            throw new IllegalArgumentException("Settings must target the initial emote state");
        }
        // orElseThrow throws NoSuchElementException if the program lists no state with the initial
        // id.
        EmoteLogicProgram.State initial = program.states().stream()
            .filter(state -> state.id().equals(stateId))
            .findFirst()
            .orElseThrow();
        // Counts enter rules that play a clip. With more than one, there is no single clip to
        // replace, so the edit is refused.
        long enters = initial.rules().stream()
            .filter(rule -> rule.event() instanceof EmoteLogicProgram.EnterEvent)
            .filter(rule -> rule.action() instanceof EmoteLogicProgram.PlayAnimationAction)
            .count();
        if (enters > 1) {
            throw new IllegalArgumentException("Animation Settings supports one initial-state entry clip");
        }
        // With no entry clip yet, the entry rule is placed first and the existing rules follow. A
        // finished-to-complete rule is added only when the program has a single state, so nothing
        // is added when other states may already handle that event.
        if (enters == 0) {
            List<EmoteLogicProgram.Rule> rules = new ArrayList<>();
            rules.add(entry.rule());
            rules.addAll(initial.rules());
            if (entry.mode().isFinite() && program.states().size() == 1) {
                rules.add(new EmoteLogicProgram.Rule(
                    new EmoteLogicProgram.AnimationFinishedEvent(entry.clipId()),
                    new EmoteLogicProgram.CompleteAction()
                ));
            }
            List<EmoteLogicProgram.State> states = program.states().stream()
                .map(state -> state.id().equals(stateId)
                    ? new EmoteLogicProgram.State(stateId, rules) : state)
                .toList();
            return copy(program, states);
        }

        // Exactly one enter-play rule exists at this point, so entryAnimation finds the clip whose
        // finished rules must follow the change.
        EmoteLogicProgram.PlayAnimationAction previous = entryAnimation(program, stateId);
        List<EmoteLogicProgram.Rule> rules = new ArrayList<>();
        boolean finishedReplaced = false;
        for (EmoteLogicProgram.Rule rule : initial.rules()) {
            // Enter rules keep their event but take the new entry action.
            if (rule.event() instanceof EmoteLogicProgram.EnterEvent) {
                rules.add(new EmoteLogicProgram.Rule(rule.event(), entry.action()));
                continue;
            }
            // Finished rules for the old clip are re-keyed in finite mode and keep their action,
            // e.g. finished("wave") -> state("b") becomes finished("bow") -> state("b"). In
            // endless mode, a single-state completion is dropped, and any other such rule is
            // rejected because the new clip never finishes.
            if (rule.event() instanceof EmoteLogicProgram.AnimationFinishedEvent finished
                && finished.clipId().equals(previous.clipId())) {
                if (entry.mode().isFinite()) {
                    rules.add(new EmoteLogicProgram.Rule(
                        new EmoteLogicProgram.AnimationFinishedEvent(entry.clipId()),
                        rule.action()
                    ));
                    finishedReplaced = true;
                } else if (rule.action() instanceof EmoteLogicProgram.CompleteAction
                    && program.states().size() == 1) {
                    // A previous Endless Loop's one-state completion bridge must be removed.
                } else {
                    throw new IllegalArgumentException(
                        "Change the animation-finished transition before using an endless loop");
                }
            } else {
                rules.add(rule);
            }
        }
        // Adds the single-state completion only when finite mode re-keyed no finished rule, which
        // covers a switch from an endless loop back to a finite mode.
        if (entry.mode().isFinite() && !finishedReplaced && program.states().size() == 1) {
            rules.add(new EmoteLogicProgram.Rule(
                new EmoteLogicProgram.AnimationFinishedEvent(entry.clipId()),
                new EmoteLogicProgram.CompleteAction()
            ));
        }
        List<EmoteLogicProgram.State> states = program.states().stream()
            .map(state -> state.id().equals(stateId)
                ? new EmoteLogicProgram.State(stateId, rules) : state)
            .toList();
        return copy(program, states);
    }

    /**
     * Returns the first play action on an enter rule of the named state, or throws
     * IllegalArgumentException when that state has none or does not exist.
     */
    public static EmoteLogicProgram.PlayAnimationAction entryAnimation(EmoteLogicProgram program, String stateId) {
        return program.states().stream()
            .filter(state -> state.id().equals(stateId))
            .flatMap(state -> state.rules().stream())
            .filter(rule -> rule.event() instanceof EmoteLogicProgram.EnterEvent)
            .map(EmoteLogicProgram.Rule::action)
            .filter(EmoteLogicProgram.PlayAnimationAction.class::isInstance)
            .map(EmoteLogicProgram.PlayAnimationAction.class::cast)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("State has no entry animation: " + stateId));
    }

    private static EmoteLogicProgram copy(EmoteLogicProgram source, List<EmoteLogicProgram.State> states) {
        return new EmoteLogicProgram(source.schemaVersion(), source.initialState(), states);
    }
}
