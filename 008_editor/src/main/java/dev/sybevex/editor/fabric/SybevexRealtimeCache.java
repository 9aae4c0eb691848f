/*
 * Stores verified cosmetic package files encrypted under config/sybevex/cache/packages in the game
 * directory, one .cpkg file per SHA-256 hash. lookup returns HIT with a path from verified, MISS
 * when no file exists, or INVALID after deleting an entry that failed. store streams bytes through
 * write and then verifies the written file the same way. directory resolves the real folder and,
 * on first use in the process, migrates plaintext .bbmodel and .cosmiq files from it and from the
 * older sybevex/cache/packages location, recording finished folders in MIGRATED. write and
 * directory both lock the class, so migration and writes never interleave.
 */
package dev.sybevex.editor.fabric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

/** Bounded encrypted-at-rest cache for verified `.cpkg` package files. */
final class SybevexRealtimeCache {
    enum State { HIT, MISS, INVALID }

    /**
     * HIT carries the verified path; MISS and INVALID carry null.
     */
    record Lookup(State state, Path path) {}

    private static final int MAXIMUM_ENTRIES = 512;
    /**
     * Holds real folder paths that have been migrated in this process; it is only touched inside
     * directory while the class lock is held.
     */
    private static final Set<Path> MIGRATED = new HashSet<>();
    private static final System.Logger LOGGER = System.getLogger("Sybevex/PackageCache");

    private SybevexRealtimeCache() {}

