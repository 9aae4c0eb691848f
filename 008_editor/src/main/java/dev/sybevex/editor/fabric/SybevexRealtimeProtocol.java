/*
 * Turns incoming realtime JSON text into SybevexRealtimeFrame values and builds the JSON strings
 * this client sends. parse caps the frame size and lets SybevexWardrobeApiProtocol read the JSON
 * object. It then dispatches on the type field to a branch or private helper that checks the field
 * set, ranges and formats. Any rejection ends in the IllegalArgumentException from invalid(). The
 * outbound builders check their arguments first and then assemble JSON by string concatenation,
 * passing free text through limit and escape; the class holds no state and every method is static.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.MinecraftCapeUpdate;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Strictly validates Core v1 realtime frames and produces this client's outbound frames. */
final class SybevexRealtimeProtocol {
    /**
     * Counted in UTF-8 bytes of the incoming text, not in characters; see parse.
     */
    static final int MAXIMUM_FRAME_BYTES = 16 * 1024;
    /**
     * Upper bound on entries in one presence.observe frame; observePlayers rejects longer lists.
     */
    static final int MAXIMUM_OBSERVED_PLAYERS = 128;
    /**
     * snapshot sets clientActionSupported when the room's capability list contains this exact
     * string.
     */
    static final String CLIENT_ACTION_CAPABILITY = "client.action";
    static final String PLAYER_IDENTITY_NAME_CAPABILITY = "player.identity-name";

    private SybevexRealtimeProtocol() {}

    /**
     * Actions this client may report. Each constant carries the string that clientAction writes
     * into the action field, so renaming a constant leaves the wire format unchanged but editing
     * its string changes it.
     */
    enum ClientAction {
        WARDROBE_OPENED("wardrobe.opened"),
        SETTINGS_OPENED("settings.opened"),
        COSMETIC_EQUIPPED("cosmetic.equipped"),
        COSMETIC_UNEQUIPPED("cosmetic.unequipped"),
        COSMETIC_CONFIGURED("cosmetic.configured"),
        PRESET_APPLIED("preset.applied"),
        AUTHENTICATION_CHANGED("authentication.changed");

        private final String wireValue;

        ClientAction(String wireValue) {
            this.wireValue = wireValue;
        }
    }

