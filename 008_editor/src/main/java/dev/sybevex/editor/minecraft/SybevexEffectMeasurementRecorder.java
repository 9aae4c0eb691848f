/*
 * Writes effect measurements as one JSON object per line to a file named by an environment
 * variable, and does nothing when that variable is unset or blank. A run starts when observeEmote
 * or observeAccessory sees a playback that matches the target. Starting a run clears the file and
 * writes the authored and runtime cue rows. Particle spawns are bracketed on the calling thread by
 * beginParticleSpawn, particleCreated and endParticleSpawn, and soundStarted adds tracked sounds.
 * onEndClientTick then writes one frame per tick until the configured duration passes. All run
 * state is static and shared, so it is read and written under LOCK; the pending particle is the
 * one exception, because it lives in a thread-local.
 */
package dev.sybevex.editor.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticAnimationOption;
import dev.sybevex.editor.core.CosmeticEffects;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.minecraft.compat.SoundBuffer;
import dev.sybevex.editor.minecraft.mixin.ParticleAccessor;
import dev.sybevex.editor.minecraft.mixin.SingleQuadParticleAccessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3940;
import net.minecraft.class_4184;
import net.minecraft.class_4235;
import net.minecraft.class_703;
import net.minecraft.class_742;

import org.joml.Vector3f;

/** Records SYBEVEX effect telemetry; active only when SYBEVEX_EFFECT_PARITY_DUMP is set. */
public final class SybevexEffectMeasurementRecorder {
    /**
     * Its value is the output path; every public entry point checks enabled() first, so leaving
     * this unset turns the recorder off.
     */
    private static final String OUTPUT_ENV = "SYBEVEX_EFFECT_PARITY_DUMP";
    /**
     * Matched case-insensitively against the asset id or display name; when unset or blank, any
     * emote or cosmetic can start a run.
     */
    private static final String TARGET_ENV = "SYBEVEX_EFFECT_PARITY_TARGET";
    private static final String DURATION_ENV = "SYBEVEX_EFFECT_PARITY_DURATION_MS";
    private static final long DEFAULT_DURATION_MILLIS = 15_000L;
    private static final Gson GSON = new Gson();
    private static final Object LOCK = new Object();
    /**
     * These three are read once at class load. A bad duration value throws here and makes class
     * initialization fail.
     */
    private static final Path OUTPUT = configuredOutput();
    private static final String TARGET = configuredTarget();
    private static final long DURATION_MILLIS = configuredDuration();
    /**
     * Holds the spawn in progress on the current thread between beginParticleSpawn and
     * endParticleSpawn, so that particleCreated can attribute the new particle to its cue.
     */
    private static final ThreadLocal<PendingParticle> PENDING_PARTICLE = new ThreadLocal<>();
    /**
     * Keyed by instance identity rather than equals, so two particles with equal state stay as
     * separate entries.
     */
    private static final Map<class_703, TrackedParticle> PARTICLES = new IdentityHashMap<>();
    private static final List<TrackedSound> SOUNDS = new ArrayList<>();
    /**
     * Cue ids that have already produced a particle_emitter_start row in the current run; only the
     * first created particle of each cue adds an id.
     */
    private static final Set<String> STARTED_EMITTERS = new LinkedHashSet<>();
    /**
     * Null until the first matching playback. It stays set after completion, so the checks on
     * complete decide whether a new run may start.
     */
    private static Run run;
    private static boolean configurationAnnounced;
    private static boolean announced;
    /**
     * Post-incremented per frame, so the first frame of a run is 0; begin resets it.
     */
    private static int frameIndex;

    private SybevexEffectMeasurementRecorder() {
    }

    public static boolean enabled() {
        return OUTPUT != null;
    }

    /**
     * Starts a run only if none is active, the emote matches the target, and the playback began at
     * most 100 ms ago. After that, only the playback whose id equals the run key updates the
     * timeline, so a second matching emote is ignored while a run is in progress.
     */
    public static void observeEmote(class_742 player, ImportedEmote emote, UUID playbackId,
            long timelineMillis, long playbackAgeMillis) {
        if (!enabled()) return;
        synchronized (LOCK) {
            if (run == null || run.complete) {
                // Only begin on a playback that started within the last 100 ms.
                if (!matchesTarget(emote) || playbackAgeMillis > 100L) return;
                begin(player, emote, playbackId);
            }
            // Also filters out updates from other playbacks, because a run may already exist for a
            // different key.
            if (!run.playbackKey.equals(playbackId.toString())) return;
            run.timelineMillis = timelineMillis;
            run.playbackAgeMillis = playbackAgeMillis;
        }
    }

