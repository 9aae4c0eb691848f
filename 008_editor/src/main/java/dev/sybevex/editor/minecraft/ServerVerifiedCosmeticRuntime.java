/*
 * Stores the server-confirmed list of owned cosmetics with a revision counter and answers
 * ownership and equipment questions against it. Updates arrive wholesale through replaceVerified
 * or one item at a time through publishVerified; both validate first and then swap in an immutable
 * list, so readers never see a half-updated set. After each change, including clear, the
 * equipped-cosmetic runtime is notified. Lookups match a catalogue entry by normalized source
 * path, project ID and source revision, and selection builds an equipped cosmetic only for an
 * owned texture variant.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.CosmeticSourceFormat;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEquippedCosmeticStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the server-verified set of owned cosmetics and resolves equipment
 * selections against it.
 */
public final class ServerVerifiedCosmeticRuntime {
    /**
     * Enforced on the raw snapshot size in replaceVerified and after de-duplication in
     * publishVerified.
     */
    public static final int MAXIMUM_OWNED_COSMETICS = 512;

    public record OwnedCosmetic(
        String contentSha256,
        LocalCosmeticCatalogue.Entry entry,
        ImportedCosmetic imported,
        Set<String> ownedTextureVariantIds
    ) {
        /**
         * The variant set is copied into an immutable set, so later changes to the caller's set
         * have no effect; Set.copyOf also rejects null elements.
         */
        public OwnedCosmetic {
            Objects.requireNonNull(contentSha256, "contentSha256");
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(imported, "imported");
            ownedTextureVariantIds = Set.copyOf(
                Objects.requireNonNull(ownedTextureVariantIds, "ownedTextureVariantIds")
            );
        }
    }

    private static long revision;
    private static List<OwnedCosmetic> owned = List.of();

    private ServerVerifiedCosmeticRuntime() {}

    public static synchronized void replaceVerified(
        long verifiedRevision,
        List<OwnedCosmetic> replacement
    ) {
        Objects.requireNonNull(replacement, "replacement");
        // Revisions must strictly increase, and publishVerified bumps the same counter, so a
        // snapshot must exceed every local bump too; clear resets it to zero.
        if (verifiedRevision <= revision) {
            throw new IllegalArgumentException("Server ownership revision must increase");
        }
        if (replacement.size() > MAXIMUM_OWNED_COSMETICS) {
            throw new IllegalArgumentException("Server ownership snapshot exceeds its limit");
        }
        // Every item is validated before any field changes, so one bad item rejects the whole
        // snapshot and keeps the previous one.
        for (OwnedCosmetic item : replacement) {
            validate(item);
        }
        revision = verifiedRevision;
        owned = List.copyOf(replacement);
        LocalEquippedCosmeticRuntime.serverOwnershipChanged();
    }

    public static synchronized List<LocalCosmeticCatalogue.Entry> entries() {
        return owned.stream().map(OwnedCosmetic::entry).toList();
    }

    public static synchronized long revision() {
        return revision;
    }

    public static synchronized void publishVerified(OwnedCosmetic item) {
        validate(item);
        List<OwnedCosmetic> replacement = new ArrayList<>(owned.size() + 1);
        // An item with the same content hash is replaced rather than duplicated, and the new item
        // moves to the end of the list.
        for (OwnedCosmetic existing : owned) {
            if (!existing.contentSha256().equals(item.contentSha256())) {
                replacement.add(existing);
            }
        }
        replacement.add(item);
        // Example: with 512 items, publishing a new hash gives 513 and throws, while republishing
        // an existing hash stays at 512.
        if (replacement.size() > MAXIMUM_OWNED_COSMETICS) {
            throw new IllegalArgumentException("Server marketplace exceeds its limit");
        }
        // addExact throws at Long.MAX_VALUE instead of wrapping, before any state changes.
        revision = Math.addExact(revision, 1L);
        owned = List.copyOf(replacement);
        LocalEquippedCosmeticRuntime.serverOwnershipChanged();
    }

    public static synchronized boolean owns(LocalCosmeticCatalogue.Entry entry) {
        return find(entry).isPresent();
    }

    public static synchronized Optional<ImportedCosmetic> imported(
        LocalCosmeticCatalogue.Entry entry
    ) {
        return find(entry).map(OwnedCosmetic::imported);
    }

    public static synchronized Optional<String> contentSha256(ImportedCosmetic imported) {
        Objects.requireNonNull(imported, "imported");
        // Compares by reference, so an equal but separately loaded ImportedCosmetic finds nothing.
        return owned.stream()
            .filter(item -> item.imported() == imported)
            .map(OwnedCosmetic::contentSha256)
            .findFirst();
    }

    public static synchronized boolean ownsVariant(
        LocalCosmeticCatalogue.Entry entry,
        String textureVariantId
    ) {
        Objects.requireNonNull(textureVariantId, "textureVariantId");
        return find(entry)
            .filter(item -> item.ownedTextureVariantIds().contains(textureVariantId))
            .isPresent();
    }

