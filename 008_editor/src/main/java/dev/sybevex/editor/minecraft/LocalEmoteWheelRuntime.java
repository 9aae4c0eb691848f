/*
 * Holds the emote-wheel slot assignments for the client, combining locally stored candidates with
 * server-verified emotes through ServerVerifiedEmoteRuntime.merge. Every store read and write goes
 * through submit, which runs them one after another on the class_156.method_18349 executor and
 * completes the returned future through minecraft.execute. A server-owned assignment is saved only
 * after the wardrobe equip or unequip finishes, and it is stored with that wardrobe's equipment
 * revision. synchronizeIfNeeded repeats this reconciliation when the wardrobe revision moves. The
 * fields loading, synchronizing and pendingOperations gate that synchronization and report busy
 * state.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.ServerEmoteWheelPreferenceStore;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_310;

/** Keeps disk I/O off the client thread and applies asset changes only through wardrobe mutations. */
public final class LocalEmoteWheelRuntime {
    /**
     * The singleton is rebuilt whenever class_310.method_1551 returns a different instance from
     * the one it was made for.
     */
    private static LocalEmoteWheelRuntime instance;
    private final class_310 minecraft;
    private final LocalEmoteWheelStore store;
    private final ServerEmoteWheelPreferenceStore serverStore;
    /**
     * Tail of the serial operation chain. submit replaces it with a future that never fails, so
     * one failed operation does not block the next.
     */
    private CompletableFuture<Void> operationTail = CompletableFuture.completedFuture(null);
    /**
     * Null until the first reload completes; ensureLoaded uses this to choose between loading and
     * synchronizing.
     */
    private LocalEmoteWheelStore.Snapshot localSnapshot;
    /**
     * Starts as an empty snapshot, so synchronizeIfNeeded can read equipmentRevision before any
     * server preferences are loaded.
     */
    private ServerEmoteWheelPreferenceStore.Snapshot serverSnapshot =
        ServerEmoteWheelPreferenceStore.Snapshot.empty(ServerEmoteWheelPreferenceStore.Recovery.NONE);
    private boolean loading;
    private boolean synchronizing;
    /**
     * Last wardrobe revision a synchronization was started for; it keeps the same revision from
     * being retried after a failure. Long.MIN_VALUE means none yet.
     */
    private long attemptedEquipmentRevision = Long.MIN_VALUE;
    /**
     * Counts submitted store operations whose results have not yet been handed back through
     * minecraft.execute.
     */
    private int pendingOperations;

    private LocalEmoteWheelRuntime(class_310 minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.store = new LocalEmoteWheelStore(minecraft.field_1697.toPath());
        this.serverStore = new ServerEmoteWheelPreferenceStore(minecraft.field_1697.toPath());
    }

    public static LocalEmoteWheelRuntime instance() {
        class_310 minecraft = class_310.method_1551();
        if (instance == null || instance.minecraft != minecraft) instance = new LocalEmoteWheelRuntime(minecraft);
        return instance;
    }

    public void ensureLoaded() {
        // Once loaded, or while loading, each call only tries a server synchronization, which
        // itself returns early in most states.
        if (localSnapshot == null && !loading) reload();
        else synchronizeIfNeeded();
    }

    public Optional<LocalEmoteWheelStore.Snapshot> snapshot() {
        // Empty until the first load; otherwise the local snapshot is merged with the
        // server-verified entries on each call.
        return Optional.ofNullable(localSnapshot).map(ServerVerifiedEmoteRuntime::merge);
    }

    public boolean isBusy() { return pendingOperations > 0 || synchronizing; }

    public CompletableFuture<LocalEmoteWheelStore.Snapshot> reload() {
        // loading is reset in whenComplete whether or not the load failed, but synchronization is
        // tried only after success.
        loading = true;
        CompletableFuture<LoadedState> result =
            submit(() -> new LoadedState(store.load(), serverStore.load()));
        return result.thenApply(loaded -> {
                serverSnapshot = loaded.serverPreferences();
                // Server preferences are restored before localSnapshot is set, so the merge two
                // lines below already sees them.
                ServerVerifiedEmoteRuntime.restorePreferences(serverSnapshot.assignments());
                localSnapshot = loaded.localSnapshot();
                return ServerVerifiedEmoteRuntime.merge(localSnapshot);
            })
            .whenComplete((loaded, failure) -> {
                loading = false;
                if (failure == null) synchronizeIfNeeded();
            });
    }

    public CompletableFuture<LocalEmoteWheelStore.ScanResult> scan() { return submit(store::scan); }

    public CompletableFuture<LocalEmoteWheelStore.Candidate> importBbmodel(Path source) {
        Objects.requireNonNull(source, "source");
        return submit(() -> store.importBbmodel(source));
    }