    public static void observeAccessory(class_742 player, ImportedCosmetic cosmetic,
            CosmeticAnimationOption animation, long elapsedMillis) {
        if (!enabled()) return;
        // The key depends only on the cosmetic id, so every playback of the same cosmetic counts
        // as the same run.
        String playbackKey = "accessory:" + cosmetic.definition().id();
        synchronized (LOCK) {
            if (run == null || run.complete) {
                // The very first accessory run may begin at any elapsed time. Later runs only
                // begin when the previous run is complete and elapsed is at most 100 ms.
                if (!matchesTarget(cosmetic)
                        || !shouldBeginAccessoryMeasurement(run == null, run != null && run.complete,
                            elapsedMillis)) {
                    return;
                }
                begin(player, playbackKey, cosmetic.definition().id().toString(),
                        cosmetic.displayName(), cosmetic.source(), cosmetic.effects());
            }
            if (!run.playbackKey.equals(playbackKey)) return;
            // For looping animations past loopStart, time wraps inside the loop. For example, loop
            // 500–1500 with elapsed 2700 gives 500 + floorMod(2200, 1000) = 700. The loop span
            // must be nonzero, because floorMod throws ArithmeticException on a zero divisor.
            if (animation.playbackMode() == CosmeticAnimationOption.PlaybackMode.LOOP
                    && elapsedMillis >= animation.loopStartMillis()) {
                run.timelineMillis = animation.loopStartMillis() + Math.floorMod(elapsedMillis
                        - animation.loopStartMillis(),
                        animation.loopEndMillis() - animation.loopStartMillis());
            } else {
                // Non-looping time, and looping time before the loop starts, is clamped to the
                // duration: elapsed 3000 with duration 2000 records 2000.
                run.timelineMillis = Math.min(elapsedMillis, animation.durationMillis());
            }
            // The age is the raw elapsed value, unlike the wrapped or clamped timeline.
            run.playbackAgeMillis = elapsedMillis;
        }
    }

    static boolean shouldBeginAccessoryMeasurement(boolean missingRun, boolean completedRun,
            long elapsedMillis) {
        // && binds tighter than ||, so this is missingRun || (completedRun && elapsedMillis <=
        // 100).
        return missingRun || completedRun && elapsedMillis <= 100L;
    }

    /**
     * Must be paired with endParticleSpawn on the same thread. Nothing is stored unless a run is
     * active for this player, so endParticleSpawn and particleCreated do nothing for other
     * players.
     */
    public static void beginParticleSpawn(class_742 player, CosmeticEffects.Cue cue,
            CosmeticEffects.Particle particle, Vector3 origin, Vector3 localOrigin,
            Vector3 emitterForward, Vector3 velocity, int ordinal) {
        if (!activeFor(player)) return;
        PENDING_PARTICLE.set(new PendingParticle(player.method_5667(), cue.id(), cue.resourceId(),
                particle.template(), particle, origin, localOrigin, emitterForward, velocity,
                ordinal, false));
    }

    public static void endParticleSpawn() {
        PendingParticle pending = PENDING_PARTICLE.get();
        // Cleared before any check, so a later particle created without a new begin call is not
        // attributed to this spawn.
        PENDING_PARTICLE.remove();
        // A row is written only when the spawn was begun but no particle was reported through
        // particleCreated.
        if (pending == null || pending.created) return;
        synchronized (LOCK) {
            if (run == null || run.complete) return;
            // Map.of rejects null values, so every one of these fields must be non-null here.
            append(event("particle_spawn_rejected", elapsedMillis(), Map.of(
                    "cueId", pending.cueId,
                    "resourceId", pending.resourceId,
                    "template", pending.template,
                    "ordinal", pending.ordinal)));
        }
    }

