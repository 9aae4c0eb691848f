/*
 * Defines the immutable model of an emote logic graph, made of states that hold rules, where each
 * rule pairs an event with an action. Nested records check their own values, such as IDs, clip
 * names, timer and blend ranges, as they are built. The top-level constructor then runs the checks
 * that need every state at once, in this order: schema and counts, unique IDs, the initial state,
 * per-state rule consistency, and reachability from the initial state. Any violation throws
 * IllegalArgumentException, so a program that exists has passed all of them.
 */
package dev.sybevex.editor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable, validated model for authored emote state logic.
 */
public record EmoteLogicProgram(
        String schemaVersion,
        String initialState,
        List<State> states) {

    /**
     * The constructor accepts only this exact string.
     */
    public static final String SCHEMA_VERSION = "sybevex.emote.logic.v0";
    public static final int MAXIMUM_STATES = 16;
    /**
     * Both caps apply: a single state may hold 16 rules, but the 64-rule total means at most four
     * full states fit, and 16 full states (256 rules) is rejected.
     */
    public static final int MAXIMUM_RULES = 64;
    public static final int MAXIMUM_RULES_PER_STATE = 16;

    public EmoteLogicProgram {
        if (!SCHEMA_VERSION.equals(schemaVersion)) {
            throw new IllegalArgumentException(
                    "Unsupported emote logic schema: " + schemaVersion);
        }
        // The initial state is format-checked here; whether it names an existing state is checked
        // once byId is built.
        requireLocalId(initialState, "initial state");
        // Copying rejects a null list or null entries and leaves states unmodifiable, so later
        // checks and callers see a fixed list.
        states = immutableCopy(states, "states");
        if (states.isEmpty() || states.size() > MAXIMUM_STATES) {
            throw new IllegalArgumentException("Emote logic requires from 1 through 16 states");
        }
        // putIfAbsent returns the earlier state when an ID repeats, which is how duplicates are
        // detected while the map is filled.
        Map<String, State> byId = new LinkedHashMap<>();
        int totalRules = 0;
        for (State state : states) {
            State previous = byId.putIfAbsent(state.id(), state);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate emote state: " + state.id());
            }
            totalRules += state.rules().size();
        }
        if (totalRules > MAXIMUM_RULES) {
            throw new IllegalArgumentException("Emote logic supports at most 64 total rules");
        }
        if (!byId.containsKey(initialState)) {
            throw new IllegalArgumentException("Initial emote state does not exist: " + initialState);
        }
        // Per-state checks need the complete byId map because a transition may target any state;
        // they also ensure every transition target exists, which validateReachability depends on.
        for (State state : states) {
            validateStateRules(state, byId);
        }
        validateReachability(initialState, states, byId);
    }

    /**
     * Events serve as map keys through record equality, so two InputPressedEvent(ACTION_1) rules
     * share one key and every EnterEvent equals every other.
     */
    private static void validateStateRules(State state, Map<String, State> byId) {
        Set<Rule> exactRules = new HashSet<>();
        Map<Event, Integer> controlCounts = new HashMap<>();
        Map<Event, Set<String>> visualTargets = new HashMap<>();
        Set<String> finiteEntryClips = new HashSet<>();

        // The first pass collects clips started on entry in a finite mode (once or loop_for), so
        // the animation_finished check below works wherever the enter rule sits in the list.
        for (Rule rule : state.rules()) {
            if (rule.event() instanceof EnterEvent
                    && rule.action() instanceof PlayAnimationAction play
                    && play.mode().isFinite() && !finiteEntryClips.add(play.clipId())) {
                throw new IllegalArgumentException("State " + state.id()
                        + " starts finite clip " + play.clipId()
                        + " more than once; use target all for shared playback");
            }
        }

        for (Rule rule : state.rules()) {
            // Rule is a record, so an exact duplicate is one with an equal event and an equal
            // action.
            if (!exactRules.add(rule)) {
                throw new IllegalArgumentException(
                        "State " + state.id() + " has a duplicate rule");
            }
            if (rule.event() instanceof EnterEvent
                    && !(rule.action() instanceof PlayAnimationAction)) {
                throw new IllegalArgumentException("State entry may only play animations");
            }
            if (rule.action() instanceof PlayAnimationAction play) {
                // isLooping includes loop_for, so every looping mode may start only on enter,
                // while once clips may start on any event.
                if (play.mode().isLooping() && !(rule.event() instanceof EnterEvent)) {
                    throw new IllegalArgumentException(
                            "Looping clips may only start when entering a state");
                }
                // Targets are tracked per event: a target may appear once, and all excludes any
                // other. For example, enter playing on leader and then on all fails, as does all
                // followed by leader.
                Set<String> targets = visualTargets.computeIfAbsent(
                        rule.event(), ignored -> new HashSet<>());
                if (targets.contains(play.target()) || targets.contains("all")
                        || "all".equals(play.target()) && !targets.isEmpty()) {
                    throw new IllegalArgumentException("State " + state.id()
                            + " has overlapping animation targets for " + rule.event().type());
                }
                targets.add(play.target());
            }
            // Transitions and completions both count as control actions, and an event may have at
            // most one of them.
            if (rule.action() instanceof TransitionAction transition) {
                if (!byId.containsKey(transition.state())) {
                    throw new IllegalArgumentException("State " + state.id()
                            + " transitions to missing state " + transition.state());
                }
                incrementControlCount(controlCounts, rule.event(), state.id());
            } else if (rule.action() instanceof CompleteAction) {
                incrementControlCount(controlCounts, rule.event(), state.id());
            }
            // An animation_finished rule must name a clip collected by the first pass; waiting for
            // a once clip started only by a timer rule, for example, is rejected.
            if (rule.event() instanceof AnimationFinishedEvent finished
                    && !finiteEntryClips.contains(finished.clipId())) {
                throw new IllegalArgumentException("State " + state.id()
                        + " waits for an animation it does not start finitely on entry");
            }
        }
        // An event with a control action may not also play animations, whatever the rule order.
        for (Event event : controlCounts.keySet()) {
            if (visualTargets.containsKey(event)) {
                throw new IllegalArgumentException("State " + state.id()
                        + " mixes animation and control actions for " + event.type());
            }
        }
    }

    private static void incrementControlCount(
            Map<Event, Integer> controlCounts, Event event, String stateId) {
        // merge stores 1 for a new event or adds 1 to the existing count and returns the new
        // value, so the second control action for an event yields 2 and fails.
        int count = controlCounts.merge(event, 1, Integer::sum);
        if (count > 1) {
            throw new IllegalArgumentException(
                    "State " + stateId + " has ambiguous control actions for " + event.type());
        }
    }

    private static void validateReachability(
            String initialState, List<State> states, Map<String, State> byId) {
        // Breadth-first search along transition actions from the initial state; reachable.add
        // returns false for a state already seen, so each state is queued at most once and cycles
        // end.
        Set<String> reachable = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        reachable.add(initialState);
        pending.add(initialState);
        while (!pending.isEmpty()) {
            // The lookup cannot return null, because the initial state and every transition target
            // were already confirmed to exist.
            State state = byId.get(pending.removeFirst());
            for (Rule rule : state.rules()) {
                if (rule.action() instanceof TransitionAction transition
                        && reachable.add(transition.state())) {
                    pending.addLast(transition.state());
                }
            }
        }
        // A state that no path of transitions reaches from the initial state fails, even if it has
        // transitions of its own.
        for (State state : states) {
            if (!reachable.contains(state.id())) {
                throw new IllegalArgumentException(
                        "State " + state.id() + " is unreachable from " + initialState);
            }
        }
    }

    /**
     * Shared by TimerElapsedEvent and loop_for animation durations; both bounds are inclusive.
     */
    public static final long MINIMUM_TIMER_MILLIS = 50L;
    public static final long MAXIMUM_TIMER_MILLIS = 120_000L;

    public static final int MAXIMUM_BLEND_MILLIS = 2_000;

    /**
     * A lowercase letter followed by up to 63 of a-z, 0-9, dot, underscore or hyphen, so at most
     * 64 characters.
     */
    private static final Pattern LOCAL_ID =
            Pattern.compile("^[a-z][a-z0-9._-]{0,63}$");
    /**
     * Clip IDs take the form namespace:path; the namespace may start with a digit, and the path
     * also allows slashes. The longest match is 64 + 1 + 127 = 192 characters.
     */
    private static final Pattern CLIP_ID =
            Pattern.compile("^[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}$");

    private static void requireLocalId(String value, String label) {
        if (value == null || !LOCAL_ID.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " must be a lowercase local ID");
        }
    }

    /**
     * all is reserved as a PlayAnimationAction target, so no role may take that name.
     */
    private static void requireRoleId(String value, String label) {
        requireLocalId(value, label);
        if ("all".equals(value)) {
            throw new IllegalArgumentException(label + " cannot use the reserved all target");
        }
    }

    private static void requireClipId(String value) {
        // The length test runs before the regex and rejects anything over 192 characters.
        if (value == null || value.length() > 192
                || !CLIP_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Animation clip must be a namespaced clip ID");
        }
    }

    /**
     * A null list throws IllegalArgumentException, but a null element throws NullPointerException
     * from requireNonNull; List.copyOf returns an unmodifiable list.
     */
    private static <T> List<T> immutableCopy(List<T> values, String label) {
        if (values == null) {
            throw new IllegalArgumentException(label + " cannot be null");
        }
        ArrayList<T> copy = new ArrayList<>(values.size());
        for (T value : values) {
            copy.add(Objects.requireNonNull(value, label + " cannot contain null"));
        }
        return List.copyOf(copy);
    }

    public record State(String id, List<Rule> rules) {
        /**
         * Each state needs 1 through 16 rules; the program-wide 64-rule total is checked
         * separately by the enclosing constructor.
         */
        public State {
            requireLocalId(id, "state ID");
            rules = immutableCopy(rules, "state rules");
            if (rules.isEmpty() || rules.size() > MAXIMUM_RULES_PER_STATE) {
                throw new IllegalArgumentException(
                        "An emote state requires from 1 through 16 rules");
            }
        }
    }

    public record Rule(Event event, Action action) {
        public Rule {
            Objects.requireNonNull(event, "event");
            Objects.requireNonNull(action, "action");
        }
    }

    /**
     * type() returns the schema string that EmoteLogicJsonEvents writes and matches on.
     */
    public sealed interface Event permits EnterEvent, ParticipantJoinedEvent,
            AnimationFinishedEvent, InputPressedEvent, TimerElapsedEvent, CancelEvent {

        String type();
    }

    public record EnterEvent() implements Event {

        @Override
        public String type() {
            return "enter";
        }
    }

    public record ParticipantJoinedEvent(String role) implements Event {

        public ParticipantJoinedEvent {
            requireRoleId(role, "participant role");
        }

        @Override
        public String type() {
            return "participant_joined";
        }
    }

    public record AnimationFinishedEvent(String clipId) implements Event {

        public AnimationFinishedEvent {
            requireClipId(clipId);
        }

        @Override
        public String type() {
            return "animation_finished";
        }
    }

    public record InputPressedEvent(LogicalInput input) implements Event {

        public InputPressedEvent {
            Objects.requireNonNull(input, "input");
        }

        @Override
        public String type() {
            return "input_pressed";
        }
    }

    public record TimerElapsedEvent(long afterMillis) implements Event {

        public TimerElapsedEvent {
            if (afterMillis < MINIMUM_TIMER_MILLIS || afterMillis > MAXIMUM_TIMER_MILLIS) {
                throw new IllegalArgumentException(
                        "Timer must be from 50 through 120000 ms");
            }
        }

        @Override
        public String type() {
            return "timer_elapsed";
        }
    }

    public record CancelEvent() implements Event {

        @Override
        public String type() {
            return "cancel";
        }
    }

    /**
     * Each constant carries its schema string; fromSchemaValue scans the four constants in order
     * and throws IllegalArgumentException for any other value, including null.
     */
    public enum LogicalInput {
        ACTION_1("action_1"),
        ACTION_2("action_2"),
        ACTION_3("action_3"),
        ACTION_4("action_4");

        private final String schemaValue;

        LogicalInput(String schemaValue) {
            this.schemaValue = schemaValue;
        }

        public String schemaValue() {
            return schemaValue;
        }

        public static LogicalInput fromSchemaValue(String value) {
            for (LogicalInput input : values()) {
                if (input.schemaValue.equals(value)) {
                    return input;
                }
            }
            throw new IllegalArgumentException(
                    "Use action_1, action_2, action_3, or action_4 instead of a raw key");
        }
    }

    public sealed interface Action permits PlayAnimationAction, TransitionAction, CompleteAction {

        String type();
    }

    public enum AnimationMode {
        ONCE("once"),
        LOOP("loop"),
        LOOP_UNTIL_INTERRUPTED("loop_until_interrupted"),
        LOOP_FOR("loop_for");

        private final String schemaValue;

        AnimationMode(String schemaValue) {
            this.schemaValue = schemaValue;
        }

        public String schemaValue() {
            return schemaValue;
        }

        /**
         * loop_for counts as both looping and finite; once is finite without looping, and loop and
         * loop_until_interrupted are looping but never finite.
         */
        public boolean isLooping() {
            return this == LOOP || this == LOOP_UNTIL_INTERRUPTED || this == LOOP_FOR;
        }

        /**
         * A fixed-length playback that ends on its own.
         */
        public boolean isFinite() {
            return this == ONCE || this == LOOP_FOR;
        }
    }

    public record PlayAnimationAction(
            String clipId,
            String target,
            AnimationMode mode,
            long loopDurationMillis,
            int blendMillis) implements Action {

        public PlayAnimationAction {
            requireClipId(clipId);
            // all skips the role check; any other target must be a local ID other than all.
            if (!"all".equals(target)) {
                requireRoleId(target, "animation target");
            }
            Objects.requireNonNull(mode, "mode");
            // loopDurationMillis must be 50 through 120000 for loop_for and exactly 0 for every
            // other mode; once with 500, for example, fails.
            if (mode == AnimationMode.LOOP_FOR) {
                if (loopDurationMillis < MINIMUM_TIMER_MILLIS
                        || loopDurationMillis > MAXIMUM_TIMER_MILLIS) {
                    throw new IllegalArgumentException(
                            "Timed animation loop must be from 50 through 120000 ms");
                }
            } else if (loopDurationMillis != 0L) {
                throw new IllegalArgumentException(
                        "Only loop_for animations may declare a loop duration");
            }
            if (blendMillis < 0 || blendMillis > MAXIMUM_BLEND_MILLIS) {
                throw new IllegalArgumentException("Animation blend must be from 0 through 2000 ms");
            }
        }

        /**
         * Passes a zero loop duration, so this form works for every mode except loop_for, which
         * would fail the range check.
         */
        public PlayAnimationAction(
                String clipId, String target, AnimationMode mode, int blendMillis) {
            this(clipId, target, mode, 0L, blendMillis);
        }

        @Override
        public String type() {
            return "play_animation";
        }
    }

    public record TransitionAction(String state) implements Action {

        /**
         * Only the ID format is checked here; whether the target state exists is checked by
         * validateStateRules.
         */
        public TransitionAction {
            requireLocalId(state, "transition state");
        }

        @Override
        public String type() {
            return "transition";
        }
    }

    /**
     * A completion counts as a control action in validateStateRules, just as a transition does.
     */
    public record CompleteAction() implements Action {

        @Override
        public String type() {
            return "complete";
        }
    }
}
