/*
 * Validating record for one chunk of a replay cosmetic asset. Its codec writes hash, total size,
 * offset and bytes in that order, and the read path rebuilds the record through the same
 * constructor checks.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * One ordered fragment, of at most 512 KiB, of a replay cosmetic asset. It is
 * registered as a clientbound play payload with its exact wire limit.
 */
public record ReplayCosmeticAssetPayload(ContentHash hash, int totalBytes, int offset,
        byte[] chunk) implements class_8710 {
    public static final int MAXIMUM_CHUNK_BYTES = 512 * 1024;
    /**
     * The extra 128 bytes leave room for the hash string and the two integer fields on top of a
     * full chunk.
     */
    public static final int MAXIMUM_WIRE_BYTES = MAXIMUM_CHUNK_BYTES + 128;
    public static final class_8710.class_9154<ReplayCosmeticAssetPayload> TYPE =
            new class_8710.class_9154<>(SybevexResourceIds.id("flashback_cosmetic_asset_v1"));
    public static final class_9139<class_9129, ReplayCosmeticAssetPayload> CODEC =
            class_9139.method_56438((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));
    private static boolean registered;

    public ReplayCosmeticAssetPayload {
        Objects.requireNonNull(hash, "hash");
        Objects.requireNonNull(chunk, "chunk");
        // A valid sequence splits the asset into full 512 KiB chunks at aligned offsets plus one
        // shorter tail. Example: for 1200000 bytes, offsets 0 and 524288 must carry 524288 bytes
        // each, and offset 1048576 must carry exactly 151424.
        if (totalBytes < 18
                || totalBytes > 32 * 1024 * 1024 || offset < 0
                || offset % MAXIMUM_CHUNK_BYTES != 0 || chunk.length < 1
                || chunk.length > MAXIMUM_CHUNK_BYTES
                || (long) offset + chunk.length > totalBytes
                || offset + chunk.length < totalBytes && chunk.length != MAXIMUM_CHUNK_BYTES) {
            throw new IllegalArgumentException("Replay cosmetic asset chunk is invalid");
        }
        // Copies on the way in and in chunk() keep callers from sharing the record's array;
        // chunkUnsafe, visible only in the package, skips the copy.
        chunk = chunk.clone();
    }

    @Override
    public class_8710.class_9154<ReplayCosmeticAssetPayload> method_56479() {
        return TYPE;
    }

    public byte[] chunk() {
        return chunk.clone();
    }

    byte[] chunkUnsafe() {
        return chunk;
    }

    /**
     * Synchronized and guarded by registered, so repeated calls register the type once.
     */
    public static synchronized void registerType() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(
                PayloadTypeRegistry.playS2C(), TYPE, CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    private void write(class_9129 buffer) {
        buffer.method_10788(hash.hex(), 64);
        buffer.method_10804(totalBytes);
        buffer.method_10804(offset);
        buffer.method_10813(chunk);
    }

    private static ReplayCosmeticAssetPayload read(class_9129 buffer) {
        try {
            // Java evaluates arguments left to right, so fields are read in the order write emits
            // them. Any parse or validation failure surfaces as a DecoderException.
            return new ReplayCosmeticAssetPayload(ContentHash.parse("sha256:"
                    + buffer.method_10800(64)), buffer.method_10816(), buffer.method_10816(),
                    buffer.method_10803(MAXIMUM_CHUNK_BYTES));
        } catch (RuntimeException exception) {
            throw new DecoderException("Replay cosmetic asset chunk is invalid", exception);
        }
    }
}
