/*
 * Describes one selectable cosmetic animation: either the single static pose or an imported clip
 * with a playback mode, loop window, optional trigger, fallback flag, transition time and
 * priority. Instances are immutable. The validating constructor checks every value and stores a
 * normalized loop window. A second, copying constructor derives aliases and zero-transition
 * variants from an option that has already been checked, without repeating the checks. Callers
 * obtain options through staticPose and clip, then read a clip or binding id and a LoopSpec for
 * playback.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.LoopSpec;
import dev.sybevex.core.Identifier;

import java.util.Objects;
import java.util.Optional;

public final class CosmeticAnimationOption {
    public static final String STATIC_LABEL = "Static (no animation)";

    public enum PlaybackMode { STATIC, ONCE, LOOP, HOLD }
    public enum TriggerKind { NONE, PLAYER_STATE, PLAYER_EVENT }

    /**
     * This is the single shared static instance, which staticPose returns; clip refuses STATIC, so
     * a static option is built only here.
     */
    private static final CosmeticAnimationOption STATIC = new CosmeticAnimationOption(
            STATIC_LABEL, null, PlaybackMode.STATIC, 0, 0, TriggerKind.NONE,
            null, false, 0, 0);

    private final String displayName;
    private final AnimationClip clip;
    private final PlaybackMode playbackMode;
    private final long loopStartMillis;
    private final long loopEndMillis;
    private final TriggerKind triggerKind;
    private final String triggerId;
    private final boolean fallback;
    private final int transitionMillis;
    private final int priority;
    /**
     * The validating constructor always leaves this null; only the copying constructor sets it,
     * and a non-null value is what makes an option an alias.
     */
    private final Identifier aliasBindingId;

    private CosmeticAnimationOption(
            final String displayName, final AnimationClip clip, final PlaybackMode playbackMode,
            final long loopStartMillis, final long loopEndMillis, final TriggerKind triggerKind,
            final String triggerId, final boolean fallback, final int transitionMillis,
            final int priority) {
        this.aliasBindingId = null;
        // The name is stored stripped, so the 1 to 128 character limit applies after leading and
        // trailing whitespace is removed, and a blank name throws.
        final var name = Objects.requireNonNull(displayName, "displayName").strip();
        if (name.isEmpty() || name.length() > 128)
            throw new IllegalArgumentException("Animation display name must contain 1-128 characters");
        this.displayName = name;
        this.playbackMode = Objects.requireNonNull(playbackMode, "playbackMode");
        this.triggerKind = Objects.requireNonNull(triggerKind, "triggerKind");
        if (transitionMillis < 0 || transitionMillis > 5_000)
            throw new IllegalArgumentException("Animation transition must be between 0 and 5000 ms");
        if (priority < 0 || priority > 1_000)
            throw new IllegalArgumentException("Animation priority must be between 0 and 1000");
        this.transitionMillis = transitionMillis;
        this.priority = priority;
        this.fallback = fallback;
        // A static option must arrive with every clip field empty and fallback false; any stray
        // value throws rather than being silently dropped.
        if (playbackMode == PlaybackMode.STATIC) {
            if (clip != null || triggerKind != TriggerKind.NONE
                    || triggerId != null || loopStartMillis != 0 || loopEndMillis != 0 || fallback)
                throw new IllegalArgumentException("Static animation option cannot carry clip metadata");
            this.clip = null;
            this.triggerId = null;
            this.loopStartMillis = 0;
            this.loopEndMillis = 0;
            return;
        }
        this.clip = Objects.requireNonNull(clip, "clip");
        if (triggerKind == TriggerKind.NONE) {
            if (triggerId != null)
                throw new IllegalArgumentException("Untagged animation cannot carry a trigger id");
            this.triggerId = null;
        } else {
            // Trigger ids are stripped and must then be 1 to 64 characters of lowercase letters,
            // digits or underscores, so " run_1 " is stored as "run_1" while "Run" throws.
            final var normalized = Objects.requireNonNull(triggerId, "triggerId").strip();
            if (normalized.isEmpty() || normalized.length() > 64 || !normalized.matches("[a-z0-9_]+"))
                throw new IllegalArgumentException("Animation trigger id must be a normalized token");
            this.triggerId = normalized;
        }
        // Only LOOP keeps the given window, and that window must fit inside the clip. For a 1000
        // ms clip, 200 to 800 passes, while 0 to 1200 and 500 to 500 throw. Every other mode
        // ignores the given values and stores 0 to the clip's duration.
        if (playbackMode == PlaybackMode.LOOP) {
            if (loopStartMillis < 0 || loopEndMillis <= loopStartMillis
                    || loopEndMillis > clip.durationMillis())
                throw new IllegalArgumentException("Animation loop range must fit inside the clip");
            this.loopStartMillis = loopStartMillis;
            this.loopEndMillis = loopEndMillis;
        } else {
            this.loopStartMillis = 0;
            this.loopEndMillis = clip.durationMillis();
        }
    }

    /**
     * Copies every field from an option that has already passed validation, replacing only the
     * alias binding and the transition time; neither of these is checked here.
     */
    private CosmeticAnimationOption(
            final CosmeticAnimationOption source, final Identifier aliasBindingId,
            final int transitionMillis) {
        this.displayName = source.displayName;
        this.clip = source.clip;
        this.playbackMode = source.playbackMode;
        this.loopStartMillis = source.loopStartMillis;
        this.loopEndMillis = source.loopEndMillis;
        this.triggerKind = source.triggerKind;
        this.triggerId = source.triggerId;
        this.fallback = source.fallback;
        this.transitionMillis = transitionMillis;
        this.priority = source.priority;
        this.aliasBindingId = aliasBindingId;
    }

    public static CosmeticAnimationOption staticPose() { return STATIC; }

    public static CosmeticAnimationOption clip(
            final String displayName, final AnimationClip clip,
            final PlaybackMode playbackMode, final long loopStartMillis,
            final long loopEndMillis, final TriggerKind triggerKind,
            final String triggerId, final boolean fallback,
            final int transitionMillis, final int priority) {
        // Rejects STATIC before the constructor runs, so every option built here must carry a
        // non-null clip.
        if (playbackMode == PlaybackMode.STATIC)
            throw new IllegalArgumentException("Imported clips cannot use the static playback mode");
        return new CosmeticAnimationOption(
                displayName, clip, playbackMode, loopStartMillis, loopEndMillis,
                triggerKind, triggerId, fallback, transitionMillis, priority);
    }

    public String displayName() { return displayName; }
    public boolean isStatic() { return playbackMode == PlaybackMode.STATIC; }
    public Optional<AnimationClip> clip() { return Optional.ofNullable(clip); }
    public Optional<Identifier> clipId() {
        return clip == null ? Optional.empty() : Optional.of(clip.id());
    }

    /**
     * The alias shares the source's clip and all its settings, but bindingId reports the given id
     * instead of the clip's id.
     */
    public CosmeticAnimationOption asAlias(final Identifier bindingId) {
        Objects.requireNonNull(bindingId, "bindingId");
        if (isStatic()) throw new IllegalArgumentException("Static animation options cannot be aliases");
        return new CosmeticAnimationOption(this, bindingId, transitionMillis);
    }
    public boolean isAlias() { return aliasBindingId != null; }
    /**
     * Aliases return their binding id, other clip options return their clip's id, and the static
     * pose returns empty.
     */
    public Optional<Identifier> bindingId() {
        return isAlias() ? Optional.of(aliasBindingId) : clipId();
    }
    /**
     * The static pose reports 0 because it has no clip.
     */
    public long durationMillis() { return clip == null ? 0 : clip.durationMillis(); }
    public PlaybackMode playbackMode() { return playbackMode; }
    public long loopStartMillis() { return loopStartMillis; }
    public long loopEndMillis() { return loopEndMillis; }
    /**
     * Every mode other than LOOP, including HOLD and STATIC, maps to a play-once spec.
     */
    public LoopSpec loopSpec() {
        return playbackMode == PlaybackMode.LOOP
                ? LoopSpec.loop(loopStartMillis, loopEndMillis) : LoopSpec.once();
    }
    public TriggerKind triggerKind() { return triggerKind; }
    public Optional<String> triggerId() { return Optional.ofNullable(triggerId); }
    public boolean fallback() { return fallback; }
    public int transitionMillis() { return transitionMillis; }

    /**
     * Keeps any alias binding, and returns the same instance when there is nothing to change.
     */
    public CosmeticAnimationOption withoutTransition() {
        if (isStatic() || transitionMillis == 0) return this;
        return new CosmeticAnimationOption(this, aliasBindingId, 0);
    }
    public int priority() { return priority; }
}
