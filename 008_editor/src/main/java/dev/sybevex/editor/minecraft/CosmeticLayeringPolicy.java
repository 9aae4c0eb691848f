package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.ImportedCosmetic;
import dev.sybevex.editor.core.MorphAppearanceContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/** Decides which selected cosmetics are worn together; any back cosmetic hides capes. */
final class CosmeticLayeringPolicy {
    private static final String BACK = "back";
    private static final String CAPE = "cape";

    private CosmeticLayeringPolicy() {}

    static <T> List<T> visibleWearables(List<T> selections, Function<T, String> cosmeticType) {
        // List.copyOf rejects null elements and keeps callers from seeing later changes to their
        // list.
        List<T> checked = List.copyOf(Objects.requireNonNull(selections, "selections"));
        Objects.requireNonNull(cosmeticType, "cosmeticType");
        if (checked.stream().noneMatch(selection -> BACK.equals(cosmeticType.apply(selection)))) {
            return checked;
        }
        // Only capes are dropped; other types, including the back cosmetic itself, stay in their
        // original order.
        return checked.stream()
                .filter(selection -> !CAPE.equals(cosmeticType.apply(selection)))
                .toList();
    }

    /** Keeps only the newest selection for each project id. */
    static <T> List<T> newestDistinctWearables(List<T> selections, Function<T, String> projectId) {
        return newestDistinctWearables(selections, projectId, ignored -> Set.of());
    }

    /** Selections of the same project stack only while their occupied slots are disjoint. */
    static <T> List<T> newestDistinctWearables(List<T> selections,
                                               Function<T, String> projectId,
                                               Function<T, Set<String>> occupiedSlots) {
        Objects.requireNonNull(selections, "selections");
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(occupiedSlots, "occupiedSlots");
        List<T> distinct = new ArrayList<>();
        for (T selection : selections) {
            String identity = Objects.requireNonNull(projectId.apply(selection), "projectId");
            // Set.copyOf throws if the slot function returns null or a set holding null.
            Set<String> slots = Set.copyOf(occupiedSlots.apply(selection));
            // Remove every older copy of the same project whose slots overlap this one.
            distinct.removeIf(existing -> identity.equals(projectId.apply(existing))
                    && overlaps(slots, Set.copyOf(occupiedSlots.apply(existing))));
            distinct.add(selection);
        }
        return List.copyOf(distinct);
    }

    /** Morphs use their appearance slots; other cosmetics use their body slots or an unspecified slot. */
    static Set<String> occupiedSlots(String cosmeticType, ImportedCosmetic cosmetic) {
        Objects.requireNonNull(cosmeticType, "cosmeticType");
        Objects.requireNonNull(cosmetic, "cosmetic");
        if ("morph".equals(cosmeticType)) {
            return MorphAppearanceContract.slots(cosmetic.appearance());
        }
        // Body slots are copied, so a null slot name throws here.
        Set<String> slots = Set.copyOf(cosmetic.metadata().bodySlots());
        // Cosmetics without body slots all share one placeholder slot and so conflict with each other.
        return slots.isEmpty() ? Set.of("sybevex:slot/unspecified") : slots;
    }

    private static boolean overlaps(Set<String> left, Set<String> right) {
        // Two empty slot sets count as overlapping, so the two-argument overload keeps one
        // selection per project id.
        return (left.isEmpty() && right.isEmpty()) || !Collections.disjoint(left, right);
    }

    static <T> boolean hidesVanillaCape(List<T> selections, Function<T, String> cosmeticType) {
        Objects.requireNonNull(selections, "selections");
        Objects.requireNonNull(cosmeticType, "cosmeticType");
        // The list is not copied here, and a null type simply doesn't match.
        return selections.stream().map(cosmeticType).anyMatch(BACK::equals);
    }
}
