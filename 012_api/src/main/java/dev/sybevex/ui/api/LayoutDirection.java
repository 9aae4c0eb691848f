/*
 * Three directions; every LayoutSpec must carry exactly one, never null.
 */
package dev.sybevex.ui.api;

public enum LayoutDirection {
    ROW,
    COLUMN,
    OVERLAY
}
