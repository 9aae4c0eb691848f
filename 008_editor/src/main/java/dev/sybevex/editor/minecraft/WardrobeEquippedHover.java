package dev.sybevex.editor.minecraft;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Tracks the currently hovered worn-overlay source plus every card's
 * equipped-state transition.
 */
final class WardrobeEquippedHover {
    private final Map<String, Boolean> cardEquipment = new HashMap<>();
    private final Set<String> suppressedCardHovers = new HashSet<>();
    private Path source;

    /**
     * Suppresses the hover of a card that became equipped while hovered, until it
     * is no longer both equipped and hovered.
     */
    boolean frameHover(String cardId, boolean equipped, boolean hovered) {
        // An unseen card yields null, not FALSE, so a card first seen already equipped and hovered
        // is not suppressed.
        Boolean previouslyEquipped = cardEquipment.put(cardId, equipped);
        if (equipped && hovered) {
            if (Boolean.FALSE.equals(previouslyEquipped)) {
                suppressedCardHovers.add(cardId);
            }
            return !suppressedCardHovers.contains(cardId);
        }
        // Any frame that is not both equipped and hovered lifts the suppression.
        suppressedCardHovers.remove(cardId);
        if (!equipped && !hovered) {
            // Idle cards are forgotten, so the map only holds cards that are equipped or hovered.
            cardEquipment.remove(cardId);
        }
        return hovered;
    }

    Transition update(Path nextSource) {
        // Normalizing first makes different spellings of the same path count as UNCHANGED.
        Path next = normalize(nextSource);
        if (Objects.equals(source, next)) return Transition.UNCHANGED;
        Transition transition = source == null ? Transition.ENTERED
            : next == null ? Transition.EXITED : Transition.SWITCHED;
        source = next;
        return transition;
    }

    boolean active() {
        return source != null;
    }

    Path source() {
        return source;
    }

    private static Path normalize(Path source) {
        return source == null ? null : source.toAbsolutePath().normalize();
    }

    /** How the hovered source changed between two updates. */
    enum Transition {
        UNCHANGED,
        ENTERED,
        SWITCHED,
        EXITED
    }
}
