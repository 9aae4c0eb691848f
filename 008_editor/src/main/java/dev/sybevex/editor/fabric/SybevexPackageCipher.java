/*
 * Encrypts a package into a file of fixed-size AES-GCM blocks and later reads it back at random
 * offsets. encrypt streams plaintext block by block, checking the total length and SHA-256 hex
 * hash against the expected values. open checks the envelope and returns a Reader that decrypts
 * and caches one block at a time. Both sides derive the AES key by computing HMAC-SHA256 over the
 * header, keyed with the directory key from SybevexTextureCacheCipher. Each block's nonce and
 * authenticated data include its index, so blocks are bound to their position, the header and the
 * hash.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated random-access envelope for packages. The package is stored on
 * disk only as encrypted blocks; reads decrypt one block at a time.
 */
final class SybevexPackageCipher {
    /**
     * Upper limit on plaintext size, which open enforces. It also keeps index*BLOCK inside int
     * range.
     */
    static final int MAX_BYTES = 500 * 1_024 * 1_024;
    static final int BLOCK = 64 * 1_024;
    /**
     * Header layout: 8 magic bytes, an 8-byte size at offset 8, then 16 salt bytes, for 32 in
     * total. The whole header is both the key-derivation input and authenticated data.
     */
    static final int HEADER_BYTES = 32;
    private static final byte[] MAGIC = "CMQPKG01".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private SybevexPackageCipher() {
    }

    static void encrypt(Path directory, String hash, int size, InputStream input, OutputStream output) throws IOException {
        // A fresh random salt per package makes the header, and so the derived key, different each
        // time. This lets the block-index nonce scheme restart at 0 for every file.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] header = ByteBuffer.allocate(HEADER_BYTES).put(MAGIC).putLong(size).put(salt).array();
        byte[] clear = new byte[BLOCK];
        try {
            SecretKey key = derive(directory, header);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            output.write(header);
            int remaining = size;
            int index = 0;
            while (remaining > 0) {
                int length = Math.min(BLOCK, remaining);
                // A short read before size bytes have arrived aborts the encryption. Some header
                // and block data may already have been written to output.
                if (input.readNBytes(clear, 0, length) != length) {
                    throw new IOException("Package ended early");
                }
                digest.update(clear, 0, length);
                // Each stored block is the ciphertext plus a 16-byte GCM tag, which is the
                // per-block overhead that open expects.
                output.write(cipher(Cipher.ENCRYPT_MODE, key, header, hash, index).doFinal(clear, 0, length));
                remaining -= length;
                index++;
            }
            // One extra readable byte, or a digest that differs from hash, rejects the package
            // after all blocks have been written. Callers must discard the output when this
            // throws.
            if (input.read() != -1 || !hash.equals(HexFormat.of().formatHex(digest.digest()))) {
                throw new IOException("Package length or hash mismatch");
            }
        } catch (GeneralSecurityException failure) {
            throw new IOException("Package encryption failed", failure);
        } finally {
            // The plaintext buffer is wiped whether encryption succeeds or fails.
            Arrays.fill(clear, (byte) 0);
        }
    }

