/*
 * Turns authored effect cues of accessories and emotes into sounds and particles as their
 * animation clocks advance: sounds fire once per loop cycle, and particles spawn up to a count
 * target. Each cue gets a Playback record in a shared static map, keyed by player, owner, clip,
 * generation and cue id. A backward step of the clock resets that record, and asynchronous sound
 * callbacks only play while the same record is still mapped. Cue positions come from locator
 * transforms (the cosmetic planner or an emote bone chain) rotated by the player's yaw. Particle
 * motion comes from a seeded random sequence, so wardrobe preview frames and live spawns agree per
 * ordinal. Server authority, local settings and burst limits gate spawning, and the clear methods
 * tear down playback, emitters and channels by key or by owner-key prefix.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.animation.api.ScaleChannelPolicy;
import dev.sybevex.core.AffineTransform;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.editor.core.CosmeticAnimationOption;
import dev.sybevex.editor.core.CosmeticEffects;
import dev.sybevex.editor.core.CosmeticPreviewPlanner;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.EmoteActorPose;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.minecraft.compat.SoundBuffer;
import dev.sybevex.editor.minecraft.mixin.SoundEngineAccessor;
import dev.sybevex.editor.minecraft.mixin.SoundManagerAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import net.minecraft.class_1140;
import net.minecraft.class_156;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_4225;
import net.minecraft.class_4228;
import net.minecraft.class_4235;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.joml.Vector3f;

/**
 * Replays cosmetic and emote effect cues against live client simulation time.
 */
public final class CosmeticEffectRuntime {
    /**
     * Logs only warnings in this class: a full audio cache and failed decodes.
     */
    private static final System.Logger LOGGER = System.getLogger("Sybevex/CosmeticEffects");
    /**
     * Shared zero vector: the point whose transform gives a locator's origin, the no-offset
     * emitter position, and the result for zero-length vectors.
     */
    private static final Vector3 ORIGIN = new Vector3(0.0d, 0.0d, 0.0d);
    /**
     * Added to a cue's time in soundStartMillis; at zero, a sound becomes due exactly at the cue's
     * atMillis.
     */
    private static final int EMBEDDED_SOUND_START_DELAY_MILLIS = 0;
    /**
     * Passed to each started channel as its distance limit and reported to the measurement
     * recorder.
     */
    private static final float EMBEDDED_SOUND_MAX_DISTANCE_BLOCKS = 32.0f;
    /**
     * Extra window after a physics particle's stop time, capped by the clip length, during which
     * triggers still run so the count can reach its end value. Example: stop 900 in a 1000 ms clip
     * keeps triggering until 950.
     */
    private static final int FINAL_EMISSION_GRACE_MILLIS = 50;
    /**
     * Cap on distinct asset and audio keys in AUDIO; at the cap, audio not yet cached is skipped
     * with a warning instead of decoded.
     */
    private static final int MAXIMUM_CACHED_AUDIO = 64;
    /**
     * One planner instance shared by every accessory locator transform.
     */
    private static final CosmeticPreviewPlanner PLANNER = new CosmeticPreviewPlanner();
    /**
     * Per-cue playback state. Entries are created on first observation and removed only by the
     * clear methods; sound callbacks compare against the mapped instance to learn whether their
     * cue is still live.
     */
    private static final Map<PlaybackKey, Playback> PLAYBACK = new HashMap<>();
    /**
     * Sound handles started for each playback key, so stopSounds can halt them when a key is
     * cleared or its sound is no longer allowed.
     */
    private static final Map<PlaybackKey, Set<class_4235.class_4236>> SOUND_CHANNELS = new HashMap<>();
    /**
     * Decode futures per asset and audio id, shared by every trigger of the same clip so each
     * resource is decoded once; a failed future stays in the map. Insertion-ordered.
     */
    private static final Map<AudioKey, CompletableFuture<SoundBuffer>> AUDIO = new LinkedHashMap<>();
    /**
     * Cue ids that spawned at least one particle batch, per player UUID; read by
     * triggeredParticleCues and dropped by clearPlayer or clear.
     */
    private static final Map<UUID, Set<String>> PARTICLE_EVIDENCE = new LinkedHashMap<>();
    /**
     * Like PARTICLE_EVIDENCE but for sounds that reached a channel; recorded only when a player is
     * known.
     */
    private static final Map<UUID, Set<String>> SOUND_EVIDENCE = new LinkedHashMap<>();

    /**
     * Static utility; no instances.
     */
    private CosmeticEffectRuntime() {
    }

    /**
     * Accessory entry without a side preference; forwards a null side and the identity effect
     * placement.
     */
    public static void observe(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            long gameTick
    ) {
        observe(player, cosmetic, pose, animation, elapsedMillis, gameTick, null, CosmeticSettings.Placement.IDENTITY);
    }

    /**
     * Accessory entry with a side preference; the effect placement stays the identity.
     */
    public static void observe(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            long gameTick,
            CosmeticSettings.Side preferredSide
    ) {
        observe(
                player,
                cosmetic,
                pose,
                animation,
                elapsedMillis,
                gameTick,
                preferredSide,
                CosmeticSettings.Placement.IDENTITY
        );
    }

    /**
     * Main accessory entry, called with the clip's elapsed time and game tick. It checks server
     * authority and records the measurement sample. It then maps elapsed time onto a loop cycle
     * and clip position, and routes each cue of the current clip to the sound or particle path
     * with that cue's own Playback record.
     */
    public static void observe(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            long gameTick,
            CosmeticSettings.Side preferredSide,
            CosmeticSettings.Placement effectPlacement
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(cosmetic, "cosmetic");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(animation, "animation");
        // A cosmetic without a verified content hash skips the authority check and passes null
        // downstream, which also skips the emitter start check in spawnParticles.
        String contentSha256 = ServerVerifiedCosmeticRuntime.contentSha256(cosmetic).orElse(null);
        if (contentSha256 != null && !ServerRuntimeAuthority.authorizes(contentSha256, Instant.now())) {
            // Losing authorization clears every playback, emitter, sound and evidence entry of
            // this player, not just this cosmetic's.
            clearPlayer(player.method_5667());
            return;
        }
        // Measurement is recorded before the early-return checks, so static or effect-less
        // animations are still observed.
        SybevexEffectMeasurementRecorder.observeAccessory(player, cosmetic, animation, elapsedMillis);
        // Negative clocks, static animations and cosmetics without effects stop here.
        if (elapsedMillis < 0L || gameTick < 0L || animation.isStatic() || cosmetic.effects().isEmpty()) {
            return;
        }
        // A non-static animation is expected to carry a clip id; orElseThrow fails otherwise.
        Identifier clipId = animation.clipId().orElseThrow();
        // Computed once so every cue in this call shares the same cycle and clip position.
        Timeline timeline = timeline(animation, elapsedMillis);
        for (CosmeticEffects.Cue cue : cosmetic.effects().cuesFor(clipId)) {
            CosmeticEffects.Locator locator = cosmetic.effects().locators().get(cue.locatorId());
            // Cues whose locator targets a node unsupported for the preferred side are skipped.
            // Cues whose locator id does not resolve are not filtered here and fail later in
            // worldTransform.
            if (locator != null && !cosmetic.supportsSettingsForNode(locator.targetNodeId(), preferredSide)) {
                continue;
            }
            // Accessory keys always use generation 0; the cosmetic id string fills the owner slot
            // that emote keys fill with their invocation id.
            PlaybackKey key = new PlaybackKey(
                    player.method_5667(),
                    cosmetic.definition().id().toString(),
                    clipId.toString(),
                    0L,
                    cue.id()
            );
            // computeIfAbsent keeps one Playback per key across calls, so cycle and count state
            // survive between frames.
            Playback playback = PLAYBACK.computeIfAbsent(key, ignored -> new Playback());
            // Elapsed time going backward means the animation restarted, so sound cycle, particle
            // counts and emission state start over. The Playback object itself is kept, so pending
            // sound callbacks for it stay valid.
            if (elapsedMillis < playback.lastElapsedMillis) {
                playback.reset();
            }
            playback.lastElapsedMillis = elapsedMillis;
            // SOUND cues take the once-per-cycle sound path; every other kind is treated as a
            // particle cue.
            if (cue.kind() == CosmeticEffects.CueKind.SOUND) {
                observeSound(player, cosmetic, pose, animation, elapsedMillis, timeline, cue, playback, key, effectPlacement);
            } else {
                observeParticles(
                        player,
                        cosmetic,
                        pose,
                        animation,
                        elapsedMillis,
                        gameTick,
                        timeline,
                        cue,
                        playback,
                        key,
                        effectPlacement,
                        contentSha256
                );
            }
        }
    }

    /**
     * Emote entry without mirroring; forwards false to the mirrored overload.
     */
    public static void observeEmote(
            class_742 player,
            ImportedEmote emote,
            UUID playbackId,
            long timelineMillis,
            long playbackAgeMillis,
            long gameTick
    ) {
        observeEmote(player, emote, playbackId, timelineMillis, playbackAgeMillis, gameTick, false);
    }

    /**
     * Whole-emote entry: no clip id and clip generation 0.
     */
    public static void observeEmote(
            class_742 player,
            ImportedEmote emote,
            UUID playbackId,
            long timelineMillis,
            long playbackAgeMillis,
            long gameTick,
            boolean mirrored
    ) {
        observeEmote(
                player,
                emote,
                playbackId,
                null,
                0L,
                timelineMillis,
                playbackAgeMillis,
                gameTick,
                mirrored
        );
    }

    /**
     * Main emote entry. timelineMillis is the position inside the emote or clip, and
     * playbackAgeMillis is the total time since playback began; their relation to the duration
     * gives the loop cycle. Each cue of the emote, or of the given clip, is routed to the emote
     * sound or particle path under a key that carries the clip generation.
     */
    public static void observeEmote(
            class_742 player,
            ImportedEmote emote,
            UUID playbackId,
            String clipId,
            long clipGeneration,
            long timelineMillis,
            long playbackAgeMillis,
            long gameTick,
            boolean mirrored
    ) {
        Objects.requireNonNull(player, "player");
        ImportedEmote checkedEmote = Objects.requireNonNull(emote, "emote");
        UUID checkedPlaybackId = Objects.requireNonNull(playbackId, "playbackId");
        // Same authority rule as accessories, but an unauthorized emote clears only this
        // playback's keys, emitters and channels.
        String contentSha256 = ServerVerifiedEmoteRuntime.contentSha256(checkedEmote).orElse(null);
        if (contentSha256 != null && !ServerRuntimeAuthority.authorizes(contentSha256, Instant.now())) {
            clearEmote(player.method_5667(), checkedPlaybackId);
            return;
        }
        // Checked before any work; EmoteMirror decides whether this emote may be mirrored.
        EmoteMirror.requireAllowed(checkedEmote, mirrored);
        // Measurement happens before the range checks, so out-of-range samples are still recorded.
        SybevexEffectMeasurementRecorder.observeEmote(
                player,
                checkedEmote,
                checkedPlaybackId,
                timelineMillis,
                playbackAgeMillis
        );
        // With a clip id, range and cycle use that clip's duration instead of the whole emote's.
        long timelineDuration = clipId == null
                ? checkedEmote.durationMillis()
                : checkedEmote.clip(clipId).durationMillis();
        // Rejects positions outside the timeline and ages shorter than the position, since neither
        // can be mapped to a cycle.
        if (
                timelineMillis < 0L
                        || timelineMillis > timelineDuration
                        || playbackAgeMillis < timelineMillis
                        || gameTick < 0L
                        || checkedEmote.effects().isEmpty()
        ) {
            return;
        }
        // Age equal to position means the first pass. Otherwise the cycle is age divided by
        // duration: duration 2000, age 4500 and position 500 give cycle 2, so sounds fire again on
        // each pass.
        long cycle = playbackAgeMillis == timelineMillis ? 0L : playbackAgeMillis / timelineDuration;
        Timeline timeline = new Timeline(cycle, timelineMillis);
        // This owner string is rebuilt by clearEmote, clearEmoteClip and triggeredEmoteCues to
        // match the same keys.
        String invocationId = "emote:" + checkedPlaybackId;
        // Without a clip id every cue is considered, and each key still uses the cue's own clip
        // id.
        List<CosmeticEffects.Cue> cues = clipId == null
                ? checkedEmote.effects().cues()
                : checkedEmote.effects().cuesFor(Identifier.parse(clipId));
        for (CosmeticEffects.Cue cue : cues) {
            // The key carries the caller's clip generation, so clearEmoteClip can drop one
            // generation of a clip while others keep running.
            PlaybackKey key = new PlaybackKey(
                    player.method_5667(),
                    invocationId,
                    cue.clipId().toString(),
                    clipGeneration,
                    cue.id()
            );
            Playback playback = PLAYBACK.computeIfAbsent(key, ignored -> new Playback());
            // Resets on a backward age, so a restarted playback id replays its cues.
            if (playbackAgeMillis < playback.lastElapsedMillis) {
                playback.reset();
            }
            playback.lastElapsedMillis = playbackAgeMillis;
            if (cue.kind() == CosmeticEffects.CueKind.SOUND) {
                observeEmoteSound(
                        player,
                        checkedEmote,
                        timeline,
                        cue,
                        playback,
                        key,
                        clipId,
                        mirrored
                );
            } else {
                observeEmoteParticles(
                        player,
                        checkedEmote,
                        timelineMillis,
                        gameTick,
                        timeline,
                        cue,
                        playback,
                        key,
                        clipId,
                        mirrored,
                        contentSha256
                );
            }
        }
    }