    public static void particleCreated(class_703 particle) {
        PendingParticle pending = PENDING_PARTICLE.get();
        if (pending == null || particle == null) return;
        // Set before the run checks, so a spawn is never reported as rejected once a particle
        // exists, even if the run has ended or belongs to another player.
        pending.created = true;
        synchronized (LOCK) {
            if (run == null || run.complete || !run.playerId.equals(pending.playerId)) return;
            TrackedParticle tracked = new TrackedParticle(particle, pending.cueId, pending.resourceId,
                    pending.template, pending.ordinal, pending.definition);
            PARTICLES.put(particle, tracked);
            // add returns true only the first time a cue id is seen in this run, which produces a
            // single emitter start row per cue.
            if (STARTED_EMITTERS.add(pending.cueId)) {
                append(event("particle_emitter_start", elapsedMillis(), Map.of(
                        "cueId", pending.cueId,
                        "resourceId", pending.resourceId,
                        "template", pending.template,
                        "position", vector(pending.origin),
                        "positionPlayerLocal", vector(pending.localOrigin))));
            }
            // particle() returns a new mutable map, so the emitter fields can be added without
            // touching shared state.
            Map<String, Object> detail = particle(tracked, run.player);
            detail.put("authoredVelocity", vector(pending.velocity));
            detail.put("emitterPosition", vector(pending.origin));
            detail.put("emitterPositionPlayerLocal", vector(pending.localOrigin));
            detail.put("emitterForward", vector(pending.emitterForward));
            append(event("particle_spawn", elapsedMillis(), detail));
        }
    }

    /**
     * Pitch, looping, relative, attenuation and minimum distance are written as fixed values
     * rather than read from the handle. The tracked copy of detail is what later frames and the
     * sound_stop row repeat.
     */
    public static void soundStarted(class_742 player, CosmeticEffects.Cue cue,
            CosmeticEffects.Audio audio, SoundBuffer buffer, class_4235.class_4236 handle,
            class_3419 source, float volume, Vector3 channelPosition, Vector3 sourceWorldPosition,
            Vector3 sourcePlayerLocal, float maximumDistanceBlocks) {
        if (!activeFor(player)) return;
        synchronized (LOCK) {
            if (run == null || run.complete) return;
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("cueId", cue.id());
            detail.put("resourceId", cue.resourceId());
            detail.put("effectId", audio.id());
            detail.put("mediaSha256", sha256(audio.oggVorbis()));
            detail.put("encodedByteCount", audio.oggVorbis().length);
            detail.put("decodedByteCount", buffer.size());
            // Derived from the decoded PCM size and format rather than from the declared duration
            // of the audio.
            detail.put("decodedDurationMillis", decodedDurationMillis(buffer));
            detail.put("sampleRateHz", buffer.format().getSampleRate());
            detail.put("channels", buffer.format().getChannels());
            detail.put("source", source.method_14840());
            detail.put("volume", volume);
            detail.put("pitch", 1.0f);
            detail.put("looping", false);
            detail.put("relative", true);
            detail.put("attenuation", "LINEAR");
            detail.put("minimumDistanceBlocks", 0.0);
            detail.put("maximumDistanceBlocks", maximumDistanceBlocks);
            detail.put("position", vector(channelPosition));
            detail.put("positionPlayerLocal", vector(channelPosition));
            detail.put("sourceWorldPosition", vector(sourceWorldPosition));
            detail.put("sourcePlayerLocal", vector(sourcePlayerLocal));
            // The listener pose is taken from the camera at start time only. Later frames repeat
            // these start-time values because they copy the stored detail.
            class_4184 camera = class_310.method_1551().field_1773.method_19418();
            class_243 listenerPosition = camera.method_19326();
            Vector3f listenerLeft = camera.method_35689();
            Vector3f listenerUp = camera.method_19336();
            Vector3f listenerForward = camera.method_19335();
            detail.put("listenerWorldPosition", vector(listenerPosition.method_10216(),
                    listenerPosition.method_10214(), listenerPosition.method_10215()));
            detail.put("listenerLeft", vector(listenerLeft.x(), listenerLeft.y(), listenerLeft.z()));
            detail.put("listenerUp", vector(listenerUp.x(), listenerUp.y(), listenerUp.z()));
            detail.put("listenerForward", vector(listenerForward.x(), listenerForward.y(),
                    listenerForward.z()));
            detail.put("active", true);
            TrackedSound tracked = new TrackedSound(handle, detail);
            SOUNDS.add(tracked);
            append(event("sound_start", elapsedMillis(), detail));
        }
    }

