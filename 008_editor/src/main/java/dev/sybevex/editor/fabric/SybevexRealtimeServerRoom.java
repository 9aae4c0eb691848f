/*
 * Turns a Minecraft server address into a normalized host, a port and a stable room id.
 * fromAddress splits a bracketed IPv6 address, a host:port pair or a bare host, and then
 * normalizes the host. It formats the result back as host:port or [ipv6]:port and hashes that
 * text, with a fixed prefix, using SHA-256. Equivalent spellings of one address therefore map to
 * the same serverId, which the constructor checks along with the host and port.
 */
package dev.sybevex.editor.fabric;

import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

record SybevexRealtimeServerRoom(String host, int port, String serverId) {
    private static final String DOMAIN = "sybevex-server-room-v0:";

    /**
     * Rejects any instance whose id is not server_ followed by 24 lowercase hex digits, which is
     * the shape fromAddress produces.
     */
    SybevexRealtimeServerRoom {
        if (host == null || host.isBlank() || host.length() > 253
                || port < 1 || port > 65535
                || serverId == null || !serverId.matches("server_[0-9a-f]{24}")) {
            throw invalid();
        }
    }

    static SybevexRealtimeServerRoom fromAddress(String address) {
        if (address == null) {
            throw invalid();
        }
        String value = address.strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.length() > 320) {
            throw invalid();
        }
        int port = 25565;
        String host;
        // Brackets mark an IPv6 literal: "[::1]:25566" gives host ::1 and port 25566. "[]" or a
        // missing ] fails because close is below 2.
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close < 2) {
                throw invalid();
            }
            host = value.substring(1, close);
            if (close + 1 < value.length()) {
                if (value.charAt(close + 1) != ':') {
                    throw invalid();
                }
                port = port(value.substring(close + 2));
            }
        } else {
            int firstColon = value.indexOf(':');
            int lastColon = value.lastIndexOf(':');
            // Exactly one colon means host:port. No colon, or several colons as in an unbracketed
            // "::1", keeps the whole value as the host with the default port 25565.
            if (firstColon >= 0 && firstColon == lastColon) {
                host = value.substring(0, firstColon);
                port = port(value.substring(firstColon + 1));
            } else {
                host = value;
            }
        }
        host = normalizeHost(host);
        String formatted = host.indexOf(':') >= 0 ? "[" + host + "]:" + port : host + ":" + port;
        // Keeping 24 hex characters keeps the first 96 bits of the digest.
        return new SybevexRealtimeServerRoom(host, port, "server_" + digest(DOMAIN + formatted).substring(0, 24));
    }

    private static String normalizeHost(String raw) {
        // A trailing dot is dropped, so "mc.example.net." and "mc.example.net" produce the same
        // room.
        String host = raw.strip().replaceAll("\\.$", "");
        if (host.indexOf(':') >= 0) {
            if (!host.matches("[0-9a-f:]+")) {
                throw invalid();
            }
            return host;
        }
        try {
            host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException invalid) {
            throw invalid();
        }
        if (host.isEmpty() || host.length() > 253
                || !host.matches("[0-9a-z.-]+")
                || host.contains("..")) {
            throw invalid();
        }
        return host;
    }

    /**
     * An empty or non-numeric port, as in "host:", makes parseInt throw, and that is reported as
     * the same invalid-address error.
     */
    private static int port(String raw) {
        try {
            int port = Integer.parseInt(raw);
            if (port < 1 || port > 65535) {
                throw invalid();
            }
            return port;
        } catch (NumberFormatException failure) {
            throw invalid();
        }
    }

    private static String digest(String input) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Minecraft server address is invalid");
    }
}
