/*
 * Buffers one JSON line per Sybevex event for each active Flashback recorder, then writes the
 * buffer into the saved replay file as /sybevex/manifest.json and /sybevex/events.jsonl. Event
 * methods build a JSON object and append it to the session keyed by
 * FlashbackAccess.recordingIdentity. finish turns that session into an archive keyed by the
 * normalized recording folder, and attach writes the matching archive through a file system opened
 * on the replay file, storing the outcome. showPendingSaveToast then shows that outcome once. The
 * expected order is events, finish, attach, then toast; most entry points are synchronized on the
 * class.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexNotificationHistory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Collects Sybevex events per Flashback recording and writes them as a small ledger into the saved replay archive.
 */
public final class FlashbackArchiveEvents {
    /**
     * Per-recording caps on event count and on UTF-8 bytes, counting one newline byte per event.
     */
    private static final int MAXIMUM_EVENTS = 4096;
    private static final int MAXIMUM_EVENT_BYTES = 1024 * 1024;
    /**
     * Only the most recently finished archives wait for attach; older ones are dropped.
     */
    private static final int MAXIMUM_FINISHED_ARCHIVES = 4;
    private static final System.Logger LOGGER = System.getLogger("Sybevex/FlashbackArchiveEvents");
    private static final class_370.class_9037 SAVE_TOAST = new class_370.class_9037();
    /**
     * Identity keys: a new recorder object starts a new session even if it compares equal to an
     * old one.
     */
    private static final Map<Object, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Insertion order lets finish evict the oldest entry first; re-finishing the same folder
     * replaces the value but keeps its original position.
     */
    private static final Map<Path, Archive> FINISHED = new LinkedHashMap<>();
    /**
     * null means no result pending; true or false is the last attach outcome.
     */
    private static Boolean pendingSaveSucceeded;

    private FlashbackArchiveEvents() {
    }

    static synchronized void emote(ReplayEmoteState state, ReplayEmoteReferencePayload.Reference reference) {
        String kind = state.playing() ? "emote_start" : "emote_stop";
        StringBuilder json = event(kind)
            .append(",\"playerId\":\"").append(state.playerId()).append('"')
            .append(",\"playbackId\":\"").append(state.playbackId()).append('"');
        if (state.playing()) {
            // Embedded bytes take precedence for hash and size, but coreAssetId is still written
            // whenever a reference is given.
            boolean embedded = state.packageBytesUnsafe().length > 0;
            if (!embedded && reference == null) {
                // Thrown before anything is appended, so an invalid start leaves the session
                // unchanged.
                throw new IllegalArgumentException("A replay emote needs bytes or a Core reference");
            }
            json.append(",\"timelineMillis\":").append(state.timelineMillis())
                .append(",\"playbackAgeMillis\":").append(state.playbackAgeMillis())
                .append(",\"sourceFileName\":\"").append(escape(state.sourceFileName())).append('"')
                .append(",\"packageSha256\":\"")
                .append(embedded ? state.packageHash().hex() : reference.hash().hex()).append('"')
                .append(",\"packageBytes\":")
                .append(embedded ? state.packageBytesUnsafe().length : reference.packageBytes());
            if (reference != null) {
                json.append(",\"coreAssetId\":\"").append(reference.assetId()).append('"');
            }
        }
        append(json.append('}').toString());
    }

    static synchronized void emoteSnapshot(int activeStates) {
        append(event("emote_snapshot").append(",\"activeStates\":").append(activeStates).append('}').toString());
    }

    static synchronized void cosmeticCheckpoint(int assets, int loadouts, int references, int embeddedPackages) {
        append(event("cosmetic_checkpoint")
            .append(",\"assets\":").append(assets)
            .append(",\"loadouts\":").append(loadouts)
            .append(",\"references\":").append(references)
            .append(",\"embeddedPackages\":").append(embeddedPackages)
            .append('}')
            .toString());
    }

    /**
     * escape needs non-null strings; a null name throws NullPointerException from value.length()
     * and nothing is appended.
     */
    static synchronized void cosmeticChange(String action, UUID playerId, String playerName, String projectId,
                                            String displayName, String cosmeticType, String textureVariantId,
                                            String side) {
        append(event("cosmetic_" + action)
            .append(",\"playerId\":\"").append(playerId).append('"')
            .append(",\"playerName\":\"").append(escape(playerName)).append('"')
            .append(",\"projectId\":\"").append(escape(projectId)).append('"')
            .append(",\"displayName\":\"").append(escape(displayName)).append('"')
            .append(",\"cosmeticType\":\"").append(escape(cosmeticType)).append('"')
            .append(",\"textureVariantId\":\"").append(escape(textureVariantId)).append('"')
            .append(",\"side\":\"").append(escape(side)).append('"')
            .append('}')
            .toString());
    }

