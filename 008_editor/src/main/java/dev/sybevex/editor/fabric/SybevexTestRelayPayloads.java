/*
 * Both payload records run every size rule in their constructors, so a payload built locally and
 * one decoded from the wire pass the same checks. Asset validates a single package and keeps a
 * private copy of its bytes. checkedAssets validates the list, the revision and the total size.
 * writeAssets and readAssets share one wire layout: a count, then bytes and variant for each
 * asset. Snapshot adds the player id in front of the revision.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Play payloads of the cosmetic test relay: a client uploads its locally equipped packages, and the
 * relay server sends every player's accepted loadout back as a snapshot.
 */
final class SybevexTestRelayPayloads {
    static final int MAXIMUM_ASSETS = 12;
    /**
     * 8 MiB per package; two full packages already reach MAXIMUM_LOADOUT_BYTES.
     */
    static final int MAXIMUM_ASSET_BYTES = 8 * 1024 * 1024;
    /** Uploads pending validation are capped at 16 MiB by the server; the wire limit matches. */
    static final int MAXIMUM_LOADOUT_BYTES = 16 * 1024 * 1024;
    /**
     * The 4096 spare bytes leave room for the revision, player id, counts and variant strings
     * around the package bytes.
     */
    static final int MAXIMUM_WIRE_BYTES = MAXIMUM_LOADOUT_BYTES + 4096;
    private static final int MAXIMUM_VARIANT_CHARS = 64;
    private static boolean registered;

    private SybevexTestRelayPayloads() {
    }

    /** Idempotent; both directions use the large-payload registration. */
    static synchronized void registerTypes() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(PayloadTypeRegistry.playC2S(), Upload.TYPE, Upload.CODEC, MAXIMUM_WIRE_BYTES);
        NativePayloadRegistry.register(PayloadTypeRegistry.playS2C(), Snapshot.TYPE, Snapshot.CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    /** One package of a loadout with the texture variant its wearer selected. */
    record Asset(byte[] bytes, String textureVariantId) {
        /**
         * The checks run before the copy, so a rejected array is never cloned. The clone means
         * later changes to the caller's array cannot reach the asset.
         */
        Asset {
            Objects.requireNonNull(bytes, "bytes");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
            // Example: an empty array, a 9 MiB array, a variant made only of spaces or a
            // 65-character variant all throw.
            if (bytes.length < 1 || bytes.length > MAXIMUM_ASSET_BYTES
                    || textureVariantId.isBlank() || textureVariantId.length() > MAXIMUM_VARIANT_CHARS) {
                throw new IllegalArgumentException("Relay asset is invalid");
            }
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            // Every call returns a fresh copy; code that only reads uses bytesUnsafe to avoid one
            // copy per access.
            return bytes.clone();
        }

        /** The stored array, which callers must not modify. */
        byte[] bytesUnsafe() {
            return bytes;
        }
    }

    record Upload(long revision, List<Asset> assets) implements class_8710 {
        static final class_8710.class_9154<Upload> TYPE =
                new class_8710.class_9154<>(SybevexResourceIds.id("test_relay_upload_v1"));
        static final class_9139<class_9129, Upload> CODEC =
                class_9139.method_56438((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

        Upload {
            // Runs both for uploads built locally and for decoded ones, and replaces assets with
            // the checked, unmodifiable copy.
            assets = checkedAssets(revision, assets);
        }

        int byteSize() {
            return loadoutBytes(assets);
        }

        @Override
        public class_8710.class_9154<Upload> method_56479() {
            return TYPE;
        }

        void write(class_2540 buffer) {
            buffer.method_10791(revision);
            writeAssets(buffer, assets);
        }

        static Upload read(class_2540 buffer) {
            try {
                // Arguments are evaluated left to right, so the revision is read before the
                // assets, in the order write used.
                return new Upload(buffer.method_10792(), readAssets(buffer));
            } catch (RuntimeException exception) {
                // A broken rule in the decoded values is reported as a decoding failure instead of
                // a plain IllegalArgumentException.
                throw new DecoderException("Relay upload is invalid", exception);
            }
        }
    }

    /** A player's accepted loadout; an empty one removes the player's relay cosmetics. */
    record Snapshot(UUID playerId, long revision, List<Asset> assets) implements class_8710 {
        static final class_8710.class_9154<Snapshot> TYPE =
                new class_8710.class_9154<>(SybevexResourceIds.id("test_relay_snapshot_v1"));
        static final class_9139<class_9129, Snapshot> CODEC =
                class_9139.method_56438((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

        Snapshot {
            Objects.requireNonNull(playerId, "playerId");
            assets = checkedAssets(revision, assets);
        }

        int byteSize() {
            return loadoutBytes(assets);
        }

        @Override
        public class_8710.class_9154<Snapshot> method_56479() {
            return TYPE;
        }

        void write(class_2540 buffer) {
            // Player id, then revision, then assets: read must follow this same order.
            buffer.method_10797(playerId);
            buffer.method_10791(revision);
            writeAssets(buffer, assets);
        }

        static Snapshot read(class_2540 buffer) {
            try {
                return new Snapshot(buffer.method_10790(), buffer.method_10792(), readAssets(buffer));
            } catch (RuntimeException exception) {
                throw new DecoderException("Relay snapshot is invalid", exception);
            }
        }
    }

    private static List<Asset> checkedAssets(long revision, List<Asset> assets) {
        // List.copyOf refuses a null list or null element and returns an unmodifiable list, so the
        // stored assets cannot change afterwards.
        List<Asset> checked = List.copyOf(assets);
        // Example: revision 0 fails; two 8 MiB assets total exactly 16 MiB and pass; three 6 MiB
        // assets total 18 MiB and fail.
        if (revision < 1L || checked.size() > MAXIMUM_ASSETS || loadoutBytes(checked) > MAXIMUM_LOADOUT_BYTES) {
            throw new IllegalArgumentException("Relay loadout is invalid");
        }
        return checked;
    }

    private static int loadoutBytes(List<Asset> assets) {
        // The sum is kept as a long so many large assets cannot wrap around, and the result is
        // clamped to Integer.MAX_VALUE.
        long total = 0L;
        for (Asset asset : assets) {
            total += asset.bytesUnsafe().length;
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private static void writeAssets(class_2540 buffer, List<Asset> assets) {
        buffer.method_10804(assets.size());
        for (Asset asset : assets) {
            buffer.method_10813(asset.bytesUnsafe());
            buffer.method_10788(asset.textureVariantId(), MAXIMUM_VARIANT_CHARS);
        }
    }

    private static List<Asset> readAssets(class_2540 buffer) {
        int count = buffer.method_10816();
        // The count is checked before the list is sized, so a huge count allocates nothing, and a
        // negative count is refused as well.
        if (count < 0 || count > MAXIMUM_ASSETS) {
            throw new IllegalArgumentException("Relay loadout has too many assets");
        }
        List<Asset> assets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Each read is given the same limit that Asset enforces, and the Asset constructor
            // then applies the remaining rules.
            assets.add(new Asset(buffer.method_10803(MAXIMUM_ASSET_BYTES), buffer.method_10800(MAXIMUM_VARIANT_CHARS)));
        }
        return assets;
    }
}
