/*
 * Keeps one cached emote per player for emotes playing on the client and writes each start and
 * stop into the running Flashback recording. Those writes are custom payload packets plus a
 * timeline marker. Live starts and stops arrive through started and stopped. Each end of client
 * tick, a reconcile pass compares the cache with the local and recorded emote runtimes to catch
 * transitions the events missed, then flushes the queue. Writes go through a queue tied to the
 * current recorder identity, so a refused packet is retried on a later tick. Byte reservations
 * come from FlashbackRecordingBudget, and snapshotPackets rebuilds every active emote with its
 * timing advanced to the current tick.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.minecraft.EmoteRecordingBridge;
import dev.sybevex.editor.minecraft.LocalClientSettingsRuntime;
import dev.sybevex.editor.minecraft.LocalPlayerEmoteRuntime;
import dev.sybevex.editor.minecraft.NativeWardrobeActors;
import dev.sybevex.editor.minecraft.RecordedPlayerEmoteRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Verifies emote events and records them into the active Flashback archive. */
public final class FlashbackEmoteRecorder implements EmoteRecordingBridge.Listener {
    /**
     * Cap on queued events; when the queue is full, enqueue drops the oldest event to make room.
     */
    private static final int MAXIMUM_PENDING_EVENTS = 64;
    private static final int START_MARKER_COLOUR = 0x9B5DE5;
    private static final int STOP_MARKER_COLOUR = 0xF15BB5;
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackEmoteRecorder");
    /**
     * Single instance; the listener, tick and snapshot entry points all go through it, and its
     * synchronized methods lock on it.
     */
    private static final FlashbackEmoteRecorder INSTANCE = new FlashbackEmoteRecorder();
    /**
     * Current cached emote per player id, one per player, in insertion order, capped at 16 players
     * by accept.
     */
    private final Map<UUID, CachedEmote> active = new LinkedHashMap<>();
    /**
     * Player id mapped to the playback id that failed to cache or was refused by the budget, so
     * reconcile does not decode that same playback again every tick.
     */
    private final Map<UUID, UUID> rejected = new LinkedHashMap<>();
    private final Deque<PendingEvent> pending = new ArrayDeque<>();
    private final FlashbackEmotePackageReader reader = new FlashbackEmotePackageReader();
    /**
     * Recorder identity that the queued events belong to, compared by reference; null when the
     * queue is empty or was cleared, so a new recording discards events from the old one.
     */
    private Object pendingRecorder;

    private FlashbackEmoteRecorder() {
    }

    public static void install() {
        EmoteRecordingBridge.install(INSTANCE);
    }

    public static List<class_2658> snapshotPackets() {
        return INSTANCE.createSnapshotPackets();
    }

    /**
     * Reconcile runs first so any starts and stops it finds are queued before the flush in the
     * same tick writes them.
     */
    public static void onEndClientTick(class_310 minecraft) {
        INSTANCE.reconcileRuntimePlaybacks(true);
        INSTANCE.flushPending();
    }

