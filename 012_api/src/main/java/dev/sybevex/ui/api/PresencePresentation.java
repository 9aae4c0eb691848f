/*
 * Immutable bundle of the label, theme color token, glyph and narration text shown for one
 * presence state. The constructor is package-private; PresenceState builds one per constant and
 * keeps it. forState returns that stored instance instead of building a new one, so equal states
 * give the same object.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

public final class PresencePresentation {
    private final PresenceState state;
    private final String label;
    private final String colorToken;
    private final PresenceGlyph glyph;
    private final String narration;

    PresencePresentation(
        PresenceState state,
        String label,
        String colorToken,
        PresenceGlyph glyph,
        String narration
    ) {
        this.state = Objects.requireNonNull(state, "state");
        this.label = Objects.requireNonNull(label, "label");
        this.colorToken = Objects.requireNonNull(colorToken, "colorToken");
        this.glyph = Objects.requireNonNull(glyph, "glyph");
        this.narration = Objects.requireNonNull(narration, "narration");
    }

    /**
     * A null state throws NullPointerException with the message "state".
     */
    public static PresencePresentation forState(PresenceState state) {
        return Objects.requireNonNull(state, "state").presentation();
    }

    public PresenceState state() {
        return this.state;
    }

    public String label() {
        return this.label;
    }

    public String colorToken() {
        return this.colorToken;
    }

    public PresenceGlyph glyph() {
        return this.glyph;
    }

    public String narration() {
        return this.narration;
    }
}