    /**
     * Returns one frame or throws IllegalArgumentException; no partial frame is produced. The size
     * check counts encoded bytes: 6,000 characters that take three bytes each in UTF-8 come to
     * 18,000 bytes and are rejected, although the string length is far below 16,384.
     */
    static SybevexRealtimeFrame parse(String text) {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_FRAME_BYTES) {
            throw invalid();
        }
        Map<String, Object> root = SybevexWardrobeApiProtocol.object(
                SybevexWardrobeApiProtocol.parse(text), "Realtime Frame");
        // type is limited to 64 characters; any type not named below falls to default and throws.
        String type = SybevexWardrobeApiProtocol.string(root.get("type"), "type", 64);
        return switch (type) {
            case "room.snapshot" -> snapshot(root);
            // Both types share one shape, a single player object, and the frame keeps whichever
            // type string arrived.
            case "presence.joined", "equipment.updated" -> player(type, root);
            case "presence.left" -> left(root);
            case "minecraft.cape.updated" -> {
                SybevexWardrobeApiProtocol.fields(root, "type", "minecraftUuid", "revision", "capeUrl");
                // capeUrl must be present but may be JSON null, which becomes a null cape URL in
                // the update; a missing key is rejected while a null value is accepted.
                if (!root.containsKey("capeUrl")) throw invalid();
                // UUID.fromString throws IllegalArgumentException for a malformed id, the same
                // exception type invalid() produces, so callers see one failure type. The revision
                // must be at least 1.
                yield SybevexRealtimeFrame.minecraftCape(new MinecraftCapeUpdate(
                        UUID.fromString(SybevexWardrobeApiProtocol.string(root.get("minecraftUuid"), "minecraftUuid", 36)),
                        SybevexWardrobeApiProtocol.integer(root.get("revision"), "revision", 1, MAXIMUM_SAFE_INTEGER),
                        root.get("capeUrl") == null ? null
                                : SybevexWardrobeApiProtocol.string(root.get("capeUrl"), "capeUrl", 256)));
            }
            case "pong" -> {
                SybevexWardrobeApiProtocol.fields(root, "at", "type");
                // The timestamp is only checked to be a string of at most 64 characters; it is not
                // kept in the frame.
                SybevexWardrobeApiProtocol.string(root.get("at"), "at", 64);
                yield SybevexRealtimeFrame.simple(type);
            }
            case "admin.preview" -> preview(root);
            case "admin.preview.clear" -> {
                SybevexWardrobeApiProtocol.fields(root, "previewId", "reason", "type");
                String previewId = previewId(root.get("previewId"));
                // reason is validated but not stored; only the preview id is carried on.
                SybevexWardrobeApiProtocol.string(root.get("reason"), "reason", 128);
                yield new SybevexRealtimeFrame(type, List.of(), null, null, null, null,
                        null, previewId);
            }
            case "client.settings.updated" -> {
                // Copied so that removing type leaves root untouched; clientSettings then receives
                // only the remaining settings fields.
                Map<String, Object> envelope = new LinkedHashMap<>(root);
                envelope.remove("type");
                yield SybevexRealtimeFrame.clientSettings(
                        SybevexWardrobeApiProtocol.clientSettings(envelope));
            }
            // Only type is listed as a field for these notifications, and only the type is carried
            // on in the frame.
            case "friends.updated", "gifts.updated", "client.preferences.updated" -> {
                SybevexWardrobeApiProtocol.fields(root, "type");
                yield SybevexRealtimeFrame.simple(type);
            }
            case "balance.updated" -> {
                SybevexWardrobeApiProtocol.fields(root, "balanceStars", "type");
                // Zero is allowed here, unlike revision in the cape update, which starts at 1.
                yield SybevexRealtimeFrame.balance(SybevexWardrobeApiProtocol.integer(
                        root.get("balanceStars"), "balanceStars", 0, MAXIMUM_SAFE_INTEGER));
            }
            case "error" -> {
                SybevexWardrobeApiProtocol.fields(root, "code", "message", "type");
                // code may be up to 128 characters and message up to 512.
                yield new SybevexRealtimeFrame(type, List.of(), null, null,
                        SybevexWardrobeApiProtocol.string(root.get("code"), "code", 128),
                        SybevexWardrobeApiProtocol.string(root.get("message"), "message", 512),
                        null, null);
            }
            case "asset.revoked" -> {
                // assetId and kind are listed as fields but neither is read; the frame carries
                // only its type.
                SybevexWardrobeApiProtocol.fields(root, "assetId", "kind", "type");
                yield SybevexRealtimeFrame.simple(type);
            }
            case "emote.updated" -> {
                SybevexWardrobeApiProtocol.fields(root, "emote", "type");
                // false selects the field list without elapsedMillis, so this emote's elapsed time
                // is -1.
                yield new SybevexRealtimeFrame(type, List.of(), null, null, null,
                        null, null, null, List.of(), emote(root.get("emote"), false), null);
            }
            case "emote.stopped" -> {
                SybevexWardrobeApiProtocol.fields(root, "minecraftUuid", "playbackId", "type");
                // This call only validates the UUID. The frame stores the original string for
                // minecraftUuid, while playbackId is stored as a parsed UUID.
                UUID.fromString(SybevexWardrobeApiProtocol.string(root.get("minecraftUuid"), "minecraftUuid", 36));
                yield new SybevexRealtimeFrame(type, List.of(), null,
                        SybevexWardrobeApiProtocol.string(root.get("minecraftUuid"), "minecraftUuid", 36),
                        null, null, null, null,
                        List.of(), null, UUID.fromString(SybevexWardrobeApiProtocol.string(
                                root.get("playbackId"), "playbackId", 36)));
            }
            default -> throw invalid();
        };
    }

    /**
     * Builds the ticket request body: a singleplayer marker, or the endpoint and id of a
     * multiplayer server room.
     */
    static String ticketRequest(SybevexRealtimeSettings settings) {
        if (settings.singleplayer()) return "{\"roomKind\":\"singleplayer\"}";
        return ticketRequest(settings.server());
    }

    private static String ticketRequest(SybevexRealtimeServerRoom server) {
        // The host goes through escape; the port is written as a bare number.
        return "{\"serverEndpoint\":{\"host\":\"" + escape(server.host()) + "\",\"port\":"
                + server.port() + "},\"serverId\":\"" + server.serverId() + "\"}";
    }

    /**
     * The ticket pattern admits 32 to 128 letters, digits, underscores or hyphens, so the ticket
     * can sit inside the JSON string without escaping. Name and version are cut to 64 characters
     * before escaping, so the written value can be longer: 64 quote characters become 128.
     * lastObservedRevision is always 0.
     */
    static String clientAuthenticate(String ticket, String minecraftName, String version) {
        if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{32,128}")) throw invalid();
        return "{\"type\":\"authenticate\",\"protocolVersion\":1,\"ticket\":\"" + ticket
                + "\",\"lastObservedRevision\":0,\"client\":{\"capabilities\":[\"settings.preferences\","
                + "\"client.action\",\"player.identity-name\",\"player.skin\",\"gifts.inbox\","
                + "\"player.minecraft-cape\"],\"name\":\"Sybevex Mod\","
                + "\"version\":\"" + escape(limit(version)) + "\",\"minecraftName\":\""
                + escape(limit(minecraftName)) + "\"}}";
    }

    static String ping() {
        return "{\"type\":\"ping\"}";
    }

    /**
     * Only emoting or idle is ever sent; SybevexRealtimeSession.updateActivity suppresses repeats
     * of the same value.
     */
    static String state(boolean emoting) {
        return "{\"type\":\"state\",\"activity\":\"" + (emoting ? "emoting" : "idle") + "\"}";
    }

    static String clientAction(ClientAction action) {
        if (action == null) throw invalid();
        return "{\"type\":\"client.action\",\"action\":\"" + action.wireValue + "\"}";
    }

    static String emoteStart(String assetId, UUID playbackId) {
        // This is the same 12-character alphanumeric id rule that incoming emotes must meet in
        // emote().
        if (assetId == null || !assetId.matches("[0-9A-Za-z]{12}") || playbackId == null) {
            throw invalid();
        }
        return "{\"type\":\"emote.start\",\"assetId\":\"" + assetId
                + "\",\"playbackId\":\"" + playbackId + "\"}";
    }

    static String emoteStop(UUID playbackId) {
        if (playbackId == null) throw invalid();
        return "{\"type\":\"emote.stop\",\"playbackId\":\"" + playbackId + "\"}";
    }

    /**
     * List.copyOf throws NullPointerException for a null list or null elements before the size and
     * duplicate checks run. For example, [a, b, a] has 2 distinct entries against a size of 3 and
     * is rejected. 129 distinct ids exceed MAXIMUM_OBSERVED_PLAYERS, and an empty list yields an
     * empty minecraftUuids array.
     */
    static String observePlayers(List<UUID> minecraftUuids) {
        List<UUID> checked = List.copyOf(minecraftUuids);
        if (checked.size() > MAXIMUM_OBSERVED_PLAYERS
                || checked.stream().distinct().count() != checked.size()) throw invalid();
        StringBuilder frame = new StringBuilder("{\"type\":\"presence.observe\",\"minecraftUuids\":[");
        for (int index = 0; index < checked.size(); index++) {
            if (index > 0) frame.append(',');
            // UUID.toString yields only hex digits and hyphens, so each entry needs no escaping.
            frame.append('"').append(checked.get(index)).append('"');
        }
        return frame.append("]}").toString();
    }

    static String emoteJoin(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {
        if (targetPlayerId == null || targetPlaybackId == null || playbackId == null) {
            throw invalid();
        }
        return "{\"type\":\"emote.join\",\"targetMinecraftUuid\":\"" + targetPlayerId
                + "\",\"targetPlaybackId\":\"" + targetPlaybackId + "\",\"playbackId\":\""
                + playbackId + "\"}";
    }

    static String previewAcknowledgement(SybevexAdminPreview preview, String status) {
        // The status must be one of the six listed values, and the preview must be non-null;
        // otherwise invalid() is thrown.
        if (preview == null || !Set.of("applied", "failed", "hit", "invalid", "miss", "stored")
                .contains(status)) {
            throw invalid();
        }
        return "{\"type\":\"preview.ack\",\"previewId\":\"" + preview.previewId()
                + "\",\"assetId\":\"" + preview.asset().assetId()
                + "\",\"contentSha256\":\"" + preview.asset().contentSha256()
                + "\",\"status\":\"" + status + "\"}";
    }

    private static SybevexRealtimeFrame snapshot(Map<String, Object> root) {
        SybevexWardrobeApiProtocol.fields(root,
                Set.of("capabilities", "emotes"), "players", "protocolVersion", "recovery", "type");
        requireProtocol(root.get("protocolVersion"));
        if (!"complete".equals(SybevexWardrobeApiProtocol.string(root.get("recovery"), "recovery", 16))) {
            throw invalid();
        }
        List<SybevexWardrobeApiProtocol.Equipment> players = new ArrayList<>();
        // Up to 128 players, each read by equipment; unlike the emote loop below, this loop is not
        // wrapped in SybevexFeatureIsolation.
        for (Object value : SybevexWardrobeApiProtocol.array(root.get("players"), "players", 128)) {
            players.add(SybevexWardrobeApiProtocol.equipment(value));
        }
        List<SybevexRealtimeEmote> emotes = new ArrayList<>();
        if (root.containsKey("emotes")) {
            for (Object value : SybevexWardrobeApiProtocol.array(root.get("emotes"), "emotes", 128)) {
                // Each emote is parsed inside SybevexFeatureIsolation.value with a null fallback,
                // and null results are left out, so the emote list can be shorter than the one
                // sent.
                SybevexRealtimeEmote parsed = SybevexFeatureIsolation.value(
                        "snapshot emote", () -> emote(value, true), null);
                if (parsed != null) emotes.add(parsed);
            }
        }
        boolean clientActionSupported = false;
        if (root.containsKey("capabilities")) {
            // Up to 16 entries, each a string of at most 64 characters; one matching entry is
            // enough to set the flag.
            for (Object value : SybevexWardrobeApiProtocol.array(root.get("capabilities"), "capabilities", 16)) {
                if (CLIENT_ACTION_CAPABILITY.equals(SybevexWardrobeApiProtocol.string(
                        value, "capability", 64))) {
                    clientActionSupported = true;
                }
            }
        }
        // The capability flag is the last argument; SybevexRealtimeSession copies it when it
        // handles the snapshot.
        return new SybevexRealtimeFrame("room.snapshot", players, null, null, null, null,
                null, null, emotes, null, null, null, null, clientActionSupported);
    }

    private static SybevexRealtimeFrame player(String type, Map<String, Object> root) {
        SybevexWardrobeApiProtocol.fields(root, "player", "type");
        return new SybevexRealtimeFrame(type, List.of(), SybevexWardrobeApiProtocol.equipment(
                root.get("player")), null, null, null, null, null);
    }

    private static SybevexRealtimeFrame left(Map<String, Object> root) {
        SybevexWardrobeApiProtocol.fields(root, "minecraftUuid", "type");
        String uuid = SybevexWardrobeApiProtocol.string(root.get("minecraftUuid"), "minecraftUuid", 36);
        // This call validates the id only; the frame keeps the string, and the session parses it
        // again when it removes the player.
        UUID.fromString(uuid);
        return new SybevexRealtimeFrame("presence.left", List.of(), null, uuid,
                null, null, null, null);
    }

    /**
     * snapshot chooses between the two field lists; only snapshot emotes carry elapsedMillis, and
     * all other emotes get -1.
     */
    private static SybevexRealtimeEmote emote(Object value, boolean snapshot) {
        Map<String, Object> raw = SybevexWardrobeApiProtocol.object(value, "Realtime emote");
        if (snapshot) {
            SybevexWardrobeApiProtocol.fields(raw, Set.of("mirrored", "nsfw"), "assetId", "byteSize",
                "contentSha256", "downloadPath", "elapsedMillis", "minecraftUuid", "name", "playbackId", "startedAt");
        } else {
            SybevexWardrobeApiProtocol.fields(raw, Set.of("mirrored", "nsfw"), "assetId", "byteSize",
                "contentSha256", "downloadPath", "minecraftUuid", "name", "playbackId", "startedAt");
        }
        String assetId = SybevexWardrobeApiProtocol.string(raw.get("assetId"), "assetId", 12);
        if (!assetId.matches("[0-9A-Za-z]{12}")) throw invalid();
        String sha256 = SybevexWardrobeApiProtocol.string(raw.get("contentSha256"), "contentSha256", 64);
        if (!sha256.matches("[0-9a-f]{64}")) throw invalid();
        String downloadPath = SybevexWardrobeApiProtocol.string(raw.get("downloadPath"), "downloadPath", 128);
        // The path must be one of two forms built from this same assetId. For example, the id
        // abc123DEF456 allows /api/cosmetics/abc123DEF456/package, and a path naming any other
        // asset is rejected.
        if (!downloadPath.equals("/api/cosmetics/" + assetId + "/package")
                && !downloadPath.equals("/api/client/cosmetic-tests/" + assetId + "/package")) {
            throw invalid();
        }
        Instant startedAt;
        UUID minecraftUuid;
        UUID playbackId;
        // Parse failures of the timestamp and both UUIDs are turned into invalid(), so every
        // rejection has one message.
        try {
            startedAt = Instant.parse(SybevexWardrobeApiProtocol.string(raw.get("startedAt"), "startedAt", 64));
            minecraftUuid = UUID.fromString(SybevexWardrobeApiProtocol.string(
                raw.get("minecraftUuid"), "minecraftUuid", 36));
            playbackId = UUID.fromString(SybevexWardrobeApiProtocol.string(
                raw.get("playbackId"), "playbackId", 36));
        } catch (RuntimeException failure) {
            throw invalid();
        }
        // A byteSize from 18 to 33,554,432 fits in an int, so toIntExact cannot overflow. Snapshot
        // elapsedMillis ranges from 0 to 3,600,000. mirrored and nsfw default to false when
        // absent.
        return new SybevexRealtimeEmote(assetId, Math.toIntExact(SybevexWardrobeApiProtocol.integer(
            raw.get("byteSize"), "byteSize", 18, 33_554_432)), sha256, downloadPath, minecraftUuid,
            raw.containsKey("mirrored") && SybevexWardrobeApiProtocol.bool(raw.get("mirrored"), "mirrored"),
            SybevexWardrobeApiProtocol.string(raw.get("name"), "name", 128), playbackId, startedAt,
            snapshot ? SybevexWardrobeApiProtocol.integer(raw.get("elapsedMillis"), "elapsedMillis", 0, 3_600_000) : -1,
            raw.containsKey("nsfw") && SybevexWardrobeApiProtocol.bool(raw.get("nsfw"), "nsfw"));
    }

    /**
     * Builds an admin preview frame. The protocol version, preview id, expiry, asset and at least
     * one subject must all pass their checks.
     */
    private static SybevexRealtimeFrame preview(Map<String, Object> root) {
        SybevexWardrobeApiProtocol.fields(root, "asset", "expiresAt", "previewId", "protocolVersion",
                "subjects", "type");
        requireProtocol(root.get("protocolVersion"));
        String previewId = previewId(root.get("previewId"));
        Instant expiresAt;
        try {
            expiresAt = Instant.parse(SybevexWardrobeApiProtocol.string(root.get("expiresAt"), "expiresAt", 64));
        } catch (RuntimeException invalid) {
            throw invalid();
        }
        Map<String, Object> rawAsset = SybevexWardrobeApiProtocol.object(root.get("asset"), "Admin Preview asset");
        SybevexWardrobeApiProtocol.fields(rawAsset, "assetId", "byteSize", "contentSha256", "downloadUrl", "kind", "name");
        String assetId = SybevexWardrobeApiProtocol.string(rawAsset.get("assetId"), "assetId", 12);
        if (!assetId.matches("[0-9A-Za-z]{12}")) throw invalid();
        String sha256 = SybevexWardrobeApiProtocol.string(rawAsset.get("contentSha256"), "contentSha256", 64);
        if (!sha256.matches("[0-9a-f]{64}")) throw invalid();
        String kind = SybevexWardrobeApiProtocol.string(rawAsset.get("kind"), "kind", 16);
        if (!Set.of("cosmetic", "emote").contains(kind)) throw invalid();
        URI downloadUrl;
        try {
            downloadUrl = URI.create(SybevexWardrobeApiProtocol.string(rawAsset.get("downloadUrl"), "downloadUrl", 4096));
        } catch (RuntimeException invalid) {
            throw invalid();
        }
        // Only http or https URLs that have a host and no user part before the host pass this
        // check.
        if (!Set.of("http", "https").contains(downloadUrl.getScheme())
                || downloadUrl.getHost() == null
                || downloadUrl.getUserInfo() != null) {
            throw invalid();
        }
        // The byte cap depends on kind: up to 524,288,000 for cosmetic and 33,554,432 for emote,
        // both within int range for toIntExact.
        SybevexAdminPreview.Asset asset = new SybevexAdminPreview.Asset(assetId,
                Math.toIntExact(SybevexWardrobeApiProtocol.integer(rawAsset.get("byteSize"), "byteSize", 18,
                        "cosmetic".equals(kind) ? 524_288_000 : 33_554_432)),
                sha256, downloadUrl, kind, SybevexWardrobeApiProtocol.string(rawAsset.get("name"), "name", 128));
        List<SybevexAdminPreview.Subject> subjects = new ArrayList<>();
        for (Object value : SybevexWardrobeApiProtocol.array(root.get("subjects"), "subjects", 128)) {
            Map<String, Object> subject = SybevexWardrobeApiProtocol.object(value, "Admin Preview subject");
            SybevexWardrobeApiProtocol.fields(subject, "minecraftUuid", "presenceId");
            String minecraftUuid = SybevexWardrobeApiProtocol.string(subject.get("minecraftUuid"), "minecraftUuid", 36);
            // Presence ids must pass the same lowercase UUID-form check as preview ids.
            String presenceId = previewId(subject.get("presenceId"));
            try {
                subjects.add(new SybevexAdminPreview.Subject(UUID.fromString(minecraftUuid), presenceId));
            } catch (IllegalArgumentException invalid) {
                throw invalid();
            }
        }
        // A preview whose subject list is empty is rejected.
        if (subjects.isEmpty()) throw invalid();
        return new SybevexRealtimeFrame("admin.preview", List.of(), null, null, null, null,
                new SybevexAdminPreview(previewId, expiresAt, asset, subjects), null);
    }

    /**
     * Requires the lowercase 8-4-4-4-12 hex form, so an uppercase id that UUID.fromString would
     * accept is rejected here.
     */
    private static String previewId(Object value) {
        String id = SybevexWardrobeApiProtocol.string(value, "previewId", 36);
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw invalid();
        }
        return id;
    }

    private static void requireProtocol(Object value) {
        // Only the value 1 is accepted.
        if (SybevexWardrobeApiProtocol.integer(value, "protocolVersion", 1, 1) != 1) throw invalid();
    }

    /**
     * A null value becomes an empty string, and anything longer than 64 characters is cut to its
     * first 64.
     */
    private static String limit(String value) {
        if (value == null) return "";
        return value.length() <= 64 ? value : value.substring(0, 64);
    }

    /**
     * Puts a backslash before quotes and backslashes and drops every character below 0x20 instead
     * of escaping it. For example, the input a, quote, b, tab, c becomes a, backslash, quote, b,
     * c. A null value becomes an empty string.
     */
    private static String escape(String value) {
        if (value == null) return "";
        StringBuilder output = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') output.append('\\').append(character);
            else if (character >= 0x20) output.append(character);
        }
        return output.toString();
    }

    /**
     * The exception is returned rather than thrown so callers write throw invalid(); every
     * rejection carries the same message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Realtime frame does not match Core protocol v1");
    }

    /** Largest integer a JavaScript number represents exactly. */
    private static final long MAXIMUM_SAFE_INTEGER = 9_007_199_254_740_991L;
}
