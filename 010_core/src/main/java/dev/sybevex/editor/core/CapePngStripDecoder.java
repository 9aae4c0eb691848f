/*
 * Checks a normalized PNG strip of stacked Cape frames once, then turns it into RGBA one frame at
 * a time. The constructor reads every byte of the encoded file once. It checks chunk framing,
 * chunk order, each CRC-32 and a SHA-256 of the whole file, and it records the header, palette,
 * transparency and the file ranges of the IDAT payloads. Each Session feeds those ranges through
 * IdatInputStream into one zlib InflaterInputStream. For each row it reads a filter byte and a
 * scanline, undoes the filter against the previous row, and writes RGBA into a single shared frame
 * buffer. Because that stream only moves forward, asking for a frame that was already decoded,
 * even the latest one, reopens it and decodes again from frame 0.
 */
package dev.sybevex.editor.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/**
 * Streams one Cape frame at a time from a normalized static PNG strip.
 *
 * <p>The decoder retains one compressed zlib window, two scanlines, the current RGBA frame,
 * and a bounded scratch buffer while traversing the validated IDAT stream.</p>
 */
public final class CapePngStripDecoder {
    /**
     * Reading of chunks starts right after these 8 bytes, which is why the chunk position begins
     * at their length.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Chunk payloads of any length pass through this buffer in pieces of at most 64 KiB.
     */
    private static final int COPY_BUFFER_BYTES = 64 * 1024;

    private final ImportedTexture source;
    private final CapeAnimationMetadata animation;
    /**
     * Built once by the constructor and handed to every session this decoder opens.
     */
    private final PngLayout layout;

    /**
     * Creates a decoder and verifies the complete file framing, constants, CRCs, and hash once.
     *
     * @param source the validated imported Cape strip
     * @throws IOException if the PNG does not satisfy the normalized Cape storage contract
     */
    public CapePngStripDecoder(ImportedTexture source) throws IOException {
        this.source = Objects.requireNonNull(source, "source");
        this.animation = Objects.requireNonNull(source.capeAnimation(), "source.capeAnimation");
        // Every session relies on this check having passed, so sessions do not validate the chunks
        // again.
        this.layout = inspect(source, animation);
    }

    /** Opens a forward-only RGBA decoder session. */
    public Session openSession() throws IOException {
        // Each session reopens the source and keeps its own stream, rows and frame; it shares only
        // the layout.
        return new Session(source, animation, layout);
    }

    /** The only imported-image frame buffer retained by one session. */
    public int maximumRetainedRgbaBytes() {
        return animation.frameBytes();
    }

