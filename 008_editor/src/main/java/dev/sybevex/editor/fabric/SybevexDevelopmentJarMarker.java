/*
 * Returns the token from a JSON marker resource found through the given class loader, or null for
 * any missing, oversized, malformed or unexpected content. load reads at most 8192 bytes and
 * passes them to parse, which accepts only one flat object with the two known string fields and
 * then checks the schema and token shape.
 */
package dev.sybevex.editor.fabric;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.regex.Pattern;

/// Reads the development issuance token from the jar's marker resource.
final class SybevexDevelopmentJarMarker {
    private static final String RESOURCE = "META-INF/sybevex-dev-issuance.json";
    private static final String SCHEMA = "sybevex.dev-jar-marker.v1";
    private static final int MAXIMUM_BYTES = 8192;
    /**
     * Two segments drawn from letters, digits, underscore and hyphen, joined by one dot: 32 to
     * 4096 characters, then exactly 86.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,4096}\\.[A-Za-z0-9_-]{86}");
    private static final JsonFactory JSON = new JsonFactory();

    private SybevexDevelopmentJarMarker() {
    }

    static String load(ClassLoader loader) {
        try (InputStream input = loader.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                return null;
            }
            // Asking for 8193 bytes makes an oversized resource visible: getting back 8193 rejects
            // it rather than parsing a truncated prefix.
            var bytes = input.readNBytes(MAXIMUM_BYTES + 1);
            if (bytes.length > MAXIMUM_BYTES || input.read() != -1) {
                return null;
            }
            return parse(bytes);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    static String parse(byte[] bytes) throws IOException {
        String schema = null;
        String token = null;
        // Field names seen so far, so a repeated key rejects the marker.
        var fields = new HashSet<String>();
        try (JsonParser parser = JSON.createParser(bytes)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                if (parser.currentToken() != JsonToken.FIELD_NAME) {
                    return null;
                }
                var field = parser.currentName();
                // Object, array, number or null values fail here.
                if (!fields.add(field) || parser.nextToken() != JsonToken.VALUE_STRING) {
                    return null;
                }
                if ("schema".equals(field)) {
                    schema = parser.getValueAsString();
                } else if ("token".equals(field)) {
                    token = parser.getValueAsString();
                } else {
                    return null;
                }
            }
            // Any content after the closing brace, such as a second object, rejects the marker.
            if (parser.nextToken() != null) {
                return null;
            }
        }
        // A missing schema field stays null, which fails the equals check.
        return SCHEMA.equals(schema) && token != null && TOKEN.matcher(token).matches()
            ? token
            : null;
    }
}