    public static synchronized void finish(Object recorder, Path recordingFolder) {
        // Cleared first so a stale save result cannot be shown for this recording.
        pendingSaveSucceeded = null;
        // The session is removed even when it is then ignored, so empty sessions never linger.
        Session session = SESSIONS.remove(recorder);
        if (session == null || session.events.isEmpty() || recordingFolder == null) {
            return;
        }

        // Normalized absolute form lets attach find the archive even when the folder path is
        // spelled differently.
        Path key = recordingFolder.toAbsolutePath().normalize();
        // Events "a" and "b" become "a\nb\n", matching the one extra byte per event that append
        // counted.
        byte[] events = (String.join("\n", session.events) + "\n").getBytes(StandardCharsets.UTF_8);
        String manifest = "{\n"
            + "  \"schemaVersion\":\"sybevex.flashback.archive.v1\",\n"
            + "  \"eventsFile\":\"events.jsonl\",\n"
            + "  \"eventCount\":" + session.events.size() + ",\n"
            + "  \"truncated\":" + session.truncated + ",\n"
            + "  \"authoritativePlaybackStorage\":\"Flashback custom payload packets\"\n"
            + "}\n";
        FINISHED.put(key, new Archive(manifest.getBytes(StandardCharsets.UTF_8), events));
        // With four archives already waiting, a fifth finish evicts the earliest inserted one.
        while (FINISHED.size() > MAXIMUM_FINISHED_ARCHIVES) {
            FINISHED.remove(FINISHED.keySet().iterator().next());
        }
    }

    public static synchronized void attach(Path recordingFolder, Path replayFile) {
        pendingSaveSucceeded = null;
        if (recordingFolder == null || replayFile == null) {
            return;
        }
        // Removing the archive makes attach one-shot: a second call for the same folder finds
        // nothing and leaves no toast pending.
        Archive archive = FINISHED.remove(recordingFolder.toAbsolutePath().normalize());
        if (archive == null) {
            return;
        }

        try {
            writeArchive(replayFile, archive.manifest, archive.events);
            pendingSaveSucceeded = true;
        } catch (IOException | RuntimeException failure) {
            pendingSaveSucceeded = false;
            LOGGER.log(System.Logger.Level.WARNING, "Could not attach the Sybevex event ledger to a Flashback replay", failure);
        }
    }

    /** Shows a toast for the most recent attach result, if one is still pending. */
    public static synchronized void showPendingSaveToast() {
        // Read and cleared together under the lock, so each result is shown at most once.
        Boolean succeeded = pendingSaveSucceeded;
        pendingSaveSucceeded = null;
        if (succeeded != null) {
            showSaveToast(succeeded);
        }
    }

    static void showSaveToast(boolean succeeded) {
        // Records the same text in notification history that the toast displays.
        SybevexNotificationHistory.record("Sybevex + Flashback", saveDetail(succeeded));
        class_310 minecraft = class_310.method_1551();
        class_370.method_1990(minecraft.method_1566(), SAVE_TOAST,
            class_2561.method_43470("Sybevex + Flashback"), class_2561.method_43470(saveDetail(succeeded)));
    }

    static String saveDetail(boolean succeeded) {
        return succeeded ? "Sybevex saved to Flashback successfully"
            : "Sybevex could not save to Flashback";
    }

    static void writeArchive(Path replayFile, byte[] manifest, byte[] events) throws IOException {
        // The replay path itself must be a regular file, not a link.
        if (replayFile == null || !Files.isRegularFile(replayFile, LinkOption.NOFOLLOW_LINKS)
            || Files.isSymbolicLink(replayFile)) {
            throw new IOException("Flashback replay is not a direct regular file");
        }
        // Entries written into the zip file system reach the replay file when it closes at the end
        // of this try.
        try (FileSystem zip = FileSystems.newFileSystem(replayFile, Map.of())) {
            Path directory = zip.getPath("/sybevex");
            // createDirectories accepts an existing folder, so a later write to the same file
            // overwrites both entries.
            Files.createDirectories(directory);
            write(directory.resolve("manifest.json"), manifest);
            write(directory.resolve("events.jsonl"), events);
        }
    }

    private static void append(String json) {
        Object recorder = FlashbackAccess.recordingIdentity();
        // Events raised while no recorder exists are dropped silently.
        if (recorder == null) {
            return;
        }
        Session session = SESSIONS.computeIfAbsent(recorder, ignored -> new Session());
        // Plus one for the newline finish inserts, so bytes matches the final events.jsonl size.
        int bytes = json.getBytes(StandardCharsets.UTF_8).length + 1;
        if (session.events.size() >= MAXIMUM_EVENTS || session.bytes + bytes > MAXIMUM_EVENT_BYTES) {
            // truncated stays set, but a later, smaller event can still be stored if it fits
            // within the byte cap.
            session.truncated = true;
            return;
        }
        session.events.add(json);
        session.bytes += bytes;
    }

    private static StringBuilder event(String kind) {
        class_310 minecraft = class_310.method_1551();
        long gameTick = minecraft.field_1687 == null ? 0L : minecraft.field_1687.method_8510();
        // Leaves the object open; callers append their fields and the closing brace. The tick is 0
        // when field_1687 is null.
        return new StringBuilder("{\"event\":\"").append(kind).append("\",\"gameTick\":").append(gameTick);
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\' -> escaped.append("\\\\");
                case '"' -> escaped.append("\\\"");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                }
            }
        }
        return escaped.toString();
    }

    private static void write(Path target, byte[] bytes) throws IOException {
        // Creates the entry or overwrites it completely.
        Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE);
    }

    private static final class Session {
        private final List<String> events = new ArrayList<>();
        /**
         * Running UTF-8 size of the stored events including separators, checked against
         * MAXIMUM_EVENT_BYTES.
         */
        private int bytes;
        private boolean truncated;
    }

    private record Archive(byte[] manifest, byte[] events) {
        /**
         * Cloned so later changes to the caller's arrays cannot alter a waiting archive.
         */
        private Archive {
            manifest = manifest.clone();
            events = events.clone();
        }
    }
}
