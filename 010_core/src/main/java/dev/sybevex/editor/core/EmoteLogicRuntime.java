/*
 * An event-driven state machine over one program. start enters the initial state, dispatch handles
 * outside events, advance moves a per-state clock that fires timers and loop-for clip ends,
 * finishAnimation reports that a play-once clip ended, and forceAbort stops the machine. Each call
 * returns a Snapshot whose lastActions hold only the actions produced by that call. Entering a
 * state increments stateGeneration and resets the clock and the fired sets, so a finishAnimation
 * report tagged with an older generation is ignored.
 */
package dev.sybevex.editor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Interpreter for one imported emote's logic program. It emits actions only; it never changes animation state directly.
 */
public final class EmoteLogicRuntime {
    private final EmoteLogicProgram program;
    private final Map<String, EmoteLogicProgram.State> states;
    /**
     * afterMillis values already fired in the current state, so each timer threshold fires at most
     * once per state entry.
     */
    private final Set<Long> firedTimers = new HashSet<>();
    /**
     * Clips whose finished event has already been dispatched in the current state. finishAnimation
     * and advance share this set so the same clip end is not handled twice.
     */
    private final Set<String> finishedEntryClips = new HashSet<>();
    private boolean started;
    private Termination termination = Termination.NONE;
    private String stateId;
    private long stateElapsedMillis;
    private long stateGeneration;
    private List<EmoteLogicProgram.Action> lastActions = List.of();

    public EmoteLogicRuntime(EmoteLogicProgram program) {
        this.program = Objects.requireNonNull(program, "program");
        this.states = new HashMap<>();
        // Indexed by id. If two states share an id, the later one wins.
        for (EmoteLogicProgram.State state : program.states()) {
            states.put(state.id(), state);
        }
    }

    public Snapshot start() {
        // Only the first start enters the initial state. A repeated start, or a start after an
        // abort, returns empty actions.
        if (!started && termination == Termination.NONE) {
            started = true;
            lastActions = enter(program.initialState());
        } else {
            lastActions = List.of();
        }
        return snapshot();
    }

    public Snapshot dispatch(EmoteLogicProgram.Event event) {
        Objects.requireNonNull(event, "event");
        // Passing these types in directly would bypass the once-per-state bookkeeping, so they are
        // ignored here.
        if (event instanceof EmoteLogicProgram.TimerElapsedEvent
            || event instanceof EmoteLogicProgram.AnimationFinishedEvent) {
            // Timer and animation-finished events only come from advance() and finishAnimation().
            lastActions = List.of();
            return snapshot();
        }
        return dispatchInternal(event);
    }

    public Snapshot finishAnimation(String clipId, long stateGeneration) {
        EmoteLogicProgram.AnimationFinishedEvent event =
            new EmoteLogicProgram.AnimationFinishedEvent(clipId);
        EmoteLogicProgram.PlayAnimationAction entry =
            started && !complete() ? finiteEntryAction(clipId) : null;
        boolean currentMatchingRule = started && !complete() && states.get(stateId).rules().stream()
            .anyMatch(rule -> rule.event().equals(event));
        // The report is ignored when its generation is stale, when the clip already finished, when
        // the clip is not a finite enter-played clip of the current state, or when its mode is not
        // ONCE, since advance produces loop-for ends. It is also ignored when no rule listens for
        // it.
        if (stateGeneration != this.stateGeneration
            || finishedEntryClips.contains(clipId)
            || entry == null
            || entry.mode() != EmoteLogicProgram.AnimationMode.ONCE
            || !currentMatchingRule) {
            lastActions = List.of();
            return snapshot();
        }
        // Recorded before dispatch, so a repeated report in the same state is dropped.
        finishedEntryClips.add(clipId);
        return dispatchInternal(event);
    }

    private Snapshot dispatchInternal(EmoteLogicProgram.Event event) {
        // Enter rules run only through enter(), so a dispatched enter event does nothing.
        if (!started || complete() || event instanceof EmoteLogicProgram.EnterEvent) {
            lastActions = List.of();
            return snapshot();
        }
        ArrayList<EmoteLogicProgram.Action> visuals = new ArrayList<>();
        EmoteLogicProgram.Action controlAction = null;
        // Every matching play action is collected in declaration order.
        for (EmoteLogicProgram.Rule rule : states.get(stateId).rules()) {
            if (!rule.event().equals(event)) {
                continue;
            }
            if (rule.action() instanceof EmoteLogicProgram.PlayAnimationAction) {
                visuals.add(rule.action());
            } else if (controlAction == null) {
                // Only the first matching control action is used.
                controlAction = rule.action();
            }
        }
        // Play actions come first, then the control action, then the next state's enter actions.
        // For example, state a with [cancel -> play wave, cancel -> state("b")] yields [play wave,
        // state("b"), b's enter actions].
        ArrayList<EmoteLogicProgram.Action> actions = new ArrayList<>(visuals);
        if (controlAction instanceof EmoteLogicProgram.TransitionAction transition) {
            actions.add(controlAction);
            actions.addAll(enter(transition.state()));
        } else if (controlAction instanceof EmoteLogicProgram.CompleteAction) {
            termination = Termination.COMPLETED;
            actions.add(controlAction);
        }
        lastActions = List.copyOf(actions);
        return snapshot();
    }

