/*
 * Tests whether a file is a canonical package and imports packages into ImportedCosmetic or
 * ImportedEmote values. isCanonical screens the path, then the magic bytes, and only then reads
 * and parses the whole file. The four-argument importFile runs the plain import, then rebuilds the
 * metadata and definition under a new core identity and compiles again, so the returned cosmetic
 * is validated under its new id.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.engine.CosmeticValidationException;
import dev.sybevex.cosmetic.engine.CompiledCosmetic;
import dev.sybevex.cosmetic.engine.CosmeticCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

/**
 * Imports canonical {@code .sybevex} packages: SybevexContainer packages whose manifest is written
 * in canonical JSON form, as the package writers in this package write them. A cosmetic manifest
 * goes through the cosmetic package import, an emote manifest through EmotePackageReader.
 */
public final class CanonicalSybevexImporter {
    /**
     * A 32 MiB cap, used both for the file-size check and as the bound passed to
     * SybevexContainer.read.
     */
    private static final long MAXIMUM_PACKAGE_BYTES = 32L * 1024L * 1024L;

    /** True for a readable package whose manifest bytes are canonical; never throws. */
    public static boolean isCanonical(Path file) {
        try {
            // A null, symbolic-link, non-regular or oversized file is answered false without being
            // opened.
            if (file == null || Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(file) > MAXIMUM_PACKAGE_BYTES) {
                return false;
            }
            byte[] bytes;
            try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                // Reading only the magic first turns a large non-package file away after a few
                // bytes instead of loading it whole.
                bytes = input.readNBytes(SybevexContainer.MAGIC.length);
                if (!SybevexContainer.hasMagic(bytes)) {
                    return false;
                }
                // The whole file is read again from the start by a separate call, so the array
                // parsed below includes the magic bytes.
                bytes = Files.readAllBytes(file);
            }
            return SybevexContainer.read(bytes, MAXIMUM_PACKAGE_BYTES).canonical();
        } catch (IOException | EditorImportException | RuntimeException unreadable) {
            return false;
        }
    }

    public ImportedCosmetic importFile(Path file) throws EditorImportException {
        // SybevexPackageReader reads the package and BbModelImporter converts it; failures surface
        // as EditorImportException.
        return new BbModelImporter().importPackage(file, new SybevexPackageReader().readPackage(file));
    }

    /**
     * Imports the package and rebinds it to the Core identity {@code core:<asset id>}: the id must
     * be twelve letters or digits; a blank display or creator name keeps the package's own.
     */
    public ImportedCosmetic importFile(Path file, String coreAssetId, String displayName, String creatorName)
            throws EditorImportException {
        ImportedCosmetic imported = importFile(file);
        // Example: " AbC123def456 " becomes "abc123def456" and passes. A null id becomes the empty
        // string and fails, as do eleven characters or a hyphen.
        String assetId = coreAssetId == null ? "" : coreAssetId.strip().toLowerCase(Locale.ROOT);
        if (!assetId.matches("[a-z0-9]{12}")) {
            throw new EditorImportException("Core cosmetic asset ID is invalid");
        }
        CosmeticMetadata source = imported.metadata();
        CosmeticMetadata metadata = new CosmeticMetadata(source.schemaVersion(), source.formatVersion(),
                "core:" + assetId,
                displayName == null || displayName.isBlank() ? source.displayName() : displayName.strip(),
                creatorName == null || creatorName.isBlank() ? source.creatorName() : creatorName.strip(),
                source.description(), source.tags(), source.bodySlots(), source.modelVariant(),
                source.sourceRevision(), source.template(), source.compatibilityProfile(), source.previewCamera(),
                source.textureVariants(), source.exporterId(), source.exporterVersion());
        CosmeticDefinition original = imported.definition();
        // The definition is rebuilt with the identifier core:<asset id>. Materials, meshes and
        // animations come out of their maps as lists in the maps' iteration order, and nodes pass
        // through as they are.
        CosmeticDefinition definition = new CosmeticDefinition(
                Identifier.of("core", assetId), original.version(), original.compatibility(),
                original.budget(), original.placement(), List.copyOf(original.materials().values()),
                List.copyOf(original.meshes().values()), original.nodes(),
                List.copyOf(original.animations().values()));
        CompiledCosmetic compiled;
        try {
            // The definition is compiled again because its identity changed; the compiled result
            // of the plain import is not reused.
            compiled = new CosmeticCompiler().compile(definition);
        } catch (CosmeticValidationException failure) {
            throw new EditorImportException("Sybevex validation rejected the Core package: "
                    + failure.issues(), failure);
        }
        // Everything other than metadata, definition and compiled output is carried over from the
        // plain import.
        return new ImportedCosmetic(imported.source(), metadata, definition, compiled, imported.textures(),
                imported.animationOptions(), imported.textureVariants(), imported.nodeVariants(),
                imported.appearance(), imported.effects(), imported.settings(), imported.nodeSides(),
                imported.anchorTransformPolicies(), imported.assetKind(), imported.warnings());
    }

    public ImportedEmote importEmoteFile(Path file) throws EditorImportException {
        // Emote packages skip the cosmetic path and return the emote that EmotePackageReader
        // reads.
        return new EmotePackageReader().readPackage(file).emote();
    }
}
