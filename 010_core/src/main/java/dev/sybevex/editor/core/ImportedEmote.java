/*
 * Holds one imported emote after checking it: its actors, props, prop visibility cues, cosmetic
 * effects, effect locator tracks, movement policy, clips and optional logic program. Each shorter
 * constructor fills the missing parts with defaults and passes them on, until the last constructor
 * checks, copies and stores everything. Sampling methods clamp the requested time into the range
 * zero through the duration, then hand off to the matching Actor, Prop or locator track. Overloads
 * that take a clip ID hand off to that ImportedEmoteClip instead. Player scaling is measured once
 * at construction, and when it is found a fixed warning is added.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.Pose;
import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Immutable once built: list and map fields hold copies taken in the constructor, so changing the
 * caller's collections afterwards has no effect here.
 */
public final class ImportedEmote {
    /**
     * Added to warnings at most once, and only when some actor or bone track carries non-identity
     * scale keyframes.
     */
    public static final String EXPERIMENTAL_PLAYER_SCALE_WARNING =
            "Experimental feature: animated player scaling was detected. "
                    + "Scaling can be suppressed without removing authored position or rotation.";

    /**
     * Stored as an absolute, normalized path, so a relative input is resolved against the process
     * working directory at construction time.
     */
    private final Path source;
    private final String projectId;
    private final String displayName;
    private final String animationName;
    private final long durationMillis;
    private final boolean loop;
    /**
     * Ordered by actor index, so element n - 1 is the actor with index n; sampleActor relies on
     * this.
     */
    private final List<Actor> actors;
    private final List<Prop> props;
    /**
     * Sorted by time and then by prop index; isPropVisible depends on this order to stop its scan
     * early.
     */
    private final List<VisibilityCue> visibilityCues;
    private final CosmeticEffects effects;
    /**
     * Keyed by locator ID; every key is one of the locators declared in effects.
     */
    private final Map<String, EmoteTransformTrack> effectLocatorTracks;
    private final EmoteMovementPolicy movementPolicy;
    private final boolean emoteMirrorAllowed;
    /**
     * Computed from the actor and bone tracks at construction, not supplied by the caller.
     */
    private final PlayerScaleUsage playerScaleUsage;
    private final List<String> warnings;
    /**
     * Never empty; the first entry in iteration order is what defaultClip returns.
     */
    private final Map<String, ImportedEmoteClip> clips;
    /**
     * May be null; logic() wraps it in an Optional.
     */
    private final EmoteLogicProgram logic;