    public CompletableFuture<LocalEmoteWheelStore.Snapshot> assign(
        int slot, LocalEmoteWheelStore.Candidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        // Server-verified candidates go to serverStore, not the local store. The emote is equipped
        // first, so the saved revision matches the wardrobe after equipping.
        if (ServerVerifiedEmoteRuntime.owns(candidate)) {
            String assetId = ServerVerifiedEmoteRuntime.find(candidate).orElseThrow().assetId();
            SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
            // An emote that is already equipped needs no wardrobe change, and the current snapshot
            // supplies the revision.
            CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipment =
                current.equippedCosmeticIds().contains(assetId)
                    ? CompletableFuture.completedFuture(current)
                    : SybevexWardrobeRuntime.equip(assetId);
            // Set before the chain starts so synchronizeIfNeeded cannot start a reconciliation at
            // the same time; cleared on success or failure.
            synchronizing = true;
            return equipment
                .thenCompose(authoritative ->
                    submit(() -> serverStore.assign(slot, assetId, authoritative.equipmentRevision())))
                .thenApply(saved -> {
                    serverSnapshot = saved;
                    ServerVerifiedEmoteRuntime.restorePreferences(saved.assignments()); return mergedSnapshot();
                })
                .whenComplete((ignored, failure) -> synchronizing = false);
        }
        // Local candidates skip the wardrobe and only update localSnapshot.
        CompletableFuture<LocalEmoteWheelStore.Snapshot> result =
            submit(() -> store.assign(slot, candidate));
        return result.thenApply(saved -> {
            localSnapshot = saved; return ServerVerifiedEmoteRuntime.merge(saved);
        });
    }

    public CompletableFuture<LocalEmoteWheelStore.Snapshot> clear(int slot) {
        // Mirror of assign: the server-verified emote is unequipped only if it is currently
        // equipped, then the slot is cleared under the resulting revision.
        if (ServerVerifiedEmoteRuntime.assigned(slot)) {
            String assetId = ServerVerifiedEmoteRuntime.assignedAssetId(slot).orElseThrow();
            SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
            CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipment =
                current.equippedCosmeticIds().contains(assetId)
                    ? SybevexWardrobeRuntime.unequip(assetId)
                    : CompletableFuture.completedFuture(current);
            synchronizing = true;
            return equipment
                .thenCompose(authoritative ->
                    submit(() -> serverStore.clear(slot, authoritative.equipmentRevision())))
                .thenApply(saved -> {
                    serverSnapshot = saved;
                    ServerVerifiedEmoteRuntime.restorePreferences(saved.assignments()); return mergedSnapshot();
                })
                .whenComplete((ignored, failure) -> synchronizing = false);
        }
        CompletableFuture<LocalEmoteWheelStore.Snapshot> result = submit(() -> store.clear(slot));
        return result.thenApply(saved -> {
            localSnapshot = saved; return ServerVerifiedEmoteRuntime.merge(saved);
        });
    }

    private void synchronizeIfNeeded() {
        // Skips while nothing is loaded, while another write or sync is running, or while
        // ServerVerifiedEmoteRuntime.revision() is still 0.
        if (localSnapshot == null || loading || synchronizing || pendingOperations > 0
            || ServerVerifiedEmoteRuntime.revision() == 0L) return;
        long equipmentRevision = SybevexWardrobeRuntime.snapshot().equipmentRevision();
        // Runs only when the wardrobe revision differs from both the saved one and the last
        // attempted one. For example, saved 4, wardrobe 5 and attempted 4 starts a sync and
        // records 5.
        if (serverSnapshot.equipmentRevision() == equipmentRevision
            || attemptedEquipmentRevision == equipmentRevision) return;
        attemptedEquipmentRevision = equipmentRevision;
        synchronizing = true;
        synchronizeServerAssignments().whenComplete((ignored, failure) -> synchronizing = false);
    }

