/*
 * Uploads a skin image for a Minecraft profile. upload builds a multipart form body by hand, with
 * the arm variant first and the PNG second, and posts it with the caller's bearer token to
 * minecraft/profile/skins under the configured services origin. The reply is then handed to
 * MinecraftCapeService.profile together with the owner id.
 */
package dev.sybevex.editor.minecraft;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** Sets the skin of a Minecraft profile through Minecraft's profile services (address as in MinecraftCapeService). */
final class MinecraftSkinService {
    /**
     * Resolved once per instance by MinecraftCapeService.origin, from the system property and the
     * environment variable.
     */
    private final URI origin = MinecraftCapeService.origin(System.getProperty("sybevex.minecraftServicesUrl"),
            System.getenv("SYBEVEX_MINECRAFT_SERVICES_URL"));

    /** Uploads a 64x64 PNG; model "slim" gives the slim arms, anything else the classic ones. */
    void upload(UUID owner, String model, byte[] png, String accessToken) throws Exception {
        // A fresh random boundary for each request makes it very unlikely to match any byte run
        // inside the PNG.
        String boundary = "sybevex-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only the exact string "slim" selects slim arms; null, "Slim" or any other value becomes
        // "classic".
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + ("slim".equals(model) ? "slim" : "classic") + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The PNG goes in as raw bytes, with no encoding.
        body.writeBytes(png);
        // The final delimiter ends with two extra dashes, marking the last part of the form.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] answer = MinecraftCapeService.send(HttpRequest.newBuilder(origin.resolve("minecraft/profile/skins"))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        // Its return value is not used here.
        MinecraftCapeService.profile(answer, owner);
    }
}