    /**
     * Streams the file through a SHA-256 digest and keeps a byte count, so a chunk that claims
     * more bytes than the file has is caught before it is read.
     */
    private static PngLayout inspect(ImportedTexture source, CapeAnimationMetadata animation)
            throws IOException {
        MessageDigest digest = sha256();
        Header header = null;
        byte[] palette = null;
        byte[] transparency = null;
        List<Range> imageData = new ArrayList<>();
        boolean imageDataStarted = false;
        boolean imageDataEnded = false;
        boolean ended = false;
        // Counts bytes consumed from the start of the file and is compared with encodedBytes(), so
        // a short file and trailing data are both caught without relying on end-of-stream.
        long position = SIGNATURE.length;
        int chunkCount = 0;
        byte[] copyBuffer = new byte[COPY_BUFFER_BYTES];

        try (DataInputStream input =
                new DataInputStream(new DigestInputStream(source.openStream(), digest))) {
            byte[] signature = input.readNBytes(SIGNATURE.length);
            if (!Arrays.equals(signature, SIGNATURE)) throw invalid("Cape texture is not a PNG");

            while (position < source.encodedBytes()) {
                // The smallest chunk takes 12 bytes: 4 for length, 4 for type and 4 for CRC. Any
                // bytes left after IEND also fail here, because ended is already set.
                if (source.encodedBytes() - position < 12L || ended) {
                    throw invalid("Cape PNG chunk framing is invalid");
                }
                // The length is unsigned, so a value above Integer.MAX_VALUE becomes a large long
                // and fails the check below instead of turning negative.
                long length = Integer.toUnsignedLong(input.readInt());
                byte[] typeBytes = input.readNBytes(4);
                position += 8L;
                // What remains must hold the payload and its 4-byte CRC. For example, with 100
                // encoded bytes and position 50, length may be at most 46.
                if (typeBytes.length != 4 || length > source.encodedBytes() - position - 4L) {
                    throw invalid("Cape PNG chunk is truncated");
                }
                String type = asciiType(typeBytes);

                // The post-increment tests the first chunk against 0; afterwards chunkCount holds
                // the number of chunks seen.
                if (chunkCount++ == 0 && !"IHDR".equals(type)) {
                    throw invalid("Cape PNG header is not first");
                }
                // Caps the work spent on a file made of many tiny chunks.
                if (chunkCount > 4_096) throw invalid("Cape PNG contains too many chunks");
                // Any chunk that follows image data, IEND included, closes the IDAT run, so a
                // later IDAT is rejected.
                if (imageDataStarted && !"IDAT".equals(type)) imageDataEnded = true;
                if ("IDAT".equals(type) && imageDataEnded) {
                    throw invalid("Cape PNG image chunks are not contiguous");
                }

                // As PNG defines, the CRC covers the type and the data but not the length field.
                CRC32 crc = new CRC32();
                crc.update(typeBytes);
                // Saved before the payload is consumed, so the IDAT payload can be reopened later
                // by its file offset.
                long dataOffset = position;
                // Only IHDR, PLTE and tRNS get a buffer. Other payloads, IDAT included, are hashed
                // and CRC-checked while they stream by, but they are not kept.
                byte[] captured = captureLength(type, length);
                int capturedOffset = 0;
                for (long remaining = length; remaining > 0L;) {
                    // A short read is allowed and the loop goes on; -1 means the stream ended
                    // before the length in encodedBytes() was reached.
                    int read = input.read(copyBuffer, 0,
                            (int) Math.min(copyBuffer.length, remaining));
                    if (read < 0) throw invalid("Cape PNG chunk is truncated");
                    crc.update(copyBuffer, 0, read);
                    if (captured != null) {
                        System.arraycopy(copyBuffer, 0, captured, capturedOffset, read);
                        capturedOffset += read;
                    }
                    remaining -= read;
                }
                position += length;
                long expectedCrc = Integer.toUnsignedLong(input.readInt());
                position += 4L;
                // getValue() and the stored value are both unsigned 32-bit numbers held in longs,
                // so the comparison is exact.
                if (crc.getValue() != expectedCrc) {
                    throw invalid("Cape PNG failed its chunk integrity check");
                }

                switch (type) {
                    case "IHDR" -> {
                        // IHDR must appear once and be exactly 13 bytes long; a shorter chunk gets
                        // a smaller buffer from captureLength and fails here.
                        if (header != null || captured == null || captured.length != 13) {
                            throw invalid("Cape PNG header is invalid");
                        }
                        header = header(captured, animation);
                    }
                    case "PLTE" -> {
                        // PLTE must come before image data, appear once and hold 1 to 256 RGB
                        // entries, that is 3 to 768 bytes in multiples of three.
                        if (palette != null || imageDataStarted || captured == null
                                || captured.length < 3 || captured.length > 768
                                || captured.length % 3 != 0) {
                            throw invalid("Cape PNG palette is invalid");
                        }
                        palette = captured;
                    }
                    case "tRNS" -> {
                        // Only order and uniqueness are checked here; the size is checked after
                        // the loop, once the header and palette are known.
                        if (transparency != null || imageDataStarted || captured == null) {
                            throw invalid("Cape PNG transparency is invalid");
                        }
                        transparency = captured;
                    }
                    case "IDAT" -> {
                        // IDAT before the header is rejected, and so is an empty IDAT, which would
                        // add a range with no bytes.
                        if (header == null || length == 0L) {
                            throw invalid("Cape PNG image data is invalid");
                        }
                        imageDataStarted = true;
                        // The range is the payload's file offset and its length; IdatInputStream
                        // reads it back in list order.
                        imageData.add(new Range(dataOffset, Math.toIntExact(length)));
                    }
                    case "IEND" -> {
                        // IEND must be empty and come after image data; setting ended makes the
                        // loop reject any later chunk.
                        if (length != 0L || !imageDataStarted) {
                            throw invalid("Cape PNG end marker is invalid");
                        }
                        ended = true;
                    }
                    // Animated PNG control chunks are refused because frames must come only from
                    // the static strip.
                    case "acTL", "fcTL", "fdAT" -> throw invalid(
                            "APNG is not a valid normalized Cape strip");
                    default -> {
                        // In PNG an uppercase first letter marks a critical chunk, which cannot be
                        // skipped without being understood; ancillary chunks only get their CRC
                        // checked.
                        if (Character.isUpperCase(type.charAt(0))) {
                            throw invalid("Cape PNG uses an unsupported critical chunk " + type);
                        }
                    }
                }
            }
        }

        // A file that ends without IEND leaves ended false and is rejected here.
        if (!ended || header == null || position != source.encodedBytes()) {
            throw invalid("Cape PNG is incomplete");
        }
        // The digest saw every byte, signature included. HexFormat.of() writes lowercase hex, so
        // the stored hex matches only in that form.
        if (!source.hash().hex().equals(HexFormat.of().formatHex(digest.digest()))) {
            throw invalid("Cape PNG no longer matches its content hash");
        }
        validatePalette(header, palette, transparency);
        return new PngLayout(header, palette == null ? null : palette.clone(),
                transparency == null ? null : transparency.clone(), List.copyOf(imageData));
    }

