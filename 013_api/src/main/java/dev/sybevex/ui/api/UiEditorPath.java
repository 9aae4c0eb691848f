package dev.sybevex.ui.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Typed structural path into a JSON-like creator document.
 */
public final class UiEditorPath {
    /** Largest supported segment count for one component path. */
    public static final int MAXIMUM_SEGMENTS = 64;
    /** Largest supported length of one palette-enforced object key. */
    public static final int MAXIMUM_KEY_LENGTH = 256;

    /**
     * Shared empty path. Calling parent() on the root returns this same instance.
     */
    private static final UiEditorPath ROOT =
        new UiEditorPath(Collections.emptyList());

    private final List<Segment> segments;

    private UiEditorPath(List<Segment> segments) {
        // Every construction copies, so a path built from subList in parent() holds no view of its
        // child's list.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
    }

    /** @return path identifying the document root */
    public static UiEditorPath root() {
        return ROOT;
    }

    /**
     * Creates a path from ordered object keys and list indices.
     *
     * @param values ordered {@link String} keys and {@link Integer} indices
     * @return immutable path
     * @throws NullPointerException when {@code values} is null
     * @throws IllegalArgumentException for null or unsupported values, unsafe
     *     keys, negative indices, or too many segments
     */
    public static UiEditorPath of(Object... values) {
        Objects.requireNonNull(values, "values");
        UiEditorPath path = root();
        for (Object value : values) {
            // Each value goes through append, so the key and index rules and the 64-segment limit
            // apply to every value. A null element fails both instanceof checks and throws
            // IllegalArgumentException.
            if (value instanceof String key) {
                path = path.append(key);
            } else if (value instanceof Integer index) {
                path = path.append(index);
            } else {
                throw new IllegalArgumentException(
                    "Editor path segments must be String or Integer values"
                );
            }
        }
        return path;
    }

    /** @return a copy with the object {@code key} appended */
    public UiEditorPath append(String key) {
        return append(Segment.key(key));
    }

    /** @return a copy with the list {@code index} appended */
    public UiEditorPath append(int index) {
        return append(Segment.index(index));
    }

    private UiEditorPath append(Segment segment) {
        // Checked before adding, so a path holds at most 64 segments. Appending to a 64-segment
        // path throws.
        if (segments.size() == MAXIMUM_SEGMENTS) {
            throw new IllegalArgumentException(
                "Editor path exceeds 64 segments"
            );
        }
        // Paths are immutable, so each append builds a new list and leaves this path unchanged.
        List<Segment> next = new ArrayList<>(segments);
        next.add(segment);
        return new UiEditorPath(next);
    }

    /**
     * @return direct parent, or this path when this is the root
     */
    public UiEditorPath parent() {
        if (segments.isEmpty()) {
            return this;
        }
        return new UiEditorPath(
            segments.subList(0, segments.size() - 1)
        );
    }

    /**
     * Returns whether {@code prefix} identifies this path or an ancestor.
     *
     * @param prefix candidate ancestor or identical path
     * @return {@code true} when {@code prefix} is an ancestor or identical
     */
    public boolean startsWith(UiEditorPath prefix) {
        Objects.requireNonNull(prefix, "prefix");
        // The root is a prefix of every path, and every path is a prefix of itself. For example,
        // $.a[0] starts with $.a but not with $.a[1] or $.b.
        return prefix.segments.size() <= segments.size()
            && segments.subList(0, prefix.segments.size())
                .equals(prefix.segments);
    }

    /** @return whether this path identifies the document root */
    public boolean isRoot() {
        return segments.isEmpty();
    }

    /** @return ordered segment count */
    public int size() {
        return segments.size();
    }

    /**
     * Returns the segment at {@code index}.
     *
     * @param index zero-based segment position
     * @return path segment
     */
    public Segment segment(int index) {
        return segments.get(index);
    }

    /** @return immutable ordered segments */
    public List<Segment> segments() {
        return segments;
    }

    /** @return ordered segment keys and indices */
    public List<Object> values() {
        List<Object> values = new ArrayList<>(segments.size());
        for (Segment segment : segments) {
            // Keys become String and indices become Integer, matching what of() accepts, so
            // of(p.values().toArray()) equals p.
            values.add(segment.isKey() ? segment.key() : segment.index());
        }
        return Collections.unmodifiableList(values);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof UiEditorPath that
            && segments.equals(that.segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        // For example, of("items", 2, "label") renders as $.items[2].label.
        StringBuilder value = new StringBuilder("$");
        for (Segment segment : segments) {
            if (segment.isKey()) {
                value.append('.').append(segment.key());
            } else {
                value.append('[').append(segment.index()).append(']');
            }
        }
        return value.toString();
    }

    /** One object-key or list-index segment in an editor path. */
    public static final class Segment {
        private final String key;
        /**
         * Key segments store -1 here and index segments store a null key, so equals and hashCode
         * never confuse a key with an index.
         */
        private final int index;

        private Segment(String key, int index) {
            this.key = key;
            this.index = index;
        }

        /**
         * Returns an object-key segment.
         *
         * @param value non-empty object key
         * @return path segment
         */
        public static Segment key(String value) {
            Objects.requireNonNull(value, "value");
            // Rejects empty keys, keys over 256 characters, and the names __proto__, prototype and
            // constructor.
            if (value.isEmpty() || value.length() > MAXIMUM_KEY_LENGTH
                || "__proto__".equals(value)
                || "prototype".equals(value)
                || "constructor".equals(value)) {
                throw new IllegalArgumentException(
                    "Unsafe editor path key: " + value
                );
            }
            return new Segment(value, -1);
        }

        /**
         * Returns a list-index segment.
         *
         * @param value zero-based index
         * @return path segment
         */
        public static Segment index(int value) {
            // Zero is the first valid index. There is no upper bound besides the int range.
            if (value < 0) {
                throw new IllegalArgumentException(
                    "Editor path indices must be non-negative"
                );
            }
            return new Segment(null, value);
        }

        /** @return {@code true} when this segment is an object key */
        public boolean isKey() {
            return key != null;
        }

        /**
         * Returns the object {@code key}.
         *
         * @return object key
         * @throws IllegalStateException when this segment is an index
         */
        public String key() {
            if (!isKey()) {
                throw new IllegalStateException(
                    "This editor path segment is an index"
                );
            }
            return key;
        }

        /**
         * Returns the list {@code index}.
         *
         * @return zero-based index
         * @throws IllegalStateException when this segment is a key
         */
        public int index() {
            if (isKey()) {
                throw new IllegalStateException(
                    "This editor path segment is a key"
                );
            }
            return index;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Segment that)) {
                return false;
            }
            return index == that.index && Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, index);
        }
    }
}
