/*
 * Tests that CapePngStripDecoder extracts a single RGBA frame from a cape strip. It also checks
 * that the decoder refuses textures whose hash, declared metadata or PNG integrity is wrong.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CapePngStripDecoderTest {
    private static final CapeAnimationMetadata TWO_FRAMES = new CapeAnimationMetadata(64, 32, 2, 4);

    @Test
    void decodesOneFrameOfTheStrip() throws Exception {
        byte[] png = EditorTestFiles.png(64, 64);
        ImportedTexture texture = ImportedTexture.inMemoryCape(ContentHash.sha256(png), png, TWO_FRAMES);

        byte[] frame;
        // Try-with-resources closes the session once the frame is decoded.
        try (CapePngStripDecoder.Session session = new CapePngStripDecoder(texture).openSession()) {
            frame = session.decode(1);
        }

        // Four bytes per pixel for a 64 by 32 frame gives 8192 bytes.
        assertEquals(64 * 32 * 4, frame.length);
        // Pixel (3, 0) of frame 1 is strip pixel (3, 32): red 3 * 16, green 32 * 16 mod 256, opaque.
        int offset = 3 * 4;
        assertArrayEquals(new byte[] {48, 0, 0, (byte) 255},
                new byte[] {frame[offset], frame[offset + 1], frame[offset + 2], frame[offset + 3]});
    }

    @Test
    void rejectsStripsThatDoNotMatchTheirHashOrMetadata() {
        byte[] png = EditorTestFiles.png(64, 64);
        ImportedTexture wrongHash = ImportedTexture.inMemoryCape(ContentHash.sha256(new byte[] {1}), png, TWO_FRAMES);
        // Construction itself fails, before any session is opened, when the stored hash belongs to
        // other bytes.
        assertThrows(IOException.class, () -> new CapePngStripDecoder(wrongHash));
        ImportedTexture wrongHeight = ImportedTexture.inMemoryCape(ContentHash.sha256(png), png,
                new CapeAnimationMetadata(64, 32, 3, 4));
        // Changing only the third metadata value means the declared strip no longer fits the
        // 64-pixel-tall PNG.
        assertThrows(IOException.class, () -> new CapePngStripDecoder(wrongHeight));
        byte[] damaged = png.clone();
        // The hash is recomputed over the damaged bytes, so only the PNG's own checksum can catch
        // this one flipped bit.
        damaged[damaged.length - 20] ^= 1;
        ImportedTexture badCrc = ImportedTexture.inMemoryCape(ContentHash.sha256(damaged), damaged, TWO_FRAMES);
        assertThrows(IOException.class, () -> new CapePngStripDecoder(badCrc));
    }
}