    /**
     * Replays the local wardrobe preview's two-dimensional emote sound cues.
     */
    public static void observeMenuEmoteSounds(
            ImportedEmote emote,
            UUID playbackId,
            long timelineMillis,
            long playbackAgeMillis,
            float volumeScale
    ) {
        // Plays only SOUND cues and has no world player. The playback id fills the player slot of
        // each key, which is why clearMenuEmoteSounds can use clearPlayer.
        ImportedEmote checkedEmote = Objects.requireNonNull(emote, "emote");
        // Values outside zero to one are rejected; zero mutes the sound through play's volume
        // check.
        if (volumeScale < 0.0f || volumeScale > 1.0f) {
            throw new IllegalArgumentException("Menu emote volume scale must be between zero and one");
        }
        // Non-looping emotes always use cycle 0, so each sound plays at most once until a reset;
        // looping ones count full durations of age.
        long cycle = checkedEmote.loop() && playbackAgeMillis != timelineMillis
                ? playbackAgeMillis / checkedEmote.durationMillis()
                : 0L;
        for (CosmeticEffects.Cue cue : checkedEmote.effects().cues()) {
            if (cue.kind() != CosmeticEffects.CueKind.SOUND) {
                continue;
            }
            // Keys use the fixed owner "menu-emote", which soundAllowed ties to the emotes
            // setting.
            PlaybackKey key = new PlaybackKey(
                    playbackId,
                    "menu-emote",
                    cue.clipId().toString(),
                    0L,
                    cue.id()
            );
            Playback playback = PLAYBACK.computeIfAbsent(key, ignored -> new Playback());
            if (playbackAgeMillis < playback.lastElapsedMillis) {
                playback.reset();
            }
            playback.lastElapsedMillis = playbackAgeMillis;
            // Skips cues not yet due and cues already played in this cycle.
            if (timelineMillis < soundStartMillis(cue) || playback.soundCycle == cycle) {
                continue;
            }
            // Missing audio is skipped before the cycle is stored, so it is looked up again on the
            // next call.
            CosmeticEffects.Audio audio = checkedEmote.effects().audio().get(cue.resourceId());
            if (audio == null) {
                continue;
            }
            // Marked as played before the asynchronous decode and play, so later calls in the same
            // cycle queue no duplicate even if playing fails.
            playback.soundCycle = cycle;
            // A null player, an identity transform at the origin and messageCoordinates true make
            // play put the sound at the listener, with no evidence or measurement recorded.
            emitSound(
                    null,
                    "menu:" + checkedEmote.projectId(),
                    cue,
                    audio,
                    new WorldEffectTransform(
                            ORIGIN,
                            ORIGIN,
                            ORIGIN,
                            0.0f,
                            AffineTransform.identity(),
                            AffineTransform.identity(),
                            true
                    ),
                    key,
                    playback,
                    volumeScale,
                    true
            );
        }
    }

    /**
     * Menu keys hold the playback id in their player slot, so clearPlayer removes their Playback
     * entries, channels and owner-prefixed emitters.
     */
    public static void clearMenuEmoteSounds(UUID playbackId) {
        clearPlayer(Objects.requireNonNull(playbackId, "playbackId"));
    }

    /**
     * Plays an emote cue once per timeline cycle after its start time, positioned at the emote
     * locator sampled at the current timeline position.
     */
    private static void observeEmoteSound(
            class_742 player,
            ImportedEmote emote,
            Timeline timeline,
            CosmeticEffects.Cue cue,
            Playback playback,
            PlaybackKey key,
            String clipId,
            boolean mirrored
    ) {
        // Same once-per-cycle rule as accessory sounds; the cycle comes from observeEmote's
        // Timeline.
        if (timeline.millis < soundStartMillis(cue) || playback.soundCycle == timeline.cycle) {
            return;
        }
        CosmeticEffects.Audio audio = emote.effects().audio().get(cue.resourceId());
        if (audio == null) {
            return;
        }
        // Set before the transform is built; an unknown locator throws after this and leaves the
        // cycle marked.
        playback.soundCycle = timeline.cycle;
        WorldEffectTransform transform = emoteWorldTransform(
                player,
                emote,
                timeline.millis,
                cue.locatorId(),
                clipId,
                mirrored
        );
        // Audio is cached under "emote:" plus the project id, separate from accessory and menu
        // assets that may share audio ids.
        emitSound(player, "emote:" + emote.projectId(), cue, audio, transform, key, playback);
    }

    /**
     * Handles one emote particle cue. Attached emitters go to observeAttachedEmoteParticles; other
     * cues spawn the gap between the target count at the current position and what this cycle has
     * already spawned.
     */
    private static void observeEmoteParticles(
            class_742 player,
            ImportedEmote emote,
            long timelineMillis,
            long gameTick,
            Timeline timeline,
            CosmeticEffects.Cue cue,
            Playback playback,
            PlaybackKey key,
            String clipId,
            boolean mirrored,
            String contentSha256
    ) {
        // Nothing spawns for players whose remote emotes are hidden, or when the particle
        // preference is off.
        if (!LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
                || !LocalClientSettingsRuntime.preferenceEnabled("misc.particles")) {
            return;
        }
        CosmeticEffects.Particle particle = emote.effects().particles().get(cue.resourceId());
        if (particle == null) {
            return;
        }
        if (attached(particle)) {
            observeAttachedEmoteParticles(
                    player,
                    emote,
                    timelineMillis,
                    gameTick,
                    cue,
                    playback,
                    key,
                    clipId,
                    mirrored,
                    contentSha256
            );
            return;
        }
        long startMillis = particleStartMillis(cue, particle);
        long clipDurationMillis = clipId == null
                ? emote.durationMillis()
                : emote.clip(clipId).durationMillis();
        long stopMillis = particleEndMillis(cue, particle, clipDurationMillis);
        // Physics particles keep triggering up to FINAL_EMISSION_GRACE_MILLIS past stop, capped by
        // the clip length, so the full count at stop is reached; other particles stop exactly at
        // stop.
        long triggerEndMillis = particle.physics() == null
                ? stopMillis
                : Math.min(clipDurationMillis, stopMillis + FINAL_EMISSION_GRACE_MILLIS);
        if (timeline.millis < startMillis || timeline.millis >= triggerEndMillis) {
            return;
        }
        // A new cycle restarts spawn counting and the per-tick guard.
        if (playback.particleCycle != timeline.cycle) {
            playback.particleCycle = timeline.cycle;
            playback.spawnedParticles = 0;
            playback.lastParticleTick = Long.MIN_VALUE;
        }
        // Particles without physics spawn at most once per game tick; physics particles may spawn
        // several times within a tick as time advances.
        if (particle.physics() == null) {
            if (playback.lastParticleTick == gameTick) {
                return;
            }
            playback.lastParticleTick = gameTick;
        }
        // Only the shortfall is spawned: a target of 5 with 3 already spawned spawns 2.
        int targetCount = particleTargetCount(particle, timeline.millis, startMillis, stopMillis);
        int spawnCount = targetCount - playback.spawnedParticles;
        class_638 world = class_310.method_1551().field_1687;
        // The settings gate is checked again here, together with the count and world checks.
        if (!LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
                || !LocalClientSettingsRuntime.preferenceEnabled("misc.particles")
                || spawnCount <= 0 || world == null) {
            return;
        }
        WorldEffectTransform transform = emoteWorldTransform(
                player,
                emote,
                timelineMillis,
                cue.locatorId(),
                clipId,
                mirrored
        );
        spawnParticles(
                player,
                cue,
                particle,
                transform,
                playback,
                spawnCount,
                particleOwnerKey(key),
                timeline.millis,
                startMillis,
                null,
                contentSha256
        );
        // The count advances to the target even if spawnParticles spawned fewer (burst limit,
        // authority refusal, no world), so those particles are not retried in this cycle.
        playback.spawnedParticles = targetCount;
    }

    /**
     * Attached emote emitter. Once the cue's start is reached, it emits on every call at the rate
     * accumulated since the previous emission, using the locator transform at this position.
     */
    private static void observeAttachedEmoteParticles(
            class_742 player,
            ImportedEmote emote,
            long timelineMillis,
            long gameTick,
            CosmeticEffects.Cue cue,
            Playback playback,
            PlaybackKey key,
            String clipId,
            boolean mirrored,
            String contentSha256
    ) {
        if (!LocalClientSettingsRuntime.showsRemoteEmotes(player.method_5667())
                || !LocalClientSettingsRuntime.preferenceEnabled("misc.particles")) {
            return;
        }
        CosmeticEffects.Particle particle = emote.effects().particles().get(cue.resourceId());
        // Unknown particle resources and cues not yet started emit nothing.
        if (particle == null || !attachedCueActive(playback, cue, particle, timelineMillis)) {
            return;
        }
        WorldEffectTransform transform = emoteWorldTransform(
                player,
                emote,
                timelineMillis,
                cue.locatorId(),
                clipId,
                mirrored
        );
        emitAttached(
                player,
                cue,
                particle,
                transform,
                playback,
                key,
                timelineMillis,
                contentSha256
        );
    }

    /**
     * Accessory sound path. It uses the same once-per-cycle rule as emotes but is positioned with
     * the planner's locator transform for the current pose and placement.
     */
    private static void observeSound(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            Timeline timeline,
            CosmeticEffects.Cue cue,
            Playback playback,
            PlaybackKey key,
            CosmeticSettings.Placement effectPlacement
    ) {
        // Before a loop starts the cycle is -1, so a cue played in the intro plays again in cycle
        // 0.
        if (timeline.millis < soundStartMillis(cue) || playback.soundCycle == timeline.cycle) {
            return;
        }
        CosmeticEffects.Audio audio = cosmetic.effects().audio().get(cue.resourceId());
        if (audio == null) {
            return;
        }
        playback.soundCycle = timeline.cycle;
        WorldEffectTransform transform = worldTransform(
                player,
                cosmetic,
                pose,
                animation,
                elapsedMillis,
                effectPlacement,
                cue.locatorId()
        );
        // Accessory audio is cached under the cosmetic definition id.
        emitSound(player, cosmetic.definition().id().toString(), cue, audio, transform, key, playback);
    }

    /**
     * Default world sound: full volume scale, positioned relative to the listener.
     */
    private static void emitSound(
            class_742 player,
            String assetId,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Audio audio,
            WorldEffectTransform transform,
            PlaybackKey playbackKey,
            Playback playback
    ) {
        emitSound(player, assetId, cue, audio, transform, playbackKey, playback, 1.0f, false);
    }

