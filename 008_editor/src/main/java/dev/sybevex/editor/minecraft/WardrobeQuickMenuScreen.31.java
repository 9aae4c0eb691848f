package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MorphAppearanceContract;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private enum WardrobeTab { MARKETPLACE, INVENTORY }
    private enum CreationOrder {
        NEWEST("Date: New"), OLDEST("Date: Old");
        private final String label;
        CreationOrder(String label) { this.label = label; }
        String label() { return label; }
        CreationOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }
    private enum PriceOrder {
        ANY("Price: Any"), LOW_TO_HIGH("Price: Low"), HIGH_TO_LOW("Price: High");
        private final String label;
        PriceOrder(String label) { this.label = label; }
        String label() { return label; }
        int compare(long left, long right) {
            // A Long.MAX_VALUE price sorts after every other price in both directions; it is
            // handled before the negation so HIGH_TO_LOW does not move it to the front. Two
            // MAX_VALUE prices compare equal.
            if (left == Long.MAX_VALUE || right == Long.MAX_VALUE) {
                if (left == right) return 0;
                return left == Long.MAX_VALUE ? 1 : -1;
            }
            int compared = Long.compare(left, right);
            return this == HIGH_TO_LOW ? -compared : compared;
        }
        PriceOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }
    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }
        private CardVariant {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            // Copied so later changes to the caller's list cannot reach the record; List.copyOf
            // also rejects null elements.
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) throw new IllegalArgumentException("Card variants require three preview colors");
        }
    }
    private record CosmeticViewKey(long catalogueRevision, WardrobeTab tab, AccessoryScope accessoryScope,
            BodyPartFilter bodyPartFilter, CreationOrder creationOrder, PriceOrder priceOrder, boolean groupViewOpen,
            String selectedGroupId) {
    }
    private record EmoteViewKey(long catalogueRevision, WardrobeTab tab, BodyPartFilter bodyPartFilter,
            CreationOrder creationOrder, PriceOrder priceOrder, boolean groupViewOpen) {
    }
    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double pointX, double pointY) {
            // Half-open: the right and bottom edges are outside the rectangle.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            // Disjoint rectangles yield zero width or height, not a negative size. (0,0,10,10)
            // with (20,0,5,5) gives (20,0,0,5).
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private List<LocalCosmeticCatalogue.Entry> marketplaceEntries = List.of();
    private List<LocalCosmeticCatalogue.Entry> inventoryEntries = List.of();
    
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobeDerivedViewCache<CosmeticViewKey, List<LocalCosmeticCatalogue.Entry>> cosmeticView = new WardrobeDerivedViewCache<>();
    private final WardrobeDerivedViewCache<EmoteViewKey, List<LocalEmoteWheelStore.Candidate>> emoteView = new WardrobeDerivedViewCache<>();
    private Map<Path, LocalCosmeticCatalogue.Entry> catalogueBySource = Map.of();
    private long catalogueRevision;
    private List<LocalEmoteWheelStore.Candidate> emoteEntries = List.of();
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private CreationOrder creationOrder = CreationOrder.NEWEST;
    private PriceOrder priceOrder = PriceOrder.ANY;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private int selectedEmoteWheelSlot = -1;
    private int emoteAssignmentTargetSlot = -1;
    private int selectedCard = -1;
    private boolean groupViewOpen;
    private String selectedGroupId;
    private boolean fillerCosmetics;
    private String expandedVariantCard = "";
    private String status = "";
    private boolean statusError;

    private void clearEmoteSlot(int slot) {
        // Filler slots are cleared locally and synchronously; only real wheel slots go through the
        // runtime.
        Integer fillerIndex = fillerCosmetics ? fillerLoadout.emoteAt(slot) : null;
        if (fillerIndex != null) {
            fillerLoadout.clearEmote(slot);
            removeFillerFromBasket(fillerIndex);
            if (selectedEmoteWheelSlot == slot) clearObjectSelection();
            if (emoteAssignmentTargetSlot == slot) emoteAssignmentTargetSlot = -1;
            // Slots are shown to the user counting from 1.
            status = "Emote wheel slot " + (slot + 1) + " cleared";
            statusError = false;
            return;
        }
        LocalEmoteWheelRuntime runtime = LocalEmoteWheelRuntime.instance();
        // Only one runtime operation at a time; a second request is refused with a plain status
        // rather than an error.
        if (runtime.isBusy()) {
            status = "Wait for the current emote-wheel operation.";
            statusError = false;
            return;
        }
        status = "Removing emote from slot " + (slot + 1) + "...";
        runtime.clear(slot).whenCompleteAsync((saved, failure) -> {
            // The callback runs later on field_44944; it changes nothing if field_22787.field_1755
            // no longer refers to this screen.
            if (field_22787.field_1755 != this) return;
            if (failure == null) {
                WardrobeSounds.destroy(field_22787);
                if (selectedEmoteWheelSlot == slot) clearObjectSelection();
                if (emoteAssignmentTargetSlot == slot) emoteAssignmentTargetSlot = -1;
                status = "Emote wheel slot " + (slot + 1) + " cleared";
                statusError = false;
            } else {
                setError("Could not clear the emote wheel", asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void toggleVariants(int index, Path source) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        String key = cardKey(index, entry);
        // A single key means at most one card shows its variants; choosing the open card again
        // closes it.
        expandedVariantCard = expandedVariantCard.equals(key) ? "" : key;
        status = expandedVariantCard.isEmpty() ? "Closed color variants" : "Showing every color variant";
        statusError = false;
    }
    private void selectVariant(int index, Path source, String textureVariantId) {
        if (textureVariantId == null || textureVariantId.isBlank()) return;
        List<LocalCosmeticCatalogue.Entry> visible = visibleCosmeticEntries();
        // A valid index resolves through the visible list; otherwise the card is found by its
        // source path.
        LocalCosmeticCatalogue.Entry entry = index >= 0 && index < visible.size() ? visible.get(index)
                : source == null ? null : entryForSource(source);
        String key = cardKey(index, entry);
        List<CardVariant> variants = entry == null
                ? index < 0 || index >= devState.cosmeticCount() ? List.<CardVariant>of() : fillerAt(index).variants()
                : variantsFor(entry);
        CardVariant chosen = variants.stream().filter(variant -> variant.source() == null
                ? variant.id().equals(textureVariantId) : sameSource(variant.source(), source)).findFirst().orElse(null);
        if (chosen == null) return;
        // A variant with a source is a separate catalogue entry and replaces the card's entry; one
        // without a source is a texture id within the same entry.
        if (chosen.source() != null) {
            // Worked out before anything is removed, because removing the queued family changes
            // what this check would see.
            boolean replaceQueuedVariant = entry != null && queuedVariantFamily(entry, index);
            LocalCosmeticCatalogue.Entry chosenEntry = entryForSource(chosen.source());
            // Returns before touching the queue, so a missing entry leaves the card and basket
            // unchanged.
            if (chosenEntry == null) return;
            if (replaceQueuedVariant) removeQueuedVariantFamily(entry, index);
            if (!replaceVariantCardEntry(entry, chosenEntry)) return;
            selectedCard = index;
            selectedEntry = chosenEntry;
            selectedVariants.put(cardKey(index, chosenEntry), "default");
            expandedVariantCard = "";
            previewSelectedItem();
            if (tab == WardrobeTab.INVENTORY && equippedVariantSibling(entry, chosenEntry)) useSelectedItem();
            else WardrobeSounds.select(field_22787);
            // The purchase is queued again only when an earlier variant was queued and the new one
            // is not owned.
            if (replaceQueuedVariant && !owns(chosenEntry)) queueSelectedPurchase(null, "default");
            return;
        }
        WardrobeSounds.select(field_22787);
        boolean replaceQueuedVariant = entry != null && queuedVariantFamily(entry, index);
        if (replaceQueuedVariant) {
            removeQueuedVariantFamily(entry, index);
        }
        selectedVariants.put(key, textureVariantId);
        if (source != null) {
            variantSelection.commit(source, textureVariantId);
        }
        variantSelection.clearHover();
        expandedVariantCard = "";
        if (entry == null) {
            status = "Filler variant: " + chosen.displayName();
            statusError = false;
            return;
        }
        // Preview follows the change only when this card relates to the current selection.
        boolean activeTryOn = actorPreviewAllowed(source, selectedEntry == null ? null : selectedEntry.source(),
                variantGroupId(entry), variantGroupId(selectedEntry));
        if (activeTryOn) previewSelectedItem();
        if (replaceQueuedVariant && !ownsVariant(entry, textureVariantId)) {
            queueSelectedPurchase(null, textureVariantId);
        }
    }

    private void cycleCardVariant(int index, Path source) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        List<CardVariant> variants = entry == null
                ? index < 0 || index >= devState.cosmeticCount() ? List.<CardVariant>of() : fillerAt(index).variants()
                : variantsFor(entry);
        // Fewer than two variants leave nothing to cycle to.
        if (variants.size() < 2) {
            return;
        }
        String selected = selectedVariantId(cardKey(index, entry));
        // Stays 0 when the stored selection matches no variant, so cycling then moves to the
        // second variant.
        int active = 0;
        for (int candidate = 0; candidate < variants.size(); candidate++) {
            CardVariant variant = variants.get(candidate);
            if (variant.source() == null ? variant.id().equals(selected) : sameSource(variant.source(), source)) {
                active = candidate;
                break;
            }
        }
        CardVariant next = variants.get(nextVariantIndex(variants.size(), active));
        selectVariant(index, next.source() == null ? source : next.source(), next.id());
    }

    static int nextVariantIndex(int variantCount, int activeIndex) {
        // Wraps to the first variant after the last: with 3 variants, active 2 gives 0. A count
        // below 1 gives 0.
        return variantCount < 1 ? 0 : Math.floorMod(activeIndex + 1, variantCount);
    }

    private LocalCosmeticCatalogue.Entry entryForSource(Path source) {
        // Lookups use the absolute, normalized path, so map keys must be stored in that same form
        // to match.
        Path normalized = source.toAbsolutePath().normalize();
        LocalCosmeticCatalogue.Entry visible = catalogueBySource.get(normalized);
        return visible != null ? visible
                : SybevexWardrobeRuntime.item(normalized).map(SybevexWardrobeRuntime.Item::entry).orElse(null);
    }

    private List<LocalCosmeticCatalogue.Entry> visibleCosmeticEntries() {
        // catalogueRevision is part of the key, so a catalogue change produces a new key even when
        // every filter is unchanged.
        CosmeticViewKey key = new CosmeticViewKey(catalogueRevision, tab, accessoryScope, bodyPartFilter, creationOrder, priceOrder,
                groupViewOpen, selectedGroupId);
        return cosmeticView.get(key, this::computeVisibleCosmeticEntries);
    }

    private List<LocalCosmeticCatalogue.Entry> computeVisibleCosmeticEntries() {
        // An open group shows its own ordered items and skips every filter and sort below.
        if (groupViewOpen && selectedGroupId != null) {
            return wardrobeGroup(selectedGroupId).map(WardrobeGroupCatalogue.Group::orderedItems).orElseGet(List::of);
        }
        List<LocalCosmeticCatalogue.Entry> filtered = new ArrayList<>(bodyPartCatalogueEntries());
        filtered.removeIf(entry -> !matchesCosmeticFilters(entry));
        if (section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.ALL) {
            // Entries unknown to the runtime are dropped here but kept in the other sections.
            filtered.removeIf(entry -> SybevexWardrobeRuntime.item(entry)
                    .map(item -> !bodyAllShowsPackage(item.morphPackageId(), item.defaultVariant())).orElse(true));
        } else if (section != WardrobeSection.BODY) {
            filtered.removeIf(entry -> SybevexWardrobeRuntime.item(entry)
                    .map(item -> item.morphPackageId() != null && !item.defaultVariant()).orElse(false));
        }

        // In the marketplace a price order takes precedence over the creation order; OLDEST is the
        // reverse of the incoming order.
        if (tab == WardrobeTab.MARKETPLACE && priceOrder != PriceOrder.ANY) {
            filtered.sort((left, right) -> priceOrder.compare(priceUnits(listingFor(left)), priceUnits(listingFor(right))));
        } else if (creationOrder == CreationOrder.OLDEST) {
            Collections.reverse(filtered);
        }
        // In the inventory, "Date: New" lists favorites first.
        return orderPairedBodyPackageMembers(tab == WardrobeTab.INVENTORY && creationOrder == CreationOrder.NEWEST
                ? WardrobeFavoriteOrdering.favoritesFirst(filtered,
                        entry -> SybevexWardrobeRuntime.cosmeticId(entry).orElse(null),
                        LocalWardrobeFavoritesRuntime.instance().favorites())
                : filtered);
    }
    /** Body All only retains the package default; complete package cards are
     * selected instead through Heads, Torsos, Arms and Legs. */
    static boolean bodyAllShowsPackage(String morphPackageId, boolean defaultVariant) {
        return morphPackageId != null && defaultVariant;
    }

    private List<LocalCosmeticCatalogue.Entry> bodyPartCatalogueEntries() {
        if (section != WardrobeSection.BODY || bodyPartFilter == BodyPartFilter.ALL) {
            return tab == WardrobeTab.MARKETPLACE ? marketplaceEntries : inventoryEntries;
        }
        // Each morph item gets one card per slot matching the filter, and at least one.
        List<LocalCosmeticCatalogue.Entry> entries = new ArrayList<>();
        SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> tab == WardrobeTab.MARKETPLACE ? item.listing() != null : item.owned())
                .filter(item -> "morph".equals(item.accessoryType()))
                .filter(item -> item.morphPackageId() != null || item.variantGroupId() == null || item.defaultVariant())
                .forEach(item -> {
                    int cards = bodyPartCardSlots(MorphAppearanceContract
                            .slots(item.packageData().imported().appearance()), bodyPartFilter).size();
                    // An item with no slot matching the filter still gets one card; the repeated
                    // entries are what bodyPartCardSlot counts to pick a slot.
                    for (int card = 0; card < Math.max(1, cards); card++) entries.add(item.entry());
                });
        return List.copyOf(entries);
    }
    /** The morph slots, in card order, that the given body-part filter shows. */
    static List<String> bodyPartCardSlots(Set<String> morphSlots, BodyPartFilter filter) {
        List<String> ordered = switch (filter) {
            case HEAD -> List.of("head");
            case TORSO -> List.of("torso");
            case ARMS -> List.of("left_arm", "right_arm");
            case LEGS -> List.of("left_leg", "right_leg");
            default -> List.of();
        };
        // Keeps the fixed left-before-right order and only slots the morph actually has; ALL and
        // other filters give an empty list.
        return ordered.stream().filter(morphSlots::contains).toList();
    }
    /** Return a body slot only for cards generated by the body catalogue. */
    private String bodyPartCardSlot(List<LocalCosmeticCatalogue.Entry> entries, int index) {
        if (section != WardrobeSection.BODY || bodyPartFilter == BodyPartFilter.ALL
                || index < 0 || index >= entries.size()) return null;
        LocalCosmeticCatalogue.Entry entry = entries.get(index);
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry)
                .orElse(null);
        if (item == null || item.morphPackageId() == null) return null;
        List<String> slots = bodyPartCardSlots(MorphAppearanceContract
                .slots(item.packageData().imported().appearance()), bodyPartFilter);
        if (slots.isEmpty()) return null;
        int occurrence = 0;
        // Cards for one item are the same entry object repeated back to back, so counting
        // identical neighbours gives this card's position within its item. With ARMS and both arms
        // present, [E, E] yields left_arm at the first index and right_arm at the second.
        for (int previous = index - 1; previous >= 0 && entries.get(previous) == entry; previous--) occurrence++;
        // Clamped so extra repeats beyond the slot list reuse the last slot instead of going out
        // of range.
        return slots.get(Math.min(occurrence, slots.size() - 1));
    }
    /** A short label for the slot represented by a catalogue card. */
    static String bodySlotLabel(String morphSlot) {
        // Null and unknown slots fall back to the generic "Body" label.
        return switch (morphSlot == null ? "" : morphSlot) {
            case "head" -> "Head";
            case "torso" -> "Torso";
            case "left_arm" -> "L Arm";
            case "right_arm" -> "R Arm";
            case "left_leg" -> "L Leg";
            case "right_leg" -> "R Leg";
            default -> "Body";
        };
    }
    private void renderBodySlotBadge(class_332 graphics, PixelRect canvas, String morphSlot) {
        // Only paired slots get a side badge; head and torso cards show none.
        String label = switch (morphSlot) {
            case "left_arm", "left_leg" -> "L";
            case "right_arm", "right_leg" -> "R";
            default -> null;
        };
        if (label == null) return;
        PixelRect badge = new PixelRect(canvas.x() + 3, canvas.y() + 3, 12, 12);
        roundedFill(graphics, badge, theme.accent(), theme.genericSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2,
                badge.y() + 2, theme.text());
    }
    /** Keep a left/right package adjacent while preserving package ordering. */
    private List<LocalCosmeticCatalogue.Entry> orderPairedBodyPackageMembers(
            List<LocalCosmeticCatalogue.Entry> entries) {
        if (section != WardrobeSection.BODY
                || (bodyPartFilter != BodyPartFilter.ARMS && bodyPartFilter != BodyPartFilter.LEGS)) {
            return List.copyOf(entries);
        }
        // A LinkedHashMap keeps groups in the order their first member appeared, so the earlier
        // sort or favorites order survives between packages.
        Map<String, List<LocalCosmeticCatalogue.Entry>> groups = new LinkedHashMap<>();
        for (LocalCosmeticCatalogue.Entry entry : entries) {
            SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry)
                    .orElse(null);
            String key = item != null && item.morphPackageId() != null
                    ? "package:" + item.morphPackageId()
                    : "item:" + entry.source().toAbsolutePath().normalize();
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }
        List<LocalCosmeticCatalogue.Entry> ordered = new ArrayList<>(entries.size());
        for (List<LocalCosmeticCatalogue.Entry> group : groups.values()) {
            // List.sort is stable: within a group left comes before right, and members with equal
            // order keep their incoming order.
            group.sort((left, right) -> Integer.compare(pairedBodySlotOrder(SybevexWardrobeRuntime.item(left)
                    .map(SybevexWardrobeRuntime.Item::morphSlot).orElse(null)),
                    pairedBodySlotOrder(SybevexWardrobeRuntime.item(right)
                    .map(SybevexWardrobeRuntime.Item::morphSlot).orElse(null))));
            ordered.addAll(group);
        }
        return List.copyOf(ordered);
    }
    /** The numeric slot order used by paired-body package expansion. */
    static int pairedBodySlotOrder(String morphSlot) {
        return switch (morphSlot == null ? "" : morphSlot) {
            case "left_arm", "left_leg" -> 0;
            case "right_arm", "right_leg" -> 1;
            default -> 2;
        };
    }

    private List<LocalEmoteWheelStore.Candidate> visibleEmoteEntries() {
        EmoteViewKey key = new EmoteViewKey(catalogueRevision, tab, bodyPartFilter, creationOrder, priceOrder, groupViewOpen);
        return emoteView.get(key, this::computeVisibleEmoteEntries);
    }

    private List<LocalEmoteWheelStore.Candidate> computeVisibleEmoteEntries() {
        // Emotes never appear inside a group view or under a specific body-part filter.
        if (groupViewOpen) return List.of();
        if (!section.showsEmotes() || bodyPartFilter != BodyPartFilter.ALL) {
            return List.of();
        }
        List<LocalEmoteWheelStore.Candidate> filtered = new ArrayList<>(emoteEntries);
        if (tab == WardrobeTab.MARKETPLACE && priceOrder != PriceOrder.ANY) {
            filtered.sort((left, right) -> priceOrder.compare(priceUnits(listingFor(left)), priceUnits(listingFor(right))));
        } else if (creationOrder == CreationOrder.OLDEST) {
            Collections.reverse(filtered);
        }
        return tab == WardrobeTab.INVENTORY && creationOrder == CreationOrder.NEWEST
                ? WardrobeFavoriteOrdering.favoritesFirst(filtered,
                        candidate -> SybevexWardrobeRuntime.emoteItem(candidate)
                                .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId).orElse(null),
                        LocalWardrobeFavoritesRuntime.instance().favorites())
                : List.copyOf(filtered);
    }

    static int assignedEmoteSlot(LocalEmoteWheelStore.Snapshot snapshot, String projectId) {
        for (LocalEmoteWheelStore.Slot slot : snapshot.slots()) {
            // projectId is bound eagerly by the method reference, so it must not be null. Returns
            // the first matching slot index, or -1 when none match.
            if (slot.assignment().map(LocalEmoteWheelStore.Assignment::projectId)
                    .filter(projectId::equals).isPresent()) return slot.index();
        }
        return -1;
    }

    /** The selected slot if it is one of the first seven, else the first free one of them, else slot zero. */
    static int emoteAssignmentSlot(List<Boolean> assigned, int selectedSlot) {
        // The wheel layout is fixed at eight slots; any other size is rejected outright.
        if (assigned.size() != 8) {
            throw new IllegalArgumentException("Emote wheel needs exactly eight slots");
        }
        if (selectedSlot >= 0 && selectedSlot < 7) return selectedSlot;
        for (int index = 0; index < 7; index++) {
            if (!assigned.get(index)) return index;
        }
        return 0;
    }

}
