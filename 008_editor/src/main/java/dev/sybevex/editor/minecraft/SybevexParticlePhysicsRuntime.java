/*
 * Keeps a weak, synchronized registry of particles spawned for Sybevex cosmetic effects, each
 * tagged with an owner key and a particle id. For particles spawned with managed physics, it
 * drives their motion, age, size and color itself. Spawning goes two ways: spawnTextured builds,
 * tracks and adds a textured particle directly, while begin or beginVanilla store a thread-local
 * Pending that particleCreated reads when a particle is constructed, so end must follow on the
 * same thread. Each frame, beforeRenderExtraction measures elapsed seconds from the player's tick
 * counter and calls advance on every managed particle, which integrates drag, acceleration and
 * collisions and then reapplies appearance. tick enforces a 200-tick ceiling, and the query and
 * removal helpers prune entries whose method_3086 returns false.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Vector3;
import dev.sybevex.editor.core.CosmeticEffects;
import dev.sybevex.editor.minecraft.mixin.ParticleAccessor;
import dev.sybevex.editor.minecraft.mixin.SingleQuadParticleAccessor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.class_310;
import net.minecraft.class_3940;
import net.minecraft.class_703;
import net.minecraft.class_746;

/**
 * Runtime state that lets Sybevex drive particle forces, lifetime and appearance.
 */
public final class SybevexParticlePhysicsRuntime {
    /**
     * Fixed step of one twentieth of a second, used by the integrateMotion overload that takes no
     * delta; the same factor of 20 converts blocks per second to the per-tick velocity written
     * into particles.
     */
    private static final double COMPATIBILITY_STEP_SECONDS = 1.0 / 20.0;
    /**
     * Absolute tick ceiling counted by tick; 200 ticks at 20 per second equals the 10 seconds that
     * HARD_LIFETIME_SECONDS caps State lifetimes to.
     */
    private static final int HARD_LIFETIME_TICKS = 200;
    private static final double HARD_LIFETIME_SECONDS = 10.0;
    /**
     * Spawn parameters set by begin or beginVanilla and read by particleCreated on the same
     * thread; end removes them so later, unrelated particle creations are not tagged.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    /**
     * Registry of tracked particles; weak keys let an entry disappear once its particle is
     * otherwise unreachable, and every iteration below holds the map's own lock because the
     * synchronized wrapper does not guard iterators by itself.
     */
    private static final Map<class_703, TrackedParticle> PARTICLES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Player-clock time of the previous beforeRenderExtraction pass; NaN means unset, and clear
     * resets it to that.
     */
    private static double lastUpdateSeconds = Double.NaN;

    private SybevexParticlePhysicsRuntime() {
    }

    /**
     * Arms managed-physics spawning: the next particle created on this thread in particleCreated
     * is positioned, given this velocity and acceleration, and pre-aged by lateSeconds.
     */
    static void begin(
        String ownerKey,
        CosmeticEffects.Particle particle,
        Vector3 position,
        Vector3 velocityBlocksPerSecond,
        Vector3 accelerationBlocksPerSecondSquared,
        double lifetimeSeconds,
        double lateSeconds
    ) {
        PENDING.set(new Pending(
            ownerKey,
            particle,
            position,
            velocityBlocksPerSecond,
            accelerationBlocksPerSecondSquared,
            lifetimeSeconds,
            lateSeconds,
            true
        ));
    }

    /**
     * Arms tracking only: the next particle created on this thread is registered with a null
     * State, so it counts for liveCount, prefix removal and forEachTrackedParticle, while tick,
     * beforeRenderExtraction and rgba leave its behavior to Minecraft.
     */
    static void beginVanilla(String ownerKey, CosmeticEffects.Particle particle) {
        PENDING.set(new Pending(ownerKey, particle, null, null, null, 0.0, 0.0, false));
    }

    /**
     * Must follow begin or beginVanilla once the particle has been created, or every later
     * particle creation on this thread is claimed by the stale Pending.
     */
    static void end() {
        PENDING.remove();
    }

