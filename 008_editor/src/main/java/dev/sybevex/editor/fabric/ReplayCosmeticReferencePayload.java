/*
 * Defines a server-to-client payload listing up to 64 replay cosmetic references, each pairing an
 * asset hash with its package size, a 12-character asset ID and an asset kind. The constructor
 * copies the list and rejects repeated hashes. read applies the same count bound before
 * allocating, then rebuilds the payload through the constructors and turns their failures into
 * DecoderException. registerType registers TYPE and CODEC once, with a 16 KiB wire limit.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ReplayCosmeticReferencePayload(List<ReplayCosmeticReferencePayload.Reference> references)
        implements class_8710 {
    public static final int MAXIMUM_WIRE_BYTES = 16 * 1024;

    public static final class_8710.class_9154<ReplayCosmeticReferencePayload> TYPE = new class_8710.class_9154<>(SybevexResourceIds.id("flashback_cosmetic_refs_v1"));
    public static final class_9139<class_9129, ReplayCosmeticReferencePayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> payload.write(buffer),
            ReplayCosmeticReferencePayload::read
    );

    private static boolean registered;

    public ReplayCosmeticReferencePayload {
        references = List.copyOf(Objects.requireNonNull(references, "references"));
        if (references.size() > ReplayCosmeticPayload.MAXIMUM_ASSETS) {
            throw new IllegalArgumentException("Replay cosmetic reference count is invalid");
        }
        Set<ContentHash> hashes = new LinkedHashSet<>();
        // hashes.add returns false on a repeat, so anyMatch stops at the first duplicate; for
        // example, hashes A, B, A fail at the third entry.
        if (references.stream().anyMatch(reference -> !hashes.add(reference.hash()))) {
            throw new IllegalArgumentException("Replay cosmetic references must be unique");
        }
    }

    @Override
    public class_8710.class_9154<ReplayCosmeticReferencePayload> method_56479() {
        return TYPE;
    }

    public static synchronized void registerType() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(PayloadTypeRegistry.playS2C(), TYPE, CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    private void write(class_9129 buffer) {
        buffer.method_10804(references.size());
        for (Reference reference : references) {
            buffer.method_10788(reference.hash().hex(), 64);
            buffer.method_10804(reference.packageBytes());
            // The limits 12 and 9 fit the Reference rules: asset IDs are exactly 12 characters,
            // and the longest allowed kind, accessory, is 9.
            buffer.method_10788(reference.assetId(), 12);
            buffer.method_10788(reference.assetKind(), 9);
        }
    }

    private static ReplayCosmeticReferencePayload read(class_9129 buffer) {
        try {
            int count = buffer.method_10816();
            // Checked before the ArrayList is sized, so a negative or above-64 count never drives
            // an allocation.
            if (count < 0 || count > ReplayCosmeticPayload.MAXIMUM_ASSETS) {
                throw new DecoderException("Replay cosmetic reference count is invalid");
            }
            List<Reference> references = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                references.add(new Reference(
                        ContentHash.parse("sha256:" + buffer.method_10800(64)),
                        buffer.method_10816(),
                        buffer.method_10800(12),
                        buffer.method_10800(9)
                ));
            }
            return new ReplayCosmeticReferencePayload(references);
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Replay cosmetic references are invalid", exception);
        }
    }

    public record Reference(ContentHash hash, int packageBytes, String assetId, String assetKind) {
        public Reference {
            Objects.requireNonNull(hash, "hash");
            // Uses the same 18..MAXIMUM_PACKAGE_BYTES range as ReplayCosmeticPayload.Asset, and
            // assetKind must be exactly accessory or cape.
            if (packageBytes < 18 || packageBytes > ReplayCosmeticPayload.MAXIMUM_PACKAGE_BYTES
                    || assetId == null || !assetId.matches("[0-9A-Za-z]{12}")
                    || !Set.of("accessory", "cape").contains(assetKind)) {
                throw new IllegalArgumentException("Replay cosmetic reference is invalid");
            }
        }
    }
}
