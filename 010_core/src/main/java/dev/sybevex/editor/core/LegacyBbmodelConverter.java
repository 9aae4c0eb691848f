package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Converts a legacy cosmetic {@code .bbmodel} into a {@code .sybevex} cosmetic package: the
 * SybevexContainer framing around a canonical {@code sybevex.cosmetic.package.v1} manifest built
 * from the creator's metadata and the unchanged model as payload. The cosmetic twin of
 * BbModelEmoteConverter: the package is staged inside the destination, imported back, and only
 * then published under a name that never replaces an existing file.
 */
public final class LegacyBbmodelConverter {
    private static final int MAXIMUM_COLLISION_ATTEMPTS = 64;
    private static final String EXPORTER_ID = "sybevex-editor";
    private static final String EXPORTER_VERSION = "1";

    private final ImportLimits limits = ImportLimits.conservativeDefaults();

    public LegacyBbmodelConverter() {
    }

    public ConversionResult convertToDirectory(Path sourceBbmodel, Path outputDirectory, MetadataInput metadata)
            throws EditorImportException {
        Objects.requireNonNull(metadata, "metadata");
        Path source = requireSource(sourceBbmodel);
        Path destination = requireOutputDirectory(outputDirectory);
        Path stagingDirectory = null;
        Path stagedSource = null;
        Path stagedPackage = null;
        try {
            byte[] model;
            try (InputStream raw = Files.newInputStream(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
                 InputStream bounded = new SizeBoundedInputStream(raw, limits.maximumFileBytes())) {
                model = bounded.readAllBytes();
            }
            stagingDirectory = Files.createTempDirectory(destination, ".sybevex-cosmetic-stage-");
            // The legacy import runs on a staged copy of the same bytes that become the payload.
            stagedSource = stagingDirectory.resolve("source.bbmodel");
            Files.write(stagedSource, model, StandardOpenOption.CREATE_NEW);
            ImportedCosmetic legacy = new BbModelImporter().importFile(stagedSource);
            Map<String, Object> manifest = manifest(metadata, legacy.animationOptions().size() > 1);
            // The manifest passes the reader's own checks before anything is published.
            CosmeticMetadata expected = CosmeticMetadata.parsePackageManifest(manifest);
            byte[] packageBytes = SybevexContainer.frame(JsonText.encode(manifest, true), model);
            stagedPackage = stagingDirectory.resolve("verify.sybevex");
            Files.write(stagedPackage, packageBytes, StandardOpenOption.CREATE_NEW);
            ImportedCosmetic packaged = new BbModelImporter().importFile(stagedPackage);
            if (!packaged.metadata().equals(expected)) {
                throw new EditorImportException("The generated package changed the cosmetic's metadata");
            }
            Path published = publish(stagedPackage, destination, outputStem(source), packageBytes);
            return new ConversionResult(source, published, expected, ContentHash.sha256(packageBytes));
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException("Could not safely save the converted Sybevex cosmetic package", exception);
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("The cosmetic cannot be represented as a Sybevex package", exception);
        } finally {
            BbModelEmoteConverter.deleteQuietly(stagedPackage);
            BbModelEmoteConverter.deleteQuietly(stagedSource);
            BbModelEmoteConverter.deleteQuietly(stagingDirectory);
        }
    }

    private static Map<String, Object> manifest(MetadataInput input, boolean animated) {
        CosmeticPreviewCamera camera = input.previewCamera();
        return ClosedJson.map(
                "schemaVersion", CosmeticMetadata.PACKAGE_SCHEMA,
                "kind", "cosmetic",
                "formatVersion", CosmeticMetadata.CURRENT_FORMAT_VERSION,
                "projectId", input.projectId(),
                "displayName", input.displayName(),
                "creatorName", input.creatorName(),
                "description", input.description(),
                "tags", List.copyOf(input.tags()),
                "bodySlots", List.copyOf(input.bodySlots()),
                "modelVariant", input.modelVariant().name().toLowerCase(Locale.ROOT),
                "sourceRevision", 1,
                "template", animated ? "cosmetic_animated" : "cosmetic_static",
                "compatibilityProfile", "cross_version",
                "previewCamera", ClosedJson.map(
                        "yawDegrees", camera.yawDegrees(),
                        "pitchDegrees", camera.pitchDegrees(),
                        "zoom", camera.zoom(),
                        "targetYBlocks", camera.targetYBlocks()),
                "exporter", ClosedJson.map("id", EXPORTER_ID, "version", EXPORTER_VERSION));
    }

    private static Path requireSource(Path selected) throws EditorImportException {
        if (selected == null) {
            throw new EditorImportException("A legacy .bbmodel cosmetic is required");
        }
        Path source = selected.toAbsolutePath().normalize();
        String fileName = source.getFileName() == null ? "" : source.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
            throw new EditorImportException("The cosmetic converter accepts only .bbmodel files");
        }
        if (Files.isSymbolicLink(source) || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The cosmetic source must be a regular non-symbolic-link file");
        }
        return source;
    }

