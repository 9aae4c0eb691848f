/*
 * Caches thumbnails on disk as encrypted .ctex files named by their SHA-256 hash, under
 * sybevex/cache/thumbnails inside configRoot. load reads the cached entry off the calling thread
 * and otherwise falls back to the supplied download, which must match the expected hash before it
 * is stored. Paths without a valid hash skip the cache. Reads treat any missing, oversized or
 * undecryptable entry as a miss. Writes are best-effort, capped by entry count and total size, and
 * go through a temp file moved into place.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexWardrobeRuntime;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Bounded, encrypted on-disk cache for PNG thumbnails. */
final class SybevexThumbnailAssetCache {
    /**
     * 2 MiB of PNG (2,097,152 bytes) plus the 33-byte cipher overhead.
     */
    private static final int MAX_STORED_BYTES = 2_097_185;
    private static final System.Logger LOGGER =
            System.getLogger("Sybevex/ThumbnailCache");

    private final Path configRoot;

    SybevexThumbnailAssetCache(Path configRoot) {
        this.configRoot = configRoot;
    }

    CompletableFuture<SybevexWardrobeRuntime.Thumbnail> load(
            String path,
            Supplier<CompletableFuture<SybevexWardrobeRuntime.Thumbnail>> download
    ) {
        // The hash is everything after the first "?v=" and must be 64 lowercase hex characters;
        // "a.png" with no "?v=" gives "" and downloads without caching, as does "a.png?v=abc".
        int version = path.indexOf("?v=");
        String hash = version < 0 ? "" : path.substring(version + 3);
        if (!hash.matches("[0-9a-f]{64}")) {
            return download.get();
        }
        // supplyAsync and thenApplyAsync run on the common pool, so disk reads, encryption and
        // writes stay off the caller's thread.
        return CompletableFuture.supplyAsync(() -> read(hash))
                .thenCompose(cached -> cached != null
                        ? CompletableFuture.completedFuture(cached)
                        : download.get().thenApplyAsync(thumbnail -> {
                            // A mismatch fails the returned future and stores nothing, so each
                            // file name matches the hash reported by the thumbnail it holds.
                            if (!hash.equals(thumbnail.sha256())) {
                                throw new IllegalArgumentException(
                                        "Thumbnail changed during download");
                            }
                            store(hash, thumbnail);
                            return thumbnail;
                        }));
    }

    private SybevexWardrobeRuntime.Thumbnail read(String hash) {
        try {
            Path directory = directory();
            Path target = directory.resolve(hash + ".ctex");
            // Size is checked before reading and again after a read capped at MAX_STORED_BYTES +
            // 1, so a file that grows in between is still refused.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(target) > MAX_STORED_BYTES) {
                return null;
            }
            byte[] encrypted;
            try (java.io.InputStream input = Files.newInputStream(
                    target, LinkOption.NOFOLLOW_LINKS)) {
                encrypted = input.readNBytes(MAX_STORED_BYTES + 1);
            }
            if (encrypted.length > MAX_STORED_BYTES) {
                return null;
            }
            byte[] clear;
            clear = SybevexTextureCacheCipher.decrypt(
                    directory, hash, encrypted
            );
            try {
                return new SybevexWardrobeRuntime.Thumbnail(hash, clear);
            } finally {
                java.util.Arrays.fill(clear, (byte)0);
            }
        } catch (IOException | IllegalArgumentException unavailable) {
            return null;
        }
    }

    /**
     * Failures are only logged at debug level; load still returns the downloaded thumbnail.
     */
    private void store(String hash, SybevexWardrobeRuntime.Thumbnail thumbnail) {
        byte[] clear = thumbnail.png();
        try {
            writeEncrypted(directory(), hash, clear);
        } catch (IOException | IllegalArgumentException unavailable) {
            LOGGER.log(System.Logger.Level.DEBUG,
                    "Thumbnail could not be saved encrypted");
        } finally {
            java.util.Arrays.fill(clear, (byte)0);
        }
    }

    /**
     * Static synchronized, so counting the budget and writing are serialized across all instances
     * in the JVM. The count starts with the new entry (clear length + 33 bytes, one entry) and
     * adds every other regular .ctex file, skipping the target because it will be replaced. With
     * 511 others the total reaches 512 entries and passes, while 512 others reach 513 and throw;
     * total size is capped at 128 MiB.
     */
    private static synchronized void writeEncrypted(
            Path directory, String hash, byte[] clear
    ) throws IOException {
        Path temporary = null;
        try {
            Path target = directory.resolve(hash + ".ctex");
            long total = clear.length + SybevexTextureCacheCipher.OVERHEAD;
            int entries = 1;
            try (var children = Files.newDirectoryStream(directory, "*.ctex")) {
                for (Path child : children) {
                    if (child.equals(target)
                            || !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    total += Files.size(child);
                    entries++;
                    if (entries > 512 || total > 128L * 1024L * 1024L) {
                        throw new IOException("Thumbnail cache budget reached");
                    }
                }
            }
            byte[] encrypted = SybevexTextureCacheCipher.encrypt(
                    directory, hash, clear
            );
            temporary = Files.createTempFile(directory, "thumbnail-", ".tmp");
            Files.write(temporary, encrypted);
            // REPLACE_EXISTING lets a rewrite of the same hash overwrite the old entry; the temp
            // file sits in the same directory so the atomic move can succeed.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (temporary != null) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Builds sybevex/cache/thumbnails under configRoot one level at a time. Any level that is a
     * symbolic link or not a directory is refused, and each level continues from its real path.
     */
    private Path directory() throws IOException {
        // configRoot itself may be a link because it is resolved with toRealPath; only the three
        // levels below it are checked.
        Files.createDirectories(configRoot);
        Path parent = configRoot.toRealPath();
        for (String child : new String[]{"sybevex", "cache", "thumbnails"}) {
            Path candidate = parent.resolve(child);
            try {
                Files.createDirectory(candidate);
            } catch (FileAlreadyExistsException ignored) {
            }
            if (Files.isSymbolicLink(candidate)
                    || !Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Thumbnail cache path is not a direct directory");
            }
            parent = candidate.toRealPath();
        }
        return parent;
    }
}
