// Realtime rooms of the local Core replacement (websocket on loopback).
package dev.sybevex.stubs.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Realtime rooms of the Core stand-in: tickets from the HTTP side, then one websocket per client.
 * A room is one server (its serverId) or one player's singleplayer world. It answers authenticate
 * with a snapshot of the other players in the room, passes presence, equipment and emote changes
 * to the others, and answers ping with pong.
 */
final class CoreRealtime extends WebSocketServer {
    private static final Duration TICKET_LIFETIME = Duration.ofSeconds(60);
    private static final long MAXIMUM_EMOTE_MILLIS = 3_600_000L;

    private final CoreServer core;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, List<WebSocket>> rooms = new HashMap<>();
    private final Map<UUID, Emote> emotes = new LinkedHashMap<>();

    private record Ticket(CoreServer.User user, String room, Instant expiresAt) {
    }

    private static final class Peer {
        CoreServer.User user;
        String room;
        String activity = "idle";
    }

    private record Emote(CoreServer.User user, String room, CoreServer.Cosmetic cosmetic, UUID playbackId,
                         Instant startedAt, boolean mirrored) {
    }

    CoreRealtime(CoreServer core) {
        super(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0));
        this.core = core;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Realtime socket did not start");
        }
    }

    String issue(CoreServer.User user, String room) {
        tickets.values().removeIf(ticket -> !ticket.expiresAt().isAfter(Instant.now()));
        String value = core.signIn().randomToken();
        tickets.put(value, new Ticket(user, room, Instant.now().plus(TICKET_LIFETIME)));
        return value;
    }

    int roomSize(String room) {
        return (int) sockets(room).stream().map(socket -> peer(socket).user).distinct().count();
    }

    void equipmentChanged(CoreServer.User user) {
        forRoomsOf(user, (socket, viewer) -> send(socket, CoreServer.obj(
                "type", "equipment.updated", "player", core.equipment(user, viewer))));
    }

    void balanceChanged(CoreServer.User user) {
        forSocketsOf(user, socket -> send(socket, CoreServer.obj("type", "balance.updated",
                "balanceStars", user.balanceStars)));
    }

    void settingsChanged(CoreServer.User user) {
        Map<String, Object> frame = new LinkedHashMap<>(core.clientSettings(user));
        frame.put("type", "client.settings.updated");
        forSocketsOf(user, socket -> send(socket, frame));
    }

    void friendsChanged(CoreServer.User user) {
        forSocketsOf(user, socket -> send(socket, CoreServer.obj("type", "friends.updated")));
    }

    /** A frame of only its type (gifts.updated, client.preferences.updated) to the player's sockets. */
    void changed(CoreServer.User user, String type) {
        forSocketsOf(user, socket -> send(socket, CoreServer.obj("type", type)));
    }

    boolean inRoom(CoreServer.User user, String room) {
        synchronized (core) {
            return sockets(room).stream().anyMatch(socket -> peer(socket).user == user);
        }
    }

    boolean emoting(CoreServer.User user) {
        synchronized (core) {
            return allSockets().stream().map(this::peer)
                    .anyMatch(peer -> peer.user == user && "emoting".equals(peer.activity));
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Peer());
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        synchronized (core) {
            try {
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                receive(socket, peer(socket), CoreServer.string(frame, "type", 64), frame);
            } catch (CoreServer.Fail failure) {
                send(socket, CoreServer.obj("type", "error", "code", failure.code, "message", failure.getMessage()));
            } catch (RuntimeException invalid) {
                send(socket, CoreServer.obj("type", "error", "code", "invalid_frame", "message", "The frame is not valid"));
            }
        }
    }

    private void receive(WebSocket socket, Peer peer, String type, JsonObject frame) {
        if ("authenticate".equals(type)) {
            Ticket ticket = tickets.remove(CoreServer.string(frame, "ticket", 128));
            if (peer.user != null || ticket == null || !ticket.expiresAt().isAfter(Instant.now())
                    || frame.get("protocolVersion").getAsInt() != 1) {
                socket.close(4401, "Ticket is not valid");
                return;
            }
            peer.user = ticket.user();
            peer.room = ticket.room();
            boolean present = sockets(peer.room).stream().anyMatch(other -> peer(other).user == peer.user);
            List<Object> players = new ArrayList<>();
            sockets(peer.room).stream().map(other -> peer(other).user).distinct()
                    .filter(user -> user != peer.user)
                    .forEach(user -> players.add(core.equipment(user, peer.user)));
            List<Object> active = new ArrayList<>();
            emotes.values().stream().filter(emote -> emote.room().equals(peer.room) && emote.user() != peer.user)
                    .forEach(emote -> active.add(emote(emote, true)));
            rooms.computeIfAbsent(peer.room, ignored -> new ArrayList<>()).add(socket);
            System.out.println("Core stand-in realtime: " + peer.user.name + " joined room " + peer.room);
            send(socket, CoreServer.obj("type", "room.snapshot", "protocolVersion", 1, "recovery", "complete",
                    "players", players, "emotes", active, "capabilities", List.of("client.action")));
            if (!present) {
                forOthers(peer, (other, viewer) -> send(other, CoreServer.obj(
                        "type", "presence.joined", "player", core.equipment(peer.user, viewer))));
            }
            return;
        }
        if (peer.user == null) {
            socket.close(4401, "Not authenticated");
            return;
        }
        switch (type) {
            case "ping" -> send(socket, CoreServer.obj("type", "pong", "at", CoreServer.iso(Instant.now())));
            case "state" -> {
                String activity = CoreServer.string(frame, "activity", 16);
                if (!activity.equals("emoting") && !activity.equals("idle")) {
                    throw new CoreServer.Fail(400, "invalid_state", "Unknown activity");
                }
                peer.activity = activity;
            }
            case "presence.observe", "client.action", "preview.ack" -> {
                // Accepted; this stand-in sends every room member anyway and keeps no action log.
            }
            case "emote.start" -> {
                CoreServer.Cosmetic cosmetic = core.cosmetic(CoreServer.string(frame, "assetId", 12));
                if (!"emote".equals(cosmetic.kind()) || !core.owns(peer.user, cosmetic)) {
                    throw new CoreServer.Fail(403, "emote_not_owned", "This emote is not owned");
                }
                startEmote(peer, cosmetic, CoreServer.uuid(CoreServer.string(frame, "playbackId", 36)), Instant.now());
            }
            case "emote.join" -> {
                UUID target = CoreServer.uuid(CoreServer.string(frame, "targetMinecraftUuid", 36));
                UUID targetPlayback = CoreServer.uuid(CoreServer.string(frame, "targetPlaybackId", 36));
                Emote joined = emotes.get(targetPlayback);
                if (joined == null || !joined.user().uuid.equals(target) || !joined.room().equals(peer.room)) {
                    throw new CoreServer.Fail(404, "emote_not_found", "That emote is not playing here");
                }
                startEmote(peer, joined.cosmetic(), CoreServer.uuid(CoreServer.string(frame, "playbackId", 36)),
                        joined.startedAt());
            }
            case "emote.stop" -> {
                UUID playbackId = CoreServer.uuid(CoreServer.string(frame, "playbackId", 36));
                Emote emote = emotes.get(playbackId);
                if (emote != null && emote.user() == peer.user) {
                    emotes.remove(playbackId);
                    forOthers(peer, (other, viewer) -> send(other, CoreServer.obj("type", "emote.stopped",
                            "minecraftUuid", peer.user.uuid.toString(), "playbackId", playbackId.toString())));
                }
            }
            default -> throw new CoreServer.Fail(400, "unsupported_frame", "Unsupported frame type");
        }
    }

    private void startEmote(Peer peer, CoreServer.Cosmetic cosmetic, UUID playbackId, Instant startedAt) {
        if (emotes.containsKey(playbackId)) {
            throw new CoreServer.Fail(409, "playback_exists", "This playback id is in use");
        }
        emotes.values().removeIf(emote -> emote.user() == peer.user && emote.room().equals(peer.room));
        Emote emote = new Emote(peer.user, peer.room, cosmetic, playbackId, startedAt,
                Boolean.TRUE.equals(core.emoteMirrored(peer.user, cosmetic.id())));
        emotes.put(playbackId, emote);
        forOthers(peer, (other, viewer) -> send(other, CoreServer.obj("type", "emote.updated", "emote", emote(emote, false))));
    }

    private Map<String, Object> emote(Emote emote, boolean snapshot) {
        Map<String, Object> value = CoreServer.obj(
                "assetId", emote.cosmetic().id(),
                "byteSize", emote.cosmetic().bytes(),
                "contentSha256", emote.cosmetic().sha256(),
                "downloadPath", "/api/cosmetics/" + emote.cosmetic().id() + "/package",
                "minecraftUuid", emote.user().uuid.toString(),
                "name", emote.cosmetic().title(),
                "playbackId", emote.playbackId().toString(),
                "startedAt", CoreServer.iso(emote.startedAt()),
                "mirrored", emote.mirrored(),
                "nsfw", emote.cosmetic().nsfw());
        if (snapshot) {
            value.put("elapsedMillis", Math.min(MAXIMUM_EMOTE_MILLIS,
                    Math.max(0L, Duration.between(emote.startedAt(), Instant.now()).toMillis())));
        }
        return value;
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (core) {
            Peer peer = peer(socket);
            if (peer.room == null || !sockets(peer.room).remove(socket)) {
                return;
            }
            if (sockets(peer.room).stream().noneMatch(other -> peer(other).user == peer.user)) {
                emotes.values().removeIf(emote -> emote.user() == peer.user && emote.room().equals(peer.room));
                forOthers(peer, (other, viewer) -> send(other, CoreServer.obj(
                        "type", "presence.left", "minecraftUuid", peer.user.uuid.toString())));
            }
            if (sockets(peer.room).isEmpty()) {
                rooms.remove(peer.room);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception failure) {
        System.err.println("Core stand-in realtime: " + failure);
    }

    private void forOthers(Peer peer, java.util.function.BiConsumer<WebSocket, CoreServer.User> action) {
        for (WebSocket other : List.copyOf(sockets(peer.room))) {
            if (peer(other).user != peer.user) {
                action.accept(other, peer(other).user);
            }
        }
    }

    private void forRoomsOf(CoreServer.User user, java.util.function.BiConsumer<WebSocket, CoreServer.User> action) {
        for (WebSocket socket : allSockets()) {
            Peer peer = peer(socket);
            if (peer.user != user && sockets(peer.room).stream().anyMatch(other -> peer(other).user == user)) {
                action.accept(socket, peer.user);
            }
        }
    }

    private void forSocketsOf(CoreServer.User user, java.util.function.Consumer<WebSocket> action) {
        allSockets().stream().filter(socket -> peer(socket).user == user).forEach(action);
    }

    private List<WebSocket> allSockets() {
        return rooms.values().stream().flatMap(List::stream).toList();
    }

    private List<WebSocket> sockets(String room) {
        return rooms.getOrDefault(Objects.requireNonNull(room), new ArrayList<>());
    }

    private Peer peer(WebSocket socket) {
        return socket.getAttachment();
    }

    private static void send(WebSocket socket, Object frame) {
        if (socket.isOpen()) {
            socket.send(CoreServer.GSON.toJson(frame));
        }
    }
}
