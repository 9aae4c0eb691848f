/*
 * Stages a downloaded update JAR so it can be installed later. stage checks the byte count and the
 * SHA-256 hex digest against the offer, then writes the bytes to a temporary file in the update
 * directory. verifyJar opens that file with signature verification on, limits the entry count and
 * the total expanded size, rejects unsafe entry names, and checks the id and version in
 * fabric.mod.json. Only when every check passes does move rename the file to "<fileName>.pending",
 * replacing any earlier one.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class SybevexUpdateArtifact {
    private static final int MAXIMUM_ENTRIES = 4096;
    /**
     * 128 MiB cap on the sum of declared uncompressed entry sizes, counted in verifyJar.
     */
    private static final long MAXIMUM_EXPANDED_BYTES = 128L * 1024L * 1024L;
    private static final int MAXIMUM_MOD_JSON_BYTES = 1024 * 1024;

    private SybevexUpdateArtifact() {
    }

    static Path stage(byte[] bytes, SybevexUpdateProtocol.Offer offer, Path updateDirectory) throws IOException {
        // HexFormat.of() produces lowercase hex, so offer.sha256() must also be lowercase to
        // match.
        if (bytes.length != offer.fileBytes() || !sha256(bytes).equals(offer.sha256())) {
            throw new IOException("Downloaded update does not match Core metadata");
        }
        Files.createDirectories(updateDirectory);
        Path temporary = Files.createTempFile(updateDirectory, "sybevex-", ".download");
        try {
            Files.write(temporary, bytes);
            verifyJar(temporary, offer.version());
            Path pending = updateDirectory.resolve(offer.fileName() + ".pending");
            move(temporary, pending);
            return pending;
        } catch (IOException | RuntimeException failure) {
            // Catching runtime exceptions as well as I/O errors means a rejected or unparsable
            // download does not leave a stray temporary file.
            Files.deleteIfExists(temporary);
            throw failure;
        }
    }

    private static void verifyJar(Path path, String expectedVersion) throws IOException {
        try (JarFile jar = new JarFile(path.toFile(), true)) {
            int entries = 0;
            long expandedBytes = 0;
            Enumeration<JarEntry> iterator = jar.entries();
            while (iterator.hasMoreElements()) {
                JarEntry entry = iterator.nextElement();
                entries++;
                long size = entry.getSize();
                String name = entry.getName();
                // Entries of unknown size (-1) are rejected, and the running total is updated
                // inside the condition. For example, with 1 MiB entries the total is 128 MiB after
                // 128 entries, which passes, and the 129th entry brings it to 129 MiB and fails.
                if (entries > MAXIMUM_ENTRIES || size < 0 || (expandedBytes += size) > MAXIMUM_EXPANDED_BYTES
                        || name.startsWith("/") || name.contains("\\") || name.contains("../")) {
                    throw new IOException("Update JAR structure is unsafe");
                }
            }
            JarEntry metadata = jar.getJarEntry("fabric.mod.json");
            if (metadata == null || metadata.getSize() < 1 || metadata.getSize() > MAXIMUM_MOD_JSON_BYTES) {
                throw new IOException("Update JAR has no valid Fabric metadata");
            }
            try (InputStream input = jar.getInputStream(metadata)) {
                // Reading one byte past the limit catches content longer than the limit even when
                // getSize understated it.
                byte[] json = input.readNBytes(MAXIMUM_MOD_JSON_BYTES + 1);
                if (json.length > MAXIMUM_MOD_JSON_BYTES) {
                    throw invalidMetadata();
                }
                Map<String, Object> root = SybevexWardrobeApiProtocol.object(
                        SybevexWardrobeApiProtocol.parse(new String(json, StandardCharsets.UTF_8)), "Fabric Metadata");
                // The parsed values are compared with equals, so a non-string id or version also
                // fails.
                if (!"sybevex".equals(root.get("id")) || !expectedVersion.equals(root.get("version"))) {
                    throw invalidMetadata();
                }
            }
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static IOException invalidMetadata() {
        return new IOException("Update JAR identity is invalid");
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            // The atomic rename is tried first, and filesystems that cannot do it fall back to a
            // plain replacing move.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
