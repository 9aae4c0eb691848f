/*
 * Checks a badge image from its raw bytes without decoding pixels. validate bounds the size, picks
 * PNG or GIF by the leading signature and walks that format's blocks. Any format problem is thrown
 * as a private exception carrying an error code, which validate turns into a failed result with
 * one error issue. The PNG walk verifies each chunk's CRC, requires a first 13-byte IHDR with an
 * allowed square size, rejects the animation control chunk, and needs image data before a final
 * empty IEND. The GIF walk sums frame delays, counts image descriptors and requires the trailer at
 * the exact end.
 */
package dev.sybevex.asset;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;

/** Bounded, renderer-independent PNG and animated GIF badge validator. */
public final class BadgeAssetValidator {
    /**
     * The eight-byte PNG file signature; parsePng starts reading chunks right after its length.
     */
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

    /**
     * Returns either metadata with an empty issue list, or null metadata with a single ERROR
     * issue; null input throws instead. An empty or oversized array is rejected before parsing, so
     * the parsers never see more than MAX_BADGE_BYTES.
     */
    public ValidationResult<BadgeAssetMetadata> validate(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        if (bytes.length == 0 || bytes.length > AssetLimits.MAX_BADGE_BYTES) {
            return invalid("badge.size", "Badge must be 1-" + AssetLimits.MAX_BADGE_BYTES + " bytes");
        }
        // The parsers enforce every limit the metadata constructor checks, so only
        // BadgeFormatException is expected from them here.
        try {
            if (startsWith(bytes, PNG_SIGNATURE)) {
                return valid(parsePng(bytes));
            }
            // GIF87a and GIF89a are the two GIF version headers accepted.
            if (startsWith(bytes, ascii("GIF87a")) || startsWith(bytes, ascii("GIF89a"))) {
                return valid(parseGif(bytes));
            }
            return invalid("badge.type", "Badge must have a valid PNG or GIF signature");
        } catch (BadgeFormatException failure) {
            return invalid(failure.code, failure.getMessage());
        }
    }

    private static BadgeAssetMetadata parsePng(byte[] data) throws BadgeFormatException {
        int offset = PNG_SIGNATURE.length;
        boolean sawHeader = false;
        boolean sawData = false;
        int dimension = 0;
        while (offset < data.length) {
            // Each chunk is 4 length bytes, 4 type bytes, the data and 4 CRC bytes, hence the
            // 12-byte minimum.
            requireRemaining(data, offset, 12, "badge.png.truncated", "Truncated PNG chunk");
            long declaredLength = unsignedInt(data, offset);
            // The sum is done in long, so a length near 2^32 cannot wrap. For example, at offset 8
            // in a 100-byte file, 92 bytes remain; a declared length of 81 needs 93 and is
            // rejected.
            if (declaredLength > Integer.MAX_VALUE || declaredLength + 12L > data.length - offset) {
                throw format("badge.png.chunk", "PNG chunk length exceeds the badge bytes");
            }
            int chunkLength = (int) declaredLength;
            String type = new String(data, offset + 4, 4, StandardCharsets.US_ASCII);
            // The CRC covers the type and data, chunkLength + 4 bytes, and is stored right after
            // the data.
            verifyPngCrc(data, offset + 4, chunkLength + 4, offset + 8 + chunkLength);
            // The first chunk must be IHDR; width and height are its first two big-endian
            // four-byte fields.
            if (!sawHeader) {
                if (!"IHDR".equals(type) || chunkLength != 13) {
                    throw format("badge.png.header", "PNG must begin with a 13-byte IHDR chunk");
                }
                int width = positiveInt(data, offset + 8, "badge.dimensions");
                int height = positiveInt(data, offset + 12, "badge.dimensions");
                dimension = requireSquareDimension(width, height);
                sawHeader = true;
            } else if ("IHDR".equals(type)) {
                throw format("badge.png.header", "PNG contains more than one IHDR chunk");
            }
            // acTL marks an animated PNG; only static PNGs are accepted, so animation must come as
            // GIF.
            if ("acTL".equals(type)) {
                throw format("badge.png.animated", "Animated PNG is not supported; use GIF animation");
            }
            if ("IDAT".equals(type)) {
                sawData = true;
            }
            // The offset moves past the whole chunk before the IEND check, so that offset ==
            // data.length then confirms no bytes trail IEND.
            offset += 12 + chunkLength;
            if ("IEND".equals(type)) {
                if (chunkLength != 0 || !sawData || offset != data.length) {
                    throw format("badge.png.end", "PNG must end after an empty IEND chunk and contain image data");
                }
                return new BadgeAssetMetadata(BadgeMediaType.PNG, dimension, 1, 0L, data.length);
            }
        }
        throw format("badge.png.end", "PNG is missing its IEND chunk");
    }

