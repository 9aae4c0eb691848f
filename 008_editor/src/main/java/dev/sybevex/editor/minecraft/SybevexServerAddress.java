/*
 * Decides whether a typed multiplayer address is structurally acceptable. It first rejects null,
 * blank, over-long or padded text, control characters, URL schemes and path separators. It then
 * splits out the host with host and checks it as an IPv6 literal, a four-part dotted IPv4 literal
 * or an internationalized domain name. Any explicit port is checked separately by
 * explicitPortIsValid. Every helper is static and stateless, so calls can run in any order.
 */
package dev.sybevex.editor.minecraft;

import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.minecraft.class_639;

/** Structural multiplayer address validation that keeps IDNs as Unicode while rejecting references and paths. */
public final class SybevexServerAddress {
    /**
     * Upper bound on the whole address in characters, checked before any parsing.
     */
    public static final int MAXIMUM_LENGTH = 260;

    private SybevexServerAddress() {
    }

    public static boolean isValid(String address) {
        // The address must also pass class_639.method_36224; only after all of these checks is it
        // split into host and port.
        if (address == null || address.isBlank() || address.length() > MAXIMUM_LENGTH
                || !address.equals(address.strip())
                || address.chars().anyMatch(character -> Character.isISOControl(character))
                || address.contains("://") || address.indexOf('/') >= 0 || address.indexOf('\\') >= 0
                || !class_639.method_36224(address)) {
            return false;
        }
        String host = host(address);
        return hostIsValid(host) && explicitPortIsValid(address);
    }

    private static String host(String address) {
        // For "[::1]:25565" the host is "::1"; an unclosed bracket yields an empty host, which
        // hostIsValid rejects.
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            return close < 0 ? "" : address.substring(1, close);
        }
        // Only a single colon marks a port: "example.org:25565" gives "example.org", while "::1"
        // has two colons and is returned whole so the IPv6 branch sees it.
        int firstColon = address.indexOf(':');
        return firstColon >= 0 && firstColon == address.lastIndexOf(':') ? address.substring(0, firstColon) : address;
    }

    private static boolean hostIsValid(String host) {
        if (host.isEmpty()) {
            return false;
        }
        // Any colon left in the host means an IPv6 literal; '%' zone suffixes are refused, and a
        // parse that yields a non-IPv6 address also fails.
        if (host.indexOf(':') >= 0) {
            if (host.indexOf('%') >= 0) {
                return false;
            }
            try {
                InetAddress parsed = InetAddress.getByName(host);
                return parsed instanceof Inet6Address;
            } catch (UnknownHostException invalid) {
                return false;
            }
        }
        // A host made only of digits and dots must be a dotted IPv4 literal.
        if (host.matches("[0-9.]+")) {
            return ipv4IsValid(host);
        }
        try {
            String ascii = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
            // A single trailing root dot is allowed and dropped before the 253-character and
            // per-label checks.
            if (ascii.endsWith(".")) {
                ascii = ascii.substring(0, ascii.length() - 1);
            }
            if (ascii.isEmpty() || ascii.length() > 253) {
                return false;
            }
            // Splitting with limit -1 keeps empty labels, so "a..b" fails; each ASCII label must
            // be 1 to 63 letters, digits or hyphens and may not start or end with a hyphen.
            for (String label : ascii.split("\\.", -1)) {
                if (label.isEmpty() || label.length() > 63 || !Character.isLetterOrDigit(label.charAt(0))
                        || !Character.isLetterOrDigit(label.charAt(label.length() - 1))
                        || label.chars().anyMatch(character ->
                                !Character.isLetterOrDigit(character) && character != '-')) {
                    return false;
                }
            }
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static boolean ipv4IsValid(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            try {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            } catch (NumberFormatException invalid) {
                return false;
            }
        }
        return true;
    }

    private static boolean explicitPortIsValid(String address) {
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            // A close bracket below index 2 means "[]" with no room for a host; after the bracket
            // only nothing or ":port" is accepted.
            if (close < 2) {
                return false;
            }
            String suffix = address.substring(close + 1);
            return suffix.isEmpty() || (suffix.startsWith(":") && portIsValid(suffix.substring(1)));
        }
        int firstColon = address.indexOf(':');
        // No colon, or more than one outside brackets, means there is no explicit port to check.
        if (firstColon < 0 || firstColon != address.lastIndexOf(':')) {
            return true;
        }
        return portIsValid(address.substring(firstColon + 1));
    }

    private static boolean portIsValid(String value) {
        // At most five digits keeps parseInt from overflowing; "0" and "65536" then fail the
        // 1..65535 range.
        if (value.isEmpty() || value.length() > 5
                || value.chars().anyMatch(character -> !Character.isDigit(character))) {
            return false;
        }
        try {
            int port = Integer.parseInt(value);
            return port >= 1 && port <= 65_535;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }
}