    private CompletableFuture<LocalEmoteWheelStore.Snapshot> synchronizeServerAssignments() {
        ServerEmoteWheelPreferenceStore.Snapshot saved = serverSnapshot;
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        CompletableFuture<SybevexWardrobeRuntime.Snapshot> equipment =
            CompletableFuture.completedFuture(current);
        // True if any emote listed by the wardrobe is already equipped.
        boolean coreAlreadyHasEmotes = current.emotes().stream()
            .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId)
            .anyMatch(current.equippedCosmeticIds()::contains);
        // When the saved revision is negative and no emote is equipped, each distinct assigned
        // emote still known to ServerVerifiedEmoteRuntime is equipped in turn, so each equip sees
        // the previous result.
        if (saved.equipmentRevision() < 0L && !coreAlreadyHasEmotes) {
            for (String assetId : new LinkedHashSet<>(saved.assignments().values())) {
                if (ServerVerifiedEmoteRuntime.find(assetId).isEmpty()) continue;
                equipment = equipment.thenCompose(state ->
                    state.equippedCosmeticIds().contains(assetId)
                        ? CompletableFuture.completedFuture(state)
                        : SybevexWardrobeRuntime.equip(assetId));
            }
        }
        return equipment
            .thenCompose(authoritative -> {
                // Assignments are rebuilt from the wardrobe state reached after any equips, then
                // saved under that state's revision.
                Map<Integer, String> assignments = reconcileAssignments(saved, authoritative);
                return submit(() -> serverStore.replace(
                    assignments, authoritative.equipmentRevision()));
            })
            .thenApply(synchronizedState -> {
                serverSnapshot = synchronizedState;
                ServerVerifiedEmoteRuntime.restorePreferences(synchronizedState.assignments());
                return mergedSnapshot();
            });
    }

    /**
     * Keeps saved slots whose emote is still equipped and drops the rest. Equipped emotes without
     * a slot go into the lowest free slot from 0 to 6, and any left over once all seven are taken
     * are left out. For example, saved {0:a, 2:b} with a and c equipped gives {0:a, 1:c}.
     */
    private static Map<Integer, String> reconcileAssignments(
        ServerEmoteWheelPreferenceStore.Snapshot saved,
        SybevexWardrobeRuntime.Snapshot authoritative
    ) {
        Set<String> equippedEmotes = new LinkedHashSet<>();
        for (SybevexWardrobeRuntime.EmoteItem emote : authoritative.emotes()) {
            if (authoritative.equippedCosmeticIds().contains(emote.cosmeticId())) equippedEmotes.add(emote.cosmeticId());
        }
        Map<Integer, String> assignments = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> entry : saved.assignments().entrySet()) {
            // remove both tests membership and consumes the emote, so an emote saved in two slots
            // keeps only the first in iteration order.
            if (equippedEmotes.remove(entry.getValue())) assignments.put(entry.getKey(), entry.getValue());
        }
        for (String assetId : equippedEmotes) {
            for (int slot = 0; slot < 7; slot++) {
                if (!assignments.containsKey(slot)) {
                    assignments.put(slot, assetId);
                    break;
                }
            }
        }
        return assignments;
    }

    private LocalEmoteWheelStore.Snapshot mergedSnapshot() {
        LocalEmoteWheelStore.Snapshot local =
            localSnapshot == null ? store.snapshot() : localSnapshot;
        return ServerVerifiedEmoteRuntime.merge(local);
    }

    /**
     * Each operation waits for the previous one whatever its outcome, then runs on the
     * class_156.method_18349 executor. Its result is handed back through minecraft.execute, so
     * pendingOperations and the caller's callbacks change there.
     */
    private <T> CompletableFuture<T> submit(StoreOperation<T> operation) {
        Objects.requireNonNull(operation, "operation");
        pendingOperations++;
        CompletableFuture<T> background = operationTail
            .handle((ignored, previousFailure) -> null)
            .thenApplyAsync(ignored -> {
                // Checked exceptions are wrapped so the async stage can fail; unwrap strips the
                // wrapper again before the caller sees it.
                try { return operation.run(); } catch (Exception failure) { throw new CompletionException(failure); }
            }, class_156.method_18349());
        operationTail = background.handle((ignored, failure) -> null);
        CompletableFuture<T> clientCompletion = new CompletableFuture<>();
        background.whenComplete(
            (value, failure) -> minecraft.execute(() -> {
                --pendingOperations;
                // On success, failure is null and unwrap returns null, so the value completes the
                // future.
                Throwable cause = unwrap(failure);
                if (cause == null) clientCompletion.complete(value);
                else clientCompletion.completeExceptionally(cause);
            }));
        return clientCompletion;
    }

    /**
     * Falls back to a fixed text when there is no failure, and to the exception's simple class
     * name when its message is null or blank.
     */
    static String failureMessage(Throwable failure) {
        Throwable cause = unwrap(failure);
        if (cause == null) return "Unknown local emote-wheel error";
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while (current instanceof CompletionException && current.getCause() != null) current = current.getCause();
        return current;
    }

    @FunctionalInterface
    private interface StoreOperation<T> {
        T run() throws Exception;
    }

    /**
     * Pairs the results of both stores so one background task loads them together.
     */
    private record LoadedState(
        LocalEmoteWheelStore.Snapshot localSnapshot,
        ServerEmoteWheelPreferenceStore.Snapshot serverPreferences
    ) {}
}
