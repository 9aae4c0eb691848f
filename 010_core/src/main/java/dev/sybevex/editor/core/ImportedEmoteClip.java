/*
 * Holds one imported emote clip: its actors, props, prop visibility cues, effects and per-locator
 * transform tracks. The sampling methods clamp a timeline time into 0..durationMillis and then
 * hand it to the sample method of the chosen actor, prop or locator track. Actor and prop indexes
 * start at 1. Prop visibility is found by replaying the cues up to the sampled time.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ImportedEmoteClip(
        Identifier id,
        String sourceUuid,
        String name,
        long durationMillis,
        boolean loop,
        List<ImportedEmote.Actor> actors,
        List<ImportedEmote.Prop> props,
        List<ImportedEmote.VisibilityCue> visibilityCues,
        CosmeticEffects effects,
        Map<String, EmoteTransformTrack> effectLocatorTracks
) {
    /**
     * Strips sourceUuid and name and rejects them when blank. Copies every collection into an
     * unmodifiable one, so later changes to the caller's lists or map do not reach the clip; null
     * elements, keys or values are rejected by the copy calls.
     */
    public ImportedEmoteClip {
        Objects.requireNonNull(id, "id");
        sourceUuid = requireText(sourceUuid, "sourceUuid");
        name = requireText(name, "name");
        // A zero or negative duration is rejected, which keeps the clamping range in bounded
        // non-empty.
        if (durationMillis <= 0L) throw new IllegalArgumentException("Clip duration must be positive");
        actors = List.copyOf(Objects.requireNonNull(actors, "actors"));
        props = List.copyOf(Objects.requireNonNull(props, "props"));
        visibilityCues = List.copyOf(Objects.requireNonNull(visibilityCues, "visibilityCues"));
        Objects.requireNonNull(effects, "effects");
        effectLocatorTracks = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(effectLocatorTracks, "effectLocatorTracks")));
    }

    public EmoteActorPose sampleActor(
            int actorIndex,
            long timelineMillis,
            ScaleChannelPolicy scalePolicy
    ) {
        // Indexes are 1-based, so 0 and any value above actors.size() throw.
        if (actorIndex < 1 || actorIndex > actors.size()) {
            throw new IllegalArgumentException("Unknown emote actor " + actorIndex);
        }
        // For example, actorIndex 1 reads actors.get(0).
        return actors.get(actorIndex - 1).sample(
                bounded(timelineMillis),
                Objects.requireNonNull(scalePolicy, "scalePolicy")
        );
    }

    public Transform sampleProp(
            int propIndex,
            long timelineMillis,
            double weight
    ) {
        if (propIndex < 1 || propIndex > props.size()) {
            throw new IllegalArgumentException("Unknown emote prop " + propIndex);
        }
        return props.get(propIndex - 1).sample(bounded(timelineMillis), weight);
    }

    /**
     * An unknown locator id gives the identity transform instead of throwing.
     */
    public Transform sampleEffectLocator(String locatorId, long timelineMillis) {
        EmoteTransformTrack track = effectLocatorTracks.get(Objects.requireNonNull(locatorId, "locatorId"));
        return track == null ? Transform.identity() : track.sample(bounded(timelineMillis));
    }

    public boolean isPropVisible(int propIndex, long timelineMillis) {
        if (propIndex < 1 || propIndex > props.size()) {
            throw new IllegalArgumentException("Unknown emote prop " + propIndex);
        }
        // Visibility starts from the prop's default and is overwritten by each matching cue that
        // has already fired, so the last such cue wins.
        boolean visible = props.get(propIndex - 1).defaultVisible();
        long time = bounded(timelineMillis);
        for (ImportedEmote.VisibilityCue cue : visibilityCues) {
            // The early break expects cues ordered by atMillis. A cue at exactly the sampled time
            // still applies.
            if (cue.atMillis() > time) break;
            if (cue.propIndex() == propIndex) visible = cue.visible();
        }
        return visible;
    }

    private long bounded(long timelineMillis) {
        // Example with a 2000 ms clip: -50 becomes 0 and 3500 becomes 2000.
        return Math.max(0L, Math.min(timelineMillis, durationMillis));
    }

    private static String requireText(String value, String label) {
        String checked = Objects.requireNonNull(value, label).strip();
        if (checked.isEmpty()) throw new IllegalArgumentException(label + " cannot be blank");
        return checked;
    }
}
