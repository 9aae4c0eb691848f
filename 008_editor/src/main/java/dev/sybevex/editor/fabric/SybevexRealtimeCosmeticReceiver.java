/*
 * Builds a runtime ownership record from a cached cosmetic package file. The asset id comes from
 * the file name, the core package importer loads the model, and the result is wrapped in a
 * catalogue entry tagged as a Sybevex package. The distinct texture variant ids are then collected
 * and returned with the caller's hash, and any import failure, checked or unchecked, is rethrown
 * as IllegalArgumentException with the cause kept.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.core.CosmeticSourceFormat;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.ImportedTextureVariant;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.minecraft.ServerVerifiedCosmeticRuntime;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

final class SybevexRealtimeCosmeticReceiver {
    private SybevexRealtimeCosmeticReceiver() {
    }

    /**
     * The sha256 argument is not checked here and goes straight into the returned record, while
     * source is used both for the import and the catalogue entry.
     */
    static ServerVerifiedCosmeticRuntime.OwnedCosmetic importPackage(
            Path source, String fileName, String sha256, String displayName, String creatorName
    ) {
        try {
            // Strips one trailing ".sybevex" or ".bbmodel", in any letter case, to form the asset
            // id. For example "Hat.SYBEVEX" becomes "Hat". Names without either extension are used
            // unchanged.
            String coreAssetId = fileName.replaceFirst("(?i)\\.(?:sybevex|bbmodel)$", "");
            ImportedCosmetic imported = new BbModelImporter().importCorePackage(
                    source,
                    coreAssetId,
                    displayName,
                    creatorName
            );
            // The entry keeps the full original file name, extension included, not the stripped
            // asset id.
            LocalCosmeticCatalogue.Entry entry = new LocalCosmeticCatalogue.Entry(
                    source,
                    fileName,
                    CosmeticSourceFormat.SYBEVEX_PACKAGE,
                    imported.metadata(),
                    ""
            );
            // Repeated variant ids collapse into one set member, and the set cannot be modified
            // afterwards.
            Set<String> variants = imported.textureVariants().stream()
                    .map(ImportedTextureVariant::id)
                    .collect(Collectors.toUnmodifiableSet());
            return new ServerVerifiedCosmeticRuntime.OwnedCosmetic(sha256, entry, imported, variants);
        } catch (EditorImportException | RuntimeException failure) {
            // Callers handle one exception type whichever way the import fails.
            throw new IllegalArgumentException("Cached cosmetic failed bounded import", failure);
        }
    }
}
