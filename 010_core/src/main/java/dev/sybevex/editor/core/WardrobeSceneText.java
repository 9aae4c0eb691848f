/*
 * Immutable text settings for the wardrobe scene: two visibility flags and a sub-text that is
 * stripped and length-checked, with preset values for the marketplace and inventory views. Each
 * with method builds its copy through the constructor, so every copy is validated again.
 */
package dev.sybevex.editor.core;

import java.util.Objects;

public record WardrobeSceneText(boolean titleVisible, boolean subTextVisible, String subText) {
    public static final int MAXIMUM_TEXT_LENGTH = 96;
    public static final WardrobeSceneText MARKETPLACE =
            new WardrobeSceneText(true, true, "Try before you own");
    public static final WardrobeSceneText INVENTORY =
            new WardrobeSceneText(true, true, "Server-verified Owned Cosmetics");

    public WardrobeSceneText {
        // Strips before measuring, so surrounding whitespace doesn't count toward the limit; an
        // empty sub-text is allowed.
        subText = Objects.requireNonNull(subText, "subText").strip();
        if (subText.length() > MAXIMUM_TEXT_LENGTH) {
            throw new IllegalArgumentException("Wardrobe sub-text exceeds 96 characters");
        }
        // Rejects any control character anywhere, such as an embedded newline or tab.
        for (int index = 0; index < subText.length(); index++) {
            if (Character.isISOControl(subText.charAt(index))) {
                throw new IllegalArgumentException("Wardrobe sub-text contains control characters");
            }
        }
    }

    public WardrobeSceneText withTitleVisible(boolean visible) {
        return new WardrobeSceneText(visible, subTextVisible, subText);
    }

    public WardrobeSceneText withSubTextVisible(boolean visible) {
        return new WardrobeSceneText(titleVisible, visible, subText);
    }

    public WardrobeSceneText withSubText(String changed) {
        return new WardrobeSceneText(titleVisible, subTextVisible, changed);
    }
}
