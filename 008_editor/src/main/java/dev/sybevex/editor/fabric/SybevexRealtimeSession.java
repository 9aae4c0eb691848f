/*
 * Keeps one room connection's client-side state and turns parsed frames into updates of a RoomView
 * cache. After construction, opened stores the Sender and sends the authenticate frame, and
 * received then handles each parsed frame. Presence, equipment and cape changes are ignored until
 * a room.snapshot has replaced the room and set ready. Most outbound methods also wait for ready.
 * stop drops the sender, resets every flag and empties the room, so a later opened starts unready
 * again.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.MinecraftCapeUpdate;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Drives one authenticated room connection and the cache mutations it may apply. */
final class SybevexRealtimeSession {
    /**
     * This is the cache that received and stop change; minecraftCape has an empty default, so an
     * implementation may ignore cape updates.
     */
    interface RoomView {
        void replace(List<SybevexWardrobeApiProtocol.Equipment> players);
        void join(SybevexWardrobeApiProtocol.Equipment player);
        void update(SybevexWardrobeApiProtocol.Equipment player);
        void remove(UUID minecraftUuid);
        default void minecraftCape(MinecraftCapeUpdate update) {}
        void clear();
    }

    /**
     * NONE lets callers without listeners pass a non-null Events.
     */
    interface Events {
        Events NONE = new Events() {
            @Override public void connected() {}
            @Override public void assetRevoked() {}
            @Override public void error(String code) {}
        };
        void connected();
        void assetRevoked();
        void error(String code);
    }

    @FunctionalInterface interface Sender {
        void send(String payload);
    }

    private final SybevexRealtimeTicket ticket;
    private final RoomView room;
    private final Events events;
    private Sender sender;
    /**
     * Last activity sent. It is null until the first send and after stop, so the first
     * updateActivity after ready always sends.
     */
    private Boolean lastEmoting;
    /**
     * Set by room.snapshot and cleared only by stop.
     */
    private boolean ready;
    private boolean clientActionSupported;

    SybevexRealtimeSession(SybevexRealtimeTicket ticket, RoomView room, Events events) {
        this.ticket = Objects.requireNonNull(ticket, "ticket");
        this.room = Objects.requireNonNull(room, "room");
        this.events = Objects.requireNonNull(events, "events");
    }

    /**
     * Must run before any outbound method can send, since each one checks sender.
     */
    void opened(Sender outbound, String minecraftName, String version) {
        sender = Objects.requireNonNull(outbound, "outbound");
        sender.send(SybevexRealtimeProtocol.clientAuthenticate(ticket.value(), minecraftName, version));
    }

    void received(SybevexRealtimeFrame message) {
        switch (message.type()) {
            case "room.snapshot" -> {
                room.replace(message.players());
                ready = true;
                clientActionSupported = message.clientActionSupported();
                // The connected listener runs through SybevexFeatureIsolation, while the error
                // listener below is called directly.
                SybevexFeatureIsolation.run("connected notification", events::connected);
            }
            case "presence.joined" -> { if (ready) room.join(message.player()); }
            case "equipment.updated" -> { if (ready) room.update(message.player()); }
            case "presence.left" -> { if (ready) room.remove(UUID.fromString(message.minecraftUuid())); }
            case "minecraft.cape.updated" -> { if (ready) room.minecraftCape(message.minecraftCape()); }
            // These types are accepted but cause no action here; a type dropped from this list
            // would make received throw.
            case "emote.updated", "emote.stopped", "pong", "admin.preview",
                 "admin.preview.clear", "client.settings.updated",
                 "client.preferences.updated", "balance.updated",
                 "friends.updated", "gifts.updated" -> { }
            // Acts even before ready and empties the whole room.
            case "asset.revoked" -> {
                room.clear();
                SybevexFeatureIsolation.run("revocation notification", events::assetRevoked);
            }
            case "error" -> events.error(message.code());
            default -> throw new IllegalArgumentException("Unsupported realtime event");
        }
    }

    /**
     * Needs only a sender, not a completed snapshot.
     */
    void ping() { if (sender != null) sender.send(SybevexRealtimeProtocol.ping()); }

    void updateActivity(boolean emoting) {
        // Sending true, then true again, then false sends two frames, because the repeated true is
        // skipped.
        if (ready && sender != null && !Boolean.valueOf(emoting).equals(lastEmoting)) {
            lastEmoting = emoting;
            sender.send(SybevexRealtimeProtocol.state(emoting));
        }
    }

    void observePlayers(List<UUID> minecraftUuids) {
        if (ready && sender != null) {
            sender.send(SybevexRealtimeProtocol.observePlayers(minecraftUuids));
        }
    }

    /**
     * Returns false without sending when no snapshot has arrived, when the snapshot lacked the
     * client.action capability, or when there is no sender.
     */
    boolean clientAction(SybevexRealtimeProtocol.ClientAction action) {
        if (!ready || !clientActionSupported || sender == null) return false;
        sender.send(SybevexRealtimeProtocol.clientAction(action));
        return true;
    }

    /**
     * Unlike the emote methods, this does not wait for ready.
     */
    void acknowledgePreview(SybevexAdminPreview preview, String status) {
        if (sender != null) {
            sender.send(SybevexRealtimeProtocol.previewAcknowledgement(preview, status));
        }
    }

    void startEmote(String assetId, UUID playbackId) {
        if (ready && sender != null) sender.send(SybevexRealtimeProtocol.emoteStart(assetId, playbackId));
    }

    void stopEmote(UUID playbackId) {
        if (ready && sender != null) sender.send(SybevexRealtimeProtocol.emoteStop(playbackId));
    }

    void joinEmote(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {
        if (ready && sender != null) {
            sender.send(SybevexRealtimeProtocol.emoteJoin(targetPlayerId, targetPlaybackId, playbackId));
        }
    }

    void stop() {
        sender = null;
        lastEmoting = null;
        ready = false;
        clientActionSupported = false;
        room.clear();
    }
}
