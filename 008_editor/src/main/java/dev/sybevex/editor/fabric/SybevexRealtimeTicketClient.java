/*
 * Fetches a realtime ticket over HTTP and checks the reply before it is used. request posts the
 * ticket request body with the caller's bearer token and a five-second timeout. parseResponse then
 * reads the capped body, rejects non-2xx statuses and hands the text to parse. parse validates the
 * ticket string, the expiry instant and the WebSocket URL. Any failure along the way shows up as
 * an exceptional completion of the returned future.
 */
package dev.sybevex.editor.fabric;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

final class SybevexRealtimeTicketClient {
    private static final int MAXIMUM_RESPONSE_BYTES = 16 * 1024;

    private SybevexRealtimeTicketClient() {
    }

    static CompletableFuture<SybevexRealtimeTicket> request(
            HttpClient client, SybevexRealtimeSettings settings, String accessToken) {
        HttpRequest request = HttpRequest.newBuilder(settings.ticketEndpoint())
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .header("User-Agent", "Sybevex-Mod/0.2")
                .POST(HttpRequest.BodyPublishers.ofString(
                        SybevexRealtimeProtocol.ticketRequest(settings), StandardCharsets.UTF_8))
                .build();
        // Exceptions thrown by parseResponse complete the future exceptionally instead of reaching
        // the caller of request.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(SybevexRealtimeTicketClient::parseResponse);
    }

    private static SybevexRealtimeTicket parseResponse(HttpResponse<InputStream> response) {
        // The body is read before the status check, so the stream is consumed and closed on error
        // responses too.
        String body = read(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("Realtime ticket request failed");
        }
        return parse(body);
    }

    static SybevexRealtimeTicket parse(String text) {
        Map<String, Object> root = SybevexWardrobeApiProtocol.object(
                SybevexWardrobeApiProtocol.parse(text), "Realtime Ticket");
        SybevexWardrobeApiProtocol.fields(root, "expiresAt", "ticket", "webSocketUrl");
        String ticket = SybevexWardrobeApiProtocol.string(root.get("ticket"), "ticket", 128);
        // The ticket must be 32 to 128 letters, digits, underscores or hyphens; a 31-character
        // value fails here.
        if (!ticket.matches("[A-Za-z0-9_-]{32,128}")) {
            throw invalid();
        }
        Instant expiresAt;
        try {
            // Needs an ISO-8601 instant with an offset such as a trailing Z. A parse failure
            // becomes the generic invalid-response error.
            expiresAt = Instant.parse(SybevexWardrobeApiProtocol.string(
                    root.get("expiresAt"), "expiresAt", 64));
        } catch (DateTimeParseException failure) {
            throw invalid();
        }
        URI endpoint = URI.create(SybevexWardrobeApiProtocol.string(
                root.get("webSocketUrl"), "webSocketUrl", 512));
        if (!secureWebSocket(endpoint)) {
            throw invalid();
        }
        return new SybevexRealtimeTicket(ticket, expiresAt, endpoint);
    }

    private static boolean secureWebSocket(URI endpoint) {
        // A URL without a host, or one carrying user info, a query or a fragment, is refused
        // whatever its scheme.
        if (endpoint.getHost() == null
                || endpoint.getUserInfo() != null
                || endpoint.getQuery() != null
                || endpoint.getFragment() != null) {
            return false;
        }
        if ("wss".equals(endpoint.getScheme())) {
            return true;
        }
        // Plaintext ws is accepted only for loopback hosts.
        return "ws".equals(endpoint.getScheme())
                && ("localhost".equals(endpoint.getHost())
                || "127.0.0.1".equals(endpoint.getHost())
                || "::1".equals(endpoint.getHost()));
    }

    private static String read(InputStream input) {
        try (InputStream stream = input) {
            // Reading one byte past the 16 KiB cap detects oversized bodies: 16384 bytes pass and
            // 16385 throw.
            byte[] bytes = input.readNBytes(MAXIMUM_RESPONSE_BYTES + 1);
            if (bytes.length > MAXIMUM_RESPONSE_BYTES) {
                throw invalid();
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalArgumentException("Realtime ticket response is invalid", failure);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Realtime ticket response is invalid");
    }
}
