/*
 * Builds sorted groups from a flat list of cosmetic items and works out where shop rows fall among
 * catalogue rows. groups collects items by group ID, keeps only published items, and splits them
 * into capes and other cosmetics; group, shops and promotedShops all start from that result. The
 * row helpers insert one shop row after every SHOP_ROW_INTERVAL catalogue rows.
 */
package dev.sybevex.editor.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Groups derived from cosmetic inventories. */
public final class WardrobeGroupCatalogue {
    public static final int SHOP_ROW_INTERVAL = 4;

    private WardrobeGroupCatalogue() {
    }

    /**
     * The first item seen for an ID sets the group's name and icon, even when that item is
     * unpublished. An ID whose items are all unpublished still yields an empty group. Names that
     * tie in the case-insensitive order are sorted by ID.
     */
    public static <T> List<Group<T>> groups(List<Item<T>> items) {
        Map<String, Builder<T>> groups = new LinkedHashMap<>();
        for (Item<T> item : List.copyOf(Objects.requireNonNull(items, "items"))) {
            Builder<T> group = groups.computeIfAbsent(item.groupId(), ignored -> new Builder<>(item));
            group.add(item);
        }
        return groups.values().stream().map(Builder::build)
                .sorted(Comparator.<Group<T>, String>comparing(Group::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Group::id)).toList();
    }

    /**
     * Regroups the whole list on each call; a null ID returns an empty Optional instead of
     * throwing.
     */
    public static <T> Optional<Group<T>> group(List<Item<T>> items, String groupId) {
        if (groupId == null) {
            return Optional.empty();
        }
        return groups(items).stream().filter(group -> group.id().equals(groupId)).findFirst();
    }

    public static <T> List<Group<T>> shops(List<Group<T>> groups) {
        return List.copyOf(Objects.requireNonNull(groups, "groups")).stream()
                .filter(group -> group.itemCount() > 0).toList();
    }

    /**
     * One shop row per full block of four catalogue rows, so 10 rows give 2. A negative count is
     * treated as 0.
     */
    public static int shopRowCount(int catalogueRows, boolean shopsAvailable) {
        return shopsAvailable ? Math.max(0, catalogueRows) / SHOP_ROW_INTERVAL : 0;
    }

    /**
     * With shops, rows 0–3 stay 0–3 and row 4 becomes 5, because visual row 4 holds shop row 0.
     */
    public static int visualRowForCatalogueRow(int catalogueRow, boolean shopsAvailable) {
        int row = Math.max(0, catalogueRow);
        return row + shopRowCount(row, shopsAvailable);
    }

    public static int visualRowForShopRow(int shopRow) {
        int row = Math.max(0, shopRow);
        // A shop row takes the last slot of each block of five visual rows: shop 0 lands at 4 and
        // shop 1 at 9.
        return (row + 1) * (SHOP_ROW_INTERVAL + 1) - 1;
    }

    public static <T> List<Group<T>> promotedShops(List<Group<T>> groups, int promotionIndex, int maximumShops) {
        if (maximumShops <= 0) {
            return List.of();
        }
        List<Group<T>> shops = shops(groups);
        if (shops.isEmpty()) {
            return List.of();
        }
        int count = Math.min(maximumShops, shops.size());
        // The start moves forward by maximumShops per index and wraps around. With 5 shops, a
        // maximum of 2 and index 3, the start is 6 mod 5 = 1, so shops 1 and 2 are returned.
        // floorMod keeps a negative product in range.
        int start = Math.floorMod(promotionIndex * maximumShops, shops.size());
        List<Group<T>> promoted = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            promoted.add(shops.get((start + index) % shops.size()));
        }
        return List.copyOf(promoted);
    }

    public record Item<T>(T value, String groupId, String groupName, URI iconUri, String assetKind, boolean published) {
        public Item {
            Objects.requireNonNull(value, "value");
            if (groupId == null || !groupId.matches("[0-9A-Za-z]{12}")) {
                throw new IllegalArgumentException("Group ID must contain 12 letters or numbers");
            }
            groupName = Objects.requireNonNull(groupName, "groupName").strip();
            if (groupName.isEmpty() || groupName.length() > 64) {
                throw new IllegalArgumentException("Group name is invalid");
            }
            Objects.requireNonNull(iconUri, "iconUri");
            // Only these two kinds pass. The builder files "cape" under capes and everything else
            // under cosmetics.
            if (!List.of("accessory", "cape").contains(assetKind)) {
                throw new IllegalArgumentException("Group item kind is invalid");
            }
        }
    }

    public record Group<T>(String id, String name, URI iconUri, List<T> capes, List<T> cosmetics) {
        public Group {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(iconUri, "iconUri");
            capes = List.copyOf(Objects.requireNonNull(capes, "capes"));
            cosmetics = List.copyOf(Objects.requireNonNull(cosmetics, "cosmetics"));
        }

        /**
         * Capes come first, then cosmetics, each in the order added.
         */
        public List<T> orderedItems() {
            List<T> ordered = new ArrayList<>(capes.size() + cosmetics.size());
            ordered.addAll(capes);
            ordered.addAll(cosmetics);
            return List.copyOf(ordered);
        }

        public int itemCount() {
            return capes.size() + cosmetics.size();
        }
    }

    private static final class Builder<T> {
        private final String id;
        private final String name;
        private final URI iconUri;
        private final List<T> capes = new ArrayList<>();
        private final List<T> cosmetics = new ArrayList<>();

        private Builder(Item<T> item) {
            id = item.groupId();
            name = item.groupName();
            iconUri = item.iconUri();
        }

        private void add(Item<T> item) {
            if (!item.published()) {
                return;
            }
            if ("cape".equals(item.assetKind())) {
                capes.add(item.value());
            } else {
                cosmetics.add(item.value());
            }
        }

        private Group<T> build() {
            return new Group<>(id, name, iconUri, capes, cosmetics);
        }
    }
}
