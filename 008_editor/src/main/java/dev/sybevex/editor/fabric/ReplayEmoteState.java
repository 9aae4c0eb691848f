/*
 * Holds one recorded emote event for a player's playback: either a playing state with timing, a
 * file name and an embedded package, or a stop with all of those empty. The canonical constructor
 * enforces these two shapes and stores its own copy of the byte array. The public accessor returns
 * a fresh copy, while a package-private method exposes the stored array directly. packageHash
 * hashes the embedded bytes only for a playing state that has some.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.asset.ContentHash;

import java.util.Objects;
import java.util.UUID;

public record ReplayEmoteState(
        UUID playerId,
        UUID playbackId,
        boolean playing,
        long timelineMillis,
        long playbackAgeMillis,
        String sourceFileName,
        byte[] packageBytes
) {
    public ReplayEmoteState(
            UUID playerId,
            UUID playbackId,
            boolean playing,
            long timelineMillis,
            long playbackAgeMillis,
            String sourceFileName,
            byte[] packageBytes
    ) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(playbackId, "playbackId");
        Objects.requireNonNull(sourceFileName, "sourceFileName");
        Objects.requireNonNull(packageBytes, "packageBytes");
        // Age must be at least the timeline position; for example timeline 500 with age 400 is
        // rejected, while 500 with 500 passes.
        if (timelineMillis < 0 || playbackAgeMillis < timelineMillis) {
            throw new IllegalArgumentException("Recorded emote timing is invalid");
        }
        if (playing) {
            // Only an upper size limit is checked, so a playing state may carry zero package
            // bytes; packageHash then throws for it.
            if (sourceFileName.isBlank() || sourceFileName.length() > 255) {
                throw new IllegalArgumentException("Recorded emote file name is invalid");
            }
            if (packageBytes.length > ReplayEmotePayload.MAXIMUM_EMBEDDED_PACKAGE_BYTES) {
                throw new IllegalArgumentException("Recorded emote package exceeds its limit");
            }
        } else if (timelineMillis != 0 || playbackAgeMillis != 0 || !sourceFileName.isEmpty()
                || packageBytes.length != 0) {
            throw new IllegalArgumentException("A recorded emote stop cannot contain package state");
        }
        // Cloning before storing keeps later writes to the caller's array from changing this
        // record.
        packageBytes = packageBytes.clone();
        this.playerId = playerId;
        this.playbackId = playbackId;
        this.playing = playing;
        this.timelineMillis = timelineMillis;
        this.playbackAgeMillis = playbackAgeMillis;
        this.sourceFileName = sourceFileName;
        this.packageBytes = packageBytes;
    }

    public static ReplayEmoteState stop(UUID playerId, UUID playbackId) {
        // Supplies exactly the zero and empty values the constructor demands when playing is
        // false.
        return new ReplayEmoteState(playerId, playbackId, false, 0L, 0L, "", new byte[0]);
    }

    public ContentHash packageHash() {
        if (!playing || packageBytes.length == 0) {
            throw new IllegalStateException("This state has no embedded emote package");
        }
        return ContentHash.sha256(packageBytes);
    }

    @Override
    public byte[] packageBytes() {
        return packageBytes.clone();
    }

    /**
     * Returns the stored array itself, so callers must not modify it.
     */
    byte[] packageBytesUnsafe() {
        return packageBytes;
    }
}
