/*
 * Two policies, each with a lowercase wire string and a flag saying whether scale may be
 * composited. fromWireValue maps a string back to its policy.
 */
package dev.sybevex.animation.api;

import java.util.Objects;

/** Declares whether scale may be composited into skeleton slots. */
public enum ScaleChannelPolicy {
    ALLOW("allow", true),
    SUPPRESS("suppress", false);

    private final String wireValue;
    private final boolean allowsScale;

    ScaleChannelPolicy(String wireValue, boolean allowsScale) {
        this.wireValue = wireValue;
        this.allowsScale = allowsScale;
    }

    public String wireValue() { return wireValue; }
    public boolean allowsScale() { return allowsScale; }

    /** Strictly parses a wire value; unknown values are rejected. */
    public static ScaleChannelPolicy fromWireValue(String value) {
        var checked = Objects.requireNonNull(value, "value");
        // Matching is exact and case-sensitive, so "Allow" throws; a null value throws
        // NullPointerException first.
        for (var policy : values()) {
            if (policy.wireValue.equals(checked)) {
                return policy;
            }
        }
        throw new IllegalArgumentException("Unsupported scale channel policy " + checked);
    }
}
