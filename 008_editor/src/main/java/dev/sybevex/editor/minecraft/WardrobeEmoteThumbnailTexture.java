/*
 * Turns a published thumbnail's PNG bytes into a client texture in two steps. decode checks the
 * bytes' chunk structure, decodes them to an image, checks its size and wraps it with the digest
 * in Decoded. create then takes that image, builds a NativeDynamicTexture and passes it to
 * minecraft.method_1531().method_4616 under an id derived from the thumbnail id and digest.
 * Ownership of the native image moves from Decoded to the texture, and each step closes what it
 * holds if the next one throws. close calls method_4615 with the id once, after which textureId()
 * throws.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Owns one client-dynamic image containing a published Emote's static preview. */
final class WardrobeEmoteThumbnailTexture implements AutoCloseable {
    static final int WIDTH = 512;
    static final int HEIGHT = 512;

    /**
     * Bounds the chunk loop so a file made of many tiny chunks is refused.
     */
    private static final int MAXIMUM_CHUNKS = 4_096;
    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    private final class_310 minecraft;
    private final class_2960 textureId;
    private boolean closed;

    private WardrobeEmoteThumbnailTexture(class_310 minecraft, class_2960 textureId) {
        this.minecraft = minecraft;
        this.textureId = textureId;
    }

    static WardrobeEmoteThumbnailTexture create(class_310 minecraft, String thumbnailId, Decoded decoded) {
        // takeImage empties decoded, so from here this method owns the image and a later
        // decoded.close() does nothing.
        class_1011 image = decoded.takeImage();
        // nameUUIDFromBytes is deterministic: the same thumbnail id and digest always give the
        // same id, and a new digest gives a new one.
        class_2960 textureId = SybevexResourceIds.id("dynamic/wardrobe_thumbnail/"
            + UUID.nameUUIDFromBytes((thumbnailId + ":" + decoded.sha256()).getBytes(StandardCharsets.UTF_8)));
        class_1043 texture;
        try {
            texture = new NativeDynamicTexture(() -> "Sybevex published thumbnail " + thumbnailId, image);
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
        // If method_4616 or the constructor throws, registered stays false and finally closes the
        // texture, which now holds the image.
        boolean registered = false;
        try {
            minecraft.method_1531().method_4616(textureId, texture);
            registered = true;
            return new WardrobeEmoteThumbnailTexture(minecraft, textureId);
        } finally {
            if (!registered) {
                texture.close();
            }
        }
    }

    static Decoded decode(SybevexWardrobeRuntime.Thumbnail thumbnail) throws IOException {
        byte[] png = thumbnail.png();
        // Structure is checked before decoding, so non-PNG, animated or wrongly sized input never
        // reaches class_1011.method_49277.
        validatePng(png);
        class_1011 image = class_1011.method_49277(png);
        // Re-checked after decoding; the image is closed here because no Decoded will own it.
        if (image.method_4307() != WIDTH || image.method_4323() != HEIGHT) {
            image.close();
            throw new IOException("Emote thumbnail decoded to unexpected dimensions");
        }
        return new Decoded(thumbnail.sha256(), image);
    }

    class_2960 textureId() {
        if (closed) throw new IllegalStateException("Emote thumbnail texture is closed");
        return textureId;
    }

    @Override
    public void close() {
        // Repeat calls return early, so method_4615 runs once.
        if (closed) return;
        closed = true;
        minecraft.method_1531().method_4615(textureId);
    }

    /**
     * Accept only ordinary static 512x512 PNGs. The acTL/fcTL/fdAT guard prevents
     * an animated chunk sequence from being disguised as a published thumbnail.
     */
    static void validatePng(byte[] png) throws IOException {
        // The floor is the 8-byte signature plus 25 bytes: a 13-byte IHDR body with 12 bytes of
        // length, type and CRC.
        if (png == null || png.length < PNG_SIGNATURE.length + 25
            || !Arrays.equals(PNG_SIGNATURE, Arrays.copyOf(png, PNG_SIGNATURE.length))) {
            throw new IOException("Emote thumbnail is not a PNG");
        }
        int offset = PNG_SIGNATURE.length;
        int chunks = 0;
        boolean header = false;
        boolean ended = false;
        while (offset < png.length) {
            // Each chunk needs at least 12 bytes: 4 of length, 4 of type and 4 of CRC.
            if (++chunks > MAXIMUM_CHUNKS || png.length - offset < 12) {
                throw new IOException("Emote thumbnail PNG structure is invalid");
            }
            long length = unsignedInt(png, offset);
            // The length is read unsigned, so values over Integer.MAX_VALUE are refused before the
            // int cast.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("Emote thumbnail PNG chunk is too large");
            }
            int dataLength = (int) length;
            // Summed in long so it cannot overflow; an IHDR at offset 8 with 13 data bytes gives
            // next = 33.
            long next = offset + 12L + dataLength;
            if (next > png.length) {
                throw new IOException("Emote thumbnail PNG chunk is truncated");
            }
            String type = new String(png, offset + 4, 4, StandardCharsets.US_ASCII);
            if (!header) {
                // IHDR must come first with a 13-byte body; width sits at offset + 8 and height at
                // offset + 12, both big-endian.
                if (!"IHDR".equals(type) || dataLength != 13
                    || unsignedInt(png, offset + 8) != WIDTH
                    || unsignedInt(png, offset + 12) != HEIGHT) {
                    throw new IOException("Emote thumbnail must be a 512x512 PNG");
                }
                header = true;
            } else if ("IHDR".equals(type)) {
                throw new IOException("Emote thumbnail contains multiple PNG headers");
            }
            if ("acTL".equals(type) || "fcTL".equals(type) || "fdAT".equals(type)) {
                throw new IOException("Animated Emote thumbnails are not accepted");
            }
            // The cast is exact because next was checked to be within the array.
            offset = (int) next;
            if ("IEND".equals(type)) {
                // IEND must be empty and last; any trailing byte is refused.
                if (dataLength != 0 || offset != png.length) {
                    throw new IOException("Emote thumbnail PNG ending is invalid");
                }
                ended = true;
                break;
            }
        }
        // Also catches input that runs out of bytes without an IEND chunk.
        if (!header || !ended) {
            throw new IOException("Emote thumbnail PNG is incomplete");
        }
    }

    private static long unsignedInt(byte[] bytes, int offset) {
        // Builds a big-endian value in a long so values at or above 2^31 stay positive.
        return ((long) (bytes[offset] & 0xFF) << 24)
            | ((long) (bytes[offset + 1] & 0xFF) << 16)
            | ((long) (bytes[offset + 2] & 0xFF) << 8)
            | (bytes[offset + 3] & 0xFF);
    }

    /** A transferred native image; unexpected failures before upload must close it. */
    static final class Decoded implements AutoCloseable {
        private final String sha256;
        /**
         * Not final because takeImage and close set it to null.
         */
        private class_1011 image;

        private Decoded(String sha256, class_1011 image) {
            this.sha256 = sha256;
            this.image = image;
        }

        String sha256() {
            return sha256;
        }

        /**
         * Single use: a second call throws rather than handing out a shared image.
         */
        private class_1011 takeImage() {
            if (image == null) {
                throw new IllegalStateException("Decoded Emote thumbnail was already consumed");
            }
            class_1011 taken = image;
            image = null;
            return taken;
        }

        @Override
        public void close() {
            // After takeImage this does nothing, so closing a consumed Decoded is harmless.
            if (image == null) return;
            image.close();
            image = null;
        }
    }
}