    /**
     * Builds an emote with no props, no visibility cues, empty effects, no locator tracks,
     * stationary movement, mirroring off and a synthesized legacy clip.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                List.of(),
                List.of(),
                warnings
        );
    }

    /**
     * Same defaults as the shortest constructor, but keeps the given props.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                List.of(),
                warnings
        );
    }

    /**
     * Adds visibility cues; effects stay empty and no locator is animated.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                visibilityCues,
                CosmeticEffects.empty(),
                Map.of(),
                warnings
        );
    }

    /**
     * Takes effects but animates none of their locators.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            CosmeticEffects effects,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                visibilityCues,
                effects,
                Map.of(),
                warnings
        );
    }

    /**
     * Defaults the movement policy to stationary.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            CosmeticEffects effects,
            Map<String, EmoteTransformTrack> effectLocatorTracks,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                visibilityCues,
                effects,
                effectLocatorTracks,
                EmoteMovementPolicy.stationary(),
                warnings
        );
    }

    /**
     * Leaves wearer mirroring off, which any actor count passes.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            CosmeticEffects effects,
            Map<String, EmoteTransformTrack> effectLocatorTracks,
            EmoteMovementPolicy movementPolicy,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                visibilityCues,
                effects,
                effectLocatorTracks,
                movementPolicy,
                false,
                warnings
        );
    }

    /**
     * Passing null for both clips and logic makes the main constructor build a single legacy clip
     * from this emote's own timeline data.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            CosmeticEffects effects,
            Map<String, EmoteTransformTrack> effectLocatorTracks,
            EmoteMovementPolicy movementPolicy,
            boolean emoteMirrorAllowed,
            List<String> warnings
    ) {
        this(
                source,
                projectId,
                displayName,
                animationName,
                durationMillis,
                loop,
                actors,
                props,
                visibilityCues,
                effects,
                effectLocatorTracks,
                movementPolicy,
                emoteMirrorAllowed,
                null,
                null,
                warnings
        );
    }

    /**
     * Checks run in a fixed order: text fields, duration, actors, mirroring, props, cues, effect
     * locators, warnings, clips. The first failed rule throws IllegalArgumentException, or
     * NullPointerException for a required null argument.
     */
    public ImportedEmote(
            Path source,
            String projectId,
            String displayName,
            String animationName,
            long durationMillis,
            boolean loop,
            List<Actor> actors,
            List<Prop> props,
            List<VisibilityCue> visibilityCues,
            CosmeticEffects effects,
            Map<String, EmoteTransformTrack> effectLocatorTracks,
            EmoteMovementPolicy movementPolicy,
            boolean emoteMirrorAllowed,
            Map<String, ImportedEmoteClip> clips,
            EmoteLogicProgram logic,
            List<String> warnings
    ) {
        this.source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        // requireText returns the stripped string, so surrounding whitespace is never stored.
        this.projectId = requireText(projectId, "projectId");
        this.displayName = requireText(displayName, "displayName");
        this.animationName = requireText(animationName, "animationName");
        // A zero duration is rejected as well as a negative one; the time clamps elsewhere assume
        // an upper bound of at least one millisecond.
        if (durationMillis <= 0L) {
            throw new IllegalArgumentException("Emote duration must be positive");
        }
        this.durationMillis = durationMillis;
        this.loop = loop;
        // The list is copied before any check, so the stored list is the same one that was
        // validated.
        List<Actor> copiedActors = new ArrayList<>(Objects.requireNonNull(actors, "actors"));
        if (copiedActors.isEmpty() || copiedActors.size() > 4) {
            throw new IllegalArgumentException("An emote needs one through four actors");
        }
        // Indices must be exactly 1, 2, 3 in list order. For example, actors with indices 1 and 3
        // fail at the second position, where 2 is expected.
        for (int index = 0; index < copiedActors.size(); index++) {
            if (copiedActors.get(index).index() != index + 1) {
                throw new IllegalArgumentException("Emote actor indices must be contiguous");
            }
        }
        this.actors = List.copyOf(copiedActors);
        // Checked after the actor count is known; mirroring is accepted only for a solo emote.
        if (emoteMirrorAllowed && copiedActors.size() != 1) {
            throw new IllegalArgumentException("Wearer emote mirroring requires exactly one actor");
        }
        this.emoteMirrorAllowed = emoteMirrorAllowed;
        List<Prop> copiedProps = new ArrayList<>(Objects.requireNonNull(props, "props"));
        // A one-actor emote allows up to two props; two to four actors allow up to six, which
        // matches the one-through-six range enforced by Prop.
        int maximumProps = copiedActors.size() == 1 ? 2 : 6;
        if (copiedProps.size() > maximumProps) {
            throw new IllegalArgumentException(
                    "An emote with " + copiedActors.size() + " actor(s) supports at most " + maximumProps
                            + " props"
            );
        }
        // IDs and source UUIDs are tracked in separate sets, so each must be unique on its own.
        // Two props sharing either value are rejected.
        Set<String> propIds = new HashSet<>();
        Set<String> propSourceUuids = new HashSet<>();
        // As with actors, prop indices must run 1, 2, 3 in list order, so the prop with index n
        // sits at position n - 1.
        for (int index = 0; index < copiedProps.size(); index++) {
            Prop prop = Objects.requireNonNull(copiedProps.get(index), "prop");
            if (prop.index() != index + 1) {
                throw new IllegalArgumentException("Emote prop indices must be contiguous");
            }
            if (!propIds.add(prop.id()) || !propSourceUuids.add(prop.sourceUuid())) {
                throw new IllegalArgumentException("Emote prop IDs and source UUIDs must be unique");
            }
        }
        this.props = List.copyOf(copiedProps);
        List<VisibilityCue> copiedVisibilityCues = new ArrayList<>(
                Objects.requireNonNull(visibilityCues, "visibilityCues")
        );
        // Ordering by time and then prop index lets isPropVisible stop at the first cue later than
        // the queried time. It also makes the stored order independent of the order the caller
        // supplied.
        copiedVisibilityCues.sort(Comparator
                .comparingLong(VisibilityCue::atMillis)
                .thenComparingInt(VisibilityCue::propIndex));
        Set<String> visibilityKeys = new HashSet<>();
        // Each cue is checked after sorting, so a null cue makes the sort's comparator throw
        // before requireNonNull is reached.
        for (VisibilityCue cue : copiedVisibilityCues) {
            Objects.requireNonNull(cue, "visibilityCue");
            // VisibilityCue already rejects indices below one and negative times; this adds the
            // emote's actual prop count and duration. A cue at exactly durationMillis is allowed.
            if (cue.propIndex() > copiedProps.size() || cue.atMillis() > durationMillis) {
                throw new IllegalArgumentException(
                        "Emote Prop visibility Cue is outside the playable timeline"
                );
            }
            // The key joins prop index and time, e.g. prop 2 at 500 ms gives "2:500", so two cues
            // for the same prop at the same time collide.
            String key = cue.propIndex() + ":" + cue.atMillis();
            if (!visibilityKeys.add(key)) {
                throw new IllegalArgumentException(
                        "Emote Prop visibility Cues must be unique per Prop and time"
                );
            }
        }
        this.visibilityCues = List.copyOf(copiedVisibilityCues);
        this.effects = Objects.requireNonNull(effects, "effects");
        // Copied before checking, so the checks and the stored map see the same entries.
        Map<String, EmoteTransformTrack> copiedLocatorTracks = new LinkedHashMap<>(
                Objects.requireNonNull(effectLocatorTracks, "effectLocatorTracks")
        );
        // An emote cannot have more locator tracks than declared locators; the loop below also
        // requires each key to be a declared locator.
        if (copiedLocatorTracks.size() > effects.locators().size()) {
            throw new IllegalArgumentException(
                    "An emote cannot animate more effect locators than it declares"
            );
        }
        for (Map.Entry<String, EmoteTransformTrack> entry : copiedLocatorTracks.entrySet()) {
            if (!effects.locators().containsKey(entry.getKey())) {
                throw new IllegalArgumentException(
                        "Effect locator animation targets an unknown locator " + entry.getKey()
                );
            }
            Objects.requireNonNull(entry.getValue(), "effectLocatorTrack");
        }
        this.effectLocatorTracks = Map.copyOf(copiedLocatorTracks);
        this.movementPolicy = Objects.requireNonNull(movementPolicy, "movementPolicy");
        // Runs on the stored actor list, after the actor checks have passed.
        this.playerScaleUsage = analyzePlayerScale(this.actors);
        List<String> copiedWarnings = new ArrayList<>(Objects.requireNonNull(warnings, "warnings"));
        // A caller that already included the scale warning, for example when rebuilding from an
        // earlier emote's warnings, does not get it twice.
        if (playerScaleUsage.detected()
                && !copiedWarnings.contains(EXPERIMENTAL_PLAYER_SCALE_WARNING)) {
            copiedWarnings.add(EXPERIMENTAL_PLAYER_SCALE_WARNING);
        }
        this.warnings = List.copyOf(copiedWarnings);
        // Legacy path: one clip mirrors the whole emote. Its ID is the clip ID of the first effect
        // cue when one exists, otherwise a fixed sybevex identifier, and its map key is that ID's
        // toString().
        if (clips == null) {
            Identifier legacyId = effects.cues().isEmpty()
                    ? Identifier.of("sybevex", "legacy/emote")
                    : effects.cues().get(0).clipId();
            // Gets the already validated and copied fields, so the legacy clip shares this emote's
            // actors, props, cues, effects and locator tracks.
            ImportedEmoteClip legacy = new ImportedEmoteClip(
                    legacyId,
                    "legacy",
                    animationName,
                    durationMillis,
                    loop,
                    this.actors,
                    this.props,
                    this.visibilityCues,
                    this.effects,
                    this.effectLocatorTracks
            );
            this.clips = Map.of(legacyId.toString(), legacy);
        } else {
            // A LinkedHashMap keeps the caller's iteration order, which decides which clip
            // defaultClip returns.
            LinkedHashMap<String, ImportedEmoteClip> copiedClips = new LinkedHashMap<>();
            clips.forEach((id, clip) -> {
                ImportedEmoteClip checked = Objects.requireNonNull(clip, "clip");
                // Each map key must equal its clip's own ID string; a key that names a different
                // ID is rejected.
                if (!checked.id().toString().equals(id)
                        || copiedClips.putIfAbsent(id, checked) != null) {
                    throw new IllegalArgumentException("Emote clip IDs must be unique map keys");
                }
            });
            // An empty clip map is rejected; a caller who wants the legacy clip must pass null,
            // not an empty map.
            if (copiedClips.isEmpty()) {
                throw new IllegalArgumentException("An emote needs at least one clip");
            }
            this.clips = Collections.unmodifiableMap(copiedClips);
        }
        this.logic = logic;
    }

