/*
 * Carries every validation issue as an IllegalArgumentException, with the issues in the message.
 * The list is copied into an array, and issues() returns a fresh read-only copy, so later list
 * changes do not affect it.
 */
package dev.sybevex.cosmetic.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Exception containing the list of cosmetic validation issues. */
public final class CosmeticValidationException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;
    private final String[] issues;

    public CosmeticValidationException(List<String> issues) {
        super("Cosmetic validation failed: " + issues);
        this.issues = issues.toArray(new String[issues.size()]);
    }

    public List<String> issues() { return Collections.unmodifiableList(Arrays.asList(issues.clone())); }
}
