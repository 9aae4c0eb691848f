/*
 * Validates a bug report's subject and detail and encodes them as a two-field JSON object.
 * validate strips both strings, checks their lengths, rejects control characters, then encodes the
 * report to bound its UTF-8 size; valid turns that outcome into a boolean. Each encode call opens
 * a fresh generator from one shared JsonFactory.
 */
package dev.sybevex.editor.fabric;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Input validation and JSON encoding for bug reports. */
final class SybevexDevBugReportPolicy {
    static final int MAX_SUBJECT_LENGTH = 120;
    static final int MAX_DETAIL_LENGTH = 3_500;
    static final int MAX_REQUEST_BYTES = 8_192;
    private static final JsonFactory JSON = new JsonFactory();

    private SybevexDevBugReportPolicy() {
    }

    static Report validate(final String subject, final String detail) {
        final String cleanSubject = requireText(subject, MAX_SUBJECT_LENGTH, "Subject");
        final String cleanDetail = requireText(detail, MAX_DETAIL_LENGTH, "Detail");
        // Runs on stripped text, so a trailing newline or carriage return that strip removed never
        // reaches this check.
        requireControls(cleanSubject, false, "Subject");
        requireControls(cleanDetail, true, "Detail");
        final var report = new Report(cleanSubject, cleanDetail);
        // Measured on the encoded JSON because escaping and multibyte text grow the payload: 3,500
        // characters of three UTF-8 bytes each give 10,500 bytes, over 8,192.
        if (encode(report).getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
            throw new IllegalArgumentException("Bug report exceeds 8 KiB; shorten Detail");
        }
        return report;
    }

    /**
     * Only IllegalArgumentException is caught; a null subject or detail still throws
     * NullPointerException.
     */
    static boolean valid(final String subject, final String detail) {
        try {
            validate(subject, detail);
            return true;
        } catch (final IllegalArgumentException failure) {
            return false;
        }
    }

    static String encode(final Report report) {
        Objects.requireNonNull(report, "report");
        final var output = new StringWriter();
        try (final JsonGenerator generator = JSON.createGenerator(output)) {
            generator.writeStartObject();
            generator.writeStringField("subject", report.subject());
            generator.writeStringField("detail", report.detail());
            generator.writeEndObject();
        } catch (final IOException impossible) {
            throw new IllegalStateException("Could not encode bug report", impossible);
        }
        return output.toString();
    }

    private static String requireText(final String value, final int maximum, final String label) {
        Objects.requireNonNull(value, label);
        final String cleaned = value.strip();
        // Length counts UTF-16 chars after stripping, so whitespace-only input fails and a
        // supplementary character counts twice.
        if (cleaned.isEmpty() || cleaned.length() > maximum) {
            throw new IllegalArgumentException(label + " must contain 1 through " + maximum + " characters");
        }
        return cleaned;
    }

    private static void requireControls(final String value, final boolean multiline, final String label) {
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            // In Detail only newline and tab pass, so a carriage return is rejected there too.
            if (Character.isISOControl(character)
                    && (!multiline || (character != '\n' && character != '\t'))) {
                throw new IllegalArgumentException(label + " contains an unsupported character");
            }
        }
    }

    record Report(String subject, String detail) {
    }
}
