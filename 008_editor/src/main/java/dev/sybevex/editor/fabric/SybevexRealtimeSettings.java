/*
 * Holds the ticket endpoint and the server room for one realtime session. Both factories build the
 * endpoint from the core settings, and a null room selects singleplayer.
 */
package dev.sybevex.editor.fabric;

import java.net.URI;
import java.util.Objects;

record SybevexRealtimeSettings(URI ticketEndpoint, SybevexRealtimeServerRoom server) {
    SybevexRealtimeSettings {
        Objects.requireNonNull(ticketEndpoint, "ticketEndpoint");
        if (!"https".equals(ticketEndpoint.getScheme())
                && (!"http".equals(ticketEndpoint.getScheme()) || !loopback(ticketEndpoint.getHost()))) {
            throw new IllegalArgumentException("Realtime tickets require trusted HTTP");
        }
        // A null server marks the singleplayer room.
    }

    static SybevexRealtimeSettings forServer(SybevexCoreSettings core, SybevexRealtimeServerRoom server) {
        return new SybevexRealtimeSettings(core.endpoint("api/client/realtime-ticket"), server);
    }

    static SybevexRealtimeSettings forSingleplayer(SybevexCoreSettings core) {
        return new SybevexRealtimeSettings(core.endpoint("api/client/realtime-ticket"), null);
    }

    boolean singleplayer() {
        return server == null;
    }

    private static boolean loopback(String host) {
        return "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
    }
}