    public Path source() {
        return source;
    }

    public String projectId() {
        return projectId;
    }

    public String displayName() {
        return displayName;
    }

    public String animationName() {
        return animationName;
    }

    public long durationMillis() {
        return durationMillis;
    }

    public boolean loop() {
        return loop;
    }

    public boolean emoteMirrorAllowed() {
        return emoteMirrorAllowed;
    }

    public List<Actor> actors() {
        return actors;
    }

    public List<Prop> props() {
        return props;
    }

    public List<VisibilityCue> visibilityCues() {
        return visibilityCues;
    }

    public CosmeticEffects effects() {
        return effects;
    }

    public Map<String, EmoteTransformTrack> effectLocatorTracks() {
        return effectLocatorTracks;
    }

    public EmoteMovementPolicy movementPolicy() {
        return movementPolicy;
    }

    /**
     * Samples this emote's own locator track, ignoring clips. A locator with no track gives the
     * identity transform. Time is clamped first: with a 2000 ms duration, 2500 samples at 2000 and
     * -10 samples at 0.
     */
    public Transform sampleEffectLocator(String locatorId, long timelineMillis) {
        Objects.requireNonNull(locatorId, "locatorId");
        EmoteTransformTrack track = effectLocatorTracks.get(locatorId);
        if (track == null) {
            return Transform.identity();
        }
        return track.sample(Math.max(0L, Math.min(timelineMillis, durationMillis)));
    }

