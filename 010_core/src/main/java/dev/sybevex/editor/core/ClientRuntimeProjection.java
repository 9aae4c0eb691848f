/*
 * Validates a client session's runtime projection inside record compact constructors, so an
 * instance exists only when every check passes. Nested Budget, Surface and Generation records each
 * check their own fields when they are built, so a Generation is already valid when the outer
 * constructor receives it. The outer constructor then checks the lifetime, UUID and session id,
 * copies the generation list, and enforces its size and uniqueness. Two private static helpers
 * supply the shared string and hash checks, and every rule fails with an IllegalArgumentException
 * or a NullPointerException.
 */
package dev.sybevex.editor.core;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Validated runtime material for one client session: the equipment revision,
/// its lifetime and the allowlisted cosmetic generations.
public record ClientRuntimeProjection(
        long equipmentRevision,
        Instant issuedAt,
        Instant expiresAt,
        String minecraftUuid,
        String sessionId,
        List<Generation> generations
) {
    /**
     * Upper bound on the generation list, checked after the list is copied.
     */
    public static final int MAXIMUM_GENERATIONS = 20;

    public ClientRuntimeProjection {
        // A zero revision is allowed, but an equal issue and expiry instant is rejected because
        // issuedAt must be strictly before expiresAt.
        if (equipmentRevision < 0L
                || issuedAt == null
                || expiresAt == null
                || !issuedAt.isBefore(expiresAt)) throw new IllegalArgumentException(
                "Runtime projection lifetime is invalid");
        // 36 is the length of the hyphenated textual UUID form, so longer text fails before any
        // parsing.
        requireText(minecraftUuid, 36, "Minecraft UUID");
        try {
            // The round trip admits only the canonical form: UUID.fromString accepts uppercase
            // hex, but toString prints lowercase, so an uppercase UUID parses yet fails the
            // equality.
            if (!UUID.fromString(minecraftUuid).toString().equals(minecraftUuid)) {
                // Caught just below, so parse failures and non-canonical text both surface under
                // the same message.
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Minecraft UUID is invalid", invalid);
        }
        requireText(sessionId, 128, "Client Session ID");
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
        // element, so later changes to the caller's list cannot reach the record.
        generations = List.copyOf(Objects.requireNonNull(generations, "generations"));
        if (generations.size() > MAXIMUM_GENERATIONS) {
            throw new IllegalArgumentException("Runtime projection has too many generations");
        }
        // Two independent sets: a repeated cosmetic id or a repeated generation id anywhere in the
        // list rejects the whole projection.
        var cosmeticIds = new HashSet<String>();
        var generationIds = new HashSet<String>();
        for (var generation : generations) {
            if (!cosmeticIds.add(generation.cosmeticId())
                    || !generationIds.add(generation.generationId())) {
                throw new IllegalArgumentException("Runtime generations must be unique");
            }
        }
    }

    /**
     * One allowlisted cosmetic generation, with its content hashes, package size, outcome and
     * surface settings.
     */
    public record Generation(
            String cosmeticId,
            String generationId,
            String generationDigest,
            String packageSha256,
            long packageBytes,
            Outcome outcome,
            DynamicAppearance dynamicAppearance,
            Surface surface
    ) {
        public Generation {
            requireText(cosmeticId, 64, "Cosmetic ID");
            requireText(generationId, 96, "Generation ID");
            // The generation digest must carry the "sha256:" prefix, while the package hash must
            // be the bare 64 lowercase hex digits.
            requireSha256(generationDigest, true, "Generation digest");
            requireSha256(packageSha256, false, "Package SHA-256");
            // Inclusive range from 1 byte to 33,554,432 bytes (32 MiB), so an empty package is
            // rejected.
            if (packageBytes < 1L || packageBytes > 33_554_432L) {
                throw new IllegalArgumentException("Runtime package byte count is invalid");
            }
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(dynamicAppearance, "dynamicAppearance");
            Objects.requireNonNull(surface, "surface");
            // The outcome and appearance must agree: FULL_SMART requires PACKAGE, and STATIC_BASE
            // requires STATIC_BASE. For example, FULL_SMART with STATIC_BASE gives true != false
            // and throws.
            if ((outcome == Outcome.FULL_SMART)
                    != (dynamicAppearance == DynamicAppearance.PACKAGE)) {
                throw new IllegalArgumentException("Dynamic Appearance outcome is inconsistent");
            }
        }
    }

    public record Surface(
            boolean enabled,
            List<Action> actions,
            Budget budget
    ) {
        public Surface {
            actions = List.copyOf(Objects.requireNonNull(actions, "actions"));
            Objects.requireNonNull(budget, "budget");
            // Only one shape is accepted: enabled must be true and the actions exactly START,
            // BURST, STOP in that order, so a disabled or reordered surface cannot be built.
            if (!enabled || !actions.equals(List.of(Action.START, Action.BURST, Action.STOP))) {
                throw new IllegalArgumentException("Surface lifecycle is incomplete");
            }
        }
    }

    public record Budget(
            int maximumEmitters,
            int maximumParticles,
            int maximumParticlesPerTick,
            int maximumSurfaceSamples
    ) {
        public Budget {
            // All four limits are inclusive ranges starting at 1; for example, 256 particles per
            // tick passes and 257 fails.
            if (maximumEmitters < 1
                    || maximumEmitters > 64
                    || maximumParticles < 1
                    || maximumParticles > 4_096
                    || maximumParticlesPerTick < 1
                    || maximumParticlesPerTick > 256
                    || maximumSurfaceSamples < 1
                    || maximumSurfaceSamples > 4_096) {
                throw new IllegalArgumentException("Surface budget is invalid");
            }
        }
    }

    public enum Outcome {
        FULL_SMART,
        STATIC_BASE
    }

    public enum DynamicAppearance {
        PACKAGE,
        STATIC_BASE
    }

    public enum Action {
        START,
        BURST,
        STOP
    }

    private static void requireText(String value, int maximum, String label) {
        // Rejects null, blank text, more than maximum UTF-16 chars, or any ISO control character
        // such as a tab or newline anywhere in the value.
        if (value == null || value.isBlank() || value.length() > maximum
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(label + " is invalid");
        }
    }

    private static void requireSha256(String value, boolean prefixed, String label) {
        // String.matches must cover the whole value, so uppercase hex, surrounding spaces or a
        // wrong length all fail.
        var pattern = prefixed ? "sha256:[0-9a-f]{64}" : "[0-9a-f]{64}";
        if (value == null || !value.matches(pattern)) {
            throw new IllegalArgumentException(label + " is invalid");
        }
    }
}
