/*
 * Loads a .bbmodel or .sybevex emote for replay use. It checks that the file is a direct regular
 * file within size bounds, hashes it, imports the emote, requires exactly one actor, and re-checks
 * the file to confirm it didn't change meanwhile. Packages up to 33,554,432 bytes are held in
 * memory and hashed from that copy. Larger ones are streamed through SHA-256 twice and carried
 * with an empty byte array. PackageData copies the bytes both when it is built and when they are
 * read.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.BbModelEmoteImporter;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.EmotePackageReader;
import dev.sybevex.editor.core.ImportedEmote;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

/** Reads and validates a one-player emote package for a Flashback replay. */
final class FlashbackEmotePackageReader {

    /**
     * current handles .bbmodel and is tried first for .sybevex; legacy is the .sybevex fallback.
     */
    private final BbModelEmoteImporter current = new BbModelEmoteImporter();
    private final EmotePackageReader legacy = new EmotePackageReader();

    PackageData read(Path selectedFile)
            throws EditorImportException {
        Path source = requireFile(selectedFile);
        int packageBytesLength = packageLength(source);
        // An empty array marks a package too large to hold in memory, which later steps test for.
        byte[] packageBytes = packageBytesLength
                <= 33_554_432
                ? readBounded(source, packageBytesLength) : new byte[0];
        ContentHash packageHash = packageBytes.length == 0
                ? hash(source, packageBytesLength)
                : ContentHash.sha256(packageBytes);
        // The extension check is case-insensitive. Anything not ending in .bbmodel reaches here
        // only as .sybevex.
        ImportedEmote emote = source.getFileName().toString()
                .toLowerCase(Locale.ROOT).endsWith(".bbmodel")
                ? current.importFile(source)
                : readSybevex(source, packageBytes);
        if (emote.actors().size() != 1) {
            throw new EditorImportException(
                    "Flashback replay requires a one-player emote"
            );
        }
        // In-memory packages are compared byte for byte with a fresh read; large ones are hashed
        // again and compared by hash.
        boolean stable = packageBytes.length == 0
                ? packageHash.equals(hash(source, packageBytesLength))
                : Arrays.equals(packageBytes,
                readBounded(source, packageBytesLength));
        if (!stable) {
            throw new EditorImportException(
                    "The emote package changed while Flashback validated it"
            );
        }
        return new PackageData(
                emote,
                packageHash,
                packageBytesLength,
                packageBytes
        );
    }

    /**
     * When current fails, legacy parses the in-memory bytes, which are empty for a large package.
     * If both fail, current's exception is thrown with legacy's attached as suppressed.
     */
    private ImportedEmote readSybevex(Path source, byte[] packageBytes)
            throws EditorImportException {
        try {
            return current.importFile(source);
        } catch (EditorImportException currentFailure) {
            try {
                return legacy.readPackage(
                        packageBytes,
                        source.getFileName().toString()
                ).emote();
            } catch (EditorImportException legacyFailure) {
                currentFailure.addSuppressed(legacyFailure);
                throw currentFailure;
            }
        }
    }

    private static Path requireFile(Path selectedFile)
            throws EditorImportException {
        Path source = Objects.requireNonNull(selectedFile, "selectedFile")
                .toAbsolutePath().normalize();
        // A path with no file name becomes "" and fails the extension check; the check is
        // case-insensitive.
        String name = source.getFileName() == null ? ""
                : source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!(name.endsWith(".bbmodel") || name.endsWith(".sybevex"))
                || Files.isSymbolicLink(source)
                || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException(
                    "A replay emote must be a regular .bbmodel or .sybevex file"
            );
        }
        try {
            return source.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException failure) {
            throw new EditorImportException(
                    "Could not inspect the replay emote", failure
            );
        }
    }

    private static int packageLength(Path source)
            throws EditorImportException {
        try {
            long size = Files.size(source);
            // Zero-byte files and files over 524,288,000 bytes are refused, so toIntExact can't
            // fail here.
            if (size <= 0 || size > 524_288_000L) {
                throw new EditorImportException(
                        "The replay emote package exceeds its bounded source limit"
                );
            }
            return Math.toIntExact(size);
        } catch (EditorImportException failure) {
            throw failure;
        } catch (IOException | ArithmeticException failure) {
            throw new EditorImportException(
                    "Could not size the replay emote package", failure
            );
        }
    }

    private static byte[] readBounded(Path source, int expectedBytes)
            throws EditorImportException {
        try (InputStream input = Files.newInputStream(
                source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS
        )) {
            // Asking for one extra byte detects growth: if 1,000 bytes are expected and the file
            // now has 1,001, 1,001 bytes are read and the length check fails.
            byte[] bytes = input.readNBytes(expectedBytes + 1);
            if (bytes.length != expectedBytes) {
                throw new EditorImportException(
                        "The replay emote package changed while it was read"
                );
            }
            return bytes;
        } catch (EditorImportException failure) {
            throw failure;
        } catch (IOException failure) {
            throw new EditorImportException(
                    "Could not read the replay emote package", failure
            );
        }
    }

    /**
     * Streams the file in 64 KiB reads. It fails as soon as the running count passes the expected
     * length, or at the end if the count falls short.
     */
    private static ContentHash hash(
            Path source, int expectedBytes
    ) throws EditorImportException {
        try (InputStream input = Files.newInputStream(
                source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS
        )) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long read = 0;
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count == 0) {
                    continue;
                }
                read += count;
                if (read > expectedBytes) {
                    throw new EditorImportException(
                            "The replay emote package changed while it was hashed"
                    );
                }
                digest.update(buffer, 0, count);
            }
            if (read != expectedBytes) {
                throw new EditorImportException(
                        "The replay emote package changed while it was hashed"
                );
            }
            // Formats the digest as "sha256:" plus lowercase hex for ContentHash.parse.
            return ContentHash.parse(
                    "sha256:" + HexFormat.of().formatHex(digest.digest())
            );
        } catch (EditorImportException failure) {
            throw failure;
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new EditorImportException(
                    "Could not hash the replay emote package", failure
            );
        }
    }

    record PackageData(
            ImportedEmote emote,
            ContentHash packageHash,
            int packageBytesLength,
            byte[] packageBytes
    ) {
        PackageData {
            Objects.requireNonNull(emote, "emote");
            Objects.requireNonNull(packageHash, "packageHash");
            packageBytes = Objects.requireNonNull(
                    packageBytes, "packageBytes"
            ).clone();
            // An empty array is accepted and means the bytes are not held in memory; any other
            // array must match the stated length.
            if (packageBytesLength <= 0
                    || packageBytesLength > 524_288_000
                    || packageBytes.length != 0
                    && packageBytes.length != packageBytesLength) {
                throw new IllegalArgumentException(
                        "Replay emote package length is invalid"
                );
            }
        }

        @Override
        public byte[] packageBytes() {
            // Returns a copy so callers can't change the stored bytes.
            return packageBytes.clone();
        }
    }
}