    /**
     * Starts from the prop's default visibility and applies every cue for that prop up to the
     * clamped time, so the last such cue wins. For example, default visible with cues (1, 500,
     * hide) and (1, 1200, show): at 1000 ms prop 1 is hidden, and the scan stops at the 1200 cue.
     */
    public boolean isPropVisible(int propIndex, long timelineMillis) {
        if (propIndex < 1 || propIndex > props.size()) {
            throw new IllegalArgumentException("Unknown emote prop " + propIndex);
        }

        long boundedTime = Math.max(0L, Math.min(timelineMillis, durationMillis));
        boolean visible = props.get(propIndex - 1).defaultVisible();
        for (VisibilityCue cue : visibilityCues) {
            if (cue.atMillis() > boundedTime) {
                break;
            }
            if (cue.propIndex() == propIndex) {
                visible = cue.visible();
            }
        }
        return visible;
    }

    /**
     * Uses the named clip's props and cues; an unknown clip ID throws from clip().
     */
    public boolean isPropVisible(String clipId, int propIndex, long timelineMillis) {
        return clip(clipId).isPropVisible(propIndex, timelineMillis);
    }

    public PlayerScaleUsage playerScaleUsage() {
        return playerScaleUsage;
    }

    public List<String> warnings() {
        return warnings;
    }

    /**
     * Uses the named clip's locator tracks, not this emote's own map.
     */
    public Transform sampleEffectLocator(String clipId, String locatorId, long timelineMillis) {
        return clip(clipId).sampleEffectLocator(locatorId, timelineMillis);
    }
    public Map<String, ImportedEmoteClip> clips() { return clips; }
    /**
     * Unknown IDs throw instead of returning null; a null ID throws NullPointerException.
     */
    public ImportedEmoteClip clip(String clipId) {
        ImportedEmoteClip clip = clips.get(Objects.requireNonNull(clipId, "clipId"));
        if (clip == null) throw new IllegalArgumentException("Unknown emote clip " + clipId);
        return clip;
    }
    /**
     * The constructor never leaves clips empty, so next() always finds an entry; that entry is the
     * legacy clip or the first entry of the caller's map.
     */
    public ImportedEmoteClip defaultClip() { return clips.values().iterator().next(); }
    public Optional<EmoteLogicProgram> logic() { return Optional.ofNullable(logic); }

