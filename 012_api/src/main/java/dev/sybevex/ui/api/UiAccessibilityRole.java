/*
 * Accessibility roles; NONE cannot be used for a focusable element.
 */
package dev.sybevex.ui.api;

public enum UiAccessibilityRole {
    NONE,
    GROUP,
    TEXT,
    BUTTON,
    IMAGE,
    STATUS,
    DIALOG
}
