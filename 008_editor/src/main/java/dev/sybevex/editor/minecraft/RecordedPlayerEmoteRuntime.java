/*
 * Keeps at most one recorded emote playback per player in a shared, class-locked map and drives it
 * from play calls, world ticks and render calls. The play and playReplay calls validate input,
 * build a Playback with a resumed clock and, for replays, a ReplayTimeline, then replace and
 * release any earlier playback for that player. onWorldTick advances, seeks or removes playbacks
 * and emits their effects. sampleForRender and bindPropsForRender turn the current clock into an
 * actor pose and prop submissions, and they record the render state they touched so that unbind
 * can release it when the playback is replaced, stopped or cleared.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.EmoteVisualMotion;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

public final class RecordedPlayerEmoteRuntime {
    /**
     * Keyed by player UUID, so a player has at most one playback. Insertion order fixes the order
     * of ticks and listings, and replacing a player's entry with put keeps its original position.
     */
    private static final Map<UUID, Playback> ACTIVE = new LinkedHashMap<>();

    private RecordedPlayerEmoteRuntime() {
    }

    public static synchronized void play(
        UUID playerId,
        UUID playbackId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis
    ) {
        // Overload with no asset ID and without mirroring.
        play(playerId, playbackId, null, emote, timelineMillis, playbackAgeMillis, false);
    }

    public static synchronized void play(
        UUID playerId,
        UUID playbackId,
        String assetId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis
    ) {
        play(playerId, playbackId, assetId, emote, timelineMillis, playbackAgeMillis, false);
    }

    public static synchronized void play(
        UUID playerId,
        UUID playbackId,
        String assetId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis,
        boolean mirrored
    ) {
        // Both replay arguments are null, so the Playback gets no ReplayTimeline and its clock
        // state is always LIVE.
        playInternal(playerId, playbackId, assetId, emote, timelineMillis, playbackAgeMillis, null, null, mirrored);
    }

    public static synchronized void playReplay(
        UUID playerId,
        UUID playbackId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis,
        long replayEventMillis,
        LongSupplier replayVisualMillis
    ) {
        // Delegates with mirroring off.
        playReplay(playerId, playbackId, emote, timelineMillis, playbackAgeMillis, replayEventMillis,
            replayVisualMillis, false);
    }

    public static synchronized void playReplay(
        UUID playerId,
        UUID playbackId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis,
        long replayEventMillis,
        LongSupplier replayVisualMillis,
        boolean mirrored
    ) {
        // The supplier is checked here because a non-null replayEventMillis makes playInternal
        // build a ReplayTimeline, which also requires it.
        playInternal(
            playerId,
            playbackId,
            null,
            emote,
            timelineMillis,
            playbackAgeMillis,
            replayEventMillis,
            Objects.requireNonNull(replayVisualMillis, "replayVisualMillis"),
            mirrored
        );
    }

    private static void playInternal(
        UUID playerId,
        UUID playbackId,
        String assetId,
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis,
        Long replayEventMillis,
        LongSupplier replayVisualMillis,
        boolean mirrored
    ) {
        Objects.requireNonNull(playerId, "playerId");
        // This check runs before the other argument checks, so a preview identity returns quietly
        // even when the other arguments are invalid.
        if (NativeWardrobeActors.isPreviewIdentity(playerId)) {
            // Preview actors are not gameplay avatars; they never get recorded playback.
            return;
        }
        Objects.requireNonNull(playbackId, "playbackId");
        // The asset ID is optional, and null marks a playback that serverPlaybacks leaves out.
        // When present, it must be exactly 12 ASCII letters or digits.
        if (assetId != null && !assetId.matches("[0-9A-Za-z]{12}")) {
            throw new IllegalArgumentException("Recorded server emote asset ID is invalid");
        }
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        // Exactly one actor is required because every sample below reads actor index 1.
        if (checked.actors().size() != 1) {
            throw new IllegalArgumentException("Recorded playback requires one actor");
        }
        // The Playback and its ReplayTimeline are built before the map is touched. If either
        // rejects the input, the previous playback for this player stays active and bound.
        Playback replacement = new Playback(
            playerId,
            playbackId,
            assetId,
            checked,
            LocalPlayerEmoteRuntime.PlaybackClock.resumeForEmote(
                checked,
                LocalClientSettingsRuntime.animationFadeMillis(),
                timelineMillis,
                playbackAgeMillis
            ),
            replayEventMillis == null
                ? null
                : new ReplayTimeline(
                    replayEventMillis,
                    timelineMillis,
                    playbackAgeMillis,
                    checked.durationMillis(),
                    checked.loop(),
                    replayVisualMillis
                ),
            mirrored
        );
        // The previous playback is released even when it has the same playbackId, because its
        // render bindings, effect cues and prop resources belong to the old object.
        Playback previous = ACTIVE.put(playerId, replacement);
        unbind(previous);
        // A replay may already be past its end when it arrives. The two-argument remove drops the
        // entry only if it still maps to this replacement. A HIDDEN replay stays in the map and
        // emits nothing until its event time is reached.
        ClockState clockState = replacement.synchronizeReplayClock();
        if (clockState == ClockState.FINISHED) {
            ACTIVE.remove(playerId, replacement);
            unbind(replacement);
        } else if (clockState != ClockState.HIDDEN) {
            // The level read here may be null; emitEffects then does nothing.
            emitEffects(replacement, class_310.method_1551().field_1687);
        }
    }

    public static synchronized void stop(UUID playerId, UUID playbackId) {
        // Stopping requires the current playbackId, so a late stop for a playback that has since
        // been replaced leaves the newer one running.
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        if (
            playback != null
                && playback.playbackId.equals(Objects.requireNonNull(playbackId, "playbackId"))
        ) {
            ACTIVE.remove(playerId);
            unbind(playback);
        }
    }

    public static synchronized void onWorldTick(class_638 level) {
        class_638 checkedLevel = Objects.requireNonNull(level, "level");
        Iterator<Playback> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Playback playback = iterator.next();
            // Read before synchronizing, because a replay seek changes the clock and
            // updateVisualMotion needs the earlier position.
            long previousTimelineMillis = playback.clock.timelineMillis();
            ClockState clockState = playback.synchronizeReplayClock();
            // Only LIVE clocks are advanced by ticks; replay clocks are moved by seeking instead.
            // Because && binds tighter than ||, a FINISHED replay or a live clock whose
            // advanceTick returns false is removed.
            if (
                clockState == ClockState.FINISHED
                    || clockState == ClockState.LIVE && !playback.clock.advanceTick()
            ) {
                // Removing through the iterator keeps the iteration over the map valid.
                iterator.remove();
                unbind(playback);
                continue;
            }
            // A HIDDEN replay keeps its place but skips motion and effects until its event time
            // arrives.
            if (clockState != ClockState.HIDDEN) {
                playback.updateVisualMotion(previousTimelineMillis);
                emitEffects(playback, checkedLevel);
            }
        }
    }

    public static synchronized void clear() {
        // Each playback is released before the map is emptied, so no render binding or prop
        // texture outlives its entry.
        ACTIVE.values().forEach(RecordedPlayerEmoteRuntime::unbind);
        ACTIVE.clear();
        PlayerModelOcclusion.restoreAllPreciseGeometry();
    }

    /**
     * Playbacks hidden by viewer settings keep their entries and clocks; only their bindings and
     * prop resources are released. The render paths check the same setting, so nothing is rebound
     * while hidden, and ensurePropResources prepares props again once shown.
     */
    static synchronized void reconcileViewerSettings() {
        Iterator<Playback> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Playback playback = iterator.next();
            if (!LocalClientSettingsRuntime.showsRemoteEmotes(playback.playerId)) {
                // Release render bindings of players whose emotes are no longer shown.
                unbind(playback);
            }
        }
    }

    public static synchronized boolean isPlaying(UUID playerId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        // A playback hidden by viewer settings reports as not playing.
        if (playback == null || !LocalClientSettingsRuntime.showsRemoteEmotes(playerId)) {
            return false;
        }
        // Treat an exceeded replay bound as stopped even if the tick that removes the playback
        // has not run yet.
        ClockState clockState = playback.synchronizeReplayClock();
        // Synchronizing also seeks a replay clock as a side effect. HIDDEN and FINISHED both count
        // as not playing.
        return clockState == ClockState.LIVE || clockState == ClockState.ACTIVE;
    }

    public static synchronized class_243 visualBodyMotionForPhysics(class_1309 entity) {
        Objects.requireNonNull(entity, "entity");
        // Looked up by the UUID the entity reports from method_5667, the same key the map uses.
        Playback playback = ACTIVE.get(entity.method_5667());
        if (playback == null || !LocalClientSettingsRuntime.showsRemoteEmotes(playback.playerId)) {
            return class_243.field_1353;
        }
        // Returns the value computed on the last non-hidden tick. It starts at zero and is not
        // reset while a replay is HIDDEN.
        Vector3 motion = playback.visualBodyMotion;
        return new class_243(motion.x(), motion.y(), motion.z());
    }

    public static synchronized List<EmoteRecordingBridge.ActivePlayback> activeRecordingPlaybacks() {
        // Snapshot of every entry, including HIDDEN replays and playbacks without an asset ID.
        return ACTIVE.values().stream()
            .map(playback -> new EmoteRecordingBridge.ActivePlayback(
                playback.playerId,
                playback.playbackId,
                playback.emote,
                playback.clock.timelineMillis(),
                playback.clock.playbackAgeMillis(),
                playback.assetId,
                playback.mirrored
            ))
            .toList();
    }

    /**
     * Only playbacks that were given an asset ID count as server playbacks.
     */
    static synchronized List<ServerPlayback> serverPlaybacks() {
        return ACTIVE.values().stream()
            .filter(playback -> playback.assetId != null)
            .map(RecordedPlayerEmoteRuntime::serverPlayback)
            .toList();
    }

    static synchronized Optional<ServerPlayback> serverPlayback(UUID playerId, UUID playbackId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        // Because of short-circuiting, a null playbackId is rejected only when a playback with an
        // asset ID exists for the player.
        return playback != null
            && playback.assetId != null
            && playback.playbackId.equals(Objects.requireNonNull(playbackId, "playbackId"))
            ? Optional.of(serverPlayback(playback))
            : Optional.empty();
    }

    public static synchronized boolean renderedAnimatedProp(UUID playerId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        // Set by bindPropsForRender and never cleared for the life of the playback. A new playback
        // for the player starts with the flag false.
        return playback != null && playback.animatedPropObserved;
    }

    public static synchronized boolean renderedVisibilityCueCycle(UUID playerId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        // True once a prop was rendered visible and a later render found a prop hidden.
        return playback != null && playback.visiblePropObserved && playback.hiddenAfterVisibleObserved;
    }

    public static synchronized Set<String> triggeredParticleCues(UUID playerId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        // Cues are kept per player and playback ID in CosmeticEffectRuntime and cleared when the
        // playback is released.
        return playback == null
            ? Set.of()
            : CosmeticEffectRuntime.triggeredEmoteParticleCues(playback.playerId, playback.playbackId);
    }

    public static synchronized Set<String> triggeredSoundCues(UUID playerId) {
        Playback playback = ACTIVE.get(Objects.requireNonNull(playerId, "playerId"));
        return playback == null
            ? Set.of()
            : CosmeticEffectRuntime.triggeredEmoteSoundCues(playback.playerId, playback.playbackId);
    }

    static synchronized EmoteActorPose sampleForRender(
        class_742 player,
            PlayerRenderState state,
            float partialTick
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(state, "state");
        Playback playback = ACTIVE.get(player.method_5667());
        // The render state must carry this player's method_5628 value. Otherwise null is returned
        // and no emote pose is applied.
        if (
            playback == null
                || !LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
                || state.id != player.method_5628()
        ) {
            return null;
        }
        ClockState clockState = playback.synchronizeReplayClock();
        // A FINISHED replay is not removed here; the next world tick removes it.
        if (clockState == ClockState.HIDDEN || clockState == ClockState.FINISHED) {
            return null;
        }
        // Remembered so that unbind can later pass it to PlayerAnimationRenderRegistry.unbind.
        playback.lastBoundState = state;
        // Only LIVE clocks interpolate with the partial tick, since replay clocks were just seeked
        // to an exact time. The sampled pose is then blended by the clock weight at the same
        // moment.
        EmoteActorPose pose = playback.emote.sampleActor(
            1,
            playback.clock.sampleTime(clockState == ClockState.LIVE ? partialTick : 0.0F),
            ScaleChannelPolicy.ALLOW
        ).blended(playback.clock.weightAt(clockState == ClockState.LIVE ? partialTick : 0.0F));
        // Mirroring is applied after blending, to the finished pose.
        return playback.mirrored ? EmoteMirror.actor(pose) : pose;
    }

    static synchronized void bindPropsForRender(
        class_742 player,
            PlayerRenderState state,
            float partialTick
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(state, "state");
        Playback playback = ACTIVE.get(player.method_5667());
        // Synchronization runs only when a playback exists. A missing playback is treated as
        // HIDDEN so the check below unbinds.
        ClockState clockState = playback == null
            ? ClockState.HIDDEN
            : playback.synchronizeReplayClock();
        // On any reason not to draw props, this state is unbound so props bound in an earlier
        // frame do not linger on it.
        if (
            playback == null
                || !LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
                || playback.emote.props().isEmpty()
                || clockState == ClockState.HIDDEN
                || clockState == ClockState.FINISHED
                || state.id != player.method_5628()
        ) {
            EmotePreviewRenderRegistry.unbind(state);
            return;
        }
        // Prop textures and geometry are prepared lazily on the first render that needs them and
        // then reused.
        playback.ensurePropResources();
        float clockPartial = clockState == ClockState.LIVE ? partialTick : 0.0F;
        long sampleTime = playback.clock.sampleTime(clockPartial);
        double weight = playback.clock.weightAt(clockPartial);
        List<EmotePreviewRenderRegistry.PropSubmission> visible = new ArrayList<>();
        // propRenderData and props are zero-based, while the emote's prop sampling takes one-based
        // indices, hence index + 1.
        for (int index = 0; index < playback.propRenderData.size(); index++) {
            if (!playback.emote.isPropVisible(index + 1, sampleTime)) {
                if (playback.visiblePropObserved) {
                    playback.hiddenAfterVisibleObserved = true;
                }
                continue;
            }
            playback.visiblePropObserved = true;
            Transform transform = playback.emote.sampleProp(index + 1, sampleTime, weight);
            // Any difference from the bind transform marks the prop as animated, including a
            // difference caused only by the clock weight.
            if (!transform.equals(playback.emote.props().get(index).bindTransform())) {
                playback.animatedPropObserved = true;
            }
            visible.add(new EmotePreviewRenderRegistry.PropSubmission(
                playback.propRenderData.get(index),
                playback.mirrored ? EmoteMirror.transform(transform) : transform
            ));
        }
        // Release the previously bound render state when a different one is used now.
        if (playback.lastPropBoundState != null && playback.lastPropBoundState != state) {
            EmotePreviewRenderRegistry.unbind(playback.lastPropBoundState);
        }
        // When every prop is hidden this frame, the state is unbound instead of bound to an empty
        // scene.
        if (visible.isEmpty()) {
            EmotePreviewRenderRegistry.unbind(state);
        } else {
            EmotePreviewRenderRegistry.bind(
                state,
                List.of(),
                new EmotePreviewRenderRegistry.SceneSubmission(visible, 0.0D, 0.9375F)
            );
        }
        // Recorded so that the next render or unbind can release this state.
        playback.lastPropBoundState = state;
    }

    /**
     * Accepts null for when there was no previous playback. It releases resources but never
     * removes the map entry; callers do that.
     */
    private static void unbind(Playback playback) {
        if (playback != null && playback.lastBoundState != null) {
            PlayerAnimationRenderRegistry.unbind(playback.lastBoundState);
        }
        if (playback != null && playback.lastPropBoundState != null) {
            EmotePreviewRenderRegistry.unbind(playback.lastPropBoundState);
        }
        if (playback != null) {
            CosmeticEffectRuntime.clearEmote(playback.playerId, playback.playbackId);
            playback.closePropResources();
            PlayerModelOcclusion.restoreAllPreciseGeometry();
        }
    }

    private static void emitEffects(Playback playback, class_638 level) {
        // The level is null when playInternal runs without a loaded level.
        if (level == null) {
            return;
        }
        class_1297 entity = level.method_18470(playback.playerId);
        // Wardrobe actors are skipped. The cast to Object lets the instanceof check compile even
        // when the two types are otherwise unrelated.
        if (entity instanceof class_742 player && !((Object) player instanceof NativeWardrobeActor)) {
            CosmeticEffectRuntime.observeEmote(
                player,
                playback.emote,
                playback.playbackId,
                playback.clock.timelineMillis(),
                playback.clock.playbackAgeMillis(),
                Math.max(0L, level.method_8510()),
                playback.mirrored
            );
        }
    }

    private static ServerPlayback serverPlayback(Playback playback) {
        return new ServerPlayback(
            playback.playerId,
            playback.playbackId,
            playback.assetId,
            playback.clock.timelineMillis(),
            playback.clock.playbackAgeMillis()
        );
    }

    /**
     * Read-only snapshot of a server playback's identity and clock position.
     */
    record ServerPlayback(
        UUID playerId,
        UUID playbackId,
        String assetId,
        long timelineMillis,
        long playbackAgeMillis
    ) {
    }

    /**
     * LIVE marks a non-replay playback driven by ticks. ACTIVE marks a replay inside its playable
     * span. FINISHED marks a non-looping replay past its end.
     */
    enum ClockState {
        LIVE,
        ACTIVE,
        // A replay playback whose event time has not been reached yet, as opposed to one that ended.
        HIDDEN,
        FINISHED
    }

    /**
     * Maps the replay's current visual time to a timeline position and playback age, counting from
     * replayEventMillis, at which the playback stood at the initial timeline and age.
     */
    static final class ReplayTimeline {
        private final long replayEventMillis;
        private final long initialTimelineMillis;
        private final long initialPlaybackAgeMillis;
        private final long durationMillis;
        private final boolean loop;
        private final LongSupplier replayVisualMillis;

        ReplayTimeline(
            long replayEventMillis,
            long initialTimelineMillis,
            long initialPlaybackAgeMillis,
            long durationMillis,
            boolean loop,
            LongSupplier replayVisualMillis
        ) {
            // A positive duration keeps the modulo in sampleAt defined. A looping emote cannot
            // start at durationMillis because that point equals the wrap, and the age can never be
            // smaller than the timeline position.
            if (
                replayEventMillis < 0L
                    || initialTimelineMillis < 0L
                    || initialTimelineMillis > durationMillis
                    || loop && initialTimelineMillis == durationMillis
                    || initialPlaybackAgeMillis < initialTimelineMillis
                    || durationMillis <= 0L
            ) {
                throw new IllegalArgumentException("Flashback emote timeline is invalid");
            }
            this.replayEventMillis = replayEventMillis;
            this.initialTimelineMillis = initialTimelineMillis;
            this.initialPlaybackAgeMillis = initialPlaybackAgeMillis;
            this.durationMillis = durationMillis;
            this.loop = loop;
            this.replayVisualMillis = Objects.requireNonNull(replayVisualMillis, "replayVisualMillis");
        }

        ReplaySample sample() {
            // The supplier is read on every call, so each sample follows the replay's current
            // visual time.
            return sampleAt(replayVisualMillis.getAsLong());
        }

        ReplaySample sampleAt(long visualMillis) {
            // Before the event, the timeline and age are reported as 0.
            if (visualMillis < replayEventMillis) {
                return new ReplaySample(ClockState.HIDDEN, 0L, 0L);
            }
            long elapsedMillis = visualMillis - replayEventMillis;
            // Saturates at Long.MAX_VALUE instead of wrapping on very long elapsed times.
            long playbackAgeMillis = saturatedAdd(initialPlaybackAgeMillis, elapsedMillis);
            if (loop) {
                // Wraps around the loop. With a duration of 1000 and an initial position of 800:
                // an elapsed time of 100 gives 900, and an elapsed time of 2350 gives an increment
                // of 350, which passes the distance to wrap of 200 and yields 150.
                long increment = elapsedMillis % durationMillis;
                long distanceToWrap = durationMillis - initialTimelineMillis;
                long timelineMillis = increment >= distanceToWrap
                    ? increment - distanceToWrap
                    : initialTimelineMillis + increment;
                return new ReplaySample(ClockState.ACTIVE, timelineMillis, playbackAgeMillis);
            }
            long remainingMillis = durationMillis - initialTimelineMillis;
            // With a duration of 1000 and an initial position of 800: an elapsed time of 200 still
            // gives ACTIVE at 1000, while 201 gives FINISHED, pinned at 1000.
            if (elapsedMillis > remainingMillis) {
                return new ReplaySample(ClockState.FINISHED, durationMillis, playbackAgeMillis);
            }
            return new ReplaySample(
                ClockState.ACTIVE,
                initialTimelineMillis + elapsedMillis,
                playbackAgeMillis
            );
        }

        private static long saturatedAdd(long value, long increment) {
            // Assumes a non-negative increment, which holds here because elapsed time is only
            // computed once visual time has reached the event.
            return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
        }
    }

    /**
     * State plus the clock position to seek to. The position is used only when the state is
     * ACTIVE.
     */
    record ReplaySample(ClockState state, long timelineMillis, long playbackAgeMillis) {
    }

    /**
     * Per-player playback state. The clock and the render fields are mutated only from the
     * synchronized runtime methods.
     */
    private static final class Playback {
        private final UUID playerId;
        private final UUID playbackId;
        private final String assetId;
        private final ImportedEmote emote;
        private final LocalPlayerEmoteRuntime.PlaybackClock clock;
        private final ReplayTimeline replayTimeline;
        private final boolean mirrored;
        /**
         * Recomputed by updateVisualMotion on each non-hidden tick.
         */
        private Vector3 visualBodyMotion = Vector3.ZERO;
        private PlayerRenderState lastBoundState;
        /**
         * Kept separate from lastBoundState because props bind through EmotePreviewRenderRegistry,
         * not the animation registry.
         */
        private PlayerRenderState lastPropBoundState;
        private NativeCosmeticTextureRegistry propTextures;
        /**
         * An empty list means the props are not prepared yet, which ensurePropResources relies on.
         */
        private List<NativeCosmeticRenderData> propRenderData = List.of();
        private boolean animatedPropObserved;
        private boolean visiblePropObserved;
        private boolean hiddenAfterVisibleObserved;

        private Playback(
            UUID playerId,
            UUID playbackId,
            String assetId,
            ImportedEmote emote,
            LocalPlayerEmoteRuntime.PlaybackClock clock,
            ReplayTimeline replayTimeline,
            boolean mirrored
        ) {
            this.playerId = playerId;
            this.playbackId = playbackId;
            this.assetId = assetId;
            this.emote = emote;
            this.clock = clock;
            this.replayTimeline = replayTimeline;
            // Stores whatever EmoteMirror.requireAllowed returns for this emote and the requested
            // flag.
            this.mirrored = EmoteMirror.requireAllowed(emote, mirrored);
        }

        private ClockState synchronizeReplayClock() {
            if (replayTimeline == null) {
                // Without a replay timeline, the clock is driven by ticks and left untouched here.
                return ClockState.LIVE;
            }
            ReplaySample sample = replayTimeline.sample();
            if (sample.state() == ClockState.ACTIVE) {
                // Only ACTIVE seeks, so HIDDEN and FINISHED leave the clock where it was.
                clock.seekForReplay(sample.timelineMillis(), sample.playbackAgeMillis());
            }
            return sample.state();
        }

        private void updateVisualMotion(long previousTimelineMillis) {
            // The previous pose is weighted at the age 50 ms earlier, clamped at zero; for
            // example, an age of 30 is weighted at age 0.
            EmoteActorPose previous = emote.sampleActor(1, previousTimelineMillis, ScaleChannelPolicy.ALLOW)
                .blended(clock.weightAt(Math.max(0L, clock.playbackAgeMillis() - 50L)));
            EmoteActorPose current = emote.sampleActor(1, clock.timelineMillis(), ScaleChannelPolicy.ALLOW)
                .blended(clock.weightAt(clock.playbackAgeMillis()));
            // Both poses are mirrored first, so the displacement follows the side that is actually
            // rendered.
            visualBodyMotion = EmoteVisualMotion.boundedChestDisplacement(
                mirrored ? EmoteMirror.actor(previous) : previous,
                mirrored ? EmoteMirror.actor(current) : current,
                LocalClientSettingsRuntime.femaleGenderEmotePhysicsIntensity()
            );
        }

        private void ensurePropResources() {
            // Returns when there are no props or they are already prepared.
            if (emote.props().isEmpty() || !propRenderData.isEmpty()) {
                return;
            }
            // Texture and geometry preparation must run on the render thread.
            RenderSystem.assertOnRenderThread();
            NativeCosmeticTextureRegistry nextTextures =
                new NativeCosmeticTextureRegistry(class_310.method_1551());
            // Everything is built into a fresh registry, and the fields are assigned only after
            // success. On any failure the new registry is closed and the error rethrown, leaving
            // the playback unprepared.
            try {
                CosmeticPreviewPlanner planner = new CosmeticPreviewPlanner();
                List<ImportedCosmetic> cosmetics = emote.props().stream()
                    .map(ImportedEmote.Prop::geometry)
                    .toList();
                // Prop geometry is planned reflected on the model X axis when the playback is mirrored.
                List<PreviewGeometry> geometries = cosmetics.stream()
                    .map(cosmetic -> planner.planReflectedModelX(cosmetic, mirrored))
                    .toList();
                List<NativeCosmeticRenderData> prepared = nextTextures.prepareScene(cosmetics, geometries);
                // One empty entry rejects the whole prop set.
                if (prepared.stream().anyMatch(NativeCosmeticRenderData::isEmpty)) {
                    throw new IllegalArgumentException("Remote emote Prop has no renderable geometry");
                }
                propTextures = nextTextures;
                propRenderData = prepared;
            } catch (RuntimeException | Error failure) {
                nextTextures.close();
                throw failure;
            }
        }

        private void closePropResources() {
            // Nulling the registry makes a second close a no-op. The emptied list lets
            // ensurePropResources prepare the props again.
            if (propTextures != null) {
                propTextures.close();
                propTextures = null;
            }
            propRenderData = List.of();
        }
    }
}
