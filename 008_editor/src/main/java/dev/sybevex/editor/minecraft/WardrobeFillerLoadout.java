/*
 * Tracks one character's accessories and emote wheel. Accessories map a catalogue index to a
 * variant key, and emotes map a wheel slot from 0 to 7 to a catalogue index. At most six distinct
 * accessory indices are held, and assignEmote never lets one emote index sit in two slots.
 */
package dev.sybevex.editor.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Pure character-local accessory and emote-slot bookkeeping. */
final class WardrobeFillerLoadout {
    static final int ACCESSORY_SLOTS = 6;
    static final int EMOTE_SLOTS = 8;

    private final Map<Integer, String> accessories = new LinkedHashMap<>();
    private final Map<Integer, Integer> emotes = new LinkedHashMap<>();

    boolean equipAccessory(int catalogueIndex, String variantKey) {
        requireIndex(catalogueIndex);
        // Re-equipping an index already held only swaps its variant, so it succeeds even with all
        // six slots full; only a new seventh index is refused.
        if (!accessories.containsKey(catalogueIndex) && accessories.size() == ACCESSORY_SLOTS) {
            return false;
        }
        accessories.put(catalogueIndex, variantKey);
        return true;
    }

    boolean removeAccessory(int catalogueIndex) {
        return accessories.remove(catalogueIndex) != null;
    }

    boolean hasAccessory(int catalogueIndex, String variantKey) {
        return variantKey.equals(accessories.get(catalogueIndex));
    }

    Map<Integer, String> accessories() {
        return Map.copyOf(accessories);
    }

    boolean assignEmote(int slot, int catalogueIndex) {
        requireSlot(slot);
        requireIndex(catalogueIndex);
        // Rejects an emote already placed in any slot, including this one, while assigning to an
        // occupied slot silently replaces that slot's emote.
        if (emotes.containsValue(catalogueIndex)) {
            return false;
        }
        emotes.put(slot, catalogueIndex);
        return true;
    }

    Integer emoteAt(int slot) {
        requireSlot(slot);
        return emotes.get(slot);
    }

    /**
     * Scans at most eight entries and returns -1 when the index is in no slot.
     */
    int assignedEmoteSlot(int catalogueIndex) {
        return emotes.entrySet().stream()
                .filter(entry -> entry.getValue() == catalogueIndex)
                .mapToInt(Map.Entry::getKey)
                .findFirst()
                .orElse(-1);
    }

    boolean clearEmote(int slot) {
        requireSlot(slot);
        return emotes.remove(slot) != null;
    }

    private static void requireSlot(int slot) {
        if (slot < 0 || slot >= EMOTE_SLOTS) {
            throw new IllegalArgumentException("slot");
        }
    }

    private static void requireIndex(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("catalogueIndex");
        }
    }
}
