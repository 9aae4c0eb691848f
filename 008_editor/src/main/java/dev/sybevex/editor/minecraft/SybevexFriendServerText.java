/*
 * Joins the display names of at most the first three friends with commas and appends a plus-count
 * for the rest.
 */
package dev.sybevex.editor.minecraft;

import java.util.List;

/** Compact, stable human label for friends attached to one server row. */
final class SybevexFriendServerText {
    private SybevexFriendServerText() {
    }

    static String friendNames(List<SybevexSocialRuntime.FriendServerPlayer> friends) {
        final int shown = Math.min(3, friends.size());
        final StringBuilder names = new StringBuilder();
        for (int index = 0; index < shown; index++) {
            if (index > 0) {
                names.append(", ");
            }
            names.append(friends.get(index).displayName());
        }
        // For example, five friends give "A, B, C +2", while an empty list returns an empty
        // string.
        if (friends.size() > shown) {
            names.append(" +").append(friends.size() - shown);
        }
        return names.toString();
    }
}
