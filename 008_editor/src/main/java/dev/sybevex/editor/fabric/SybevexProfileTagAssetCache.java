/*
 * Keeps server-described badge images in an encrypted on-disk cache, one file per SHA-256 hash
 * with a .ctex suffix. load first calls read, which decrypts and revalidates a stored entry. Only
 * on a miss does it run the supplied download, validate the bytes and pass them to store. Every
 * path gets its folder from directory, which opens the tag cache folder under the config root and
 * migrates plaintext entries from that folder and, when one is given, from the old game-directory
 * location. Writes and migrations go through the synchronized writeEncrypted, which checks
 * entry-count and total-size budgets before an atomic replace.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.asset.TagSpriteSheetValidator;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Bounded encrypted cache keyed by the canonical image digest. */
final class SybevexProfileTagAssetCache {
    /**
     * Counts only entries other than the one being replaced; writeEncrypted refuses a write once
     * it has counted 512 such files.
     */
    private static final int MAX_ENTRIES = 512;
    /**
     * Cap for one clear image, 4194304 bytes; a stored file may be this plus CIPHER_OVERHEAD,
     * which is 4194337 bytes.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Budget for all stored files together, summed as their encrypted sizes on disk plus the new
     * entry's clear length and CIPHER_OVERHEAD.
     */
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    /** Bytes the texture cipher adds to every stored entry. */
    private static final int CIPHER_OVERHEAD = 33;
    private static final System.Logger LOGGER = System.getLogger("Sybevex/BadgeCache");

    private final Path configRoot;
    /**
     * May be null, and then directory skips the old-location migration.
     */
    private final Path legacyGameDirectory;

    /** Creates an encrypted cache in the game's client configuration directory. */
    SybevexProfileTagAssetCache(Path configRoot) {
        this(configRoot, null);
    }

    /** Creates a cache and migrates the former game-adjacent plaintext entries. */
    SybevexProfileTagAssetCache(Path configRoot, Path legacyGameDirectory) {
        this.configRoot = configRoot;
        this.legacyGameDirectory = legacyGameDirectory;
    }

