/*
 * Immutable record for an admin preview, holding its id and expiry, one asset with size, SHA-256
 * digest and download URL, and subjects pairing Minecraft UUIDs with presence ids.
 */
package dev.sybevex.editor.fabric;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

record SybevexAdminPreview(
        String previewId,
        Instant expiresAt,
        Asset asset,
        List<Subject> subjects
) {
    SybevexAdminPreview {
        // List.copyOf makes the list unmodifiable, so later caller edits don't show through, and
        // it throws NullPointerException for a null list or null element.
        subjects = List.copyOf(subjects);
    }

    record Subject(UUID minecraftUuid, String presenceId) {
    }

    record Asset(String assetId, int byteSize, String contentSha256, URI downloadUrl, String kind, String name) {
    }
}
