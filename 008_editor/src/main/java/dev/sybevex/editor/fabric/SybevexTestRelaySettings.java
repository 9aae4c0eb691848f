/*
 * The environment variable is read again on every call, so nothing caches the answer.
 */
package dev.sybevex.editor.fabric;

import java.util.Locale;

/** The cosmetic test relay runs only when SYBEVEX_TEST_RELAY is set on client and server. */
final class SybevexTestRelaySettings {

    static final String ENVIRONMENT_VARIABLE = "SYBEVEX_TEST_RELAY";

    private SybevexTestRelaySettings() {
    }

    /**
     * True only for 1, true, yes or on, after trimming and ignoring case; unset or any other value
     * gives false.
     */
    static boolean enabled() {
        final String value = System.getenv(ENVIRONMENT_VARIABLE);
        if (value == null) {
            return false;
        }
        // Example: " Yes " and "ON" give true, while "2", "enabled" and "off" give false.
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "1", "true", "yes", "on" -> true;
            default -> false;
        };
    }
}
