/*
 * Walks the chunks of a PNG one at a time. The constructor checks the signature and places the
 * cursor after it. Each next call checks bounds and the CRC of the chunk at the cursor, advances
 * past it and returns its position. Callers stop at a chunk reporting finalChunk, because calling
 * next at the end throws a truncation error. Failures come out as an exception carrying an error
 * code.
 */
package dev.sybevex.asset;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/** Fully bounded PNG chunk iterator with mandatory CRC verification. */
final class TagPngChunkReader {
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

    private final byte[] bytes;
    /**
     * The start of the next unread chunk; it moves only after a chunk passes every check.
     */
    private int offset = SIGNATURE.length;

    TagPngChunkReader(byte[] bytes) throws InvalidPngException {
        this.bytes = bytes;
        if (bytes.length < SIGNATURE.length
                || !Arrays.equals(SIGNATURE, Arrays.copyOf(bytes, SIGNATURE.length))) {
            throw invalid("tag.image.type", "Tag image must be a canonical PNG sprite sheet");
        }
    }

    /**
     * For example, a chunk at offset 8 with length 13 has its type at 12, data at 16 and CRC at
     * 29, and leaves the cursor at 33.
     */
    TagPngChunk next() throws InvalidPngException {
        require(offset, 12, "tag.image.truncated", "Truncated PNG chunk");
        long declaredLength = unsignedInt(bytes, offset);
        // The sum is computed in long so a huge declared length cannot wrap past the bounds check.
        if (declaredLength > Integer.MAX_VALUE || declaredLength + 12L > bytes.length - offset) {
            throw invalid("tag.image.chunk", "PNG chunk length exceeds the image bytes");
        }
        int length = (int) declaredLength;
        int typeOffset = offset + 4;
        int dataOffset = offset + 8;
        String type = new String(bytes, typeOffset, 4, StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(bytes, typeOffset, length + 4);
        if (crc.getValue() != unsignedInt(bytes, dataOffset + length)) {
            throw invalid("tag.image.crc", "PNG chunk checksum does not match");
        }
        offset = dataOffset + length + 4;
        // finalChunk is true only when the CRC ends exactly at the last byte of the array.
        return new TagPngChunk(type, dataOffset, length, offset == bytes.length);
    }

    /**
     * Beyond Java array indexing there is no bounds check, so an index past length - 4 throws
     * ArrayIndexOutOfBoundsException rather than InvalidPngException.
     */
    long unsignedInt(int at) {
        return unsignedInt(bytes, at);
    }

    private void require(int start, int length, String code, String message)
            throws InvalidPngException {
        // Written as start > bytes.length - length so that no int sum can overflow.
        if (start < 0 || length < 0 || start > bytes.length - length) {
            throw invalid(code, message);
        }
    }

    private static long unsignedInt(byte[] data, int at) {
        return ((long) (data[at] & 0xff) << 24)
                | ((long) (data[at + 1] & 0xff) << 16)
                | ((long) (data[at + 2] & 0xff) << 8)
                | (long) (data[at + 3] & 0xff);
    }

    private static InvalidPngException invalid(String code, String message) {
        return new InvalidPngException(code, message);
    }

    static final class InvalidPngException extends Exception {
        private static final long serialVersionUID = 1L;
        private final String code;

        InvalidPngException(String code, String message) {
            super(message);
            this.code = code;
        }

        /**
         * Lets callers turn a failure into a coded issue.
         */
        String code() { return code; }
    }
}
