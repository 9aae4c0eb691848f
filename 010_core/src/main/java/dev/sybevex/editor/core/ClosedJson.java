/*
 * Reads values from an already-parsed JSON tree made of Maps, Lists, Strings and Numbers, and
 * turns each shape mismatch into an EditorImportException whose message starts with the caller's
 * label. object turns a value into a string-keyed map, which requireFields checks for an exact key
 * set and which string, integer and integerInt read as typed fields. map builds insertion-ordered
 * maps from alternating key and value arguments.
 */
package dev.sybevex.editor.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class ClosedJson {
    private ClosedJson() {}

    /**
     * Copies into a LinkedHashMap that keeps the source's iteration order; a single non-string key
     * rejects the whole object.
     */
    static Map<String, Object> object(Object value, String label) throws EditorImportException {
        if (!(value instanceof Map<?, ?> raw)) {
            throw new EditorImportException(label + " must be an object");
        }
        var result = new LinkedHashMap<String, Object>();
        for (var entry : raw.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new EditorImportException(label + " has a non-string field name");
            }
            result.put(key, entry.getValue());
        }
        return result;
    }

    /**
     * Returns the same list without copying or checking its elements.
     */
    static List<?> array(Object value, String label) throws EditorImportException {
        if (!(value instanceof List<?> result)) {
            throw new EditorImportException(label + " must be an array");
        }
        return result;
    }

    static String string(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        // A missing field reads as null, fails the type test, and reports the same message as a
        // wrong type.
        var value = object.get(field);
        if (!(value instanceof String result)) {
            throw new EditorImportException(label + " " + field + " must be a string");
        }
        return result;
    }

    static long integer(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        var value = object.get(field);
        if (!(value instanceof Number number)) {
            throw new EditorImportException(label + " " + field + " must be an integer");
        }
        try {
            // Exact conversion rejects fractions and values beyond long range. For example, a
            // BigDecimal 3.0 returns 3, while 2.5 throws ArithmeticException, which is rethrown as
            // an import error.
            if (number instanceof BigDecimal decimal) {
                return decimal.longValueExact();
            }
            if (number instanceof BigInteger integer) {
                return integer.longValueExact();
            }
        } catch (ArithmeticException exception) {
            throw new EditorImportException(label + " " + field + " must be an integer",
                    exception);
        }
        // Other Number types must survive a round trip through double. A Double 2.5 gives asLong
        // 2, and 2.5 != 2.0 rejects it; NaN and infinities fail the finiteness test.
        double asDouble = number.doubleValue();
        long asLong = number.longValue();
        if (!Double.isFinite(asDouble) || asDouble != asLong) {
            throw new EditorImportException(label + " " + field + " must be an integer");
        }
        return asLong;
    }

    static int integerInt(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        long value = integer(object, field, label);
        // Narrows after the long check; for example, 2147483648 is one past Integer.MAX_VALUE and
        // is rejected.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new EditorImportException(label + " " + field + " is outside integer range");
        }
        return (int) value;
    }

    static void requireFields(Map<String, Object> object, String label, String... fields)
            throws EditorImportException {
        // Set equality ignores order and rejects both absent and extra keys; a name repeated in
        // fields collapses to one entry.
        if (!object.keySet().equals(new LinkedHashSet<>(List.of(fields)))) {
            throw new EditorImportException(label + " has missing or unknown fields");
        }
    }

    static LinkedHashMap<String, Object> map(Object... entries) {
        var result = new LinkedHashMap<String, Object>();
        // Arguments alternate key, value; a repeated key overwrites the earlier value but keeps
        // its first position.
        for (int index = 0; index < entries.length; index += 2) {
            result.put((String) entries[index], entries[index + 1]);
        }
        return result;
    }
}
