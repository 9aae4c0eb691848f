/*
 * Immutable lookup over four separate token namespaces (colors, metrics, durations and
 * typography), each filled through the Builder and read back by token. The value rules live in the
 * Builder, so the getters only need to report missing tokens. Each getter throws
 * IllegalArgumentException naming the missing token, and NullPointerException for a null token.
 * One token may appear in several namespaces without clashing.
 */
package dev.sybevex.ui.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Immutable semantic theme mapping tokens to colors, metrics, durations, and typography. */
public final class UiTheme {
    private final Map<String, ColorRgba> colors;
    private final Map<String, Double> metrics;
    private final Map<String, Long> durations;
    private final Map<String, Typography> typography;

    /**
     * The maps are copied at build time, so later Builder calls do not affect a theme already
     * built; LinkedHashMap keeps insertion order.
     */
    private UiTheme(Builder builder) {
        this.colors = Collections.unmodifiableMap(new LinkedHashMap<>(builder.colors));
        this.metrics = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metrics));
        this.durations = Collections.unmodifiableMap(new LinkedHashMap<>(builder.durations));
        this.typography = Collections.unmodifiableMap(new LinkedHashMap<>(builder.typography));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Resolves a color token or fails if it is missing. */
    public ColorRgba color(String token) {
        ColorRgba value = colors.get(Objects.requireNonNull(token, "token"));
        if (value == null) {
            throw new IllegalArgumentException("Missing color theme token: " + token);
        }
        return value;
    }

    /** Resolves a finite, non-negative measurement token. */
    public double metric(String token) {
        Double value = metrics.get(Objects.requireNonNull(token, "token"));
        if (value == null) {
            throw new IllegalArgumentException("Missing metric theme token: " + token);
        }
        return value;
    }

    /** Resolves a duration token in milliseconds. */
    public long durationMillis(String token) {
        Long value = durations.get(Objects.requireNonNull(token, "token"));
        if (value == null) {
            throw new IllegalArgumentException("Missing duration theme token: " + token);
        }
        return value;
    }

    /** Resolves a typography token. */
    public Typography typography(String token) {
        Typography value = typography.get(Objects.requireNonNull(token, "token"));
        if (value == null) {
            throw new IllegalArgumentException("Missing typography theme token: " + token);
        }
        return value;
    }

    public static final class Builder {
        private final Map<String, ColorRgba> colors = new LinkedHashMap<>();
        private final Map<String, Double> metrics = new LinkedHashMap<>();
        private final Map<String, Long> durations = new LinkedHashMap<>();
        private final Map<String, Typography> typography = new LinkedHashMap<>();

        public Builder color(String token, ColorRgba value) {
            // Putting a token again replaces its value, and the entry keeps its first position in
            // the LinkedHashMap.
            colors.put(requireToken(token), Objects.requireNonNull(value, "value"));
            return this;
        }

        public Builder metric(String token, double value) {
            // The value is checked before the token, so a call with both a bad value and a bad
            // token reports the value. For example, 0.0 passes while -1.0 and NaN throw.
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) {
                throw new IllegalArgumentException("Theme metrics must be finite and non-negative");
            }
            metrics.put(requireToken(token), value);
            return this;
        }

        public Builder duration(String token, long milliseconds) {
            // Zero is allowed; only negative durations throw.
            if (milliseconds < 0) {
                throw new IllegalArgumentException("Theme durations must be non-negative");
            }
            durations.put(requireToken(token), milliseconds);
            return this;
        }

        public Builder typography(String token, Typography value) {
            typography.put(requireToken(token), Objects.requireNonNull(value, "value"));
            return this;
        }

        public UiTheme build() {
            return new UiTheme(this);
        }

        /**
         * Uses the same 1 to 96 character range as UiStyle tokens, so any token a style can hold
         * is also a valid key here.
         */
        private static String requireToken(String token) {
            Objects.requireNonNull(token, "token");
            if (token.isEmpty() || token.length() > 96) {
                throw new IllegalArgumentException("Theme token must be 1-96 characters");
            }
            return token;
        }
    }
}
