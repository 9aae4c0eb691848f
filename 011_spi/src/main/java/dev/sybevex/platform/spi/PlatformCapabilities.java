/*
 * Immutable version band plus the capability names a platform supports, queried by exact
 * membership.
 */
package dev.sybevex.platform.spi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class PlatformCapabilities {
    private final String versionBand;
    private final Set<String> values;
    /**
     * Copied in insertion order and wrapped read-only, so later edits to the caller's set don't
     * show here.
     */
    public PlatformCapabilities(String versionBand, Set<String> values) { this.versionBand = Objects.requireNonNull(versionBand, "versionBand"); this.values = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(values, "values"))); }
    public String versionBand() { return versionBand; }
    public Set<String> values() { return values; }
    /**
     * A null name throws instead of answering false.
     */
    public boolean has(String capability) { return values.contains(Objects.requireNonNull(capability, "capability")); }
}
