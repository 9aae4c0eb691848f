/*
 * Holds one immutable diagnostic whose constructor rejects a null severity and bounds each text
 * field: code up to 64 characters, path up to 256, message up to 512.
 */
package dev.sybevex.asset;

import java.util.Objects;

/** A bounded client diagnostic. */
public final class ValidationIssue {
    public enum Severity { WARNING, ERROR }

    private final Severity severity;
    private final String code;
    private final String path;
    private final String message;

    public ValidationIssue(Severity severity, String code, String path, String message) {
        this.severity = Objects.requireNonNull(severity, "severity");
        this.code = requireText("code", code, 64);
        this.path = requireText("path", path, 256);
        this.message = requireText("message", message, 512);
    }

    private static String requireText(String field, String value, int maxLength) {
        Objects.requireNonNull(value, field);
        // Null text throws NullPointerException naming the field; empty or overlong text throws
        // IllegalArgumentException, so a 513-character message gives "message must be 1-512
        // characters".
        if (value.isEmpty() || value.length() > maxLength) {
            throw new IllegalArgumentException(field + " must be 1-" + maxLength + " characters");
        }
        return value;
    }

    public Severity severity() { return severity; }
    public String code() { return code; }
    public String path() { return path; }
    public String message() { return message; }
}