    /**
     * Fetches or starts the decode of a cue's audio and plays it once decoding completes. The
     * permission check runs now and again after decoding, because settings or ownership may change
     * in between.
     */
    private static void emitSound(
            class_742 player,
            String assetId,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Audio audio,
            WorldEffectTransform transform,
            PlaybackKey playbackKey,
            Playback playback,
            float volumeScale,
            boolean messageCoordinates
    ) {
        if (!soundAllowed(playbackKey)) {
            return;
        }
        AudioKey audioKey = new AudioKey(assetId, audio.id());
        // A future already in the map, even a failed one, is reused, and no new decode starts for
        // that key.
        CompletableFuture<SoundBuffer> decoded = AUDIO.get(audioKey);
        if (decoded == null) {
            // The cache limit applies only to keys not yet present; existing keys keep working.
            if (AUDIO.size() >= MAXIMUM_CACHED_AUDIO) {
                LOGGER.log(System.Logger.Level.WARNING, "Embedded cosmetic audio cache is full");
                return;
            }
            // Decoding runs on the executor returned by class_156.method_18349, not on the calling
            // thread.
            decoded = CompletableFuture.supplyAsync(
                    () -> decode(audio),
                    class_156.method_18349()
            );
            AUDIO.put(audioKey, decoded);
        }
        class_310 minecraft = class_310.method_1551();
        // Each trigger attaches its own callback. The body is handed to minecraft.execute, so map
        // reads and playback happen on the client's execution queue rather than the decode thread.
        decoded.whenComplete((buffer, failure) -> minecraft.execute(() -> {
            // If the key was cleared or replaced while decoding, or sound is no longer allowed,
            // the decoded buffer is not played.
            if (!soundOwnerActive(playbackKey, playback) || !soundAllowed(playbackKey)) {
                return;
            }
            // A decode failure arrives as the CompletionException thrown by decode, and the
            // warning includes it.
            if (failure != null || buffer == null || !buffer.isValid()) {
                LOGGER.log(System.Logger.Level.WARNING, "Could not decode embedded cosmetic sound " + audio.id(), failure);
                return;
            }
            play(minecraft, player, cue, audio, buffer, transform, playbackKey, playback, volumeScale, messageCoordinates);
        }));
    }

    /**
     * Accessory particle path. It works like the emote path but without the remote-emote and
     * particle-preference gates, and it uses the animation's duration as the clip length.
     */
    private static void observeParticles(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            long gameTick,
            Timeline timeline,
            CosmeticEffects.Cue cue,
            Playback playback,
            PlaybackKey key,
            CosmeticSettings.Placement effectPlacement,
            String contentSha256
    ) {
        CosmeticEffects.Particle particle = cosmetic.effects().particles().get(cue.resourceId());
        if (particle == null) {
            return;
        }
        if (attached(particle)) {
            // Attached emitters emit from the cue start onward, with no stop time, until the
            // Playback is reset or removed.
            if (!attachedCueActive(playback, cue, particle, timeline.millis)) {
                return;
            }
            WorldEffectTransform transform = worldTransform(
                    player,
                    cosmetic,
                    pose,
                    animation,
                    elapsedMillis,
                    effectPlacement,
                    cue.locatorId()
            );
            // Raw elapsed time, not the looped clip position, drives attached emission, so looping
            // does not move the emission clock backward.
            emitAttached(player, cue, particle, transform, playback, key, elapsedMillis, contentSha256);
            return;
        }
        long startMillis = particleStartMillis(cue, particle);
        // Stop time is clamped to the animation's full duration.
        long stopMillis = particleEndMillis(cue, particle, animation.durationMillis());
        long triggerEndMillis = particle.physics() == null
                ? stopMillis
                : Math.min(animation.durationMillis(), stopMillis + FINAL_EMISSION_GRACE_MILLIS);
        if (timeline.millis < startMillis || timeline.millis >= triggerEndMillis) {
            return;
        }
        if (playback.particleCycle != timeline.cycle) {
            playback.particleCycle = timeline.cycle;
            playback.spawnedParticles = 0;
            playback.lastParticleTick = Long.MIN_VALUE;
        }
        // Same per-tick guard for physics-less particles as in the emote path.
        if (particle.physics() == null) {
            if (playback.lastParticleTick == gameTick) {
                return;
            }
            playback.lastParticleTick = gameTick;
        }
        int targetCount = particleTargetCount(particle, timeline.millis, startMillis, stopMillis);
        int spawnCount = targetCount - playback.spawnedParticles;
        class_638 world = class_310.method_1551().field_1687;
        if (spawnCount <= 0 || world == null) {
            return;
        }
        WorldEffectTransform transform = worldTransform(
                player,
                cosmetic,
                pose,
                animation,
                elapsedMillis,
                effectPlacement,
                cue.locatorId()
        );
        spawnParticles(
                player,
                cue,
                particle,
                transform,
                playback,
                spawnCount,
                particleOwnerKey(key),
                timeline.millis,
                startMillis,
                null,
                contentSha256
        );
        // Advanced to the target even when fewer particles spawned.
        playback.spawnedParticles = targetCount;
    }

    /**
     * Attached emitters need a physics block with ATTACHED lifetime; physics-less particles never
     * count as attached.
     */
    private static boolean attached(CosmeticEffects.Particle particle) {
        return particle.physics() != null
                && particle.physics().emitterLifetime() == CosmeticEffects.EmitterLifetime.ATTACHED;
    }

    /**
     * Latches on. Once the timeline reaches the start (cue time plus physics delay), the cue stays
     * active until Playback.reset, even if a later loop position falls before the start.
     */
    private static boolean attachedCueActive(
            Playback playback,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            long timelineMillis
    ) {
        if (!playback.attachedStarted && timelineMillis >= particleStartMillis(cue, particle)) {
            playback.attachedStarted = true;
        }
        return playback.attachedStarted;
    }

    /**
     * Spawns the whole-number particles accumulated since the previous emission while the source remains attached.
     *
     * <p>Fractional rates persist as a remainder. When the per-emitter cap is reached, new emissions are
     * dropped rather than delayed.
     */
    private static void emitAttached(
            class_742 player,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            WorldEffectTransform transform,
            Playback playback,
            PlaybackKey key,
            long emissionMillis,
            String contentSha256
    ) {
        // On the first emission, or after a step backward, elapsed time is measured from the cue's
        // start instead of the last emission.
        long startMillis = particleStartMillis(cue, particle);
        if (
                playback.lastEmissionMillis == Long.MIN_VALUE
                        || emissionMillis < playback.lastEmissionMillis
        ) {
            playback.lastEmissionMillis = startMillis;
        }
        // Negative gaps count as zero: last 200 and now 450 give 0.25 s.
        double elapsedSeconds = Math.max(0L, emissionMillis - playback.lastEmissionMillis) / 1000.0d;
        playback.lastEmissionMillis = emissionMillis;
        String emitterKey = particleOwnerKey(key);
        // Kept to place each new particle's crossing time within the gap.
        double previousRemainder = playback.emissionAccumulator;
        AttachedEmission emission = attachedEmissionSeconds(
                playback.emissionAccumulator,
                particle.ratePerSecond(),
                elapsedSeconds,
                particle.maxParticles(),
                SybevexParticlePhysicsRuntime.liveCount(emitterKey)
        );
        playback.emissionAccumulator = emission.remainder();
        int spawnCount = emission.spawnCount();
        if (spawnCount <= 0) {
            return;
        }
        double[] crossingLatenessSeconds = new double[spawnCount];
        for (int index = 0; index < spawnCount; index++) {
            // Time after the previous emission at which the accumulator crossed each whole number.
            // Example: remainder 0.4, rate 10 and 0.25 s give 2.9 available and 2 spawned, with
            // crossings at 0.06 s and 0.16 s and lateness 0.19 s and 0.09 s.
            double crossingSeconds = (1.0d - previousRemainder + index) / particle.ratePerSecond();
            crossingLatenessSeconds[index] = Math.max(0.0d, elapsedSeconds - crossingSeconds);
        }
        // The -1 times, together with the explicit lateness array, keep particleLatenessSeconds
        // out of use for these particles.
        spawnParticles(
                player,
                cue,
                particle,
                transform,
                playback,
                spawnCount,
                emitterKey,
                -1L,
                -1L,
                crossingLatenessSeconds,
                contentSha256
        );
        // Accumulates across emissions, so ordinals (and with them each particle's random seed)
        // keep increasing.
        playback.spawnedParticles += spawnCount;
    }

    /**
     * Computes an attached-emitter quota from elapsed game ticks.
     *
     * @param accumulator particles already earned but not yet emitted
     * @param ratePerSecond authored emission rate
     * @param elapsedTicks new elapsed ticks; negative values count as zero
     * @param maxActive per-source active-particle cap
     * @param liveParticles particles currently owned by the source
     * @return the number to spawn and the carried fractional remainder
     */
    static AttachedEmission attachedEmission(
            double accumulator,
            double ratePerSecond,
            long elapsedTicks,
            int maxActive,
            int liveParticles
    ) {
        // Ticks become seconds at 20 per second, so 5 ticks become 0.25 s.
        return attachedEmissionSeconds(
                accumulator,
                ratePerSecond,
                Math.max(0L, elapsedTicks) / 20.0d,
                maxActive,
                liveParticles
        );
    }

    /**
     * Adds rate times elapsed seconds to the carried fraction, spawns the whole part up to the
     * free capacity, and carries only the fraction. Whole particles beyond capacity are dropped,
     * not carried. Example: 0.4 carried, rate 10, 0.25 s, cap 20 and 19 live give 2.9 available,
     * capacity 1, 1 spawned and remainder 0.9.
     */
    static AttachedEmission attachedEmissionSeconds(
            double accumulator,
            double ratePerSecond,
            double elapsedSeconds,
            int maxActive,
            int liveParticles
    ) {
        double availableEmission = accumulator + ratePerSecond * Math.max(0.0d, elapsedSeconds);
        // Negative live counts count as zero, and more live particles than the cap give capacity
        // 0.
        int capacity = Math.max(0, maxActive - Math.max(0, liveParticles));
        int requested = Math.max(0, (int) Math.floor(availableEmission));
        int spawnCount = Math.min(capacity, requested);
        return new AttachedEmission(spawnCount, Math.max(0.0d, availableEmission - requested));
    }

    /**
     * Physics particles add their start delay: a cue at 100 with delay 50 starts at 150.
     */
    static long particleStartMillis(CosmeticEffects.Cue cue, CosmeticEffects.Particle particle) {
        return cue.atMillis()
                + (particle.physics() == null ? 0L : particle.physics().startDelayMillis());
    }

    /**
     * With the zero delay constant this equals the cue time.
     */
    static long soundStartMillis(CosmeticEffects.Cue cue) {
        return cue.atMillis() + EMBEDDED_SOUND_START_DELAY_MILLIS;
    }

    /**
     * Stop time is the explicit cue end shifted by the same start delay, or else start plus the
     * particle's duration, clamped to the clip. Example: cue 100, delay 50, duration 400 and clip
     * 300 give start 150 and stop min(300, 550) = 300.
     */
    static long particleEndMillis(
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            long clipDurationMillis
    ) {
        long delay = particle.physics() == null ? 0L : particle.physics().startDelayMillis();
        long end = cue.endAtMillis() == null
                ? particleStartMillis(cue, particle) + particle.durationMillis()
                : cue.endAtMillis() + delay;
        return Math.min(clipDurationMillis, end);
    }

    /**
     * Number of particles that should exist by this position. Physics-less particles start at 1
     * and add rate per second (rate 10 at 250 ms active gives 1 + 2 = 3). Physics particles reach
     * maxParticles at stop, emit instantCount at once in INSTANT mode, or otherwise count
     * floor(seconds times rate) from 0; every case is capped by maxParticles.
     */
    static int particleTargetCount(CosmeticEffects.Particle particle, long timelineMillis, long startMillis, long endMillis) {
        if (particle.physics() == null) {
            long activeMillis = timelineMillis - startMillis;
            return Math.min(
                    particle.maxParticles(),
                    1 + (int) Math.floor(activeMillis * particle.ratePerSecond() / 1000.0d)
            );
        }
        if (timelineMillis >= endMillis) {
            return particle.maxParticles();
        }
        if (particle.physics().emissionMode() == CosmeticEffects.EmissionMode.INSTANT) {
            return Math.min(particle.maxParticles(), particle.physics().instantCount());
        }
        double activeSeconds = Math.max(0L, timelineMillis - startMillis) / 1000.0d;
        // The tiny epsilon keeps a product that should be a whole number, but lands just below it
        // in floating point, from flooring one short.
        int target = (int) Math.floor(activeSeconds * particle.ratePerSecond() + 1.0e-9d);
        return Math.min(particle.maxParticles(), Math.max(0, target));
    }