    /**
     * Builds a textured particle from the definition's appearance, registers it with a State
     * seeded by particleRandom3, and adds it to the client through field_1713; a definition
     * without appearance throws before anything is created.
     */
    static void spawnTextured(
        String ownerKey,
        CosmeticEffects.Particle definition,
        Vector3 position,
        Vector3 velocityBlocksPerSecond,
        Vector3 accelerationBlocksPerSecondSquared,
        Vector3 emitterForward,
        Vector3 emitterUp,
        double lifetimeSeconds,
        int ordinal,
        double particleRandom3,
        double lateSeconds
    ) {
        CosmeticEffects.ParticleAppearance appearance = definition.appearance();
        if (appearance == null) {
            throw new IllegalArgumentException("Textured particle appearance is missing");
        }
        SybevexParticleTextureRuntime.SpriteBinding binding = SybevexParticleTextureRuntime.binding(appearance, ordinal);
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        SybevexTexturedParticle particle = new SybevexTexturedParticle(
            client.field_1687,
            position,
            velocityBlocksPerSecond,
            emitterForward,
            emitterUp,
            appearance.facing(),
            binding
        );
        State state = new State(
            definition,
            velocityBlocksPerSecond,
            accelerationBlocksPerSecondSquared,
            lifetimeSeconds,
            particleRandom3
        );
        track(particle, ownerKey, definition.id(), state);
        // Expiry of a managed particle is decided by advance against State.lifetimeSeconds and by
        // tick's ceiling; here method_3077 receives the largest int and the age accessor is reset
        // to zero.
        particle.method_3077(Integer.MAX_VALUE);
        ((ParticleAccessor) (Object) particle).sybevex$setAge(0);
        applyAppearance(particle, state);
        // Pre-ages the particle by how late the spawn is; negative lateness is clamped to zero,
        // and advance ignores a zero delta. Example: lateSeconds 0.1 applies two ticks' worth of
        // motion before the first frame.
        advance(particle, state, Math.max(0.0, lateSeconds));
        // The next beforeRenderExtraction pass skips this particle, because that pass's delta is
        // measured from the previous frame and covers time before the particle existed, which
        // lateSeconds already accounts for.
        state.skipNextRenderUpdate = true;
        client.field_1713.method_3058(particle);
        SybevexEffectMeasurementRecorder.particleCreated(particle);
    }

    /**
     * Applies the pending spawn state to a freshly created particle.
     */
    public static void particleCreated(class_703 particle) {
        // No Pending means the particle was not created inside a begin/end pair, so it stays
        // untracked.
        Pending pending = PENDING.get();
        if (pending == null || particle == null) {
            return;
        }
        if (!pending.managedPhysics) {
            track(particle, pending.ownerKey, pending.definition.id(), null);
            return;
        }
        // Particles created this way get particleRandom3 of 0, unlike spawnTextured, so a
        // PARTICLE_RANDOM_3 color schedule is always evaluated at 0 for them.
        State state = new State(
            pending.definition,
            pending.velocityBlocksPerSecond,
            pending.accelerationBlocksPerSecondSquared,
            pending.lifetimeSeconds,
            0.0
        );
        track(particle, pending.ownerKey, pending.definition.id(), state);
        ParticleAccessor base = (ParticleAccessor) particle;
        particle.method_3063(pending.position.x(), pending.position.y(), pending.position.z());
        // Velocity is stored in blocks per second but written per tick, divided by 20; 10 blocks
        // per second becomes 0.5.
        particle.method_34753(
            pending.velocityBlocksPerSecond.x() / 20.0,
            pending.velocityBlocksPerSecond.y() / 20.0,
            pending.velocityBlocksPerSecond.z() / 20.0
        );
        particle.method_3077(Integer.MAX_VALUE);
        base.sybevex$setAge(0);
        applyAppearance(particle, state);
        advance(particle, state, Math.max(0.0, pending.lateSeconds));
        state.skipNextRenderUpdate = true;
    }

    /**
     * Counts ticks of a managed particle and removes it at the hard lifetime; returns whether it is managed.
     */
    public static boolean tick(class_703 particle) {
        // Particles with a null State, including those from beginVanilla, return false here.
        State state = state(particle);
        if (state == null) return false;
        // ageTicks counts calls independently of ageSeconds, so the ceiling holds even when
        // frame-driven aging stalls.
        state.ageTicks++;
        if (hardLifetimeReached(state.ageTicks)) {
            particle.method_3085();
            PARTICLES.remove(particle);
        }
        return true;
    }