    /**
     * Prints the configuration once, on the first tick, even when no run exists. Each tick of an
     * active run prunes particles, polls sounds, writes one frame, and completes the run once the
     * duration has passed.
     */
    public static void onEndClientTick(class_310 minecraft) {
        if (!enabled()) return;
        if (!configurationAnnounced) {
            configurationAnnounced = true;
            System.out.println("SYBEVEX_EFFECT_PARITY configured path=" + OUTPUT
                    + " target=" + (TARGET == null ? "<any>" : TARGET)
                    + " durationMillis=" + DURATION_MILLIS);
        }
        synchronized (LOCK) {
            if (run == null || run.complete || minecraft.field_1724 == null) return;
            long elapsedMillis = elapsedMillis();
            List<Map<String, Object>> particles = new ArrayList<>();
            for (var iterator = PARTICLES.entrySet().iterator(); iterator.hasNext();) {
                TrackedParticle tracked = iterator.next().getValue();
                // Particles for which method_3086 returns false are removed from tracking, so they
                // are left out of this frame and every later one.
                if (!tracked.particle.method_3086()) {
                    iterator.remove();
                    continue;
                }
                particles.add(particle(tracked, run.player));
            }
            List<Map<String, Object>> sounds = new ArrayList<>();
            for (TrackedSound sound : SOUNDS) {
                // Once a stop has been recorded, a sound is no longer polled, and its stored flags
                // keep it out of the frames.
                if (!sound.stopRecorded) {
                    // When method_19732 is true the sound counts as stopped. Otherwise, the
                    // method_19735 callback sets the playing and stopped flags from the channel.
                    if (sound.handle.method_19732()) {
                        sound.stopped = true;
                        sound.playing = false;
                    } else {
                        sound.handle.method_19735(channel -> {
                            sound.playing = channel.method_35598();
                            sound.stopped = channel.method_19656();
                        });
                    }
                    if (sound.stopped) {
                        // The stopRecorded flag ensures each sound produces at most one sound_stop
                        // row.
                        sound.stopRecorded = true;
                        // The stored detail is an immutable copy, so the row is built from a fresh
                        // mutable map with active set to false.
                        Map<String, Object> detail = new LinkedHashMap<>(sound.detail);
                        detail.put("active", false);
                        append(event("sound_stop", elapsedMillis, detail));
                    }
                }
                if (sound.playing && !sound.stopped) {
                    sounds.add(new LinkedHashMap<>(sound.detail));
                }
            }
            Map<String, Object> frame = base("frame", elapsedMillis);
            frame.put("frameIndex", frameIndex++);
            frame.put("capturedAt", Instant.now().toString());
            frame.put("capturedNanoTime", System.nanoTime());
            frame.put("measurementPath", "ParticleEngine.createParticle return + tracked Particle state + managed audio channel");
            frame.put("timelineMillis", run.timelineMillis);
            frame.put("playbackAgeMillis", run.playbackAgeMillis);
            frame.put("playerPosition", vector(run.player.method_23317(),
                    run.player.method_23318(), run.player.method_23321()));
            frame.put("playerYawDegrees", run.player.method_43078());
            frame.put("particles", particles);
            frame.put("sounds", sounds);
            append(frame);
            // The frame that reaches the duration is still written. frameCount then equals the
            // frames written, because frameIndex was already incremented; frames 0 through 299
            // give frameCount 300.
            if (elapsedMillis >= DURATION_MILLIS) {
                run.complete = true;
                append(event("measurement_stop", elapsedMillis, Map.of("frameCount", frameIndex)));
            }
        }
    }

    private static void begin(class_742 player, ImportedEmote emote, UUID playbackId) {
        // For emotes the run key is the playback UUID string, which observeEmote compares against.
        begin(player, playbackId.toString(), emote.projectId(), emote.displayName(),
                emote.source(), emote.effects());
    }

