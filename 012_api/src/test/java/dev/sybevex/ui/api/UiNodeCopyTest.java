/*
 * Checks that a withStyle copy of a node keeps its template id and takes the new corner radius,
 * and that style rules still apply: a radius of 0.6 is refused, 0.5 is accepted, and a presence
 * indicator refuses a replacement shape style using color.other.
 */
package dev.sybevex.ui.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.sybevex.core.Identifier;
import org.junit.jupiter.api.Test;

class UiNodeCopyTest {
    @Test
    void copiesKeepTemplatesAndTheNodeRules() {
        UiNode head = UiComponents.panel(Identifier.of("test", "head"), LayoutSpec.fixed(8, 8), UiStyle.none())
                .withTemplate(UiEditorStyles.PLAYER_HEAD);
        UiNode rounded = head.withStyle(head.style().withCornerRadius(0.5));
        assertEquals(UiEditorStyles.PLAYER_HEAD, rounded.templateId());
        assertEquals(0.5, rounded.style().cornerRadius());

        assertThrows(IllegalArgumentException.class, () -> UiStyle.none().withCornerRadius(0.6));
        UiNode presence = UiComponents.presenceIndicator(Identifier.of("test", "dot"), PresenceState.ONLINE,
                LayoutSpec.fixed(8, 8), UiStyle.none());
        assertThrows(IllegalArgumentException.class,
                () -> presence.withStyle(UiStyle.shape("color.other", null, null)));
    }
}
