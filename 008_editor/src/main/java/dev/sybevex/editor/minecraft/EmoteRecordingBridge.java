/*
 * Routes emote playback start and stop notifications to one listener held in a static field, and
 * defines the validated records that carry playback state. A listener can be installed only once;
 * before that, events go to a do-nothing listener and are dropped. Both records apply the same
 * timing rule and asset ID pattern, and they hand the mirroring check to EmoteMirror. Every static
 * entry point is synchronized on the class, so installation and event delivery never interleave,
 * and listener callbacks run while that lock is held.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.editor.core.EmoteMirror;
import dev.sybevex.editor.core.ImportedEmote;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/** Forwards emote playback start and stop events to a single listener; calls are no-ops until one is installed. */
public final class EmoteRecordingBridge {
    /**
     * Sentinel listener: install compares the field against it by identity to tell whether a real
     * listener has been set.
     */
    private static final Listener NOOP = new Listener() {
        @Override public void started(Start event) {}
        @Override public void stopped(UUID playerId, UUID playbackId) {}
    };
    private static Listener listener = NOOP;

    private EmoteRecordingBridge() {
    }

    /**
     * Only the first installation succeeds, and a second one throws even if it passes the same
     * listener. A null argument throws before the field is assigned, so the sentinel stays in
     * place and a later valid install still works.
     */
    public static synchronized void install(Listener next) {
        if (listener != NOOP) {
            throw new IllegalStateException("The emote recording listener was already installed");
        }
        listener = Objects.requireNonNull(next, "next");
    }

    /**
     * The event is null-checked before delegation, so a listener never receives null. The callback
     * runs under the class lock, so a slow listener blocks installs and other events.
     */
    public static synchronized void started(Start event) {
        listener.started(Objects.requireNonNull(event, "event"));
    }

    public static synchronized void stopped(UUID playerId, UUID playbackId) {
        listener.stopped(Objects.requireNonNull(playerId, "playerId"),
                Objects.requireNonNull(playbackId, "playbackId"));
    }

    public interface Listener {
        void started(Start event);
        void stopped(UUID playerId, UUID playbackId);
    }

    public record Start(
            UUID playerId,
            UUID playbackId,
            String sourceFileName,
            ContentHash packageHash,
            ImportedEmote emote,
            long initialTimelineMillis,
            long initialPlaybackAgeMillis,
            String coreAssetId,
            boolean mirrored
    ) {
        public Start {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(playbackId, "playbackId");
            Objects.requireNonNull(sourceFileName, "sourceFileName");
            Objects.requireNonNull(packageHash, "packageHash");
            Objects.requireNonNull(emote, "emote");
            // The playback age may not be less than the timeline position. For example, timeline
            // 500 with age 400 is rejected, while 500 with 500 passes. A negative timeline is
            // always rejected.
            if (initialTimelineMillis < 0L || initialPlaybackAgeMillis < initialTimelineMillis) {
                throw new IllegalArgumentException("Recorded emote timing is invalid");
            }
            // Null means there is no Core asset. Otherwise the ID must be exactly twelve ASCII
            // letters or digits, so an eleven-character or hyphenated ID fails.
            if (coreAssetId != null && !coreAssetId.matches("[0-9A-Za-z]{12}")) {
                throw new IllegalArgumentException("Recorded Core emote asset ID is invalid");
            }
            // The mirroring check runs last, so timing and ID errors are reported first.
            EmoteMirror.requireAllowed(emote, mirrored);
        }

        /**
         * Convenience form that records the playback as not mirrored.
         */
        public Start(
                UUID playerId,
                UUID playbackId,
                String sourceFileName,
                ContentHash packageHash,
                ImportedEmote emote,
                long initialTimelineMillis,
                long initialPlaybackAgeMillis,
                String coreAssetId
        ) {
            this(playerId, playbackId, sourceFileName, packageHash, emote,
                    initialTimelineMillis, initialPlaybackAgeMillis, coreAssetId, false);
        }

        /**
         * Convenience form with no Core asset ID and not mirrored.
         */
        public Start(
                UUID playerId,
                UUID playbackId,
                String sourceFileName,
                ContentHash packageHash,
                ImportedEmote emote,
                long initialTimelineMillis,
                long initialPlaybackAgeMillis
        ) {
            this(playerId, playbackId, sourceFileName, packageHash, emote,
                    initialTimelineMillis, initialPlaybackAgeMillis, null, false);
        }
    }

    public record ActivePlayback(UUID playerId,
                                 UUID playbackId,
                                 ImportedEmote emote,
                                 long timelineMillis,
                                 long playbackAgeMillis,
                                 String coreAssetId,
                                 boolean mirrored) {
        public ActivePlayback {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(playbackId, "playbackId");
            Objects.requireNonNull(emote, "emote");
            // The source path must be non-null and have a file-name part, because sourceFileName
            // derives from it. A root path has no file name and is rejected.
            Path source = Objects.requireNonNull(emote.source(), "emote.source");
            if (source.getFileName() == null || timelineMillis < 0L
                    || playbackAgeMillis < timelineMillis
                    || coreAssetId != null && !coreAssetId.matches("[0-9A-Za-z]{12}")) {
                throw new IllegalArgumentException("Active emote recording state is invalid");
            }
            EmoteMirror.requireAllowed(emote, mirrored);
        }

        public ActivePlayback(UUID playerId,
                              UUID playbackId,
                              ImportedEmote emote,
                              long timelineMillis,
                              long playbackAgeMillis,
                              String coreAssetId) {
            this(playerId, playbackId, emote, timelineMillis, playbackAgeMillis, coreAssetId, false);
        }

        /**
         * Derived from the emote's source rather than stored. The constructor checked that this
         * path had a file name when the record was built.
         */
        public String sourceFileName() {
            return emote.source().getFileName().toString();
        }
    }
}
