/*
 * Decodes a profile banner (PNG or WebP) into one image whose frames are stacked vertically at 720
 * by 180 pixels each. It builds a texture from that image and a smaller, cropped copy with rounded
 * top corners. decode checks the hash and size and returns a Decoded holder that owns the image.
 * create takes the image from it, builds the mini frames, wraps both images in dynamic textures
 * and registers the full one under an id derived from the user and the hash. renderMini draws one
 * mini frame by index, and close unregisters the full texture and closes the mini one, after which
 * textureId and renderMini throw.
 */
package dev.sybevex.editor.minecraft;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;
import dev.sybevex.editor.minecraft.compat.NativeGuiTextureBlit;
import dev.sybevex.editor.minecraft.compat.NativePixels;
import dev.sybevex.editor.minecraft.compat.NativeTextureFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/// Owns one profile banner texture plus a rounded mini copy whose frames are stacked
/// vertically in a single texture.
final class SybevexProfileBannerTexture implements AutoCloseable {
    /**
     * A banner with n frames must decode to exactly 720 by 180*n pixels.
     */
    static final int WIDTH = 720;
    static final int FRAME_HEIGHT = 180;
    static final int MINI_WIDTH = 336;
    static final int MINI_FRAME_HEIGHT = 110;
    /**
     * Radius, in mini pixels, of the rounded top-left and top-right corners.
     */
    static final int MINI_RADIUS = 14;
    /**
     * Each corner pixel is tested at a 4 by 4 grid of points, so coverage moves in steps of 1/16.
     */
    private static final int MASK_SAMPLES = 4;

    private final class_310 minecraft;
    private final class_2960 textureId;
    private final class_1043 miniTexture;
    private final int frameCount;
    /**
     * Set once by close; guards textureId and renderMini.
     */
    private boolean closed;

    private SybevexProfileBannerTexture(
            class_310 minecraft,
            class_2960 textureId,
            class_1043 miniTexture,
            int frameCount
    ) {
        this.minecraft = minecraft;
        this.textureId = textureId;
        this.miniTexture = miniTexture;
        this.frameCount = frameCount;
    }

    static Decoded decode(
            SybevexSocialRuntime.BannerImage banner,
            SybevexSocialRuntime.ProfileBanner metadata
    ) throws IOException {
        // A hash mismatch is rejected before any decoding work is spent.
        if (!metadata.sha256().equals(banner.sha256())) {
            throw new IOException("Profile banner identity does not match its metadata");
        }
        class_1011 image = decodeImage(banner);
        // For example, frameCount 3 requires 720 by 540. The image is closed here because the
        // caller never receives it.
        if (image.method_4307() != WIDTH || image.method_4323() != FRAME_HEIGHT * metadata.frameCount()) {
            image.close();
            throw new IOException("Profile banner decoded to unexpected dimensions");
        }
        return new Decoded(metadata.sha256(), metadata.frameCount(), image);
    }

