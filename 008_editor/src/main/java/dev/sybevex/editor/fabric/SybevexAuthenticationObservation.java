/*
 * Turns authentication response headers into a serializable record of client IP and observation
 * time. Both factories go through the compact constructor: from passes header values or nulls,
 * unavailable passes two nulls, and an IP failing the pattern becomes "unknown" while a null time
 * becomes the current instant.
 */
package dev.sybevex.editor.fabric;

import java.io.Serializable;
import java.net.http.HttpHeaders;
import java.time.Instant;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A field-only, serializable observation copied from the authentication
 * response headers.
 */
record SybevexAuthenticationObservation(
        String clientIp,
        Instant observedAt) implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern IP_ADDRESS =
            Pattern.compile("[0-9A-Fa-f:.]{2,45}");

    SybevexAuthenticationObservation {
        if (clientIp == null || !IP_ADDRESS.matcher(clientIp).matches()) {
            clientIp = "unknown";
        }
        if (observedAt == null) {
            observedAt = Instant.now();
        }
    }

    static SybevexAuthenticationObservation from(HttpHeaders headers) {
        String clientIp = headers.firstValue("x-sybevex-client-ip").orElse(null);
        Instant observedAt = headers.firstValue("x-sybevex-observed-at")
                .flatMap(value -> {
                    try {
                        return Optional.of(Instant.parse(value));
                    } catch (RuntimeException ignored) {
                        return Optional.empty();
                    }
                })
                .orElse(null);
        return new SybevexAuthenticationObservation(clientIp, observedAt);
    }

    static SybevexAuthenticationObservation unavailable() {
        return new SybevexAuthenticationObservation(null, null);
    }

    /**
     * The client IP is left out of the string form.
     */
    @Override
    public String toString() {
        return "SybevexAuthenticationObservation[observedAt=" + observedAt + "]";
    }
}