    /**
     * Gathers the keyframe times of every actor track, bone track, prop track and effect locator
     * track. The TreeSet removes duplicates and sorts them ascending; times outside zero through
     * the duration are then dropped. A track shared by several targets adds its times only once.
     */
    public List<Long> keyframeTimesMillis() {
        TreeSet<Long> times = new TreeSet<>();
        for (Actor actor : actors) {
            addTrackTimes(times, actor.actorTrack);
            actor.boneTracks.values().forEach(track -> addTrackTimes(times, track));
        }
        for (Prop prop : props) {
            addTrackTimes(times, prop.animationTrack);
        }
        effectLocatorTracks.values().forEach(track -> addTrackTimes(times, track));
        times.removeIf(time -> time < 0L || time > durationMillis);
        return List.copyOf(times);
    }

    /**
     * Summary of animated scale across all actor and bone tracks: number of non-identity scale
     * keyframes, number of tracks that have any, componentwise minimum and maximum scale, and
     * whether any track scales axes unequally.
     */
    public record PlayerScaleUsage(
            int nonIdentityKeyframeCount,
            int affectedTargetCount,
            Vector3 minimumScale,
            Vector3 maximumScale,
            boolean nonUniform
    ) {
        /**
         * Starting value before any track is included. Its unit bounds are replaced, not merged,
         * by the first track that shows scaling, so they never pull the range toward one.
         */
        private static final PlayerScaleUsage NONE = new PlayerScaleUsage(
                0,
                0,
                Vector3.ONE,
                Vector3.ONE,
                false
        );

        /**
         * Counts may not be negative. They must also be zero together or non-zero together, since
         * each affected target adds at least one keyframe.
         */
        public PlayerScaleUsage {
            if (nonIdentityKeyframeCount < 0 || affectedTargetCount < 0) {
                throw new IllegalArgumentException("Player scale counts cannot be negative");
            }
            if (nonIdentityKeyframeCount == 0 != (affectedTargetCount == 0)) {
                throw new IllegalArgumentException(
                        "Player scale keyframe and target detection must agree"
                );
            }
            Objects.requireNonNull(minimumScale, "minimumScale");
            Objects.requireNonNull(maximumScale, "maximumScale");
        }

        public boolean detected() {
            return nonIdentityKeyframeCount > 0;
        }

        /**
         * Tracks that are null or have no detected scaling leave the value unchanged. The first
         * detecting track replaces the empty value outright; later ones add to both counts with
         * addExact, which throws ArithmeticException on int overflow, widen the bounds and OR the
         * non-uniform flag. Each detecting track counts as one affected target.
         */
        private PlayerScaleUsage include(EmoteTransformTrack track) {
            if (track == null || !track.scaleUsage().detected()) {
                return this;
            }
            EmoteTransformTrack.ScaleUsage trackUsage = track.scaleUsage();
            if (!detected()) {
                return new PlayerScaleUsage(
                        trackUsage.nonIdentityKeyframeCount(),
                        1,
                        trackUsage.minimumScale(),
                        trackUsage.maximumScale(),
                        trackUsage.nonUniform()
                );
            }
            return new PlayerScaleUsage(
                    Math.addExact(
                            nonIdentityKeyframeCount,
                            trackUsage.nonIdentityKeyframeCount()
                    ),
                    Math.addExact(affectedTargetCount, 1),
                    minimum(minimumScale, trackUsage.minimumScale()),
                    maximum(maximumScale, trackUsage.maximumScale()),
                    nonUniform || trackUsage.nonUniform()
            );
        }

        /**
         * Taken per axis, so the result can mix axes from both inputs: (0.5, 2, 1) and (1, 1, 0.8)
         * give (0.5, 1, 0.8).
         */
        private static Vector3 minimum(Vector3 first, Vector3 second) {
            return new Vector3(
                    Math.min(first.x(), second.x()),
                    Math.min(first.y(), second.y()),
                    Math.min(first.z(), second.z())
            );
        }

        private static Vector3 maximum(Vector3 first, Vector3 second) {
            return new Vector3(
                    Math.max(first.x(), second.x()),
                    Math.max(first.y(), second.y()),
                    Math.max(first.z(), second.z())
            );
        }
    }

