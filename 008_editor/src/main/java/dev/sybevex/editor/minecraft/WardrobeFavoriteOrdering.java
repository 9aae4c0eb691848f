/*
 * Returns an immutable copy of the page with favorited items moved to the front.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Pure favorites-first ordering for a loaded wardrobe page. */
public final class WardrobeFavoriteOrdering {
    private WardrobeFavoriteOrdering() {
    }

    public static <T> List<T> favoritesFirst(List<T> items, Function<T, String> cosmeticId, Set<String> favorites) {
        ArrayList<T> ordered = new ArrayList<>(items);
        // List.sort is stable, so favorites and non-favorites each keep their input order, and an
        // item with a null id sorts with the non-favorites.
        ordered.sort(Comparator.comparingInt(item -> {
            String id = cosmeticId.apply(item);
            return id != null && favorites.contains(id) ? 0 : 1;
        }));
        return List.copyOf(ordered);
    }
}
