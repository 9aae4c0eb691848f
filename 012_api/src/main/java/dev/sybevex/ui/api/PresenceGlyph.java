/*
 * Four glyph shapes; PresenceState assigns a different one to each state.
 */
package dev.sybevex.ui.api;

public enum PresenceGlyph {
    SOLID_CIRCLE,
    CRESCENT,
    MINUS,
    HOLLOW_CIRCLE
}