    /**
     * Actor and prop tracks may be null, so a missing track adds no times.
     */
    private static void addTrackTimes(Set<Long> times, EmoteTransformTrack track) {
        if (track != null) {
            times.addAll(track.keyframeTimesMillis());
        }
    }

    /**
     * Scale channels are allowed by default; use the three-argument overload to suppress them.
     */
    public EmoteActorPose sampleActor(int actorIndex, long timelineMillis) {
        return sampleActor(actorIndex, timelineMillis, ScaleChannelPolicy.ALLOW);
    }

    /**
     * Rejects indices outside one through the actor count and clamps time to zero through the
     * duration. Actor.sample itself does no clamping.
     */
    public EmoteActorPose sampleActor(
            int actorIndex,
            long timelineMillis,
            ScaleChannelPolicy scalePolicy
    ) {
        if (actorIndex < 1 || actorIndex > actors.size()) {
            throw new IllegalArgumentException("Unknown emote actor " + actorIndex);
        }
        return actors.get(actorIndex - 1).sample(
                Math.max(0L, Math.min(timelineMillis, durationMillis)),
                Objects.requireNonNull(scalePolicy, "scalePolicy")
        );
    }

    /**
     * Uses the named clip's actors; any index or time checks there belong to ImportedEmoteClip.
     */
    public EmoteActorPose sampleActor(
            String clipId,
            int actorIndex,
            long timelineMillis,
            ScaleChannelPolicy scalePolicy
    ) {
        return clip(clipId).sampleActor(actorIndex, timelineMillis, scalePolicy);
    }

    /**
     * Full weight applies the whole animated transform on top of the bind transform.
     */
    public Transform sampleProp(int propIndex, long timelineMillis) {
        return sampleProp(propIndex, timelineMillis, 1.0);
    }

    /**
     * Weight must be finite and from 0 through 1; NaN and infinities fail the isFinite test. Time
     * is clamped to the duration here, while Prop.sample only clamps below zero.
     */
    public Transform sampleProp(int propIndex, long timelineMillis, double weight) {
        if (propIndex < 1 || propIndex > props.size()) {
            throw new IllegalArgumentException("Unknown emote prop " + propIndex);
        }
        if (!Double.isFinite(weight) || weight < 0.0 || weight > 1.0) {
            throw new IllegalArgumentException("Prop blend weight must be from 0 through 1");
        }
        return props.get(propIndex - 1).sample(
                Math.max(0L, Math.min(timelineMillis, durationMillis)),
                weight
        );
    }

    /**
     * Uses the named clip's props; an unknown clip ID throws from clip().
     */
    public Transform sampleProp(String clipId, int propIndex, long timelineMillis, double weight) {
        return clip(clipId).sampleProp(propIndex, timelineMillis, weight);
    }