    private static Path requireOutputDirectory(Path selected) throws EditorImportException {
        if (selected == null) {
            throw new EditorImportException("A cosmetics destination folder is required");
        }
        Path directory = selected.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The cosmetics destination must be an existing non-symbolic-link directory");
        }
        try {
            return directory.toRealPath();
        } catch (IOException exception) {
            throw new EditorImportException("Could not safely inspect the cosmetics destination", exception);
        }
    }

    /**
     * Links the staged package as "stem.sybevex", then "stem (2).sybevex" and so on. A link never
     * replaces a name; an existing package with the same bytes is reused.
     */
    private static Path publish(Path staged, Path destination, String stem, byte[] bytes)
            throws EditorImportException {
        for (int ordinal = 1; ordinal <= MAXIMUM_COLLISION_ATTEMPTS; ordinal++) {
            Path target = destination.resolve(stem + (ordinal == 1 ? "" : " (" + ordinal + ")")
                    + CosmeticSourceFormat.SYBEVEX_PACKAGE.extension());
            if (!destination.equals(target.getParent())) {
                throw new EditorImportException("The generated cosmetic package name is not direct");
            }
            try {
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createLink(target, staged);
                    return target;
                }
            } catch (FileAlreadyExistsException collision) {
                // Taken meanwhile; compared below like any existing name.
            } catch (IOException | UnsupportedOperationException | SecurityException exception) {
                throw new EditorImportException(
                        "This filesystem cannot atomically publish a no-overwrite cosmetic package", exception);
            }
            if (BbModelEmoteConverter.isByteIdenticalPackage(target, bytes)) {
                return target;
            }
        }
        throw new EditorImportException("Too many same-name Sybevex cosmetic packages exist in the destination folder");
    }

    private static String outputStem(Path source) throws EditorImportException {
        String name = source.getFileName().toString();
        String stem = name.substring(0, name.length() - ".bbmodel".length());
        if (stem.isBlank() || stem.equals(".") || stem.equals("..")) {
            throw new EditorImportException("The legacy cosmetic needs a usable direct file name");
        }
        return stem;
    }

    /** The package metadata the creator enters for a converted cosmetic. */
    public record MetadataInput(
            String projectId,
            String displayName,
            String creatorName,
            String description,
            List<String> tags,
            List<String> bodySlots,
            CosmeticModelVariant modelVariant,
            CosmeticPreviewCamera previewCamera) {
        public MetadataInput {
            Objects.requireNonNull(projectId, "projectId");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(creatorName, "creatorName");
            Objects.requireNonNull(description, "description");
            tags = List.copyOf(tags);
            bodySlots = List.copyOf(bodySlots);
            Objects.requireNonNull(modelVariant, "modelVariant");
            Objects.requireNonNull(previewCamera, "previewCamera");
        }
    }

    /** The published package, its metadata and the SHA-256 of its bytes. */
    public record ConversionResult(Path source, Path packageFile, CosmeticMetadata metadata, ContentHash packageHash) {
    }
}