    /**
     * Sizes a buffer exactly to the payload of each chunk whose content is parsed, or returns null
     * for others. The limits are 13 for IHDR, 768 (256 × 3) for PLTE and 256 for tRNS, one alpha
     * per palette entry.
     */
    private static byte[] captureLength(String type, long length) throws IOException {
        int maximum = switch (type) {
            case "IHDR" -> 13;
            case "PLTE" -> 768;
            case "tRNS" -> 256;
            default -> -1;
        };
        if (maximum < 0) return null;
        // Rejects an oversized chunk before any of its payload is read.
        if (length > maximum) throw invalid("Cape PNG " + type + " chunk is too large");
        return new byte[Math.toIntExact(length)];
    }

    /**
     * Accepts only ASCII letters, so a type such as one holding a digit or a space fails.
     */
    private static String asciiType(byte[] bytes) throws IOException {
        StringBuilder output = new StringBuilder(4);
        for (byte value : bytes) {
            int character = Byte.toUnsignedInt(value);
            if ((character < 'A' || character > 'Z') && (character < 'a' || character > 'z')) {
                throw invalid("Cape PNG chunk type is invalid");
            }
            output.append((char) character);
        }
        return output.toString();
    }

    /**
     * Reads the big-endian width and height and then the five one-byte fields. The header must
     * match the animation metadata and be a mix of type and depth that PNG allows.
     */
    private static Header header(byte[] bytes, CapeAnimationMetadata animation) throws IOException {
        int width = readInt(bytes, 0);
        int height = readInt(bytes, 4);
        int bitDepth = Byte.toUnsignedInt(bytes[8]);
        int colorType = Byte.toUnsignedInt(bytes[9]);
        int compression = Byte.toUnsignedInt(bytes[10]);
        int filter = Byte.toUnsignedInt(bytes[11]);
        int interlace = Byte.toUnsignedInt(bytes[12]);

        // Samples per pixel for each PNG color type; 0 marks an unknown type.
        int channels = switch (colorType) {
            case 0 -> 1;
            case 2 -> 3;
            case 3 -> 1;
            case 4 -> 2;
            case 6 -> 4;
            default -> 0;
        };
        // The bit depths PNG allows for each color type.
        boolean validDepth = switch (colorType) {
            case 0 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4
                    || bitDepth == 8 || bitDepth == 16;
            case 2, 4, 6 -> bitDepth == 8 || bitDepth == 16;
            case 3 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            default -> false;
        };
        // Method 0 is the only compression and filter method PNG defines. Interlace must be 0
        // because sessions read rows in a single top-to-bottom pass.
        if (width != animation.width() || height != animation.stripHeight()
                || channels == 0 || !validDepth
                || compression != 0 || filter != 0 || interlace != 0) {
            throw invalid("Cape PNG header does not match its validated animation metadata");
        }
        // For example, width 64 in RGB at depth 8 gives 1536 bits, or 192 bytes. Width 5 indexed
        // at depth 2 gives 10 bits, which rounds up to 2 bytes. multiplyExact throws on overflow.
        long rowBits = Math.multiplyExact(
                Math.multiplyExact((long) width, channels), bitDepth);
        int rowBytes = Math.toIntExact((rowBits + 7L) / 8L);
        // The distance back to the matching byte of the previous pixel, at least 1: 8 for 16-bit
        // RGBA, and 1 for indexed data at depth 4.
        int filterBytesPerPixel = Math.max(1, (channels * bitDepth + 7) / 8);
        return new Header(width, height, bitDepth, colorType, channels, rowBytes, filterBytesPerPixel);
    }

