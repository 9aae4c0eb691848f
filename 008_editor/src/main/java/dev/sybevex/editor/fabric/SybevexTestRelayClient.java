/*
 * Relay state lives in static fields that are changed on the client thread. onJoin arms the
 * uploader. onEndClientTick checks once a second whether the equipped .sybevex files or their
 * variants have changed and, if so, sends them under a new revision. Snapshots come in through the
 * receiver registered in initialize. The player's own snapshot only records which revision the
 * relay acknowledged; another player's snapshot is imported off-thread and then handed to
 * RemotePlayerCosmeticRuntime. onAuthoritativeRoomSnapshot stops uploads and drops relay cosmetics
 * until the next onJoin clears the flag.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.minecraft.LocalEquippedCosmeticRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * Client side of the cosmetic test relay: uploads the locally equipped packages when they change
 * and wears the loadouts the relay sends for other players. A Core realtime room, once it answers,
 * is authoritative and the relay steps aside until the next join. Ticks and snapshots run on the
 * client thread.
 */
final class SybevexTestRelayClient {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/TestRelay");
    private static final long CHECK_MILLIS = 1_000L;
    private static final long ACKNOWLEDGE_MILLIS = 5_000L;
    /**
     * Set once initialize has registered the receiver; every other entry point does nothing while
     * it is false.
     */
    private static boolean enabled;
    private static boolean joined;
    private static boolean coreAuthoritative;
    /**
     * The last revision sent. It starts at 0, so the first upload carries 1, the lowest revision
     * the payloads accept.
     */
    private static long revision;
    private static long acknowledgedRevision;
    /**
     * The key of the last loadout that was sent or failed to read. While it is null, the next
     * check uploads even an empty loadout.
     */
    private static List<String> uploaded;
    private static long uploadedAt;
    private static long nextCheck;

    private SybevexTestRelayClient() {
    }

    static void initialize() {
        if (enabled || !SybevexTestRelaySettings.enabled()) {
            return;
        }
        ClientPlayNetworking.registerGlobalReceiver(SybevexTestRelayPayloads.Snapshot.TYPE,
                (payload, context) -> context.client().execute(() -> receive(context.client(), payload)));
        enabled = true;
    }

    static void onJoin(class_310 minecraft) {
        if (!enabled) {
            return;
        }
        joined = true;
        // A new join forgets the previous authority decision and upload, and nextCheck 0 lets the
        // very next tick upload.
        coreAuthoritative = false;
        uploaded = null;
        nextCheck = 0L;
    }

    static void clear(class_310 minecraft) {
        if (!enabled) {
            return;
        }
        joined = false;
        uploaded = null;
        RemotePlayerCosmeticRuntime.clearRelay();
    }

    static void onAuthoritativeRoomSnapshot(class_310 minecraft) {
        if (!enabled) {
            return;
        }
        // Queued through execute so that the flag change and the clearing happen on the client
        // thread.
        minecraft.execute(() -> {
            coreAuthoritative = true;
            RemotePlayerCosmeticRuntime.clearRelay();
        });
    }