    public Snapshot advance(long deltaMillis) {
        // A negative delta is ignored and does not move the clock backwards.
        if (!started || complete() || deltaMillis < 0) {
            lastActions = List.of();
            return snapshot();
        }
        stateElapsedMillis = saturatingAdd(stateElapsedMillis, deltaMillis);
        long generationBeforeAdvance = stateGeneration;
        List<ScheduledBoundary> due = dueBoundaries();
        ArrayList<EmoteLogicProgram.Action> accumulatedActions = new ArrayList<>();
        lastActions = List.of();
        for (ScheduledBoundary boundary : due) {
            // Once a boundary changes state or completes, the remaining boundaries from the old
            // state are dropped. The new state's clock starts at 0 and does not get the rest of
            // the delta.
            if (stateGeneration != generationBeforeAdvance || complete()) {
                break;
            }
            // Adding to the fired sets both checks for and records the first firing.
            boolean firstFiring = boundary.event() instanceof EmoteLogicProgram.AnimationFinishedEvent finished
                ? finishedEntryClips.add(finished.clipId())
                : boundary.event() instanceof EmoteLogicProgram.TimerElapsedEvent timer
                    && firedTimers.add(timer.afterMillis());
            if (!firstFiring) {
                continue;
            }
            Snapshot snapshot = dispatchInternal(boundary.event());
            accumulatedActions.addAll(snapshot.lastActions());
        }
        lastActions = List.copyOf(accumulatedActions);
        return snapshot();
    }

    /**
     * Does not overwrite an earlier COMPLETED, and works even before start.
     */
    public Snapshot forceAbort() {
        if (!complete()) {
            termination = Termination.FORCED_ABORT;
        }
        lastActions = List.of();
        return snapshot();
    }

    /**
     * Collects boundaries reached by the clock: loop-for enter clips whose duration has passed
     * (priority 0), and timers (priority 1), with duplicate timer values kept once per pass. The
     * sort is by time, then loop ends before timers at the same time, then rule order. For
     * example, at 2500 ms, timers 1000 and 2000 plus a 2000 ms loop run as timer 1000, then the
     * loop end, then timer 2000.
     */
    private List<ScheduledBoundary> dueBoundaries() {
        List<EmoteLogicProgram.Rule> rules = states.get(stateId).rules();
        ArrayList<ScheduledBoundary> due = new ArrayList<>();
        Set<Long> scheduledTimers = new HashSet<>();
        for (int index = 0; index < rules.size(); index++) {
            EmoteLogicProgram.Rule rule = rules.get(index);
            if (rule.event() instanceof EmoteLogicProgram.EnterEvent
                && rule.action() instanceof EmoteLogicProgram.PlayAnimationAction play
                && play.mode() == EmoteLogicProgram.AnimationMode.LOOP_FOR
                && play.loopDurationMillis() <= stateElapsedMillis
                && !finishedEntryClips.contains(play.clipId())) {
                due.add(new ScheduledBoundary(
                    play.loopDurationMillis(), 0, index,
                    new EmoteLogicProgram.AnimationFinishedEvent(play.clipId())));
                continue;
            }
            if (rule.event() instanceof EmoteLogicProgram.TimerElapsedEvent timer
                && timer.afterMillis() <= stateElapsedMillis
                && !firedTimers.contains(timer.afterMillis())
                && scheduledTimers.add(timer.afterMillis())) {
                due.add(new ScheduledBoundary(timer.afterMillis(), 1, index, timer));
            }
        }
        due.sort(Comparator
            .comparingLong(ScheduledBoundary::afterMillis)
            .thenComparingInt(ScheduledBoundary::priority)
            .thenComparingInt(ScheduledBoundary::declarationOrder));
        return List.copyOf(due);
    }

    /**
     * Returns null when the current state does not enter-play this clip in a finite mode.
     */
    private EmoteLogicProgram.PlayAnimationAction finiteEntryAction(String clipId) {
        return states.get(stateId).rules().stream()
            .filter(rule -> rule.event() instanceof EmoteLogicProgram.EnterEvent)
            .map(EmoteLogicProgram.Rule::action)
            .filter(EmoteLogicProgram.PlayAnimationAction.class::isInstance)
            .map(EmoteLogicProgram.PlayAnimationAction.class::cast)
            .filter(action -> action.mode().isFinite() && action.clipId().equals(clipId))
            .findFirst().orElse(null);
    }

    public Snapshot snapshot() {
        return new Snapshot(started, termination, stateId, stateElapsedMillis,
            stateGeneration, lastActions);
    }

    /**
     * Clearing both sets lets timers and clip ends fire again in the new state. All enter-rule
     * actions are returned, not just play actions.
     */
    private List<EmoteLogicProgram.Action> enter(String nextState) {
        stateId = nextState;
        stateGeneration++;
        stateElapsedMillis = 0;
        firedTimers.clear();
        finishedEntryClips.clear();
        return states.get(stateId).rules().stream()
            .filter(rule -> rule.event() instanceof EmoteLogicProgram.EnterEvent)
            .map(EmoteLogicProgram.Rule::action)
            .toList();
    }

    private boolean complete() {
        return termination != Termination.NONE;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping, e.g. (MAX_VALUE - 10) + 20 gives MAX_VALUE. Both
     * operands are non-negative here.
     */
    private static long saturatingAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    public enum Termination { NONE, COMPLETED, FORCED_ABORT }

    private record ScheduledBoundary(long afterMillis, int priority, int declarationOrder,
                                     EmoteLogicProgram.Event event) {
    }

    public record Snapshot(boolean started, Termination termination, String stateId,
                           long stateElapsedMillis, long stateGeneration,
                           List<EmoteLogicProgram.Action> lastActions) {
        /**
         * Termination must be non-null, and lastActions is copied into an unmodifiable list.
         */
        public Snapshot {
            Objects.requireNonNull(termination, "termination");
            lastActions = List.copyOf(Objects.requireNonNull(lastActions, "lastActions"));
        }

        public boolean complete() {
            return termination != Termination.NONE;
        }

        public boolean forcedAbort() {
            return termination == Termination.FORCED_ABORT;
        }
    }
}