    /**
     * An indexed image needs a PLTE with at most 2^depth entries (at depth 4, 16 entries or 48
     * bytes) and at most one tRNS alpha per entry. Grayscale types forbid PLTE, while RGB types
     * may carry one.
     */
    private static void validatePalette(Header header, byte[] palette, byte[] transparency)
            throws IOException {
        if (header.colorType() == 3) {
            if (palette == null || palette.length / 3 > (1 << header.bitDepth())
                    || (transparency != null && transparency.length > palette.length / 3)) {
                throw invalid("Cape PNG indexed palette is invalid");
            }
        } else if (palette != null && (header.colorType() == 0 || header.colorType() == 4)) {
            throw invalid("Cape PNG palette is invalid for its color type");
        }
        // For tRNS, grayscale expects one 16-bit sample (2 bytes) and RGB expects three (6 bytes).
        // For indexed images any length already bounded above passes, and for types 4 and 6 only
        // an empty tRNS passes.
        int expectedTransparency = switch (header.colorType()) {
            case 0 -> 2;
            case 2 -> 6;
            case 3 -> transparency == null ? 0 : transparency.length;
            default -> 0;
        };
        if (transparency != null && transparency.length != expectedTransparency) {
            throw invalid("Cape PNG transparency is invalid for its color type");
        }
    }

    /**
     * Big-endian, the byte order PNG uses for integers.
     */
    private static int readInt(byte[] bytes, int offset) {
        return Byte.toUnsignedInt(bytes[offset]) << 24
                | Byte.toUnsignedInt(bytes[offset + 1]) << 16
                | Byte.toUnsignedInt(bytes[offset + 2]) << 8
                | Byte.toUnsignedInt(bytes[offset + 3]);
    }

    /**
     * Every format failure is an IOException, so callers treat a bad file like a failed read.
     */
    private static IOException invalid(String message) {
        return new IOException(message);
    }

    /**
     * Java SE platforms must provide SHA-256, so its absence is treated as a broken runtime and
     * not as a bad file.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("The Java runtime does not provide SHA-256", failure);
        }
    }

    /** A forward-only stateful decoder. */
    public static final class Session implements AutoCloseable {
        private final ImportedTexture source;
        private final CapeAnimationMetadata animation;
        private final PngLayout layout;
        /**
         * Reused for every frame, so each decode overwrites the array returned before.
         */
        private final byte[] frame;
        /**
         * Holds the unfiltered row above, which the Up, Average and Paeth filters use. It carries
         * over between frames, since the first row of frame 1 is filtered against the last row of
         * frame 0 in the one strip image.
         */
        private final byte[] previousRow;
        private final byte[] currentRow;
        /**
         * Always positioned at the first row of frame nextFrame.
         */
        private InflaterInputStream inflater;
        private int nextFrame;
        private boolean closed;

        private Session(ImportedTexture source, CapeAnimationMetadata animation, PngLayout layout)
                throws IOException {
            this.source = source;
            this.animation = animation;
            this.layout = layout;
            this.frame = new byte[animation.frameBytes()];
            this.previousRow = new byte[layout.header().rowBytes()];
            this.currentRow = new byte[layout.header().rowBytes()];
            openInflater();
        }

