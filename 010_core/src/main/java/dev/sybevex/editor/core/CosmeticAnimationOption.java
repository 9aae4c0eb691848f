/*
 * Holds one immutable animation choice and validates it entirely in one private constructor. Two
 * factories reach that constructor: staticPose returns a single shared static instance, and clip
 * builds a non-static one. withoutTransition rebuilds through the same constructor, so every
 * instance passes the same checks. Static options hold no clip, trigger or loop window. Clip
 * options store a stripped name and trigger id plus a loop window, which loopSpec turns into a
 * LoopSpec.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.LoopSpec;
import dev.sybevex.core.Identifier;

import java.util.Objects;
import java.util.Optional;

/// User-facing animation selection. The static option carries no clip; every
/// imported option carries a runtime clip and its playback mode.
public final class CosmeticAnimationOption {
    /**
     * Also serves as the display name of the shared static instance.
     */
    public static final String STATIC_LABEL = "Static (no animation)";

    /**
     * The arguments are exactly the ones the static branch of the constructor accepts: no clip, no
     * trigger, a zero loop window and no fallback.
     */
    private static final CosmeticAnimationOption STATIC =
            new CosmeticAnimationOption(
                    STATIC_LABEL,
                    null,
                    PlaybackMode.STATIC,
                    0,
                    0,
                    TriggerKind.NONE,
                    null,
                    false,
                    0,
                    0);

    private final String displayName;
    private final AnimationClip clip;
    private final PlaybackMode playbackMode;
    /**
     * For LOOP this is the validated window; for ONCE and HOLD the constructor sets 0 to the clip
     * duration; for STATIC both ends are 0.
     */
    private final long loopStartMillis;
    private final long loopEndMillis;
    private final TriggerKind triggerKind;
    /**
     * Non-null only when triggerKind is not NONE, and then always a stripped, normalized token.
     */
    private final String triggerId;
    private final boolean fallback;
    private final int transitionMillis;
    private final int priority;

    private CosmeticAnimationOption(
            String displayName,
            AnimationClip clip,
            PlaybackMode playbackMode,
            long loopStartMillis,
            long loopEndMillis,
            TriggerKind triggerKind,
            String triggerId,
            boolean fallback,
            int transitionMillis,
            int priority) {
        // The name is stripped before the length check, so "  Idle  " is stored as "Idle" and
        // whitespace-only input is rejected.
        String normalizedName = Objects.requireNonNull(displayName, "displayName").strip();
        if (normalizedName.isEmpty() || normalizedName.length() > 128) {
            throw new IllegalArgumentException(
                    "Animation display name must contain 1-128 characters");
        }
        this.displayName = normalizedName;
        this.playbackMode = Objects.requireNonNull(playbackMode, "playbackMode");
        this.triggerKind = Objects.requireNonNull(triggerKind, "triggerKind");
        // Transition and priority bounds are inclusive; they are checked and assigned before the
        // mode branch because they apply to static and clip options alike.
        if (transitionMillis < 0 || transitionMillis > 5_000) {
            throw new IllegalArgumentException(
                    "Animation transition must be between 0 and 5000 ms");
        }
        if (priority < 0 || priority > 1_000) {
            throw new IllegalArgumentException("Animation priority must be between 0 and 1000");
        }
        this.transitionMillis = transitionMillis;
        this.priority = priority;
        this.fallback = fallback;
        // The static branch returns early, before a clip is required, and normalizes the remaining
        // fields to null or zero.
        if (playbackMode == PlaybackMode.STATIC) {
            if (clip != null
                    || triggerKind != TriggerKind.NONE
                    || triggerId != null
                    || loopStartMillis != 0
                    || loopEndMillis != 0
                    || fallback) {
                throw new IllegalArgumentException("Static animation option cannot carry clip metadata");
            }
            this.clip = null;
            this.triggerId = null;
            this.loopStartMillis = 0;
            this.loopEndMillis = 0;
            return;
        }
        // Every non-static option must carry a clip; this is the only non-static check that runs
        // before the trigger and loop validation.
        this.clip = Objects.requireNonNull(clip, "clip");
        if (triggerKind == TriggerKind.NONE) {
            if (triggerId != null) {
                throw new IllegalArgumentException("Untagged animation cannot carry a trigger id");
            }
            this.triggerId = null;
        } else {
            // The trigger id is stripped, then must be 1 to 64 chars of lowercase letters, digits
            // or underscore. For example, " wave_1 " is stored as "wave_1", while "Wave" is
            // rejected.
            String normalizedTrigger =
                    Objects.requireNonNull(triggerId, "triggerId").strip();
            if (normalizedTrigger.isEmpty()
                    || normalizedTrigger.length() > 64
                    || !normalizedTrigger.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException(
                        "Animation trigger id must be a normalized token");
            }
            this.triggerId = normalizedTrigger;
        }
        if (playbackMode == PlaybackMode.LOOP) {
            // The window is half-open in its check: start >= 0, end > start, end <= duration. For
            // a 2000 ms clip, 500..2000 passes, while 500..500 and 500..2001 fail.
            if (loopStartMillis < 0
                    || loopEndMillis <= loopStartMillis
                    || loopEndMillis > clip.durationMillis()) {
                throw new IllegalArgumentException(
                        "Animation loop range must fit inside the clip");
            }
            this.loopStartMillis = loopStartMillis;
            this.loopEndMillis = loopEndMillis;
        } else {
            // For ONCE and HOLD the given loop arguments are ignored, and the window always spans
            // the whole clip.
            this.loopStartMillis = 0;
            this.loopEndMillis = clip.durationMillis();
        }
    }

    public static CosmeticAnimationOption staticPose() {
        return STATIC;
    }

    public static CosmeticAnimationOption clip(
            String displayName,
            AnimationClip clip,
            PlaybackMode playbackMode,
            long loopStartMillis,
            long loopEndMillis,
            TriggerKind triggerKind,
            String triggerId,
            boolean fallback,
            int transitionMillis,
            int priority) {
        // Static options come only from staticPose, so this factory never produces a second static
        // instance.
        if (playbackMode == PlaybackMode.STATIC) {
            throw new IllegalArgumentException(
                    "Imported clips cannot use the static playback mode");
        }
        return new CosmeticAnimationOption(
                displayName,
                clip,
                playbackMode,
                loopStartMillis,
                loopEndMillis,
                triggerKind,
                triggerId,
                fallback,
                transitionMillis,
                priority);
    }

    public String displayName() {
        return displayName;
    }

    public boolean isStatic() {
        return playbackMode == PlaybackMode.STATIC;
    }

    public Optional<AnimationClip> clip() {
        return Optional.ofNullable(clip);
    }

    public Optional<Identifier> clipId() {
        return clip == null ? Optional.empty() : Optional.of(clip.id());
    }

    /**
     * A static option has no clip, so it reports a duration of 0.
     */
    public long durationMillis() {
        return clip == null ? 0 : clip.durationMillis();
    }

    public PlaybackMode playbackMode() {
        return playbackMode;
    }

    public long loopStartMillis() {
        return loopStartMillis;
    }

    public long loopEndMillis() {
        return loopEndMillis;
    }

    public LoopSpec loopSpec() {
        // Only LOOP produces a ranged spec; ONCE, HOLD and STATIC all map to LoopSpec.once().
        return playbackMode == PlaybackMode.LOOP
                ? LoopSpec.loop(loopStartMillis, loopEndMillis)
                : LoopSpec.once();
    }

    public TriggerKind triggerKind() {
        return triggerKind;
    }

    public Optional<String> triggerId() {
        return Optional.ofNullable(triggerId);
    }

    public boolean fallback() {
        return fallback;
    }

    public int transitionMillis() {
        return transitionMillis;
    }

    /// Returns this option with a zero transition; static options and options
    /// without a transition are returned unchanged.
    public CosmeticAnimationOption withoutTransition() {
        if (isStatic() || transitionMillis == 0) return this;
        // The stored loop values are passed back unchanged. They already passed validation, or for
        // ONCE and HOLD they are recomputed from the clip, so the rebuild cannot fail on them.
        return new CosmeticAnimationOption(displayName, clip, playbackMode,
                loopStartMillis, loopEndMillis, triggerKind, triggerId,
                fallback, 0, priority);
    }

    public int priority() {
        return priority;
    }

    public enum PlaybackMode {
        STATIC,
        ONCE,
        LOOP,
        HOLD
    }

    public enum TriggerKind {
        NONE,
        PLAYER_STATE,
        PLAYER_EVENT
    }
}
