/*
 * Pairs a possibly null value with an unmodifiable copy of its issues; it is valid only with a
 * value present and no ERROR issue, so WARNING issues alone leave it valid.
 */
package dev.sybevex.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** The result of a local client-side validation pass. */
public final class ValidationResult<T> {
    private final T value;
    private final List<ValidationIssue> issues;

    public ValidationResult(T value, List<ValidationIssue> issues) {
        this.value = value;
        // Copying means later changes to the caller's list do not reach this result.
        this.issues = Collections.unmodifiableList(new ArrayList<>(
                Objects.requireNonNull(issues, "issues")
        ));
    }

    public boolean valid() {
        if (value == null) {
            return false;
        }
        for (ValidationIssue issue : issues) {
            if (issue.severity() == ValidationIssue.Severity.ERROR) {
                return false;
            }
        }
        return true;
    }

    public T value() {
        // Reading a failed result throws rather than returning null.
        if (!valid()) {
            throw new IllegalStateException("Cannot read an invalid result");
        }
        return value;
    }

    public List<ValidationIssue> issues() {
        return issues;
    }
}