        /**
         * Returns the decoder-owned RGBA frame. Copy it before requesting another frame.
         */
        public byte[] decode(int frameIndex) throws IOException, InterruptedException {
            if (closed) throw new IOException("Cape decoder session is closed");
            if (frameIndex < 0 || frameIndex >= animation.frameCount()) {
                throw new IOException("Cape frame index is outside the animation");
            }
            // Rows already passed cannot be revisited. For example, at nextFrame 3 a request for 1
            // resets and decodes frames 0 and 1, while a request for 5 decodes 3, 4 and 5 and
            // returns only 5.
            if (frameIndex < nextFrame) reset();
            while (nextFrame <= frameIndex) {
                decodeFrame();
                nextFrame++;
            }
            return frame;
        }

        /**
         * Reads frameHeight scanlines, each a filter byte followed by rowBytes of data, and fills
         * frame in row order.
         */
        private void decodeFrame() throws IOException, InterruptedException {
            int outputOffset = 0;
            for (int y = 0; y < animation.frameHeight(); y++) {
                // Checks for interrupts every 32 rows (y = 0, 32, 64 …); Thread.interrupted() also
                // clears the flag.
                if ((y & 31) == 0 && Thread.interrupted()) {
                    // Rows of this frame were already consumed, so restart from frame 0 next time.
                    if (y > 0) reset();
                    // At y == 0 no rows were read, so nextFrame still matches the stream and the
                    // session can simply go on.
                    throw new InterruptedException("Cape decode was cancelled");
                }
                int filter = inflater.read();
                if (filter < 0) throw invalid("Cape PNG scanlines are truncated");
                readFully(inflater, currentRow);
                unfilter(filter, currentRow, previousRow, layout.header().filterBytesPerPixel());
                outputOffset = rgba(currentRow, frame, outputOffset, layout);
                // The unfiltered row becomes the reference for the next scanline, including the
                // first row of the next frame.
                System.arraycopy(currentRow, 0, previousRow, 0, currentRow.length);
            }
            // After the last frame the zlib stream must be used up; any extra data means more rows
            // than frameCount × frameHeight.
            if (nextFrame + 1 == animation.frameCount() && inflater.read() != -1) {
                throw invalid("Cape PNG expands beyond its validated dimensions");
            }
        }

        /**
         * The rows are zeroed because PNG treats the row above the first scanline as all zero
         * bytes.
         */
        private void reset() throws IOException {
            if (inflater != null) inflater.close();
            Arrays.fill(previousRow, (byte) 0);
            Arrays.fill(currentRow, (byte) 0);
            nextFrame = 0;
            openInflater();
        }

        private void openInflater() throws IOException {
            // Each opening reads the IDAT payloads again from the source, by their recorded
            // offsets.
            inflater = new InflaterInputStream(new IdatInputStream(source, layout.imageData()));
        }

        @Override
        public void close() throws IOException {
            // Calling close twice does nothing; after the first call, decode fails with an
            // IOException.
            if (!closed) {
                closed = true;
                if (inflater != null) inflater.close();
            }
        }
    }

    /**
     * Loops because an InflaterInputStream may return fewer bytes than asked for.
     */
    private static void readFully(InputStream input, byte[] bytes) throws IOException {
        int offset = 0;
        while (offset < bytes.length) {
            int read = input.read(bytes, offset, bytes.length - offset);
            if (read < 0) throw invalid("Cape PNG scanlines are truncated");
            offset += read;
        }
    }

