/*
 * Keeps a process-wide, lock-guarded cache of gateway skin state and per-player skin textures, and
 * swaps those textures into class_8685 values when skins are resolved or previewed. Every gateway
 * mutation goes through request, which chains calls one after another on requestTail, rejects
 * results from an older generation and publishes any State that is not older than the current one.
 * Publishing calls accept for the local account, which downloads, validates and registers a
 * texture in a task posted to class_310.method_1551(). The wardrobe and activateEverywhere paths
 * pair a gateway selection with a Minecraft upload and reselect the previous skin if the upload
 * fails. clear bumps generation, so every callback that captured the old value drops its result.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.compat.NativeDynamicTexture;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1255;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_8685;
import net.minecraft.class_9296;

public final class SybevexSkinRuntime {
    /**
     * Upper bound on skin bytes, shared by validate and Descriptor: 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int MAX_BYTES = 1024 * 1024;
    private static final MinecraftSkinService MINECRAFT = new MinecraftSkinService();
    /**
     * Latest revision and descriptor accepted per player; accept refuses new players once 129 are
     * held.
     */
    private static final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Registered texture per player; entries are added and released only inside tasks posted to
     * class_310.method_1551().
     */
    private static final Map<UUID, Texture> textures = new HashMap<>();
    /**
     * Preview textures keyed by descriptor id; retainPreviewTextures drops ids that a published
     * State no longer lists as unrestricted.
     */
    private static final Map<String, Texture> previewTextures = new HashMap<>();
    /**
     * Ids with a preview download in flight; requestPreview keeps at most 50.
     */
    private static final Set<String> previewDownloads = new HashSet<>();
    /**
     * Ids whose preview failed; they are not retried until the next published State or clear
     * empties this set.
     */
    private static final Set<String> previewFailures = new HashSet<>();
    private static Gateway gateway;
    /**
     * Changed only by clear; async callbacks capture it and discard their work when it no longer
     * matches.
     */
    private static long generation;
    /**
     * Profile cached by accountSkin and rebuilt whenever the current account UUID differs from the
     * profile's id.
     */
    private static class_9296 accountProfile;
    /**
     * Tail of the serial request chain; it always completes normally, so a failed request never
     * blocks the next one.
     */
    private static CompletableFuture<Void> requestTail = CompletableFuture.completedFuture(null);
    /**
     * Selection whose download is in flight per player; accept uses it to avoid starting a second
     * download for the same revision.
     */
    private static final Map<UUID, Selection> downloading = new HashMap<>();
    /**
     * Empty starting state with revision 0, which any published State can replace because request
     * rejects only lower revisions.
     */
    private static State state = new State(List.of(), null, 0, 50);
    private SybevexSkinRuntime() {}

    public static synchronized void configure(Gateway value) { gateway = value; }
    public static synchronized State state() { return state; }

    /**
     * Resolves the local account's skin through resolve, so blocking, capes, settings and gateway
     * textures apply just as they do for other players.
     */
    public static synchronized class_8685 accountSkin() {
        class_310 client = class_310.method_1551();
        UUID owner = client.method_1548().method_44717();
        if (accountProfile == null || !owner.equals(accountProfile.comp_2413().getId())) {
            accountProfile = NativePlayerSkinRenderCache.unresolved(owner);
        }
        return resolve(owner, NativePlayerSkinRenderCache.get().getOrDefault(accountProfile).playerSkin());
    }

    /**
     * The Sybevex active skin is preferred. Otherwise the current account pixels are encoded.
     * Failures in either path become a failed future instead of being thrown.
     */
    static synchronized WardrobePreviousSkin captureWardrobeSkin(class_8685 account) {
        // Active descriptor is the unrestricted entry whose id equals activeSkinId; it is null
        // when nothing is active or the active entry is restricted.
        Descriptor active = state.skins().stream().filter(item -> !item.restricted())
                .map(Stored::skin).filter(item -> item.id().equals(state.activeSkinId())).findFirst().orElse(null);
        CompletableFuture<byte[]> bytes;
        // Without a gateway, the account's pixels are encoded even when an active descriptor
        // exists.
        if (active != null && gateway != null) {
            bytes = gateway.downloadSkin(active).thenApply(png -> {
                validate(png, active);
                return png;
            });
        } else {
            try {
                // Synchronous failures from resolving or encoding are caught below, so callers
                // always get a future rather than an exception.
                SybevexCompactSkinPixelsSource.Result pixels = new SybevexCompactSkinPixelsSource().resolve(account)
                        .orElseThrow(() -> new IllegalStateException("Your entry skin is still loading. Reopen Wardrobe before changing skins."));
                bytes = CompletableFuture.completedFuture(WardrobePreviousSkin.encode(pixels.pixels()));
            } catch (Exception failure) {
                bytes = CompletableFuture.failedFuture(failure);
            }
        }
        // Owner UUID and generation are snapshotted so readyWardrobeSkin and restoreWardrobeSkin
        // can reject the entry after clear or an account switch; with no active skin the model is
        // slim when comp_1629 is field_41122, else wide.
        return new WardrobePreviousSkin(class_310.method_1551().method_1548().method_44717(), generation,
                active == null ? null : active.id(), active == null
                ? account.comp_1629() == class_8685.class_7920.field_41122 ? "slim" : "wide" : active.model(), bytes);
    }

    /**
     * Waits for the captured bytes, then re-checks generation and the current account UUID on the
     * executor of class_310.method_1551(); a failure in the bytes future passes through unchanged.
     */
    static CompletableFuture<byte[]> readyWardrobeSkin(WardrobePreviousSkin entry) {
        return entry.bytes.thenApplyAsync(png -> {
            synchronized (SybevexSkinRuntime.class) {
                if (entry.generation != generation || !entry.owner.equals(class_310.method_1551().method_1548().method_44717())) {
                    throw new IllegalStateException("Minecraft account changed. Reopen Wardrobe.");
                }
            }
            return png;
        }, ((class_1255) (Object) class_310.method_1551())::execute);
    }

    static CompletableFuture<State> restoreWardrobeSkin(WardrobePreviousSkin entry) {
        // Uses the shared MINECRAFT service.
        return restoreWardrobeSkin(entry, MINECRAFT);
    }

    /**
     * Steps run in order: bytes ready, gateway selection of entry.activeId, Minecraft upload, and
     * reselection of the earlier skin if the upload stage fails.
     */
    static CompletableFuture<State> restoreWardrobeSkin(WardrobePreviousSkin entry, MinecraftSkinService service) {
        // These checks return failed futures instead of throwing, matching the asynchronous
        // failures that come later.
        synchronized (SybevexSkinRuntime.class) {
            if (entry.generation != generation || !entry.owner.equals(class_310.method_1551().method_1548().method_44717())) {
                return CompletableFuture.failedFuture(new IllegalStateException("Minecraft account changed. Reopen Wardrobe."));
            }
            // Only entries captured with an active skin are checked; entries built from account
            // pixels have a null activeId.
            if (entry.activeId != null && state.skins().stream().noneMatch(item ->
                    !item.restricted() && item.skin().id().equals(entry.activeId))) {
                return CompletableFuture.failedFuture(new IllegalStateException("The Previous skin is no longer available."));
            }
        }
        // This id is what restoreAfterMinecraftFailure reselects if the upload stage fails.
        String before = state().activeSkinId();
        // Compared later by identity, so any new class_320 instance counts as an account change
        // even for the same UUID.
        class_320 owner = class_310.method_1551().method_1548();
        return readyWardrobeSkin(entry).thenCompose(png -> activate(entry.activeId).thenCompose(next ->
                CompletableFuture.runAsync(() -> {
                    if (entry.generation != generation || class_310.method_1551().method_1548() != owner)
                        throw new IllegalStateException("Minecraft account changed. Reopen Wardrobe.");
                    try {
                        service.upload(entry.owner, entry.model, png, owner.method_1674());
                    } catch (Exception failure) {
                        throw new CompletionException(failure);
                    }
                }).thenApply(ignored -> next)
                        .exceptionallyCompose(failure -> restoreAfterMinecraftFailure(before,
                                next.equipmentRevision(), failure))));
    }

    public static CompletableFuture<State> refresh() {
        // Replaces the state with the gateway's list, unless the listed revision is lower than the
        // current one.
        return request(() -> gateway.listSkins());
    }
    public static CompletableFuture<State> activate(String id) {
        // Passes the current state's revision as the expected revision for the gateway's
        // selection.
        return activate(id, state.equipmentRevision());
    }
    /**
     * The Sybevex selection is changed first and then published. If publishing fails, the previous
     * selection is re-selected using the revision returned by the first change. An unknown id
     * throws directly from this call instead of returning a failed future.
     */
    public static CompletableFuture<State> activateEverywhere(String id) {
        final State before;
        final Descriptor target;
        synchronized (SybevexSkinRuntime.class) {
            before = state;
            target = before.skins().stream().filter(item -> !item.restricted()).map(Stored::skin)
                    .filter(skin -> skin.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("That saved skin is unavailable."));
        }
        // May be null when nothing was active; rollback then passes null to activate.
        String previous = before.activeSkinId();
        // Rollback expects the revision produced by this selection, so the gateway refuses it if
        // another change happened in between.
        return activate(id, before.equipmentRevision())
                .thenCompose(next -> publishToMinecraft(target).thenApply(ignored -> next)
                        .exceptionallyCompose(failure -> restoreAfterMinecraftFailure(
                                previous, next.equipmentRevision(), failure)));
    }

    static CompletableFuture<State> activate(String id, long expectedRevision) {
        return request(() -> gateway.selectSkin(id, expectedRevision));
    }

    /**
     * Deletion expects the current revision, like activate(id).
     */
    public static CompletableFuture<State> delete(String id) { return request(() -> gateway.deleteSkin(id, state.equipmentRevision())); }
    public static CompletableFuture<State> upload(Path path, String model) { return request(() -> gateway.uploadSkin(path, model)); }
    public static CompletableFuture<State> importUrl(String url, String model) { return request(() -> gateway.importSkinUrl(url, model)); }
    public static CompletableFuture<State> importUsername(String username) { return request(() -> gateway.importSkinUsername(username)); }
    static CompletableFuture<State> saveDraft(SkinImportDraft draft, String model) {
        // Passes a copy of the draft bytes, so later changes to the draft's array cannot reach the
        // gateway call.
        return request(() -> gateway.uploadSkinDraft(draft.bytes.clone(), draft.name, model));
    }

    /**
     * Downloads and validates the skin, uploads it on the common pool, then checks on the executor
     * of class_310.method_1551() that generation and the class_320 instance are unchanged; that
     * check runs after the upload, so its failure also triggers the caller's rollback.
     */
    private static CompletableFuture<Void> publishToMinecraft(Descriptor skin) {
        final class_320 owner = class_310.method_1551().method_1548();
        final Gateway source;
        final long expectedGeneration;
        synchronized (SybevexSkinRuntime.class) {
            source = gateway;
            expectedGeneration = generation;
        }
        // A missing gateway is reported as a failed future, so activateEverywhere rolls back
        // rather than throwing.
        if (source == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Connect to Sybevex before changing your Minecraft skin."));
        }
        return source.downloadSkin(skin).thenApply(bytes -> {
            validate(bytes, skin);
            return bytes;
        }).thenCompose(bytes -> CompletableFuture.runAsync(() -> {
            try {
                MINECRAFT.upload(owner.method_44717(), skin.model(), bytes, owner.method_1674());
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        })).thenRunAsync(() -> {
            synchronized (SybevexSkinRuntime.class) {
                if (expectedGeneration != generation || class_310.method_1551().method_1548() != owner)
                    throw new IllegalStateException("Minecraft account changed during the skin update.");
            }
        }, ((class_1255) (Object) class_310.method_1551())::execute);
    }

    /**
     * This always completes exceptionally. The message tells whether the Sybevex selection was
     * rolled back, and root causes of both failures are attached as suppressed exceptions.
     */
    private static CompletableFuture<State> restoreAfterMinecraftFailure(
            String previous,
            long revision,
            Throwable publishFailure
    ) {
        // handle runs whether or not the reselection worked; a null restoreFailure means the
        // previous selection was reapplied, which picks the first message.
        return activate(previous, revision).handle((restored, restoreFailure) -> {
            String message = restoreFailure == null
                    ? "Minecraft did not accept the skin. Your Sybevex skin was restored; sign in again and retry."
                    : "Minecraft did not accept the skin, and Sybevex changed elsewhere. Refresh skins before retrying.";
            IllegalStateException result = new IllegalStateException(message);
            result.addSuppressed(root(publishFailure));
            if (restoreFailure != null) {
                result.addSuppressed(root(restoreFailure));
            }
            throw result;
        });
    }

    /**
     * Follows getCause to the deepest cause; a CompletionException wrapping an IOException yields
     * the IOException.
     */
    private static Throwable root(Throwable failure) {
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }

    /**
     * Every gateway mutation and listing funnels through here, so responses are applied one at a
     * time in call order.
     */
    private static synchronized CompletableFuture<State> request(Supplier<CompletableFuture<State>> action) {
        // Checked before any chaining, so a missing gateway fails at once and leaves requestTail
        // untouched.
        if (gateway == null) return CompletableFuture.failedFuture(new IllegalStateException("Connect to Sybevex to manage skins."));
        long expectedGeneration = generation;
        // Mapping the previous outcome to null makes this action start only after the previous
        // request settles, whether it succeeded or failed.
        CompletableFuture<State> response = requestTail.handle((ignored, failure) -> null).thenCompose(ignored -> {
            synchronized (SybevexSkinRuntime.class) {
                if (expectedGeneration != generation) return CompletableFuture.failedFuture(new IllegalStateException("Session changed."));
                try {
                    // The action runs under the class lock; a supplier that throws becomes a
                    // failed future instead of breaking the chain.
                    return action.get();
                } catch (RuntimeException failure) {
                    return CompletableFuture.failedFuture(failure);
                }
            }
        }).thenApply(next -> {
            synchronized (SybevexSkinRuntime.class) {
                // Results that arrive after clear are dropped, even when the gateway call
                // succeeded.
                if (expectedGeneration != generation) throw new IllegalStateException("Session changed.");
                // With a current revision of 7, a response at 6 returns the current state
                // unchanged, while 7 or 8 is published.
                if (next.equipmentRevision() < state.equipmentRevision()) return state;
                state = next;
                // Emptying failures lets previews that failed before be tried again after each
                // published State.
                previewFailures.clear();
                retainPreviewTextures(next.skins().stream().filter(item -> !item.restricted())
                        .map(item -> item.skin().id()).collect(Collectors.toUnmodifiableSet()));
                Descriptor active = next.skins().stream().filter(item -> !item.restricted())
                        .filter(item -> item.skin().id().equals(next.activeSkinId()))
                        .map(Stored::skin).findFirst().orElse(null);
                // A null active descriptor still reaches accept, which then only releases the
                // local player's texture.
                accept(class_310.method_1551().method_1548().method_44717(), next.equipmentRevision(), active);
                return state;
            }
        });
        // The new tail swallows this response's failure so the next request always runs.
        requestTail = response.handle((ignored, failure) -> null);
        return response;
    }

    /**
     * Records a player's selection and, when a descriptor and gateway exist, starts a download
     * that ends in a registered texture used by resolve.
     */
    public static synchronized void accept(UUID player, long revision, Descriptor skin) {
        Selection previous = selections.get(player);
        // Older revisions never replace newer ones.
        if (previous != null && revision < previous.revision) return;
        // At the same revision, the first descriptor wins, and a matching descriptor is re-fetched
        // only when no texture exists and no download is in flight.
        if (previous != null && revision == previous.revision && (!Objects.equals(previous.skin, skin)
                || textures.containsKey(player) || downloading.containsKey(player))) return;
        // New players are refused once 129 selections are held; known players can still update.
        if (previous == null && selections.size() >= 129) return;
        Selection next = new Selection(revision, skin);
        selections.put(player, next);
        // The old texture is released before the new one arrives, so resolve returns the account
        // skin in between.
        class_310.method_1551().execute(() -> release(player));
        // A null skin or missing gateway leaves only the selection, with no texture.
        if (skin == null || gateway == null) return;
        long expectedGeneration = generation;
        downloading.put(player, next);
        gateway.downloadSkin(skin).thenAccept(bytes -> class_310.method_1551().execute(() -> {
            synchronized (SybevexSkinRuntime.class) {
                // A newer Selection for the player, or a clear, makes this download obsolete; its
                // bytes are dropped.
                if (expectedGeneration != generation || selections.get(player) != next) return;
                // Two-argument remove clears only this download's entry, never one put by a newer
                // accept.
                downloading.remove(player, next);
                try {
                    validate(bytes, skin);
                    class_1011 image = class_1011.method_49277(bytes);
                    // Dimensions are checked again on the decoded image, which is closed here when
                    // they differ.
                    if (image.method_4307() != 64 || image.method_4323() != 64) { image.close(); return; }
                    class_2960 id = SybevexResourceIds.id("dynamic/player_skin/" + player + "/" + skin.sha256());
                    class_1043 texture;
                    // If construction throws, the image is closed here; after success the texture
                    // owns it.
                    try {
                        texture = new NativeDynamicTexture(() -> "Sybevex player skin",
                                image);
                    } catch (RuntimeException failure) {
                        image.close();
                        throw failure;
                    }
                    // If method_4616 throws, the texture is closed here; once it succeeds, release
                    // frees it later through method_4615 with the same id.
                    try {
                        class_310.method_1551().method_1531().method_4616(id, texture);
                    } catch (RuntimeException failure) {
                        texture.close();
                        throw failure;
                    }
                    textures.put(player, new Texture(id, id, skin.model()));
                } catch (Exception ignored) { }
            }
        })).exceptionally(ignored -> {
            synchronized (SybevexSkinRuntime.class) { downloading.remove(player, next); }
            return null;
        });
    }

    public static synchronized void retainPlayers(Set<UUID> players) {
        // Iterates over a copy because remove mutates selections during the loop.
        for (UUID player : Set.copyOf(selections.keySet())) if (!players.contains(player)) remove(player);
    }

    public static synchronized void remove(UUID player) {
        selections.remove(player); downloading.remove(player);
        // Texture release is deferred to a task posted to class_310.method_1551(), like every
        // other texture release.
        class_310.method_1551().execute(() -> release(player));
    }

    public static synchronized void clear() {
        // Bumping generation invalidates every captured callback; a fresh requestTail detaches new
        // requests from the old chain.
        generation += 1; accountProfile = null; requestTail = CompletableFuture.completedFuture(null);
        selections.clear(); downloading.clear(); previewDownloads.clear(); previewFailures.clear();
        state = new State(List.of(), null, 0, 50);
        // Textures are released in a posted task, so preview can still return old preview textures
        // until that task runs.
        class_310.method_1551().execute(() -> { synchronized (SybevexSkinRuntime.class) {
            for (UUID player : Set.copyOf(textures.keySet())) release(player);
            for (Texture texture : List.copyOf(previewTextures.values())) class_310.method_1551().method_1531().method_4615(texture.id());
            previewTextures.clear();
        } });
    }

    /**
     * Does nothing when the player has no texture.
     */
    private static synchronized void release(UUID player) {
        Texture texture = textures.remove(player);
        if (texture != null) class_310.method_1551().method_1531().method_4615(texture.id());
    }

    /**
     * Precedence: blocked players get the default skin, cape runtimes apply next, then the skin
     * setting and the playerdoll preference can keep the account skin; a gateway texture is used
     * only when both a texture and a selection exist.
     */
    public static synchronized class_8685 resolve(UUID player, class_8685 account) {
        if (SybevexBlockedUsers.contains(player)) return NativeDefaultPlayerSkin.get();
        account = RemoteMinecraftCapeRuntime.resolve(player, account);
        account = MinecraftCapeRuntime.resolve(player, account);
        if (!LocalClientSettingsRuntime.showsCosmetic(player, "skin")) return account;
        if (SybevexPlayerdoll.isExtracting()
                && !LocalClientSettingsRuntime.preferenceEnabled("morphs.playerdoll")) return account;
        Texture texture = textures.get(player);
        if (texture == null || !selections.containsKey(player)) return account;
        // Keeps comp_1627 and comp_1628 from the account; any model other than slim maps to
        // field_41123.
        return new class_8685(texture.body(), null, account.comp_1627(), account.comp_1628(),
                texture.model().equals("slim") ? class_8685.class_7920.field_41122
                        : class_8685.class_7920.field_41123, false);
    }

    /**
     * Returns the account skin with the descriptor's model until the preview texture is ready, so
     * the body shape matches before the pixels arrive.
     */
    public static synchronized class_8685 preview(Descriptor skin, class_8685 account) {
        Objects.requireNonNull(skin, "skin");
        Objects.requireNonNull(account, "account");
        Texture texture = previewTextures.get(skin.id());
        if (texture == null) {
            requestPreview(skin);
            return withModel(account, skin.model());
        }
        return new class_8685(texture.body(), null, account.comp_1627(), account.comp_1628(),
                texture.model().equals("slim") ? class_8685.class_7920.field_41122
                        : class_8685.class_7920.field_41123, false);
    }

    /**
     * Called only from preview, which holds the class lock; add returns false for an id already in
     * flight, so each id downloads at most once at a time.
     */
    private static void requestPreview(Descriptor skin) {
        if (gateway == null || previewDownloads.size() >= 50
                || previewFailures.contains(skin.id()) || !previewDownloads.add(skin.id())) return;
        long expectedGeneration = generation;
        gateway.downloadSkin(skin).thenAccept(bytes ->
                class_310.method_1551().execute(() -> { synchronized (SybevexSkinRuntime.class) {
                    // Removed first, so every outcome frees one of the 50 slots.
                    previewDownloads.remove(skin.id());
                    // A texture registered in the meantime or a clear makes these bytes
                    // unnecessary.
                    if (expectedGeneration != generation || previewTextures.containsKey(skin.id())) return;
                    try {
                        validate(bytes, skin);
                        class_1011 image = class_1011.method_49277(bytes);
                        if (image.method_4307() != 64 || image.method_4323() != 64) {
                            image.close();
                            return;
                        }
                        class_2960 id = SybevexResourceIds.id("dynamic/skin_preview/" + skin.id() + "/" + skin.sha256());
                        class_1043 dynamic;
                        try {
                            dynamic = new NativeDynamicTexture(() -> "Sybevex skin preview", image);
                        } catch (RuntimeException failure) {
                            image.close();
                            throw failure;
                        }
                        try {
                            class_310.method_1551().method_1531().method_4616(id, dynamic);
                        } catch (RuntimeException failure) {
                            dynamic.close();
                            throw failure;
                        }
                        previewTextures.put(skin.id(), new Texture(id, id, skin.model()));
                    } catch (Exception ignored) {
                        // Recording the failure stops preview from starting a new download for
                        // this id on every call.
                        previewFailures.add(skin.id());
                    }
                } }))
                .exceptionally(ignored -> { synchronized (SybevexSkinRuntime.class) {
                    // Download failures are recorded the same way as validation failures.
                    previewDownloads.remove(skin.id());
                    previewFailures.add(skin.id());
                } return null; });
    }

    /**
     * Returns source unchanged when its model already matches; any model other than slim means
     * wide.
     */
    private static class_8685 withModel(class_8685 source, String model) {
        class_8685.class_7920 type = model.equals("slim")
                ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123;
        return source.comp_1629() == type ? source : new class_8685(source.comp_1626(),
                source.comp_1911(), source.comp_1627(), source.comp_1628(), type, source.comp_1630());
    }

    /**
     * Runs under the lock from request; map entries go at once, while method_4615 releases run in
     * tasks posted to class_310.method_1551().
     */
    private static void retainPreviewTextures(Set<String> retained) {
        for (String id : Set.copyOf(previewTextures.keySet())) {
            if (retained.contains(id)) continue;
            Texture texture = previewTextures.remove(id);
            if (texture != null) class_310.method_1551().execute(() ->
                    class_310.method_1551().method_1531().method_4615(texture.id()));
        }
        // In-flight and failure marks for dropped ids are forgotten too, so a skin that returns
        // gets a fresh download.
        previewDownloads.retainAll(retained);
        previewFailures.retainAll(retained);
    }
    /**
     * Checks run in order: size and hash against the descriptor, PNG signature, a 64x64 IHDR, then
     * a walk over every chunk header.
     */
    public static void validate(byte[] bytes, Descriptor skin) {
        // 33 is 8 signature bytes plus a 25-byte IHDR chunk, so the fixed reads up to offset 23
        // stay inside the array.
        if (bytes.length != skin.byteCount() || bytes.length < 33 || bytes.length > MAX_BYTES
                || !ContentHash.sha256(bytes).hex().equals(skin.sha256()))
            throw new IllegalArgumentException("Invalid skin bytes");
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        for (int i = 0; i < magic.length; i++) if (bytes[i] != magic[i]) throw new IllegalArgumentException("Invalid skin PNG");
        ByteBuffer png = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian by default, matching PNG; the first chunk must have length
        // 13, type IHDR, width 64 and height 64.
        if (png.getInt(8) != 13 || png.getInt(12) != 0x49484452
                || png.getInt(16) != 64 || png.getInt(20) != 64)
            throw new IllegalArgumentException("Skin must be 64x64 PNG");
        // Each chunk takes 12 bytes plus its data: IHDR at offset 8 with length 13 moves the walk
        // to 33; fewer than 12 trailing bytes end the loop.
        for (int offset = 8; offset + 12 <= bytes.length;) {
            int length = png.getInt(offset);
            // Lengths at or above 2^31 read as negative and are rejected; comparing with the
            // remaining space avoids overflow in offset + length.
            if (length < 0 || length > bytes.length - offset - 12) throw new IllegalArgumentException("Invalid PNG chunk");
            if (png.getInt(offset + 4) == 0x6163544C) throw new IllegalArgumentException("Animated skins are unsupported");
            offset += length + 12;
        }
    }

    /**
     * Each operation returns a future; only uploadSkinDraft has a default, which fails.
     */
    public interface Gateway {
        CompletableFuture<State> listSkins(); CompletableFuture<State> selectSkin(String id, long expectedRevision);
        CompletableFuture<State> deleteSkin(String id, long expectedRevision);
        CompletableFuture<State> uploadSkin(Path path, String model);
        CompletableFuture<State> importSkinUrl(String url, String model);
        CompletableFuture<State> importSkinUsername(String username);
        CompletableFuture<byte[]> downloadSkin(Descriptor skin);
        default CompletableFuture<State> uploadSkinDraft(byte[] bytes, String name, String model) {
            return CompletableFuture.failedFuture(new IllegalStateException("Skin saving is unavailable."));
        }
    }
    /**
     * The compact constructor rejects any descriptor whose id is not a UUID, whose model is not
     * wide or slim, whose hash is not 64 lowercase hex digits or whose size is outside 33 to
     * MAX_BYTES.
     */
    public record Descriptor(String id, String model, String sha256, int byteCount, String downloadPath) {
        public Descriptor {
            UUID.fromString(id);
            if (!Set.of("wide", "slim").contains(model) || !sha256.matches("[0-9a-f]{64}")
                    || byteCount < 33 || byteCount > MAX_BYTES
                    || !downloadPath.equals("/api/skins/" + id + "/" + sha256))
                throw new IllegalArgumentException("Invalid skin descriptor");
        }
    }
    /**
     * Every lookup by id in this class skips restricted entries.
     */
    public record Stored(Descriptor skin, String name, boolean restricted) {
        public Stored { Objects.requireNonNull(skin); Objects.requireNonNull(name); }
    }
    public record State(List<Stored> skins, String activeSkinId, long equipmentRevision, int limit) {
        /**
         * The list is copied into an unmodifiable list; List.copyOf rejects null elements.
         */
        public State { skins = List.copyOf(skins); }
    }
    /**
     * Compared by identity in accept's callback, so two selections with equal fields still count
     * as different.
     */
    private record Selection(long revision, Descriptor skin) { }
    /**
     * Both constructions pass the same value for id and body.
     */
    private record Texture(class_2960 id, class_2960 body, String model) { }
}
