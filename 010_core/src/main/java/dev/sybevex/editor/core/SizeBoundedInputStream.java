/*
 * Wraps a stream and keeps a running total of bytes returned or skipped, throwing an IOException
 * from the call that pushes the total past the limit. Every read path goes through count, so the
 * total holds across mixed single-byte reads, array reads and skips.
 */
package dev.sybevex.editor.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes bytes through until more than {@code maximumBytes} have been read, then fails. */
final class SizeBoundedInputStream extends FilterInputStream {
    private final long maximumBytes;
    private long read;

    SizeBoundedInputStream(InputStream input, long maximumBytes) {
        super(input);
        if (maximumBytes < 0L) {
            throw new IllegalArgumentException("The byte limit cannot be negative");
        }
        this.maximumBytes = maximumBytes;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        // A return of -1 marks the end of the stream and is not counted.
        if (value >= 0) {
            count(1);
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            count(count);
        }
        return count;
    }

    @Override
    public long skip(long length) throws IOException {
        long skipped = super.skip(length);
        if (skipped > 0L) {
            count(skipped);
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Reporting no mark support keeps callers from rewinding, which would let bytes be read
        // again without the count going back.
        return false;
    }

    private void count(long bytes) throws IOException {
        read += bytes;
        // Exactly maximumBytes is allowed: with a limit of 4, reading 4 bytes succeeds and the
        // fifth throws, and the bytes of the failing read are already in the buffer when it
        // throws.
        if (read > maximumBytes) {
            throw new IOException("Input exceeds the " + maximumBytes + " byte limit");
        }
    }
}