    /**
     * Undoes the PNG filter in place. Byte addition wraps modulo 256, as PNG requires, and bytes
     * to the left of the first pixel count as 0.
     */
    private static void unfilter(int filter, byte[] row, byte[] previous, int bytesPerPixel)
            throws IOException {
        switch (filter) {
            case 0 -> {}
            case 1 -> {
                // Starts at bytesPerPixel, because for the first pixel the left neighbour is 0 and
                // its bytes stay as they are.
                for (int index = bytesPerPixel; index < row.length; index++) {
                    row[index] += row[index - bytesPerPixel];
                }
            }
            case 2 -> {
                for (int index = 0; index < row.length; index++) row[index] += previous[index];
            }
            case 3 -> {
                for (int index = 0; index < row.length; index++) {
                    int left = index < bytesPerPixel ? 0
                            : Byte.toUnsignedInt(row[index - bytesPerPixel]);
                    int up = Byte.toUnsignedInt(previous[index]);
                    // Uses unsigned values and rounds down; for example, left 200 and up 101 add
                    // 150.
                    row[index] += (left + up) >>> 1;
                }
            }
            case 4 -> {
                for (int index = 0; index < row.length; index++) {
                    int left = index < bytesPerPixel ? 0
                            : Byte.toUnsignedInt(row[index - bytesPerPixel]);
                    int up = Byte.toUnsignedInt(previous[index]);
                    int upperLeft = index < bytesPerPixel ? 0
                            : Byte.toUnsignedInt(previous[index - bytesPerPixel]);
                    // For example, left 10, up 20 and upper-left 15 give distances 5, 5 and 0, so
                    // the upper-left byte is added.
                    row[index] += paeth(left, up, upperLeft);
                }
            }
            default -> throw invalid("Cape PNG scanline filter is invalid");
        }
    }

    /**
     * Picks whichever of the three neighbours is closest to left + up − upperLeft; a tie goes to
     * left, then to up.
     */
    private static int paeth(int left, int up, int upperLeft) {
        int estimate = left + up - upperLeft;
        int leftDistance = Math.abs(estimate - left);
        int upDistance = Math.abs(estimate - up);
        int cornerDistance = Math.abs(estimate - upperLeft);
        if (leftDistance <= upDistance && leftDistance <= cornerDistance) return left;
        return upDistance <= cornerDistance ? up : upperLeft;
    }

    /**
     * Expands one unfiltered row into 4 bytes per pixel starting at offset, and returns the offset
     * just past it.
     */
    private static int rgba(byte[] row, byte[] output, int offset, PngLayout layout)
            throws IOException {
        Header header = layout.header();
        for (int x = 0; x < header.width(); x++) {
            // Counts samples, not bytes; sample() turns a sample index into a bit or byte position
            // for the depth.
            int sample = x * header.channels();
            int red;
            int green;
            int blue;
            int alpha = 255;
            int first = sample(row, header.bitDepth(), sample);
            switch (header.colorType()) {
                case 0 -> {
                    red = green = blue = scale(first, header.bitDepth());
                    // The tRNS gray value is compared with the raw sample before scaling; a match
                    // makes the pixel fully transparent, and all other pixels stay opaque.
                    if (layout.transparency() != null
                            && first == unsignedShort(layout.transparency(), 0)) {
                        alpha = 0;
                    }
                }
                case 2 -> {
                    int second = sample(row, header.bitDepth(), sample + 1);
                    int third = sample(row, header.bitDepth(), sample + 2);
                    red = scale(first, header.bitDepth());
                    green = scale(second, header.bitDepth());
                    blue = scale(third, header.bitDepth());
                    if (layout.transparency() != null
                            && first == unsignedShort(layout.transparency(), 0)
                            && second == unsignedShort(layout.transparency(), 2)
                            && third == unsignedShort(layout.transparency(), 4)) {
                        alpha = 0;
                    }
                }
                case 3 -> {
                    // Index 5 reads palette bytes 15 to 17; an index past the end of the palette
                    // fails instead of reading out of bounds.
                    int paletteOffset = first * 3;
                    if (paletteOffset + 2 >= layout.palette().length) {
                        throw invalid("Cape PNG palette index is outside its palette");
                    }
                    red = Byte.toUnsignedInt(layout.palette()[paletteOffset]);
                    green = Byte.toUnsignedInt(layout.palette()[paletteOffset + 1]);
                    blue = Byte.toUnsignedInt(layout.palette()[paletteOffset + 2]);
                    // A tRNS shorter than the palette leaves the remaining entries opaque at 255.
                    if (layout.transparency() != null && first < layout.transparency().length) {
                        alpha = Byte.toUnsignedInt(layout.transparency()[first]);
                    }
                }
                case 4 -> {
                    red = green = blue = scale(first, header.bitDepth());
                    alpha = scale(sample(row, header.bitDepth(), sample + 1),
                            header.bitDepth());
                }
                case 6 -> {
                    red = scale(first, header.bitDepth());
                    green = scale(sample(row, header.bitDepth(), sample + 1),
                            header.bitDepth());
                    blue = scale(sample(row, header.bitDepth(), sample + 2),
                            header.bitDepth());
                    alpha = scale(sample(row, header.bitDepth(), sample + 3),
                            header.bitDepth());
                }
                default -> throw invalid("Cape PNG color type is unsupported");
            }
            output[offset++] = (byte) red;
            output[offset++] = (byte) green;
            output[offset++] = (byte) blue;
            output[offset++] = (byte) alpha;
        }
        return offset;
    }

