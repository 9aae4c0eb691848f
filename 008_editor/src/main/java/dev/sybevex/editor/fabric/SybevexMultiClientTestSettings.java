/*
 * Reports whether the multi-client test mode is switched on, by reading one environment variable;
 * an unset variable counts as off.
 */
package dev.sybevex.editor.fabric;

import java.util.Locale;

final class SybevexMultiClientTestSettings {

    static final String ENVIRONMENT_VARIABLE = "SYBEVEX_MULTI_CLIENT_SERVER";

    private SybevexMultiClientTestSettings() {
    }

    static boolean enabled() {
        final String value = System.getenv(ENVIRONMENT_VARIABLE);
        if (value == null) {
            return false;
        }
        // The value is trimmed and lowercased, so " YES " enables it; any other text turns it off.
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "1", "true", "yes", "on" -> true;
            default -> false;
        };
    }
}
