/*
 * Holds one realtime emote playback: the asset to fetch and verify, the player and playback ids,
 * and timing.
 */
package dev.sybevex.editor.fabric;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

record SybevexRealtimeEmote(
        String assetId,
        int byteSize,
        String contentSha256,
        String downloadPath,
        UUID minecraftUuid,
        boolean mirrored,
        String name,
        UUID playbackId,
        Instant startedAt,
        long elapsedMillis,
        boolean nsfw
) {
    /**
     * Every reference component is null-checked, but byteSize is not range-checked.
     */
    SybevexRealtimeEmote {
        Objects.requireNonNull(assetId, "assetId");
        Objects.requireNonNull(contentSha256, "contentSha256");
        Objects.requireNonNull(downloadPath, "downloadPath");
        Objects.requireNonNull(minecraftUuid, "minecraftUuid");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(playbackId, "playbackId");
        Objects.requireNonNull(startedAt, "startedAt");
        // -1 is accepted as a floor, so -1 passes and -2 throws.
        if (elapsedMillis < -1L) {
            throw new IllegalArgumentException("Realtime emote elapsed time is invalid");
        }
    }

    /**
     * Gives "Core" whatever the fields hold.
     */
    String creatorName() {
        return "Core";
    }
}
