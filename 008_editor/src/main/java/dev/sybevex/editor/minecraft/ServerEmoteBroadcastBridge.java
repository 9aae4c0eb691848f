/*
 * Gates emote playback events behind the local broadcast setting and relays them to one static
 * listener, remembering which playback IDs were sent so that stops go out only for those. Every
 * entry point is synchronized on the class, and clear drops both the listener and the remembered
 * IDs.
 */
package dev.sybevex.editor.minecraft;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Forwards local emote playbacks to the installed server listener while the
 * local settings allow broadcasting emotes. Stops are only forwarded for
 * playbacks that were broadcast.
 */
public final class ServerEmoteBroadcastBridge {
    /**
     * Default listener; install compares against this exact instance to detect an earlier install.
     */
    private static final Listener NOOP = new Listener() {
        @Override
        public void started(String assetId, UUID playbackId) {}

        @Override
        public void stopped(UUID playbackId) {}

        @Override
        public void joined(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {}
    };

    private static Listener listener = NOOP;
    /**
     * Tracks IDs sent by started or joined; stopped checks this set, not the setting, so a stop is
     * still sent after broadcasting is turned off.
     */
    private static final Set<UUID> BROADCAST_PLAYBACKS = new LinkedHashSet<>();

    private ServerEmoteBroadcastBridge() {}

    public interface Listener {
        void started(String assetId, UUID playbackId);
        void stopped(UUID playbackId);
        void joined(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId);
    }

    public static synchronized void install(Listener replacement) {
        if (listener != NOOP) {
            throw new IllegalStateException("The server emote bridge was already installed");
        }
        listener = Objects.requireNonNull(replacement, "replacement");
    }

    public static synchronized void started(String assetId, UUID playbackId) {
        // Exactly twelve ASCII letters or digits; bad input throws even when nothing would be
        // sent.
        if (assetId == null || !assetId.matches("[0-9A-Za-z]{12}")) {
            throw new IllegalArgumentException("Server emote asset ID is invalid");
        }
        UUID checkedPlaybackId = Objects.requireNonNull(playbackId, "playbackId");
        if (LocalClientSettingsRuntime.broadcastsMyEmotes()) {
            // The listener runs first, so if it throws, the ID is never tracked and its stop is
            // never forwarded.
            listener.started(assetId, checkedPlaybackId);
            BROADCAST_PLAYBACKS.add(checkedPlaybackId);
        }
    }

    public static synchronized void stopped(UUID playbackId) {
        UUID checkedPlaybackId = Objects.requireNonNull(playbackId, "playbackId");
        // Unknown or repeated stops are dropped silently.
        if (BROADCAST_PLAYBACKS.remove(checkedPlaybackId)) {
            listener.stopped(checkedPlaybackId);
        }
    }

    public static synchronized void joined(
        UUID targetPlayerId,
        UUID targetPlaybackId,
        UUID playbackId
    ) {
        UUID checkedTargetPlayerId = Objects.requireNonNull(targetPlayerId, "targetPlayerId");
        UUID checkedTargetPlaybackId = Objects.requireNonNull(targetPlaybackId, "targetPlaybackId");
        UUID checkedPlaybackId = Objects.requireNonNull(playbackId, "playbackId");
        if (LocalClientSettingsRuntime.broadcastsMyEmotes()) {
            listener.joined(checkedTargetPlayerId, checkedTargetPlaybackId, checkedPlaybackId);
            BROADCAST_PLAYBACKS.add(checkedPlaybackId);
        }
    }

    public static synchronized void clear() {
        // Resetting to NOOP lets install succeed again.
        listener = NOOP;
        BROADCAST_PLAYBACKS.clear();
    }
}
