package dev.sybevex.ui.api;

import dev.sybevex.core.Identifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Persistent semantic style view for the declared editor component subset.
 */
public final class UiEditorStyles {
    /** Built-in dynamic template identifier for the owning player's synchronized head. */
    public static final Identifier PLAYER_HEAD =
        Identifier.of("sybevex", "player-head");
    /**
     * Shared empty style view.
     */
    public static final UiEditorStyles EMPTY = new UiEditorStyles(
        Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptyMap()
    );

    /**
     * @return required radius of {@code value}
     */
    public static double validateRadius(double value) {
        // The range is inclusive from 0.0 through 0.5. NaN and infinities are rejected by the
        // finiteness check.
        if (!Double.isFinite(value) || value < 0.0 || value > 0.5) {
            throw new IllegalArgumentException(
                "Corner radius must be between 0 and 0.5"
            );
        }
        return value;
    }

    /**
     * At most 64 templates, each radius validated.
     */
    private final Map<Identifier, Double> templates;

    /**
     * Every value is either a key of templates or PLAYER_HEAD.
     */
    private final Map<Identifier, Identifier> assignments;

    /**
     * At most 2048 per-node overrides.
     */
    private final Map<Identifier, Double> radii;
    /**
     * Creates styles with {@code templates}, {@code assignments}, and {@code radii}.
     *
     * @param templates style templates keyed by template identifier
     * @param assignments component style-template assignments keyed by semantic editor node
     * @param radii normalized per-node corner radius overrides from 0 through 0.5
     * @throws IllegalArgumentException when an assignment references an absent
     * template or a radius the style vocabulary does not permit
     */
    public UiEditorStyles(
        Map<Identifier, Double> templates,
        Map<Identifier, Identifier> assignments,
        Map<Identifier, Double> radii
    ) {
        // Templates must be copied before the assignment loop, which checks this.templates. Both
        // maps reuse copyRadii, so an oversized template map also reports too many radius entries.
        this.templates = copyRadii(templates, 64);
        this.radii = copyRadii(radii, 2048);
        Objects.requireNonNull(assignments, "assignments");
        if (assignments.size() > 2048) {
            throw new IllegalArgumentException("Too many style assignments");
        }
        Map<Identifier, Identifier> copied = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Identifier> entry
            : assignments.entrySet()) {
            Identifier template = Objects.requireNonNull(
                entry.getValue(),
                "template"
            );
            // PLAYER_HEAD is accepted without a template entry, so radius() for a node assigned to
            // it returns null unless templates also holds that identifier.
            if (!this.templates.containsKey(template)
                && !PLAYER_HEAD.equals(template)) {
                throw new IllegalArgumentException("Unknown template");
            }
            copied.put(
                Objects.requireNonNull(entry.getKey(), "node"),
                template
            );
        }
        this.assignments = Collections.unmodifiableMap(copied);
    }

    private static Map<Identifier, Double> copyRadii(
        Map<Identifier, Double> source,
        int maximum
    ) {
        Objects.requireNonNull(source, "radii");
        if (source.size() > maximum) {
            throw new IllegalArgumentException("Too many radius entries");
        }
        Map<Identifier, Double> result = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Double> entry : source.entrySet()) {
            // A null radius value throws NullPointerException when it is unboxed for
            // validateRadius.
            result.put(
                Objects.requireNonNull(entry.getKey(), "id"),
                validateRadius(entry.getValue())
            );
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns the effective radius for {@code node}.
     *
     * @param node semantic editor node
     * @param defaultTemplate template used when the component has no assignment
     * @return stored override, assigned template radius, or default template radius
     */
    public Double radius(Identifier node, Identifier defaultTemplate) {
        // Lookup order is the per-node override, then the node's assignment, then defaultTemplate.
        // Null is returned when the chosen template has no entry.
        Double own = radii.get(node);
        if (own != null) {
            return own;
        }
        Identifier template = assignments.containsKey(node)
            ? assignments.get(node)
            : defaultTemplate;
        return templates.get(template);
    }
    /**
     * Returns named style templates.
     *
     * @return map of template identifier to normalized corner radius
     */
    public Map<Identifier, Double> templates() {
        return templates;
    }

    /**
     * Returns component assignments to style templates.
     *
     * @return map of editor node identifier to template identifier
     */
    public Map<Identifier, Identifier> assignments() {
        return assignments;
    }

    /**
     * Returns per-component radius overrides.
     *
     * @return map of editor node identifier to normalized corner radius
     */
    public Map<Identifier, Double> radii() {
        return radii;
    }

    /**
     * Returns whether no template, assignment, or radius override is present.
     *
     * @return {@code true} when this style view contains no data
     */
    public boolean isEmpty() {
        return templates.isEmpty() && assignments.isEmpty()
            && radii.isEmpty();
    }
}
