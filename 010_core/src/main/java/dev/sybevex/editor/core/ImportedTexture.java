/*
 * Keeps a PNG texture either as a private in-memory byte copy or as a byte range inside a file,
 * which may be stored as raw bytes or as base64 text. Every read goes through openRange, which
 * returns a stream over part of the decoded bytes. In-memory data is served from the array. Raw
 * file data comes from a positioned FileChannel. Base64 data is decoded starting at the enclosing
 * 4-character group. The cape factories take pixel width and frame height from the animation
 * metadata and fix the logical UV size at 64x32.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Objects;

public final class ImportedTexture {
    private static final int FILE_READ_BUFFER_BYTES = 64 * 1024;

    private final ContentHash hash;
    private final byte[] pngBytes;
    private final Path sourcePath;
    /**
     * File position where the stored bytes begin; 0 for in-memory textures.
     */
    private final long sourceOffset;
    /**
     * Decoded PNG length; every range check in openRange is measured against it.
     */
    private final int sourceLength;
    /**
     * Length of the bytes as stored in the file; it equals sourceLength unless the data is base64.
     */
    private final int sourceEncodedLength;
    private final boolean base64Encoded;
    private final int width;
    private final int height;
    private final int uvWidth;
    private final int uvHeight;
    private final CapeAnimationMetadata capeAnimation;

    /**
     * Uses the pixel size as the logical UV size.
     */
    public ImportedTexture(ContentHash hash, byte[] pngBytes, int width, int height) {
        this(hash, pngBytes, width, height, width, height);
    }

    public ImportedTexture(ContentHash hash, byte[] pngBytes, int width, int height, int uvWidth, int uvHeight) {
        // An empty array gives a sourceLength of 0, which the storage check rejects.
        this(hash, pngBytes, null, 0L, pngBytes.length, pngBytes.length, false, width, height, uvWidth, uvHeight, null);
    }

    private ImportedTexture(
            ContentHash hash,
            byte[] pngBytes,
            Path sourcePath,
            long sourceOffset,
            int sourceLength,
            int sourceEncodedLength,
            boolean base64Encoded,
            int width,
            int height,
            int uvWidth,
            int uvHeight,
            CapeAnimationMetadata capeAnimation
    ) {
        this.hash = Objects.requireNonNull(hash, "hash");
        // Clones the array so the caller cannot change the texture afterwards.
        this.pngBytes = pngBytes == null ? null : pngBytes.clone();
        this.sourcePath = sourcePath;
        this.sourceOffset = sourceOffset;
        this.sourceLength = sourceLength;
        this.sourceEncodedLength = sourceEncodedLength;
        this.base64Encoded = base64Encoded;
        if (width <= 0 || height <= 0 || uvWidth <= 0 || uvHeight <= 0) {
            throw new IllegalArgumentException("Texture and logical UV dimensions must be positive");
        }
        // Exactly one of pngBytes and sourcePath must be set, both lengths must be at least 1 and
        // the offset must not be negative. Base64 storage is only allowed with a file.
        if ((pngBytes == null) == (sourcePath == null)
                || sourceOffset < 0
                || sourceLength < 1
                || sourceEncodedLength < 1
                || (base64Encoded && sourcePath == null)) {
            throw new IllegalArgumentException("Texture storage is invalid");
        }
        this.width = width;
        this.height = height;
        this.uvWidth = uvWidth;
        this.uvHeight = uvHeight;
        this.capeAnimation = capeAnimation;
    }

    /**
     * The path is stored as an absolute, normalized path. Raw bytes make the stored length the
     * same as the decoded length.
     */
    public static ImportedTexture fileBackedCape(
            ContentHash hash,
            Path sourcePath,
            long sourceOffset,
            int sourceLength,
            CapeAnimationMetadata animation
    ) {
        Objects.requireNonNull(animation, "animation");
        return new ImportedTexture(
                hash,
                null,
                Objects.requireNonNull(sourcePath, "sourcePath").toAbsolutePath().normalize(),
                sourceOffset,
                sourceLength,
                sourceLength,
                false,
                animation.width(),
                animation.frameHeight(),
                64,
                32,
                animation
        );
    }

    public static ImportedTexture inMemoryCape(
            ContentHash hash,
            byte[] pngBytes,
            CapeAnimationMetadata animation
    ) {
        Objects.requireNonNull(animation, "animation");
        return new ImportedTexture(
                hash,
                Objects.requireNonNull(pngBytes, "pngBytes"),
                null,
                0L,
                pngBytes.length,
                pngBytes.length,
                false,
                animation.width(),
                animation.frameHeight(),
                64,
                32,
                animation
        );
    }

    /**
     * base64Offset and base64Length locate the encoded text in the file. decodedLength becomes
     * sourceLength, so callers ask for ranges in decoded bytes.
     */
    public static ImportedTexture base64FileBackedCape(
            ContentHash hash,
            Path sourcePath,
            long base64Offset,
            int base64Length,
            int decodedLength,
            CapeAnimationMetadata animation
    ) {
        Objects.requireNonNull(animation, "animation");
        return new ImportedTexture(
                hash,
                null,
                Objects.requireNonNull(sourcePath, "sourcePath").toAbsolutePath().normalize(),
                base64Offset,
                decodedLength,
                base64Length,
                true,
                animation.width(),
                animation.frameHeight(),
                64,
                32,
                animation
        );
    }

    public ContentHash hash() {
        return hash;
    }

    /**
     * In-memory textures return a fresh copy. File-backed ones reread the file on every call, and
     * an IOException is rethrown as IllegalStateException.
     */
    public byte[] pngBytes() {
        if (pngBytes != null) return pngBytes.clone();
        try (InputStream input = openStream()) {
            return input.readAllBytes();
        } catch (IOException failure) {
            throw new IllegalStateException("Could not read file-backed texture " + hash, failure);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int uvWidth() {
        return uvWidth;
    }

    public int uvHeight() {
        return uvHeight;
    }

    /**
     * Reports the decoded PNG size, not the length of any base64 text.
     */
    public int encodedBytes() {
        return sourceLength;
    }

    public boolean fileBacked() {
        return sourcePath != null;
    }

    public CapeAnimationMetadata capeAnimation() {
        return capeAnimation;
    }

    public InputStream openStream() throws IOException {
        return openRange(0L, sourceLength);
    }

    /**
     * Offsets and lengths are in decoded bytes. The subtraction form avoids overflow in offset +
     * length. With sourceLength 100, offset 90 and length 20, 20 > 10 so the call throws. A
     * zero-length range at offset 100 is allowed.
     */
    public InputStream openRange(long offset, long length) throws IOException {
        if (offset < 0
                || length < 0
                || offset > sourceLength
                || length > sourceLength - offset) {
            throw new IOException("Texture range is outside the encoded asset");
        }
        if (pngBytes != null) {
            // toIntExact cannot fail here, because for in-memory data sourceLength is the array
            // length.
            return new ByteArrayInputStream(pngBytes, Math.toIntExact(offset), Math.toIntExact(length));
        }
        if (base64Encoded) return openBase64Range(offset, length);
        if (!Files.isRegularFile(sourcePath)) {
            throw new IOException("The file-backed texture is no longer available");
        }
        // The channel is passed to the returned stream, and closing that stream closes it. If
        // anything fails before the handoff, the catch below closes it.
        FileChannel channel = FileChannel.open(sourcePath, StandardOpenOption.READ);
        try {
            // addExact throws ArithmeticException on overflow, which the RuntimeException branch
            // handles.
            channel.position(Math.addExact(sourceOffset, offset));
            return new BoundedChannelInputStream(channel, length);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /**
     * Every 4 base64 characters decode to 3 bytes, so reading starts at the group holding offset
     * and the first bytes are skipped. Example: offset 7 and length 5 give quartet 2, prefix 1,
     * encodedOffset 8, decodedNeeded 6 and encodedNeeded 8. This arithmetic only holds for text
     * without line breaks, which the basic decoder also rejects.
     */
    private InputStream openBase64Range(long offset, long length) throws IOException {
        // An empty range returns before the file check, so it succeeds even when the file is gone.
        if (length == 0L) return new ByteArrayInputStream(new byte[0]);
        if (!Files.isRegularFile(sourcePath)) {
            throw new IOException("The file-backed texture is no longer available");
        }
        long quartet = offset / 3L;
        int decodedPrefix = (int) (offset % 3L);
        long encodedOffset = Math.multiplyExact(quartet, 4L);
        long decodedNeeded = Math.addExact(decodedPrefix, length);
        long encodedNeeded = Math.multiplyExact((decodedNeeded + 2L) / 3L, 4L);
        // Rounding up to whole groups can pass the end of the encoded text near the last bytes, so
        // the read is capped at the characters that remain.
        encodedNeeded = Math.min(encodedNeeded, sourceEncodedLength - encodedOffset);

        FileChannel channel = FileChannel.open(sourcePath, StandardOpenOption.READ);
        try {
            channel.position(Math.addExact(sourceOffset, encodedOffset));
            InputStream encoded = new BufferedInputStream(
                    new BoundedChannelInputStream(channel, encodedNeeded),
                    FILE_READ_BUFFER_BYTES
            );
            InputStream decoded = Base64.getDecoder().wrap(encoded);
            // skipNBytes throws EOFException if the decoded data ends inside the prefix.
            decoded.skipNBytes(decodedPrefix);
            // Stops after exactly length decoded bytes and turns an early end into an IOException.
            return new ExactLengthInputStream(decoded, length);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /**
     * Reads at most remaining bytes from the channel. An end of file before that count is reached
     * throws instead of giving a short stream.
     */
    private static final class BoundedChannelInputStream extends FilterInputStream {
        private long remaining;

        private BoundedChannelInputStream(FileChannel channel, long remaining) {
            super(Channels.newInputStream(channel));
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0L) return -1;
            int value = super.read();
            if (value < 0) throw new IOException("File-backed texture is truncated");
            remaining--;
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, bytes.length);
            if (remaining == 0L) return -1;
            // The cast is safe because the minimum is at most the int length.
            int requested = (int) Math.min(length, remaining);
            int read = super.read(bytes, offset, requested);
            if (read < 0) throw new IOException("File-backed texture is truncated");
            remaining -= read;
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            // Skips are also limited to remaining, so the count never goes below zero.
            long skipped = super.skip(Math.min(count, remaining));
            remaining -= skipped;
            return skipped;
        }
    }

    /**
     * Same limit-and-truncation rule as BoundedChannelInputStream, applied to decoded base64
     * output.
     */
    private static final class ExactLengthInputStream extends FilterInputStream {
        private long remaining;

        private ExactLengthInputStream(InputStream input, long remaining) {
            super(input);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0L) return -1;
            int value = super.read();
            if (value < 0) throw new IOException("Base64-backed texture is truncated");
            remaining--;
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, bytes.length);
            if (remaining == 0L) return -1;
            int requested = (int) Math.min(length, remaining);
            int read = super.read(bytes, offset, requested);
            if (read < 0) throw new IOException("Base64-backed texture is truncated");
            remaining -= read;
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            long skipped = super.skip(Math.min(count, remaining));
            remaining -= skipped;
            return skipped;
        }
    }
}
