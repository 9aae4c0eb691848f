package dev.sybevex.ui.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Typed source of truth for one editor geometry resolution.
 *
 * <p>The target is always a document path. Workspace relationships are
 * normalized fixed rectangles whose labels are display metadata only.</p>
 */
public final class UiEditorGeometry {
    /** Largest supported shipped-workspace context depth. */
    public static final int MAXIMUM_CONTEXT_STEPS = 64;

    /**
     * Never the root path. A geometry always targets a value inside the document.
     */
    private final UiEditorPath targetPath;
    private final List<Step> context;

    /**
     * Creates a geometry instruction.
     *
     * @param targetPath target editable document path
     * @param context ordered containment context
     */
    public UiEditorGeometry(UiEditorPath targetPath, List<Step> context) {
        this.targetPath = requireNonRoot(targetPath, "targetPath");
        Objects.requireNonNull(context, "context");
        // Exactly 64 steps is accepted and 65 throws. An empty list means there is no ancestor
        // context.
        if (context.size() > MAXIMUM_CONTEXT_STEPS) {
            throw new IllegalArgumentException("Editor geometry exceeds 64 context steps");
        }
        // Copying detaches the stored context from later changes to the caller's list, and a null
        // step fails here rather than when it is used.
        List<Step> copied = new ArrayList<>(context.size());
        for (Step step : context) {
            copied.add(Objects.requireNonNull(step, "step"));
        }
        this.context = Collections.unmodifiableList(copied);
    }

    /**
     * Returns geometry with no ancestor context.
     *
     * @param targetPath target editable document path
     * @return editor geometry
     */
    public static UiEditorGeometry at(UiEditorPath targetPath) {
        return new UiEditorGeometry(targetPath, Collections.emptyList());
    }

    /** @return target editable document path */
    public UiEditorPath targetPath() {
        return targetPath;
    }

    /** @return immutable ordered containment context */
    public List<Step> context() {
        return context;
    }

    private static UiEditorPath requireNonRoot(UiEditorPath path, String label) {
        Objects.requireNonNull(path, label);
        if (path.isRoot()) {
            throw new IllegalArgumentException(label + " must identify a document value");
        }
        return path;
    }

    /**
     * A single explicitly typed geometry step.
     */
    public static final class Step {
        /**
         * Exactly one of path and rectangle is set. fromPath leaves rectangle and label null, and
         * fixed leaves path null, so isDocumentPath tells the two kinds apart.
         */
        private final UiEditorPath path;
        private final UiRect rectangle;
        private final String label;

        private Step(UiEditorPath path, UiRect rectangle, String label) {
            this.path = path;
            this.rectangle = rectangle;
            this.label = label;
        }

        /**
         * Returns a document-resolved relationship {@code path}.
         *
         * @param path document path
         * @return geometry step
         */
        public static Step fromPath(UiEditorPath path) {
            // A root path is rejected here, as it is for the target.
            return new Step(requireNonRoot(path, "path"), null, null);
        }

        /**
         * Returns a fixed workspace {@code rectangle}.
         *
         * @param rectangle normalized fixed rectangle
         * @return geometry step
         */
        public static Step fixed(UiRect rectangle) {
            return fixed(null, rectangle);
        }

        /**
         * Returns a fixed workspace {@code rectangle} with {@code label}.
         *
         * @param label display label, or {@code null} when unlabeled
         * @param rectangle normalized fixed rectangle
         * @return geometry step
         */
        public static Step fixed(String label, UiRect rectangle) {
            Objects.requireNonNull(rectangle, "rectangle");
            // Only width and height are checked here; the origin is not bounded by this factory.
            if (rectangle.width() <= 0.0 || rectangle.height() <= 0.0) {
                throw new IllegalArgumentException("Fixed editor rectangles must have positive dimensions");
            }
            // Null means unlabeled. An empty label is rejected rather than treated as unlabeled.
            if (label != null && (label.isEmpty() || label.length() > 512)) {
                throw new IllegalArgumentException("Editor geometry labels must contain 1 through 512 characters");
            }
            return new Step(null, rectangle, label);
        }

        /** @return whether this step is document-backed */
        public boolean isDocumentPath() {
            return path != null;
        }

        /** @return document path, or {@code null} when this step is fixed */
        public UiEditorPath path() {
            return path;
        }

        /** @return fixed rectangle, or {@code null} when this step is document-backed */
        public UiRect rectangle() {
            return rectangle;
        }

        /** @return optional display label for a fixed step */
        public String label() {
            return label;
        }
    }
}
