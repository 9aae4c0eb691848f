/*
 * Finds the Discord application id, release or development, from a system property, then an
 * environment variable, then a bundled properties resource, in that order. The first non-blank
 * source wins and is checked as an unsigned number and against the Application record's format.
 * Any missing, oversized or invalid value makes the result null.
 */
package dev.sybevex.editor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Discord application identity loader. */
public final class DiscordPresenceApplication {
    private static final String RESOURCE = "/assets/sybevex/discord-presence.properties";
    private static final int MAXIMUM_BYTES = 1024;

    private DiscordPresenceApplication() {
    }

    /** Loads the release identity, returning null when it is unavailable. */
    public static DiscordPresenceProjection.Application load() {
        return load(false);
    }

    /**
     * Loads the release or, when development is set, the separate development
     * application identity, returning null when it is unavailable.
     */
    public static DiscordPresenceProjection.Application load(boolean development) {
        // A missing resource gives null here, which try-with-resources tolerates, and resolve then
        // relies on the property or environment value alone.
        try (InputStream resource =
                 DiscordPresenceApplication.class.getResourceAsStream(RESOURCE)) {
            return resolve(development,
                System.getProperty(development
                    ? "sybevex.discord.devApplicationId" : "sybevex.discord.applicationId"),
                System.getenv(development
                    ? "SYBEVEX_DISCORD_DEV_APPLICATION_ID" : "SYBEVEX_DISCORD_APPLICATION_ID"),
                resource);
        } catch (IOException | RuntimeException unavailable) {
            return null;
        }
    }

    static DiscordPresenceProjection.Application resolve(
        String property, String environment, InputStream resource) throws IOException {
        return resolve(false, property, environment, resource);
    }

    static DiscordPresenceProjection.Application resolve(
        boolean development, String property, String environment, InputStream resource)
        throws IOException {
        String id = property;
        // An overlong property returns null outright rather than falling back to the environment
        // or the resource.
        if (id != null && id.length() > MAXIMUM_BYTES) {
            return null;
        }
        if (id == null || id.isBlank()) {
            id = environment;
        }
        if (id != null && id.length() > MAXIMUM_BYTES) {
            return null;
        }
        if (id == null || id.isBlank()) {
            if (resource == null) {
                return null;
            }
            // Reading one byte past the limit is how an oversized resource is detected without
            // loading all of it.
            byte[] bytes = resource.readNBytes(MAXIMUM_BYTES + 1);
            if (bytes.length > MAXIMUM_BYTES) {
                return null;
            }
            Properties configuration = new Properties();
            String key;
            try {
                configuration.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
                // Malformed escapes end in null like any other invalid
                // packaged identity.
                key = development ? "application.dev.id" : "application.id";
            } catch (IllegalArgumentException invalid) {
                return null;
            }
            id = configuration.getProperty(key);
        }
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            // parseUnsignedLong rejects non-digits and values beyond the unsigned 64-bit range;
            // the Application constructor then requires 17 to 20 digits without a leading zero,
            // and either failure yields null.
            Long.parseUnsignedLong(id.strip());
            return new DiscordPresenceProjection.Application(id.strip(), "sybevex");
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
