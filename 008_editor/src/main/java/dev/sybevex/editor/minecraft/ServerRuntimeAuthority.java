/*
 * Keeps the latest runtime projection, indexed by package hash, and uses it to decide whether a
 * package may run and how many particles each owner's emitter may spawn. replace checks a
 * projection against the expected equipment revision, player UUID and clock, then drops emitters
 * whose package vanished or changed generation. Callers register an emitter with start, meter
 * particles per game tick through burst or limitBurst, and release it with the stop or clear
 * methods.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.ClientRuntimeProjection;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Holds the current runtime projection and enforces per-package emitter and particle budgets. */
public final class ServerRuntimeAuthority {
    private static ClientRuntimeProjection projection;
    private static Map<String, ClientRuntimeProjection.Generation> byPackage = Map.of();
    private static final Map<String, Emitter> EMITTERS = new HashMap<>();

    private ServerRuntimeAuthority() {}

    public static synchronized void replace(
        ClientRuntimeProjection replacement,
        long equipmentRevision,
        String minecraftUuid,
        Instant now
    ) {
        Objects.requireNonNull(replacement, "replacement");
        Objects.requireNonNull(now, "now");
        // Rejects a projection for another revision or player, or one already expired; now equal
        // to expiresAt counts as expired.
        if (replacement.equipmentRevision() != equipmentRevision
            || !replacement.minecraftUuid().equals(minecraftUuid)
            || !now.isBefore(replacement.expiresAt())
        ) {
            throw new IllegalArgumentException("Runtime projection is not current");
        }
        Map<String, ClientRuntimeProjection.Generation> generations = new HashMap<>();
        for (ClientRuntimeProjection.Generation generation : replacement.generations()) {
            // put returns the previous value, so a second generation with the same package hash
            // throws here before any field is assigned, leaving the old projection in force.
            if (
                generations.put(
                    generation.packageSha256(),
                    generation
                ) != null
            ) {
                throw new IllegalArgumentException("Runtime package generations are ambiguous");
            }
        }
        projection = replacement;
        byPackage = Map.copyOf(generations);
        // Emitters survive only if their package is still present with the same generation ID, and
        // their particle counters carry over.
        EMITTERS.entrySet().removeIf(entry -> {
            ClientRuntimeProjection.Generation current = byPackage.get(
                entry.getValue().packageSha256
            );
            return current == null
                || !current.generationId().equals(entry.getValue().generationId);
        });
    }

    public static synchronized boolean authorizes(String packageSha256, Instant now) {
        // No projection, or an expired one, refuses every package; expiry is rechecked on each
        // call, not only at replace.
        if (projection == null || !Objects.requireNonNull(now, "now").isBefore(projection.expiresAt())) {
            return false;
        }
        return byPackage.containsKey(packageSha256);
    }

    /** Starts at most one emitter per owner, within the package's emitter budget. */
    public static synchronized boolean start(String ownerKey, String packageSha256, Instant now) {
        Objects.requireNonNull(ownerKey, "ownerKey");
        ClientRuntimeProjection.Generation generation = current(packageSha256, now);
        if (generation == null) {
            return false;
        }
        Emitter existing = EMITTERS.get(ownerKey);
        // An owner never gets a second emitter; the call reports true only when the existing one
        // matches this package and current generation, and its counters are not reset.
        if (existing != null) {
            return existing.packageSha256.equals(packageSha256)
                && existing.generationId.equals(generation.generationId());
        }
        long liveForPackage = EMITTERS.values().stream()
            .filter(emitter -> emitter.packageSha256.equals(packageSha256))
            .count();
        if (liveForPackage >= generation.surface().budget().maximumEmitters()) {
            return false;
        }
        EMITTERS.put(ownerKey, new Emitter(packageSha256, generation.generationId()));
        return true;
    }

    /** Returns how many of the requested particles the owner's emitter budget allows for this tick. */
    public static synchronized int burst(
        String ownerKey,
        long gameTick,
        int requested,
        Instant now
    ) {
        if (requested <= 0) {
            return 0;
        }
        Emitter emitter = EMITTERS.get(Objects.requireNonNull(ownerKey, "ownerKey"));
        if (emitter == null) {
            return 0;
        }
        ClientRuntimeProjection.Generation generation = current(emitter.packageSha256, now);
        if (generation == null || !generation.generationId().equals(emitter.generationId)) {
            EMITTERS.remove(ownerKey);
            return 0;
        }
        ClientRuntimeProjection.Budget budget = generation.surface().budget();
        // A new tick resets only the per-tick counter; the initial Long.MIN_VALUE makes the first
        // call reset it too.
        if (emitter.gameTick != gameTick) {
            emitter.gameTick = gameTick;
            emitter.particlesThisTick = 0;
        }
        // Example: per-tick limit 10, total limit 25, 4 used this tick and 20 overall, a request
        // of 8 yields min(8, 6, 5) = 5; afterwards every call returns 0 because the total never
        // resets.
        int allowed = Math.min(
            requested,
            Math.min(
                budget.maximumParticlesPerTick() - emitter.particlesThisTick,
                budget.maximumParticles() - emitter.totalParticles
            )
        );
        // Clamps a negative remainder to zero so the counters never decrease.
        allowed = Math.max(0, allowed);
        emitter.particlesThisTick += allowed;
        emitter.totalParticles += allowed;
        return allowed;
    }

    /** Applies the budget only to registered emitters; other owners get the requested amount unchanged. */
    public static synchronized int limitBurst(
        String ownerKey,
        long gameTick,
        int requested,
        Instant now
    ) {
        // Owners without an emitter bypass metering, unlike burst, which returns zero for them.
        return EMITTERS.containsKey(ownerKey)
            ? burst(ownerKey, gameTick, requested, now)
            : requested;
    }

    public static synchronized void stop(String ownerKey) {
        EMITTERS.remove(Objects.requireNonNull(ownerKey, "ownerKey"));
    }

    public static synchronized void stopOwnedByPrefix(String ownerPrefix) {
        Objects.requireNonNull(ownerPrefix, "ownerPrefix");
        // An empty prefix matches every key.
        EMITTERS.keySet().removeIf(key -> key.startsWith(ownerPrefix));
    }

    public static synchronized int liveEmitters() {
        return EMITTERS.size();
    }

    public static synchronized void stopAllEmitters() {
        EMITTERS.clear();
    }

    public static synchronized void clear() {
        projection = null;
        byPackage = Map.of();
        EMITTERS.clear();
    }

    private static ClientRuntimeProjection.Generation current(
        String packageSha256,
        Instant now
    ) {
        // Null on failed authorization, which start and burst both treat as a refusal.
        return authorizes(packageSha256, now) ? byPackage.get(packageSha256) : null;
    }

    private static final class Emitter {
        private final String packageSha256;
        private final String generationId;
        private long gameTick = Long.MIN_VALUE;
        private int particlesThisTick;
        private int totalParticles;

        private Emitter(String packageSha256, String generationId) {
            this.packageSha256 = packageSha256;
            this.generationId = generationId;
        }
    }
}
