package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One searchable node in the source-ordered editor projection.
 */
public final class UiEditorNode {
    /** Largest supported number of direct children in one projection node. */
    public static final int MAXIMUM_CHILDREN = 10_000;

    private final Identifier id;
    private final String label;
    private final String kind;
    private final UiEditorPath path;
    /**
     * Immutable copy holding at most 10,000 direct children, none of them null. Depth is not
     * limited here.
     */
    private final List<UiEditorNode> children;
    /**
     * Null marks a structural node with nothing to measure; see hasGeometry.
     */
    private final UiEditorGeometry geometry;

    /**
     * Creates a projection node.
     *
     * @param id stable semantic identifier
     * @param label bounded display label
     * @param kind semantic component kind
     * @param path editable document path
     * @param children ordered direct children
     * @param geometry normalized geometry source, or {@code null}
     */
    public UiEditorNode(
        Identifier id,
        String label,
        String kind,
        UiEditorPath path,
        List<UiEditorNode> children,
        UiEditorGeometry geometry
    ) {
        this.id = Objects.requireNonNull(id, "id");
        // The label holds 1 through 16,384 characters and the kind 1 through 128. A null or empty
        // value throws.
        this.label = bounded("label", label, 16_384);
        this.kind = bounded("kind", kind, 128);
        // Unlike a geometry target, this path may be the root.
        this.path = Objects.requireNonNull(path, "path");
        Objects.requireNonNull(children, "children");
        if (children.size() > MAXIMUM_CHILDREN) {
            throw new IllegalArgumentException("Editor node exceeds 10000 children");
        }
        // Copying detaches the children from later changes to the caller's list.
        List<UiEditorNode> copied = new ArrayList<>(children.size());
        for (UiEditorNode child : children) {
            copied.add(Objects.requireNonNull(child, "child"));
        }
        this.children = Collections.unmodifiableList(copied);
        this.geometry = geometry;
    }

    /**
     * Returns a geometry-backed or structural leaf node.
     *
     * @param id stable semantic identifier
     * @param label bounded display label
     * @param kind semantic component kind
     * @param path editable document path
     * @param geometry normalized geometry source, or {@code null}
     * @return immutable node without children
     */
    public static UiEditorNode leaf(
        Identifier id,
        String label,
        String kind,
        UiEditorPath path,
        UiEditorGeometry geometry
    ) {
        return new UiEditorNode(id, label, kind, path, Collections.emptyList(), geometry);
    }

    /**
     * Shared check for label and kind. It rejects null, using name as the message, and then
     * rejects empty or over-long values.
     */
    private static String bounded(String name, String value, int maximumLength) {
        Objects.requireNonNull(value, name);
        if (value.isEmpty() || value.length() > maximumLength) {
            throw new IllegalArgumentException(name + " must contain 1 through "
                + maximumLength + " characters");
        }
        return value;
    }

    /** @return stable semantic identifier */
    public Identifier id() {
        return id;
    }

    /** @return bounded display label */
    public String label() {
        return label;
    }

    /** @return semantic component kind */
    public String kind() {
        return kind;
    }

    /** @return editable document path */
    public UiEditorPath path() {
        return path;
    }

    /** @return immutable ordered direct children */
    public List<UiEditorNode> children() {
        return children;
    }

    /** @return normalized geometry request, or {@code null} */
    public UiEditorGeometry geometry() {
        return geometry;
    }

    /**
     * @return whether this node represents a host-measured renderable node
     */
    public boolean hasGeometry() {
        return geometry != null;
    }
}
