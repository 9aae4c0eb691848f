/*
 * Encrypts and decrypts texture-cache entries with AES-GCM under one 32-byte key kept per cache
 * directory. An entry is the 5-byte HEADER, a random 12-byte nonce, then the ciphertext with its
 * 16-byte tag. HEADER and the entry's hash are bound as associated data, so an entry decrypts only
 * under the hash it was written with. key creates the key file if missing and loads it under both
 * an in-process lock and a file lock; on Windows the key is wrapped with Crypt32Util, elsewhere it
 * is stored raw in an owner-only file. Each encrypt and decrypt call reads the key file again.
 */
package dev.sybevex.editor.fabric;

import com.sun.jna.platform.win32.Crypt32Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Authenticated local encryption for private Sybevex texture-cache entries. */
final class SybevexTextureCacheCipher {
    /**
     * 33 = 5 header + 12 nonce + 16 tag bytes, the size of an entry that holds empty clear data.
     */
    static final int OVERHEAD = 33;
    private static final byte[] HEADER = {'C', 'M', 'Q', 'T', 1};
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .startsWith("Windows");

    private SybevexTextureCacheCipher() {}

    static byte[] encrypt(Path directory, String hash, byte[] clear) throws IOException {
        try {
            byte[] nonce = new byte[12];
            // A fresh random nonce per entry, because GCM must never reuse a nonce under the same
            // key.
            RANDOM.nextBytes(nonce);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key(directory), nonce, hash);
            byte[] encrypted = cipher.doFinal(clear);
            return ByteBuffer.allocate(HEADER.length + nonce.length + encrypted.length)
                    .put(HEADER).put(nonce).put(encrypted).array();
        } catch (GeneralSecurityException failure) {
            throw new IOException("Texture cache encryption failed", failure);
        }
    }

    static byte[] decrypt(Path directory, String hash, byte[] stored) throws IOException {
        // The || short-circuits, so the header copy only runs once the entry is at least 33 bytes
        // long.
        if (stored.length < OVERHEAD
                || !java.util.Arrays.equals(HEADER, java.util.Arrays.copyOf(stored, HEADER.length))) {
            throw new IOException("Unsupported encrypted texture cache entry");
        }
        try {
            byte[] nonce = java.util.Arrays.copyOfRange(
                    stored, HEADER.length, HEADER.length + 12);
            return cipher(Cipher.DECRYPT_MODE, key(directory), nonce, hash)
                    .doFinal(stored, HEADER.length + 12, stored.length - HEADER.length - 12);
        } catch (GeneralSecurityException failure) {
            throw new IOException("Texture cache authentication failed", failure);
        }
    }

    private static Cipher cipher(
            int mode,
            javax.crypto.SecretKey key,
            byte[] nonce,
            String hash
    ) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(HEADER);
        // The hash ties the ciphertext to its entry name, so a file copied under another hash's
        // name fails authentication.
        cipher.updateAAD(hash.getBytes(StandardCharsets.US_ASCII));
        return cipher;
    }

    /**
     * synchronized because a FileLock only excludes other processes; a second lock attempt from
     * the same JVM would throw OverlappingFileLockException.
     */
    static synchronized javax.crypto.SecretKey key(Path directory) throws IOException {
        Path path = directory.resolve(".texture-key");
        try (FileChannel channel = FileChannel.open(
                directory.resolve(".texture-key.lock"),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
                FileLock ignored = channel.lock()) {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                createKey(directory, path);
            }
            // Checked after any creation: a link, a non-regular file or one over 4096 bytes is
            // refused.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) > 4_096L) {
                throw new IOException("Invalid texture cache key file");
            }
            // Owner-only permissions are reapplied on every load outside Windows.
            if (!WINDOWS) {
                Files.setPosixFilePermissions(path,
                        PosixFilePermissions.fromString("rw-------"));
            }
            byte[] stored;
            try (java.io.InputStream input = Files.newInputStream(
                    path, LinkOption.NOFOLLOW_LINKS)) {
                // Reading at most 4097 bytes lets the length test below catch a file that grew
                // after the size check.
                stored = input.readNBytes(4_097);
            }
            // The first byte records the protection, 1 for Crypt32Util-wrapped and 2 for raw, so a
            // file from the other platform type is refused; at least one key byte must follow.
            if (stored.length < 2 || stored.length > 4_096
                    || stored[0] != (WINDOWS ? 1 : 2)) {
                throw new IOException("Unsupported texture cache key protection");
            }
            byte[] protectedKey =
                    java.util.Arrays.copyOfRange(stored, 1, stored.length);
            byte[] clear = WINDOWS
                    ? Crypt32Util.cryptUnprotectData(protectedKey) : protectedKey;
            try {
                if (clear.length != 32) {
                    throw new IOException("Invalid texture cache key size");
                }
                return new SecretKeySpec(clear, "AES");
            } finally {
                // SecretKeySpec copies the key bytes, so zeroing these buffers leaves the returned
                // key intact.
                java.util.Arrays.fill(clear, (byte)0);
                java.util.Arrays.fill(protectedKey, (byte)0);
                java.util.Arrays.fill(stored, (byte)0);
            }
        } catch (RuntimeException failure) {
            throw new IOException(
                    "Texture cache key protection is unavailable", failure);
        }
    }

    /**
     * Generates 32 random bytes, prefixes the protection byte, writes them to a temp file in the
     * same directory and atomically moves it to the target, so readers never see a partial key.
     * Outside Windows the directory must support POSIX attributes so the temp file is owner-only
     * from creation.
     */
    private static void createKey(Path directory, Path target) throws IOException {
        byte[] clear = new byte[32];
        RANDOM.nextBytes(clear);
        Path temporary = null;
        try {
            if (!WINDOWS
                    && !Files.getFileStore(directory)
                            .supportsFileAttributeView("posix")) {
                throw new IOException(
                        "Private texture cache key storage is unavailable");
            }
            byte[] protectedKey = WINDOWS
                    ? Crypt32Util.cryptProtectData(clear) : clear.clone();
            byte[] stored = ByteBuffer.allocate(protectedKey.length + 1)
                    .put((byte)(WINDOWS ? 1 : 2))
                    .put(protectedKey).array();
            try {
                temporary = WINDOWS
                        ? Files.createTempFile(directory, "key-", ".tmp")
                        : Files.createTempFile(directory, "key-", ".tmp",
                                PosixFilePermissions.asFileAttribute(
                                        PosixFilePermissions.fromString("rw-------")));
                Files.write(temporary, stored);
                Files.move(temporary, target,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                java.util.Arrays.fill(protectedKey, (byte)0);
                java.util.Arrays.fill(stored, (byte)0);
            }
        } finally {
            java.util.Arrays.fill(clear, (byte)0);
            if (temporary != null) {
                // After a successful move the temp file no longer exists; this only removes a
                // leftover when writing or moving failed.
                Files.deleteIfExists(temporary);
            }
        }
    }
}
