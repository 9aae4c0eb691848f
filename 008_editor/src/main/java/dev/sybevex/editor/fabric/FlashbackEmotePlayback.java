/*
 * Restores recorded emotes while a replay is playing. Three payload types feed it: package
 * references (hash and size per playback), mirror flags, and emote states. A play state records a
 * Request for its player and resolves the emote asynchronously. Resolution tries the in-memory
 * cache, then the on-disk realtime cache, then embedded bytes checked by SHA-256, and finally a
 * wardrobe download when a reference exists. The result is applied on the client executor only if
 * that Request is still the player's current one. The static maps are shared state guarded by the
 * class monitor, and `initialize` must run before any payload can arrive.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

/// Restores Sybevex emotes inside Flashback replays.
public final class FlashbackEmotePlayback {
    /**
     * Upper bound on decoded emotes held in CACHE; `cache` evicts one entry once the size goes
     * past it.
     */
    private static final int MAXIMUM_CACHED_EMOTES = 32;
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackEmotePlayback");
    private static final FlashbackEmotePackageReader READER = new FlashbackEmotePackageReader();
    /**
     * Access-ordered map (third argument true), so each `get` moves an entry to the end and the
     * first key is the least recently used; inserting a 33rd emote evicts the one touched longest
     * ago.
     */
    private static final Map<ContentHash, ImportedEmote> CACHE = new LinkedHashMap<>(MAXIMUM_CACHED_EMOTES, 0.75F, true);
    /**
     * One reference per playback key; the reference receiver keeps at most one per player id.
     */
    private static final Map<ReplayEmoteReferencePayload.PlaybackKey, ReplayEmoteReferencePayload.Reference> REFERENCES =
            new LinkedHashMap<>();
    /**
     * Presence of a key means mirrored; false is never stored, only removed.
     */
    private static final Map<ReplayEmoteMirrorPayload.PlaybackKey, Boolean> MIRRORS = new LinkedHashMap<>();
    /**
     * Latest pending resolution per player; `complete` compares against it to discard stale
     * results.
     */
    private static final Map<UUID, Request> REQUESTS = new LinkedHashMap<>();
    /**
     * Read and written only inside synchronized `initialize`, so receivers are registered once.
     */
    private static boolean initialized;

    private FlashbackEmotePlayback() {
    }

    /**
     * Each handler re-posts to the client executor, so the `receive` overloads and the shared maps
     * are touched on the client thread rather than the network thread.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        ClientPlayNetworking.registerGlobalReceiver(ReplayEmoteReferencePayload.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ReplayEmoteMirrorPayload.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ReplayEmotePayload.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
        initialized = true;
    }

    /**
     * Drops active playback and the decoded cache, not just the replay bookkeeping.
     */
    public static synchronized void clear() {
        RecordedPlayerEmoteRuntime.clear();
        CACHE.clear();
        REFERENCES.clear();
        MIRRORS.clear();
        REQUESTS.clear();
    }

    private static synchronized void receive(ReplayEmoteMirrorPayload payload) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            clear();
            return;
        }
        // A reset payload replaces the whole mirror set with the entries that follow.
        if (payload.reset()) {
            MIRRORS.clear();
        }
        for (ReplayEmoteMirrorPayload.Entry entry : payload.entries()) {
            if (entry.mirrored()) {
                MIRRORS.put(entry.key(), true);
            } else {
                MIRRORS.remove(entry.key());
            }
        }
    }

    private static synchronized void receive(ReplayEmoteReferencePayload payload) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            clear();
            return;
        }
        if (payload.reset()) {
            REFERENCES.clear();
        }
        for (ReplayEmoteReferencePayload.Reference reference : payload.references()) {
            // Only the newest reference per player is kept.
            REFERENCES.entrySet().removeIf(entry -> entry.getKey().playerId().equals(reference.playerId()));
            // The put happens after the removal, so a reference with the same key also replaces
            // the old value.
            REFERENCES.put(reference.key(), reference);
        }
    }

    private static synchronized void receive(ReplayEmotePayload payload) {
        if (!FlashbackAccess.isInReplay()) {
            return;
        }
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            clear();
            return;
        }
        // A reset clears playback and pending requests but keeps references and mirrors, which
        // arrive in their own payloads.
        if (payload.reset()) {
            RecordedPlayerEmoteRuntime.clear();
            REQUESTS.clear();
        }
        // Read once and shared by every state in this payload; a negative value is taken as no
        // usable replay time and wipes all state.
        long replayEventMillis = FlashbackAccess.visualMillis();
        if (replayEventMillis < 0L) {
            clear();
            return;
        }
        for (ReplayEmoteState state : payload.states()) {
            apply(state, replayEventMillis);
        }
    }

    private static synchronized void apply(ReplayEmoteState state, long replayEventMillis) {
        // Reference and mirror maps use separate key types built from the same player and playback
        // ids.
        ReplayEmoteReferencePayload.PlaybackKey key =
                new ReplayEmoteReferencePayload.PlaybackKey(state.playerId(), state.playbackId());
        ReplayEmoteMirrorPayload.PlaybackKey mirrorKey =
                new ReplayEmoteMirrorPayload.PlaybackKey(state.playerId(), state.playbackId());
        if (!state.playing()) {
            REFERENCES.remove(key);
            MIRRORS.remove(mirrorKey);
            Request request = REQUESTS.get(state.playerId());
            // Only a request for the same playback is dropped, so stopping an older playback
            // cannot cancel a newer pending one.
            if (request != null && request.playbackId().equals(state.playbackId())) {
                REQUESTS.remove(state.playerId());
            }
            RecordedPlayerEmoteRuntime.stop(state.playerId(), state.playbackId());
            return;
        }

        // The mirror flag is captured now, so later mirror updates do not affect this request;
        // replacing the player's entry makes any earlier resolution stale.
        Request request = new Request(state.playbackId(), replayEventMillis, MIRRORS.containsKey(mirrorKey));
        REQUESTS.put(state.playerId(), request);
        ReplayEmoteReferencePayload.Reference reference = REFERENCES.get(key);
        // The download path can complete off the client thread, so the result is posted back to
        // the client executor before `complete` runs.
        resolve(state, reference).whenComplete((emote, failure) -> class_310.method_1551().execute(
                () -> complete(state, request, emote, failure)));
    }

    private static synchronized void complete(
            ReplayEmoteState state,
            Request request,
            ImportedEmote emote,
            Throwable failure
    ) {
        // Ignores the result if the replay ended, rendering was turned off, or the player's
        // current request no longer equals this one.
        if (!FlashbackAccess.isInReplay()
                || !LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()
                || !request.equals(REQUESTS.get(state.playerId()))) {
            return;
        }
        // The two-argument remove deletes the entry only while it still maps to this request.
        REQUESTS.remove(state.playerId(), request);
        // A null emote without an exception is treated as a failure too, and the log call then has
        // no throwable.
        if (failure != null || emote == null) {
            RecordedPlayerEmoteRuntime.stop(state.playerId(), state.playbackId());
            LOGGER.log(System.Logger.Level.WARNING, "Could not restore an emote from a Flashback replay", failure);
            return;
        }
        // The replay clock is passed as a supplier so playback can follow current replay time,
        // while `replayEventMillis` fixes when the state was received.
        RecordedPlayerEmoteRuntime.playReplay(
                state.playerId(),
                state.playbackId(),
                emote,
                state.timelineMillis(),
                state.playbackAgeMillis(),
                request.replayEventMillis(),
                FlashbackAccess::visualMillis,
                request.mirrored());
    }

    private static CompletableFuture<ImportedEmote> resolve(
            ReplayEmoteState state,
            ReplayEmoteReferencePayload.Reference reference
    ) {
        ContentHash hash = reference == null ? state.packageHash() : reference.hash();
        // Without a reference, the expected size is the embedded array length, so the size check
        // below always passes and only the hash decides.
        int packageBytes = reference == null ? state.packageBytesUnsafe().length : reference.packageBytes();
        ImportedEmote cached = CACHE.get(hash);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        class_310 minecraft = class_310.method_1551();
        RuntimeException localFailure = null;
        try {
            SybevexRealtimeCache.Lookup lookup = SybevexRealtimeCache.lookup(
                    minecraft.field_1697.toPath(), hash.hex(), packageBytes);
            // Any state other than HIT falls through to the embedded bytes.
            if (lookup.state() == SybevexRealtimeCache.State.HIT) {
                return CompletableFuture.completedFuture(decode(lookup.path(), hash));
            }
        } catch (EditorImportException | RuntimeException failure) {
            // Checked import errors are wrapped so one RuntimeException variable holds the latest
            // local failure; a later failure overwrites an earlier one.
            localFailure = failure instanceof RuntimeException runtime ? runtime : new IllegalArgumentException(failure);
        }

        byte[] embedded = state.packageBytesUnsafe();
        // Embedded bytes are used only when both length and SHA-256 match; they are written to the
        // disk cache first and then decoded from the stored path.
        if (embedded.length == packageBytes && hash.equals(ContentHash.sha256(embedded))) {
            try {
                Path source = SybevexRealtimeCache.store(minecraft.field_1697.toPath(), hash.hex(), embedded);
                return CompletableFuture.completedFuture(decode(source, hash));
            } catch (EditorImportException | RuntimeException failure) {
                localFailure = failure instanceof RuntimeException runtime
                        ? runtime : new IllegalArgumentException(failure);
            }
        }

        // Without a reference there is no remote fallback, so the last local failure, or a generic
        // one, is returned.
        if (reference == null) {
            return CompletableFuture.failedFuture(localFailure == null
                    ? new EditorImportException("Replay emote package is missing or corrupt") : localFailure);
        }
        return SybevexWardrobeClient.packageForReplay(reference)
                .thenApply(owned -> {
                    // An exception thrown here fails the future, and `complete` receives it as the
                    // failure.
                    if (!owned.packageHash().equals(reference.hash())
                            || !owned.contentSha256().equals(reference.hash().hex())) {
                        throw new IllegalArgumentException("Core replay emote hash changed");
                    }
                    cache(reference.hash(), owned.emote());
                    return owned.emote();
                });
    }

    /**
     * Rejects a package whose decoded hash differs from the expected one, and caches only verified
     * emotes.
     */
    private static ImportedEmote decode(Path source, ContentHash hash) throws EditorImportException {
        FlashbackEmotePackageReader.PackageData decoded = READER.read(source);
        if (!decoded.packageHash().equals(hash)) {
            throw new EditorImportException("Replay emote package hash changed during decoding");
        }
        cache(hash, decoded.emote());
        return decoded.emote();
    }

    /**
     * Synchronized because the download path can call it from a thread other than the client's.
     */
    private static synchronized void cache(ContentHash hash, ImportedEmote emote) {
        CACHE.put(hash, emote);
        if (CACHE.size() > MAXIMUM_CACHED_EMOTES) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
    }

    /**
     * Compared by value in `complete`, so stale detection rests on field equality.
     */
    private record Request(UUID playbackId, long replayEventMillis, boolean mirrored) {
    }
}