    /**
     * Spawns one batch for a cue. After authority and burst limiting, it computes the emitter's
     * forward and up axes once. Each particle then either gets a seeded spawn spec handed to the
     * physics runtime (textured, or through world.method_8406), or, without physics, spawns at the
     * locator origin through world.method_8406. Ordinals continue from playback.spawnedParticles,
     * which the caller advances afterwards.
     */
    private static void spawnParticles(
            class_742 player,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            WorldEffectTransform transform,
            Playback playback,
            int spawnCount,
            String emitterKey,
            long emissionMillis,
            long emissionStartMillis,
            double[] explicitCrossingLatenessSeconds,
            String contentSha256
    ) {
        class_638 world = class_310.method_1551().field_1687;
        if (spawnCount <= 0 || world == null) {
            return;
        }
        Instant spawnedAt = Instant.now();
        // With a content hash, ServerRuntimeAuthority must start or keep the emitter; a refusal
        // spawns nothing.
        if (
                contentSha256 != null
                        && !ServerRuntimeAuthority.start(emitterKey, contentSha256, spawnedAt)
        ) {
            return;
        }
        // The burst limit may lower the count, but callers still advance their counters by the
        // amount they asked for.
        spawnCount = ServerRuntimeAuthority.limitBurst(
                emitterKey,
                world.method_8510(),
                spawnCount,
                spawnedAt
        );
        if (spawnCount <= 0) {
            return;
        }
        // Model forward (+Z) and up (+Y) pushed through the kinematics transform and yaw; shared
        // by every particle of the batch.
        Vector3 emitterForward = transformKinematicsVector(
                transform.kinematicsTransform,
                transform.playerYawDegrees,
                new Vector3(0.0d, 0.0d, 1.0d),
                transform.mirrorModelZ
        );
        Vector3 emitterUp = transformKinematicsVector(
                transform.kinematicsTransform,
                transform.playerYawDegrees,
                new Vector3(0.0d, 1.0d, 0.0d),
                transform.mirrorModelZ
        );
        for (int index = 0; index < spawnCount; index++) {
            // Continuing the ordinal from earlier batches gives each particle of a cycle its own
            // seed.
            int ordinal = playback.spawnedParticles + index;
            if (particle.physics() != null) {
                // Seconds the particle is behind its scheduled birth, handed to the physics
                // runtime; attached emitters supply exact crossing times instead.
                double lateSeconds = explicitCrossingLatenessSeconds == null
                        ? particleLatenessSeconds(
                                particle,
                                ordinal,
                                emissionMillis,
                                emissionStartMillis
                        )
                        : explicitCrossingLatenessSeconds[index];
                ParticleSpawnSpec spec = particleSpawnSpec(cue, particle, transform, ordinal);
                SybevexEffectMeasurementRecorder.beginParticleSpawn(
                        player,
                        cue,
                        particle,
                        transform.origin,
                        transform.measuredLocalOrigin,
                        emitterForward,
                        spec.velocityBlocksPerSecond,
                        ordinal
                );
                // The end calls sit in finally, so a throwing spawn does not leave a begun spawn
                // open in either runtime.
                try {
                    if (particle.appearance() != null) {
                        SybevexParticlePhysicsRuntime.spawnTextured(
                                emitterKey,
                                particle,
                                spec.position,
                                spec.velocityBlocksPerSecond,
                                spec.accelerationBlocksPerSecondSquared,
                                emitterForward,
                                emitterUp,
                                spec.lifetimeSeconds,
                                ordinal,
                                spec.particleRandom3,
                                lateSeconds
                        );
                    } else {
                        SybevexParticlePhysicsRuntime.begin(
                                emitterKey,
                                particle,
                                spec.position,
                                spec.velocityBlocksPerSecond,
                                spec.accelerationBlocksPerSecondSquared,
                                spec.lifetimeSeconds,
                                lateSeconds
                        );
                        // Physics particles without an appearance also go through
                        // world.method_8406, with per-second velocity divided by 20 into per-tick
                        // units.
                        world.method_8406(
                                class_2398.field_11210,
                                spec.position.x(),
                                spec.position.y(),
                                spec.position.z(),
                                spec.velocityBlocksPerSecond.x() / 20.0d,
                                spec.velocityBlocksPerSecond.y() / 20.0d,
                                spec.velocityBlocksPerSecond.z() / 20.0d
                        );
                    }
                } finally {
                    SybevexParticlePhysicsRuntime.end();
                    SybevexEffectMeasurementRecorder.endParticleSpawn();
                }
            } else {
                Vector3 velocity = particleVelocity(particle, transform, ordinal);
                // The recorder gets velocity times 20 because particleVelocity yields per-tick
                // units, while the physics branch reports per-second velocity.
                SybevexEffectMeasurementRecorder.beginParticleSpawn(
                        player,
                        cue,
                        particle,
                        transform.origin,
                        transform.measuredLocalOrigin,
                        emitterForward,
                        velocity.multiply(20.0d),
                        ordinal
                );
                try {
                    SybevexParticlePhysicsRuntime.beginVanilla(emitterKey, particle);
                    world.method_8406(
                            particleType(particle.template()),
                            transform.origin.x(),
                            transform.origin.y(),
                            transform.origin.z(),
                            velocity.x(),
                            velocity.y(),
                            velocity.z()
                    );
                } finally {
                    SybevexParticlePhysicsRuntime.end();
                    SybevexEffectMeasurementRecorder.endParticleSpawn();
                }
            }
        }
        // Evidence is recorded once per batch, after all of its particles were submitted.
        PARTICLE_EVIDENCE.computeIfAbsent(player.method_5667(), ignored -> new LinkedHashSet<>())
                .add(cue.id());
    }

    /**
     * Accessory locator frame. With no locator, the origin is one block above the player's
     * position with identity transforms. Otherwise the planner's affine transform for this pose,
     * placement, mirroring and time gives the local frame, whose origin is yaw-rotated and added
     * to the player's position. Local and kinematics transforms are the same here, and model Z is
     * not flipped.
     */
    private static WorldEffectTransform worldTransform(
            class_742 player,
            ImportedCosmetic cosmetic,
            SybevexPlayerPose pose,
            CosmeticAnimationOption animation,
            long elapsedMillis,
            CosmeticSettings.Placement effectPlacement,
            String locatorId
    ) {
        if (locatorId == null) {
            return new WorldEffectTransform(
                    new Vector3(player.method_23317(), player.method_23318() + 1.0d, player.method_23321()),
                    new Vector3(0.0d, 0.0d, 0.0d),
                    new Vector3(0.0d, 0.0d, 0.0d),
                    player.method_43078(),
                    AffineTransform.identity(),
                    AffineTransform.identity(),
                    false
            );
        }
        CosmeticEffects.Locator locator = cosmetic.effects().locators().get(locatorId);
        if (locator == null) {
            // A cue naming a locator the effects do not define fails the call.
            throw new IllegalArgumentException("Effect cue references an unknown locator");
        }
        AffineTransform local = PLANNER.effectTransformAffine(
                cosmetic,
                pose.affineAnchors(),
                effectPlacement.adjustment().placement(),
                effectPlacement.mirrored(),
                animation,
                elapsedMillis,
                locator
        );
        // The local frame's origin in player space, reported as both local and measured origin.
        Vector3 localOrigin = local.transformPoint(ORIGIN);
        Vector3 rotatedOrigin = rotatePlayerYaw(localOrigin, player.method_43078());
        return new WorldEffectTransform(
                new Vector3(
                        player.method_23317() + rotatedOrigin.x(),
                        player.method_23318() + rotatedOrigin.y(),
                        player.method_23321() + rotatedOrigin.z()
                ),
                localOrigin,
                localOrigin,
                player.method_43078(),
                local,
                local,
                false
        );
    }

    /**
     * Emote locator frame. Unlike accessories, the no-locator case sits at the player's position
     * with no height offset, and a locator's origin is scaled, Z-flipped and yaw-rotated. The
     * kinematics transform uses Minecraft-convention rotations plus an extra X reflection when
     * mirrored; mirrorModelZ is always true for emotes.
     */
    private static WorldEffectTransform emoteWorldTransform(
            class_742 player,
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            String clipId,
            boolean mirrored
    ) {
        float playerYawDegrees = player.method_43078();
        if (locatorId == null) {
            return new WorldEffectTransform(
                    new Vector3(player.method_23317(), player.method_23318(), player.method_23321()),
                    ORIGIN,
                    ORIGIN,
                    playerYawDegrees,
                    AffineTransform.identity(),
                    mirrored ? AffineTransform.reflectX() : AffineTransform.identity(),
                    true
            );
        }
        CosmeticEffects.Locator locator = emote.effects().locators().get(locatorId);
        if (locator == null) {
            throw new IllegalArgumentException("Emote effect cue references an unknown locator");
        }
        AffineTransform local = emoteLocalTransform(
                emote,
                timelineMillis,
                locatorId,
                clipId,
                mirrored
        );
        AffineTransform kinematics = emoteLocalKinematicsTransform(
                emote,
                timelineMillis,
                locatorId,
                clipId,
                mirrored
        );
        if (mirrored) {
            kinematics = AffineTransform.combine(kinematics, AffineTransform.reflectX());
        }
        // Example: a locator origin of (0, 1.6, 0.32) in model units scales to (0, 1.5, 0.3), then
        // Z flips to -0.3 before yaw rotation.
        Vector3 localOrigin = essentialEmoteLocatorPosition(local.transformPoint(ORIGIN));
        Vector3 worldOffset = essentialEmoteWorldVector(localOrigin, playerYawDegrees);
        // Undoing the yaw leaves the scaled, Z-flipped offset in the player's frame, which the
        // recorder receives as the measured origin.
        Vector3 measuredLocalOrigin = rotatePlayerYaw(worldOffset, -playerYawDegrees);
        return new WorldEffectTransform(
                new Vector3(
                        player.method_23317() + worldOffset.x(),
                        player.method_23318() + worldOffset.y(),
                        player.method_23321() + worldOffset.z()
                ),
                localOrigin,
                measuredLocalOrigin,
                playerYawDegrees,
                local,
                kinematics,
                true
        );
    }

    /** Flips model-space Z toward the player's forward axis for locator depth. */
    static Vector3 essentialEmoteWorldVector(Vector3 modelVector) {
        Objects.requireNonNull(modelVector, "modelVector");
        // Example: (1, 2, 3) becomes (1, 2, -3); X and Y pass through.
        return new Vector3(modelVector.x(), modelVector.y(), -modelVector.z());
    }

    /** Applies the player's body yaw to a flipped locator offset. */
    static Vector3 essentialEmoteWorldVector(Vector3 modelVector, float playerYawDegrees) {
        // Flip first, then rotate; the order matters because the rotation mixes X and Z.
        return rotatePlayerYaw(essentialEmoteWorldVector(modelVector), playerYawDegrees);
    }

    /** Scales player-relative model units to the rendered body scale. */
    static Vector3 essentialEmoteLocatorPosition(Vector3 modelPosition) {
        Objects.requireNonNull(modelPosition, "modelPosition");
        // Uniform factor on all axes: (0, 1.6, 0) becomes (0, 1.5, 0).
        return modelPosition.multiply(0.9375d);
    }

    /** Converts a sampled model direction to the particle kinematics' forward-up frame. */
    static Vector3 essentialEmoteKinematicsWorldVector(Vector3 modelVector) {
        Objects.requireNonNull(modelVector, "modelVector");
        // Flips Y and Z; transformKinematicsVector uses this when mirrorModelZ is set, including
        // for its fallback source vector.
        return new Vector3(modelVector.x(), -modelVector.y(), -modelVector.z());
    }