    @Override
    public synchronized void started(EmoteRecordingBridge.Start event) {
        // With rendering turned off nothing is tracked: this player's entry and the whole queue
        // are dropped.
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            active.remove(event.playerId());
            clearPending();
            return;
        }
        try {
            accept(cache(event), true);
        } catch (EditorImportException | RuntimeException exception) {
            // Marks this playback as rejected so the next reconcile pass skips it instead of
            // retrying the failed decode.
            rejected.put(event.playerId(), event.playbackId());
            LOGGER.log(System.Logger.Level.WARNING, "Could not cache a validated emote for Flashback", exception);
        }
    }

    @Override
    public synchronized void stopped(UUID playerId, UUID playbackId) {
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            active.remove(playerId);
            clearPending();
            return;
        }
        CachedEmote cached = active.get(playerId);
        // Stops for an unknown or different playback are ignored, for example a late stop for an
        // emote this player has already replaced.
        if (cached == null || !cached.event.playbackId().equals(playbackId)) return;
        active.remove(playerId);
        // The two-argument remove clears the rejection only if it names this same playback.
        rejected.remove(playerId, playbackId);
        // A stop is written only when the budget holds this playback id for the current recorder,
        // that is, when its start was reserved in this recording.
        if (!FlashbackRecordingBudget.containsEmote(playbackId)) return;
        recordOrQueue(
            ReplayEmoteState.stop(playerId, playbackId),
            null,
            false,
            markerDescription(false, cached.event.emote().displayName(), cached.playerName),
            STOP_MARKER_COLOUR);
    }

    /**
     * Makes cached the player's active emote and, when recordTransition is true, queues its start
     * packets and marker. Preview identities are ignored, and players beyond 16 are dropped with a
     * warning. While a recording runs, a start the budget refuses is marked rejected and not made
     * active. With no recording running nothing is reserved: the emote still becomes active and
     * recordOrQueue drops the transition.
     */
    private void accept(CachedEmote cached, boolean recordTransition) {
        var event = cached.event;
        if (NativeWardrobeActors.isPreviewIdentity(event.playerId())) return;
        if (!active.containsKey(event.playerId()) && active.size() >= 16) {
            LOGGER.log(System.Logger.Level.WARNING,
                "Ignored a recorded emote because the active-player limit was reached");
            return;
        }
        if (recordTransition && FlashbackAccess.recordingIdentity() != null
                && !FlashbackRecordingBudget.reserveEmote(event.playbackId(), cached.packageBytesLength)) {
            rejected.put(event.playerId(), event.playbackId());
            LOGGER.log(System.Logger.Level.WARNING,
                "Ignored a recorded emote because the Sybevex Flashback cache is full");
            return;
        }
        active.put(event.playerId(), cached);
        // Becoming active clears any earlier rejection for this player, whatever playback it
        // named.
        rejected.remove(event.playerId());
        if (!recordTransition) return;
        recordOrQueue(
            new ReplayEmoteState(
                event.playerId(), event.playbackId(), true, event.initialTimelineMillis(),
                event.initialPlaybackAgeMillis(), event.sourceFileName(), cached.packageBytes),
            cached.reference,
            event.mirrored(),
            markerDescription(true, event.emote().displayName(), cached.playerName),
            START_MARKER_COLOUR);
    }

    /**
     * Brings active in line with the emote runtimes. Each observed playback that is neither active
     * nor rejected is cached and accepted. Each active player no longer observed is removed, with
     * a stop queued when recordTransitions is true and the budget holds its playback. With
     * rendering off everything is cleared; during replay nothing changes.
     */
    private synchronized void reconcileRuntimePlaybacks(boolean recordTransitions) {
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            active.clear();
            rejected.clear();
            clearPending();
            return;
        }
        if (FlashbackAccess.isInReplay()) return;
        List<EmoteRecordingBridge.ActivePlayback> observed = new ArrayList<>();
        LocalPlayerEmoteRuntime.activeRecordingPlayback().ifPresent(observed::add);
        observed.addAll(RecordedPlayerEmoteRuntime.activeRecordingPlaybacks());
        // Only the first 16 playbacks are considered, the local player's first, matching the
        // active-player cap in accept.
        if (observed.size() > 16) observed = observed.subList(0, 16);
        Set<UUID> observedPlayers = new LinkedHashSet<>();
        for (var playback : observed) {
            // Only the first playback seen for a player counts; later ones for the same player are
            // skipped.
            if (!observedPlayers.add(playback.playerId())) continue;
            var current = active.get(playback.playerId());
            // Skips a playback that is already active, or that is the one recorded as rejected for
            // this player.
            if ((current != null && current.event.playbackId().equals(playback.playbackId()))
                    || playback.playbackId().equals(rejected.get(playback.playerId())))
                continue;
            try {
                accept(cache(playback), recordTransitions);
            } catch (EditorImportException | RuntimeException exception) {
                rejected.put(playback.playerId(), playback.playbackId());
                LOGGER.log(System.Logger.Level.WARNING, "Could not reconcile a live emote into Flashback", exception);
            }
        }
        // Collected into a list first because removing from active while streaming its entry set
        // would fail.
        List<CachedEmote> stopped = active.entrySet().stream()
            .filter(entry -> !observedPlayers.contains(entry.getKey()))
            .map(Map.Entry::getValue)
            .toList();
        for (CachedEmote cached : stopped) {
            active.remove(cached.event.playerId());
            if (recordTransitions && FlashbackRecordingBudget.containsEmote(cached.event.playbackId()))
                recordOrQueue(
                    ReplayEmoteState.stop(cached.event.playerId(), cached.event.playbackId()), null, false,
                    markerDescription(false, cached.event.emote().displayName(), cached.playerName), STOP_MARKER_COLOUR);
        }
        // Rejections for players no longer observed are dropped, so the map only holds observed
        // players.
        rejected.entrySet().removeIf(entry -> !observedPlayers.contains(entry.getKey()));
    }

    private CachedEmote cache(EmoteRecordingBridge.Start event) throws EditorImportException {
        var decoded = reader.read(event.emote().source());
        return cache(event, decoded);
    }

    /**
     * Builds the cached form of a start event after three checks: the freshly read hash must equal
     * the event's hash, a client world must exist, and a package with no bytes must have a core
     * asset id to be referenced by. The start game tick and player name are taken from the world
     * now. The reference is built only when a core asset id exists.
     */
    private CachedEmote cache(EmoteRecordingBridge.Start event, FlashbackEmotePackageReader.PackageData decoded)
            throws EditorImportException {
        byte[] packageBytes = decoded.packageBytes();
        if (!decoded.packageHash().equals(event.packageHash()))
            throw new EditorImportException("The selected emote changed before Flashback could cache it");
        var level = class_310.method_1551().field_1687;
        if (level == null)
            throw new EditorImportException("A client world is required to cache an emote");
        if (packageBytes.length == 0 && event.coreAssetId() == null)
            throw new EditorImportException("A large local-only emote cannot be embedded in Flashback");
        var reference = event.coreAssetId() == null ? null : new ReplayEmoteReferencePayload.Reference(
            event.playerId(), event.playbackId(), decoded.packageHash(), decoded.packageBytesLength(),
            event.coreAssetId());
        return new CachedEmote(
            event, packageBytes, decoded.packageBytesLength(), level.method_8510(), reference,
            playerName(level, event.playerId()));
    }

    private CachedEmote cache(EmoteRecordingBridge.ActivePlayback playback) throws EditorImportException {
        var decoded = reader.read(playback.emote().source());
        // Reconcile has no start event, so one is built from the live playback with the hash just
        // read, which makes the hash check in the overload pass on this path.
        var event = new EmoteRecordingBridge.Start(
            playback.playerId(), playback.playbackId(), playback.sourceFileName(), decoded.packageHash(),
            playback.emote(), playback.timelineMillis(), playback.playbackAgeMillis(), playback.coreAssetId(),
            playback.mirrored());
        return cache(event, decoded);
    }

    /**
     * Queues an event for the current recorder and tries to write it at once; with no recording
     * running, the whole queue is cleared and the event is dropped.
     */
    private void recordOrQueue(
        ReplayEmoteState state,
        ReplayEmoteReferencePayload.Reference reference,
        boolean mirrored,
        String markerDescription,
        int markerColour) {
        Object recorder = FlashbackAccess.recordingIdentity();
        if (recorder == null) {
            clearPending();
            return;
        }
        enqueue(new PendingEvent(state, reference, mirrored, markerDescription, markerColour), recorder);
        flushPending();
    }

    private void enqueue(PendingEvent event, Object recorder) {
        // A change of recorder identity discards events queued for the previous recording before
        // the new one is added.
        if (pendingRecorder != recorder) {
            clearPending();
            pendingRecorder = recorder;
        }
        if (pending.size() >= MAXIMUM_PENDING_EVENTS) {
            pending.removeFirst();
            LOGGER.log(System.Logger.Level.WARNING,
                "Dropped the oldest pending Flashback emote event after reaching its limit");
        }
        pending.addLast(event);
    }

    /**
     * Writes queued events in order: each event's packets first, then its marker and archive
     * event. When record refuses a packet, the method returns with that event still at the front
     * and its cursor on the refused packet. The next call then resumes there without resending
     * earlier packets. A full drain resets pendingRecorder to null.
     */
    private synchronized void flushPending() {
        if (!LocalClientSettingsRuntime.flashbackSybevexRenderingEnabled()) {
            clearPending();
            return;
        }
        Object recorder = FlashbackAccess.recordingIdentity();
        // Events queued for another recording, or for one that has ended, are discarded rather
        // than written into the current one.
        if (recorder == null || recorder != pendingRecorder) {
            clearPending();
            return;
        }
        while (!pending.isEmpty()) {
            var event = pending.getFirst();
            while (event.hasPacket()) {
                if (!FlashbackAccess.record((class_2596<?>) event.packet()))
                    return;
                event.advance();
            }
            pending.removeFirst();
            recordMarker(event);
            FlashbackArchiveEvents.emote(event.state, event.reference);
        }
        pendingRecorder = null;
    }

    private void clearPending() {
        pending.clear();
        pendingRecorder = null;
    }

    private void recordMarker(PendingEvent event) {
        // A blank description adds no marker.
        if (!event.markerDescription.isBlank())
            FlashbackAccess.addMarker(event.markerColour, event.markerDescription);
    }

    /**
     * Builds three full-state packets, carrying references, mirror flags and emote states, for the
     * active emotes. It first runs a reconcile that updates active without queuing anything.
     * Emotes are skipped when they are preview identities, would push the embedded bytes past
     * 67108864 (64 MiB), or are refused by the budget. A playback already reserved with the same
     * length is accepted again, so it reappears in later snapshots.
     */
    private synchronized List<class_2658> createSnapshotPackets() {
        reconcileRuntimePlaybacks(false);
        List<ReplayEmoteState> states = new ArrayList<>(active.size());
        List<ReplayEmoteReferencePayload.Reference> references = new ArrayList<>(active.size());
        List<ReplayEmoteMirrorPayload.Entry> mirrors = new ArrayList<>(active.size());
        var level = class_310.method_1551().field_1687;
        long currentTick = level == null ? 0 : level.method_8510();
        long embeddedBytes = 0;
        for (CachedEmote cached : active.values()) {
            if (NativeWardrobeActors.isPreviewIdentity(cached.event.playerId()))
                continue;
            // The array length is summed, not packageBytesLength, so reference-only emotes with
            // empty bytes add nothing here.
            if (embeddedBytes + cached.packageBytes.length > 67108864L) {
                LOGGER.log(System.Logger.Level.WARNING,
                    "Skipped an active emote that would exceed the Flashback snapshot envelope");
                continue;
            }
            if (!FlashbackRecordingBudget.reserveEmote(cached.event.playbackId(), cached.packageBytesLength))
                continue;
            var event = cached.event;
            // Clamped at 0 so a current tick below the start tick, including the 0 used when there
            // is no world, never passes a negative count to advanceTiming, which would throw.
            long elapsedTicks = Math.max(0, currentTick - cached.startGameTick);
            var timing = advanceTiming(
                event.initialTimelineMillis(), event.initialPlaybackAgeMillis(),
                event.emote().durationMillis(), event.emote().loop(), elapsedTicks);
            states.add(new ReplayEmoteState(
                event.playerId(), event.playbackId(), true, timing.timelineMillis(), timing.playbackAgeMillis(),
                event.sourceFileName(), cached.packageBytes));
            mirrors.add(new ReplayEmoteMirrorPayload.Entry(event.playerId(), event.playbackId(), event.mirrored()));
            embeddedBytes += cached.packageBytes.length;
            if (cached.reference != null) references.add(cached.reference);
        }
        FlashbackArchiveEvents.emoteSnapshot(states.size());
        return List.of(
            new class_2658(new ReplayEmoteReferencePayload(true, references)),
            new class_2658(new ReplayEmoteMirrorPayload(true, mirrors)),
            new class_2658(new ReplayEmotePayload(true, states)));
    }

    /**
     * Advances a recorded position by elapsed ticks at 50 ms each, saturating at Long.MAX_VALUE
     * instead of overflowing. Age keeps growing; the timeline wraps modulo the duration when
     * looping and stops at the duration otherwise. Example: timeline 1000, age 1500, duration 2000
     * and 30 ticks give 1500 ms elapsed, an age of 3000 and a raw timeline of 2500. That timeline
     * becomes 500 when looping and 2000 when not.
     */
    static ReplayTiming advanceTiming(
        long initialTimelineMillis,
        long initialPlaybackAgeMillis,
        long durationMillis,
        boolean loop,
        long elapsedTicks) {
        // Age may not be below the timeline position, and the duration must be positive so the
        // modulo below never divides by zero.
        if (initialTimelineMillis < 0 || initialPlaybackAgeMillis < initialTimelineMillis
            || durationMillis <= 0 || elapsedTicks < 0)
            throw new IllegalArgumentException("Recorded emote timing is invalid");
        long elapsedMillis = elapsedTicks > Long.MAX_VALUE / 50 ? Long.MAX_VALUE : elapsedTicks * 50;
        long playbackAge = initialPlaybackAgeMillis > Long.MAX_VALUE - elapsedMillis
            ? Long.MAX_VALUE : initialPlaybackAgeMillis + elapsedMillis;
        long advancedTimeline = initialTimelineMillis > Long.MAX_VALUE - elapsedMillis
            ? Long.MAX_VALUE : initialTimelineMillis + elapsedMillis;
        long timeline = loop ? advancedTimeline % durationMillis : Math.min(advancedTimeline, durationMillis);
        return new ReplayTiming(timeline, playbackAge);
    }

    record ReplayTiming(long timelineMillis, long playbackAgeMillis) {
    }

    /**
     * Example: "Sybevex: Wave by Alex (started)".
     */
    static String markerDescription(boolean playing, String emoteName, String playerName) {
        return "Sybevex: " + markerPart(emoteName, 96) + " by " + markerPart(playerName, 36)
            + (playing ? " (started)" : " (ended)");
    }

    /**
     * Turns line breaks and tabs into spaces, trims, substitutes Unknown when nothing is left, and
     * truncates to maximumLength characters including a trailing ellipsis. A 100-character name
     * with limit 96 becomes its first 95 characters plus the ellipsis.
     */
    private static String markerPart(String value, int maximumLength) {
        String clean = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').strip();
        if (clean.isEmpty()) clean = "Unknown";
        return clean.length() <= maximumLength ? clean : clean.substring(0, maximumLength - 1) + "…";
    }

    /**
     * Looks up the name of the player with this id in the world's player list, falling back to the
     * id's string form when no such player is present.
     */
    private static String playerName(class_638 level, UUID playerId) {
        return level.method_18456().stream()
            .filter(player -> player.method_5667().equals(playerId))
            .map(player -> player.method_5477().getString())
            .findFirst()
            .orElse(playerId.toString());
    }

    /**
     * One queued transition with its packets prebuilt in write order: a reference packet when a
     * reference exists, then the mirror flag, then the state. nextPacket is the resume cursor
     * flushPending uses after a refused write.
     */
    private static final class PendingEvent {
        private final ReplayEmoteState state;
        private final ReplayEmoteReferencePayload.Reference reference;
        private final String markerDescription;
        private final int markerColour;
        private final List<class_2658> packets;
        private int nextPacket;

        private PendingEvent(
                ReplayEmoteState state,
                ReplayEmoteReferencePayload.Reference reference,
                boolean mirrored,
                String markerDescription,
                int markerColour) {
            this.state = state;
            this.reference = reference;
            this.markerDescription = markerDescription;
            this.markerColour = markerColour;
            List<class_2658> staged = new ArrayList<>(3);
            if (reference != null)
                staged.add(new class_2658(new ReplayEmoteReferencePayload(false, List.of(reference))));
            staged.add(new class_2658(new ReplayEmoteMirrorPayload(
                false, List.of(new ReplayEmoteMirrorPayload.Entry(state.playerId(), state.playbackId(), mirrored)))));
            staged.add(new class_2658(new ReplayEmotePayload(false, List.of(state))));
            packets = List.copyOf(staged);
        }

        private boolean hasPacket() {
            return nextPacket < packets.size();
        }

        private class_2658 packet() {
            return packets.get(nextPacket);
        }

        private void advance() {
            nextPacket++;
        }
    }

    /**
     * packageBytes is cloned on construction, so later writes to the caller's array do not reach
     * it. packageBytesLength must be positive, and packageBytes is either empty, for a
     * reference-only emote carried by its core asset id, or exactly that length.
     */
    private record CachedEmote(
        EmoteRecordingBridge.Start event,
        byte[] packageBytes,
        int packageBytesLength,
        long startGameTick,
        ReplayEmoteReferencePayload.Reference reference,
        String playerName) {
        private CachedEmote {
            packageBytes = packageBytes.clone();
            if (packageBytesLength <= 0 || (packageBytes.length != 0
                    && packageBytes.length != packageBytesLength))
                throw new IllegalArgumentException("Cached emote package length is invalid");
        }
    }
}
