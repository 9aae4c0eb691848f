/*
 * Keeps remote players' realtime emotes in step with the client: each player id maps to at most
 * one active playback, tagged with a generation number. A snapshot replaces the whole map, upsert
 * starts one emote, and the removals stop them. Starting resolves the emote package
 * asynchronously, then hands playback to the client thread through method_1551().execute; both
 * steps re-check the generation, so a newer change for that player wins. Stops are posted to the
 * client thread too and skipped during a replay.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.EmoteRecordingBridge;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_310;

final class SybevexRealtimeEmoteSync {
    /**
     * Keyed by each emote's minecraftUuid; every change bumps generation so pending package
     * callbacks for older entries find a mismatch.
     */
    private final Map<UUID, Active> active = new LinkedHashMap<>();
    private long generation;

    /**
     * Each emote in the snapshot is started again. A player whose playback id changed has the old
     * one stopped first; a player with the same playback id restarts without a stop, and players
     * absent from the snapshot are stopped.
     */
    synchronized void replace(List<SybevexRealtimeEmote> snapshot) {
        Map<UUID, Active> previous = new LinkedHashMap<>(active);
        active.clear();
        generation++;
        for (SybevexRealtimeEmote emote : snapshot) {
            Active replaced = previous.remove(emote.minecraftUuid());
            if (replaced != null
                    && !replaced.emote().playbackId().equals(emote.playbackId())) {
                stopOnClient(replaced.emote());
            }
            start(emote);
        }
        for (Active removed : previous.values()) {
            stopOnClient(removed.emote());
        }
    }

    synchronized void upsert(SybevexRealtimeEmote emote) {
        start(emote);
    }

    /**
     * Ignored unless the playback id matches the current one, so a late removal for an older
     * playback cannot stop a newer one.
     */
    synchronized void remove(UUID playerId, UUID playbackId) {
        Active current = active.get(playerId);
        if (current == null || !current.emote().playbackId().equals(playbackId)) {
            return;
        }
        active.remove(playerId);
        generation++;
        stopOnClient(current.emote());
    }

    synchronized void remove(UUID playerId) {
        Active current = active.remove(playerId);
        if (current != null) {
            generation++;
            stopOnClient(current.emote());
        }
    }

    synchronized void clear() {
        // Copied before clearing so a stop is posted for everything that was active.
        List<Active> removed = List.copyOf(active.values());
        active.clear();
        generation++;
        for (Active playback : removed) {
            stopOnClient(playback.emote());
        }
    }

    /**
     * Stores the emote under a fresh generation before resolving the package, making any earlier
     * pending start for this player stale; a different playback id also stops the previous one.
     */
    private void start(SybevexRealtimeEmote emote) {
        long requestedGeneration = ++generation;
        Active previous = active.put(
                emote.minecraftUuid(), new Active(requestedGeneration, emote));
        if (previous != null && !previous.emote().playbackId().equals(emote.playbackId())) {
            stopOnClient(previous.emote());
        }
        SybevexWardrobeClient.packageFor(emote)
                .whenComplete((owned, failure) -> {
                    // First check, on the thread that completes the package future. A failure
                    // removes the entry and notifies only when this start is still current, so a
                    // failed stale request leaves a newer playback alone.
                    synchronized (this) {
                        Active current = active.get(emote.minecraftUuid());
                        if (failure != null
                                || current == null
                                || current.generation() != requestedGeneration
                                || !current.emote().playbackId().equals(emote.playbackId())) {
                            if (failure != null
                                    && current != null
                                    && current.generation() == requestedGeneration) {
                                active.remove(emote.minecraftUuid());
                                stopOnClient(emote);
                                SybevexRealtimeNotifications.show(
                                        "Emote Sync Failed",
                                        "Could not verify a Published Emote");
                            }
                            return;
                        }
                    }
                    // Second check on the client thread, since the map can change between the two
                    // hops; an emote whose player id equals field_1724's method_5667 is not
                    // played.
                    class_310.method_1551().execute(() -> {
                        synchronized (this) {
                            Active current = active.get(emote.minecraftUuid());
                            if (current == null
                                    || current.generation() != requestedGeneration
                                    || FlashbackAccess.isInReplay()) {
                                return;
                            }
                            class_310 minecraft = class_310.method_1551();
                            if (minecraft.field_1724 != null
                                    && minecraft.field_1724.method_5667()
                                    .equals(emote.minecraftUuid())) {
                                return;
                            }
                            long playbackAge = elapsedMillis(emote);
                            long duration = owned.emote().durationMillis();
                            // Example: a looping 2_000 ms emote aged 5_300 ms starts at 1_300; a
                            // non-looping one starts at min(5_300, 2_000) = 2_000.
                            long timeline = owned.emote().loop()
                                    ? playbackAge % duration
                                    : Math.min(playbackAge, duration);
                            RecordedPlayerEmoteRuntime.play(
                                    emote.minecraftUuid(),
                                    emote.playbackId(),
                                    emote.assetId(),
                                    owned.emote(),
                                    timeline,
                                    playbackAge,
                                    emote.mirrored());
                            EmoteRecordingBridge.started(new EmoteRecordingBridge.Start(
                                    emote.minecraftUuid(),
                                    emote.playbackId(),
                                    owned.emote().source().getFileName().toString(),
                                    owned.packageHash(),
                                    owned.emote(),
                                    timeline,
                                    playbackAge,
                                    emote.assetId(),
                                    emote.mirrored()));
                            SybevexMultiClientProbe.onRemoteEmoteStarted(emote);
                        }
                    });
                });
    }

    /**
     * Takes the larger of wall-clock time since startedAt and the reported elapsedMillis, each
     * floored at zero. Example: started 1_200 ms ago with elapsedMillis 1_500 gives 1_500; a
     * startedAt in the future counts as 0.
     */
    private static long elapsedMillis(SybevexRealtimeEmote emote) {
        long wallClock = Math.max(0L,
                Duration.between(emote.startedAt(), Instant.now()).toMillis());
        return Math.max(wallClock, Math.max(0L, emote.elapsedMillis()));
    }

    /**
     * Posted to the client thread; during a replay nothing is stopped.
     */
    private static void stopOnClient(SybevexRealtimeEmote emote) {
        class_310.method_1551().execute(() -> {
            if (FlashbackAccess.isInReplay()) {
                return;
            }
            RecordedPlayerEmoteRuntime.stop(
                    emote.minecraftUuid(), emote.playbackId());
            EmoteRecordingBridge.stopped(
                    emote.minecraftUuid(), emote.playbackId());
            SybevexMultiClientProbe.onRemoteEmoteStopped(emote);
        });
    }

    /**
     * The generation identifies which start call owns the entry, so only that call's callbacks may
     * play or remove it.
     */
    private record Active(long generation, SybevexRealtimeEmote emote) {
    }
}