    /** Prepares the encrypted cache and migrates eligible plaintext without blocking runtime calls. */
    static void prepare(Path gameDirectory) {
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                directory(gameDirectory);
            } catch (IOException failure) {
                LOGGER.log(System.Logger.Level.WARNING, "Encrypted package cache preparation unavailable");
            }
        });
    }

    /** Streams and verifies an existing file without retaining the plaintext package on disk. */
    static Lookup lookup(Path gameDirectory, String sha256, int size) {
        // A malformed hash or an out-of-range size throws IllegalArgumentException before any disk
        // access, rather than reporting INVALID.
        validate(sha256, size);
        Path target = null;
        try {
            Path directory = directory(gameDirectory);
            target = directory.resolve(sha256 + ".cpkg");
            if (Files.notExists(target, LinkOption.NOFOLLOW_LINKS)) {
                return new Lookup(State.MISS, null);
            }
            return new Lookup(State.HIT, verified(target, sha256, size));
        } catch (IOException failure) {
            // A corrupt entry is discarded.
            if (target != null) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException ignored) {
                }
            }
            return new Lookup(State.INVALID, null);
        }
    }

    /** Stores and immediately verifies a package snapshot. */
    static Path store(Path gameDirectory, String sha256, byte[] bytes) {
        // Wrapping the array in a stream lets both overloads share one write-and-verify path.
        return store(gameDirectory, sha256, new ByteArrayInputStream(bytes), bytes.length);
    }

    /** Streams a download into the encrypted cache and verifies the stored entry. */
    static Path store(Path gameDirectory, String sha256, InputStream source, int size) {
        validate(sha256, size);
        // The caller's stream is closed in every outcome, and any storage or verification
        // IOException is rethrown as IllegalArgumentException.
        try (InputStream stream = source) {
            Path directory = directory(gameDirectory);
            write(directory, sha256, stream, size);
            // Reads the new file back through decryption, so a write that stored the wrong content
            // or size fails here.
            return verified(directory.resolve(sha256 + ".cpkg"), sha256, size);
        } catch (IOException failure) {
            throw new IllegalArgumentException("Could not save or load an encrypted cosmetic package", failure);
        }
    }

    private static synchronized void write(Path directory, String hash, InputStream source, int size) throws IOException {
        Path target = directory.resolve(hash + ".cpkg");
        try (var children = Files.newDirectoryStream(directory, "*.cpkg")) {
            int count = 0;
            for (Path child : children) {
                // Files other than the target are counted, so replacing an existing hash is never
                // blocked by that hash's own entry; this cache has no total-size budget.
                if (!child.equals(target) && ++count >= MAXIMUM_ENTRIES) {
                    throw new IOException("Package cache is full");
                }
            }
        }
        // The temporary file is created in the cache folder itself, so the atomic move below stays
        // within one directory.
        Path temporary = Files.createTempFile(directory, "package-", ".tmp");
        try {
            try (var output = Files.newOutputStream(temporary)) {
                SybevexPackageCipher.encrypt(directory, hash, size, source, output);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this deletes nothing; otherwise it removes the partial
            // encrypted file.
            Files.deleteIfExists(temporary);
        }
    }

    /** Validates size and the SHA-256 of the decrypted package bytes. */
    private static Path verified(Path target, String hash, int size) throws IOException {
        try (SybevexPackageCipher.Reader reader = SybevexPackageCipher.open(target, hash)) {
            // The size recorded in the encrypted entry must match the expected size before any
            // content is hashed.
            if (reader.size != size) {
                throw new IOException("Package size differs from Core metadata");
            }
            MessageDigest digest = sha256();
            byte[] buffer = new byte[64 * 1024];
            boolean legacy = false;
            try {
                // The position advances by whatever each read returns; when reads fill the buffer,
                // a 150000-byte package takes chunks of 65536, 65536 and 18928 bytes.
                for (long position = 0; position < size;) {
                    int count = reader.read(ByteBuffer.wrap(buffer), position);
                    // Only the first chunk is inspected. Content starting with the package
                    // container's ASCII "SYBEVEX1" is exposed as .sybevex, anything else as .bbmodel.
                    if (position == 0) {
                        legacy = new String(buffer, 0, 8, StandardCharsets.US_ASCII).equals("SYBEVEX1");
                    }
                    digest.update(buffer, 0, count);
                    position += count;
                }
                // HexFormat.of() produces lowercase digits, which matches the lowercase-only hash
                // that validate enforces.
                if (!hash.equals(HexFormat.of().formatHex(digest.digest()))) {
                    throw new IOException("Package hash mismatch");
                }
                return SybevexEncryptedPackagePath.of(target, hash, size, legacy ? ".sybevex" : ".bbmodel");
            } finally {
                // The buffer held decrypted package bytes, so it is zeroed whether verification
                // passes or throws.
                Arrays.fill(buffer, (byte) 0);
            }
        }
    }

    /** Uses a canonical config directory and migrates the previous plaintext cache locations once. */
    private static synchronized Path directory(Path gameDirectory) throws IOException {
        // Resolving the real path means the same folder reached through different links maps to
        // one MIGRATED key.
        Path game = gameDirectory.toRealPath();
        Path directory = directDirectory("package", game, "config", "sybevex", "cache", "packages");
        // If migrate throws, the folder is not added to MIGRATED, so the migration is retried on
        // the next call.
        if (!MIGRATED.contains(directory)) {
            migrate(directory, directory);
            Path old = game.resolve("sybevex/cache/packages");
            if (Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
                migrate(directDirectory("package", game, "sybevex", "cache", "packages"), directory);
            }
            MIGRATED.add(directory);
        }
        return directory;
    }

    /**
     * Walks one name at a time, creating each folder if it is missing. A component that is not a
     * real directory when links are not followed, such as a symbolic link, makes the call throw.
     * Each step then continues from the resolved real path.
     */
    static Path directDirectory(String kind, Path root, String... names) throws IOException {
        Path parent = root;
        for (String name : names) {
            Path child = parent.resolve(name);
            try {
                Files.createDirectory(child);
            } catch (FileAlreadyExistsException ignored) {
            }
            if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Unsafe " + kind + " cache directory");
            }
            parent = child.toRealPath();
        }
        return parent;
    }

    private static void migrate(Path source, Path destination) throws IOException {
        try (var children = Files.newDirectoryStream(source)) {
            for (Path old : children) {
                String name = old.getFileName().toString();
                // Leftover temporary files are deleted unless they are directories.
                if (name.matches("cosmiq-.*\\.tmp")) {
                    if (!Files.isDirectory(old, LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(old);
                    }
                } else if (name.matches("[0-9a-f]{64}\\.(bbmodel|cosmiq)")) {
                    try {
                        long size = Files.size(old);
                        // The bounds match validate, from 18 bytes to 500 MiB; a file outside them
                        // is not copied, but the finally block still deletes it.
                        if (Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS)
                                && size >= 18 && size <= 500L * 1024L * 1024L) {
                            try (InputStream input = Files.newInputStream(old, LinkOption.NOFOLLOW_LINKS)) {
                                // The hash taken from the file name is not checked here; a
                                // mismatch is found later, when lookup verifies the entry, reports
                                // INVALID and deletes it.
                                write(destination, name.substring(0, 64), input, Math.toIntExact(size));
                            }
                        }
                    } catch (IOException failure) {
                        LOGGER.log(System.Logger.Level.DEBUG, "Discarding an unmigratable plaintext package cache entry");
                    } finally {
                        // Runs after success, a skip or a failure, including a full cache, so no
                        // matched plaintext file is kept.
                        if (!Files.isDirectory(old, LinkOption.NOFOLLOW_LINKS)) {
                            Files.deleteIfExists(old);
                        }
                    }
                }
            }
        }
    }

    private static void validate(String hash, int size) {
        // Accepts sizes from 18 to 524288000 bytes inclusive and exactly 64 lowercase hex digits.
        if (hash == null || !hash.matches("[0-9a-f]{64}") || size < 18 || size > 500 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid cache identity");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