    /**
     * Resolves an authored emote cue through actor and bone ancestors to a locator-local model transform.
     */
    static AffineTransform emoteLocalTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId
    ) {
        // Whole-emote timeline, render rotations, not mirrored.
        return emoteLocalTransform(emote, timelineMillis, locatorId, null, false, false);
    }

    /** Resolves an emote cue in its final, possibly model-reflected local player frame. */
    static AffineTransform emoteLocalTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            boolean mirrored
    ) {
        // Whole-emote timeline with render rotations.
        return emoteLocalTransform(emote, timelineMillis, locatorId, null, false, mirrored);
    }

    /** Resolves a clip-owned locator on that clip's timeline. */
    private static AffineTransform emoteLocalTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            String clipId,
            boolean mirrored
    ) {
        // Render rotations on the given clip's timeline.
        return emoteLocalTransform(emote, timelineMillis, locatorId, clipId, false, mirrored);
    }

    /**
     * Resolves the emote transform for Minecraft particle simulation.
     *
     * <p>The bone animation rotations are mapped into Minecraft's rotation convention;
     * static bind pivots and parent placement remain in model space.
     */
    static AffineTransform emoteLocalKinematicsTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId
    ) {
        // Kinematic rotations on the whole-emote timeline, not mirrored.
        return emoteLocalTransform(emote, timelineMillis, locatorId, null, true, false);
    }

    /** Resolves the particle kinematics transform, optionally mirrored across the model-local X axis. */
    static AffineTransform emoteLocalKinematicsTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            boolean mirrored
    ) {
        // Kinematic rotations on the whole-emote timeline.
        return emoteLocalTransform(emote, timelineMillis, locatorId, null, true, mirrored);
    }

    /** Resolves a clip-owned particle locator in the kinematic frame. */
    private static AffineTransform emoteLocalKinematicsTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            String clipId,
            boolean mirrored
    ) {
        // Kinematic rotations on the given clip's timeline.
        return emoteLocalTransform(emote, timelineMillis, locatorId, clipId, true, mirrored);
    }

    /**
     * Builds the locator frame as a chain. The actor transform applies about its pivot, then the
     * root bone about its pivot, then the upper body for its child bones, then the target bone at
     * its canonical pivot, the static locator offset, and finally the locator's sampled animation.
     * particleKinematics swaps each sampled rotation for its Minecraft-convention form; mirrored
     * uses the mirrored pose, the mirrored bone name and mirrored locator transforms.
     */
    private static AffineTransform emoteLocalTransform(
            ImportedEmote emote,
            long timelineMillis,
            String locatorId,
            String clipId,
            boolean particleKinematics,
            boolean mirrored
    ) {
        ImportedEmote checkedEmote = Objects.requireNonNull(emote, "emote");
        long timelineDuration = clipId == null
                ? checkedEmote.durationMillis()
                : checkedEmote.clip(clipId).durationMillis();
        // Unlike observeEmote, out-of-range times throw here instead of being ignored.
        if (timelineMillis < 0L || timelineMillis > timelineDuration) {
            throw new IllegalArgumentException("Emote effect time is outside the timeline");
        }
        CosmeticEffects.Locator locator = checkedEmote.effects().locators()
                .get(Objects.requireNonNull(locatorId, "locatorId"));
        if (locator == null) {
            throw new IllegalArgumentException("Emote effect cue references an unknown locator");
        }
        // Both branches pass the same actor argument 1; only the clip branch names a scale channel
        // policy.
        EmoteActorPose clipPose = clipId == null
                ? checkedEmote.sampleActor(1, timelineMillis)
                : checkedEmote.sampleActor(
                        clipId,
                        1,
                        timelineMillis,
                        ScaleChannelPolicy.ALLOW
                );
        EmoteActorPose renderPose = mirrored
                ? EmoteMirror.actor(clipPose)
                : clipPose;
        // Outermost step: the actor's whole-body transform applied about its pivot offset.
        AffineTransform hierarchy = AffineTransform.from(pivoted(
                effectAnimationTransform(renderPose.actorTransform(), particleKinematics),
                renderPose.actorPivotOffsetBlocks()
        ));
        // A pose without a root bone contributes identity here, but the root pivot offset is still
        // applied.
        Transform rootTransform = renderPose.bonePose().contains(CosmeticAnchors.ROOT)
                ? effectAnimationTransform(
                        renderPose.bonePose().transform(CosmeticAnchors.ROOT),
                        particleKinematics
                )
                : Transform.identity();
        hierarchy = AffineTransform.combine(
                hierarchy,
                AffineTransform.from(pivoted(
                        rootTransform,
                        renderPose.bonePivotOffsetBlocks(CosmeticAnchors.ROOT)
                ))
        );
        Identifier renderLocatorBone = mirrored
                ? EmoteMirror.bone(renderPose.rigProfile(), locator.targetNodeId())
                : locator.targetNodeId();
        // Locators are bone-local; mirrored outputs mirror the whole locator offset.
        Transform renderLocatorTransform = mirrored
                ? EmoteMirror.transform(locator.transform())
                : locator.transform();
        // Root-targeted locators attach directly under the actor and root steps and return here,
        // without the bone and sampled-locator steps below.
        if (CosmeticAnchors.ROOT.equals(renderLocatorBone)) {
            return AffineTransform.combine(hierarchy, AffineTransform.from(renderLocatorTransform));
        }
        // Body, head and arm locators inherit the upper body's transform about its own pivot when
        // the pose has that bone; leg locators do not.
        if (upperBodyChild(renderLocatorBone) && renderPose.bonePose().contains(CosmeticAnchors.UPPER_BODY)) {
            Vector3 upperBodyPivot = canonicalBonePivot(CosmeticAnchors.UPPER_BODY)
                    .add(renderPose.bonePivotOffsetBlocks(CosmeticAnchors.UPPER_BODY));
            hierarchy = AffineTransform.combine(
                    hierarchy,
                    AffineTransform.from(pivoted(
                            effectAnimationTransform(
                                    renderPose.bonePose().transform(CosmeticAnchors.UPPER_BODY),
                                    particleKinematics
                            ),
                            upperBodyPivot
                    ))
            );
        }
        // Target bones outside canonicalBonePivot's list throw there.
        Vector3 pivot = canonicalBonePivot(renderLocatorBone)
                .add(renderPose.bonePivotOffsetBlocks(renderLocatorBone));
        Transform animation = renderPose.bonePose().contains(renderLocatorBone)
                ? effectAnimationTransform(
                        renderPose.bonePose().transform(renderLocatorBone),
                        particleKinematics
                )
                : Transform.identity();
        // Translating to the pivot and then applying the bone animation puts the bone's origin at
        // its pivot, so the locator offset is bone-local.
        AffineTransform bone = AffineTransform.combine(
                AffineTransform.from(new Transform(pivot, Quaternion.IDENTITY, Vector3.ONE)),
                AffineTransform.from(animation)
        );
        AffineTransform staticLocator = AffineTransform.combine(
                AffineTransform.combine(hierarchy, bone),
                AffineTransform.from(renderLocatorTransform)
        );
        // Mirrored playbacks mirror the sampled locator animation the same way as the static
        // locator.
        Transform sampledEffectLocator = mirrored
                ? EmoteMirror.transform(clipId == null
                        ? checkedEmote.sampleEffectLocator(locatorId, timelineMillis)
                        : checkedEmote.sampleEffectLocator(clipId, locatorId, timelineMillis))
                : clipId == null
                ? checkedEmote.sampleEffectLocator(locatorId, timelineMillis)
                : checkedEmote.sampleEffectLocator(clipId, locatorId, timelineMillis);
        return AffineTransform.combine(
                staticLocator,
                AffineTransform.from(effectAnimationTransform(sampledEffectLocator, particleKinematics))
        );
    }

    /**
     * Render frames keep sampled transforms as they are; kinematic frames keep translation and
     * scale and convert only the rotation.
     */
    private static Transform effectAnimationTransform(
            Transform transform,
            boolean particleKinematics
    ) {
        if (!particleKinematics) {
            return transform;
        }
        return new Transform(
                transform.translation(),
                PlayerAnimationTransforms.minecraftRotation(transform.rotation()),
                transform.scale()
        );
    }

    /**
     * Fixed pivots in blocks, with X signed by side: 1.5 up for upper body, head and body; plus or
     * minus 5/16 at 1.375 for arms; plus or minus 2/16 at 0.75 for legs. Any other bone throws.
     */
    private static Vector3 canonicalBonePivot(Identifier boneId) {
        if (CosmeticAnchors.UPPER_BODY.equals(boneId)
                || CosmeticAnchors.HEAD.equals(boneId)
                || CosmeticAnchors.BODY.equals(boneId)) {
            return new Vector3(0.0d, 1.5d, 0.0d);
        }
        if (CosmeticAnchors.LEFT_ARM.equals(boneId)) {
            return new Vector3(5.0d / 16.0d, 1.375d, 0.0d);
        }
        if (CosmeticAnchors.RIGHT_ARM.equals(boneId)) {
            return new Vector3(-5.0d / 16.0d, 1.375d, 0.0d);
        }
        if (CosmeticAnchors.LEFT_LEG.equals(boneId)) {
            return new Vector3(2.0d / 16.0d, 0.75d, 0.0d);
        }
        if (CosmeticAnchors.RIGHT_LEG.equals(boneId)) {
            return new Vector3(-2.0d / 16.0d, 0.75d, 0.0d);
        }
        throw new IllegalArgumentException("Unsupported emote effect locator bone");
    }

    /** True for bones that inherit the upper-body pose through the shared parent chain. */
    private static boolean upperBodyChild(Identifier boneId) {
        // Legs are left out, so they hang from the root directly.
        return CosmeticAnchors.BODY.equals(boneId)
                || CosmeticAnchors.HEAD.equals(boneId)
                || CosmeticAnchors.LEFT_ARM.equals(boneId)
                || CosmeticAnchors.RIGHT_ARM.equals(boneId);
    }

    /**
     * Rewrites a transform so it acts about pivot p, making the translation t + p - R(S p).
     * Example with no rotation, scale 2, pivot (0, 1.5, 0) and zero t: the translation becomes (0,
     * -1.5, 0), so the pivot maps to 2 times 1.5 minus 1.5 = 1.5 and stays fixed.
     */
    private static Transform pivoted(Transform transform, Vector3 pivot) {
        Vector3 transformedPivot = transform.rotation().rotate(pivot.multiply(transform.scale()));
        return new Transform(
                transform.translation()
                        .add(pivot)
                        .add(transformedPivot.multiply(-1.0d)),
                transform.rotation(),
                transform.scale()
        );
    }

    /**
     * Deterministic spawn data for one particle: shape offset, direction, speed, acceleration,
     * lifetime and a spare random value, all drawn from a sequence seeded by cue id, template and
     * ordinal. The same inputs always give the same particle, which lets sampleWardrobeParticles
     * rebuild live particles. The order of next() calls is part of that contract, so reordering
     * them changes every particle.
     */
    private static ParticleSpawnSpec particleSpawnSpec(
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            WorldEffectTransform transform,
            int ordinal
    ) {
        CosmeticEffects.ParticlePhysics physics = particle.physics();
        // The seed puts the cue id hash in the high bits and mixes in the template hash and the
        // ordinal times a constant, so each ordinal gets its own seed.
        RandomSequence random = new RandomSequence(
                ((long) cue.id().hashCode() << 32)
                        ^ particle.template().hashCode()
                        ^ ordinal * 0x9E3779B97F4A7C15L
        );
        // POINT draws no samples, so later draws shift with the shape; DISC evaluates its two
        // next() calls left to right, radial first.
        Vector3 offset = switch (physics.emitterShape()) {
            case POINT -> ORIGIN;
            case BOX -> boxOffset(physics, random);
            case SPHERE -> sphereOffset(physics.radius(), random);
            case DISC -> discOffset(physics.radius(), physics.surfaceOnly(), random.next(), random.next());
        };
        // Direction choices: the authored velocity direction (up if zero), toward or away from the
        // center of the sampled offset, forward or backward with random X and Y of up to 0.5 or 1
        // per unit of Z, or straight back along -Z.
        Vector3 direction = switch (physics.directionMode()) {
            case AUTHORED -> normalizeOr(particle.localVelocity(), new Vector3(0.0d, 1.0d, 0.0d));
            case INWARD -> normalizeOr(offset.multiply(-1.0d), new Vector3(0.0d, -1.0d, 0.0d));
            // The fallback randomUnit(random) is evaluated before the call, so OUTWARD always
            // consumes two samples whether or not the fallback is used.
            case OUTWARD -> normalizeOr(offset, randomUnit(random));
            case RANDOM_XY_FORWARD -> normalizeOr(
                    new Vector3(random.signed() * 0.5d, random.signed() * 0.5d, 1.0d),
                    new Vector3(0.0d, 0.0d, 1.0d)
            );
            case RANDOM_XY_BACKWARD -> normalizeOr(
                    new Vector3(random.signed(), random.signed(), -1.0d),
                    new Vector3(0.0d, 0.0d, -1.0d)
            );
            case FIXED_BACKWARD -> new Vector3(0.0d, 0.0d, -1.0d);
        };
        // Speed and each acceleration axis interpolate between the authored minimum and maximum.
        double speed = interpolate(physics.initialSpeedMin(), physics.initialSpeedMax(), random.next());
        Vector3 localAcceleration = new Vector3(
                interpolate(physics.accelerationMin().x(), physics.accelerationMax().x(), random.next()),
                interpolate(physics.accelerationMin().y(), physics.accelerationMax().y(), random.next()),
                interpolate(physics.accelerationMin().z(), physics.accelerationMax().z(), random.next())
        );
        // The authored emitter offset plus the shape offset, turned into a world vector by the
        // same rules as velocity, so its length is kept.
        Vector3 worldOffset = transformEmitterOffset(
                transform.kinematicsTransform,
                transform.playerYawDegrees,
                physics.emitterOffset().add(offset),
                transform.mirrorModelZ
        );
        Vector3 velocity = transformKinematicsVector(
                transform.kinematicsTransform,
                transform.playerYawDegrees,
                direction.multiply(speed),
                transform.mirrorModelZ
        );
        Vector3 acceleration = transformKinematicsVector(
                transform.kinematicsTransform,
                transform.playerYawDegrees,
                localAcceleration,
                transform.mirrorModelZ
        );
        // Position is the locator's world origin plus that offset.
        return new ParticleSpawnSpec(
                transform.origin.add(worldOffset),
                velocity,
                acceleration,
                interpolate(physics.lifetimeMinSeconds(), physics.lifetimeMaxSeconds(), random.next()),
                random.next()
        );
    }

    /**
     * Samples a point inside the box of half extents. With surfaceOnly, one more sample picks one
     * of six faces and pins that axis to plus or minus half; face 3, for example, sets y to
     * -half.y and keeps the sampled x and z.
     */
    private static Vector3 boxOffset(CosmeticEffects.ParticlePhysics physics, RandomSequence random) {
        Vector3 half = physics.halfDimensions();
        double x = random.signed() * half.x();
        double y = random.signed() * half.y();
        double z = random.signed() * half.z();
        if (!physics.surfaceOnly()) {
            return new Vector3(x, y, z);
        }
        // min keeps the face index at 5 even if the product reaches 6.
        int face = Math.min(5, (int) Math.floor(random.next() * 6.0d));
        return switch (face) {
            case 0 -> new Vector3(half.x(), y, z);
            case 1 -> new Vector3(-half.x(), y, z);
            case 2 -> new Vector3(x, half.y(), z);
            case 3 -> new Vector3(x, -half.y(), z);
            case 4 -> new Vector3(x, y, half.z());
            default -> new Vector3(x, y, -half.z());
        };
    }

    private static Vector3 sphereOffset(double radius, RandomSequence random) {
        Vector3 direction = randomUnit(random);
        // Taking the cube root of a uniform sample spreads points evenly through the ball's volume
        // instead of bunching them at the center.
        return direction.multiply(radius * Math.cbrt(random.next()));
    }

    /** Samples wardrobe preview particle frames for an emote at the given time. */
    static List<WardrobeParticleFrame> sampleWardrobeParticles(ImportedEmote emote, long timelineMillis) {
        // Unmirrored wardrobe sampling.
        return sampleWardrobeParticles(emote, timelineMillis, false);
    }

    /** Samples wardrobe preview particle frames for an emote, optionally mirrored horizontally. */
    static List<WardrobeParticleFrame> sampleWardrobeParticles(
            ImportedEmote emote,
            long timelineMillis,
            boolean mirrored
    ) {
        // Rebuilds the particles a preview should show at one position without any live state. For
        // each particle cue already started, it recomputes up to the newest 120 ordinals and ages
        // each one from the position. Attached emitters get no separate handling, and every cue
        // uses the whole-emote duration.
        ImportedEmote checkedEmote = Objects.requireNonNull(emote, "emote");
        EmoteMirror.requireAllowed(checkedEmote, mirrored);
        // The position is clamped into 0 to duration, so out-of-range times show the nearest end.
        long effectiveTime = Math.max(0L, Math.min(timelineMillis, checkedEmote.durationMillis()));
        List<WardrobeParticleFrame> frames = new ArrayList<>();
        for (CosmeticEffects.Cue cue : checkedEmote.effects().cues()) {
            if (cue.kind() != CosmeticEffects.CueKind.PARTICLE) {
                continue;
            }
            CosmeticEffects.Particle particle = checkedEmote.effects().particles().get(cue.resourceId());
            if (particle == null) {
                continue;
            }
            long startMillis = particleStartMillis(cue, particle);
            long stopMillis = particleEndMillis(cue, particle, checkedEmote.durationMillis());
            if (effectiveTime < startMillis) {
                continue;
            }
            int targetCount = Math.min(
                    particleTargetCount(particle, effectiveTime, startMillis, stopMillis),
                    particle.maxParticles()
            );
            // INSTANT or continuous cues with no particles due yet show nothing.
            if (targetCount <= 0) {
                continue;
            }
            WorldEffectTransform transform = wardrobeEmoteTransform(
                    checkedEmote,
                    effectiveTime,
                    cue.locatorId(),
                    mirrored
            );
            // Only the newest 120 ordinals are rebuilt; a target of 300 covers ordinals 180 to 299
            // and omits older ones.
            int firstOrdinal = Math.max(0, targetCount - 120);
            for (int ordinal = firstOrdinal; ordinal < targetCount; ordinal++) {
                WardrobeParticleFrame frame = wardrobeParticleFrame(
                        cue,
                        particle,
                        transform,
                        ordinal,
                        effectiveTime,
                        startMillis
                );
                // Expired particles come back as null and are left out.
                if (frame != null) {
                    frames.add(frame);
                }
            }
        }
        // Returned as an immutable copy.
        return List.copyOf(frames);
    }

    /**
     * Preview frame with the player at the origin and yaw 0. The origin is the scaled, Z-flipped
     * locator origin, and the transforms match emoteWorldTransform's.
     */
    private static WorldEffectTransform wardrobeEmoteTransform(ImportedEmote emote, long timelineMillis, String locatorId, boolean mirrored) {
        if (locatorId == null) {
            return new WorldEffectTransform(
                    ORIGIN,
                    ORIGIN,
                    ORIGIN,
                    0.0f,
                    AffineTransform.identity(),
                    mirrored ? AffineTransform.reflectX() : AffineTransform.identity(),
                    true
            );
        }
        AffineTransform local = emoteLocalTransform(emote, timelineMillis, locatorId, mirrored);
        AffineTransform kinematics = emoteLocalKinematicsTransform(emote, timelineMillis, locatorId, mirrored);
        if (mirrored) {
            kinematics = AffineTransform.combine(kinematics, AffineTransform.reflectX());
        }
        Vector3 localOrigin = essentialEmoteLocatorPosition(local.transformPoint(ORIGIN));
        Vector3 projectedOrigin = essentialEmoteWorldVector(localOrigin);
        return new WorldEffectTransform(projectedOrigin, localOrigin, projectedOrigin, 0.0f, local, kinematics, true);
    }

    /**
     * Reconstructs one particle at a position. Without physics it moves in a straight line at the
     * authored per-tick velocity times 20, starting from its scheduled birth. With physics it
     * rebuilds the seeded spawn spec, steps integrateMotion in 0.05 s slices up to its age, then
     * looks up size and color for the age ratio.
     */
    private static WardrobeParticleFrame wardrobeParticleFrame(
            CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle,
            WorldEffectTransform transform,
            int ordinal,
            long timelineMillis,
            long startMillis
    ) {
        CosmeticEffects.ParticlePhysics physics = particle.physics();
        if (physics == null) {
            // Age since the scheduled birth at (ordinal + 1) / rate: rate 10, 0.5 s active and
            // ordinal 2 give 0.5 - 0.3 = 0.2 s; particles not yet born clamp to age 0.
            double ageSeconds = Math.max(
                    0.0d,
                    (timelineMillis - startMillis) / 1000.0d - ((ordinal + 1.0d) / particle.ratePerSecond())
            );
            // The particle expires once its age reaches the particle's duration.
            if (ageSeconds * 1000.0d >= particle.durationMillis()) {
                return null;
            }
            // Yaw 0 and mirrorModelZ true, matching the preview frame.
            Vector3 velocity = transformKinematicsVector(
                    transform.kinematicsTransform,
                    0.0f,
                    particle.localVelocity().multiply(20.0d),
                    true
            );
            Vector3 position = transform.origin.add(velocity.multiply(ageSeconds));
            return new WardrobeParticleFrame(
                    position,
                    particle.size(),
                    new double[]{particle.red(), particle.green(), particle.blue(), particle.alpha()},
                    particle.appearance(),
                    ordinal
            );
        }
        ParticleSpawnSpec spec = particleSpawnSpec(cue, particle, transform, ordinal);
        double ageSeconds = particleLatenessSeconds(
                particle,
                ordinal,
                timelineMillis,
                startMillis
        );
        // Particles at or past their sampled lifetime are dropped.
        if (ageSeconds >= spec.lifetimeSeconds) {
            return null;
        }
        Vector3 position = spec.position;
        Vector3 velocity = spec.velocityBlocksPerSecond;
        double remaining = ageSeconds;
        // Fixed 0.05 s steps with a shorter last step: 0.12 s runs as 0.05, 0.05 and about 0.02.
        while (remaining > 1.0e-9d) {
            double step = Math.min(0.05d, remaining);
            SybevexParticlePhysicsRuntime.MotionStep motion = SybevexParticlePhysicsRuntime.integrateMotion(
                    velocity,
                    spec.accelerationBlocksPerSecondSquared,
                    physics.linearDragCoefficient(),
                    step
            );
            position = position.add(motion.displacement());
            velocity = motion.velocity();
            remaining -= step;
        }
        // Fraction of the lifetime used for the size and color curves.
        double ageRatio = ageSeconds / spec.lifetimeSeconds;
        return new WardrobeParticleFrame(
                position,
                particle.size() * SybevexParticlePhysicsRuntime.sizeMultiplier(physics, ageRatio),
                SybevexParticlePhysicsRuntime.rgba(particle, ageRatio, spec.particleRandom3),
                particle.appearance(),
                ordinal
        );
    }

    /**
     * Point on a disc in the XZ plane. The square root of the radial sample spreads points evenly
     * by area, and surfaceOnly puts them on the rim. Example: radius 2 with samples 0.25 and 0.25
     * gives distance 1 at a quarter turn, about (0, 0, 1).
     */
    static Vector3 discOffset(double radius, boolean surfaceOnly, double radialSample, double angleSample) {
        double distance = radius * (surfaceOnly ? 1.0d : Math.sqrt(radialSample));
        double angle = angleSample * Math.PI * 2.0d;
        return new Vector3(
                Math.cos(angle) * distance,
                0.0d,
                Math.sin(angle) * distance
        );
    }

    /**
     * A uniform height along Y and a uniform angle give a direction spread evenly over the unit
     * sphere; the value named z ends up as the Y component.
     */
    private static Vector3 randomUnit(RandomSequence random) {
        double z = random.signed();
        double angle = random.next() * Math.PI * 2.0d;
        double radius = Math.sqrt(Math.max(0.0d, 1.0d - z * z));
        return new Vector3(Math.cos(angle) * radius, z, Math.sin(angle) * radius);
    }

    /**
     * Vectors shorter than 1e-9 return the fallback as given, without normalizing it.
     */
    private static Vector3 normalizeOr(Vector3 vector, Vector3 fallback) {
        double length = Math.sqrt(
                vector.x() * vector.x()
                        + vector.y() * vector.y()
                        + vector.z() * vector.z()
        );
        return length < 1.0e-9d ? fallback : vector.multiply(1.0d / length);
    }

    /**
     * Same treatment as any kinematic vector, so offsets keep their authored length.
     */
    static Vector3 transformEmitterOffset(
            AffineTransform kinematicsTransform,
            float playerYawDegrees,
            Vector3 modelOffset,
            boolean mirrorModelZ
    ) {
        return transformKinematicsVector(kinematicsTransform, playerYawDegrees, modelOffset, mirrorModelZ);
    }

    /**
     * Package-visible form without the model Z flip.
     */
    static Vector3 transformKinematicsVector(
            AffineTransform kinematicsTransform,
            float playerYawDegrees,
            Vector3 modelVector
    ) {
        return transformKinematicsVector(
                kinematicsTransform,
                playerYawDegrees,
                modelVector,
                false
        );
    }

    /**
     * Maps a model vector into world space but keeps its length, so only the direction comes from
     * the transform. It takes T(v) - T(0) to drop translation, flips Y and Z for emote frames,
     * rotates by yaw, and rescales to the source length. Example: (0, 0, 2) under a transform that
     * turns it into (0, 0.5, 0) returns (0, 2, 0) before yaw.
     */
    private static Vector3 transformKinematicsVector(
            AffineTransform kinematicsTransform,
            float playerYawDegrees,
            Vector3 modelVector,
            boolean mirrorModelZ
    ) {
        Objects.requireNonNull(kinematicsTransform, "localTransform");
        Objects.requireNonNull(modelVector, "vector");
        double sourceLength = length(modelVector);
        if (sourceLength < 1.0e-9d) {
            // A zero input returns zero, because the rescale below would otherwise divide zero by
            // zero.
            return ORIGIN;
        }
        Vector3 localVector = localDirection(kinematicsTransform, modelVector);
        if (mirrorModelZ) {
            localVector = essentialEmoteKinematicsWorldVector(localVector);
        }
        Vector3 worldVector = rotatePlayerYaw(localVector, playerYawDegrees);
        double worldLength = length(worldVector);
        // A transform that collapses the vector, such as zero scale, falls back to the
        // untransformed vector, flipped and rotated the same way.
        if (worldLength < 1.0e-9d) {
            worldVector = mirrorModelZ
                    ? essentialEmoteKinematicsWorldVector(modelVector)
                    : modelVector;
            worldVector = rotatePlayerYaw(worldVector, playerYawDegrees);
            worldLength = length(worldVector);
        }
        return worldVector.multiply(sourceLength / worldLength);
    }

    /**
     * The difference of two transformed points removes the translation part and leaves rotation
     * and scale.
     */
    private static Vector3 localDirection(AffineTransform transform, Vector3 modelVector) {
        Vector3 origin = transform.transformPoint(ORIGIN);
        return transform.transformPoint(modelVector).add(origin.multiply(-1.0d));
    }

    private static double length(Vector3 vector) {
        return Math.sqrt(
                vector.x() * vector.x()
                        + vector.y() * vector.y()
                        + vector.z() * vector.z()
        );
    }

    private static double interpolate(
            double minimum,
            double maximum,
            double progress
    ) {
        // Linear blend; with progress between 0 and 1 the result lies between the two bounds.
        return minimum + (maximum - minimum) * progress;
    }

    /**
     * Velocity of a physics-less particle in per-tick units: the authored velocity rotated by yaw,
     * plus a horizontal offset whose angle advances by a fixed step per ordinal, so successive
     * particles fan out around the axis. The offset size depends on the template, and bursts also
     * get extra upward speed.
     */
    private static Vector3 particleVelocity(
            CosmeticEffects.Particle particle,
            WorldEffectTransform transform,
            int ordinal
    ) {
        Vector3 authored = rotatePlayerYaw(particle.localVelocity(), transform.playerYawDegrees);
        double angle = ordinal * 2.399963229728653d;
        double spread = switch (particle.template()) {
            case "burst" -> 0.22d;
            case "ring" -> 0.12d;
            case "smoke_puff" -> 0.035d;
            default -> 0.025d;
        };
        return new Vector3(
                authored.x() + Math.cos(angle) * spread,
                authored.y() + ("burst".equals(particle.template()) ? 0.08d : 0.0d),
                authored.z() + Math.sin(angle) * spread
        );
    }

    /**
     * Template names accepted for physics-less particles; any other name throws.
     */
    private static class_2394 particleType(String template) {
        return switch (template) {
            case "burst" -> class_2398.field_11248;
            case "sparkle" -> class_2398.field_11207;
            case "trail" -> class_2398.field_29644;
            case "ring" -> class_2398.field_11215;
            case "smoke_puff" -> class_2398.field_11203;
            default -> throw new IllegalArgumentException("Unknown cosmetic particle template");
        };
    }

    /**
     * Rotates about Y with x' = x cos - z sin and z' = x sin + z cos. At 90 degrees, (1, 0, 0)
     * becomes (0, 0, 1) and (0, 0, 1) becomes (-1, 0, 0).
     */
    private static Vector3 rotatePlayerYaw(Vector3 local, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vector3(
                local.x() * cos - local.z() * sin,
                local.y(),
                local.x() * sin + local.z() * cos
        );
    }

    /**
     * Reads the cue's embedded Ogg Vorbis bytes into a SoundBuffer built from the two values the
     * class_4228 stream returns; try-with-resources closes the stream.
     */
    private static SoundBuffer decode(CosmeticEffects.Audio audio) {
        try (class_4228 stream =
                     new class_4228(new ByteArrayInputStream(audio.oggVorbis()))) {
            return new SoundBuffer(stream.method_59757(), stream.method_19719());
        } catch (IOException exception) {
            // Wrapped so the supplyAsync future completes exceptionally with the IOException as
            // its cause.
            throw new CompletionException(exception);
        }
    }

    /**
     * How long ago a physics particle should have been born. Negative times, as attached emission
     * passes, mean zero. INSTANT particles are all born at start, and continuous ones at (ordinal
     * + 1) / rate. Example: rate 4, 1.0 s active and ordinal 1 give 1.0 - 0.5 = 0.5 s.
     */
    private static double particleLatenessSeconds(
            CosmeticEffects.Particle particle,
            int ordinal,
            long timelineMillis,
            long startMillis
    ) {
        if (timelineMillis < 0L || startMillis < 0L) {
            return 0.0d;
        }
        double activeSeconds = Math.max(0.0d, (timelineMillis - startMillis) / 1000.0d);
        double scheduledSeconds = particle.physics().emissionMode()
                == CosmeticEffects.EmissionMode.INSTANT
                ? 0.0d
                : (ordinal + 1.0d) / particle.ratePerSecond();
        return Math.max(0.0d, activeSeconds - scheduledSeconds);
    }

    /**
     * Starts one embedded sound. Volume is cue gain times volumeScale times the option for the
     * chosen source, or zero when the class_3419.field_15250 option is zero or below. A channel is
     * requested asynchronously. Back on the client queue, it is kept only if the Playback still
     * owns the key, and is then registered for stopping, positioned, given the buffer and started.
     */
    private static void play(
            class_310 minecraft,
            class_742 player,
            CosmeticEffects.Cue cue,
            CosmeticEffects.Audio audio,
            SoundBuffer buffer,
            WorldEffectTransform transform,
            PlaybackKey playbackKey,
            Playback playback,
            float volumeScale,
            boolean messageCoordinates
    ) {
        // MUSIC audio uses class_3419.field_15253; every other kind uses class_3419.field_15251.
        class_3419 source = audio.kind() == CosmeticEffects.AudioKind.MUSIC
                ? class_3419.field_15253
                : class_3419.field_15251;
        float volume =
                (float) cue.gain()
                        * volumeScale
                        * (minecraft.field_1690.method_1630(class_3419.field_15250) <= 0.0f
                        ? 0.0f
                        : minecraft.field_1690.method_1630(source));
        // Silent sounds are never started, so they also leave no sound evidence.
        if (volume <= 0.0f) {
            return;
        }
        class_1140 soundEngine =
                ((SoundManagerAccessor) minecraft.method_1483()).sybevex$soundEngine();
        class_4235 channels = ((SoundEngineAccessor) soundEngine).sybevex$channelAccess();
        channels.method_19723(class_4225.class_4105.field_18352)
                .thenAccept(handle -> minecraft.execute(() -> {
                    // A handle for which method_19732 is true, or whose Playback was cleared or
                    // replaced in the meantime, is stopped instead of used.
                    if (!handle.method_19732() && soundOwnerActive(playbackKey, playback)) {
                        Set<class_4235.class_4236> owned =
                                SOUND_CHANNELS.computeIfAbsent(playbackKey, ignored -> new LinkedHashSet<>());
                        // Before the new handle is added, handles for which method_19732 is true
                        // are dropped from the key's set.
                        owned.removeIf(class_4235.class_4236::method_19732);
                        owned.add(handle);
                        handle.method_19735(channel -> {
                            // Menu sounds sit at the listener's own position; world sounds are
                            // converted into listener-relative coordinates.
                            Vector3 soundPosition = messageCoordinates
                                    ? ORIGIN
                                    : listenerRelativePosition(minecraft, transform.origin);
                            channel.method_19649(true);
                            channel.method_19641(new class_243(
                                    soundPosition.x(),
                                    soundPosition.y(),
                                    soundPosition.z()
                            ));
                            // Volume is capped at 4, the same value reported to the recorder.
                            channel.method_19647(Math.min(volume, 4.0f));
                            channel.method_19651(EMBEDDED_SOUND_MAX_DISTANCE_BLOCKS);
                            channel.method_19642(buffer);
                            channel.method_19650();
                            if (player != null) {
                                SybevexEffectMeasurementRecorder.soundStarted(
                                        player,
                                        cue,
                                        audio,
                                        buffer,
                                        handle,
                                        source,
                                        Math.min(volume, 4.0f),
                                        soundPosition,
                                        transform.origin,
                                        transform.measuredLocalOrigin,
                                        EMBEDDED_SOUND_MAX_DISTANCE_BLOCKS
                                );
                            }
                        });
                        // Evidence is recorded when the channel is handed its setup, not after the
                        // sound finishes.
                        if (player != null) {
                            SOUND_EVIDENCE.computeIfAbsent(
                                    player.method_5667(),
                                    ignored -> new LinkedHashSet<>()
                            ).add(cue.id());
                        }
                    } else {
                        stopSound(handle);
                    }
                }));
    }

    /**
     * Reads the camera position and its left, up and forward axes, then converts them to Vector3
     * for the pure overload.
     */
    private static Vector3 listenerRelativePosition(class_310 minecraft, Vector3 worldOrigin) {
        class_4184 camera = minecraft.field_1773.method_19418();
        class_243 position = camera.method_19326();
        Vector3f left = camera.method_35689();
        Vector3f up = camera.method_19336();
        Vector3f forward = camera.method_19335();
        return listenerRelativePosition(
                worldOrigin,
                new Vector3(position.method_10216(), position.method_10214(), position.method_10215()),
                new Vector3(left.x(), left.y(), left.z()),
                new Vector3(up.x(), up.y(), up.z()),
                new Vector3(forward.x(), forward.y(), forward.z())
        );
    }

    /** Converts absolute world coordinates into the local frame Minecraft's positioned audio path expects. */
    static Vector3 listenerRelativePosition(
            Vector3 worldOrigin,
            Vector3 cameraPosition,
            Vector3 cameraLeft,
            Vector3 cameraUp,
            Vector3 cameraForward
    ) {
        // Projects the offset from camera to source onto the camera axes, negating left and
        // forward. Example: a source 3 blocks straight ahead gives (0, 0, -3), and one 2 blocks
        // along the left axis gives (-2, 0, 0).
        Objects.requireNonNull(worldOrigin, "source");
        Vector3 delta = worldOrigin.add(Objects.requireNonNull(cameraPosition, "cameraOrigin").multiply(-1.0d));
        return new Vector3(
                -dot(delta, Objects.requireNonNull(cameraLeft, "cameraLeft")),
                dot(delta, Objects.requireNonNull(cameraUp, "cameraUp")),
                -dot(delta, Objects.requireNonNull(cameraForward, "cameraForward"))
        );
    }

    private static double dot(Vector3 first, Vector3 second) {
        return first.x() * second.x()
                + first.y() * second.y()
                + first.z() * second.z();
    }

    /**
     * Maps elapsed time to a loop cycle and clip position. Non-looping clips use cycle 0 and clamp
     * to the duration. Looping clips report cycle -1 before loopStart and then count loops: a 500
     * to 1500 loop at 2700 ms gives loopElapsed 2200, cycle 2 and position 500 + 200 = 700.
     */
    private static Timeline timeline(CosmeticAnimationOption animation, long elapsedMillis) {
        if (animation.playbackMode() != CosmeticAnimationOption.PlaybackMode.LOOP) {
            return new Timeline(0L, Math.min(elapsedMillis, animation.durationMillis()));
        }
        long loopStart = animation.loopStartMillis();
        long loopEnd = animation.loopEndMillis();
        if (elapsedMillis < loopStart) {
            return new Timeline(-1L, elapsedMillis);
        }
        long loopLength = loopEnd - loopStart;
        long loopElapsed = elapsedMillis - loopStart;
        return new Timeline(loopElapsed / loopLength, loopStart + loopElapsed % loopLength);
    }

    /**
     * Snapshot copy; empty for unknown players.
     */
    public static Set<String> triggeredParticleCues(UUID playerId) {
        return Set.copyOf(PARTICLE_EVIDENCE.getOrDefault(Objects.requireNonNull(playerId, "playerId"), Set.of()));
    }

    public static Set<String> triggeredSoundCues(UUID playerId) {
        return Set.copyOf(SOUND_EVIDENCE.getOrDefault(Objects.requireNonNull(playerId, "playerId"), Set.of()));
    }

    /**
     * Emote evidence is read from live Playback records, so clearing the emote also clears its
     * evidence.
     */
    public static Set<String> triggeredEmoteParticleCues(UUID playerId, UUID playbackId) {
        return triggeredEmoteCues(playerId, playbackId, false);
    }

    public static Set<String> triggeredEmoteSoundCues(UUID playerId, UUID playbackId) {
        return triggeredEmoteCues(playerId, playbackId, true);
    }

    /**
     * Matches keys of this player and emote invocation across all clips and generations. A sound
     * counts once a cycle was marked, and a particle cue counts while its spawn count is above
     * zero.
     */
    private static Set<String> triggeredEmoteCues(
            UUID playerId,
            UUID playbackId,
            boolean sounds
    ) {
        UUID checkedPlayer = Objects.requireNonNull(playerId, "playerId");
        String invocationId = "emote:" + Objects.requireNonNull(playbackId, "playbackId");
        Set<String> cues = new LinkedHashSet<>();
        PLAYBACK.forEach((key, playback) -> {
            if (
                    key.playerId.equals(checkedPlayer)
                            && key.cosmeticId.equals(invocationId)
                            && (sounds
                            ? playback.soundCycle != Long.MIN_VALUE
                            : playback.spawnedParticles > 0)
            ) {
                cues.add(key.cueId);
            }
        });
        return Set.copyOf(cues);
    }

    /**
     * Drops everything tied to one UUID: emitters whose owner key starts with it, Playback entries
     * (so pending sound callbacks give up), sound channels and both evidence sets. Decoded audio
     * stays cached.
     */
    public static void clearPlayer(UUID playerId) {
        UUID checked = Objects.requireNonNull(playerId, "playerId");
        // The "uuid|" prefix matches particleOwnerKey's layout, which starts with the player id.
        ServerRuntimeAuthority.stopOwnedByPrefix(checked + "|");
        SybevexParticlePhysicsRuntime.removeOwnedByPrefix(checked + "|");
        PLAYBACK.keySet().removeIf(key -> key.playerId.equals(checked));
        stopSounds(key -> key.playerId.equals(checked));
        PARTICLE_EVIDENCE.remove(checked);
        SOUND_EVIDENCE.remove(checked);
    }

    /**
     * Stops emitters, Playback entries and channels of one emote playback; particles in
     * SybevexParticlePhysicsRuntime and the per-player evidence sets are not touched.
     */
    public static void clearEmote(UUID playerId, UUID playbackId) {
        UUID checkedPlayer = Objects.requireNonNull(playerId, "playerId");
        String invocationId = "emote:" + Objects.requireNonNull(playbackId, "playbackId");
        ServerRuntimeAuthority.stopOwnedByPrefix(checkedPlayer + "|" + invocationId + "|");
        PLAYBACK.keySet().removeIf(key ->
                key.playerId.equals(checkedPlayer) && key.cosmeticId.equals(invocationId)
        );
        stopSounds(key -> key.playerId.equals(checkedPlayer) && key.cosmeticId.equals(invocationId));
    }

    /**
     * Narrowest clear: one clip generation of one emote playback. The prefix follows
     * particleOwnerKey's field order up to the cue id, and one predicate both removes Playback
     * entries and stops channels.
     */
    public static void clearEmoteClip(UUID playerId, UUID playbackId, String clipId, long generation) {
        UUID checkedPlayer = Objects.requireNonNull(playerId, "playerId");
        String invocationId = "emote:" + Objects.requireNonNull(playbackId, "playbackId");
        String checkedClip = Objects.requireNonNull(clipId, "clipId");
        ServerRuntimeAuthority.stopOwnedByPrefix(
                checkedPlayer + "|" + invocationId + "|" + checkedClip + "|" + generation + "|"
        );
        Predicate<PlaybackKey> matches = key ->
                key.playerId.equals(checkedPlayer)
                        && key.cosmeticId.equals(invocationId)
                        && key.clipId.equals(checkedClip)
                        && key.generation == generation;
        PLAYBACK.keySet().removeIf(matches);
        stopSounds(matches);
    }

    /**
     * Reapplies changed local settings. With features off, everything is cleared; otherwise sounds
     * that soundAllowed now rejects are stopped, and turning particles off removes live particles
     * and stops all emitters.
     */
    static void applySettings() {
        if (!LocalClientSettingsRuntime.featuresEnabled()) {
            clear();
            return;
        }
        stopSounds(key -> !soundAllowed(key));
        if (!LocalClientSettingsRuntime.preferenceEnabled("misc.particles")) {
            SybevexParticlePhysicsRuntime.clear();
            ServerRuntimeAuthority.stopAllEmitters();
        }
    }

    /**
     * Full reset of playback, sound channels, evidence, particles and emitters; the audio decode
     * cache is kept.
     */
    public static void clear() {
        PLAYBACK.clear();
        stopSounds(ignored -> true);
        PARTICLE_EVIDENCE.clear();
        SOUND_EVIDENCE.clear();
        SybevexParticlePhysicsRuntime.clear();
        ServerRuntimeAuthority.stopAllEmitters();
    }

    /**
     * Accessory sounds need only the feature switch. Emote sounds also need emotes enabled and the
     * owner allowed by the emotes.sound_audience setting, and menu preview sounds need emotes
     * enabled.
     */
    private static boolean soundAllowed(PlaybackKey key) {
        if (!LocalClientSettingsRuntime.featuresEnabled()) {
            return false;
        }
        if (key.cosmeticId.startsWith("emote:")) {
            return LocalClientSettingsRuntime.emotesEnabled()
                    && LocalClientSettingsRuntime.allowsAudience(
                            "emotes.sound_audience",
                            key.playerId
                    );
        }
        return !key.cosmeticId.equals("menu-emote")
                || LocalClientSettingsRuntime.emotesEnabled();
    }

    /**
     * Identity check: a cleared key, or one recreated with a new Playback, fails it, so stale
     * decode and channel callbacks do nothing. reset() keeps the same object and so does not fail
     * it.
     */
    private static boolean soundOwnerActive(PlaybackKey key, Playback playback) {
        return PLAYBACK.get(key) == playback;
    }

    /**
     * Uses the iterator's remove so entries can be dropped while iterating.
     */
    private static void stopSounds(Predicate<PlaybackKey> matches) {
        Iterator<Map.Entry<PlaybackKey, Set<class_4235.class_4236>>> iterator =
                SOUND_CHANNELS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PlaybackKey, Set<class_4235.class_4236>> entry = iterator.next();
            if (!matches.test(entry.getKey())) {
                continue;
            }
            for (class_4235.class_4236 handle : entry.getValue()) {
                stopSound(handle);
            }
            iterator.remove();
        }
    }

    /**
     * Stops the sound through the handle's channel callback, the same way play configures it.
     */
    private static void stopSound(class_4235.class_4236 handle) {
        handle.method_19735(channel -> channel.method_19655());
    }

    /**
     * Owner key "player|owner|clip|generation|cue"; every prefix used by clearPlayer, clearEmote
     * and clearEmoteClip depends on this field order.
     */
    private static String particleOwnerKey(PlaybackKey key) {
        return key.playerId
                + "|"
                + key.cosmeticId
                + "|"
                + key.clipId
                + "|"
                + key.generation
                + "|"
                + key.cueId;
    }

    /**
     * Identifies one cue's playback. cosmeticId holds the cosmetic id, "emote:" plus the playback
     * id, or "menu-emote"; for menu keys, playerId is the preview playback id.
     */
    private record PlaybackKey(UUID playerId, String cosmeticId, String clipId, long generation, String cueId) {}

    /** Distinguishes accessory, preview, and emote resources that may share authored IDs. */
    private record AudioKey(String cosmeticId, String audioId) {}

    /**
     * cycle counts loop passes, with -1 before a loop starts; millis is the position inside the
     * clip.
     */
    private record Timeline(long cycle, long millis) {}

    /**
     * Where an effect sits: world origin, local origin, the origin reported to the recorder,
     * player yaw, the render and kinematics transforms, and whether emote-frame Z (and Y for
     * vectors) is flipped.
     */
    private record WorldEffectTransform(
            Vector3 origin,
            Vector3 localOrigin,
            Vector3 measuredLocalOrigin,
            float playerYawDegrees,
            AffineTransform localTransform,
            AffineTransform kinematicsTransform,
            boolean mirrorModelZ
    ) {}

    /**
     * Seeded particle data in world units; particleRandom3 is the last draw, passed to textured
     * spawns and to preview color lookup.
     */
    private record ParticleSpawnSpec(
            Vector3 position,
            Vector3 velocityBlocksPerSecond,
            Vector3 accelerationBlocksPerSecondSquared,
            double lifetimeSeconds,
            double particleRandom3
    ) {}

    /**
     * Preview particle snapshot handed to callers outside this class.
     */
    record WardrobeParticleFrame(
            Vector3 position,
            double size,
            double[] rgba,
            CosmeticEffects.ParticleAppearance appearance,
            int ordinal
    ) {
        /**
         * Copies rgba on the way in, so a later change to the caller's array does not alter the
         * frame.
         */
        WardrobeParticleFrame {
            Objects.requireNonNull(position, "position");
            rgba = Objects.requireNonNull(rgba, "rgba").clone();
        }

        @Override
        public double[] rgba() {
            return rgba.clone();
        }
    }

    /** A whole-number emission plus the preserved fractional remainder. */
    record AttachedEmission(int spawnCount, double remainder) {
    }

    /**
     * Small deterministic generator. Each next() adds a fixed step to the state and scrambles the
     * result with shifts and multiplies; callers treat the output as a fraction between 0 and 1.
     */
    private static final class RandomSequence {
        private long state;

        private RandomSequence(long state) {
            this.state = state;
        }

        /**
         * The state advances before mixing, so even the first output is scrambled rather than the
         * raw seed.
         */
        private double next() {
            state += 0x9E3779B97F4A7C15L;
            long mixed = state;
            mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
            mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
            mixed ^= mixed >>> 31;
            return (mixed >>> 11) * 1.1102230246251565404236316680908203125e-16d;
        }

        /**
         * Maps next() onto the symmetric range -1 to 1.
         */
        private double signed() {
            return next() * 2.0d - 1.0d;
        }
    }

    /**
     * Mutable per-cue state, created by computeIfAbsent and zeroed by reset when time runs
     * backward.
     */
    private static final class Playback {
        /**
         * Starts at -1, so a first call at time 0 is not seen as a backward step.
         */
        private long lastElapsedMillis = -1L;
        /**
         * Long.MIN_VALUE means no sound has played yet, which triggeredEmoteCues relies on.
         */
        private long soundCycle = Long.MIN_VALUE;
        private long particleCycle = Long.MIN_VALUE;
        private long lastParticleTick = Long.MIN_VALUE;
        /**
         * MIN_VALUE makes emitAttached measure its first gap from the cue start.
         */
        private long lastEmissionMillis = Long.MIN_VALUE;
        /**
         * Particles counted this cycle, or across all emissions for attached emitters; also the
         * next ordinal.
         */
        private int spawnedParticles;
        /**
         * Fraction of a particle earned by an attached emitter but not yet spawned.
         */
        private double emissionAccumulator;
        /**
         * Set by attachedCueActive once the start is reached.
         */
        private boolean attachedStarted;

        private void reset() {
            soundCycle = Long.MIN_VALUE;
            particleCycle = Long.MIN_VALUE;
            lastParticleTick = Long.MIN_VALUE;
            lastEmissionMillis = Long.MIN_VALUE;
            spawnedParticles = 0;
            emissionAccumulator = 0.0d;
            attachedStarted = false;
        }
    }
}
