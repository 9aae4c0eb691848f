/*
 * Snapshots the cosmetic loadouts of the players tracked by RemotePlayerCosmeticRuntime, plus the
 * local selections, into replay packets and hands them to Flashback. The packets are a reference
 * payload, chunked asset payloads, a settings payload and the main cosmetic payload. This happens
 * when a new recorder object starts recording, when the bridge reports a change, or when
 * snapshotPackets is called. RecordingTracker decides whether the active recorder still needs its
 * first capture. CosmeticMarkerTracker diffs each new set of marker loadouts against the previous
 * one for the same recorder to produce timeline markers and archive events. changed and
 * captureRecordingStart are synchronized on the single shared instance.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.minecraft.CosmeticRecordingBridge;
import dev.sybevex.editor.minecraft.LocalEquippedCosmeticRuntime;
import dev.sybevex.editor.minecraft.RemotePlayerCosmeticRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2658;
import net.minecraft.class_310;

/**
 * Records the equipped cosmetic loadouts into the active Flashback capture and adds markers
 * whenever a loadout changes during that capture.
 */
public final class FlashbackCosmeticRecorder
        implements CosmeticRecordingBridge.Listener {

    /**
     * Cap on the total bytes of packages embedded in one snapshot; a package that would push the
     * running total past it is kept only when it has a Core reference.
     */
    static final int MAX_REPLAY_ASSET_BYTES = 64 * 1024 * 1024; // 64 MiB
    /**
     * Embedded packages are split into chunks of this size; a 1,200,000-byte package becomes
     * chunks at offsets 0, 524,288 and 1,048,576, the last holding 151,424 bytes.
     */
    private static final int ASSET_CHUNK_BYTES = 512 * 1024;

    /**
     * Cache key within one snapshot, so a package file used by several selections is read and
     * hashed once; the cosmetic type is part of the key because the Core reference lookup takes
     * it.
     */
    private record SourceKey(Path source, String cosmeticType) {
    }

    /**
     * bytes is null when the package was too large to read into memory, and capturePackage only
     * returns such a package when reference is non-null.
     */
    private record CapturedPackage(
            dev.sybevex.asset.ContentHash hash,
            int packageBytes,
            byte[] bytes,
            ReplayCosmeticReferencePayload.Reference reference
    ) {
    }

    /**
     * packageBytes holds only the embedded packages by hash, while payload lists every included
     * asset, including reference-only ones.
     */
    private record Capture(
            ReplayCosmeticPayload payload,
            Map<dev.sybevex.asset.ContentHash, byte[]> packageBytes,
            List<ReplayCosmeticReferencePayload.Reference> references,
            Map<UUID, MarkerLoadout> markerLoadouts
    ) {
    }

    /**
     * eventName is passed to the archive event and colour to the Flashback marker.
     */
    enum MarkerAction {
        LOADED("loaded", 0x00B4D8),
        EQUIPPED("equipped", 0x2EC4B6),
        UNEQUIPPED("unequipped", 0xFF9F1C),
        UPDATED("updated", 0xFEE440);

        private final String eventName;
        private final int colour;

        MarkerAction(String eventName, int colour) {
            this.eventName = eventName;
            this.colour = colour;
        }
    }

    record MarkerSelection(
            String projectId,
            String displayName,
            String cosmeticType,
            String textureVariantId,
            String side
    ) {
    }

    record MarkerLoadout(String playerName, List<MarkerSelection> selections) {

        MarkerLoadout {
            // The copy keeps later changes to the caller's list out of the loadout, and
            // List.copyOf throws on a null selection.
            selections = List.copyOf(selections);
        }
    }

    record MarkerEvent(
            MarkerAction action,
            UUID playerId,
            String playerName,
            MarkerSelection selection
    ) {
    }

    /**
     * Computes the cosmetic changes between successive captures of the same Flashback recorder.
     * A new recorder reports every current cosmetic as loaded.
     */
    static final class CosmeticMarkerTracker {

        /**
         * Compared by reference, so a different recorder object counts as a new capture even if it
         * is equal.
         */
        private Object captureIdentity;
        private Map<UUID, MarkerLoadout> previous = Map.of();

        /**
         * Diffs current against the loadouts from the previous call for the same capture, keyed
         * per player by project id. Example: a player who had projects x and y now has x with
         * another side plus z, giving UPDATED x, EQUIPPED z, then UNEQUIPPED y. For each player,
         * events from the new selections come before the removals.
         */
        List<MarkerEvent> changes(
                Object activeCaptureIdentity,
                Map<UUID, MarkerLoadout> current
        ) {
            if (activeCaptureIdentity == null) {
                // No active capture clears the state, so the next recorder reports all of its
                // cosmetics as LOADED.
                reset();
                return List.of();
            }
            boolean initialCapture = captureIdentity != activeCaptureIdentity;
            Map<UUID, MarkerLoadout> before = initialCapture
                    ? Map.of()
                    : previous;
            List<MarkerEvent> changes = new ArrayList<>();
            // Union of both player sets, with previous players first and new players after them in
            // insertion order.
            Set<UUID> players = new java.util.LinkedHashSet<>(before.keySet());
            players.addAll(current.keySet());

            for (UUID playerId : players) {
                MarkerLoadout oldLoadout = before.get(playerId);
                MarkerLoadout newLoadout = current.get(playerId);
                // Each player comes from one of the two maps, so at least one loadout is non-null
                // here.
                String playerName = newLoadout != null
                        ? newLoadout.playerName
                        : oldLoadout.playerName;
                Map<String, MarkerSelection> oldSelections =
                        selections(oldLoadout);
                Map<String, MarkerSelection> newSelections =
                        selections(newLoadout);

                for (Map.Entry<String, MarkerSelection> entry
                        : newSelections.entrySet()) {
                    MarkerSelection oldSelection =
                            oldSelections.get(entry.getKey());
                    // A project missing before is LOADED on the first diff for this recorder or
                    // for a player with no earlier loadout, otherwise EQUIPPED. An existing
                    // project whose selection record differs is UPDATED, and an equal one yields
                    // no event.
                    MarkerAction action = oldSelection == null
                            ? (initialCapture || oldLoadout == null
                            ? MarkerAction.LOADED
                            : MarkerAction.EQUIPPED)
                            : (oldSelection.equals(entry.getValue())
                            ? null : MarkerAction.UPDATED);
                    if (action != null) {
                        changes.add(new MarkerEvent(
                                action,
                                playerId,
                                playerName,
                                entry.getValue()
                        ));
                    }
                }

                // A player whose loadout vanished gets one UNEQUIPPED event per selection it had.
                for (Map.Entry<String, MarkerSelection> entry
                        : oldSelections.entrySet()) {
                    if (!newSelections.containsKey(entry.getKey())) {
                        changes.add(new MarkerEvent(
                                MarkerAction.UNEQUIPPED,
                                playerId,
                                playerName,
                                entry.getValue()
                        ));
                    }
                }
            }

            captureIdentity = activeCaptureIdentity;
            // State is stored only after the diff; Map.copyOf throws on null keys or values.
            previous = Map.copyOf(current);
            return List.copyOf(changes);
        }

        void reset() {
            captureIdentity = null;
            previous = Map.of();
        }

        private static Map<String, MarkerSelection> selections(
                MarkerLoadout loadout
        ) {
            if (loadout == null) {
                return Map.of();
            }
            Map<String, MarkerSelection> byProject =
                    new LinkedHashMap<>();
            // Selections sharing a project id collapse into one, with the later selection kept.
            loadout.selections.forEach(selection ->
                    byProject.put(selection.projectId, selection));
            return byProject;
        }
    }

    /**
     * Owns capture transitions independently from class_310 and Flashback.
     * A distinct recorder object starts another capture.
     */
    static final class RecordingTracker {

        private Object capturedRecorder;

        /**
         * Answers true for a recorder until captured is called with it. Stopping recording clears
         * the stored recorder, so the same object starting again is captured again.
         */
        boolean needsCapture(
                Object activeRecorder, boolean recording
        ) {
            if (!recording || activeRecorder == null) {
                capturedRecorder = null;
                return false;
            }
            return activeRecorder != capturedRecorder;
        }

        void captured(Object recorder) {
            // A null identity never overwrites the stored recorder.
            if (recorder != null) {
                capturedRecorder = recorder;
            }
        }
    }

    private static final System.Logger LOGGER = System.getLogger(
            "Sybevex/FlashbackCosmeticRecorder"
    );
    /**
     * Single instance registered with the bridge, whose trackers hold state across all captures.
     */
    private static final FlashbackCosmeticRecorder INSTANCE =
            new FlashbackCosmeticRecorder();

    private final RecordingTracker recordingTracker =
            new RecordingTracker();
    private final CosmeticMarkerTracker markerTracker =
            new CosmeticMarkerTracker();

    private FlashbackCosmeticRecorder() {
    }

    public static void install() {
        CosmeticRecordingBridge.install(INSTANCE);
    }

    /**
     * Builds the packets and returns them without recording them itself, but still marks the
     * current recorder captured and emits its markers. With a null recorder, captured ignores it
     * and the marker tracker resets.
     */
    public static List<class_2658> snapshotPackets() {
        PreparedCapture capture = INSTANCE.prepareCapture();
        Object recorder = FlashbackAccess.recordingIdentity();
        INSTANCE.recordingTracker.captured(recorder);
        INSTANCE.recordMarkers(recorder, capture.markerLoadouts);
        return capture.packets;
    }

    /** Captures the cosmetics when Flashback starts a new recording. */
    public static void onEndClientTick(class_310 client) {
        INSTANCE.captureRecordingStart();
    }

    /**
     * Rewrites the complete metadata only for the replay being actively captured.
     */
    @Override
    public synchronized void changed() {
        if (!FlashbackAccess.isRecording()) {
            return;
        }
        // The recorder identity is read before the snapshot so the markers are attributed to the
        // recording this capture was made for.
        Object recorder = FlashbackAccess.recordingIdentity();
        PreparedCapture capture = prepareCapture();
        // The tracker and markers change only when every packet was recorded; after a failure the
        // recorder still needs a capture, so the next tick's captureRecordingStart retries the
        // full snapshot.
        if (recordPackets(capture.packets)) {
            recordingTracker.captured(recorder);
            recordMarkers(recorder, capture.markerLoadouts);
        }
    }

    private synchronized void captureRecordingStart() {
        Object activeRecorder = FlashbackAccess.recordingIdentity();
        boolean recording = FlashbackAccess.isRecording();
        // Resetting while idle makes the next recording begin with LOADED markers.
        if (!recording) {
            markerTracker.reset();
        }
        if (!recordingTracker.needsCapture(activeRecorder, recording)) {
            return;
        }

        PreparedCapture capture = prepareCapture();
        if (recordPackets(capture.packets)) {
            recordingTracker.captured(activeRecorder);
            recordMarkers(activeRecorder, capture.markerLoadouts);
        }
    }

    /**
     * Stops at the first packet Flashback refuses and returns false; packets recorded before it
     * are not undone.
     */
    private static boolean recordPackets(
            List<class_2658> packets
    ) {
        boolean recorded = true;
        for (class_2658 packet : packets) {
            recorded &= FlashbackAccess.record(packet);
            if (!recorded) {
                break;
            }
        }
        return recorded;
    }

    /**
     * Packet order is references, then the chunks of each embedded asset in ascending offset, then
     * settings, then the main payload. Each chunk carries the full length and its offset so the
     * asset can be reassembled. The order of assets follows the iteration of the map produced by
     * Map.copyOf, which is unspecified.
     */
    private PreparedCapture prepareCapture() {

        Capture capture = snapshot();

        // Diagnostic checkpoint before packet preparation.
        FlashbackArchiveEvents.cosmeticCheckpoint(
                capture.payload.assets().size(),
                capture.payload.loadouts().size(),
                capture.references.size(),
                capture.packageBytes.size()
        );

        List<class_2658> packets = new ArrayList<>();
        packets.add(new class_2658(
                new ReplayCosmeticReferencePayload(
                        capture.references
                )
        ));
        for (Map.Entry<dev.sybevex.asset.ContentHash, byte[]> asset
                : capture.packageBytes.entrySet()) {
            byte[] bytes = asset.getValue();
            for (int offset = 0;
                 offset < bytes.length;
                 offset += ASSET_CHUNK_BYTES) {
                byte[] chunk = Arrays.copyOfRange(
                        bytes,
                        offset,
                        Math.min(
                                bytes.length,
                                offset + ASSET_CHUNK_BYTES
                        )
                );
                packets.add(new class_2658(
                        new ReplayCosmeticAssetPayload(
                                asset.getKey(),
                                bytes.length,
                                offset,
                                chunk
                        )
                ));
            }
        }
        packets.add(new class_2658(
                settings(capture.payload)
        ));
        packets.add(new class_2658(
                capture.payload
        ));

        return new PreparedCapture(
                List.copyOf(packets),
                capture.markerLoadouts
        );
    }

    private Capture snapshot() {
        // A mutable copy, so the local entry can be replaced or removed below.
        Map<UUID, List<RemotePlayerCosmeticRuntime.Selection>>
                source = new LinkedHashMap<>(
                        RemotePlayerCosmeticRuntime.recordingLoadouts()
                );
        class_310 minecraft = class_310.method_1551();
        // When field_1724 is present, the local selections replace any entry under its method_5667
        // UUID, and an empty local list removes that entry.
        if (minecraft.field_1724 != null) {
            List<RemotePlayerCosmeticRuntime.Selection>
                    local = LocalEquippedCosmeticRuntime.recordingSelections();
            if (local.isEmpty()) {
                source.remove(minecraft.field_1724.method_5667());
            } else {
                source.put(minecraft.field_1724.method_5667(), local);
            }
        }

        Map<dev.sybevex.asset.ContentHash, Integer> assets =
                new LinkedHashMap<>();
        Map<dev.sybevex.asset.ContentHash, byte[]> embedded =
                new LinkedHashMap<>();
        Map<dev.sybevex.asset.ContentHash,
                ReplayCosmeticReferencePayload.Reference> references =
                new LinkedHashMap<>();
        Map<SourceKey, CapturedPackage> packagesBySource =
                new LinkedHashMap<>();
        List<ReplayCosmeticPayload.Loadout> loadouts =
                new ArrayList<>();
        Map<UUID, MarkerLoadout> markerLoadouts =
                new LinkedHashMap<>();
        // Running total checked against MAX_REPLAY_ASSET_BYTES.
        long totalEmbeddedBytes = 0L;

        for (var entry : source.entrySet()) {
            // Limits the count of added loadouts to 16; players with no captured selection don't
            // count toward it.
            if (loadouts.size() >= 16) break;
            List<ReplayCosmeticPayload.Selection>
                    selections = new ArrayList<>();
            List<MarkerSelection> markerSelections =
                    new ArrayList<>();
            for (var selection : entry.getValue()) {
                // At most 12 selections per player, counting only those that were captured.
                if (selections.size() >= 12) break;
                try {
                    Path sourcePath = selection.cosmetic().source()
                            .toAbsolutePath().normalize();
                    SourceKey sourceKey = new SourceKey(
                            sourcePath, selection.cosmeticType()
                    );
                    CapturedPackage captured = packagesBySource
                            .get(sourceKey);
                    if (captured == null) {
                        captured = capturePackage(
                                sourcePath,
                                selection.cosmeticType()
                        );
                        packagesBySource.put(sourceKey, captured);
                    }
                    var hash = captured.hash;
                    // The first sighting of a hash is where the 64-asset limit, the embedding cap
                    // and the recording budget apply; a selection refused here is skipped.
                    if (!assets.containsKey(hash)) {
                        if (assets.size() >= 64) continue;
                        byte[] bytes = captured.bytes;
                        // Example: with 60 MiB already embedded, a 10 MiB package can't be
                        // embedded and is kept only through its Core reference.
                        boolean canEmbed = bytes != null
                                && totalEmbeddedBytes + bytes.length
                                <= MAX_REPLAY_ASSET_BYTES;
                        // reserveAccessory is called only when the package can be embedded or
                        // referenced, because of short-circuit evaluation.
                        if ((!canEmbed && captured.reference == null)
                                || !FlashbackRecordingBudget.reserveAccessory(
                                hash, captured.packageBytes
                        )) continue;
                        assets.put(hash, captured.packageBytes);
                        if (canEmbed) {
                            embedded.put(hash, bytes);
                            totalEmbeddedBytes += bytes.length;
                        }
                        if (captured.reference != null) {
                            references.put(hash, captured.reference);
                        }
                    } else if (assets.get(hash)
                            != captured.packageBytes) {
                        throw new IllegalArgumentException(
                                "Replay cosmetic package identity changed during capture"
                        );
                    } else if (captured.reference != null) {
                        // Adds the reference when the first sighting of this hash had none;
                        // otherwise both references must be equal.
                        var previous = references.putIfAbsent(
                                hash, captured.reference
                        );
                        if (previous != null && !previous.equals(
                                captured.reference
                        )) throw new IllegalArgumentException(
                                "Replay cosmetic Core identity changed during capture"
                        );
                    }
                    selections.add(new ReplayCosmeticPayload.Selection(
                            hash,
                            selection.textureVariantId(),
                            selection.side(),
                            selection.hideWith(),
                            selection.placement(),
                            selection.cosmeticType()
                    ));
                    markerSelections.add(new MarkerSelection(
                            selection.cosmetic().metadata().projectId(),
                            selection.cosmetic().displayName(),
                            selection.cosmeticType(),
                            selection.textureVariantId(),
                            selection.side().name()
                    ));
                } catch (java.io.IOException | RuntimeException failure) {
                    // Any failure skips only this selection, and the remaining selections and
                    // players are still captured.
                    LOGGER.log(
                            System.Logger.Level.WARNING,
                            "Skipped a cosmetic that could not be safely captured for Flashback",
                            failure
                    );
                }
            }
            // A player with no captured selection gets neither a loadout nor a marker loadout.
            if (!selections.isEmpty()) {
                loadouts.add(new ReplayCosmeticPayload.Loadout(
                        entry.getKey(), selections
                ));
                markerLoadouts.put(
                        entry.getKey(),
                        new MarkerLoadout(
                                playerName(minecraft, entry.getKey()),
                                List.copyOf(markerSelections)
                        )
                );
            }
        }

        // Asset descriptors follow the order in which hashes were first seen.
        List<ReplayCosmeticPayload.Asset>
                descriptors = assets.entrySet().stream()
                .map(assetEntry -> new ReplayCosmeticPayload.Asset(
                        assetEntry.getKey(), assetEntry.getValue()
                ))
                .toList();
        return new Capture(
                new ReplayCosmeticPayload(descriptors, loadouts),
                Map.copyOf(embedded),
                List.copyOf(references.values()),
                Map.copyOf(markerLoadouts)
        );
    }

    private record PreparedCapture(
            List<class_2658> packets,
            Map<UUID, MarkerLoadout> markerLoadouts
    ) {
    }

    /**
     * Collects the non-identity placements of every loadout into a settings payload.
     */
    static ReplayCosmeticSettingsPayload settings(
            ReplayCosmeticPayload payload
    ) {
        // Only selections with a non-identity placement are kept, and players left with none are
        // omitted.
        List<ReplayCosmeticSettingsPayload.PlayerSettings> players =
                new ArrayList<>();
        for (ReplayCosmeticPayload.Loadout loadout
                : payload.loadouts()) {
            List<ReplayCosmeticSettingsPayload.Selection> selections =
                    loadout.selections().stream()
                            .filter(selection ->
                                    !selection.placement().isIdentity())
                            .map(selection ->
                                    new ReplayCosmeticSettingsPayload.Selection(
                                            selection.hash(),
                                            selection.placement()
                                    ))
                            .toList();
            if (!selections.isEmpty()) {
                players.add(new ReplayCosmeticSettingsPayload.PlayerSettings(
                        loadout.playerId(),
                        selections
                ));
            }
        }
        return new ReplayCosmeticSettingsPayload(players);
    }

    /**
     * Reads a cosmetic package for the replay. Packages up to 32 MiB are read so they can be
     * embedded; a larger package must have a Core reference under the same hash, otherwise it
     * is not captured.
     */
    private static CapturedPackage capturePackage(
            Path source,
            String cosmeticType
    ) throws java.io.IOException {
        // The real path is resolved without following a final link, and a symbolic link or
        // anything other than a regular file is rejected.
        Path file = source.toRealPath(LinkOption.NOFOLLOW_LINKS);
        if (Files.isSymbolicLink(source)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new java.io.IOException("Cosmetic package is not a direct regular file");
        }
        long size = Files.size(file);
        // Packages below 18 bytes or above 524,288,000 bytes are refused.
        if (size < 18L
                || size > 524_288_000L) {
            throw new java.io.IOException("Cosmetic package is outside the replay byte limit");
        }
        ReplayCosmeticReferencePayload.Reference reference =
                SybevexRealtimePackageIndex.referenceFor(
                        file, cosmeticType
                ).orElse(null);
        // A Core reference must describe the same size as the file on disk.
        if (reference != null && reference.packageBytes() != size) {
            throw new java.io.IOException("Core cosmetic metadata changed during replay capture");
        }
        // Files up to 33,554,432 bytes are read whole; larger ones keep null bytes and take their
        // hash from the reference.
        byte[] bytes = size <= 33_554_432L ? Files.readAllBytes(file) : null;
        if (bytes != null && bytes.length != size) {
            throw new java.io.IOException("Cosmetic package length changed during replay capture");
        }
        if (bytes == null && reference == null) {
            throw new java.io.IOException("A large local-only cosmetic cannot be embedded in Flashback");
        }
        dev.sybevex.asset.ContentHash hash = bytes == null
                ? reference.hash()
                : dev.sybevex.asset.ContentHash.sha256(bytes);
        // For a package read into memory, the computed SHA-256 must match the reference's hash.
        if (reference != null && !reference.hash().equals(hash)) {
            throw new java.io.IOException("Core cosmetic hash changed during replay capture");
        }
        // toIntExact can't overflow because size is at most 524,288,000.
        return new CapturedPackage(
                hash, Math.toIntExact(size), bytes, reference
        );
    }

    private void recordMarkers(
            Object recorder,
            Map<UUID, MarkerLoadout> loadouts
    ) {
        // With a null recorder the tracker resets and returns no events, so nothing is marked.
        for (MarkerEvent event
                : markerTracker.changes(recorder, loadouts)) {
            FlashbackAccess.addMarker(
                    event.action.colour,
                    markerDescription(event)
            );
            MarkerSelection selection = event.selection;
            FlashbackArchiveEvents.cosmeticChange(
                    event.action.eventName,
                    event.playerId,
                    event.playerName,
                    selection.projectId,
                    selection.displayName,
                    selection.cosmeticType,
                    selection.textureVariantId,
                    selection.side
            );
        }
    }

    /**
     * Example: "Red Cape" of type cape unequipped from "Alex" gives "Sybevex: Red Cape (Cape)
     * unequipped from Alex". The suffix is added after truncation, so the cosmetic part can exceed
     * 96 characters.
     */
    static String markerDescription(MarkerEvent event) {
        String cosmetic = markerPart(
                event.selection.displayName, 96
        );
        if ("cape".equals(event.selection.cosmeticType)) {
            cosmetic += " (Cape)";
        }
        String player = markerPart(event.playerName, 36);
        return switch (event.action) {
            case LOADED -> "Sybevex: " + cosmetic
                    + " loaded on " + player;
            case EQUIPPED -> "Sybevex: " + cosmetic
                    + " equipped on " + player;
            case UNEQUIPPED -> "Sybevex: " + cosmetic
                    + " unequipped from " + player;
            case UPDATED -> "Sybevex: " + cosmetic
                    + " updated on " + player;
        };
    }

    private static String markerPart(
            String value, int maximumLength
    ) {
        // Line breaks and tabs become spaces; a null value throws NullPointerException.
        String clean = value.replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .strip();
        if (clean.isEmpty()) {
            clean = "Unknown";
        }
        // A value longer than the maximum keeps its first maximum - 1 characters plus an ellipsis;
        // a 40-character name with a maximum of 36 becomes 35 characters and "…".
        return clean.length() <= maximumLength
                ? clean
                : clean.substring(0, maximumLength - 1) + "\u2026";
    }

    private static String playerName(
            class_310 minecraft, UUID playerId
    ) {
        // Looks the UUID up among the method_18456 entries of field_1687 and falls back to the
        // UUID text when it is absent or field_1687 is null.
        if (minecraft.field_1687 != null) {
            return minecraft.field_1687.method_18456().stream()
                    .filter(player -> player.method_5667().equals(playerId))
                    .map(player -> player.method_5477().getString())
                    .findFirst()
                    .orElse(playerId.toString());
        }
        return playerId.toString();
    }
}
