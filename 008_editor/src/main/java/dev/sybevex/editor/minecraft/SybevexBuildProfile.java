/*
 * Loads a classpath properties file once, during class initialization, and serves the chosen
 * profile through static accessors that never reread the resource.
 */
package dev.sybevex.editor.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the internal build preset, falling back to prod when it is missing or unreadable. */
public final class SybevexBuildProfile {
    private static final String RESOURCE = "/assets/sybevex/build-profile.properties";
    /**
     * Computed once at class initialization, so later changes to the resource are not seen.
     */
    private static final Profile PROFILE = load();

    private SybevexBuildProfile() {
    }

    public static boolean development() {
        return PROFILE == Profile.DEV;
    }

    public static String id() {
        return PROFILE.id;
    }

    private static Profile load() {
        // Also catching RuntimeException means a malformed file, such as one with a bad unicode
        // escape that Properties.load rejects, yields PROD instead of failing class
        // initialization.
        try (InputStream input = SybevexBuildProfile.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                return Profile.PROD;
            }
            Properties properties = new Properties();
            properties.load(input);
            return Profile.parse(properties.getProperty("profile"));
        } catch (IOException | RuntimeException ignored) {
            return Profile.PROD;
        }
    }

    private enum Profile {
        DEV("dev"),
        PROD("prod");

        private final String id;

        Profile(String id) {
            this.id = id;
        }

        private static Profile parse(String value) {
            if (value == null) {
                return PROD;
            }
            // Normalizing lets " Dev " resolve to DEV; an unrecognized value such as "staging"
            // falls back to PROD.
            return switch (value.strip().toLowerCase(java.util.Locale.ROOT)) {
                case "dev" -> DEV;
                case "prod" -> PROD;
                default -> PROD;
            };
        }
    }
}
