/*
 * Reads and changes the capes on a Minecraft profile, and downloads cape textures. load and select
 * send bearer-authorized JSON requests under an origin that is fixed once per instance, and load
 * also checks that the returned profile belongs to the expected owner. Every request goes through
 * send, which shares one HTTP client, rejects statuses outside 2xx and caps response bodies at
 * MAXIMUM_BYTES.
 */
package dev.sybevex.editor.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The official capes of a Minecraft profile, through Minecraft's profile services. The services
 * address is a setting (system property sybevex.minecraftServicesUrl or environment variable
 * SYBEVEX_MINECRAFT_SERVICES_URL), so runs can point it at a stand-in.
 */
final class MinecraftCapeService {
    static final URI OFFICIAL_ORIGIN = URI.create("https://api.minecraftservices.com/");
    private static final int MAXIMUM_BYTES = 1_048_576;
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Resolved once when the instance is built, so a later change to the property or the variable
     * does not reach an existing instance.
     */
    private final URI origin = origin(System.getProperty("sybevex.minecraftServicesUrl"),
            System.getenv("SYBEVEX_MINECRAFT_SERVICES_URL"));

    /** The property wins over the environment; blank values count as unset. */
    static URI origin(String property, String environment) {
        String configured = property != null && !property.isBlank() ? property.strip()
                : environment != null && !environment.isBlank() ? environment.strip() : null;
        if (configured == null) return OFFICIAL_ORIGIN;
        // The trailing slash makes resolve append paths; with an origin ending in /api, resolving
        // minecraft/profile would otherwise replace the api segment instead of landing under
        // /api/.
        return URI.create(configured.endsWith("/") ? configured : configured + "/");
    }

    /** The capes the owner's profile holds; the active one is marked. */
    List<Cape> load(UUID owner, String accessToken) throws Exception {
        JsonObject profile = profile(send(authorized("minecraft/profile", accessToken).GET()), owner);
        List<Cape> capes = new ArrayList<>();
        if (profile.has("capes")) {
            for (JsonElement element : profile.getAsJsonArray("capes")) {
                JsonObject cape = element.getAsJsonObject();
                // A missing alias falls back to "Cape". The id, url and state members are
                // required: Gson's get returns null for a missing member, so the call on it fails
                // and load throws.
                capes.add(new Cape(cape.get("id").getAsString(),
                        cape.has("alias") ? cape.get("alias").getAsString() : "Cape",
                        URI.create(cape.get("url").getAsString()),
                        "ACTIVE".equals(cape.get("state").getAsString())));
            }
        }
        // Returns an unmodifiable copy, which is empty when the profile has no capes member.
        return List.copyOf(capes);
    }

    /** Shows the cape with this id; a null id hides the cape. */
    void select(String id, String accessToken) throws Exception {
        HttpRequest.Builder request = authorized("minecraft/profile/capes/active", accessToken);
        if (id == null) {
            request.DELETE();
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("capeId", id);
            request.header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        send(request);
    }

    byte[] texture(Cape cape) throws Exception {
        // Fetched from the cape's own URL without the Authorization header, so the access token is
        // not sent to that host.
        return send(HttpRequest.newBuilder(cape.texture()).timeout(Duration.ofSeconds(20)).GET());
    }

    private HttpRequest.Builder authorized(String path, String accessToken) {
        return HttpRequest.newBuilder(origin.resolve(path)).timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken);
    }

    /** The profile must be the owner's, written as 32 hex digits. */
    static JsonObject profile(byte[] body, UUID owner) throws IOException {
        JsonObject profile = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // The profile id is compared with the owner's UUID string once its dashes are removed,
        // ignoring case.
        if (!owner.toString().replace("-", "").equalsIgnoreCase(profile.get("id").getAsString())) {
            throw new IOException("Minecraft answered for a different profile.");
        }
        return profile;
    }

    /** Sends the request and reads at most 1 MiB of a 2xx body. */
    static byte[] send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // The try closes the body stream on every path, including the status error thrown below.
        try (InputStream body = response.body()) {
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("Minecraft services answered " + response.statusCode() + ".");
            }
            // Reading one byte past the limit tells a body of exactly 1 MiB, which is allowed,
            // from a longer one, which is rejected instead of being silently cut off.
            byte[] bytes = body.readNBytes(MAXIMUM_BYTES + 1);
            if (bytes.length > MAXIMUM_BYTES) throw new IOException("Minecraft services response exceeds its limit.");
            return bytes;
        }
    }

    record Cape(String id, String name, URI texture, boolean active) {}
}