    private static void begin(class_742 player, String playbackKey, String assetId, String assetName,
            Path source, CosmeticEffects effects) {
        // Deleting the output first means each run overwrites the previous run's file instead of
        // appending to it.
        resetOutput();
        PARTICLES.clear();
        SOUNDS.clear();
        STARTED_EMITTERS.clear();
        // Only the calling thread's pending spawn is cleared; other threads keep theirs.
        PENDING_PARTICLE.remove();
        frameIndex = 0;
        // Reset so the measurement-active message prints again for the new run.
        announced = false;
        // The start time is taken after the reset, and every elapsedMillis value is measured from
        // this point.
        run = new Run(player.method_5667(), player, playbackKey, assetId, assetName, System.nanoTime());
        // The cue rows are appended before measurement_start, so they come first in the file.
        recordSourceCues(source);
        recordRuntimeCues(effects);
        append(event("measurement_start", 0L, Map.of(
                "durationMillis", DURATION_MILLIS,
                "source", source.toString(),
                "playerPosition", vector(player.method_23317(), player.method_23318(), player.method_23321()),
                "playerYawDegrees", player.method_43078())));
    }

    /**
     * Reads the authored cues from the source JSON under sybevex.timelineCues. A missing object or
     * array yields no rows, and only particle and sound cues are written, each stamped with its
     * atMs (0 when absent).
     */
    private static void recordSourceCues(Path source) {
        try (BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            JsonObject sybevex = object(root, "sybevex");
            JsonArray cues = array(sybevex, "timelineCues");
            for (JsonElement element : cues) {
                if (!element.isJsonObject()) continue;
                JsonObject cue = element.getAsJsonObject();
                String type = string(cue, "type");
                if (!"particle".equals(type) && !"sound".equals(type)) continue;
                long atMillis = longValue(cue, "atMs");
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("cueId", string(cue, "id"));
                detail.put("resourceId", string(cue, "resourceId"));
                detail.put("locatorId", string(cue, "locatorUuid"));
                detail.put("runtimeExport", booleanValue(cue, "runtimeExport"));
                detail.put("sourceOnly", booleanValue(cue, "sourceOnly"));
                // A non-numeric endAtMs throws and ends the loop through the catch below; rows
                // already appended for earlier cues stay in the file.
                detail.put("endAtMillis", cue.has("endAtMs") && !cue.get("endAtMs").isJsonNull()
                        ? cue.get("endAtMs").getAsLong() : null);
                append(event(type + "_cue_authored", atMillis, detail));
            }
        } catch (IOException | RuntimeException failure) {
            append(event("source_cue_read_failure", 0L, Map.of("message", failure.toString())));
        }
    }

