/*
 * Holds a minimum and a maximum tested Minecraft version string, plus sets of supported bands and
 * required capabilities. The constructor checks lengths and copies both sets into unmodifiable
 * sets that keep insertion order. supports answers whether a given platform band and capability
 * set satisfy the profile; the version strings are stored and returned but never compared here.
 */
package dev.sybevex.asset;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Platform compatibility requirements for an asset. */
public final class CompatibilityProfile {
    private final String minimumMinecraft;
    private final String maximumTestedMinecraft;
    private final Set<String> supportedBands;
    private final Set<String> requiredCapabilities;

    public CompatibilityProfile(String minimumMinecraft,
                                String maximumTestedMinecraft,
                                Set<String> supportedBands,
                                Set<String> requiredCapabilities) {
        this.minimumMinecraft = requireVersion("minimumMinecraft", minimumMinecraft);
        this.maximumTestedMinecraft = requireVersion(
                "maximumTestedMinecraft", maximumTestedMinecraft);
        this.supportedBands = immutableStrings("supportedBands", supportedBands);
        this.requiredCapabilities = immutableStrings(
                "requiredCapabilities", requiredCapabilities);
    }

    /**
     * Only length is checked, 1-32 characters; no version format is parsed, so any non-empty text
     * of that length is accepted.
     */
    private static String requireVersion(String name, String value) {
        Objects.requireNonNull(value, name);
        if (value.isEmpty() || value.length() > 32) {
            throw new IllegalArgumentException(name + " must be 1-32 characters");
        }
        return value;
    }

    /**
     * The copy keeps the caller's iteration order and drops duplicates, and later changes to the
     * caller's set do not reach the profile. A null entry, an empty entry or one over 64
     * characters throws.
     */
    private static Set<String> immutableStrings(String name, Set<String> values) {
        Objects.requireNonNull(values, name);
        LinkedHashSet<String> copy = new LinkedHashSet<>();
        for (String value : values) {
            Objects.requireNonNull(value, name + " entry");
            if (value.isEmpty() || value.length() > 64) {
                throw new IllegalArgumentException(name + " entries must be 1-64 characters");
            }
            copy.add(value);
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * An empty supportedBands set accepts every band, and an empty requirement set always passes
     * containsAll. With bands {a, b} and required {x}, supports("a", {x, y}) is true, but
     * supports("c", {x}) and supports("a", {y}) are false.
     */
    public boolean supports(String platformBand, Set<String> platformCapabilities) {
        Objects.requireNonNull(platformBand, "platformBand");
        Objects.requireNonNull(platformCapabilities, "platformCapabilities");
        return (supportedBands.isEmpty() || supportedBands.contains(platformBand))
                && platformCapabilities.containsAll(requiredCapabilities);
    }

    public String minimumMinecraft() { return minimumMinecraft; }
    public String maximumTestedMinecraft() { return maximumTestedMinecraft; }
    public Set<String> supportedBands() { return supportedBands; }
    public Set<String> requiredCapabilities() { return requiredCapabilities; }
}
