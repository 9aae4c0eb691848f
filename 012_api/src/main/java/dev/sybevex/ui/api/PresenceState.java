/*
 * Four presence states. Each constant builds its PresencePresentation in its constructor from a
 * label, a ThemeTokens color key, a distinct glyph and narration text. The presentation holds a
 * back-reference, so presentation().state() returns the same constant.
 */
package dev.sybevex.ui.api;

public enum PresenceState {
    ONLINE(
        "Online",
        ThemeTokens.COLOR_PRESENCE_ONLINE,
        PresenceGlyph.SOLID_CIRCLE,
        "Status: Online"
    ),
    IDLE(
        "Idle",
        ThemeTokens.COLOR_PRESENCE_IDLE,
        PresenceGlyph.CRESCENT,
        "Status: Idle"
    ),
    DND(
        "Do Not Disturb",
        ThemeTokens.COLOR_PRESENCE_DND,
        PresenceGlyph.MINUS,
        "Status: Do Not Disturb"
    ),
    OFFLINE(
        "Offline",
        ThemeTokens.COLOR_PRESENCE_OFFLINE,
        PresenceGlyph.HOLLOW_CIRCLE,
        "Status: Offline"
    );

    private final PresencePresentation presentation;

    PresenceState(String label, String colorToken, PresenceGlyph glyph, String narration) {
        // The constant is passed in while it is still being built; the presentation only stores
        // the reference and reads nothing from it.
        this.presentation = new PresencePresentation(this, label, colorToken, glyph, narration);
    }

    public PresencePresentation presentation() {
        return this.presentation;
    }
}