    /** Prepares the encrypted cache and old-location migration outside the main thread. */
    void prepare() {
        // Runs directory on the common pool so that creating folders and migrating happen off the
        // caller's thread; the future is dropped, so nothing waits on it.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                directory();
            } catch (IOException | IllegalArgumentException unavailable) {
                // Missing writable storage must not block the player.
                LOGGER.log(System.Logger.Level.DEBUG, "Encrypted badge cache preparation unavailable");
            }
        });
    }

    /** Returns a validated cached image, or downloads, validates and stores it. */
    java.util.concurrent.CompletableFuture<SybevexSocialRuntime.TagImageAsset> load(
            SybevexSocialRuntime.ProfileTagImage image,
            java.util.function.Supplier<java.util.concurrent.CompletableFuture<SybevexSocialRuntime.TagImageAsset>> download) {
        // read yields null for a missing or invalid entry, which selects the download branch; a
        // hit completes at once with no network work.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> read(image))
                .thenCompose(cached -> cached != null
                        ? java.util.concurrent.CompletableFuture.completedFuture(cached)
                        : download.get().thenApplyAsync(asset -> {
                            byte[] bytes = asset.bytes();
                            // Validation runs before store, so a mismatched download fails the
                            // returned future with IllegalArgumentException and is never written;
                            // storage errors inside store are swallowed, so the verified asset is
                            // still returned.
                            SybevexSocialRuntime.TagImageAsset verified = validate(image, bytes);
                            store(image, bytes);
                            return verified;
                        }));
    }

    /** Returns a fully validated cached image, or null when it is missing or corrupt. */
    SybevexSocialRuntime.TagImageAsset read(SybevexSocialRuntime.ProfileTagImage image) {
        try {
            Path directory = directory();
            Path file = directory.resolve(image.sha256() + ".ctex");
            // Symbolic links and files over the encrypted cap count as misses before any byte is
            // read.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(file) > MAX_BYTES + CIPHER_OVERHEAD) {
                return null;
            }
            byte[] stored;
            try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                // Reads one byte past the cap, at most 4194338 bytes, so a file that grew after
                // the size check is still rejected.
                stored = input.readNBytes(MAX_BYTES + CIPHER_OVERHEAD + 1);
            }
            if (stored.length > MAX_BYTES + CIPHER_OVERHEAD) {
                return null;
            }
            // Any IOException or IllegalArgumentException from decrypting or validating is caught
            // below and becomes a null miss.
            byte[] clear = SybevexTextureCacheCipher.decrypt(directory, image.sha256(), stored);
            try {
                return validate(image, clear);
            } finally {
                // Zeroing the decrypted copy depends on the returned asset holding its own copy of
                // the bytes.
                java.util.Arrays.fill(clear, (byte) 0);
            }
        } catch (IOException | IllegalArgumentException unavailable) {
            return null;
        }
    }

    /** Atomically replaces one cache entry after the image has been validated. */
    synchronized void store(SybevexSocialRuntime.ProfileTagImage image, byte[] bytes) {
        // A validation failure propagates to the caller as IllegalArgumentException; only storage
        // failures are logged and ignored.
        validate(image, bytes);
        try {
            writeEncrypted(directory(), image.sha256(), bytes);
        } catch (IOException | IllegalArgumentException unavailable) {
            // Downloads continue even when persistent storage is unavailable.
            LOGGER.log(System.Logger.Level.DEBUG, "Badge image could not be saved encrypted");
        }
    }

    /** Enforces the encrypted entry count and total budget before replacing one entry. */
    private static synchronized void writeEncrypted(Path directory, String hash, byte[] bytes) throws IOException {
        Path temporary = null;
        try {
            Path target = directory.resolve(hash + ".ctex");
            // The target is excluded from the sums, so replacing an entry never counts its old
            // size. Example: about 63.3 MiB already stored plus a new 1 MiB image exceeds 64 MiB,
            // and the write throws as soon as the running total crosses the budget.
            long total = 0;
            int entries = 0;
            try (var children = Files.newDirectoryStream(directory, "*.ctex")) {
                for (Path child : children) {
                    if (!child.equals(target) && Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        total += Files.size(child);
                        if (++entries >= MAX_ENTRIES
                                || total + bytes.length + (long) CIPHER_OVERHEAD > MAX_TOTAL_BYTES) {
                            throw new IOException("Badge cache budget reached");
                        }
                    }
                }
            }
            byte[] encrypted = SybevexTextureCacheCipher.encrypt(directory, hash, bytes);
            // The temporary file sits in the same folder, so the atomic move can succeed and
            // readers see either the old entry or the complete new one.
            temporary = Files.createTempFile(directory, "badge-", ".tmp");
            Files.write(temporary, encrypted);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this deletes nothing; after a failure it removes the partial
            // file.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    LOGGER.log(System.Logger.Level.DEBUG, "Badge cache temporary file could not be removed");
                }
            }
        }
    }

    /**
     * Runs on every read, store and prepare, so migration is attempted each time; matching
     * plaintext images are deleted on the way, so later passes find fewer files.
     */
    private Path directory() throws IOException {
        Files.createDirectories(configRoot);
        Path directory = SybevexTagCacheDirectory.open(configRoot);
        // The current cache folder is scanned too, so plaintext images left inside it are
        // encrypted in place.
        migratePlaintext(directory, directory);
        // The old folder is opened only when its tags path already exists, checked without
        // following links.
        if (legacyGameDirectory != null && Files.exists(
                legacyGameDirectory.resolve("sybevex/cache/tags"), LinkOption.NOFOLLOW_LINKS)) {
            migratePlaintext(SybevexTagCacheDirectory.open(legacyGameDirectory), directory);
        }
        return directory;
    }

    /** Adopts only bounded files whose bytes and content keys prove the old format. */
    private static synchronized void migratePlaintext(Path source, Path destination) throws IOException {
        try (var entries = Files.newDirectoryStream(source)) {
            for (Path legacy : entries) {
                String name = legacy.getFileName().toString();
                // Leftover temporary files are deleted only when they have at least four bytes and
                // start with one of the two accepted leading byte pairs; other temporary files
                // stay.
                if (name.matches("(badge-|cosmiq-tag-).*\\.tmp")
                        && Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)) {
                    byte[] prefix;
                    try (InputStream input = Files.newInputStream(legacy, LinkOption.NOFOLLOW_LINKS)) {
                        prefix = input.readNBytes(4);
                    }
                    if (prefix.length == 4 && ((prefix[0] & 0xFF) == 0x89 && prefix[1] == 'P'
                            || prefix[0] == 'G' && prefix[1] == 'I')) {
                        Files.deleteIfExists(legacy);
                    }
                    continue;
                }
                // Only names of 64 lowercase hex digits with an image extension are candidates;
                // anything else is left untouched.
                if (!name.matches("[0-9a-f]{64}\\.(png|gif|webp)")) {
                    continue;
                }
                byte[] clear = null;
                try {
                    if (!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)
                            || Files.size(legacy) > MAX_BYTES) {
                        continue;
                    }
                    try (InputStream input = Files.newInputStream(legacy, LinkOption.NOFOLLOW_LINKS)) {
                        clear = input.readNBytes(MAX_BYTES + 1);
                    }
                    String hash = name.substring(0, 64);
                    // An entry is re-encrypted only when its content hash equals its name, so a
                    // renamed or damaged file is dropped instead.
                    if (clear.length <= MAX_BYTES
                            && ContentHash.sha256(clear).hex().equals(hash)) {
                        // A full cache makes writeEncrypted throw IOException, which the catch
                        // below logs, and the plaintext is still removed.
                        writeEncrypted(destination, hash, clear);
                    }
                } catch (IOException unavailable) {
                    LOGGER.log(System.Logger.Level.DEBUG, "Discarding an unmigratable plaintext badge cache entry");
                } finally {
                    if (clear != null) {
                        java.util.Arrays.fill(clear, (byte) 0);
                    }
                    // Runs after a skip, a failure or a successful copy, so every candidate
                    // plaintext file is deleted once its name has matched.
                    Files.deleteIfExists(legacy);
                }
            }
        }
    }

    /**
     * Accepted only within the size cap, with a SHA-256 hex equal to the server hash and a sprite
     * sheet matching the frame count and ticks per frame. The returned asset holds a copy of these
     * bytes.
     */
    private static SybevexSocialRuntime.TagImageAsset validate(
            SybevexSocialRuntime.ProfileTagImage image, byte[] bytes) {
        // The size check comes first, so oversized input is rejected before any hashing or sprite
        // decoding.
        if (bytes.length > MAX_BYTES || !ContentHash.sha256(bytes).hex().equals(image.sha256())
                || !new TagSpriteSheetValidator()
                        .validate(bytes, image.frameCount(), image.ticksPerFrame()).valid()) {
            throw new IllegalArgumentException("Cached badge does not match the server image metadata");
        }
        return new SybevexSocialRuntime.TagImageAsset(image.sha256(), bytes);
    }
}