    private static BadgeAssetMetadata parseGif(byte[] data) throws BadgeFormatException {
        requireRemaining(data, 0, 13, "badge.gif.truncated", "Truncated GIF header");
        // The GIF logical screen width and height are little-endian shorts at offsets 6 and 8,
        // right after the six-byte signature.
        int width = unsignedShort(data, 6);
        int height = unsignedShort(data, 8);
        int dimension = requireSquareDimension(width, height);
        int packed = data[10] & 0xff;
        int offset = 13;
        // Bit 0x80 of the packed byte flags a global color table of 3 * 2^(n+1) bytes, n being the
        // low three bits; n = 7 skips 3 * 256 = 768 bytes.
        if ((packed & 0x80) != 0) {
            offset = skip(data, offset, 3 * (1 << ((packed & 0x07) + 1)), "badge.gif.colors");
        }

        int frames = 0;
        long duration = 0L;
        // Holds the delay from the latest graphic control extension until the next image
        // descriptor consumes it; a second extension before any image overwrites it.
        int pendingDelayMillis = 0;
        while (offset < data.length) {
            // 0x3b is the trailer, 0x21 an extension and 0x2c an image descriptor; any other
            // marker is rejected below.
            int marker = data[offset++] & 0xff;
            if (marker == 0x3b) {
                if (frames == 0 || offset != data.length) {
                    throw format("badge.gif.end", "GIF must contain a frame and end at its trailer");
                }
                return new BadgeAssetMetadata(BadgeMediaType.GIF, dimension, frames, duration, data.length);
            }
            if (marker == 0x21) {
                requireRemaining(data, offset, 1, "badge.gif.extension", "Truncated GIF extension");
                int label = data[offset++] & 0xff;
                if (label == 0xf9) {
                    requireRemaining(data, offset, 6, "badge.gif.control", "Truncated GIF control extension");
                    // The block size byte must be 4 and the terminator five bytes later must be 0.
                    // The delay at offset + 2 is in hundredths of a second, so a value of 5
                    // becomes 50 ms.
                    if ((data[offset] & 0xff) != 4 || data[offset + 5] != 0) {
                        throw format("badge.gif.control", "Invalid GIF control extension");
                    }
                    pendingDelayMillis = unsignedShort(data, offset + 2) * 10;
                    offset += 6;
                } else {
                    // Other extension labels are skipped as sub-block chains without inspecting
                    // their contents.
                    offset = skipSubBlocks(data, offset);
                }
                continue;
            }
            if (marker != 0x2c) {
                throw format("badge.gif.block", "Unsupported or invalid GIF block marker");
            }
            requireRemaining(data, offset, 9, "badge.gif.frame", "Truncated GIF image descriptor");
            int left = unsignedShort(data, offset);
            int top = unsignedShort(data, offset + 2);
            int frameWidth = unsignedShort(data, offset + 4);
            int frameHeight = unsignedShort(data, offset + 6);
            int framePacked = data[offset + 8] & 0xff;
            // The frame rectangle must be non-empty and fit the canvas; each sum is of two values
            // below 65536, so it cannot overflow int. On a 64 canvas, left 60 with width 8 gives
            // 68 and fails.
            if (frameWidth == 0 || frameHeight == 0
                    || left + frameWidth > width || top + frameHeight > height) {
                throw format("badge.gif.frame", "GIF frame lies outside its square canvas");
            }
            offset += 9;
            if ((framePacked & 0x80) != 0) {
                offset = skip(data, offset, 3 * (1 << ((framePacked & 0x07) + 1)), "badge.gif.colors");
            }
            requireRemaining(data, offset, 1, "badge.gif.image", "GIF is missing its LZW code size");
            int codeSize = data[offset++] & 0xff;
            if (codeSize < 2 || codeSize > 8) {
                throw format("badge.gif.image", "GIF LZW code size must be between 2 and 8");
            }
            // The compressed image data is skipped, not decompressed.
            offset = skipSubBlocks(data, offset);
            frames++;
            // Limits are checked per frame, so an oversized GIF fails as soon as it crosses one
            // rather than after a full scan.
            if (frames > AssetLimits.MAX_BADGE_GIF_FRAMES) {
                throw format("badge.gif.frames", "GIF exceeds the badge frame limit");
            }
            duration += pendingDelayMillis;
            pendingDelayMillis = 0;
            if (duration > AssetLimits.MAX_BADGE_ANIMATION_MILLIS) {
                throw format("badge.gif.duration", "GIF exceeds the badge animation duration limit");
            }
        }
        throw format("badge.gif.end", "GIF is missing its trailer");
    }

