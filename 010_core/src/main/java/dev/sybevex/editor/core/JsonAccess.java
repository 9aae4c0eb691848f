/*
 * Static helpers for reading a parsed JSON tree of Map, List, String, Number and Boolean values.
 * Each accessor returns an empty collection or the caller's fallback when a value is missing or
 * has the wrong type, instead of throwing. The casts are unchecked, so keys and elements are not
 * verified.
 */
package dev.sybevex.editor.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class JsonAccess {
    private JsonAccess() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        // null or any non-map value gives an empty unmodifiable map.
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    static String string(Map<String, Object> object, String field, String fallback) {
        return object.get(field) instanceof String value ? value : fallback;
    }

    static double number(Map<String, Object> object, String field, double fallback) {
        return numberValue(object.get(field), fallback);
    }

    /**
     * Accepts numbers and numeric strings. NaN and infinities, including text such as "NaN", give
     * the fallback. For example "1.5" gives 1.5 and "abc" gives the fallback.
     */
    static double numberValue(Object value, double fallback) {
        if (value instanceof Number number) {
            double result = number.doubleValue();
            return Double.isFinite(result) ? result : fallback;
        }
        if (value instanceof String text) {
            try {
                double result = Double.parseDouble(text);
                return Double.isFinite(result) ? result : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    static boolean bool(Map<String, Object> object, String field, boolean fallback) {
        return object.get(field) instanceof Boolean value ? value : fallback;
    }

    /**
     * Fewer than three items returns a copy of fallback, and extra items are ignored. Each
     * component falls back on its own: [1, "x", 3] with fallback {0, 0, 0} gives {1, 0, 3}.
     * fallback needs at least three entries.
     */
    static double[] vector(Object value, double[] fallback) {
        List<Object> items = array(value);
        if (items.size() < 3) return fallback.clone();
        return new double[]{numberValue(items.get(0), fallback[0]),
                numberValue(items.get(1), fallback[1]), numberValue(items.get(2), fallback[2])};
    }
}
