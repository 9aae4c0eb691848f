/*
 * Carries a fetched realtime ticket with its expiry and the WebSocket URL to connect to; all three
 * are required.
 */
package dev.sybevex.editor.fabric;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;

record SybevexRealtimeTicket(String value, Instant expiresAt, URI endpoint) {
    SybevexRealtimeTicket {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(expiresAt, "expiresAt");
        Objects.requireNonNull(endpoint, "endpoint");
    }
}