    /**
     * java.util.zip.CRC32 computes the same CRC that PNG uses, and getValue returns it as an
     * unsigned value in a long, matching unsignedInt.
     */
    private static void verifyPngCrc(byte[] data, int typeOffset, int countedLength, int crcOffset)
            throws BadgeFormatException {
        CRC32 crc = new CRC32();
        crc.update(data, typeOffset, countedLength);
        if (crc.getValue() != unsignedInt(data, crcOffset)) {
            throw format("badge.png.crc", "PNG chunk checksum does not match");
        }
    }

    /**
     * Sub-blocks are a length byte followed by that many bytes, ended by a zero length byte; the
     * method returns the offset just past the terminator. For example, bytes 3, a, b, c, 0 advance
     * the offset by 5.
     */
    private static int skipSubBlocks(byte[] data, int offset) throws BadgeFormatException {
        while (true) {
            requireRemaining(data, offset, 1, "badge.gif.subblock", "Truncated GIF data block");
            int length = data[offset++] & 0xff;
            if (length == 0) {
                return offset;
            }
            offset = skip(data, offset, length, "badge.gif.subblock");
        }
    }

    private static int skip(byte[] data, int offset, int length, String code) throws BadgeFormatException {
        requireRemaining(data, offset, length, code, "Truncated badge data");
        return offset + length;
    }

    private static int requireSquareDimension(int width, int height) throws BadgeFormatException {
        if (width != height || !BadgeAssetMetadata.isAllowedDimension(width)) {
            throw format("badge.dimensions", "Badge must be exactly 64x64, 128x128, or 256x256 pixels");
        }
        return width;
    }

    /**
     * Zero and values above Integer.MAX_VALUE are rejected so the result fits a positive int;
     * requireSquareDimension still applies afterwards.
     */
    private static int positiveInt(byte[] data, int offset, String code) throws BadgeFormatException {
        long value = unsignedInt(data, offset);
        if (value == 0L || value > Integer.MAX_VALUE) {
            throw format(code, "Badge dimensions must be positive signed integers");
        }
        return (int) value;
    }

    /**
     * Big-endian, as PNG stores lengths, sizes and CRCs.
     */
    private static long unsignedInt(byte[] data, int offset) {
        return ((long) (data[offset] & 0xff) << 24)
                | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8)
                | (long) (data[offset + 3] & 0xff);
    }

    /**
     * Little-endian, as GIF stores its sizes and delays.
     */
    private static int unsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static void requireRemaining(byte[] data, int offset, int length, String code, String message)
            throws BadgeFormatException {
        // Written as offset > data.length - length so that offset + length is never computed and
        // cannot overflow.
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw format(code, message);
        }
    }

    /**
     * The length check comes first because Arrays.copyOf would pad a short array with zeros.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length
                && Arrays.equals(prefix, Arrays.copyOf(data, prefix.length));
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static ValidationResult<BadgeAssetMetadata> valid(BadgeAssetMetadata metadata) {
        return new ValidationResult<>(metadata, Collections.emptyList());
    }

    private static ValidationResult<BadgeAssetMetadata> invalid(String code, String message) {
        List<ValidationIssue> issues = new ArrayList<>();
        issues.add(new ValidationIssue(ValidationIssue.Severity.ERROR, code, "badge", message));
        return new ValidationResult<>(null, issues);
    }

    private static BadgeFormatException format(String code, String message) {
        return new BadgeFormatException(code, message);
    }

    /**
     * Used to unwind from deep inside the parsers; validate reads code and the message to build
     * the issue.
     */
    private static final class BadgeFormatException extends Exception {
        private static final long serialVersionUID = 1L;
        private final String code;

        private BadgeFormatException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
