/*
 * Read-only set of capability keys that a host reports, matched by exact string.
 */
package dev.sybevex.ui.spi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Runtime capabilities exposed by a host adapter. */
public final class UiHostCapabilities {
    private final Set<String> values;

    public UiHostCapabilities(final Set<String> values) {
        // Copying keeps the caller's order, merges duplicates and ignores later changes to the
        // passed set.
        this.values = Collections.unmodifiableSet(new LinkedHashSet<String>(Objects.requireNonNull(values, "values")));
    }

    /**
     * A null key throws instead of returning false.
     */
    public boolean has(final String capability) { return values.contains(Objects.requireNonNull(capability, "capability")); }
    public Set<String> values() { return values; }
}