    /**
     * Advances managed particles from the client tick clock before Minecraft extracts render state.
     */
    public static void beforeRenderExtraction(float partialTick) {
        // Without a player there is no clock, and a non-finite partialTick would poison
        // lastUpdateSeconds.
        net.minecraft.class_746 player = net.minecraft.class_310.method_1551().field_1724;
        if (player == null || !Float.isFinite(partialTick)) {
            return;
        }
        // Example: a field_6012 of 100 and a partialTick of 0.5 give 5.025 seconds.
        double nowSeconds = (player.field_6012 + partialTick) / 20.0;
        // On the first pass after clear, or when the clock goes backwards, the baseline resets so
        // the delta is zero rather than negative or undefined.
        if (!Double.isFinite(lastUpdateSeconds) || nowSeconds < lastUpdateSeconds) {
            lastUpdateSeconds = nowSeconds;
        }
        double deltaSeconds = Math.max(0.0, nowSeconds - lastUpdateSeconds);
        lastUpdateSeconds = nowSeconds;
        synchronized (PARTICLES) {
            Iterator<Map.Entry<class_703, TrackedParticle>> iterator = PARTICLES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<class_703, TrackedParticle> entry = iterator.next();
                class_703 particle = entry.getKey();
                State state = entry.getValue().state();
                // Entries whose method_3086 is false are dropped both before and after advancing,
                // since advance may call method_3085 on expiry or contact.
                if (!particle.method_3086()) {
                    iterator.remove();
                    continue;
                }
                if (state == null) {
                    continue;
                }
                // The flag consumes exactly one pass.
                if (state.skipNextRenderUpdate) {
                    state.skipNextRenderUpdate = false;
                } else if (deltaSeconds > 0.0) {
                    advance(particle, state, deltaSeconds);
                }
                if (!particle.method_3086()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Fixed-step expiry test: with a lifetime of 3, ages 0 to 2 live and age 3 expires.
     */
    static boolean expiredAtFixedStepAge(int ageTicks, int lifetimeTicks) {
        return ageTicks >= lifetimeTicks;
    }

    static boolean hardLifetimeReached(int ageTicks) {
        return ageTicks >= HARD_LIFETIME_TICKS;
    }

    /**
     * Bounds lifetime to a small positive minimum and the hard ceiling.
     */
    static double boundedLifetimeSeconds(double lifetimeSeconds) {
        // Example: 25 becomes 10, and 0 or a negative value becomes one microsecond, which keeps
        // ageSeconds / lifetimeSeconds finite.
        return Math.max(1.0 / 1_000_000.0, Math.min(HARD_LIFETIME_SECONDS, lifetimeSeconds));
    }

    /**
     * The result of one force integration interval.
     */
    record MotionStep(Vector3 displacement, Vector3 velocity) {
    }

    /**
     * Integrates one 20 Hz tick.
     */
    static MotionStep integrateMotion(Vector3 velocity, Vector3 acceleration, double linearDragCoefficient) {
        return integrateMotion(velocity, acceleration, linearDragCoefficient, COMPATIBILITY_STEP_SECONDS);
    }

    static MotionStep integrateMotion(
        Vector3 velocity,
        Vector3 acceleration,
        double linearDragCoefficient,
        double deltaSeconds
    ) {
        // A NaN or negative delta throws; zero yields no displacement and an unchanged velocity.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds < 0.0) {
            throw new IllegalArgumentException("Particle delta is invalid");
        }
        // Linear drag subtracts coefficient times velocity from the acceleration, which is held
        // constant across the step; the displacement then uses v·t + a·t²/2. Example: velocity
        // (2,0,0), acceleration (0,-10,0), drag 0.5 and delta 0.05 give effective acceleration
        // (-1,-10,0), displacement (0.09875,-0.0125,0) and velocity (1.95,-0.5,0).
        Vector3 effectiveAcceleration = acceleration.add(velocity.multiply(-linearDragCoefficient));
        Vector3 displacement = velocity.add(effectiveAcceleration.multiply(0.5 * deltaSeconds)).multiply(deltaSeconds);
        Vector3 nextVelocity = velocity.add(effectiveAcceleration.multiply(deltaSeconds));
        return new MotionStep(displacement, nextVelocity);
    }

    /**
     * Linearly interpolates the normalized age curve.
     */
    static double sizeMultiplier(CosmeticEffects.ParticlePhysics physics, double ageRatio) {
        List<Double> curve = physics.sizeCurve();
        // A single entry is a constant multiplier; the curve is expected to hold at least one
        // entry.
        if (curve.size() == 1) {
            return curve.getFirst();
        }
        double clamped = Math.max(0.0, Math.min(1.0, ageRatio));
        double scaled = clamped * (curve.size() - 1);
        // left is capped at size−2, so an age ratio of 1 interpolates the last pair with progress
        // 1 instead of reading past the end. Example: curve [1,2,0] at ratio 0.75 gives scaled
        // 1.5, left 1, progress 0.5 and a result of 1.
        int left = Math.min(curve.size() - 2, (int) Math.floor(scaled));
        double progress = scaled - left;
        return curve.get(left) + (curve.get(left + 1) - curve.get(left)) * progress;
    }

    /**
     * Prunes entries whose method_3086 is false, then counts exact owner matches; a null owner
     * counts as zero.
     */
    static int liveCount(String ownerKey) {
        if (ownerKey == null) return 0;
        synchronized (PARTICLES) {
            PARTICLES.entrySet().removeIf(entry -> !entry.getKey().method_3086());
            int count = 0;
            for (TrackedParticle tracked : PARTICLES.values()) {
                if (ownerKey.equals(tracked.ownerKey())) count++;
            }
            return count;
        }
    }

    /**
     * Calls method_3085 on every particle whose owner key starts with the prefix, excluding null
     * owners, and returns how many were removed; a null prefix throws.
     */
    static int removeOwnedByPrefix(String ownerPrefix) {
        String checked = Objects.requireNonNull(ownerPrefix, "ownerPrefix");
        return removeTracked(tracked -> tracked.ownerKey() != null && tracked.ownerKey().startsWith(checked));
    }

    /**
     * Removes all tracked particles and clears the dynamic particle textures.
     */
    static void clear() {
        // Only tracked particles are touched, and Pending is cleared only for the calling thread.
        removeTracked(ignored -> true);
        PENDING.remove();
        lastUpdateSeconds = Double.NaN;
        SybevexParticleTextureRuntime.clear();
    }

    static double ageSeconds(class_703 particle) {
        State state = state(particle);
        // Without State, the accessor's age in ticks is converted at 20 per second.
        return state == null ? ((ParticleAccessor) particle).sybevex$age() / 20.0 : state.ageSeconds;
    }

    static double lifetimeSeconds(class_703 particle) {
        State state = state(particle);
        return state == null ? ((ParticleAccessor) particle).sybevex$lifetime() / 20.0 : state.lifetimeSeconds;
    }

    static double ageRatio(class_703 particle) {
        State state = state(particle);
        if (state == null) {
            ParticleAccessor base = (ParticleAccessor) particle;
            // Unmanaged ratios divide by at least one tick and are not clamped, unlike managed
            // ones.
            return (double) base.sybevex$age() / Math.max(1, base.sybevex$lifetime());
        }
        return Math.max(0.0, Math.min(1.0, state.ageSeconds / state.lifetimeSeconds));
    }

    /**
     * Returns the color evaluated from the particle's RGBA schedule.
     *
     * <p>Null means the particle has no managed state and vanilla color and opacity stay active.
     */
    static double[] rgba(class_703 particle) {
        State state = state(particle);
        if (state == null) {
            return null;
        }
        return rgba(state.definition, ageRatio(particle), state.particleRandom3);
    }

    static int[] renderRgba8(class_703 particle) {
        // renderChannel scales each channel to 0–255; null passes through for unmanaged particles.
        double[] rgba = rgba(particle);
        if (rgba == null) {
            return null;
        }
        return new int[]{
            renderChannel(rgba[0]),
            renderChannel(rgba[1]),
            renderChannel(rgba[2]),
            renderChannel(rgba[3])
        };
    }

    /**
     * Iterates live tracked particles together with their particle ids.
     */
    static void forEachTrackedParticle(BiConsumer<String, class_703> consumer) {
        // Dead entries are pruned first, and the consumer runs while the map lock is held, so a
        // consumer that waits on another thread using this registry would deadlock.
        Objects.requireNonNull(consumer, "consumer");
        synchronized (PARTICLES) {
            PARTICLES.entrySet().removeIf(entry -> !entry.getKey().method_3086());
            PARTICLES.forEach((particle, tracked) -> consumer.accept(tracked.particleId(), particle));
        }
    }

    /**
     * Replaces any existing entry for the same particle.
     */
    private static void track(class_703 particle, String ownerKey, String particleId, State state) {
        PARTICLES.put(particle, new TrackedParticle(ownerKey, particleId, state));
    }

    private static State state(class_703 particle) {
        TrackedParticle tracked = PARTICLES.get(particle);
        return tracked == null ? null : tracked.state();
    }

    /**
     * Calls method_3085 on each matching particle before dropping its entry, all under the map
     * lock, and returns the number removed.
     */
    private static int removeTracked(Predicate<TrackedParticle> predicate) {
        int removed = 0;
        synchronized (PARTICLES) {
            Iterator<Map.Entry<class_703, TrackedParticle>> iterator = PARTICLES.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<class_703, TrackedParticle> entry = iterator.next();
                if (!predicate.test(entry.getValue())) {
                    continue;
                }
                entry.getKey().method_3085();
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Ages the particle by deltaSeconds and expires it once ageSeconds reaches lifetimeSeconds.
     * Otherwise it moves the particle by integrateMotion, with or without collision, then syncs
     * vanilla velocity, previous position and appearance.
     */
    private static void advance(class_703 particle, State state, double deltaSeconds) {
        // Zero or negative deltas, and particles whose method_3086 is already false, are left
        // unchanged, so repeated calls after expiry do nothing.
        if (deltaSeconds <= 0.0 || !particle.method_3086()) return;
        state.ageSeconds += deltaSeconds;
        // Expiry is checked before moving, so the final interval produces no motion.
        if (state.ageSeconds >= state.lifetimeSeconds) {
            particle.method_3085();
            return;
        }
        ParticleAccessor base = (ParticleAccessor) particle;
        double x = base.sybevex$x();
        double y = base.sybevex$y();
        double z = base.sybevex$z();
        MotionStep motion = integrateMotion(
            state.velocity,
            state.acceleration,
            state.definition.physics().linearDragCoefficient(),
            deltaSeconds
        );
        CosmeticEffects.ParticlePhysics physics = state.definition.physics();
        // With collision on, the move goes through method_3069, and each axis is compared with the
        // requested displacement to detect which axes were blocked.
        if (physics.collisionEnabled()) {
            base.sybevex$setHasPhysics(true);
            // stoppedByCollision is cleared both before and after the move, so it reads false
            // whatever the move leaves behind.
            base.sybevex$setStoppedByCollision(false);
            particle.method_3069(motion.displacement.x(), motion.displacement.y(), motion.displacement.z());
            double actualX = base.sybevex$x() - x;
            double actualY = base.sybevex$y() - y;
            double actualZ = base.sybevex$z() - z;
            boolean collidedX = collisionLimited(motion.displacement.x(), actualX);
            boolean collidedY = collisionLimited(motion.displacement.y(), actualY);
            boolean collidedZ = collisionLimited(motion.displacement.z(), actualZ);
            // expireOnContact ends the particle on any blocked axis without updating its velocity.
            if (physics.expireOnContact() && (collidedX || collidedY || collidedZ)) {
                particle.method_3085();
                return;
            }
            state.velocity = collisionVelocity(
                motion.velocity,
                collidedX,
                collidedY,
                collidedZ,
                physics.collisionDrag(),
                physics.collisionRestitution(),
                deltaSeconds
            );
            base.sybevex$setStoppedByCollision(false);
        } else {
            // Without collision, the position is set directly to the old position plus the
            // displacement.
            base.sybevex$setHasPhysics(false);
            particle.method_3063(x + motion.displacement.x(), y + motion.displacement.y(), z + motion.displacement.z());
            state.velocity = motion.velocity;
        }
        // Vanilla velocity is the managed velocity expressed in blocks per tick.
        particle.method_34753(state.velocity.x() / 20.0, state.velocity.y() / 20.0, state.velocity.z() / 20.0);
        // The previous position equals the new one, so interpolation between them draws the
        // particle exactly where this frame placed it.
        base.sybevex$setPreviousX(base.sybevex$x());
        base.sybevex$setPreviousY(base.sybevex$y());
        base.sybevex$setPreviousZ(base.sybevex$z());
        applyAppearance(particle, state);
    }

    /**
     * An axis counts as blocked when the distance moved differs from the request by more than 1e-7
     * blocks, which absorbs floating-point noise.
     */
    private static boolean collisionLimited(double requested, double actual) {
        return Math.abs(requested - actual) > 1.0e-7;
    }

    static Vector3 collisionVelocity(
        Vector3 velocity,
        boolean collidedX,
        boolean collidedY,
        boolean collidedZ,
        double collisionDrag,
        double restitution,
        double deltaSeconds
    ) {
        // Each blocked axis reverses and scales by restitution: 0 stops it, and 1 bounces it back
        // at full speed.
        double x = collidedX ? -velocity.x() * restitution : velocity.x();
        double y = collidedY ? -velocity.y() * restitution : velocity.y();
        double z = collidedZ ? -velocity.z() * restitution : velocity.z();
        // Drag applies only after a contact and only when it is positive; a NaN drag fails the
        // comparison too.
        if (!(collidedX || collidedY || collidedZ) || !(collisionDrag > 0.0)) {
            return new Vector3(x, y, z);
        }
        // Tangential speed is the magnitude of the unblocked axes; it loses collisionDrag times
        // delta, floored at zero, and those axes scale by the same ratio so their direction holds.
        // Example: velocity (3,-4,0), Y blocked, restitution 0.5, drag 10 and delta 0.05 give y 2
        // and tangential speed 3 reduced to 2.5, for a result of (2.5,2,0).
        double tangentialSpeed = Math.sqrt(
            (collidedX ? 0.0 : x * x) + (collidedY ? 0.0 : y * y) + (collidedZ ? 0.0 : z * z)
        );
        if (!(tangentialSpeed > 0.0)) return new Vector3(x, y, z);
        double nextTangentialSpeed = Math.max(0.0, tangentialSpeed - collisionDrag * deltaSeconds);
        double multiplier = nextTangentialSpeed / tangentialSpeed;
        return new Vector3(
            collidedX ? x : x * multiplier,
            collidedY ? y : y * multiplier,
            collidedZ ? z : z * multiplier
        );
    }

    /**
     * Recomputes size from the age ratio and size curve, sets the bounding size and, for
     * class_3940 instances, the quad size and color.
     */
    private static void applyAppearance(class_703 particle, State state) {
        double ratio = Math.max(0.0, Math.min(1.0, state.ageSeconds / state.lifetimeSeconds));
        float size = (float) (state.definition.size() * sizeMultiplier(state.definition.physics(), ratio));
        ParticleAccessor base = (ParticleAccessor) particle;
        CosmeticEffects.ParticlePhysics physics = state.definition.physics();
        base.sybevex$setHasPhysics(physics.collisionEnabled());
        if (physics.collisionEnabled()) {
            // With collision, the bounding size follows collisionRadius instead of the visual
            // size: a radius of 0.05 gives 0.1, floored at 1e-4.
            float diameter = (float) Math.max(1.0 / 10_000.0, physics.collisionRadius() * 2.0);
            base.sybevex$setSize(diameter, diameter);
        } else {
            base.sybevex$setSize(size, size);
        }
        if (particle instanceof class_3940) {
            SingleQuadParticleAccessor quad = (SingleQuadParticleAccessor) particle;
            // The quad size is half the visual size: size 0.2 at multiplier 1 gives 0.1.
            quad.sybevex$setQuadSize(size / 2.0F);
            double[] rgba = rgba(state.definition, ratio, state.particleRandom3);
            quad.sybevex$setRed((float) rgba[0]);
            quad.sybevex$setGreen((float) rgba[1]);
            quad.sybevex$setBlue((float) rgba[2]);
            quad.sybevex$setAlpha((float) rgba[3]);
        }
    }

    /**
     * Evaluates the optional RGBA schedule.
     */
    static double[] rgba(CosmeticEffects.Particle particle, double ageRatio) {
        // Passes ageRatio as the random value too, so a PARTICLE_RANDOM_3 schedule reads age here.
        return rgba(particle, ageRatio, ageRatio);
    }

    /**
     * Evaluates the optional RGBA schedule, using the particle's random value as input when requested.
     */
    static double[] rgba(CosmeticEffects.Particle particle, double ageRatio, double particleRandom3) {
        CosmeticEffects.ParticleAppearance appearance = particle.appearance();
        // Without an appearance, the definition's flat color is returned regardless of input.
        if (appearance == null) {
            return new double[]{particle.red(), particle.green(), particle.blue(), particle.alpha()};
        }
        List<CosmeticEffects.RgbaStop> curve = appearance.rgbaCurve();
        double input = appearance.rgbaInput() == CosmeticEffects.ParticleColorInput.PARTICLE_RANDOM_3
            ? particleRandom3 : ageRatio;
        // A single stop, or an input at or before the first stop, returns the first stop; an input
        // at or past the last stop returns the last; stops are expected in ascending at order.
        if (curve.size() == 1 || input <= curve.getFirst().at()) return rgba(curve.getFirst());
        if (input >= curve.getLast().at()) return rgba(curve.getLast());
        for (int index = 0; index < curve.size() - 1; index++) {
            CosmeticEffects.RgbaStop left = curve.get(index);
            CosmeticEffects.RgbaStop right = curve.get(index + 1);
            // The first pair whose right stop is at or beyond the input is interpolated. Example:
            // alpha 1 at 0 and alpha 0 at 1 give alpha 0.75 at input 0.25.
            if (!(input > right.at())) {
                double span = right.at() - left.at();
                // Coincident stops have zero span and return the left stop rather than dividing by
                // zero.
                double alpha = span <= 0.0 ? 0.0 : (input - left.at()) / span;
                return new double[]{
                    left.red() + (right.red() - left.red()) * alpha,
                    left.green() + (right.green() - left.green()) * alpha,
                    left.blue() + (right.blue() - left.blue()) * alpha,
                    left.alpha() + (right.alpha() - left.alpha()) * alpha
                };
            }
        }
        return rgba(curve.getLast());
    }

    private static double[] rgba(CosmeticEffects.RgbaStop stop) {
        return new double[]{stop.red(), stop.green(), stop.blue(), stop.alpha()};
    }

    /**
     * Converts through float, truncates, and keeps the low eight bits: 1.0 gives 255 and 0.5 gives
     * 127.
     */
    private static int renderChannel(double value) {
        return (int) ((float) value * 255.0F) & 255;
    }

    /**
     * state is null for particles tracked through beginVanilla.
     */
    private record TrackedParticle(String ownerKey, String particleId, State state) {
    }

    /**
     * Position, velocity and acceleration are null when managedPhysics is false and are read only
     * when it is true.
     */
    private record Pending(
        String ownerKey,
        CosmeticEffects.Particle definition,
        Vector3 position,
        Vector3 velocityBlocksPerSecond,
        Vector3 accelerationBlocksPerSecondSquared,
        double lifetimeSeconds,
        double lateSeconds,
        boolean managedPhysics
    ) {
    }

    /**
     * Per-particle managed state: definition, acceleration, lifetime and the random value stay
     * fixed, while velocity, ageSeconds, ageTicks and skipNextRenderUpdate change as the particle
     * runs.
     */
    private static final class State {
        private final CosmeticEffects.Particle definition;
        private final Vector3 acceleration;
        private final double lifetimeSeconds;
        private final double particleRandom3;
        private Vector3 velocity;
        private double ageSeconds;
        private int ageTicks;
        private boolean skipNextRenderUpdate;

        private State(
            CosmeticEffects.Particle definition,
            Vector3 velocity,
            Vector3 acceleration,
            double lifetimeSeconds,
            double particleRandom3
        ) {
            this.definition = definition;
            this.velocity = velocity;
            this.acceleration = acceleration;
            // Lifetime is bounded and the random value clamped to [0,1] once here, so later
            // age-ratio divisions stay finite and schedule inputs stay in range.
            this.lifetimeSeconds = boundedLifetimeSeconds(lifetimeSeconds);
            this.particleRandom3 = Math.max(0.0, Math.min(1.0, particleRandom3));
        }
    }
}