    private static void recordRuntimeCues(CosmeticEffects effects) {
        // Any cue kind other than PARTICLE is treated as audio. A cue whose resource is missing
        // still gets a row, just without the resource fields.
        for (CosmeticEffects.Cue cue : effects.cues()) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("cueId", cue.id());
            detail.put("resourceId", cue.resourceId());
            detail.put("locatorId", cue.locatorId());
            detail.put("endAtMillis", cue.endAtMillis());
            if (cue.kind() == CosmeticEffects.CueKind.PARTICLE) {
                CosmeticEffects.Particle particle = effects.particles().get(cue.resourceId());
                if (particle != null) {
                    detail.put("template", particle.template());
                    detail.put("maximumParticles", particle.maxParticles());
                    detail.put("durationMillis", particle.durationMillis());
                    detail.put("ratePerSecond", particle.ratePerSecond());
                    detail.put("size", particle.size());
                    detail.put("localVelocity", vector(particle.localVelocity()));
                    if (particle.physics() != null) {
                        detail.put("emitterLifetime", particle.physics().emitterLifetime().name());
                    }
                    if (particle.appearance() != null) {
                        CosmeticEffects.ParticleAppearance appearance = particle.appearance();
                        detail.put("mediaSha256", sha256(appearance.texturePng()));
                        detail.put("encodedByteCount", appearance.texturePng().length);
                        detail.put("textureUuid", appearance.textureUuid());
                        detail.put("textureSize", List.of(appearance.textureWidth(), appearance.textureHeight()));
                        // Each UV region is written as [x, y, width, height], in list order.
                        detail.put("uvRegions", appearance.uvRegions().stream()
                                .map(region -> List.of(region.x(), region.y(), region.width(), region.height()))
                                .toList());
                        detail.put("material", appearance.material().name());
                        detail.put("facing", appearance.facing().name());
                    }
                }
                append(event("particle_cue_scheduled", cue.atMillis(), detail));
            } else {
                CosmeticEffects.Audio audio = effects.audio().get(cue.resourceId());
                if (audio != null) {
                    detail.put("mediaSha256", sha256(audio.oggVorbis()));
                    detail.put("encodedByteCount", audio.oggVorbis().length);
                    detail.put("declaredDurationMillis", audio.durationMillis());
                    detail.put("sampleRateHz", audio.sampleRateHz());
                    detail.put("channels", audio.channels());
                }
                append(event("sound_cue_scheduled", cue.atMillis(), detail));
            }
        }
    }

    /**
     * Snapshot of one live particle, read through the accessor interfaces. Each velocity component
     * is multiplied by 20.0, so 0.05 is written as 1.0.
     */
    private static Map<String, Object> particle(TrackedParticle tracked, class_742 player) {
        ParticleAccessor state = (ParticleAccessor) tracked.particle;
        List<Double> position = vector(state.sybevex$x(), state.sybevex$y(), state.sybevex$z());
        List<Double> velocity = vector(state.sybevex$velocityX() * 20.0, state.sybevex$velocityY() * 20.0,
                state.sybevex$velocityZ() * 20.0);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("cueId", tracked.cueId);
        value.put("resourceId", tracked.resourceId);
        value.put("effectId", tracked.template);
        value.put("template", tracked.template);
        value.put("ordinal", tracked.ordinal);
        value.put("position", position);
        // Converted into player space by subtracting the player position and then undoing the
        // player's yaw.
        value.put("positionPlayerLocal", playerLocal(position, player));
        value.put("velocity", velocity);
        value.put("velocityPlayerLocal", inverseYaw(velocity, player.method_43078()));
        // For class_3940 instances the size is twice sybevex$quadSize and is square. Other
        // particles report their own width and height.
        double width = tracked.particle instanceof class_3940
                ? ((SingleQuadParticleAccessor) tracked.particle).sybevex$quadSize() * 2.0
                : state.sybevex$width();
        double height = tracked.particle instanceof class_3940 ? width : state.sybevex$height();
        value.put("size", List.of(width, height));
        value.put("ageSeconds", SybevexParticlePhysicsRuntime.ageSeconds(tracked.particle));
        value.put("lifetimeSeconds", SybevexParticlePhysicsRuntime.lifetimeSeconds(tracked.particle));
        CosmeticEffects.ParticleAppearance appearance = tracked.definition.appearance();
        if (appearance != null) {
            // The UV region is chosen by the particle's ordinal, wrapping around the region list.
            CosmeticEffects.UvRegion uv = appearance.uvRegions().get(Math.floorMod(
                    tracked.ordinal, appearance.uvRegions().size()));
            double[] rgba = SybevexParticlePhysicsRuntime.rgba(tracked.particle);
            int[] renderRgba8 = SybevexParticlePhysicsRuntime.renderRgba8(tracked.particle);
            value.put("mediaSha256", sha256(appearance.texturePng()));
            value.put("encodedByteCount", appearance.texturePng().length);
            value.put("textureUuid", appearance.textureUuid());
            value.put("textureSize", List.of(appearance.textureWidth(), appearance.textureHeight()));
            value.put("uv", List.of(uv.x(), uv.y(), uv.width(), uv.height()));
            value.put("material", appearance.material().name());
            value.put("facing", appearance.facing().name());
            value.put("rgba", List.of(rgba[0], rgba[1], rgba[2], rgba[3]));
            value.put("renderRgba8", List.of(renderRgba8[0], renderRgba8[1], renderRgba8[2],
                    renderRgba8[3]));
        }
        return value;
    }

    private static boolean activeFor(class_742 player) {
        if (!enabled()) return false;
        synchronized (LOCK) {
            // Reads run under the lock because the tick and observe methods replace and complete
            // it.
            return run != null && !run.complete && run.playerId.equals(player.method_5667());
        }
    }

    private static boolean matchesTarget(ImportedEmote emote) {
        return TARGET == null || TARGET.equalsIgnoreCase(emote.projectId())
                || TARGET.equalsIgnoreCase(emote.displayName());
    }

    private static boolean matchesTarget(ImportedCosmetic cosmetic) {
        return TARGET == null || TARGET.equalsIgnoreCase(cosmetic.definition().id().toString())
                || TARGET.equalsIgnoreCase(cosmetic.displayName());
    }

    private static long elapsedMillis() {
        // Clamped to zero, and the nanosecond difference is truncated by integer division:
        // 1,999,999 ns gives 1 ms.
        return run == null ? 0L
                : Math.max(0L, (System.nanoTime() - run.startNanoTime) / 1_000_000L);
    }

    private static long decodedDurationMillis(SoundBuffer buffer) {
        AudioFormat format = buffer.format();
        int frameSize = format.getFrameSize();
        float frameRate = format.getFrameRate();
        // Formats that report a non-positive frame size, or a frame rate that is non-finite or
        // non-positive, give 0 instead of dividing by zero.
        if (frameSize <= 0 || !Float.isFinite(frameRate) || frameRate <= 0.0f) return 0L;
        double frames = (double) buffer.size() / (double) frameSize;
        // Example: 176,400 bytes with 4-byte frames at 44,100 frames per second is 44,100 frames,
        // or 1000 ms.
        return Math.round(frames * 1_000.0 / frameRate);
    }

    private static Map<String, Object> event(String eventType, long elapsedMillis, Map<String, ?> detail) {
        Map<String, Object> event = base("event", elapsedMillis);
        event.put("eventType", eventType);
        // Detail entries are put after the header, so a detail key that matches a header key
        // replaces the header value.
        event.putAll(detail);
        return event;
    }

    private static Map<String, Object> base(String kind, long elapsedMillis) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("schemaVersion", "sybevex.effect-measurement.v1");
        value.put("engine", "sybevex");
        value.put("kind", kind);
        // Both asset fields are null when no run exists.
        value.put("assetId", run == null ? null : run.assetId);
        value.put("assetName", run == null ? null : run.assetName);
        value.put("elapsedMillis", elapsedMillis);
        return value;
    }

    /**
     * Opens, appends and closes the file for every row, creating parent directories as needed. An
     * IOException becomes an unchecked exception that reaches the caller.
     */
    private static void append(Map<String, Object> row) {
        try {
            Files.createDirectories(OUTPUT.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(OUTPUT,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                writer.write(GSON.toJson(row));
                writer.newLine();
            }
            // The active message prints once per run, because begin resets announced.
            if (!announced) {
                announced = true;
                System.out.println("SYBEVEX_EFFECT_PARITY measurement-active path=" + OUTPUT);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not append SYBEVEX effect telemetry to " + OUTPUT, failure);
        }
    }

    private static void resetOutput() {
        try {
            Files.createDirectories(OUTPUT.getParent());
            Files.deleteIfExists(OUTPUT);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not reset SYBEVEX effect telemetry " + OUTPUT, failure);
        }
    }

    private static List<Double> playerLocal(List<Double> world, class_742 player) {
        return inverseYaw(List.of(world.get(0) - player.method_23317(), world.get(1) - player.method_23318(),
                world.get(2) - player.method_23321()), player.method_43078());
    }

    /**
     * Rotates about the vertical axis by the yaw and leaves y unchanged. At yaw 90°, cosine is 0
     * and sine is 1, so (1, 0, 0) becomes (0, 0, 1).
     */
    private static List<Double> inverseYaw(List<Double> value, float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return List.of(value.get(0) * cosine - value.get(2) * sine, value.get(1),
                value.get(0) * sine + value.get(2) * cosine);
    }

    private static List<Double> vector(Vector3 value) {
        return vector(value.x(), value.y(), value.z());
    }

    private static List<Double> vector(double x, double y, double z) {
        return List.of(x, y, z);
    }

    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder value = new StringBuilder(digest.length * 2);
            // %02x writes a negative byte as its unsigned value, so the result is always 64
            // lowercase hex digits.
            for (byte item : digest) value.append(String.format("%02x", item));
            return value.toString();
        } catch (Exception failure) {
            throw new IllegalStateException("SHA-256 is unavailable", failure);
        }
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        // The helpers below return defaults for missing or JSON-null members: an empty object or
        // array, null, 0 or false. string() and longValue() still throw on values of the wrong
        // type.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long longValue(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value == null || value.isJsonNull() ? 0L : value.getAsLong();
    }

    private static boolean booleanValue(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static Path configuredOutput() {
        String value = System.getenv(OUTPUT_ENV);
        // Normalized to an absolute path, so getParent in append and resetOutput has a directory
        // to create.
        return value == null || value.isBlank()
                ? null : Path.of(value).toAbsolutePath().normalize();
    }

    private static String configuredTarget() {
        String value = System.getenv(TARGET_ENV);
        return value == null || value.isBlank() ? null : value.strip();
    }

    private static long configuredDuration() {
        String value = System.getenv(DURATION_ENV);
        if (value == null || value.isBlank()) return DEFAULT_DURATION_MILLIS;
        // A non-numeric value throws NumberFormatException. Accepted values run from 1000 through
        // 120000 inclusive.
        long parsed = Long.parseLong(value);
        if (parsed < 1_000L || parsed > 120_000L) {
            throw new IllegalArgumentException(DURATION_ENV + " must be from 1000 through 120000");
        }
        return parsed;
    }

    /**
     * State of one measurement; the timeline, age and complete fields change under LOCK only.
     */
    private static final class Run {
        private final UUID playerId;
        private final class_742 player;
        private final String playbackKey;
        private final String assetId;
        private final String assetName;
        private final long startNanoTime;
        private long timelineMillis;
        private long playbackAgeMillis;
        private boolean complete;

        private Run(UUID playerId, class_742 player, String playbackKey, String assetId,
                String assetName, long startNanoTime) {
            this.playerId = playerId;
            this.player = player;
            this.playbackKey = playbackKey;
            this.assetId = assetId;
            this.assetName = assetName;
            this.startNanoTime = startNanoTime;
        }
    }

    private static final class PendingParticle {
        private final UUID playerId;
        private final String cueId;
        private final String resourceId;
        private final String template;
        private final CosmeticEffects.Particle definition;
        private final Vector3 origin;
        private final Vector3 localOrigin;
        private final Vector3 emitterForward;
        private final Vector3 velocity;
        private final int ordinal;
        /**
         * The only mutable field; particleCreated sets it so endParticleSpawn can tell a rejected
         * spawn from a created one.
         */
        private boolean created;

        private PendingParticle(UUID playerId, String cueId, String resourceId,
                String template, CosmeticEffects.Particle definition, Vector3 origin,
                Vector3 localOrigin, Vector3 emitterForward, Vector3 velocity, int ordinal,
                boolean created) {
            this.playerId = playerId;
            this.cueId = cueId;
            this.resourceId = resourceId;
            this.template = template;
            this.definition = definition;
            this.origin = origin;
            this.localOrigin = localOrigin;
            this.emitterForward = emitterForward;
            this.velocity = velocity;
            this.ordinal = ordinal;
            this.created = created;
        }
    }

    private record TrackedParticle(class_703 particle, String cueId, String resourceId,
            String template, int ordinal, CosmeticEffects.Particle definition) {
    }

    /**
     * Polled each tick. playing starts true, so a new sound appears in frames until polling
     * reports otherwise.
     */
    private static final class TrackedSound {
        private final class_4235.class_4236 handle;
        private final Map<String, Object> detail;
        private volatile boolean playing = true;
        private volatile boolean stopped;
        private boolean stopRecorded;

        private TrackedSound(class_4235.class_4236 handle, Map<String, Object> detail) {
            this.handle = Objects.requireNonNull(handle, "handle");
            // Map.copyOf keeps an immutable copy, so later changes to the caller's map do not
            // reach frames or the stop row.
            this.detail = Map.copyOf(detail);
        }
    }
}
