/*
 * Turns a cosmetic's appearance into the set of body slots it fully covers, then checks that set
 * against slot names and the fixed groups. slots is the only method that reads the appearance;
 * isComplete, requireComplete, requireSlot and inferBodyGroup all work from its result. Group
 * names are looked up in GROUPS, whose insertion order drives inference, so reordering
 * orderedGroups changes which group a morph is given.
 */
package dev.sybevex.editor.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a morph must replace of the player model. A morph holds a slot (head, torso, left_arm,
 * right_arm, left_leg, right_leg) when its appearance hides both layers of that body part. Slots
 * form body groups: head, torso, arms (both arms), legs (both legs) and full (all six); a morph
 * is complete for a group when it holds every slot of it.
 */
public final class MorphAppearanceContract {
    /**
     * Maps each body part to its slot name; Map.of gives no iteration order, so slots walks the
     * enum instead of this map.
     */
    private static final Map<CosmeticAppearance.PlayerPart, String> SLOTS = Map.of(
            CosmeticAppearance.PlayerPart.HEAD, "head",
            CosmeticAppearance.PlayerPart.BODY, "torso",
            CosmeticAppearance.PlayerPart.LEFT_ARM, "left_arm",
            CosmeticAppearance.PlayerPart.RIGHT_ARM, "right_arm",
            CosmeticAppearance.PlayerPart.LEFT_LEG, "left_leg",
            CosmeticAppearance.PlayerPart.RIGHT_LEG, "right_leg");
    /** Smallest group first, so inference picks the narrowest group that covers a morph. */
    private static final Map<String, List<String>> GROUPS = orderedGroups();

    private MorphAppearanceContract() {
    }

    /** The slots the appearance replaces, in body-part order. */
    public static Set<String> slots(CosmeticAppearance appearance) {
        Objects.requireNonNull(appearance, "appearance");
        Set<String> slots = new LinkedHashSet<>();
        for (CosmeticAppearance.PlayerPart part : CosmeticAppearance.PlayerPart.values()) {
            // A part counts only when both layers are hidden; hiding just the outer layer leaves
            // the slot unheld.
            if (appearance.occludes(part, CosmeticAppearance.PlayerLayer.BASE)
                    && appearance.occludes(part, CosmeticAppearance.PlayerLayer.OUTER)) {
                slots.add(SLOTS.get(part));
            }
        }
        return Collections.unmodifiableSet(slots);
    }

    public static boolean isComplete(CosmeticAppearance appearance, String group) {
        // An unknown group name makes groupSlots throw rather than this method returning false,
        // and a null name throws too.
        return slots(appearance).containsAll(groupSlots(group));
    }

    /** The narrowest group holding every slot of the morph; a morph with no slot has none. */
    public static String inferBodyGroup(ImportedCosmetic cosmetic) {
        Set<String> slots = slots(Objects.requireNonNull(cosmetic, "cosmetic").appearance());
        if (slots.isEmpty()) {
            throw new IllegalArgumentException("The morph replaces no body part");
        }
        // Groups are tried as head, torso, arms, legs, full: the slots {left_arm} stop at arms,
        // while {head, left_arm} fit no part group and fall through to full.
        for (Map.Entry<String, List<String>> group : GROUPS.entrySet()) {
            if (group.getValue().containsAll(slots)) {
                return group.getKey();
            }
        }
        // Reached only if no group holds the slots, although full lists all six slot names.
        throw new IllegalStateException("The full group holds every slot");
    }

    public static void requireComplete(ImportedCosmetic cosmetic, String group) {
        if (!isComplete(Objects.requireNonNull(cosmetic, "cosmetic").appearance(), group)) {
            throw new IllegalArgumentException("The morph does not replace the whole " + group + " group");
        }
    }

    public static void requireSlot(ImportedCosmetic cosmetic, String slot) {
        // The name is checked against the known slots first, so a typo reports an unknown slot
        // rather than a missing one.
        if (!SLOTS.containsValue(slot)) {
            throw new IllegalArgumentException("Unknown morph slot: " + slot);
        }
        if (!slots(Objects.requireNonNull(cosmetic, "cosmetic").appearance()).contains(slot)) {
            throw new IllegalArgumentException("The morph does not replace the " + slot + " slot");
        }
    }

    private static List<String> groupSlots(String group) {
        List<String> slots = GROUPS.get(Objects.requireNonNull(group, "group"));
        if (slots == null) {
            throw new IllegalArgumentException("Unknown morph body group: " + group);
        }
        return slots;
    }

    /**
     * The LinkedHashMap keeps this insertion order, which inferBodyGroup relies on.
     */
    private static Map<String, List<String>> orderedGroups() {
        Map<String, List<String>> groups = new java.util.LinkedHashMap<>();
        groups.put("head", List.of("head"));
        groups.put("torso", List.of("torso"));
        groups.put("arms", List.of("left_arm", "right_arm"));
        groups.put("legs", List.of("left_leg", "right_leg"));
        groups.put("full", List.of("head", "torso", "left_arm", "right_arm", "left_leg", "right_leg"));
        return Collections.unmodifiableMap(groups);
    }
}
