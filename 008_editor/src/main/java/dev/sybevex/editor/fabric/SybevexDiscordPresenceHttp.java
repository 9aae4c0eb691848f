/*
 * Fetches the Discord presence projection with an authorized GET to a fixed path under the
 * configured endpoint. A 404 maps to an empty projection, a 200 is decoded, and any other status
 * or a decode error fails the returned future. Cancelling the returned future also cancels the
 * HTTP transfer.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.core.DiscordPresenceCodec;
import dev.sybevex.editor.core.DiscordPresenceProjection;
import dev.sybevex.editor.core.DiscordPresencePublisher;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/** Bearer-authorized projection transport with a fixed endpoint and no redirects. */
final class SybevexDiscordPresenceHttp implements DiscordPresencePublisher.Gateway {
    private final HttpClient client;
    private final SybevexCoreSettings settings;
    private final Duration timeout;

    /**
     * Uses a 5-second per-request timeout by default.
     */
    SybevexDiscordPresenceHttp(HttpClient client, SybevexCoreSettings settings) {
        this(client, settings, Duration.ofSeconds(5));
    }

    SybevexDiscordPresenceHttp(HttpClient client, SybevexCoreSettings settings, Duration timeout) {
        // Throws for any client whose redirect policy is not NEVER; optionalGateway builds its
        // client to satisfy this.
        if (client.followRedirects() != HttpClient.Redirect.NEVER) {
            throw new IllegalArgumentException("Discord projection forbids redirects");
        }
        this.client = client;
        this.settings = settings;
        this.timeout = timeout;
    }

    @Override
    public CompletableFuture<DiscordPresenceProjection> fetch(String accessToken) {
        // Fails at once without a request when there is no usable token.
        if (accessToken == null || accessToken.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Client Session required"));
        }
        // The path is fixed and resolved against the endpoint from SybevexCoreSettings.
        HttpRequest request = HttpRequest.newBuilder(settings.endpoint("api/client/discord-presence"))
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "Sybevex-Mod/0.3")
                .GET()
                .build();
        CompletableFuture<HttpResponse<String>> transfer = SybevexJsonHttpTransport.send(client, request, 8192);
        CompletableFuture<DiscordPresenceProjection> result = transfer.thenApply(response -> {
            // A 404 counts as success and returns a projection with both fields null.
            if (response.statusCode() == 404) {
                return new DiscordPresenceProjection(null, null);
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Discord projection unavailable");
            }
            try {
                return DiscordPresenceCodec.decode(response.body());
            } catch (Exception invalid) {
                throw new IllegalStateException("Invalid Discord projection");
            }
        });
        // result is a thenApply stage, and cancelling it alone would leave the transfer running,
        // so this hook cancels the transfer too.
        result.whenComplete((ignored, failure) -> {
            // Cancelling the returned future also cancels the underlying transfer.
            if (result.isCancelled()) {
                transfer.cancel(true);
            }
        });
        return result;
    }
}
