/*
 * Relays cosmetic packages between players on a test server. A received upload first passes rate,
 * pending and byte checks under the class lock. It is then validated off the server thread by
 * importing each asset, and returns to the server thread to be stored as the player's snapshot and
 * broadcast, or rejected. Static maps keyed by player UUID hold accepted snapshots, each player's
 * single pending revision and its size, and the time of the last accepted submission, alongside
 * the running totals storedBytes and pendingBytes. initialize registers the handlers once: joins
 * receive existing snapshots, disconnects broadcast an empty snapshot, and server stop resets all
 * state.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.BbModelImporter;
import dev.sybevex.editor.core.EditorImportException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_1928;
import net.minecraft.class_2183;
import net.minecraft.class_2902;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class SybevexTestRelayServer {
    private static final System.Logger LOGGER = System.getLogger("Sybevex/TestRelay");
    /**
     * 500 ms in nanoseconds, the minimum gap between two accepted submissions from one player,
     * measured with System.nanoTime differences.
     */
    private static final long MINIMUM_SUBMISSION_NANOS = 500_000_000L;
    /**
     * Cap on the sum of stored snapshot sizes (64 MiB), checked in apply; the next constant caps
     * uploads awaiting validation at once (16 MiB), checked in receive.
     */
    private static final long MAXIMUM_SESSION_BYTES = 64L * 1024L * 1024L;
    private static final long MAXIMUM_PENDING_BYTES = 16L * 1024L * 1024L;
    /**
     * LinkedHashMap keeps first-insertion order, so sendExisting replays snapshots in the order
     * players first stored one; replacing a player's value keeps its position.
     */
    private static final Map<UUID, SybevexTestRelayPayloads.Snapshot> SNAPSHOTS = new LinkedHashMap<>();
    private static final Map<UUID, Long> PENDING_REVISIONS = new LinkedHashMap<>();
    private static final Map<UUID, Integer> PENDING_BYTES = new LinkedHashMap<>();
    private static final Map<UUID, Long> LAST_SUBMISSIONS = new LinkedHashMap<>();
    /**
     * apply and remove keep storedBytes equal to the sum of byteSize over SNAPSHOTS; receive and
     * finishPending keep pendingBytes equal to the sum of PENDING_BYTES.
     */
    private static long storedBytes;
    private static long pendingBytes;
    /**
     * Prevents duplicate registration; clear leaves it true, so a later server start in the same
     * process reuses the handlers registered here.
     */
    private static boolean initialized;

    private SybevexTestRelayServer() {
    }

    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        ServerPlayNetworking.registerGlobalReceiver(SybevexTestRelayPayloads.Upload.TYPE, SybevexTestRelayServer::receive);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sendExisting(handler.field_14140);
            // Posted with server.execute so the arrangement runs on the server thread after the
            // join callback returns.
            server.execute(() -> arrangeTestPlayers(server));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> remove(handler.field_14140.method_5667(), server));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            server.method_30002().method_8450()
                    .method_20746(class_1928.field_19403).method_35236(0, server);
            server.method_30002().method_8450()
                    .method_20746(class_1928.field_19390).method_20758(false, server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
        initialized = true;
    }

    private static void receive(
            SybevexTestRelayPayloads.Upload upload, ServerPlayNetworking.Context context
    ) {
        var playerId = context.player().method_5667();
        long now = System.nanoTime();
        synchronized (SybevexTestRelayServer.class) {
            // Long.MIN_VALUE marks "no earlier submission"; comparing now - last instead of
            // absolute values keeps the gap correct when nanoTime values are negative or wrap.
            long last = LAST_SUBMISSIONS.getOrDefault(playerId, Long.MIN_VALUE);
            // Dropped silently if within 500 ms of the last accepted upload, while one is still
            // pending, or if it would lift pendingBytes above 16 MiB; for example, 15 MiB pending
            // plus a 2 MiB upload gives 17 MiB and is dropped.
            if (last != Long.MIN_VALUE && now - last < MINIMUM_SUBMISSION_NANOS
                    || PENDING_REVISIONS.containsKey(playerId)
                    || pendingBytes + upload.byteSize() > MAXIMUM_PENDING_BYTES) {
                return;
            }
            // The revision must strictly exceed the stored snapshot's, or 0 when none is stored:
            // with revision 3 stored, uploads 2 and 3 are dropped and 4 continues.
            long acceptedRevision = SNAPSHOTS.containsKey(playerId)
                    ? SNAPSHOTS.get(playerId).revision() : 0L;
            if (upload.revision() <= acceptedRevision) {
                return;
            }
            // The reservation is recorded before leaving the lock so a second upload from the same
            // player sees it as pending; finishPending releases it in apply, reject or remove.
            LAST_SUBMISSIONS.put(playerId, now);
            PENDING_REVISIONS.put(playerId, upload.revision());
            PENDING_BYTES.put(playerId, upload.byteSize());
            pendingBytes += upload.byteSize();
        }
        var server = context.server();
        // Validation runs on the executor from class_156.method_18349(), outside the lock, so
        // temp-file writes and imports do not hold up the server thread.
        CompletableFuture.supplyAsync(
                        () -> validate(upload), class_156.method_18349()
                )
                .whenComplete((validated, failure) -> server.execute(() -> {
                    if (failure == null && validated != null) {
                        apply(server, playerId, validated);
                        return;
                    }
                    reject(playerId, upload.revision(), failure);
                }));
    }

    /**
     * Writes each asset to its own temp file, imports it with BbModelImporter and selects its
     * texture variant. Any IO, import or runtime failure becomes an IllegalArgumentException
     * carrying the cause, which fails the future. An upload with no assets passes, and the same
     * upload object is returned.
     */
    private static SybevexTestRelayPayloads.Upload validate(SybevexTestRelayPayloads.Upload upload) {
        for (var asset : upload.assets()) {
            Path temporary = null;
            try {
                temporary = Files.createTempFile("sybevex-relay-", ".sybevex");
                // No CREATE option is needed because createTempFile has already created the file.
                Files.write(
                        temporary, asset.bytesUnsafe(),
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE
                );
                var imported = new BbModelImporter().importFile(temporary);
                imported.textureVariant(asset.textureVariantId());
            } catch (IOException | EditorImportException | RuntimeException failure) {
                throw new IllegalArgumentException(
                        "Relay rejected an invalid cosmetic package", failure
                );
            } finally {
                if (temporary != null) {
                    try {
                        Files.deleteIfExists(temporary);
                    } catch (IOException ignored) {
                        // If immediate deletion fails, the file is deleted at JVM exit instead,
                        // and the validation outcome is unchanged.
                        temporary.toFile().deleteOnExit();
                    }
                }
            }
        }
        return upload;
    }

    private static synchronized void apply(
            MinecraftServer server, java.util.UUID playerId,
            SybevexTestRelayPayloads.Upload upload
    ) {
        // Drops results whose revision no longer matches the pending one, as after remove or clear
        // ran during validation, without touching the counters.
        if (!Long.valueOf(upload.revision()).equals(PENDING_REVISIONS.get(playerId))) {
            return;
        }
        // Releasing the reservation before the checks below frees the pending budget even when the
        // player is gone or the session cap rejects the upload.
        finishPending(playerId);
        if (server.method_3760().method_14602(playerId) == null) {
            return;
        }
        var previous = SNAPSHOTS.get(playerId);
        long previousBytes = previous == null ? 0L : previous.byteSize();
        var replacement = new SybevexTestRelayPayloads.Snapshot(
                playerId, upload.revision(), upload.assets()
        );
        // The new size is counted net of the player's previous snapshot: with 60 MiB stored
        // including a 10 MiB previous snapshot, a 12 MiB replacement gives 62 MiB and is accepted,
        // while a 15 MiB one gives 65 MiB and is refused, keeping the old snapshot.
        long candidateBytes = storedBytes - previousBytes + replacement.byteSize();
        if (candidateBytes > MAXIMUM_SESSION_BYTES) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Rejected cosmetic relay loadout because the test server memory cap was reached");
            return;
        }
        SNAPSHOTS.put(playerId, replacement);
        storedBytes = candidateBytes;
        // Every player able to receive gets the new snapshot, then the submitter is also sent the
        // full stored set through sendExisting.
        broadcast(server, replacement);
        var submittingPlayer = server.method_3760().method_14602(playerId);
        if (submittingPlayer != null) {
            sendExisting(submittingPlayer);
        }
    }

    private static synchronized void reject(
            java.util.UUID playerId, long revision, Throwable failure
    ) {
        // Only clears a reservation that still carries this revision, since a mismatch means it
        // was already released; the warning is logged in every case.
        if (Long.valueOf(revision).equals(PENDING_REVISIONS.get(playerId))) {
            finishPending(playerId);
        }
        LOGGER.log(System.Logger.Level.WARNING,
                "Rejected invalid cosmetic relay submission from " + playerId, failure);
    }

    private static synchronized void sendExisting(class_3222 player) {
        // Connections that cannot receive Snapshot payloads are skipped.
        if (!ServerPlayNetworking.canSend(player, SybevexTestRelayPayloads.Snapshot.TYPE)) {
            return;
        }
        for (var snapshot : SNAPSHOTS.values()) {
            ServerPlayNetworking.send(player, snapshot);
        }
    }

    /**
     * Places the online players along x two blocks apart at z 0.5, each y coming from method_8624
     * at the floored column; index 2 gives x 4.5 and column (4, 0). With exactly two players,
     * method_14222 is called on each with the other.
     */
    private static void arrangeTestPlayers(MinecraftServer server) {
        var players = server.method_3760().method_14571();
        for (int index = 0; index < players.size(); index++) {
            double x = 0.5D + index * 2.0D;
            double z = 0.5D;
            double y = server.method_30002().method_8624(
                    class_2902.class_2903.field_13203,
                    (int) Math.floor(x),
                    (int) Math.floor(z)
            );
            players.get(index).method_5859(x, y, z);
        }
        if (players.size() == 2) {
            players.get(0).method_14222(class_2183.class_2184.field_9851, players.get(1),
                    class_2183.class_2184.field_9851);
            players.get(1).method_14222(class_2183.class_2184.field_9851, players.get(0),
                    class_2183.class_2184.field_9851);
        }
    }

    /**
     * Pending and rate state are cleared even when no snapshot is stored. When one existed, its
     * bytes leave storedBytes and players receive an empty-asset snapshot with the revision raised
     * by one so it supersedes the old one; Math.addExact throws if the revision is Long.MAX_VALUE.
     */
    private static synchronized void remove(java.util.UUID playerId, MinecraftServer server) {
        var removed = SNAPSHOTS.remove(playerId);
        finishPending(playerId);
        LAST_SUBMISSIONS.remove(playerId);
        if (removed == null) {
            return;
        }
        storedBytes -= removed.byteSize();
        broadcast(server, new SybevexTestRelayPayloads.Snapshot(
                playerId, Math.addExact(removed.revision(), 1L), List.of()
        ));
    }

    private static void broadcast(
            MinecraftServer server, SybevexTestRelayPayloads.Snapshot snapshot
    ) {
        for (var player : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(player, SybevexTestRelayPayloads.Snapshot.TYPE)) {
                ServerPlayNetworking.send(player, snapshot);
            }
        }
    }

    private static synchronized void clear() {
        SNAPSHOTS.clear();
        PENDING_REVISIONS.clear();
        PENDING_BYTES.clear();
        LAST_SUBMISSIONS.clear();
        storedBytes = 0L;
        pendingBytes = 0L;
    }

    /**
     * Not synchronized itself; its callers apply, reject and remove hold the class lock. Absent
     * entries make it a no-op, so a second call for the same player changes nothing.
     */
    private static void finishPending(java.util.UUID playerId) {
        PENDING_REVISIONS.remove(playerId);
        Integer bytes = PENDING_BYTES.remove(playerId);
        if (bytes != null) {
            pendingBytes -= bytes;
        }
    }
}
