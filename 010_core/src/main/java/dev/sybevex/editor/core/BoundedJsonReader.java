/*
 * Parses a .bbmodel JSON stream into plain Java values and enforces the import limits at two
 * levels. The Jackson factory rejects overlong documents, strings and numbers, and too-deep
 * nesting, while the recursive reader counts every value and checks depth itself. read resets the
 * value counter and hands the first token to readValue. readValue dispatches to readObject and
 * readArray, which loop over tokens and call back into readValue, so one counter spans the whole
 * document. Results are built from LinkedHashMap, ArrayList, String, BigInteger, BigDecimal,
 * Boolean and null.
 */
package dev.sybevex.editor.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BoundedJsonReader {
    private final JsonFactory factory;
    private final ImportLimits limits;
    /**
     * Number of values read in the current document; reset by each read and raised by every
     * readValue call, containers included.
     */
    private int values;

    BoundedJsonReader(ImportLimits limits) {
        this.limits = limits;
        // Numeric literals are capped at 256 characters whatever the limits say; the other caps
        // come from ImportLimits.
        StreamReadConstraints constraints = StreamReadConstraints.builder()
                .maxNestingDepth(limits.maximumJsonDepth())
                .maxStringLength(limits.maximumStringLength())
                .maxNumberLength(256)
                .maxDocumentLength(limits.maximumFileBytes())
                .build();
        this.factory = JsonFactory.builder().streamReadConstraints(constraints).build();
    }

    Object read(InputStream input) throws IOException, EditorImportException {
        // Resetting here means a reused reader starts every file from zero instead of carrying
        // over earlier counts.
        values = 0;
        try (JsonParser parser = factory.createParser(input)) {
            JsonToken first = parser.nextToken();
            if (first == null) {
                throw new EditorImportException("The .bbmodel file is empty");
            }
            Object value = readValue(parser, first, 0);
            // Only one root value is accepted, so input like "{} []" fails instead of having its
            // tail ignored.
            if (parser.nextToken() != null) {
                throw new EditorImportException("Unexpected JSON after the document root");
            }
            return value;
        }
    }

    private Object readValue(JsonParser parser, JsonToken token, int depth)
            throws IOException, EditorImportException {
        values++;
        if (values > limits.maximumJsonValues()) {
            throw new EditorImportException("JSON value count exceeds the import limit");
        }
        // The root sits at depth 0 and each container adds one for its members; with a limit of 2,
        // a scalar inside two nested objects (depth 2) passes, but one more level fails.
        if (depth > limits.maximumJsonDepth()) {
            throw new EditorImportException("JSON nesting exceeds the import limit");
        }
        return switch (token) {
            case START_OBJECT -> readObject(parser, depth + 1);
            case START_ARRAY -> readArray(parser, depth + 1);
            case VALUE_STRING -> parser.getText();
            // Numbers keep full precision as BigInteger or BigDecimal, so callers must convert
            // them to narrower types themselves.
            case VALUE_NUMBER_INT -> parser.getBigIntegerValue();
            case VALUE_NUMBER_FLOAT -> parser.getDecimalValue();
            case VALUE_TRUE -> Boolean.TRUE;
            case VALUE_FALSE -> Boolean.FALSE;
            case VALUE_NULL -> null;
            default -> throw new EditorImportException("Unexpected JSON token: " + token);
        };
    }

    private Map<String, Object> readObject(JsonParser parser, int depth)
            throws IOException, EditorImportException {
        Map<String, Object> object = new LinkedHashMap<>();
        JsonToken token;
        while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
            // A null token at end of input also fails this check.
            if (parser.currentToken() != JsonToken.FIELD_NAME) {
                throw new EditorImportException("Expected a JSON object field");
            }
            String name = parser.currentName();
            token = parser.nextToken();
            if (token == null) {
                throw new EditorImportException("Unexpected end of JSON object");
            }
            // Checked before the value is parsed, so a repeated field is rejected instead of
            // silently replacing the first.
            if (object.containsKey(name)) {
                throw new EditorImportException("Duplicate JSON field: " + name);
            }
            object.put(name, readValue(parser, token, depth));
        }
        return object;
    }

    private List<Object> readArray(JsonParser parser, int depth)
            throws IOException, EditorImportException {
        List<Object> array = new ArrayList<>();
        JsonToken token;
        while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
            if (token == null) {
                throw new EditorImportException("Unexpected end of JSON array");
            }
            array.add(readValue(parser, token, depth));
        }
        return array;
    }
}