    static void onEndClientTick(class_310 minecraft) {
        long now = System.currentTimeMillis();
        if (!enabled || !joined || coreAuthoritative || now < nextCheck
                || !ClientPlayNetworking.canSend(SybevexTestRelayPayloads.Upload.TYPE)) {
            return;
        }
        nextCheck = now + CHECK_MILLIS;
        // Only .sybevex files are taken, sorted by path so the same set always gives the same key,
        // and capped at MAXIMUM_ASSETS because the payload refuses more.
        List<Path> sources = LocalEquippedCosmeticRuntime.equippedSources().stream()
                .filter(source -> source.getFileName() != null
                        && source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sybevex"))
                .sorted(Comparator.comparing(Path::toString))
                .limit(SybevexTestRelayPayloads.MAXIMUM_ASSETS)
                .toList();
        List<String> key = new ArrayList<>();
        for (Path source : sources) {
            // The NUL separator keeps path and variant apart in the key, so a change of variant
            // alone also triggers an upload.
            key.add(source + "\0" + LocalEquippedCosmeticRuntime.equippedTextureVariant(source).orElse("default"));
        }
        // An upload the relay never answered (for example one dropped by its rate limit) is sent
        // again under a new revision.
        boolean unanswered = uploaded != null && acknowledgedRevision < revision && now - uploadedAt >= ACKNOWLEDGE_MILLIS;
        if (key.equals(uploaded) && !unanswered) {
            return;
        }
        try {
            List<SybevexTestRelayPayloads.Asset> assets = new ArrayList<>();
            for (Path source : sources) {
                assets.add(new SybevexTestRelayPayloads.Asset(Files.readAllBytes(source),
                        LocalEquippedCosmeticRuntime.equippedTextureVariant(source).orElse("default")));
            }
            // revision advances only after every file has become an Asset, so an empty file or one
            // over MAXIMUM_ASSET_BYTES leaves it unchanged.
            ClientPlayNetworking.send(new SybevexTestRelayPayloads.Upload(++revision, assets));
            uploaded = key;
            uploadedAt = now;
        } catch (Exception failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not upload the local loadout to the test relay", failure);
            // Recording the key after a failure stops the same files from being read every second.
            // They are tried again once the loadout changes or an earlier revision is still
            // unanswered.
            uploaded = key;
            uploadedAt = now;
        }
    }

    private static void receive(class_310 minecraft, SybevexTestRelayPayloads.Snapshot snapshot) {
        if (coreAuthoritative) {
            return;
        }
        // With no local player, local is null, so every snapshot is treated as another player's.
        UUID local = minecraft.field_1724 == null ? null : minecraft.field_1724.method_5667();
        if (snapshot.playerId().equals(local)) {
            // Math.max keeps a late, older acknowledgement from lowering the value.
            acknowledgedRevision = Math.max(acknowledgedRevision, snapshot.revision());
            return;
        }
        // The import runs on the class_156.method_18349() executor. Its result comes back to the
        // client thread, which checks coreAuthoritative again because Core may have taken over
        // while the import ran.
        CompletableFuture.supplyAsync(() -> selections(snapshot), class_156.method_18349())
                .whenComplete((selections, failure) -> minecraft.execute(() -> {
                    if (failure != null) {
                        LOGGER.log(System.Logger.Level.WARNING, "Could not wear a test relay loadout", failure);
                    } else if (!coreAuthoritative) {
                        RemotePlayerCosmeticRuntime.replace(snapshot.playerId(), snapshot.revision(), selections);
                    }
                }));
    }

    /** Imports each package the same way the relay server validated it. */
    static List<RemotePlayerCosmeticRuntime.Selection> selections(SybevexTestRelayPayloads.Snapshot snapshot) {
        List<RemotePlayerCosmeticRuntime.Selection> selections = new ArrayList<>();
        // A single invalid asset throws out of the loop, so the whole snapshot fails and replace
        // is never called for that player.
        for (SybevexTestRelayPayloads.Asset asset : snapshot.assets()) {
            Path temporary = null;
            try {
                // Each asset is written to its own temporary file because importFile reads from a
                // path.
                temporary = Files.createTempFile("sybevex-relay-", ".sybevex");
                Files.write(temporary, asset.bytesUnsafe(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                ImportedCosmetic imported = new BbModelImporter().importFile(temporary);
                imported.textureVariant(asset.textureVariantId());
                selections.add(new RemotePlayerCosmeticRuntime.Selection(imported, asset.textureVariantId()));
            } catch (Exception failure) {
                throw new IllegalArgumentException("Test relay sent an invalid cosmetic package", failure);
            } finally {
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (java.io.IOException ignored) {
                        // A file that cannot be deleted now is removed when the JVM exits instead.
                        temporary.toFile().deleteOnExit();
                    }
                }
            }
        }
        return selections;
    }
}
