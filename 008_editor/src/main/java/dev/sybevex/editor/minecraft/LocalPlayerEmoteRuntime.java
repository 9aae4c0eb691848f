/*
 * Drives one emote on the local player at a time. A public play call checks settings, requires a
 * single actor and a joined world, stops any running playback, and stores the new one in a static
 * slot guarded by the class monitor. Each client tick revalidates world, player and displacement.
 * It then advances either a plain PlaybackClock or a logic runtime that swaps VisualInstance
 * clips, and emits cosmetic effects. Render hooks sample the pose and prop transforms from the
 * same clock plus a partial tick, and input hooks gate movement through MovementInputPulse. Every
 * exit goes through stop, which releases effects, props, render bindings and bridges and records a
 * StopReason.
 */
package dev.sybevex.editor.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteLogicProgram;
import dev.sybevex.editor.core.EmoteLogicRuntime;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.EmoteMovementPolicy;
import dev.sybevex.editor.core.EmoteVisualMotion;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.ImportedEmoteClip;
import dev.sybevex.editor.core.PreviewGeometry;
import dev.sybevex.editor.minecraft.compat.PlayerRenderState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/** Applies an imported emote to the local player for in-world playback. */
public final class LocalPlayerEmoteRuntime {
    /**
     * Length of one client tick in milliseconds. Every clock advance and partial-tick offset uses
     * this unit, so 20 ticks cover one second of timeline.
     */
    static final long MILLIS_PER_TICK = 50L;
    /**
     * A three-block radius in squared form, compared against a squared distance so no square root
     * is needed. A non-traversable emote stops once the player is more than 3 blocks from where it
     * started.
     */
    private static final double MAXIMUM_NON_TRAVERSABLE_DISPLACEMENT_SQUARED = 3.0D * 3.0D;

    /**
     * The single running playback, or null. Every static entry point reads or replaces it only
     * while synchronized on this class.
     */
    private static ActivePlayback active;
    /**
     * Reason for the most recent stop; set back to NONE whenever a new playback starts.
     */
    private static StopReason lastStopReason = StopReason.NONE;

    private LocalPlayerEmoteRuntime() {
    }

    /**
     * Starts a non-mirrored playback with the ALLOW scale policy and returns the new playback id.
     */
    public static synchronized UUID play(ImportedEmote emote) {
        return play(emote, ScaleChannelPolicy.ALLOW, false);
    }

    public static synchronized UUID play(ImportedEmote emote, boolean mirrored) {
        return play(emote, ScaleChannelPolicy.ALLOW, mirrored);
    }

    public static synchronized UUID play(
        ImportedEmote emote,
        ScaleChannelPolicy playerScalePolicy
    ) {
        return play(emote, playerScalePolicy, false);
    }