    /**
     * Depth 16 reads a big-endian pair at twice the index. Smaller depths are packed from the top
     * bit down; for example, depth 2 at index 5 gives bit offset 10, byte 1, shift 4 and mask 3.
     */
    private static int sample(byte[] row, int bitDepth, int sampleIndex) {
        if (bitDepth == 8) return Byte.toUnsignedInt(row[sampleIndex]);
        if (bitDepth == 16) return unsignedShort(row, sampleIndex * 2);
        int bitOffset = sampleIndex * bitDepth;
        int shift = 8 - bitDepth - bitOffset % 8;
        return Byte.toUnsignedInt(row[bitOffset / 8]) >>> shift & ((1 << bitDepth) - 1);
    }

    /**
     * Depth 16 keeps the high byte, so 0xABCD becomes 0xAB. Smaller depths are stretched to 0 to
     * 255; for example, depth 2 value 2 becomes 170 and depth 1 value 1 becomes 255.
     */
    private static int scale(int sample, int bitDepth) {
        if (bitDepth == 8) return sample;
        if (bitDepth == 16) return sample >>> 8;
        return sample * 255 / ((1 << bitDepth) - 1);
    }

    private static int unsignedShort(byte[] bytes, int offset) {
        return Byte.toUnsignedInt(bytes[offset]) << 8
                | Byte.toUnsignedInt(bytes[offset + 1]);
    }

    /**
     * Joins the IDAT payloads into one continuous stream and opens each range only after the one
     * before it runs out, so at most one range is open at a time.
     */
    private static final class IdatInputStream extends InputStream {
        private final ImportedTexture source;
        private final List<Range> ranges;
        private final byte[] singleByte = new byte[1];
        private int rangeIndex;
        private InputStream current;

        private IdatInputStream(ImportedTexture source, List<Range> ranges) {
            this.source = source;
            this.ranges = ranges;
        }

        @Override
        public int read() throws IOException {
            int read = read(singleByte, 0, 1);
            return read < 0 ? -1 : Byte.toUnsignedInt(singleByte[0]);
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // A zero-length request returns 0 without opening a range, as the InputStream contract
            // requires.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            if (length == 0) return 0;
            // When a range is used up, it is closed and the next one is opened in the same call.
            while (current != null || openNext()) {
                int read = current.read(bytes, offset, length);
                if (read >= 0) return read;
                current.close();
                current = null;
            }
            return -1;
        }

        private boolean openNext() throws IOException {
            // Once the last range is used up, every later read returns -1.
            if (rangeIndex >= ranges.size()) return false;
            Range range = ranges.get(rangeIndex++);
            current = source.openRange(range.offset(), range.length());
            return true;
        }

        @Override
        public void close() throws IOException {
            // Closes only the range that is open, since later ranges have not been opened yet.
            if (current != null) current.close();
        }
    }

    /**
     * The file offset of one IDAT payload and its length in bytes.
     */
    private record Range(long offset, int length) {
    }

    /**
     * rowBytes leaves out the leading filter byte of each scanline.
     */
    private record Header(int width, int height, int bitDepth, int colorType, int channels,
            int rowBytes, int filterBytesPerPixel) {
    }

    /**
     * palette and transparency are null when their chunk is absent.
     */
    private record PngLayout(Header header, byte[] palette, byte[] transparency,
            List<Range> imageData) {
    }
}
