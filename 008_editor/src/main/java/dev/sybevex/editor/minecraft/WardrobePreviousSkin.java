/*
 * Holds one owner's previous skin as PNG bytes that arrive asynchronously and turns them, on first
 * use, into a registered dynamic texture and a skin preview record. visible becomes true only
 * after changed has been called and the byte future has completed normally. close unregisters the
 * texture if a preview was built.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

final class WardrobePreviousSkin implements AutoCloseable {
    final UUID owner;
    final long generation;
    final String activeId;
    final String model;
    final CompletableFuture<byte[]> bytes;
    /**
     * A random suffix gives each instance its own texture id, so two instances never register over
     * each other.
     */
    private final class_2960 textureId = SybevexResourceIds.id("dynamic/previous_skin/" + UUID.randomUUID());
    private class_8685 preview;
    /**
     * Volatile so that a changed call made on one thread is seen by visible on another.
     */
    private volatile boolean changed;

    WardrobePreviousSkin(
        final UUID owner,
        final long generation,
        final String activeId,
        final String model,
        final CompletableFuture<byte[]> bytes
    ) {
        this.owner = owner;
        this.generation = generation;
        this.activeId = activeId;
        this.model = model;
        // The bytes are cloned once the future completes, so later writes to the source array do
        // not reach this object.
        this.bytes = bytes.thenApply(byte[]::clone);
    }

    static byte[] encode(final int[] pixels) throws IOException {
        // Needs exactly 4096 ARGB pixels in row-major order, 64 per row.
        if (pixels.length != 64 * 64) {
            throw new IllegalArgumentException("Invalid entry skin dimensions");
        }
        final var image = new BufferedImage(
            64,
            64,
            BufferedImage.TYPE_INT_ARGB
        );
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        final var output = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is available, and that case is turned
        // into an IOException.
        if (!ImageIO.write(image, "png", output)) {
            throw new IOException("Could not preserve entry skin");
        }
        return output.toByteArray();
    }

    boolean visible() {
        return changed && bytes.isDone() && !bytes.isCompletedExceptionally();
    }

    void changed() {
        changed = true;
    }

    class_8685 preview() throws IOException {
        if (preview == null) {
            // join blocks until the bytes arrive and throws CompletionException if the future
            // failed.
            final class_1011 image = class_1011.method_49277(bytes.join());
            final class_1043 texture =
                new NativeDynamicTexture(() -> "Wardrobe Previous skin", image);
            try {
                class_310.method_1551().method_1531().method_4616(textureId, texture);
            } catch (final RuntimeException failure) {
                texture.close();
                throw failure;
            }
            preview = new class_8685(
                textureId,
                null,
                null,
                null,
                model.equals("slim")
                    ? class_8685.class_7920.field_41122
                    : class_8685.class_7920.field_41123,
                false
            );
        }
        return preview;
    }

    @Override
    public void close() {
        // The texture is registered only after a preview is built, so an instance that never built
        // one has nothing to release; a second close does nothing.
        if (preview != null) {
            class_310.method_1551().method_1531().method_4615(textureId);
        }
        preview = null;
    }
}
