/*
 * Converts between JSON and the presence domain values: decode reads a size-limited document with
 * a fixed schema version into a DiscordPresenceProjection, and the encode methods produce the
 * activity JSON sent over Discord RPC. Decoding checks structure through ClosedJson and leaves
 * value rules to the record constructors, mapping their exceptions to IOException. Encoding
 * chooses fields from the publication and two visibility flags, hiding server-specific text,
 * counts and icon unless allowed, and marks development builds in the details line.
 */
package dev.sybevex.editor.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

/** Strict closed-schema codec for Discord presence grants and RPC payloads. */
public final class DiscordPresenceCodec {
    public static final int MAXIMUM_BYTES = 8 * 1024;
    public static final String SCHEMA = "sybevex.discord-presence.v1";
    private static final ImportLimits LIMITS = new ImportLimits(
        MAXIMUM_BYTES, 6, 64, 256, 1, 1, 1, 1);
    private static final JsonFactory JSON = new JsonFactory();
    private static final String DEV_BRANDING = "Using Sybevex (Dev)";

    private DiscordPresenceCodec() {
    }

    public static DiscordPresenceProjection decode(String json)
        throws IOException, EditorImportException {
        // Length is checked in chars first and again in UTF-8 bytes, since multibyte text can pass
        // one and fail the other: 3,000 three-byte chars pass the first check but encode to 9,000
        // bytes.
        if (json == null || json.length() > MAXIMUM_BYTES) {
            throw new IOException("Invalid Discord projection size");
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAXIMUM_BYTES) {
            throw new IOException("Invalid Discord projection size");
        }
        Map<String, Object> root = ClosedJson.object(
            new BoundedJsonReader(LIMITS).read(new ByteArrayInputStream(bytes)),
            "Discord presence");
        ClosedJson.requireFields(root, "Discord presence",
            "schemaVersion", "application", "publication");
        if (!SCHEMA.equals(root.get("schemaVersion"))) {
            throw new IOException("Unsupported Discord projection");
        }
        try {
            DiscordPresenceProjection.Application application = null;
            // application and publication must be present as keys but may each be JSON null,
            // giving a null member.
            if (root.get("application") != null) {
                Map<String, Object> app = ClosedJson.object(
                    root.get("application"), "application");
                ClosedJson.requireFields(app, "application", "id", "largeImageKey");
                application = new DiscordPresenceProjection.Application(
                    string(app, "id"), string(app, "largeImageKey"));
            }
            DiscordPresenceProjection.Publication publication = null;
            if (root.get("publication") != null) {
                Map<String, Object> grant = ClosedJson.object(
                    root.get("publication"), "publication");
                ClosedJson.requireFields(grant, "publication", "revision", "expiresAt",
                    "activity", "details", "profileUrl", "activityReportId",
                    "serverId", "server");
                DiscordPresenceProjection.Server server = null;
                if (grant.get("server") != null) {
                    Map<String, Object> value = ClosedJson.object(
                        grant.get("server"), "server");
                    // displayName is required. iconUrl, sybevexUsers and capacity are optional, and
                    // no other key is accepted.
                    if (!value.containsKey("displayName")
                        || !Set.of("displayName", "iconUrl", "sybevexUsers", "capacity")
                        .containsAll(value.keySet())) {
                        throw new IOException("Invalid Discord server fields");
                    }
                    server = new DiscordPresenceProjection.Server(
                        string(value, "displayName"),
                        value.containsKey("iconUrl")
                            ? string(value, "iconUrl") : null,
                        optionalInteger(value, "sybevexUsers"),
                        optionalInteger(value, "capacity"));
                }
                publication = new DiscordPresenceProjection.Publication(
                    ClosedJson.integer(grant, "revision", "publication"),
                    Instant.parse(string(grant, "expiresAt")),
                    string(grant, "activity"), string(grant, "details"),
                    string(grant, "profileUrl"), string(grant, "activityReportId"),
                    grant.get("serverId") == null ? null : string(grant, "serverId"),
                    server);
            }
            // A publication cannot be shown without an application to show it under.
            if (publication != null && application == null) {
                throw new IOException("Missing Discord configuration");
            }
            return new DiscordPresenceProjection(application, publication);
        } catch (IllegalArgumentException | DateTimeException invalid) {
            // Record constructor rejections and unparsable expiresAt timestamps both become this
            // one generic failure.
            throw new IOException("Invalid Discord projection");
        }
    }