    /**
     * Each shorter overload passes null for the omitted arguments down to the six-argument form.
     */
    static synchronized Optional<LocalEquippedCosmeticStore.EquippedCosmetic> selection(
        LocalCosmeticCatalogue.Entry requested,
        String textureVariantId
    ) {
        return selection(requested, textureVariantId, null);
    }

    static synchronized Optional<LocalEquippedCosmeticStore.EquippedCosmetic> selection(
        LocalCosmeticCatalogue.Entry requested,
        String textureVariantId,
        CosmeticSettings.Side side
    ) {
        return selection(requested, textureVariantId, side, null);
    }

    static synchronized Optional<LocalEquippedCosmeticStore.EquippedCosmetic> selection(
        LocalCosmeticCatalogue.Entry requested,
        String textureVariantId,
        CosmeticSettings.Side side,
        String cosmeticType
    ) {
        return selection(requested, textureVariantId, side, null, null, cosmeticType);
    }

    static synchronized Optional<LocalEquippedCosmeticStore.EquippedCosmetic> selection(
        LocalCosmeticCatalogue.Entry requested,
        String textureVariantId,
        CosmeticSettings.Side side,
        CosmeticSettings.HideWith hideWith,
        CosmeticSettings.Placement placement,
        String cosmeticType
    ) {
        // Empty when the entry is not owned or the variant is not among its owned variants.
        return find(requested)
            .filter(item -> item.ownedTextureVariantIds().contains(textureVariantId))
            .map(item -> {
                // The result is discarded; any exception this lookup throws for the variant
                // propagates to the caller.
                item.imported().textureVariant(textureVariantId);
                CosmeticSettings.Side resolvedSide = item.imported().settings().resolve(side);
                // A null hide rule falls back to the cosmetic's own setting, a null placement to
                // IDENTITY, and a null cosmetic type to one inferred from the entry.
                CosmeticSettings.HideWith resolvedHideWith = hideWith == null
                    ? item.imported().settings().hideWith()
                    : hideWith;
                CosmeticSettings.Placement resolvedPlacement = placement == null
                    ? CosmeticSettings.Placement.IDENTITY
                    : placement;
                return cosmeticType == null
                    ? new LocalEquippedCosmeticStore.EquippedCosmetic(
                        item.entry(),
                        item.imported(),
                        textureVariantId,
                        resolvedSide,
                        resolvedHideWith,
                        resolvedPlacement,
                        LocalEquippedCosmeticRuntime.ServerEquipmentSelection.inferredCosmeticType(item.entry())
                    )
                    : new LocalEquippedCosmeticStore.EquippedCosmetic(
                        item.entry(),
                        item.imported(),
                        textureVariantId,
                        resolvedSide,
                        resolvedHideWith,
                        resolvedPlacement,
                        cosmeticType
                    );
            });
    }

    public static synchronized void clear() {
        revision = 0L;
        owned = List.of();
        LocalEquippedCosmeticRuntime.serverOwnershipChanged();
    }

    /**
     * The first match wins; paths are made absolute and normalized so that relative and dotted
     * forms of the same file compare equal.
     */
    private static Optional<OwnedCosmetic> find(LocalCosmeticCatalogue.Entry requested) {
        Objects.requireNonNull(requested, "requested");
        Path requestedSource = normalize(requested.source());
        return owned.stream()
            .filter(
                item -> normalize(item.entry().source()).equals(requestedSource)
                    && item.entry().metadata().projectId().equals(requested.metadata().projectId())
                    && item.entry().metadata().sourceRevision() == requested.metadata()
                        .sourceRevision()
            )
            .findFirst();
    }

    private static void validate(OwnedCosmetic item) {
        Objects.requireNonNull(item, "item");
        // Exactly 64 lowercase hex digits; uppercase is rejected.
        if (!item.contentSha256().matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Server-owned cosmetic has an invalid SHA-256");
        }
        LocalCosmeticCatalogue.Entry entry = item.entry();
        ImportedCosmetic imported = item.imported();
        // The catalogue entry and the imported cosmetic must describe the same package, with the
        // same normalized source and equal metadata.
        if (
            entry.format() != CosmeticSourceFormat.SYBEVEX_PACKAGE
                || !entry.validMetadata()
                || !normalize(entry.source()).equals(normalize(imported.source()))
                || !entry.metadata().equals(imported.metadata())
        ) {
            throw new IllegalArgumentException("Server-owned cosmetic was not fully validated");
        }
        if (item.ownedTextureVariantIds().isEmpty()) {
            throw new IllegalArgumentException("Server-owned cosmetic has no owned variants");
        }
        // Each owned variant ID is looked up on the imported cosmetic, so any exception that
        // lookup throws rejects the item.
        for (String variantId : item.ownedTextureVariantIds()) {
            imported.textureVariant(variantId);
        }
    }

    private static Path normalize(Path source) {
        // toAbsolutePath resolves a relative path against the process working directory.
        return source.toAbsolutePath().normalize();
    }
}