    private static class_1011 decodeImage(SybevexSocialRuntime.BannerImage banner) throws IOException {
        // Only the exact type "image/png" takes the native loader; every other content type is
        // read with the WebP reader.
        if ("image/png".equals(banner.contentType())) {
            return class_1011.method_49277(banner.bytes());
        }
        ImageReader reader = new WebPImageReaderSpi().createReaderInstance();
        BufferedImage decoded;
        try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(banner.bytes()))) {
            reader.setInput(input);
            decoded = reader.read(0);
        } finally {
            // The stream is closed by try-with-resources, and the reader is disposed even when
            // read throws.
            reader.dispose();
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        // getRGB returns packed ARGB ints row by row with a scan width of width, so pixel (x, y)
        // is at index y*width + x.
        int[] pixels = decoded.getRGB(0, 0, width, height, null, 0, width);
        class_1011 image = new class_1011(width, height, true);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    NativePixels.set(image, x, y, pixels[y * width + x]);
                }
            }
            return image;
        } catch (RuntimeException | Error failure) {
            image.close();
            throw failure;
        }
    }

    static SybevexProfileBannerTexture create(class_310 minecraft, String userId, Decoded decoded) {
        // Ownership of the full image moves out of decoded, so decoded.close no longer affects it.
        class_1011 image = decoded.takeImage();
        class_1011 miniImage = null;
        class_2960 textureId = SybevexResourceIds.id(
                "dynamic/profile_banner/" + UUID.nameUUIDFromBytes((userId + ":" + decoded.sha256()).getBytes(StandardCharsets.UTF_8))
        );
        class_1043 texture = null;
        class_1043 miniTexture = null;
        boolean registered = false;
        try {
            miniImage = miniBannerFrames(image, decoded.frameCount());
            miniTexture = new NativeDynamicTexture(() -> "Sybevex rounded profile banner " + userId, miniImage);
            // Clearing the local after handing the image to a texture keeps the finally block from
            // closing it.
            miniImage = null;
            texture = new NativeDynamicTexture(() -> "Sybevex profile banner " + userId, image);
            image = null;
            // After registration the full texture is released through unregistering in close, so
            // the finally block closes textures only when registration did not happen.
            minecraft.method_1531().method_4616(textureId, texture);
            registered = true;
            return new SybevexProfileBannerTexture(minecraft, textureId, miniTexture, decoded.frameCount());
        } finally {
            if (image != null) {
                image.close();
            }
            if (miniImage != null) {
                miniImage.close();
            }
            if (!registered) {
                if (texture != null) {
                    texture.close();
                }
                if (miniTexture != null) {
                    miniTexture.close();
                }
            }
        }
    }

    static class_1011 miniBannerFrames(class_1011 source, int frameCount) {
        // round(180 * 336/110) = round(549.8) = 550, and cropLeft = (720 - 550)/2 = 85. A centred
        // 550 by 180 window with the mini aspect ratio is therefore taken from each frame.
        int cropWidth = Math.min(WIDTH, (int) Math.round(FRAME_HEIGHT * ((double) MINI_WIDTH / MINI_FRAME_HEIGHT)));
        int cropLeft = (WIDTH - cropWidth) / 2;
        class_1011 output = new class_1011(MINI_WIDTH, MINI_FRAME_HEIGHT * frameCount, true);
        try {
            for (int frame = 0; frame < frameCount; frame++) {
                try (class_1011 scaled = new class_1011(MINI_WIDTH, MINI_FRAME_HEIGHT, true)) {
                    // The window for frame n starts at source row n*180 and is written into the
                    // 336 by 110 scratch image.
                    source.method_4300(cropLeft, frame * FRAME_HEIGHT, cropWidth, FRAME_HEIGHT, scaled);
                    // Each frame is masked on its own, so every stacked frame gets its own rounded
                    // corners.
                    maskRoundedTop(scaled);
                    for (int y = 0; y < MINI_FRAME_HEIGHT; y++) {
                        for (int x = 0; x < MINI_WIDTH; x++) {
                            // Frame n occupies output rows n*110 through n*110 + 109.
                            NativePixels.set(output, x, frame * MINI_FRAME_HEIGHT + y, NativePixels.get(scaled, x, y));
                        }
                    }
                }
            }
            return output;
        } catch (RuntimeException | Error failure) {
            // Scratch images are closed by try-with-resources; only the output still needs closing
            // on failure.
            output.close();
            throw failure;
        }
    }

    /**
     * Only the top 14 rows of the leftmost and rightmost 14 columns are changed; every other pixel
     * keeps its alpha.
     */
    private static void maskRoundedTop(class_1011 image) {
        for (int y = 0; y < MINI_RADIUS; y++) {
            for (int x = 0; x < MINI_RADIUS; x++) {
                applyCoverage(image, x, y, topCornerCoverage(x, y));
                int mirroredX = MINI_WIDTH - x - 1;
                applyCoverage(image, mirroredX, y, topCornerCoverage(mirroredX, y));
            }
        }
    }

    private static int topCornerCoverage(int x, int y) {
        // The circle centre is (14, 14) for the left corner and (322, 14) for the right one.
        double centerX = x < MINI_RADIUS ? MINI_RADIUS : MINI_WIDTH - MINI_RADIUS;
        int inside = 0;
        for (int sampleY = 0; sampleY < MASK_SAMPLES; sampleY++) {
            for (int sampleX = 0; sampleX < MASK_SAMPLES; sampleX++) {
                // Sample points sit at offsets 0.125, 0.375, 0.625 and 0.875 inside the pixel.
                double dx = x + (sampleX + 0.5) / MASK_SAMPLES - centerX;
                double dy = y + (sampleY + 0.5) / MASK_SAMPLES - MINI_RADIUS;
                if (dx * dx + dy * dy <= MINI_RADIUS * MINI_RADIUS) {
                    inside++;
                }
            }
        }
        // Gives a rounded value of inside/16 on a 0 to 255 scale. Pixel (0, 0) has every sample
        // farther than 14 from (14, 14), so it gets 0. Eight samples inside give (8*255 + 8)/16 =
        // 128.
        return (inside * 255 + ((MASK_SAMPLES * MASK_SAMPLES) / 2))
                / (MASK_SAMPLES * MASK_SAMPLES);
    }

    private static void applyCoverage(class_1011 image, int x, int y, int coverage) {
        int color = NativePixels.get(image, x, y);
        // Scales the existing alpha with rounding and leaves RGB unchanged; for example, alpha 255
        // with coverage 128 gives (32640 + 127)/255 = 128.
        int alpha = ((color >>> 24) * coverage + 127) / 255;
        NativePixels.set(image, x, y, (alpha << 24) | (color & 0x00ffffff));
    }

    class_2960 textureId() {
        if (closed) {
            throw new IllegalStateException("Profile banner texture is closed");
        }
        return textureId;
    }

    int frameCount() {
        return frameCount;
    }

    void renderMini(class_332 graphics, int left, int top, int right, int bottom, int frame) {
        if (closed) {
            throw new IllegalStateException("Profile banner texture is closed");
        }
        // Wraps any frame number, including negatives; with 3 frames, 7 gives 1 and -1 gives 2.
        int visibleFrame = Math.floorMod(frame, frameCount);
        // For frame 1 of 3 the height is 330, so v runs from 110.5/330 to 219.5/330.
        int textureHeight = MINI_FRAME_HEIGHT * frameCount;
        // Half-texel insets keep linear sampling from bleeding into neighbouring frames.
        NativeGuiTextureBlit.blit(
                graphics,
                miniTexture.method_4624(),
                NativeTextureFilter.LINEAR,
                left,
                top,
                right,
                bottom,
                0.5F / MINI_WIDTH,
                (MINI_WIDTH - 0.5F) / MINI_WIDTH,
                (visibleFrame * MINI_FRAME_HEIGHT + 0.5F) / textureHeight,
                ((visibleFrame + 1) * MINI_FRAME_HEIGHT - 0.5F) / textureHeight
        );
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        try {
            // The mini texture is closed in finally, so it is released even if unregistering
            // throws.
            minecraft.method_1531().method_4615(textureId);
        } finally {
            miniTexture.close();
        }
    }

    /**
     * Holds the decoded image until create takes it or close releases it; closing after the image
     * is taken does nothing.
     */
    static final class Decoded implements AutoCloseable {
        private final String sha256;
        private final int frameCount;
        private class_1011 image;

        private Decoded(String sha256, int frameCount, class_1011 image) {
            this.sha256 = sha256;
            this.frameCount = frameCount;
            this.image = image;
        }

        String sha256() {
            return sha256;
        }

        int frameCount() {
            return frameCount;
        }

        /**
         * Single use: a second take throws instead of sharing the image.
         */
        private class_1011 takeImage() {
            if (image == null) {
                throw new IllegalStateException("Decoded profile banner was already consumed");
            }
            class_1011 taken = image;
            image = null;
            return taken;
        }

        @Override
        public void close() {
            if (image == null) {
                return;
            }
            image.close();
            image = null;
        }
    }
}
