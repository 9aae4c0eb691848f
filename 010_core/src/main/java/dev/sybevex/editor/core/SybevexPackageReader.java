/*
 * Loads a packaged cosmetic from disk and checks it against its model. readPackage refuses links
 * and non-regular files, reads at most MAXIMUM_PACKAGE_BYTES, lets SybevexContainer split the
 * manifest from the payload, and then parses the manifest. validateEmbeddedMetadata is run
 * afterwards on the payload's parsed JSON root to tie the two halves together.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;

/**
 * Reads a cosmetic {@code .sybevex} package: the SybevexContainer framing around a
 * {@code sybevex.cosmetic.package.v1} manifest (the fields CosmeticMetadata.parsePackageManifest
 * reads) and a payload that is the cosmetic's {@code .bbmodel} document with embedded textures.
 */
final class SybevexPackageReader {
    /** 32 MiB for the whole package. */
    static final long MAXIMUM_PACKAGE_BYTES = 32L * 1024L * 1024L;

    /**
     * Every checked failure surfaces as EditorImportException, whether it comes from the file
     * checks, the read, or the container and manifest parsing; I/O errors are wrapped with their
     * cause.
     */
    PackageData readPackage(Path selectedFile) throws EditorImportException {
        Path file = Objects.requireNonNull(selectedFile, "selectedFile");
        // A symbolic link is refused even when it points at a regular file, and the open below
        // also passes NOFOLLOW_LINKS.
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The Sybevex package is not a regular file");
        }
        byte[] bytes;
        try (InputStream raw = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
             InputStream bounded = new SizeBoundedInputStream(raw, MAXIMUM_PACKAGE_BYTES)) {
            bytes = bounded.readAllBytes();
        } catch (IOException failure) {
            throw new EditorImportException("Could not read the Sybevex package", failure);
        }
        // The same size cap is passed on to the container parser.
        SybevexContainer.Parts parts = SybevexContainer.read(bytes, MAXIMUM_PACKAGE_BYTES);
        return new PackageData(parts.payload(), CosmeticMetadata.parsePackageManifest(parts.manifest()));
    }

    /**
     * The embedded model must agree with the manifest: a {@code sybevex.projectId} the model
     * carries must equal the manifest's.
     */
    static void validateEmbeddedMetadata(CosmeticMetadata metadata, Map<String, Object> root)
            throws EditorImportException {
        Object modelProjectId = JsonAccess.object(root.get("sybevex")).get("projectId");
        // A model without a projectId passes. The comparison uses equals, so a non-string
        // projectId never matches.
        if (modelProjectId != null && !metadata.projectId().equals(modelProjectId)) {
            throw new EditorImportException("The packaged model names another project than its manifest");
        }
    }

    /** The embedded model bytes and the parsed manifest. */
    record PackageData(byte[] bbmodel, CosmeticMetadata metadata) {
        PackageData {
            // The array is copied on the way in and again in the accessor, so neither the caller's
            // array nor a returned one can change the stored bytes.
            bbmodel = Objects.requireNonNull(bbmodel, "bbmodel").clone();
            Objects.requireNonNull(metadata, "metadata");
        }

        @Override
        public byte[] bbmodel() {
            return bbmodel.clone();
        }
    }
}