    static Reader open(Path encrypted, String hash) throws IOException {
        FileChannel source = FileChannel.open(encrypted, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
        try {
            byte[] header = new byte[HEADER_BYTES];
            readFully(source, ByteBuffer.wrap(header), 0);
            long size = ByteBuffer.wrap(header).getLong(8);
            // The expected file length is the header plus the size plus one 16-byte tag per block.
            // For example, size 100000 uses 2 blocks, so the file must be 32+100000+32=100064
            // bytes.
            if (!Arrays.equals(MAGIC, Arrays.copyOf(header, 8)) || size < 18 || size > MAX_BYTES
                    || source.size() != HEADER_BYTES + size + 16L * ((size + BLOCK - 1) / BLOCK)) {
                throw new IOException("Invalid encrypted package envelope");
            }
            // The key is derived from the file's parent directory, so the file only opens beside
            // the directory key it was written with.
            return new Reader(source, hash, header, Math.toIntExact(size), derive(encrypted.getParent(), header));
        } catch (IOException | RuntimeException | GeneralSecurityException failure) {
            // On any failure the channel is closed here, because no Reader takes ownership of it.
            source.close();
            throw new IOException("Could not open encrypted package", failure);
        }
    }

    private static SecretKey derive(Path directory, byte[] header) throws IOException, GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(SybevexTextureCacheCipher.key(directory));
        byte[] derived = mac.doFinal(header);
        try {
            return new SecretKeySpec(derived, "AES");
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] header, String hash, int index)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte nonce is eight zero bytes followed by the 4-byte block index. It is unique
        // per block under one salted key.
        cipher.init(mode, key, new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(0L).putInt(index).array()));
        // Binding the header, the expected hash and the index as authenticated data makes a block
        // fail to decrypt if it is moved, or checked against a different hash or header.
        cipher.updateAAD(header);
        cipher.updateAAD(hash.getBytes(StandardCharsets.US_ASCII));
        cipher.updateAAD(ByteBuffer.allocate(4).putInt(index).array());
        return cipher;
    }

    /**
     * Positional reads loop until the buffer is full and do not move the channel position. End of
     * stream before that is treated as truncation.
     */
    private static void readFully(FileChannel source, ByteBuffer target, long position) throws IOException {
        while (target.hasRemaining()) {
            int count = source.read(target, position);
            if (count < 0) {
                throw new IOException("Encrypted package was truncated");
            }
            position += count;
        }
    }

    static final class Reader implements AutoCloseable {
        private final FileChannel source;
        private final String hash;
        private final byte[] header;
        private final SecretKey key;
        final int size;
        /**
         * Holds one decrypted block. -1 means no block is cached.
         */
        private int cachedIndex = -1;
        private byte[] clear = new byte[0];

        private Reader(FileChannel source, String hash, byte[] header, int size, SecretKey key) {
            this.source = source;
            this.hash = hash;
            this.header = header;
            this.size = size;
            this.key = key;
        }

        /**
         * Synchronized because every read shares the single cached block.
         */
        synchronized int read(ByteBuffer target, long position) throws IOException {
            if (position < 0) {
                throw new IllegalArgumentException("Negative package position");
            }
            if (!target.hasRemaining()) {
                return 0;
            }
            if (position >= size) {
                return -1;
            }
            int total = 0;
            while (target.hasRemaining() && position < size) {
                // For example, position 70000 falls in block 1, at offset 70000-65536=4464.
                int index = Math.toIntExact(position / BLOCK);
                if (cachedIndex != index) {
                    // The old plaintext is wiped and the cache marked empty before decrypting. If
                    // authentication fails, no stale block remains marked as valid.
                    Arrays.fill(clear, (byte) 0);
                    cachedIndex = -1;
                    // Only the last block can be short. For size 100000, block 1 holds
                    // 100000-65536=34464 bytes.
                    int length = Math.min(BLOCK, size - index * BLOCK);
                    byte[] stored = new byte[length + 16];
                    // Stored blocks are each BLOCK+16 bytes wide after the header, so block 1
                    // starts at byte 32+65552=65584. The long cast keeps this from overflowing.
                    SybevexPackageCipher.readFully(source, ByteBuffer.wrap(stored), HEADER_BYTES + index * (long) (BLOCK + 16));
                    try {
                        clear = SybevexPackageCipher.cipher(Cipher.DECRYPT_MODE, key, header, hash, index)
                                .doFinal(stored);
                    } catch (GeneralSecurityException failure) {
                        throw new IOException("Package authentication failed", failure);
                    }
                    cachedIndex = index;
                }
                int offset = (int) (position % BLOCK);
                // A read may span blocks. The loop decrypts the next block when position crosses a
                // boundary, and it stops at size, so total can be smaller than target's space.
                int count = Math.min(target.remaining(), clear.length - offset);
                target.put(clear, offset, count);
                total += count;
                position += count;
            }
            return total;
        }

        @Override
        public synchronized void close() throws IOException {
            // The cached plaintext is wiped before the channel is closed.
            Arrays.fill(clear, (byte) 0);
            cachedIndex = -1;
            source.close();
        }
    }
}
