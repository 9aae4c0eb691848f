/*
 * Lays out the six friend actions in a popup menu and gives each action's label; an action's index
 * in ACTIONS is the row index passed to row. HEIGHT is 8 + 6·22 + 12 = 152.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.ui.api.UiRect;

import java.util.List;

/** Render-free layout and labels for the friend actions menu. */
final class SybevexFriendActionsMenu {
    static final List<String> ACTIONS = List.of("invite", "request", "favorite", "unfriend", "block", "profile");
    static final int HEIGHT = 8 + ACTIONS.size() * 22 + 12;

    private SybevexFriendActionsMenu() {
    }

    static UiRect placement(double x, double y, int width, int height) {
        // Clamps the menu to a 4 px inset: on a 300×200 screen, a request at (250, 100) gives
        // 174×152 at (122, 44).
        int menuWidth = Math.min(174, Math.max(0, width - 8)), menuHeight = Math.min(HEIGHT, Math.max(0, height - 8));
        return new UiRect(Math.max(4, Math.min(x, width - menuWidth - 4)), Math.max(4, Math.min(y, height - menuHeight - 4)), menuWidth, menuHeight);
    }

    static UiRect row(UiRect menu, int index) {
        // Extra 6 px gaps before the third and the sixth row split the actions into groups.
        int offset = 4 + index * 22 + (index >= 2 ? 6 : 0) + (index >= 5 ? 6 : 0);
        // Row 5 starts at 4 + 110 + 12 = 126 and ends at 148, inside the 152 px menu; the
        // intersection trims rows when the menu was shrunk.
        return new UiRect(menu.x() + 4, menu.y() + offset, Math.max(0, menu.width() - 8), 22).intersection(menu);
    }

    static String label(String action, boolean favorite) {
        return switch (action) {
            case "invite" -> "Invite";
            case "request" -> "Join request";
            case "favorite" -> favorite ? "Unfavorite" : "Favorite";
            case "unfriend" -> "Unfriend";
            case "block" -> "Block";
            case "profile" -> "View full profile";
            default -> throw new IllegalArgumentException("Unknown Friend action");
        };
    }
}