    /**
     * Entry point for a fresh playback. The null clock makes the playback build its own clock,
     * aligned to the partial tick at launch.
     */
    public static synchronized UUID play(
        ImportedEmote emote,
        ScaleChannelPolicy playerScalePolicy,
        boolean mirrored
    ) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        ScaleChannelPolicy checkedScalePolicy =
            Objects.requireNonNull(playerScalePolicy, "playerScalePolicy");
        return play(checked, checkedScalePolicy, null, mirrored);
    }

    public static synchronized UUID playSynchronized(
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis
    ) {
        return playSynchronized(emote, timelineMillis, playbackAgeMillis, false);
    }

    /**
     * Joins a playback that is already running by seeking the clock. For example, on a looping
     * emote of 1000 ms, timeline 400 with age 1400 resumes after one earlier wrap. An invalid
     * checkpoint throws inside resumeForEmote before any running playback is replaced.
     */
    public static synchronized UUID playSynchronized(
        ImportedEmote emote,
        long timelineMillis,
        long playbackAgeMillis,
        boolean mirrored
    ) {
        ImportedEmote checked = Objects.requireNonNull(emote, "emote");
        return play(
            checked,
            ScaleChannelPolicy.ALLOW,
            PlaybackClock.resumeForEmote(checked, 0L, timelineMillis, playbackAgeMillis),
            mirrored
        );
    }

    private static UUID play(
        ImportedEmote checked,
        ScaleChannelPolicy checkedScalePolicy,
        PlaybackClock synchronizedClock,
        boolean mirrored
    ) {
        // Each of these checks throws before the running playback is touched, so a rejected call
        // leaves any current emote playing.
        if (!LocalClientSettingsRuntime.emotesEnabled()) {
            throw new IllegalStateException("Emotes are disabled in Sybevex settings");
        }
        // Only single-actor emotes are accepted because render and motion sampling always read
        // actor 1 as the local player.
        if (checked.actors().size() != 1) {
            throw new IllegalArgumentException(
                "In-world local playback currently requires exactly one emote actor"
            );
        }
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        class_638 level = minecraft.field_1687;
        // The player must exist, be in this level, and be the exact object the level returns for
        // its own entity id. invalidReason repeats the same identity test on every tick.
        if (
            player == null
                || level == null
                || player.method_37908() != level
                || level.method_8469(player.method_5628()) != player
        ) {
            throw new IllegalStateException(
                "A joined client world and its exact local player are required for emote playback"
            );
        }
        // The previous playback is fully stopped with REPLACED before the new one is built, so its
        // effects and bindings are released first.
        if (active != null) {
            stop(StopReason.REPLACED);
        }
        // The current position becomes the origin for the non-traversable displacement check.
        active = new ActivePlayback(
            UUID.randomUUID(),
            checked,
            checkedScalePolicy,
            player,
            level,
            player.method_19538(),
            synchronizedClock,
            mirrored
        );
        // method_5728(false) is applied once at start when the movement policy disallows
        // sprinting. blocksSprinting keeps reporting the restriction on later ticks.
        if (!checked.movementPolicy().allowsSprinting()) {
            player.method_5728(false);
        }
        // Effects are emitted for the starting frame before the first tick advances the clock, so
        // timeline 0 is observed.
        active.emitEffects();
        // Reset only after the playback is installed and its first effects have been emitted.
        lastStopReason = StopReason.NONE;
        return active.playbackId;
    }

    /**
     * Called once per client tick with the ticking level. Turning emotes off in settings cancels
     * through the same path as a user cancel.
     */
    public static synchronized void onClientTick(class_638 level) {
        Objects.requireNonNull(level, "level");
        if (!LocalClientSettingsRuntime.emotesEnabled()) {
            cancel();
            return;
        }
        if (active == null) {
            return;
        }
        // Validity is checked before advancing, so on a tick where the world, player or position
        // is no longer valid the playback stops without moving the clock.
        StopReason invalidReason = invalidReason(active, level);
        if (invalidReason != StopReason.NONE) {
            stop(invalidReason);
            return;
        }
        try {
            // advanceTick returns false when the playback has finished. The stop reason then comes
            // from the playback: COMPLETED, unless a cancel changed it to USER_CANCELLED.
            if (!active.advanceTick()) {
                stop(active.completionReason());
            } else {
                active.emitEffects();
            }
        } catch (RuntimeException | Error failure) {
            // Any failure stops the playback as FAULTED and is then rethrown. A broken emote
            // therefore cannot fail again on every tick, and the error still reaches the caller.
            stop(StopReason.FAULTED);
            throw failure;
        }
    }

    /**
     * Without a logic program, cancelling is immediate. With one, a cancel event is sent to the
     * logic, and the playback stops only once the logic reports completion; otherwise it keeps
     * running until a later tick or input completes it.
     */
    public static synchronized void cancel() {
        if (active == null) {
            return;
        }
        if (!active.cancel()) {
            return;
        }
        stop(StopReason.USER_CANCELLED);
    }

    /**
     * Forwards a logical input to the logic program; emotes without logic ignore inputs. If the
     * input drives the logic to completion, the playback stops with its completion reason.
     */
    public static synchronized void dispatchLogicalInput(EmoteLogicProgram.LogicalInput input) {
        if (active == null) {
            return;
        }
        try {
            if (!active.dispatch(input)) {
                stop(active.completionReason());
            }
        } catch (RuntimeException | Error failure) {
            stop(StopReason.FAULTED);
            throw failure;
        }
    }

    /**
     * Does nothing when no playback is active.
     */
    public static synchronized void clear() {
        stop(StopReason.CONTEXT_CHANGED);
    }

    public static synchronized boolean isPlaying() {
        return active != null;
    }

    /**
     * Exposes the playback's ids, emote, clock position and mirroring for recording. The clock
     * values come from the current logic clip when one is active.
     */
    public static synchronized Optional<EmoteRecordingBridge.ActivePlayback>
        activeRecordingPlayback() {
        if (active == null) {
            return Optional.empty();
        }
        return Optional.of(
            new EmoteRecordingBridge.ActivePlayback(
                active.player.method_5667(),
                active.playbackId,
                active.emote,
                active.clock().timelineMillis(),
                active.clock().playbackAgeMillis(),
                null,
                active.mirrored
            )
        );
    }

    public static synchronized boolean isTraversablePlaying() {
        return active != null && active.emote.movementPolicy().traversable();
    }

    /**
     * True only while playing and when the controller's rule for this emote's traversability and
     * actor count selects stationary actor rotation.
     */
    public static synchronized boolean rotatesStationaryActor() {
        return active != null
            && CameraRelativeMovementController.usesStationaryActorRotation(
                active.emote.movementPolicy().traversable(),
                active.emote.actors().size()
            );
    }

    public static synchronized boolean blocksSprinting() {
        return active != null && !active.emote.movementPolicy().allowsSprinting();
    }

    /**
     * Call once per input frame before pulseMovementInput, which only reports the gate computed
     * here.
     */
    public static synchronized void beginMovementInputFrame(boolean movementPressed) {
        ActivePlayback playback = active;
        if (playback != null) {
            playback.beginMovementInputFrame(movementPressed);
        }
    }

    /**
     * With no playback, the raw movement state passes through unchanged.
     */
    public static synchronized boolean pulseMovementInput(boolean movementPressed) {
        ActivePlayback playback = active;
        return playback == null ? movementPressed : playback.pulseMovementInput(movementPressed);
    }

    public static synchronized boolean isPlaying(UUID playbackId) {
        return active != null
            && active.playbackId.equals(Objects.requireNonNull(playbackId, "playbackId"));
    }

    public static synchronized StopReason lastStopReason() {
        return lastStopReason;
    }

    /**
     * Empty for emotes without logic, and during gaps when the logic has no clip playing.
     */
    public static synchronized Optional<LogicPlaybackState> logicPlaybackState() {
        if (active == null || active.logicRuntime == null || active.currentClip == null) {
            return Optional.empty();
        }
        EmoteLogicRuntime.Snapshot logic = active.logicRuntime.snapshot();
        return Optional.of(
            new LogicPlaybackState(
                active.currentClip.clip.id().toString(),
                active.currentClip.clock.timelineMillis(),
                logic.stateId(),
                logic.stateElapsedMillis(),
                logic.stateGeneration(),
                active.currentClip.generation
            )
        );
    }

    /**
     * Returns the chest displacement computed on the last tick, but only for the emote's own
     * player. Any other entity, or an idle runtime, gets class_243.field_1353.
     */
    public static synchronized class_243 visualBodyMotionForPhysics(class_1309 entity) {
        ActivePlayback playback = active;
        if (playback == null || entity != playback.player) {
            return class_243.field_1353;
        }
        Vector3 motion = playback.visualBodyMotion;
        return new class_243(motion.x(), motion.y(), motion.z());
    }

    /**
     * Produces the render pose for a requesting frame without allowing the frame rate to
     * control animation time. Actor one is the local player in this runtime.
     */
    static synchronized EmoteActorPose sampleForRender(
        class_742 player,
        PlayerRenderState state,
        float partialTick
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(state, "state");
        ActivePlayback playback = active;
        // Returns null, meaning no emote pose, when idle, for any other player, or when the
        // settings hide emotes for this player's id.
        if (
            playback == null
                || player != playback.player
                || !LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
        ) {
            return null;
        }
        // A render state with a different entity id is ignored without stopping the playback.
        if (state.id != player.method_5628()) {
            return null;
        }
        // Render frames revalidate against the level the playback started in, so a context change
        // noticed between ticks still stops the emote.
        StopReason invalidReason = invalidReason(playback, playback.level);
        if (invalidReason != StopReason.NONE) {
            stop(invalidReason);
            return null;
        }
        // Remembered so that stop can unbind the player animation from the last state it was used
        // with.
        playback.lastBoundState = state;
        // A logic emote can sit between clips; the player then renders with no emote pose.
        if (playback.logicRuntime != null && playback.currentClip == null) {
            return null;
        }
        // Samples actor 1 at the tick time plus the partial tick, so motion stays smooth between
        // ticks: timeline 200 with partial 0.5 samples at 225 ms. weightAt returns 1.0 for every
        // input, so the blend is at full weight.
        EmoteActorPose pose = playback.clip()
            .sampleActor(
                1,
                playback.clock().sampleTime(partialTick),
                playback.playerScalePolicy
            )
            .blended(playback.clock().weightAt(partialTick));
        // Mirroring is applied after sampling and blending, so the clip data itself stays
        // unmirrored.
        return playback.mirrored ? EmoteMirror.actor(pose) : pose;
    }

    /** Binds only visible prop bone transforms for the active local player instance. */
    static synchronized void bindPropsForRender(PlayerRenderState state, float partialTick) {
        Objects.requireNonNull(state, "state");
        ActivePlayback playback = active;
        // With no playback, no props, or emotes hidden by settings, the state is unbound so no
        // stale prop scene stays attached.
        if (
            playback == null
                || playback.emote.props().isEmpty()
                || !LocalClientSettingsRuntime.showsRemoteEmotes(
                    playback.player.method_5667()
                )
        ) {
            EmotePreviewRenderRegistry.unbind(state);
            return;
        }
        // States of other entities are left as they are; unlike the case above, they are not
        // unbound.
        if (state.id != playback.player.method_5628()) {
            return;
        }
        if (playback.logicRuntime != null && playback.currentClip == null) {
            EmotePreviewRenderRegistry.unbind(state);
            return;
        }
        // Prop resources are built lazily here, on the render thread, the first time props are
        // drawn.
        try {
            playback.ensurePropResources();
            long sampleTime = playback.clock().sampleTime(partialTick);
            double weight = playback.clock().weightAt(partialTick);
            ImportedEmoteClip clip = playback.clip();
            List<EmotePreviewRenderRegistry.PropSubmission> visible = new ArrayList<>();
            // Prop indices in the clip start at 1 while propRenderData starts at 0, so list index
            // 0 is prop 1.
            for (int index = 0; index < playback.propRenderData.size(); index++) {
                if (
                    clip.isPropVisible(
                        index + 1,
                        sampleTime
                    )
                ) {
                    // Each visible prop's transform is sampled at the same time and weight as the
                    // body, and mirrored when the playback is mirrored.
                    visible.add(
                        new EmotePreviewRenderRegistry.PropSubmission(
                            playback.propRenderData.get(index),
                            playback.mirrored
                                ? EmoteMirror.transform(
                                    clip.sampleProp(
                                        index + 1,
                                        sampleTime,
                                        weight
                                    )
                                )
                                : clip.sampleProp(
                                    index + 1,
                                    sampleTime,
                                    weight
                                )
                        )
                    );
                }
            }
            // If the player is now drawn through a different state object, the old one is unbound
            // so props do not remain on it.
            if (
                playback.lastPropBoundState != null
                    && playback.lastPropBoundState != state
            ) {
                EmotePreviewRenderRegistry.unbind(playback.lastPropBoundState);
            }
            // An empty visible list unbinds the state rather than binding an empty scene.
            if (visible.isEmpty()) {
                EmotePreviewRenderRegistry.unbind(state);
            } else {
                EmotePreviewRenderRegistry.bind(
                    state,
                    List.of(),
                    new EmotePreviewRenderRegistry.SceneSubmission(
                        visible,
                        0.0D,
                        0.9375F
                    )
                );
            }
            // Recorded after binding so that stop and later frames know which state to unbind.
            playback.lastPropBoundState = state;
        } catch (RuntimeException failure) {
            // A failure while preparing or sampling props stops the playback as
            // PLAYER_UNAVAILABLE, releasing its resources, and is then rethrown.
            stop(StopReason.PLAYER_UNAVAILABLE);
            throw failure;
        }
    }

    /**
     * Finds why a playback can no longer continue, checking in this order: world or player
     * identity changed, player unavailable, any of four player-state predicates true, then
     * displacement. The first match wins, and NONE means the playback is still valid.
     */
    private static StopReason invalidReason(ActivePlayback playback, class_638 tickingLevel) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = playback.player;
        // Any mismatch among the ticking level, the client's current level and player, and the
        // level's lookup of the player's id means the playback's world is no longer current.
        if (
            tickingLevel != playback.level
                || minecraft.field_1687 != playback.level
                || minecraft.field_1724 != player
                || player.method_37908() != playback.level
                || playback.level.method_8469(player.method_5628()) != player
        ) {
            return StopReason.CONTEXT_CHANGED;
        }
        if (player.method_31481() || !player.method_5805() || player.method_7325()) {
            return StopReason.PLAYER_UNAVAILABLE;
        }
        if (
            player.method_5765()
                || player.method_6113()
                || player.method_6128()
                || player.method_5681()
        ) {
            return StopReason.PLAYER_STATE_CHANGED;
        }
        // Uses squared distance from the origin. Moving 2 blocks on x and 2 on z gives 8, under
        // the limit of 9. Moving 3 and 1 gives 10, which stops with MOVED.
        if (
            exceedsNonTraversableDisplacement(
                playback.emote.movementPolicy().traversable(),
                playback.origin.method_1025(player.method_19538())
            )
        ) {
            return StopReason.MOVED;
        }
        return StopReason.NONE;
    }

    /**
     * Traversable emotes never exceed the limit. For other emotes, a non-finite distance counts as
     * exceeded, so NaN or infinity also stops playback.
     */
    static boolean exceedsNonTraversableDisplacement(
        boolean traversable,
        double displacementSquared
    ) {
        return !traversable
            && (
                !Double.isFinite(displacementSquared)
                    || displacementSquared
                        > MAXIMUM_NON_TRAVERSABLE_DISPLACEMENT_SQUARED
            );
    }

    /**
     * Central teardown, reached only from synchronized methods. It does nothing when idle, so a
     * second stop has no effect.
     */
    private static void stop(StopReason reason) {
        if (active != null) {
            // Bound states and ids are captured before active is cleared, because the later
            // notifications and unbinds still need them.
            dev.sybevex.editor.minecraft.compat.PlayerRenderState lastBoundState =
                active.lastBoundState;
            dev.sybevex.editor.minecraft.compat.PlayerRenderState lastPropBoundState =
                active.lastPropBoundState;
            UUID playerId = active.player.method_5667();
            UUID playbackId = active.playbackId;
            // Completion and user cancellation let the logic finish by itself; every other reason
            // force-aborts the logic runtime first.
            if (
                reason != StopReason.COMPLETED
                    && reason != StopReason.USER_CANCELLED
            ) {
                active.forceAbort();
            }
            CosmeticEffectRuntime.clearEmote(playerId, playbackId);
            active.closePropResources();
            active = null;
            StationaryEmoteControls.resetTurning();
            lastStopReason = Objects.requireNonNull(reason, "reason");
            // The server broadcast and recording bridges are notified using the captured ids.
            ServerEmoteBroadcastBridge.stopped(playbackId);
            EmoteRecordingBridge.stopped(playerId, playbackId);
            if (lastBoundState != null) {
                PlayerAnimationRenderRegistry.unbind(lastBoundState);
            }
            if (lastPropBoundState != null) {
                EmotePreviewRenderRegistry.unbind(lastPropBoundState);
            }
            PlayerModelOcclusion.restoreAllPreciseGeometry();
        }
    }

    /**
     * Why the last playback ended; NONE means nothing has ended since the latest start.
     */
    public enum StopReason {
        NONE,
        REPLACED,
        USER_CANCELLED,
        COMPLETED,
        MOVED,
        PLAYER_STATE_CHANGED,
        PLAYER_UNAVAILABLE,
        CONTEXT_CHANGED,
        FAULTED
    }

    /** A diagnostic snapshot of the active logic playback state. */
    public record LogicPlaybackState(
        String clipId,
        long clipTimelineMillis,
        String stateId,
        long stateElapsedMillis,
        long stateGeneration,
        long clipGeneration
    ) {
    }

    /**
     * Tracks a millisecond timeline within [0, duration] plus the total playback age, advancing
     * one client tick at a time. The first tick can be shortened by launchPartialMillis, so a
     * playback started partway through a tick stays aligned with rendering.
     */
    static final class PlaybackClock {
        private final long durationMillis;
        private final boolean loop;
        /**
         * Milliseconds of the launching tick already elapsed at start, from 0 to 50. It is
         * subtracted from the first tick, and from render samples until that tick runs.
         */
        private final long launchPartialMillis;
        private long timelineMillis;
        /**
         * Total elapsed milliseconds, counting loop wraps; it saturates at Long.MAX_VALUE instead
         * of overflowing.
         */
        private long playbackAgeMillis;
        /**
         * Set once a non-looping clock clamps at its end; later advances then return false.
         */
        private boolean terminalFrameReached;
        /**
         * True until the first advance or a seek, while launchPartialMillis still applies.
         */
        private boolean firstTickPending = true;

        PlaybackClock(long durationMillis, boolean loop) {
            this(durationMillis, loop, 0L, 0L);
        }

        static PlaybackClock forEmote(ImportedEmote emote, long fadeMillis) {
            return forEmote(emote, fadeMillis, 0L);
        }

        static PlaybackClock forEmote(
            ImportedEmote emote,
            long fadeMillis,
            long launchPartialMillis
        ) {
            ImportedEmote checked = Objects.requireNonNull(emote, "emote");
            return new PlaybackClock(
                checked.durationMillis(),
                checked.loop(),
                fadeMillis,
                launchPartialMillis
            );
        }

        /**
         * Clips played by logic always start at 0 with no launch offset, and looping follows the
         * action's mode rather than the emote's.
         */
        static PlaybackClock forClip(ImportedEmoteClip clip, boolean loop) {
            return new PlaybackClock(
                Objects.requireNonNull(clip, "clip").durationMillis(),
                loop,
                0L,
                0L
            );
        }

        static PlaybackClock resumeForEmote(
            ImportedEmote emote,
            long fadeMillis,
            long timelineMillis,
            long playbackAgeMillis
        ) {
            PlaybackClock clock = forEmote(emote, fadeMillis);
            clock.seekForReplay(timelineMillis, playbackAgeMillis);
            return clock;
        }

        /**
         * Rejects a timeline outside the clip, an age smaller than the timeline, and the end point
         * of a looping clip, since a looping timeline wraps to 0 instead. With duration 1000, a
         * non-looping seek to 1000 marks the terminal frame, while a looping seek to 1000 throws.
         */
        void seekForReplay(long timelineMillis, long playbackAgeMillis) {
            if (
                timelineMillis < 0L
                    || timelineMillis > durationMillis
                    || (loop && timelineMillis == durationMillis)
                    || playbackAgeMillis < timelineMillis
            ) {
                throw new IllegalArgumentException("Emote checkpoint time is invalid");
            }
            this.timelineMillis = timelineMillis;
            this.playbackAgeMillis = playbackAgeMillis;
            this.terminalFrameReached =
                !loop && timelineMillis == durationMillis;
            // A resumed clock does not apply the launch offset again.
            this.firstTickPending = false;
        }

        PlaybackClock(long durationMillis, boolean loop, long fadeMillis) {
            this(durationMillis, loop, fadeMillis, 0L);
        }

        PlaybackClock(
            long durationMillis,
            boolean loop,
            long fadeMillis,
            long launchPartialMillis
        ) {
            // A zero duration is rejected because looping arithmetic takes the remainder by the
            // duration.
            if (durationMillis <= 0L) {
                throw new IllegalArgumentException("Emote duration must be positive");
            }
            if (fadeMillis < 0L) {
                throw new IllegalArgumentException("Emote fade must be non-negative");
            }
            // The offset must fit within one 50 ms tick.
            if (launchPartialMillis < 0L || launchPartialMillis > MILLIS_PER_TICK) {
                throw new IllegalArgumentException(
                    "Emote launch partial must be inside one client tick"
                );
            }
            this.durationMillis = durationMillis;
            this.loop = loop;
            this.launchPartialMillis = launchPartialMillis;
        }

        /**
         * Advances by one tick. It returns false only when a non-looping clock was already at its
         * end, so the terminal frame is reported on exactly one successful tick before completion.
         */
        boolean advanceTick() {
            if (!loop && terminalFrameReached) {
                return false;
            }
            // The first tick covers only what remains of the launching tick: with a launch offset
            // of 20 it adds 30 ms, and later ticks add 50.
            long increment = firstTickPending
                ? MILLIS_PER_TICK - launchPartialMillis
                : MILLIS_PER_TICK;
            firstTickPending = false;
            playbackAgeMillis = saturatedAdd(playbackAgeMillis, increment);
            // Looping timelines wrap: duration 1000, timeline 980, plus 50 gives 30. The increment
            // is reduced modulo the duration first, so clips shorter than one tick still wrap
            // correctly.
            if (loop) {
                timelineMillis = addModulo(
                    timelineMillis,
                    increment % durationMillis,
                    durationMillis
                );
                return true;
            }
            // Non-looping timelines clamp: duration 1000, timeline 970, plus 50 would pass the
            // end, so the timeline stops at 1000 and the terminal frame is marked.
            long remaining = durationMillis - timelineMillis;
            if (remaining <= increment) {
                timelineMillis = durationMillis;
                terminalFrameReached = true;
            } else {
                timelineMillis += increment;
            }
            return true;
        }

        /**
         * Computes the render time between ticks. partialTick is clamped to [0, 1] (non-finite
         * becomes 0) and converted to milliseconds, so 0.5 adds 25 ms. Before the first tick the
         * launch offset is subtracted, floored at 0, so a launch offset of 20 with partial 0.5
         * adds only 5.
         */
        long sampleTime(float partialTick) {
            float boundedPartial = Float.isFinite(partialTick)
                ? Math.max(0.0F, Math.min(partialTick, 1.0F))
                : 0.0F;
            long partialMillis = Math.round(boundedPartial * MILLIS_PER_TICK);
            if (firstTickPending) {
                partialMillis = Math.max(0L, partialMillis - launchPartialMillis);
            }
            if (loop) {
                return addModulo(timelineMillis, partialMillis % durationMillis, durationMillis);
            }
            // Non-looping samples never pass the end point, matching the clamp in advanceTick.
            long remaining = durationMillis - timelineMillis;
            return partialMillis >= remaining
                ? durationMillis
                : timelineMillis + partialMillis;
        }

        /**
         * Both weightAt overloads return 1.0 for every argument, so every blend uses full weight.
         */
        double weightAt(float partialTick) {
            return 1.0D;
        }

        long timelineMillis() {
            return timelineMillis;
        }

        long playbackAgeMillis() {
            return playbackAgeMillis;
        }

        boolean terminalFrameReached() {
            return terminalFrameReached;
        }

        private double weightAt(long elapsedMillis) {
            return 1.0D;
        }

        /**
         * Caps at Long.MAX_VALUE instead of wrapping negative. The single comparison relies on
         * increments here never being negative.
         */
        private static long saturatedAdd(long value, long increment) {
            return value > Long.MAX_VALUE - increment
                ? Long.MAX_VALUE
                : value + increment;
        }

        /**
         * Adds within [0, modulus), given a value already in range and an increment below the
         * modulus, and wraps when the sum reaches the modulus. For example, value 980, increment
         * 50 and modulus 1000 give distanceToWrap 20 and a result of 30.
         */
        private static long addModulo(long value, long increment, long modulus) {
            if (increment == 0L) {
                return value;
            }
            long distanceToWrap = modulus - value;
            return increment >= distanceToWrap
                ? increment - distanceToWrap
                : value + increment;
        }
    }

    /** Spreads held movement input over local ticks without forming bursts above walking speed. */
    static final class MovementInputPulse {
        /**
         * Absorbs binary floating-point subtraction at exact period boundaries
         * without admitting an additional client tick.
         */
        private static final double ROUNDING_EPSILON = 1.0E-12D;

        /**
         * Requested speed in blocks per second, no higher than the 4.317 limit the constructor
         * enforces.
         */
        private final double targetSpeed;
        /**
         * Accumulated press credit. A press is allowed each time it reaches 4.317, and 4.317 is
         * then deducted.
         */
        private double pressBudget;
        private boolean movementHeld;

        /**
         * Non-traversable emotes use the full 4.317, which lets every pressed tick through.
         */
        MovementInputPulse(EmoteMovementPolicy policy) {
            this(
                policy.traversable()
                    ? policy.walkSpeedBlocksPerSecond()
                    : 4.317D
            );
        }

        MovementInputPulse(double targetSpeed) {
            if (
                !Double.isFinite(targetSpeed)
                    || targetSpeed <= 0.0D
                    || targetSpeed > 4.317D
            ) {
                throw new IllegalArgumentException(
                    "Movement pulse speed is outside vanilla walking bounds"
                );
            }
            this.targetSpeed = targetSpeed;
        }

        /**
         * Returns whether this pressed tick may move. The first held tick starts with enough
         * credit to pass at once. For speed 2.0, credit starts at 2.317, reaches 4.317 and passes,
         * leaving 0. The next two ticks reach 2.0 and 4.0 and are held back. The fourth reaches
         * 6.0, passes, and leaves 1.683. Over time, the share of ticks that pass approaches the
         * speed divided by 4.317, and releasing the key clears the credit.
         */
        boolean apply(boolean movementPressed) {
            if (!movementPressed) {
                reset();
                return false;
            }
            if (!movementHeld) {
                movementHeld = true;
                pressBudget = 4.317D - targetSpeed;
            }
            pressBudget += targetSpeed;
            if (
                pressBudget + ROUNDING_EPSILON < 4.317D
            ) {
                return false;
            }
            pressBudget -= 4.317D;
            return true;
        }

        void reset() {
            movementHeld = false;
            pressBudget = 0.0D;
        }
    }

    /**
     * Per-playback state held in the static slot: the emote, plus the player and level it was
     * started against, the base clock, and an optional logic runtime with its current and entry
     * clips. It also holds the movement gate, the last physics motion, and prop render resources
     * that are created lazily.
     */
    private static final class ActivePlayback {
        private final UUID playbackId;
        private final ImportedEmote emote;
        private final ScaleChannelPolicy playerScalePolicy;
        private final class_746 player;
        private final class_638 level;
        private final class_243 origin;
        private final PlaybackClock clock;
        private final EmoteLogicRuntime logicRuntime;
        private final boolean mirrored;
        private final MovementInputPulse movementInputPulse;
        /**
         * Result of the last beginMovementInputFrame. It starts true, so movement passes before
         * the first frame has been computed.
         */
        private boolean movementInputGate = true;
        /**
         * Clip the logic is currently showing; null for emotes without logic and between logic
         * clips.
         */
        private VisualInstance currentClip;
        /**
         * Clip started by a state's entry or by a transition. A looping entry clip resumes after a
         * one-shot clip interrupts it.
         */
        private VisualInstance entryClip;
        /**
         * Incremented for every started or resumed clip, so effects keyed by clip id can tell two
         * runs of the same clip apart.
         */
        private long nextClipGeneration;
        /**
         * Reason reported when the playback ends by itself; cancel changes it to USER_CANCELLED.
         */
        private StopReason completionReason = StopReason.COMPLETED;
        /**
         * Chest displacement from the last tick; set to zero whenever the visible clip changes
         * during a tick.
         */
        private Vector3 visualBodyMotion = Vector3.ZERO;
        private PlayerRenderState lastBoundState;
        private PlayerRenderState lastPropBoundState;
        private NativeCosmeticTextureRegistry propTextures;
        private List<NativeCosmeticRenderData> propRenderData = List.of();

        private ActivePlayback(
            UUID playbackId,
            ImportedEmote emote,
            ScaleChannelPolicy playerScalePolicy,
            class_746 player,
            class_638 level,
            class_243 origin,
            PlaybackClock synchronizedClock,
            boolean mirrored
        ) {
            this.playbackId = playbackId;
            this.emote = emote;
            this.playerScalePolicy = playerScalePolicy;
            this.player = player;
            this.level = level;
            this.origin = origin;
            // requireAllowed decides the stored mirroring from the emote and the request.
            this.mirrored = EmoteMirror.requireAllowed(emote, mirrored);
            this.movementInputPulse = new MovementInputPulse(emote.movementPolicy());
            // A fresh playback aligns its first tick to the partial tick at launch, while a
            // resumed playback uses the seeked clock as given.
            this.clock = synchronizedClock == null
                ? PlaybackClock.forEmote(
                    emote,
                    0L,
                    launchPartialMillis(class_310.method_1551())
                )
                : synchronizedClock;
            this.logicRuntime = emote.logic()
                .map(EmoteLogicRuntime::new)
                .orElse(null);
            // Starting the logic may play a clip right away; passing true marks clips started by
            // these actions as entry clips.
            if (logicRuntime != null) {
                apply(logicRuntime.start(), true);
            }
        }

        /**
         * When method_5624 on the player is true, the pulse is reset and movement is gated off.
         * Otherwise the pulse decides whether this frame may move.
         */
        private void beginMovementInputFrame(boolean movementPressed) {
            if (player.method_5624()) {
                movementInputPulse.reset();
                movementInputGate = false;
            } else {
                movementInputGate = movementInputPulse.apply(movementPressed);
            }
        }

        private boolean pulseMovementInput(boolean movementPressed) {
            return movementPressed && movementInputGate;
        }

        /**
         * clip and clock fall back to the emote's default clip and the base clock whenever no
         * logic clip is active, which is always the case for emotes without logic.
         */
        private ImportedEmoteClip clip() {
            return currentClip == null ? emote.defaultClip() : currentClip.clip;
        }

        private PlaybackClock clock() {
            return currentClip == null ? clock : currentClip.clock;
        }

        private StopReason completionReason() {
            return completionReason;
        }

        /**
         * Returns false once the input completes the logic, which makes the caller stop the
         * playback.
         */
        private boolean dispatch(EmoteLogicProgram.LogicalInput input) {
            if (logicRuntime == null) {
                return true;
            }
            apply(logicRuntime.dispatch(new EmoteLogicProgram.InputPressedEvent(input)), false);
            return !logicRuntime.snapshot().complete();
        }

        /**
         * The completion reason is set before dispatching, so a later completion reached through
         * ticks or inputs is also reported as USER_CANCELLED.
         */
        private boolean cancel() {
            if (logicRuntime == null) {
                return true;
            }
            completionReason = StopReason.USER_CANCELLED;
            apply(logicRuntime.dispatch(new EmoteLogicProgram.CancelEvent()), false);
            return logicRuntime.snapshot().complete();
        }

        private boolean advanceTick() {
            // Without logic, the base clock advances and body motion is derived from the default
            // clip between the previous and the new timeline.
            if (logicRuntime == null) {
                long previous = clock.timelineMillis;
                if (!clock.advanceTick()) {
                    return false;
                }
                updateVisualMotion(
                    emote.defaultClip(),
                    previous,
                    clock
                );
                return true;
            }
            // A ONCE clip that reached its end on the previous tick is finished before time
            // advances, and its effects are cleared. If it was an entry clip, the logic is told
            // the animation ended; otherwise the interrupted looping entry clip resumes.
            if (
                currentClip != null
                && currentClip.action.mode() == EmoteLogicProgram.AnimationMode.ONCE
                && currentClip.clock.terminalFrameReached()
            ) {
                VisualInstance completed = currentClip;
                // Captured before finishAnimation so that a state change caused by the completion
                // can be detected.
                long previousStateGeneration =
                    logicRuntime.snapshot().stateGeneration();
                retire(completed);
                currentClip = null;
                if (entryClip == completed) {
                    entryClip = null;
                }
                if (completed.entry) {
                    EmoteLogicRuntime.Snapshot completion = logicRuntime.finishAnimation(
                        completed.action.clipId(),
                        completed.stateGeneration
                    );
                    apply(completion, false);
                    if (completion.complete()) {
                        return false;
                    }
                    // If finishing moved the logic to a new state or started a new clip, this tick
                    // ends here with zero motion. The new clip's clock is not advanced until the
                    // next tick.
                    if (
                        completion.stateGeneration() != previousStateGeneration
                        || currentClip != null
                    ) {
                        visualBodyMotion = Vector3.ZERO;
                        return true;
                    }
                } else {
                    resumeEntry();
                }
            }
            // before and previous record the clip shown at the start of this step, for the motion
            // calculation at the end.
            VisualInstance before = currentClip;
            long previous = before == null ? 0L : before.clock.timelineMillis;
            // An entry clip hidden behind another clip keeps advancing so it resumes in step. When
            // it is itself the current clip, it is advanced only once, below.
            if (entryClip != null && entryClip != currentClip) {
                entryClip.clock.advanceTick();
            }
            if (currentClip != null) {
                currentClip.clock.advanceTick();
            }
            // Logic time advances by one tick, and any resulting actions may replace currentClip.
            apply(logicRuntime.advance(MILLIS_PER_TICK), false);
            // A LOOP_FOR clip ends once the logic state's elapsed time reaches its loop duration.
            if (
                currentClip != null
                && currentClip.action.mode() == EmoteLogicProgram.AnimationMode.LOOP_FOR
                && logicRuntime.snapshot().stateElapsedMillis()
                    >= currentClip.action.loopDurationMillis()
            ) {
                VisualInstance expired = currentClip;
                retire(expired);
                currentClip = null;
                if (entryClip == expired) {
                    entryClip = null;
                }
            }
            // Body motion is computed only when the same clip stayed visible for the whole tick.
            // Any switch gives zero motion, so two unrelated poses are never compared.
            if (before != null && before == currentClip) {
                updateVisualMotion(
                    before.clip,
                    previous,
                    before.clock
                );
            } else {
                visualBodyMotion = Vector3.ZERO;
            }
            return !logicRuntime.snapshot().complete();
        }

        /**
         * Applies a logic snapshot to the clips. A new state generation first retires every clip
         * from the old state. Each action then starts a clip in order, marked as an entry clip if
         * it follows a transition action or if entering is true. A completed snapshot retires
         * everything.
         */
        private void apply(EmoteLogicRuntime.Snapshot snapshot, boolean entering) {
            VisualInstance previousOwner = currentClip == null
                ? entryClip
                : currentClip;
            // With no clip owner, the snapshot's own generation is used, so no state change is
            // detected.
            long previousStateGeneration = previousOwner == null
                ? snapshot.stateGeneration()
                : previousOwner.stateGeneration;
            if (
                previousOwner != null
                    && snapshot.stateGeneration() != previousStateGeneration
            ) {
                if (currentClip != null) {
                    retire(currentClip);
                }
                if (entryClip != null && entryClip != currentClip) {
                    retire(entryClip);
                }
                currentClip = null;
                entryClip = null;
            }
            boolean entryAction = entering;
            for (EmoteLogicProgram.Action action : snapshot.lastActions()) {
                if (action instanceof EmoteLogicProgram.TransitionAction) {
                    entryAction = true;
                } else if (action instanceof EmoteLogicProgram.PlayAnimationAction play) {
                    begin(play, snapshot.stateGeneration(), entryAction);
                }
            }
            if (snapshot.complete()) {
                if (currentClip != null) {
                    retire(currentClip);
                }
                if (entryClip != null && entryClip != currentClip) {
                    retire(entryClip);
                }
                currentClip = null;
                entryClip = null;
            }
        }

        /**
         * Retires the current clip and starts a new one from time 0. A non-entry clip also drops a
         * non-looping entry clip, since only looping entry clips are resumed later.
         */
        private void begin(
            EmoteLogicProgram.PlayAnimationAction action,
            long stateGeneration,
            boolean entry
        ) {
            if (currentClip != null) {
                retire(currentClip);
            }
            if (!entry && entryClip != null && !entryClip.action.mode().isLooping()) {
                entryClip = null;
            }
            // The clip is looked up by id; each instance gets the next generation and records the
            // state generation it belongs to.
            ImportedEmoteClip clip = emote.clip(action.clipId());
            VisualInstance instance = new VisualInstance(
                clip,
                action,
                PlaybackClock.forClip(
                    clip,
                    action.mode().isLooping()
                ),
                ++nextClipGeneration,
                stateGeneration,
                entry
            );
            currentClip = instance;
            if (entry) {
                entryClip = instance;
            }
        }

        /**
         * Brings back a looping entry clip after a one-shot clip ends; a LOOP_FOR entry whose time
         * is already up is dropped instead. The entry keeps its clock, so it continues where it
         * stopped, but gets a new generation so effects treat it as a new run.
         */
        private void resumeEntry() {
            if (entryClip == null || !entryClip.action.mode().isLooping()) {
                return;
            }
            if (
                entryClip.action.mode() == EmoteLogicProgram.AnimationMode.LOOP_FOR
                    && logicRuntime.snapshot().stateElapsedMillis()
                        >= entryClip.action.loopDurationMillis()
            ) {
                entryClip = null;
                return;
            }
            entryClip = new VisualInstance(
                entryClip.clip,
                entryClip.action,
                entryClip.clock,
                ++nextClipGeneration,
                entryClip.stateGeneration,
                true
            );
            currentClip = entryClip;
        }

        /**
         * Clears the cosmetic effects of this exact clip run, identified by player, playback, clip
         * id and generation.
         */
        private void retire(VisualInstance instance) {
            CosmeticEffectRuntime.clearEmoteClip(
                player.method_5667(),
                playbackId,
                instance.clip.id().toString(),
                instance.generation
            );
        }

        /**
         * Only logic playbacks have anything to abort.
         */
        private void forceAbort() {
            if (logicRuntime != null) {
                logicRuntime.forceAbort();
            }
        }

        /**
         * Converts the partial tick read from the client into milliseconds already spent in the
         * current tick: 0.4 becomes 20, and a non-finite value becomes 0.
         */
        private static long launchPartialMillis(class_310 minecraft) {
            float partialTick = minecraft
                .method_60646()
                .method_60637(false);
            if (!Float.isFinite(partialTick)) {
                return 0L;
            }
            return Math.round(
                Math.max(0.0F, Math.min(partialTick, 1.0F)) * MILLIS_PER_TICK
            );
        }

        /**
         * Builds prop textures and geometry once per playback on the render thread. Later calls
         * return at once because propRenderData is no longer empty.
         */
        private void ensurePropResources() {
            if (emote.props().isEmpty() || !propRenderData.isEmpty()) {
                return;
            }
            RenderSystem.assertOnRenderThread();
            NativeCosmeticTextureRegistry nextTextures =
                new NativeCosmeticTextureRegistry(
                    class_310.method_1551()
                );
            try {
                CosmeticPreviewPlanner planner =
                    new CosmeticPreviewPlanner();
                List<ImportedCosmetic> cosmetics = emote.props().stream()
                    .map(ImportedEmote.Prop::geometry)
                    .toList();
                // Each prop geometry is planned with the playback's mirroring, so a mirrored
                // playback shows reflected models.
                List<PreviewGeometry> geometries = cosmetics.stream()
                    .map(
                        cosmetic -> planner.planReflectedModelX(
                            cosmetic,
                            mirrored
                        )
                    )
                    .toList();
                List<NativeCosmeticRenderData> prepared =
                    nextTextures.prepareScene(cosmetics, geometries);
                // Every prop must produce render data; a single empty result fails the whole set.
                if (prepared.stream().anyMatch(NativeCosmeticRenderData::isEmpty)) {
                    throw new IllegalArgumentException(
                        "In-world emote Prop has no renderable geometry"
                    );
                }
                // The fields are assigned only after success. On failure the new texture registry
                // is closed and the fields keep their earlier values.
                propTextures = nextTextures;
                propRenderData = prepared;
            } catch (RuntimeException | Error failure) {
                nextTextures.close();
                throw failure;
            }
        }

        /**
         * Can be called more than once: it closes the textures at most once and always leaves an
         * empty list.
         */
        private void closePropResources() {
            if (propTextures != null) {
                propTextures.close();
                propTextures = null;
            }
            propRenderData = List.of();
        }

        /**
         * Derives the chest displacement used for physics from the poses at this tick's previous
         * and current timeline. The poses are mirrored like the rendered pose and scaled by the
         * femaleGenderEmotePhysicsIntensity setting.
         */
        private void updateVisualMotion(
            ImportedEmoteClip clip,
            long previousTimelineMillis,
            PlaybackClock activeClock
        ) {
            long currentTimelineMillis = activeClock.timelineMillis;
            // The previous pose's weight is taken one tick earlier in age, floored at 0.
            EmoteActorPose previous = clip
                .sampleActor(1, previousTimelineMillis, playerScalePolicy)
                .blended(
                    activeClock.weightAt(
                        Math.max(0L, activeClock.playbackAgeMillis - MILLIS_PER_TICK)
                    )
                );
            EmoteActorPose current = clip
                .sampleActor(1, currentTimelineMillis, playerScalePolicy)
                .blended(activeClock.weightAt(activeClock.playbackAgeMillis));
            visualBodyMotion = EmoteVisualMotion.boundedChestDisplacement(
                mirrored ? EmoteMirror.actor(previous) : previous,
                mirrored ? EmoteMirror.actor(current) : current,
                LocalClientSettingsRuntime.femaleGenderEmotePhysicsIntensity()
            );
        }

        /**
         * Reports the current frame to the cosmetic effect runtime. It does nothing for a logic
         * playback between clips. Plain emotes report the base-clock position, and logic clips
         * also report clip id and generation; level time is floored at 0.
         */
        private void emitEffects() {
            if (logicRuntime != null && currentClip == null) {
                return;
            }
            if (currentClip == null) {
                CosmeticEffectRuntime.observeEmote(
                    player,
                    emote,
                    playbackId,
                    clock.timelineMillis,
                    clock.playbackAgeMillis,
                    Math.max(0L, level.method_8510()),
                    mirrored
                );
            } else {
                CosmeticEffectRuntime.observeEmote(
                    player,
                    emote,
                    playbackId,
                    currentClip.clip.id().toString(),
                    currentClip.generation,
                    currentClip.clock.timelineMillis,
                    currentClip.clock.playbackAgeMillis,
                    Math.max(0L, level.method_8510()),
                    mirrored
                );
            }
        }

        /**
         * One clip run: its clip, the action that started it, its own clock, a unique generation,
         * the logic state generation it belongs to, and whether it is an entry clip.
         */
        private static final class VisualInstance {
            private final ImportedEmoteClip clip;
            private final EmoteLogicProgram.PlayAnimationAction action;
            private final PlaybackClock clock;
            private final long generation;
            private final long stateGeneration;
            private final boolean entry;

            private VisualInstance(
                ImportedEmoteClip clip,
                EmoteLogicProgram.PlayAnimationAction action,
                PlaybackClock clock,
                long generation,
                long stateGeneration,
                boolean entry
            ) {
                this.clip = clip;
                this.action = action;
                this.clock = clock;
                this.generation = generation;
                this.stateGeneration = stateGeneration;
                this.entry = entry;
            }
        }
    }
}
