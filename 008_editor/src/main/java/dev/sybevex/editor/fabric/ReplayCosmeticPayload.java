/*
 * Defines a server-to-client payload for replay cosmetics: asset hashes with their package sizes,
 * and per player a loadout of selections that point at those assets. The compact constructor
 * rejects oversized lists, duplicate asset hashes, duplicate players and selections whose hash is
 * not among the assets. read sends every decoded value back through the record constructors, so
 * decoded payloads obey the same rules as built ones. CODEC pairs write and read, which must keep
 * the same field order, and registerType hands TYPE, CODEC and the 64 KiB wire limit to
 * NativePayloadRegistry.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ReplayCosmeticPayload(List<ReplayCosmeticPayload.Asset> assets,
        List<ReplayCosmeticPayload.Loadout> loadouts) implements class_8710 {
    public static final int MAXIMUM_PLAYERS = 16;
    public static final int MAXIMUM_ASSETS = 64;
    public static final int MAXIMUM_SELECTIONS = 12;
    public static final int MAXIMUM_PACKAGE_BYTES = 500 * 1024 * 1024;
    public static final int MAXIMUM_EMBEDDED_PACKAGE_BYTES = 32 * 1024 * 1024;
    public static final int MAXIMUM_TOTAL_EMBEDDED_PACKAGE_BYTES = 64 * 1024 * 1024;
    /**
     * Computed in long because 64 × 524,288,000 = 33,554,432,000, above Integer.MAX_VALUE
     * (2,147,483,647), so an int product would overflow before widening.
     */
    public static final long MAXIMUM_TOTAL_PACKAGE_BYTES = (long) MAXIMUM_ASSETS * MAXIMUM_PACKAGE_BYTES;
    public static final int MAXIMUM_WIRE_BYTES = 64 * 1024;

    public static final class_8710.class_9154<ReplayCosmeticPayload> TYPE = new class_8710.class_9154<>(SybevexResourceIds.id("flashback_cosmetics_v1"));
    public static final class_9139<class_9129, ReplayCosmeticPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> payload.write(buffer),
            ReplayCosmeticPayload::read
    );

    /**
     * Read and set only inside the synchronized registerType, so repeat calls return early.
     */
    private static boolean registered;

    public ReplayCosmeticPayload {
        // The lists are copied before validation, so later changes to the caller's lists cannot
        // slip past the checks below; List.copyOf also rejects null elements.
        assets = List.copyOf(Objects.requireNonNull(assets, "assets"));
        loadouts = List.copyOf(Objects.requireNonNull(loadouts, "loadouts"));
        if (assets.size() > MAXIMUM_ASSETS || loadouts.size() > MAXIMUM_PLAYERS) {
            throw new IllegalArgumentException("Replay cosmetic projection exceeds its limits");
        }
        // A failed add means a repeated hash, and the finished set is reused below to check each
        // selection against the asset list.
        Set<ContentHash> assetHashes = new LinkedHashSet<>();
        long totalPackageBytes = 0;
        for (Asset asset : assets) {
            if (!assetHashes.add(asset.hash())) {
                throw new IllegalArgumentException("Replay cosmetic assets must be unique");
            }
            totalPackageBytes += asset.packageBytes();
        }
        if (totalPackageBytes > MAXIMUM_TOTAL_PACKAGE_BYTES) {
            throw new IllegalArgumentException("Replay cosmetic packages exceed their total limit");
        }
        Set<UUID> players = new LinkedHashSet<>();
        // Each player may appear once, and every selection hash must be a listed asset: with
        // assets {A}, a loadout selecting B is rejected.
        for (Loadout loadout : loadouts) {
            if (!players.add(loadout.playerId())
                    || loadout.selections().stream().anyMatch(selection -> !assetHashes.contains(selection.hash()))) {
                throw new IllegalArgumentException("Replay cosmetic loadout is not self-contained");
            }
        }
    }

    @Override
    public class_8710.class_9154<ReplayCosmeticPayload> method_56479() {
        return TYPE;
    }

    /**
     * The flag flips only after register returns, so a registration that throws leaves it false
     * and a later call tries again.
     */
    public static synchronized void registerType() {
        if (registered) {
            return;
        }
        NativePayloadRegistry.register(PayloadTypeRegistry.playS2C(), TYPE, CODEC, MAXIMUM_WIRE_BYTES);
        registered = true;
    }

    /**
     * hideWith and placement are not written; only hash, variant, side and type go out per
     * selection.
     */
    private void write(class_9129 buffer) {
        buffer.method_10804(assets.size());
        for (Asset asset : assets) {
            // Hashes travel as bare hex; the reader restores the algorithm prefix.
            buffer.method_10788(asset.hash().hex(), 64);
            buffer.method_10804(asset.packageBytes());
        }
        buffer.method_10804(loadouts.size());
        for (Loadout loadout : loadouts) {
            buffer.method_10797(loadout.playerId());
            buffer.method_10804(loadout.selections().size());
            for (Selection selection : loadout.selections()) {
                buffer.method_10788(selection.hash().hex(), 64);
                buffer.method_10788(selection.textureVariantId(), 64);
                buffer.method_10817(selection.side());
                buffer.method_10788(selection.cosmeticType(), 32);
            }
        }
    }

    /**
     * Selections are rebuilt with the four-argument constructor, so hideWith arrives as NONE and
     * placement as IDENTITY; left-to-right argument evaluation keeps the reads in the written
     * order.
     */
    private static ReplayCosmeticPayload read(class_9129 buffer) {
        try {
            int assetCount = boundedCount(buffer, MAXIMUM_ASSETS, "asset");
            List<Asset> assets = new ArrayList<>(assetCount);
            for (int index = 0; index < assetCount; index++) {
                ContentHash hash = ContentHash.parse("sha256:" + buffer.method_10800(64));
                assets.add(new Asset(hash, buffer.method_10816()));
            }
            int playerCount = boundedCount(buffer, MAXIMUM_PLAYERS, "player");
            List<Loadout> loadouts = new ArrayList<>(playerCount);
            for (int index = 0; index < playerCount; index++) {
                UUID playerId = buffer.method_10790();
                int selectionCount = boundedCount(buffer, MAXIMUM_SELECTIONS, "selection");
                List<Selection> selections = new ArrayList<>(selectionCount);
                for (int selection = 0; selection < selectionCount; selection++) {
                    selections.add(new Selection(
                            ContentHash.parse("sha256:" + buffer.method_10800(64)),
                            buffer.method_10800(64),
                            buffer.method_10818(CosmeticSettings.Side.class),
                            buffer.method_10800(32)
                    ));
                }
                loadouts.add(new Loadout(playerId, selections));
            }
            return new ReplayCosmeticPayload(assets, loadouts);
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Replay cosmetic projection is invalid", exception);
        }
    }

    /**
     * Runs before each list is sized, so a negative or oversized count fails before any
     * allocation; for example, 13 selections against a maximum of 12 is rejected.
     */
    private static int boundedCount(class_9129 buffer, int maximum, String kind) {
        int count = buffer.method_10816();
        if (count < 0 || count > maximum) {
            throw new DecoderException("Replay cosmetic " + kind + " count is invalid");
        }
        return count;
    }

    public record Asset(ContentHash hash, int packageBytes) {
        public Asset {
            Objects.requireNonNull(hash, "hash");
            // Sizes must lie in 18..524,288,000 inclusive.
            if (packageBytes < 18 || packageBytes > MAXIMUM_PACKAGE_BYTES) {
                throw new IllegalArgumentException("Replay cosmetic package length is invalid");
            }
        }
    }

    public record Loadout(UUID playerId, List<ReplayCosmeticPayload.Selection> selections) {
        public Loadout {
            Objects.requireNonNull(playerId, "playerId");
            selections = List.copyOf(Objects.requireNonNull(selections, "selections"));
            if (selections.isEmpty() || selections.size() > MAXIMUM_SELECTIONS) {
                throw new IllegalArgumentException("Replay cosmetic selection count is invalid");
            }
        }
    }

    public record Selection(ContentHash hash, String textureVariantId, CosmeticSettings.Side side,
                            CosmeticSettings.HideWith hideWith, CosmeticSettings.Placement placement,
                            String cosmeticType) {
        public Selection(ContentHash hash, String textureVariantId, CosmeticSettings.Side side,
                         String cosmeticType) {
            this(hash, textureVariantId, side, CosmeticSettings.HideWith.NONE,
                    CosmeticSettings.Placement.IDENTITY, cosmeticType);
        }

        public Selection {
            Objects.requireNonNull(hash, "hash");
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(hideWith, "hideWith");
            Objects.requireNonNull(placement, "placement");
            // These lengths match the wire limits in write: variant IDs are 1 to 64 letters,
            // digits, dots, underscores or hyphens, and types start with a lowercase letter and
            // are at most 32 characters, so cape-main passes while Cape fails.
            if (textureVariantId == null || !textureVariantId.matches("[0-9A-Za-z._-]{1,64}")) {
                throw new IllegalArgumentException("Replay texture variant ID is invalid");
            }
            if (cosmeticType == null || !cosmeticType.matches("[a-z][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException("Replay cosmetic type is invalid");
            }
        }

    }
}
