/*
 * Holds a scene's cosmetic data (audio clips, particle emitters, locators and clip-timed cues) as
 * immutable, validated values. Each nested record checks its fields in its compact constructor and
 * throws IllegalArgumentException when a value falls outside fixed bounds, so any constructed
 * instance already satisfies those limits. The outer constructor copies the three maps and the cue
 * list, rejecting nulls, and builds a per-clip cue index once so that cuesFor is a map lookup.
 * Byte arrays are cloned both on entry and on every accessor call. All ids pass through requireId,
 * and all doubles pass through bounded, which rejects NaN and infinities.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// Canonical, renderer-independent scene audio/particle/cue authority.
public final class CosmeticEffects {

    public enum AudioKind {
        SOUND_EFFECT,
        MUSIC
    }

    public enum CueKind {
        SOUND,
        PARTICLE
    }

    public enum EmissionMode {
        STEADY,
        INSTANT
    }

    public enum EmitterLifetime {
        FINITE,
        ATTACHED
    }

    public enum EmitterShape {
        POINT,
        BOX,
        SPHERE,
        DISC
    }

    public enum DirectionMode {
        AUTHORED,
        INWARD,
        OUTWARD,
        RANDOM_XY_FORWARD,
        RANDOM_XY_BACKWARD,
        FIXED_BACKWARD
    }

    public enum ParticleMaterial {
        BLEND,
        ADDITIVE
    }

    public enum ParticleFacing {
        CAMERA,
        VELOCITY,
        EMITTER_PLANE
    }

    public enum ParticleColorInput {
        /// RGBA stops sample normalized particle age.
        AGE,
        /// RGBA stops sample stable particle-local randomness.
        PARTICLE_RANDOM_3
    }

    /**
     * A single shared instance with no entries, returned by empty(); its isEmpty() is true because
     * it has no cues.
     */
    private static final CosmeticEffects EMPTY =
            new CosmeticEffects(Map.of(), Map.of(), Map.of(), List.of());

    private final Map<String, Audio> audio;
    private final Map<String, Particle> particles;
    private final Map<String, Locator> locators;
    private final List<Cue> cues;
    /**
     * Maps each clip id to that clip's cues in their original list order; clips are keyed in order
     * of their first cue.
     */
    private final Map<Identifier, List<Cue>> cuesByClip;

    public CosmeticEffects(Map<String, Audio> audio, Map<String, Particle> particles,
            Map<String, Locator> locators, List<Cue> cues) {
        this.audio = immutableMap(audio, "audio");
        this.particles = immutableMap(particles, "particles");
        this.locators = immutableMap(locators, "locators");
        // List.copyOf already throws NullPointerException on a null element, so a null cue fails
        // here before the loop runs.
        this.cues = List.copyOf(Objects.requireNonNull(cues, "cues"));
        Map<Identifier, List<Cue>> indexed = new LinkedHashMap<>();
        for (Cue cue : this.cues) {
            Objects.requireNonNull(cue, "cue");
            // Groups cues by clip. Example: cues [a on X, b on Y, c on X] give {X: [a, c], Y:
            // [b]}.
            indexed.computeIfAbsent(cue.clipId(), ignored -> new ArrayList<>()).add(cue);
        }
        Map<Identifier, List<Cue>> immutableIndex = new LinkedHashMap<>();
        // Each bucket is re-copied into an unmodifiable list so neither the index nor its lists
        // can be changed through cuesFor.
        indexed.forEach((clip, entries) -> immutableIndex.put(clip, List.copyOf(entries)));
        this.cuesByClip = Collections.unmodifiableMap(immutableIndex);
    }

    public static CosmeticEffects empty() {
        return EMPTY;
    }

    public Map<String, Audio> audio() {
        return audio;
    }

    public Map<String, Particle> particles() {
        return particles;
    }

    public Map<String, Locator> locators() {
        return locators;
    }

    public List<Cue> cues() {
        return cues;
    }

    public List<Cue> cuesFor(Identifier clipId) {
        // A clip with no cues gets an empty immutable list rather than null; a null clipId throws.
        return cuesByClip.getOrDefault(Objects.requireNonNull(clipId, "clipId"), List.of());
    }

    /**
     * Only cues are counted, so an instance that has audio, particles or locators but no cues
     * still reports empty.
     */
    public boolean isEmpty() {
        return cues.isEmpty();
    }

    /**
     * Copies into a LinkedHashMap in the source's iteration order; a null key or value throws
     * NullPointerException labelled, for example, "audio id" or "audio value".
     */
    private static <T> Map<String, T> immutableMap(Map<String, T> source, String label) {
        Objects.requireNonNull(source, label);
        Map<String, T> copy = new LinkedHashMap<>();
        source.forEach((id, value) -> copy.put(Objects.requireNonNull(id, label + " id"),
                Objects.requireNonNull(value, label + " value")));
        return Collections.unmodifiableMap(copy);
    }

    public record Audio(String id, byte[] oggVorbis, AudioKind kind, int sampleRateHz, int channels, int durationMillis) {
        public Audio {
            id = requireId(id, "audio");
            // Cloning means later writes to the caller's array cannot change the stored audio.
            oggVorbis = Objects.requireNonNull(oggVorbis, "oggVorbis").clone();
            Objects.requireNonNull(kind, "kind");
            // Data must be 64 bytes to 16 MiB, 8–48 kHz, mono or stereo, and 1 ms to 2 minutes
            // long. For example, 44_100 Hz stereo at 3_000 ms with 2 KB of data passes, while
            // 96_000 Hz fails.
            if (oggVorbis.length < 64 || oggVorbis.length > 16 * 1024 * 1024
                    || sampleRateHz < 8_000 || sampleRateHz > 48_000 || (channels != 1 && channels != 2)
                    || durationMillis < 1 || durationMillis > 120_000) {
                throw new IllegalArgumentException("Canonical audio is outside its runtime bounds");
            }
        }

        @Override
        public byte[] oggVorbis() {
            // Returns a fresh copy on each call, so callers cannot alter the record, but each call
            // pays for a full array copy.
            return oggVorbis.clone();
        }
    }

    public record Particle(String id, String template, int maxParticles, int durationMillis,
            double ratePerSecond, double size, double red, double green, double blue, double alpha,
            Vector3 localVelocity, ParticlePhysics physics, ParticleAppearance appearance) {
        /**
         * The shorter constructors pass null for physics and appearance, and the compact
         * constructor does not reject null for either, so both are optional.
         */
        public Particle(String id, String template, int maxParticles, int durationMillis,
                double ratePerSecond, double size, double red, double green, double blue, double alpha,
                Vector3 localVelocity) {
            this(id, template, maxParticles, durationMillis, ratePerSecond, size, red, green, blue,
                    alpha, localVelocity, null, null);
        }

        public Particle(String id, String template, int maxParticles, int durationMillis,
                double ratePerSecond, double size, double red, double green, double blue, double alpha,
                Vector3 localVelocity, ParticlePhysics physics) {
            this(id, template, maxParticles, durationMillis, ratePerSecond, size, red, green, blue,
                    alpha, localVelocity, physics, null);
        }

        public Particle {
            id = requireId(id, "particle");
            template = requireId(template, "particle template");
            Objects.requireNonNull(localVelocity, "localVelocity");
            // Double.MIN_VALUE is the smallest positive double, so rate and size must be strictly
            // positive (rate at most 300, size at most 4). maxParticles must be 1–500, duration
            // 1–2000 ms, and each colour channel 0–1.
            if (maxParticles < 1 || maxParticles > 500 || durationMillis < 1 || durationMillis > 2000
                    || !bounded(ratePerSecond, Double.MIN_VALUE, 300.0)
                    || !bounded(size, Double.MIN_VALUE, 4.0)
                    || !bounded(red, 0.0, 1.0) || !bounded(green, 0.0, 1.0)
                    || !bounded(blue, 0.0, 1.0) || !bounded(alpha, 0.0, 1.0)) {
                throw new IllegalArgumentException("Canonical particle is outside its runtime bounds");
            }
        }
    }

    public record ParticleAppearance(
            String textureUuid, byte[] texturePng, int textureWidth, int textureHeight,
            List<UvRegion> uvRegions, ParticleMaterial material, ParticleFacing facing,
            ParticleColorInput rgbaInput, List<RgbaStop> rgbaCurve) {

        public ParticleAppearance(String textureUuid, byte[] texturePng, int textureWidth,
                int textureHeight, List<UvRegion> uvRegions, ParticleMaterial material,
                ParticleFacing facing, List<RgbaStop> rgbaCurve) {
            // When rgbaInput is left out, the colour curve samples particle age.
            this(textureUuid, texturePng, textureWidth, textureHeight, uvRegions, material, facing,
                    ParticleColorInput.AGE, rgbaCurve);
        }

        public ParticleAppearance {
            // The id is stripped before the length check, so a whitespace-only id fails as empty.
            textureUuid = Objects.requireNonNull(textureUuid, "textureUuid").strip();
            texturePng = Objects.requireNonNull(texturePng, "texturePng").clone();
            uvRegions = List.copyOf(Objects.requireNonNull(uvRegions, "uvRegions"));
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(facing, "facing");
            Objects.requireNonNull(rgbaInput, "rgbaInput");
            rgbaCurve = List.copyOf(Objects.requireNonNull(rgbaCurve, "rgbaCurve"));
            // The PNG must be 67 bytes to 16 MiB, and each texture side must be 1–4096 pixels.
            if (textureUuid.isEmpty() || textureUuid.length() > 128 || texturePng.length < 67
                    || texturePng.length > 16 * 1024 * 1024
                    || textureWidth < 1 || textureWidth > 4_096
                    || textureHeight < 1 || textureHeight > 4_096) {
                throw new IllegalArgumentException("Canonical particle appearance is outside its runtime bounds");
            }
            // At least one UV region (at most 16) and at least one colour stop (at most 32) are
            // required.
            if (uvRegions.isEmpty() || uvRegions.size() > 16 || rgbaCurve.isEmpty() || rgbaCurve.size() > 32) {
                throw new IllegalArgumentException("Canonical particle appearance is outside its runtime bounds");
            }
            for (UvRegion region : uvRegions) {
                Objects.requireNonNull(region, "uv region");
                // Each region must fit inside the declared texture size. On a 64-wide texture,
                // x=48 with width 16 reaches 64 and passes, while width 17 fails.
                if (region.x() + region.width() > textureWidth || region.y() + region.height() > textureHeight) {
                    throw new IllegalArgumentException("Canonical particle UV is outside its embedded texture");
                }
            }
            // Starting at -1 lets the first stop (always at least 0) pass. Equal positions are
            // allowed, so 0.0, 0.5, 0.5, 1.0 is accepted, but 0.5 followed by 0.2 is rejected.
            double previous = -1.0;
            for (RgbaStop stop : rgbaCurve) {
                Objects.requireNonNull(stop, "rgba stop");
                if (stop.at() < previous) {
                    throw new IllegalArgumentException("Canonical particle RGBA curve is not sorted");
                }
                previous = stop.at();
            }
        }

        @Override
        public byte[] texturePng() {
            return texturePng.clone();
        }
    }

    public record UvRegion(int x, int y, int width, int height) {
        public UvRegion {
            // Only the region's own origin and size are checked here; whether it fits the texture
            // is checked by ParticleAppearance.
            if (x < 0 || y < 0 || width < 1 || height < 1 || width > 4_096 || height > 4_096) {
                throw new IllegalArgumentException("Canonical particle UV region is outside its runtime bounds");
            }
        }
    }

    public record RgbaStop(double at, double red, double green, double blue, double alpha) {
        public RgbaStop {
            // The position and all four channels must be finite and within 0–1.
            if (!bounded(at, 0.0, 1.0) || !bounded(red, 0.0, 1.0) || !bounded(green, 0.0, 1.0)
                    || !bounded(blue, 0.0, 1.0) || !bounded(alpha, 0.0, 1.0)) {
                throw new IllegalArgumentException("Canonical particle RGBA stop is outside its runtime bounds");
            }
        }
    }

    public record ParticlePhysics(int startDelayMillis, EmissionMode emissionMode, int instantCount,
            EmitterShape emitterShape, Vector3 halfDimensions, double radius, boolean surfaceOnly,
            DirectionMode directionMode, double initialSpeedMin, double initialSpeedMax,
            Vector3 accelerationMin, Vector3 accelerationMax, double linearDragCoefficient,
            boolean collisionEnabled, double collisionDrag, double collisionRadius,
            double collisionRestitution, boolean expireOnContact, double lifetimeMinSeconds,
            double lifetimeMaxSeconds,
            List<Double> sizeCurve, EmitterLifetime emitterLifetime, Vector3 emitterOffset) {
        public ParticlePhysics(int startDelayMillis, EmissionMode emissionMode, int instantCount,
                EmitterShape emitterShape, Vector3 halfDimensions, double radius, boolean surfaceOnly,
                DirectionMode directionMode, double initialSpeedMin, double initialSpeedMax,
                Vector3 accelerationMin, Vector3 accelerationMax, double linearDragCoefficient,
                double lifetimeMinSeconds, double lifetimeMaxSeconds,
                List<Double> sizeCurve) {
            // Collision defaults to off, with drag 0, radius 0.1, restitution 0 and no expiry on
            // contact. This form also fixes the lifetime to FINITE and the offset to the origin.
            this(startDelayMillis, emissionMode, instantCount, emitterShape, halfDimensions, radius,
                    surfaceOnly, directionMode, initialSpeedMin, initialSpeedMax, accelerationMin,
                    accelerationMax, linearDragCoefficient, false, 0.0, 0.1, 0.0, false,
                    lifetimeMinSeconds, lifetimeMaxSeconds, sizeCurve, EmitterLifetime.FINITE,
                    new Vector3(0.0, 0.0, 0.0));
        }

        public ParticlePhysics(int startDelayMillis, EmissionMode emissionMode, int instantCount,
                EmitterShape emitterShape, Vector3 halfDimensions, double radius, boolean surfaceOnly,
                DirectionMode directionMode, double initialSpeedMin, double initialSpeedMax,
                Vector3 accelerationMin, Vector3 accelerationMax, double linearDragCoefficient,
                double lifetimeMinSeconds, double lifetimeMaxSeconds, List<Double> sizeCurve,
                EmitterLifetime emitterLifetime, Vector3 emitterOffset) {
            // Same collision defaults as the previous constructor, but the caller supplies the
            // emitter lifetime and offset.
            this(startDelayMillis, emissionMode, instantCount, emitterShape, halfDimensions, radius,
                    surfaceOnly, directionMode, initialSpeedMin, initialSpeedMax, accelerationMin,
                    accelerationMax, linearDragCoefficient, false, 0.0, 0.1, 0.0, false,
                    lifetimeMinSeconds, lifetimeMaxSeconds, sizeCurve, emitterLifetime, emitterOffset);
        }

        public ParticlePhysics {
            Objects.requireNonNull(emissionMode, "emissionMode");
            Objects.requireNonNull(emitterShape, "emitterShape");
            Objects.requireNonNull(halfDimensions, "halfDimensions");
            Objects.requireNonNull(directionMode, "directionMode");
            Objects.requireNonNull(accelerationMin, "accelerationMin");
            Objects.requireNonNull(accelerationMax, "accelerationMax");
            Objects.requireNonNull(emitterLifetime, "emitterLifetime");
            Objects.requireNonNull(emitterOffset, "emitterOffset");
            // List.copyOf throws on a null entry, so a null size value fails here before the range
            // check.
            sizeCurve = List.copyOf(Objects.requireNonNull(sizeCurve, "sizeCurve"));
            // instantCount must be 1–500 even in STEADY mode. Each max is bounded below by its
            // min, so speed min 2 with max 1 fails, and lifetime max must be at least lifetime
            // min, which is itself at least 0.05 s. Acceleration must satisfy min ≤ max on each
            // axis separately. Half-dimensions must be 0–4 on every axis, the offset −8 to 8, and
            // each size value 0–2.
            if (startDelayMillis < 0 || startDelayMillis > 1_000
                    || instantCount < 1 || instantCount > 500
                    || !vectorBounded(halfDimensions, 0.0, 4.0) || !bounded(radius, 0.0, 4.0)
                    || !bounded(initialSpeedMin, 0.0, 32.0)
                    || !bounded(initialSpeedMax, initialSpeedMin, 32.0)
                    || !vectorBounded(accelerationMin, -32.0, 32.0)
                    || !vectorBounded(accelerationMax, -32.0, 32.0)
                    || accelerationMin.x() > accelerationMax.x()
                    || accelerationMin.y() > accelerationMax.y()
                    || accelerationMin.z() > accelerationMax.z()
                    || !vectorBounded(emitterOffset, -8.0, 8.0)
                    || !bounded(linearDragCoefficient, 0.0, 20.0)
                    || !bounded(collisionDrag, 0.0, 20.0) || !bounded(collisionRadius, 0.0, 0.5)
                    || !bounded(collisionRestitution, 0.0, 1.0)
                    || !bounded(lifetimeMinSeconds, 0.05, 10.0)
                    || !bounded(lifetimeMaxSeconds, lifetimeMinSeconds, 10.0)
                    || sizeCurve.isEmpty() || sizeCurve.size() > 32
                    || sizeCurve.stream().anyMatch(value -> !bounded(value, 0.0, 2.0))) {
                throw new IllegalArgumentException("Canonical particle physics is outside its runtime bounds");
            }
        }
    }

    public record Locator(String id, Identifier targetNodeId, Transform transform) {
        public Locator {
            // The stripped, validated id is what gets stored.
            id = requireId(id, "locator");
            Objects.requireNonNull(targetNodeId, "targetNodeId");
            Objects.requireNonNull(transform, "transform");
        }
    }

    /**
     * endAtMillis is nullable, for a cue with no end. locatorId may also be null.
     */
    public record Cue(String id, Identifier clipId, long atMillis, Long endAtMillis, CueKind kind,
            String resourceId, String locatorId, double gain) {
        public Cue {
            id = requireId(id, "cue");
            Objects.requireNonNull(clipId, "clipId");
            Objects.requireNonNull(kind, "kind");
            resourceId = requireId(resourceId, "cue resource");
            // A null locator stays null; any other value must pass the id pattern.
            locatorId = locatorId == null ? null : requireId(locatorId, "cue locator");
            // && binds tighter than ||, so the end check applies only when endAtMillis is present,
            // and it must be strictly later. With atMillis 500, an end of 500 is rejected and 501
            // is accepted. Gain must be 0–4.
            if (atMillis < 0 || endAtMillis != null && endAtMillis <= atMillis
                    || !bounded(gain, 0.0, 4.0)) {
                throw new IllegalArgumentException("Canonical cue is outside its runtime bounds");
            }
        }
    }

    private static String requireId(String value, String label) {
        String checked = Objects.requireNonNull(value, label).strip();
        // After stripping, an id is a lowercase letter followed by up to 63 lowercase letters,
        // digits, dots, underscores or hyphens (1–64 characters in total). " spark " is stored as
        // "spark", while "Spark" is rejected.
        if (!checked.matches("[a-z][a-z0-9._-]{0,63}")) {
            throw new IllegalArgumentException("Invalid " + label + " id");
        }
        return checked;
    }

    private static boolean bounded(double value, double minimum, double maximum) {
        // The explicit finiteness test rejects NaN and both infinities regardless of the bounds
        // given.
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

    private static boolean vectorBounded(Vector3 value, double minimum, double maximum) {
        // Every axis must pass; evaluation stops at the first axis that fails.
        return bounded(value.x(), minimum, maximum)
                && bounded(value.y(), minimum, maximum)
                && bounded(value.z(), minimum, maximum);
    }
}
