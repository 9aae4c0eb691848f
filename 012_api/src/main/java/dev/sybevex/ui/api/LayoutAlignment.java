/*
 * Four alignment choices; LayoutSpec stores one per axis, defaulting to STRETCH.
 */
package dev.sybevex.ui.api;

public enum LayoutAlignment {
    START,
    CENTER,
    END,
    STRETCH
}