    private static String string(Map<String, Object> value, String key)
        throws EditorImportException {
        return ClosedJson.string(value, key, "Discord presence");
    }

    private static Integer optionalInteger(Map<String, Object> value, String key)
        throws EditorImportException {
        return value.containsKey(key)
            ? ClosedJson.integerInt(value, key, "Discord server") : null;
    }

    public static String encodeBasicActivity() {
        return encodeBasicActivity(false);
    }

    public static String encodeBasicActivity(boolean development) {
        // Fixed text built by concatenation, so it needs no escaping and depends only on the
        // development flag.
        return "{\"type\":0,\"details\":\""
            + (development ? DEV_BRANDING : "Using Sybevex")
            + "\",\"assets\":{\"large_image\":\"cosmiq\","
            + "\"large_text\":\"Cosmiq.GG\"},"
            + "\"buttons\":[{\"label\":\"Cosmiq.GG\",\"url\":\"https://cosmiq.gg/\"}]}";
    }

    public static String encodeActivity(DiscordPresenceProjection.Publication grant,
        boolean showServer, boolean showPlayerCount) {
        return encodeActivity(grant, showServer, showPlayerCount, false);
    }

    public static String encodeActivity(DiscordPresenceProjection.Publication grant,
        boolean showServer, boolean showPlayerCount, boolean development) {
        // With showServer false, every server-derived field below is skipped.
        DiscordPresenceProjection.Server server = showServer ? grant.server() : null;
        try {
            StringWriter text = new StringWriter(512);
            try (JsonGenerator json = JSON.createGenerator(text)) {
                json.writeStartObject();
                json.writeNumberField("type", 0);
                // When the server is hidden, the publication's own details are replaced by the
                // generic text for its activity, so server-specific wording is not published.
                String details = server == null
                    ? DiscordPresenceProjection.genericDetails(grant.activity())
                    : grant.details();
                json.writeStringField("details",
                    development ? developmentDetails(details) : details);
                // state is written only when counts are allowed and a user count exists.
                if (server != null && showPlayerCount && server.sybevexUsers() != null) {
                    json.writeStringField("state",
                        server.sybevexUsers() + " Sybevex users on this server");
                }
                json.writeObjectFieldStart("assets");
                json.writeStringField("large_image", "sybevex");
                json.writeStringField("large_text", "Sybevex.GG");
                if (server != null && server.iconUrl() != null) {
                    json.writeStringField("small_image", server.iconUrl());
                    json.writeStringField("small_text", server.displayName());
                }
                json.writeEndObject();
                // Party size needs both counts. Server guarantees that capacity is at least
                // sybevexUsers.
                if (server != null && showPlayerCount
                    && server.sybevexUsers() != null && server.capacity() != null) {
                    // Server's constructor rejects a capacity without a user count or below it, so
                    // size is always [users, capacity] with users not above capacity.
                    json.writeObjectFieldStart("party");
                    json.writeArrayFieldStart("size");
                    json.writeNumber(server.sybevexUsers().intValue());
                    json.writeNumber(server.capacity().intValue());
                    json.writeEndArray();
                    json.writeEndObject();
                }
                // Every activity carries the same two buttons, the first pointing at the
                // publication's validated profile URL.
                json.writeArrayFieldStart("buttons");
                json.writeStartObject();
                json.writeStringField("label", "Join Me");
                json.writeStringField("url", grant.profileUrl());
                json.writeEndObject();
                json.writeStartObject();
                json.writeStringField("label", "Sybevex.GG");
                json.writeStringField("url", "https://sybevex.gg/");
                json.writeEndObject();
                json.writeEndArray();
                json.writeEndObject();
            }
            return text.toString();
        } catch (IOException impossible) {
            // Writing to a StringWriter does not do I/O, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException("Could not encode Discord activity");
        }
    }

    private static String developmentDetails(String details) {
        String prefix = DEV_BRANDING + " - ";
        // The prefix is 22 chars, leaving 106 for details so the result stays within 128; a
        // 128-char details string is cut to its first 106 chars.
        int end = Math.min(details.length(), 128 - prefix.length());
        // If the cut would split a surrogate pair, the high surrogate is dropped too so no lone
        // half remains.
        if (end < details.length() && Character.isHighSurrogate(details.charAt(end - 1))) {
            end--;
        }
        return prefix + details.substring(0, end);
    }
}
