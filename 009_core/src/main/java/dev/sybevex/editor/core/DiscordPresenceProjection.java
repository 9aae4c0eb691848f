/*
 * Holds the validated presence data: an optional application identity and an optional publication
 * grant that may name a server. Each record's compact constructor rejects out-of-range or
 * malformed values with IllegalArgumentException, which the codec relies on for value validation.
 * toString in each record returns fixed text, so ids, URLs and names never appear in string
 * conversion or logs.
 */
package dev.sybevex.editor.core;

import java.time.Instant;

/** Closed, payload-free Discord presence domain values. */
public record DiscordPresenceProjection(DiscordPresenceProjection.Application application,
                                        DiscordPresenceProjection.Publication publication) {

    /**
     * The id must be 17 to 20 digits with no leading zero, and the image key must be exactly
     * "sybevex".
     */
    public record Application(String id, String largeImageKey) {
        public Application {
            if (id == null || !id.matches("[1-9][0-9]{16,19}")
                || !"sybevex".equals(largeImageKey)) {
                throw new IllegalArgumentException("Invalid Discord application");
            }
        }

        @Override
        public String toString() {
            return "Discord application";
        }
    }

    public record Publication(long revision, Instant expiresAt, String activity,
                              String details, String profileUrl,
                              String activityReportId, String serverId,
                              Server server) {
        public Publication {
            // The upper bound equals 2^53 − 1, the largest integer a JSON number in double
            // precision represents exactly.
            if (revision < 1 || revision > 9_007_199_254_740_991L || expiresAt == null) {
                invalid();
            }
            // Called only for its check: an unknown or null activity throws.
            genericDetails(activity);
            text(details, 128);
            if (profileUrl == null
                || !profileUrl.matches("https://sybevex\\.gg/users/[A-Za-z0-9_-]{1,64}")) {
                invalid();
            }
            if (activityReportId == null || !activityReportId.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                invalid();
            }
            if (serverId != null && !serverId.matches("server_[0-9a-f]{24}")) {
                invalid();
            }
            // A server is allowed only alongside a serverId and only for the in_game activity.
            if (server != null && (serverId == null || !"in_game".equals(activity))) {
                invalid();
            }
        }

        @Override
        public String toString() {
            return "Discord public grant";
        }
    }

    public record Server(String displayName, String iconUrl, Integer sybevexUsers,
                         Integer capacity) {
        public Server {
            text(displayName, 128);
            if (iconUrl != null && !iconUrl.matches(
                "https://sybevex\\.gg/api/public/discord/server-icons/"
                    + "[0-9a-f]{64}\\.png")) {
                invalid();
            }
            if (sybevexUsers != null
                && (sybevexUsers < 1 || sybevexUsers > 1_000_000)) {
                invalid();
            }
            // A capacity requires a user count and must lie between that count and one million.
            if (capacity != null
                && (sybevexUsers == null || capacity < sybevexUsers
                    || capacity > 1_000_000)) {
                invalid();
            }
        }

        @Override
        public String toString() {
            return "Discord public server";
        }
    }

    public static String genericDetails(String activity) {
        // Null maps to the empty string so it reaches the default branch and throws instead of
        // failing in the switch.
        return switch (activity == null ? "" : activity) {
            case "online" -> "In the menus";
            case "idle" -> "Idle";
            case "wardrobe" -> "In the Wardrobe";
            case "browsing_servers" -> "Browsing servers";
            case "in_game" -> "In game";
            default -> throw new IllegalArgumentException("Invalid activity");
        };
    }

    private static void text(String value, int maximum) {
        // Rejects null, blank or text over maximum chars, and any control, format or unpaired
        // surrogate code point; codePoints yields surrogates only when unpaired, so valid
        // supplementary characters pass.
        if (value == null || value.isBlank() || value.length() > maximum
            || value.codePoints().anyMatch(code -> Character.isISOControl(code)
            || Character.getType(code) == Character.FORMAT
            || code >= 0xD800 && code <= 0xDFFF)) {
            invalid();
        }
    }

    private static void invalid() {
        throw new IllegalArgumentException("Invalid Discord public grant");
    }

    @Override
    public String toString() {
        return "Discord presence projection";
    }
}