    /**
     * Shared by emote, actor and prop constructors: null throws NullPointerException with the
     * label, and whitespace-only text throws IllegalArgumentException.
     */
    private static String requireText(String value, String label) {
        String checked = Objects.requireNonNull(value, label).strip();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(label + " cannot be blank");
        }
        return checked;
    }

    /**
     * Only each actor's own track and bone tracks count toward player scale; prop tracks and
     * effect locator tracks are not included.
     */
    private static PlayerScaleUsage analyzePlayerScale(List<Actor> actors) {
        PlayerScaleUsage usage = PlayerScaleUsage.NONE;
        for (Actor actor : actors) {
            usage = usage.include(actor.actorTrack);
            for (EmoteTransformTrack track : actor.boneTracks.values()) {
                usage = usage.include(track);
            }
        }
        return usage;
    }

    /**
     * One participant: a formation offset, pivot offsets, a rig profile, an optional actor-level
     * track and per-bone tracks keyed by bone identifier.
     */
    public static final class Actor {
        private final int index;
        private final String id;
        private final double formationOffsetBlocks;
        private final Vector3 pivotOffsetBlocks;
        private final Map<Identifier, Vector3> bonePivotOffsetsBlocks;
        private final EmoteRigProfile rigProfile;
        private final EmoteTransformTrack actorTrack;
        private final Map<Identifier, EmoteTransformTrack> boneTracks;

        /**
         * Uses a zero pivot, no bone pivot offsets and the SIMPLE rig profile.
         */
        public Actor(
                int index,
                String id,
                double formationOffsetBlocks,
                EmoteTransformTrack actorTrack,
                Map<Identifier, EmoteTransformTrack> boneTracks
        ) {
            this(
                    index,
                    id,
                    formationOffsetBlocks,
                    Vector3.ZERO,
                    Map.of(),
                    EmoteRigProfile.SIMPLE,
                    actorTrack,
                    boneTracks
            );
        }

        /**
         * Same as the full constructor with the SIMPLE rig profile.
         */
        public Actor(
                int index,
                String id,
                double formationOffsetBlocks,
                Vector3 pivotOffsetBlocks,
                Map<Identifier, Vector3> bonePivotOffsetsBlocks,
                EmoteTransformTrack actorTrack,
                Map<Identifier, EmoteTransformTrack> boneTracks
        ) {
            this(
                    index,
                    id,
                    formationOffsetBlocks,
                    pivotOffsetBlocks,
                    bonePivotOffsetsBlocks,
                    EmoteRigProfile.SIMPLE,
                    actorTrack,
                    boneTracks
            );
        }

        /**
         * Checks the index range only; the enclosing emote checks that indices run contiguously
         * from 1. actorTrack may be null and then samples as identity.
         */
        public Actor(
                int index,
                String id,
                double formationOffsetBlocks,
                Vector3 pivotOffsetBlocks,
                Map<Identifier, Vector3> bonePivotOffsetsBlocks,
                EmoteRigProfile rigProfile,
                EmoteTransformTrack actorTrack,
                Map<Identifier, EmoteTransformTrack> boneTracks
        ) {
            if (index < 1 || index > 4) throw new IllegalArgumentException("Actor index must be from one through four");
            if (!Double.isFinite(formationOffsetBlocks)) {
                throw new IllegalArgumentException("Actor formation offset must be finite");
            }
            this.index = index;
            this.id = requireText(id, "actor id");
            this.formationOffsetBlocks = formationOffsetBlocks;
            this.pivotOffsetBlocks = Objects.requireNonNull(pivotOffsetBlocks, "pivotOffsetBlocks");
            // Copying into a LinkedHashMap keeps the caller's bone order, which the Pose built in
            // sample follows.
            this.bonePivotOffsetsBlocks = Collections.unmodifiableMap(new LinkedHashMap<>(
                    Objects.requireNonNull(bonePivotOffsetsBlocks, "bonePivotOffsetsBlocks")
            ));
            this.rigProfile = Objects.requireNonNull(rigProfile, "rigProfile");
            this.actorTrack = actorTrack;
            this.boneTracks = Collections.unmodifiableMap(new LinkedHashMap<>(
                    Objects.requireNonNull(boneTracks, "boneTracks")
            ));
        }

        public int index() { return index; }
        public String id() { return id; }
        public double formationOffsetBlocks() { return formationOffsetBlocks; }
        public Vector3 pivotOffsetBlocks() { return pivotOffsetBlocks; }
        public Map<Identifier, Vector3> bonePivotOffsetsBlocks() { return bonePivotOffsetsBlocks; }
        public EmoteRigProfile rigProfile() { return rigProfile; }
        public EmoteTransformTrack actorTrack() { return actorTrack; }
        public Map<Identifier, EmoteTransformTrack> boneTracks() { return boneTracks; }

        public EmoteActorPose sample(long timelineMillis) {
            return sample(timelineMillis, ScaleChannelPolicy.ALLOW);
        }

        /**
         * Samples each bone track in map order with the same scale policy and wraps the results in
         * a Pose, or Pose.empty() when the actor has no bones. A null actor track gives the
         * identity root transform. The time is passed through unclamped.
         */
        public EmoteActorPose sample(long timelineMillis, ScaleChannelPolicy scalePolicy) {
            ScaleChannelPolicy checkedPolicy = Objects.requireNonNull(scalePolicy, "scalePolicy");
            Map<Identifier, Transform> transforms = new LinkedHashMap<>();
            boneTracks.forEach((boneId, track) -> transforms.put(
                    boneId,
                    track.sample(timelineMillis, checkedPolicy)
            ));
            return new EmoteActorPose(
                    actorTrack == null ? Transform.identity() : actorTrack.sample(
                            timelineMillis,
                            checkedPolicy
                    ),
                    transforms.isEmpty() ? Pose.empty() : new Pose(transforms),
                    pivotOffsetBlocks,
                    bonePivotOffsetsBlocks,
                    rigProfile
            );
        }
    }

    /**
     * An animated object attached to the emote: a bind transform, geometry, an optional animation
     * track and the visibility it has before any cue applies.
     */
    public static final class Prop {
        private final int index;
        private final String id;
        private final String sourceUuid;
        private final String name;
        private final Transform bindTransform;
        private final ImportedCosmetic geometry;
        private final EmoteTransformTrack animationTrack;
        private final boolean defaultVisible;

        /**
         * The pivot becomes a bind transform with identity rotation and unit scale; the prop
         * starts visible.
         */
        public Prop(
                int index,
                String id,
                String sourceUuid,
                String name,
                Vector3 pivotBlocks,
                ImportedCosmetic geometry,
                EmoteTransformTrack animationTrack
        ) {
            this(
                    index,
                    id,
                    sourceUuid,
                    name,
                    new Transform(
                            Objects.requireNonNull(pivotBlocks, "pivotBlocks"),
                            Quaternion.IDENTITY,
                            Vector3.ONE
                    ),
                    geometry,
                    animationTrack,
                    true
            );
        }

        /**
         * Same as above, but the caller picks the starting visibility.
         */
        public Prop(
                int index,
                String id,
                String sourceUuid,
                String name,
                Vector3 pivotBlocks,
                ImportedCosmetic geometry,
                EmoteTransformTrack animationTrack,
                boolean defaultVisible
        ) {
            this(
                    index,
                    id,
                    sourceUuid,
                    name,
                    new Transform(
                            Objects.requireNonNull(pivotBlocks, "pivotBlocks"),
                            Quaternion.IDENTITY,
                            Vector3.ONE
                    ),
                    geometry,
                    animationTrack,
                    defaultVisible
            );
        }

        public Prop(
                int index,
                String id,
                String sourceUuid,
                String name,
                Transform bindTransform,
                ImportedCosmetic geometry,
                EmoteTransformTrack animationTrack,
                boolean defaultVisible
        ) {
            // Checks the one-through-six range only; contiguity and the per-actor-count limit are
            // checked by the enclosing emote.
            if (index < 1 || index > 6) {
                throw new IllegalArgumentException("Prop index must be from one through six");
            }
            this.index = index;
            this.id = requireText(id, "prop id");
            this.sourceUuid = requireText(sourceUuid, "prop source UUID");
            this.name = requireText(name, "prop name");
            this.bindTransform = Objects.requireNonNull(bindTransform, "bindTransform");
            this.geometry = Objects.requireNonNull(geometry, "geometry");
            this.animationTrack = animationTrack;
            this.defaultVisible = defaultVisible;
        }

        public int index() { return index; }
        public String id() { return id; }
        public String sourceUuid() { return sourceUuid; }
        public String name() { return name; }
        /**
         * Derived from the bind transform's translation rather than stored separately.
         */
        public Vector3 pivotBlocks() { return bindTransform.translation(); }
        public Transform bindTransform() { return bindTransform; }
        public ImportedCosmetic geometry() { return geometry; }
        public boolean defaultVisible() { return defaultVisible; }

        /**
         * Public entry with full weight; the time is clamped only below zero.
         */
        public Transform sample(long timelineMillis) {
            return sample(timelineMillis, 1.0);
        }

        /**
         * Interpolates from identity toward the animated transform by weight, then combines the
         * result with the bind transform, so the animation is applied relative to the bind pose.
         * Negative times sample at zero; there is no upper clamp here.
         */
        Transform sample(long timelineMillis, double weight) {
            Transform animated = animationTrack == null
                    ? Transform.identity()
                    : animationTrack.sample(Math.max(0L, timelineMillis));
            return Transform.combine(
                    bindTransform,
                    Transform.interpolate(Transform.identity(), animated, weight)
            );
        }
    }

    /**
     * One timed change of a prop's visibility. The constructor only checks the general range of
     * one through six and non-negative times; the enclosing emote checks the real prop count, the
     * duration and uniqueness.
     */
    public record VisibilityCue(int propIndex, long atMillis, boolean visible) {
        public VisibilityCue {
            if (propIndex < 1
                    || propIndex > 6
                    || atMillis < 0L) {
                throw new IllegalArgumentException("Emote Prop visibility Cue is invalid");
            }
        }
    }
}
