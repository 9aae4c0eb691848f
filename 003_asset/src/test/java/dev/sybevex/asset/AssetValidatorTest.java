/*
 * Tests TagSpriteSheetValidator, BadgeAssetValidator and ContentHash by building real PNG and GIF
 * bytes in memory with ImageIO and then damaging or reshaping them. Each rejection is checked
 * through onlyCode(). It requires an invalid result with exactly one issue and returns that
 * issue's code, so a case raising two issues fails even if the expected code is among them.
 * Metadata such as height, frame count and media type is read from the result's value only for
 * valid results.
 */
package dev.sybevex.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class AssetValidatorTest {
    /**
     * The assertTrue makes a format with no ImageIO writer fail the test instead of yielding empty
     * bytes.
     */
    private static byte[] image(String format, int width, int height, int type) throws IOException {
        BufferedImage image = new BufferedImage(width, height, type);
        image.setRGB(0, 0, 0x80ff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    private static String onlyCode(ValidationResult<?> result) {
        assertFalse(result.valid());
        assertEquals(1, result.issues().size());
        return result.issues().get(0).code();
    }

    @Test
    void tagSheetOfTwoFramesIsAccepted() throws IOException {
        byte[] png = image("png", 64, 128, BufferedImage.TYPE_INT_ARGB);

        // A 64 by 128 PNG with 2 frames passes. The third argument, 5, is the same in every call
        // here.
        ValidationResult<TagSpriteSheetMetadata> result = new TagSpriteSheetValidator().validate(png, 2, 5);

        assertTrue(result.valid());
        assertEquals(128, result.value().height());
        assertTrue(result.value().animated());
    }

    @Test
    void tagSheetRejectsWrongShapeCorruptionAndNonPng() throws IOException {
        TagSpriteSheetValidator validator = new TagSpriteSheetValidator();
        byte[] png = image("png", 64, 128, BufferedImage.TYPE_INT_ARGB);

        // The same valid image with 3 frames instead of 2 is reported under the header code, as is
        // a 64 by 64 RGB image with 1 frame.
        assertEquals("tag.image.header", onlyCode(validator.validate(png, 3, 5)));
        assertEquals("tag.image.header",
                onlyCode(validator.validate(image("png", 64, 64, BufferedImage.TYPE_INT_RGB), 1, 5)));
        // Flipping one bit at byte 20 changes content without changing length, so the checksum
        // code, not the truncation code, is expected.
        byte[] corrupt = png.clone();
        corrupt[20] ^= 1;
        assertEquals("tag.image.crc", onlyCode(validator.validate(corrupt, 2, 5)));
        // Dropping the last 6 bytes cuts the file short, which gets its own code.
        assertEquals("tag.image.truncated",
                onlyCode(validator.validate(Arrays.copyOf(png, png.length - 6), 2, 5)));
        assertEquals("tag.image.type", onlyCode(validator.validate(image("gif", 64, 64,
                BufferedImage.TYPE_INT_RGB), 1, 5)));
        // A frame count of 0 and an empty array each produce a separate single code.
        assertEquals("tag.image.metadata", onlyCode(validator.validate(png, 0, 5)));
        assertEquals("tag.image.size", onlyCode(validator.validate(new byte[0], 1, 5)));
    }

    @Test
    void badgeAcceptsSquarePngAndGif() throws IOException {
        BadgeAssetValidator validator = new BadgeAssetValidator();

        ValidationResult<BadgeAssetMetadata> png =
                validator.validate(image("png", 128, 128, BufferedImage.TYPE_INT_ARGB));
        ValidationResult<BadgeAssetMetadata> gif =
                validator.validate(image("gif", 64, 64, BufferedImage.TYPE_INT_RGB));

        assertTrue(png.valid());
        assertEquals(BadgeMediaType.PNG, png.value().mediaType());
        assertEquals(128, png.value().dimension());
        assertTrue(gif.valid());
        assertEquals(BadgeMediaType.GIF, gif.value().mediaType());
        // ImageIO wrote one frame, so the GIF reports frameCount 1 and is not animated.
        assertEquals(1, gif.value().frameCount());
        assertFalse(gif.value().animated());
    }

    @Test
    void badgeRejectsOtherSizesTrailingBytesAndUnknownFormats() throws IOException {
        BadgeAssetValidator validator = new BadgeAssetValidator();
        byte[] gif = image("gif", 64, 64, BufferedImage.TYPE_INT_RGB);

        // 100 by 100 is square yet still refused, and 64 by 32 is refused too, both under the
        // dimensions code.
        assertEquals("badge.dimensions",
                onlyCode(validator.validate(image("png", 100, 100, BufferedImage.TYPE_INT_ARGB))));
        assertEquals("badge.dimensions",
                onlyCode(validator.validate(image("gif", 64, 32, BufferedImage.TYPE_INT_RGB))));
        // One zero byte appended after a valid GIF or PNG is reported by the format's own end code
        // rather than accepted.
        byte[] trailing = Arrays.copyOf(gif, gif.length + 1);
        assertEquals("badge.gif.end", onlyCode(validator.validate(trailing)));
        byte[] png = image("png", 64, 64, BufferedImage.TYPE_INT_ARGB);
        assertEquals("badge.png.end", onlyCode(validator.validate(Arrays.copyOf(png, png.length + 1))));
        // ASCII text matches neither format and gets the type code, while an empty array gets the
        // size code.
        assertEquals("badge.type", onlyCode(validator.validate("hello".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("badge.size", onlyCode(validator.validate(new byte[0])));
    }

    @Test
    void contentHashIsSha256AndParsesItsOwnText() {
        ContentHash hash = ContentHash.sha256("abc".getBytes(StandardCharsets.US_ASCII));

        // The digest is kept as lowercase hex, and toString yields a form that parse accepts back.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hash.hex());
        assertEquals(hash, ContentHash.parse(hash.toString()));
        // Upper-case hex digits are accepted after the lower-case prefix, but an upper-case prefix
        // and a three-digit digest are refused.
        assertEquals(hash, ContentHash.parse("sha256:" + hash.hex().toUpperCase()));
        assertNotEquals(hash, ContentHash.sha256(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> ContentHash.parse("SHA256:" + hash.hex()));
        assertThrows(IllegalArgumentException.class, () -> ContentHash.parse("sha256:abc"));
    }
}
