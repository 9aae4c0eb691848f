/*
 * Keeps a process-wide registry that maps verified package hashes to owned cosmetics and local
 * source paths to those hashes. register fills both maps. hashFor and referenceFor resolve a path
 * through HASHES and then PACKAGES, while selection looks a hash up directly. Every method
 * synchronizes on the class, and clear empties both maps together.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;
import dev.sybevex.editor.minecraft.ServerVerifiedCosmeticRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

final class SybevexRealtimePackageIndex {
    /**
     * Keyed by lowercase hex SHA-256. Registering the same hash again replaces the earlier
     * cosmetic.
     */
    private static final Map<String, ServerVerifiedCosmeticRuntime.OwnedCosmetic> PACKAGES =
            new LinkedHashMap<>();
    /**
     * Keyed by normalized path. Re-registering a path points it at the newest hash, while the
     * older hash stays in PACKAGES.
     */
    private static final Map<Path, String> HASHES = new LinkedHashMap<>();

    private SybevexRealtimePackageIndex() {
    }

    static synchronized void register(String sha256, ServerVerifiedCosmeticRuntime.OwnedCosmetic owned) {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Package index SHA-256 is invalid");
        }
        // A null owned argument fails here with a NullPointerException before either map changes.
        if (!sha256.equals(owned.contentSha256())) {
            throw new IllegalArgumentException("Package index SHA-256 does not match ownership");
        }
        PACKAGES.put(sha256, owned);
        HASHES.put(normalize(owned.entry().source()), sha256);
    }

    static synchronized Optional<String> hashFor(Path source) {
        return Optional.ofNullable(HASHES.get(normalize(source)));
    }

    static synchronized Optional<ReplayCosmeticReferencePayload.Reference> referenceFor(
            Path source, String cosmeticType
    ) {
        String sha256 = HASHES.get(normalize(source));
        // An unregistered path yields a null hash, and the lookup with that null key returns null,
        // so the method ends empty.
        ServerVerifiedCosmeticRuntime.OwnedCosmetic owned = PACKAGES.get(sha256);
        if (owned == null) {
            return Optional.empty();
        }
        // The asset id is the file name without a .sybevex or .bbmodel suffix, and must be exactly
        // 12 letters or digits.
        String assetId = owned.entry().fileName().replaceFirst("(?i)\\.(?:sybevex|cosmiq|bbmodel)$", "");
        if (!assetId.matches("[0-9A-Za-z]{12}")) {
            return Optional.empty();
        }
        try {
            // The size is read from disk at call time. A missing file or a size beyond int range
            // gives an empty result. Any type other than exactly "cape", including null, becomes
            // "accessory".
            return Optional.of(new ReplayCosmeticReferencePayload.Reference(
                    ContentHash.parse("sha256:" + sha256),
                    Math.toIntExact(Files.size(normalize(source))), assetId,
                    "cape".equals(cosmeticType) ? "cape" : "accessory"));
        } catch (IOException | ArithmeticException | IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    static synchronized Optional<RemotePlayerCosmeticRuntime.Selection> selection(
            String sha256, String variantId
    ) {
        ServerVerifiedCosmeticRuntime.OwnedCosmetic owned = PACKAGES.get(sha256);
        // Only texture variants recorded as owned can be selected.
        if (owned == null || !owned.ownedTextureVariantIds().contains(variantId)) {
            return Optional.empty();
        }
        return Optional.of(new RemotePlayerCosmeticRuntime.Selection(owned.imported(), variantId));
    }

    static synchronized void clear() {
        PACKAGES.clear();
        HASHES.clear();
    }

    private static Path normalize(Path source) {
        // Resolves against the working directory and removes "." and ".." segments, so
        // "a/../b.sybevex" and "b.sybevex" share a key.
        return source.toAbsolutePath().normalize();
    }
}
