/*
 * Immutable accessibility description: a role, optional label and narration, whether the element
 * takes focus, and its focus order. The none, descriptive and focusable factories cover common
 * cases, and all go through the constructor's checks. A focusable element must have a role other
 * than NONE, and focus order may never be negative.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

public final class UiAccessibility {
    /**
     * Shared instance returned by none(); it passes validation only because it is not focusable.
     */
    private static final UiAccessibility NONE =
        new UiAccessibility(UiAccessibilityRole.NONE, null, null, false, 0);

    private final UiAccessibilityRole role;
    private final String label;
    private final String narration;
    private final boolean focusable;
    private final int focusOrder;

    public UiAccessibility(
        UiAccessibilityRole role,
        String label,
        String narration,
        boolean focusable,
        int focusOrder
    ) {
        this.role = Objects.requireNonNull(role, "role");
        this.label = optionalText("label", label);
        this.narration = optionalText("narration", narration);
        this.focusable = focusable;
        // Checked even for non-focusable elements, where the order is otherwise just stored.
        if (focusOrder < 0) {
            throw new IllegalArgumentException("focusOrder must be non-negative");
        }
        // E.g. focusable(UiAccessibilityRole.NONE, ...) throws here, while descriptive(NONE, ...)
        // is allowed.
        if (focusable && role == UiAccessibilityRole.NONE) {
            throw new IllegalArgumentException("Focusable UI requires an accessibility role");
        }
        this.focusOrder = focusOrder;
    }

    public static UiAccessibility none() {
        return NONE;
    }

    public static UiAccessibility descriptive(
        UiAccessibilityRole role,
        String label,
        String narration
    ) {
        // Never focusable, with focus order 0.
        return new UiAccessibility(role, label, narration, false, 0);
    }

    public static UiAccessibility focusable(
        UiAccessibilityRole role,
        String label,
        String narration,
        int focusOrder
    ) {
        // The role must not be NONE, or the constructor throws.
        return new UiAccessibility(role, label, narration, true, focusOrder);
    }

    /**
     * Null means "absent" and is kept as null; an empty string is rejected rather than treated as
     * absent, and the limit is 16384 UTF-16 chars.
     */
    private static String optionalText(String label, String value) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty() || value.length() > 16_384) {
            throw new IllegalArgumentException(label + " must be 1-16384 characters");
        }
        return value;
    }

    public UiAccessibilityRole role() { return this.role; }
    public String label() { return this.label; }
    public String narration() { return this.narration; }
    public boolean focusable() { return this.focusable; }
    public int focusOrder() { return this.focusOrder; }
}
