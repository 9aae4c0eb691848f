package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final boolean inGameOverlay;

    private final WardrobeHoverPreviewGate<EquippedEmoteHover> equippedEmoteHover = new WardrobeHoverPreviewGate<>(
            200000000L, 350000000L);
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private final WardrobeDerivedViewCache<CosmeticViewKey, List<LocalCosmeticCatalogue.Entry>> cosmeticView = new WardrobeDerivedViewCache<>();
    private final WardrobeDerivedViewCache<EmoteViewKey, List<LocalEmoteWheelStore.Candidate>> emoteView = new WardrobeDerivedViewCache<>();
    private final WardrobePreparedCache<VariantViewKey, List<CardVariant>> variantViews =
            new WardrobePreparedCache<>(1024);
    private final WardrobePreparedCache<VariantViewKey, List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>>> capePresentationViews =
            new WardrobePreparedCache<>(1024);
    private final WardrobeCapeCycle<CapeCycleKey> capeCycles =
            new WardrobeCapeCycle<>(1024);
    private List<LocalCosmeticCatalogue.Entry> marketplaceEntries = List.of();
    private List<LocalCosmeticCatalogue.Entry> inventoryEntries = List.of();
    private Map<Path, LocalCosmeticCatalogue.Entry> catalogueBySource = Map.of();
    private long catalogueRevision;
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private Path selectedEquippedSource;
    private String selectedTryOnKey;
    /**
     * A value of -1 means no wheel slot is selected, and the same holds for the other index fields
     * below.
     */
    private int selectedEmoteWheelSlot = -1;
    private long selectedEmotePreviewStartedNanos;
    private int emoteAssignmentTargetSlot = -1;
    private int selectedCard = -1;
    private boolean fillerCosmetics;
    /**
     * An empty string means no card's variant list is expanded.
     */
    private String expandedVariantCard = "";
    private EmoteCardSample hoveredEmoteSample;
    private float dollYawDegrees = 24.0f;
    private String status = "";
    private boolean statusError;

    private final WardrobeCapeCycle<String> minecraftCapeCycles =
            new WardrobeCapeCycle<>(64);
    private final WardrobePreparedCache<MinecraftCapeService.Cape, List<WardrobeCapePresentation.Entry<MinecraftCapeService.Cape>>> minecraftCapeViews =
            new WardrobePreparedCache<>(64);

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing,
                                  List<CardVariant> variants, CosmeticPreviewCamera camera, boolean emote) {
        /**
         * The variants list is copied, so later changes to the caller's list do not affect the
         * filler. A null camera is rejected here.
         */
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null)
                throw new IllegalArgumentException("Filler camera is required");
        }
    }

    private enum WardrobeTab { MARKETPLACE, INVENTORY }
    private void catalogueEntriesChanged() {
        // Math.incrementExact throws ArithmeticException rather than wrapping, so the revision
        // never silently returns to an earlier value.
        catalogueRevision = Math.incrementExact(catalogueRevision);
        Map<Path, LocalCosmeticCatalogue.Entry> bySource = new LinkedHashMap<>();
        // Inventory entries go in first and putIfAbsent keeps the first one, so when a path
        // appears on both tabs, the inventory entry wins.
        inventoryEntries.forEach(entry -> bySource.putIfAbsent(
                entry.source().toAbsolutePath().normalize(), entry));
        marketplaceEntries.forEach(entry -> bySource.putIfAbsent(
                entry.source().toAbsolutePath().normalize(), entry));
        catalogueBySource = Map.copyOf(bySource);
        // Every derived view is built from the entry lists, so all of them are dropped together
        // whenever those lists change.
        cosmeticView.clear();
        emoteView.clear();
        variantViews.clear();
        capePresentationViews.clear();
        capeCycles.restartAutomatic();
        minecraftCapeCycles.restartAutomatic();
        minecraftCapeViews.clear();
    }

    private record CapeCycleKey(WardrobeTab tab, Path source) {
        private CapeCycleKey {
            // Paths are normalized so that relative and absolute forms of the same file produce
            // equal keys.
            source = source.toAbsolutePath().normalize();
        }
    }

    private boolean matchesCosmeticFilters(LocalCosmeticCatalogue.Entry entry) {
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry).orElse(null);
        // Without a runtime item, the body group comes from the metadata slots, the kind comes
        // from the folder name, and the accessory type is null.
        String bodyGroup = item == null ? inferredBodyGroup(entry) : item.bodyGroup();
        String assetKind = item == null ? (localCapeSource(entry.source()) ? "cape" : "accessory") : item.assetKind();
        String accessoryType = item == null ? null : item.accessoryType();
        if (!section.showsCosmetic(assetKind, accessoryType)) return false;
        // The accessories section filters by scope only. The body-part filter applies only in the
        // BODY section, and other sections pass once showsCosmetic accepts them.
        if (section == WardrobeSection.ACCESSORIES) return accessoryScope.matches(assetKind, bodyGroup);
        return section != WardrobeSection.BODY || bodyPartFilter.matches(bodyGroup,
                item == null ? null : item.morphPackageId(), item == null ? null : item.morphSlot());
    }

    private boolean showsInCurrentSection(LocalCosmeticCatalogue.Entry entry) {
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(entry).orElse(null);
        String assetKind = item == null ? (localCapeSource(entry.source()) ? "cape" : "accessory") : item.assetKind();
        return section.showsCosmetic(assetKind, item == null ? null : item.accessoryType());
    }

    private static String inferredBodyGroup(LocalCosmeticCatalogue.Entry entry) {
        java.util.List<String> slots = entry.metadata().bodySlots();
        // The first match wins. An entry listing both head and body slots is grouped as "head".
        if (slots.contains("sybevex:slot/head")) return "head";
        if (slots.contains("sybevex:slot/body") || slots.contains("sybevex:slot/back"))
            return "torso";
        if (slots.contains("sybevex:slot/arms")) return "arms";
        if (slots.contains("sybevex:slot/legs")) return "legs";
        if (slots.contains("sybevex:slot/multi")) return "multi";
        return null;
    }

    private static long priceUnits(MarketplaceListing listing) {
        // A missing listing sorts after every priced one.
        return listing == null ? Long.MAX_VALUE : listing.price().units();
    }

    /**
     * A selected filler counts as a detail selection just like a catalogue entry or an emote.
     */
    private boolean hasDetailSelection() {
        return selectedFiller() != null || selectedEntry != null || selectedEmote != null || selectedWheelEmote != null;
    }

    private void selectEmoteWheelSlot(int index) {
        WardrobeSounds.select(field_22787);
        // A filler emote in the slot takes precedence over the wheel's own assignment.
        Integer fillerIndex = fillerCosmetics ? fillerLoadout.emoteAt(index) : null;
        LocalEmoteWheelStore.Assignment assignment = LocalEmoteWheelRuntime.instance().snapshot()
                .flatMap(snapshot -> snapshot.slot(index).assignment())
                .orElse(null);
        // This resets selectedEmoteWheelSlot to -1, so the branches below must set the slot again
        // after this call.
        clearObjectSelection();
        if (fillerIndex != null) {
            emoteAssignmentTargetSlot = -1;
            selectedCard = fillerIndex;
            selectedEmoteWheelSlot = index;
            status = "Selected " + fillerAt(fillerIndex).name();
        } else if (assignment == null) {
            emoteAssignmentTargetSlot = index;
            // Slots are shown one-based, so index 0 reads as "slot 1".
            status = "Empty emote slot " + (index + 1) + " ready for assignment";
        } else {
            emoteAssignmentTargetSlot = -1;
            selectedEmoteWheelSlot = index;
            selectedWheelEmote = assignment;
            selectedEmotePreviewStartedNanos = System.nanoTime();
            // Forget any earlier failure for this emote so that selecting it again retries the
            // hover preview.
            failedHoveredEmotePreviews.remove(equippedEmoteHover(index, assignment.emote()).previewKey());
            hoveredEmoteSample = null;
            WardrobeActorEmotePreviewRuntime.preview(assignment.emote());
            status = "Selected " + assignment.emote().displayName();
        }
        statusError = false;
    }
    private void selectEquippedCosmetic(Path source) {
        LocalCosmeticCatalogue.Entry entry = LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .filter(candidate -> sameSource(candidate.source(), source))
                .findFirst()
                .orElse(null);
        // The selection is cleared even when the source is no longer equipped. The sound only
        // plays when an entry is found.
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (entry == null) return;

        WardrobeSounds.select(field_22787);
        selectedEntry = entry;
        selectedEquippedSource = entry.source().toAbsolutePath().normalize();
        String variant = LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source()).orElse("default");
        // Equipped cosmetics are not grid cards, so their variant is stored under card index -1.
        selectedVariants.put(cardKey(-1, entry), variant);
        // The selection colour is used only while the hovered equipped row is this entry.
        // Otherwise 0 is passed.
        WardrobeActorCosmeticPreviewRuntime.preview(entry, variant, sameSource(equippedHover.source(), entry.source())
                ? layout.equippedPanel().selectionColor() : 0);
        applySelectedPreviewCamera(entry);
        status = "Selected equipped " + entry.metadata().displayName();
        statusError = false;
    }
    private void selectTryOnCosmetic(Path source) {
        CosmeticTryOn tryOn = cosmeticTryOn(source);
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (tryOn == null) return;

        WardrobeSounds.select(field_22787);

        selectedTryOnKey = tryOn.key();
        selectedEntry = tryOn.entry();
        // This is -1 when the entry is not in the current filtered view.
        selectedCard = visibleCosmeticEntries().indexOf(tryOn.entry());
        selectedVariants.put(cardKey(selectedCard, selectedEntry), tryOn.textureVariantId());
        previewSelectedItem();
        status = "Selected tried-on " + selectedEntry.metadata().displayName();
        statusError = false;
    }

    private void removeTryOnCosmetic(Path source) {
        CosmeticTryOn tryOn = cosmeticTryOn(source);
        if (tryOn == null) return;
        // Capture this before removal, because removeQueuedTryOn changes the try-on state.
        boolean selected = tryOn.key().equals(selectedTryOnKey);
        removeQueuedTryOn(tryOn.key());
        WardrobeSounds.destroy(field_22787);
        if (selected) clearObjectSelection();
        status = "Took off " + tryOn.entry().metadata().displayName() + " \u00b7 removed from cart";
        statusError = false;
    }

    private record CosmeticTryOn(String key, LocalCosmeticCatalogue.Entry entry, String textureVariantId) {
        private CosmeticTryOn {
            // A null or whitespace-only key is rejected, because the key identifies the try-on
            // when it is selected and removed.
            if (key == null || key.isBlank()) throw new IllegalArgumentException("Try-on key must not be blank");
            Objects.requireNonNull(entry, "entry"); Objects.requireNonNull(textureVariantId, "textureVariantId");
        }
    }

    private void assignSelectedFillerEmote(FillerCosmetic filler) {
        // Assigning an emote that is already on the wheel only reports its slot. It is not an
        // error.
        int existingSlot = fillerLoadout.assignedEmoteSlot(selectedCard);
        if (existingSlot >= 0) {
            status = filler.name() + " is already in slot " + (existingSlot + 1);
            statusError = false;
            return;
        }
        LocalEmoteWheelStore.Snapshot snapshot = LocalEmoteWheelRuntime.instance().snapshot().orElse(null);
        // A slot is taken when either the emote wheel or the filler loadout holds it.
        List<Boolean> assigned = new ArrayList<>(8);
        for (int slot = 0; slot < 8; slot++)
            assigned.add(snapshot != null && snapshot.slot(slot).assigned()
                    || slot < 7 && fillerLoadout.emoteAt(slot) != null);
        int slot = emoteAssignmentSlot(assigned, emoteAssignmentTargetSlot);
        String variantId = selectedVariantId(cardKey(selectedCard, null));
        // An owned variant is never queued for purchase. For an unowned one, a null key means
        // queueing failed, and the method returns before the loadout is touched.
        String queuedKey = ownsFillerVariant(selectedCard, variantId) ? null
                : queueSelectedPurchase(filler, variantId);
        if (!ownsFillerVariant(selectedCard, variantId) && queuedKey == null) return;
        // Read the current occupant before assigning, so that its basket entry can be removed once
        // the new assignment succeeds.
        Integer replaced = fillerLoadout.emoteAt(slot);
        if (!fillerLoadout.assignEmote(slot, selectedCard)) return;
        if (replaced != null) removeFillerFromBasket(replaced);
        emoteAssignmentTargetSlot = -1;
        selectedEmoteWheelSlot = slot;
        status = "Added " + filler.name() + " to emote wheel slot " + (slot + 1);
        statusError = false;
    }

    private void removeFillerFromBasket(int fillerIndex) {
        // The basket key has the form "filler:" + variant key, which is the same form
        // unequipFiller removes.
        purchaseBasket.remove("filler:" + fillerVariantKey(fillerIndex, selectedVariantId(cardKey(fillerIndex, null))));
    }

    private void selectEquippedFiller(int index) {
        clearObjectSelection();
        emoteAssignmentTargetSlot = -1;
        if (!fillerCosmetics || fillerAt(index).emote()
                || !fillerLoadout.accessories().containsKey(index)) return;
        selectedCard = index;
        status = "Selected equipped " + fillerAt(index).name();
        statusError = false;
    }

    private void unequipFiller(int index) {
        String variantKey = fillerLoadout.accessories().get(index);
        // Nothing is removed from the basket unless the accessory was equipped and its removal
        // succeeded.
        if (variantKey == null || !fillerLoadout.removeAccessory(index)) return;
        WardrobeSounds.destroy(field_22787);
        purchaseBasket.remove("filler:" + variantKey);
        if (selectedCard == index) clearObjectSelection();
        status = "Removed " + fillerAt(index).name() + " try-on";
        statusError = false;
    }

    private void clearObjectSelection() {
        selectedCard = -1;
        selectedEntry = null;
        selectedEmote = null;
        selectedWheelEmote = null;
        selectedEquippedSource = null;
        selectedTryOnKey = null;
        selectedEmoteWheelSlot = -1;
        selectedEmotePreviewStartedNanos = 0L;
        WardrobeActorEmotePreviewRuntime.clear();
        WardrobeActorCosmeticPreviewRuntime.clear();
    }

    private static boolean sameSource(Path first, Path second) {
        return first != null && second != null
                && first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
    }

    /**
     * A hovered swatch replaces the card's entry only when it is the same file or belongs to the
     * same non-null variant group.
     */
    private LocalCosmeticCatalogue.Entry cardPreviewEntry(LocalCosmeticCatalogue.Entry entry) {
        WardrobeVariantSelection.Hovered hovered = variantSelection.hovered().orElse(null);
        if (hovered == null) return entry;
        LocalCosmeticCatalogue.Entry candidate = entryForSource(hovered.source());
        return candidate != null && actorPreviewAllowed(candidate.source(), entry.source(),
                variantGroupId(candidate), variantGroupId(entry)) ? candidate : entry;
    }

    private CardPreviewSelection cardPreviewSelection(int cardIndex, LocalCosmeticCatalogue.Entry entry,
                                                      long nowNanos, boolean cardInteraction) {
        LocalCosmeticCatalogue.Entry previewEntry = cardPreviewEntry(entry);
        WardrobeVariantSelection.Hovered hovered = variantSelection.hovered().orElse(null);
        LocalCosmeticCatalogue.Entry hoveredEntry = hovered == null
                ? null : entryForSource(hovered.source());
        boolean hoveredApplies = hoveredEntry != null && actorPreviewAllowed(hoveredEntry.source(),
                entry.source(), variantGroupId(hoveredEntry), variantGroupId(entry));
        boolean interacting = cardInteraction || hoveredApplies || selectedCard == cardIndex
                || expandedVariantCard.equals(cardKey(cardIndex, entry));
        List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> sequence =
                capePresentationsFor(entry);
        // Non-cape entries have no presentation sequence. They preview directly, with no cycling.
        if (sequence.isEmpty())
            return CardPreviewSelection.interactive(previewEntry, previewVariantId(
                    cardKey(cardIndex, previewEntry), previewEntry.source()), false);
        // The tab is part of the key, so the same cape cycles independently on the marketplace and
        // inventory tabs.
        CapeCycleKey key = new CapeCycleKey(tab, entry.source());
        WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry> active = sequence.get(
                capeCycles.index(key, sequence.size(), nowNanos, false));
        return CardPreviewSelection.presentation(active, interacting);
    }

    static int capeVariantCycleIndex(int variantCount, long nowNanos) {
        return WardrobeCapePresentation.cycleIndex(variantCount, nowNanos);
    }

    private static boolean isCapeEntry(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) return false;
        boolean authoritative = SybevexWardrobeRuntime.item(entry)
                .map(item -> "cape".equals(item.assetKind())).orElse(false);
        if (authoritative) return true;
        // Without a runtime item, fall back to the folder the source sits in.
        return localCapeSource(entry.source());
    }

    /**
     * True when the immediate parent folder is named "capes" in any case, e.g.
     * "packs/Capes/red.json". A path with no parent is false.
     */
    static boolean localCapeSource(Path source) {
        if (source == null) return false;
        Path parent = source.getParent();
        return parent != null && parent.getFileName() != null
                && "capes".equalsIgnoreCase(parent.getFileName().toString());
    }

    private static String variantGroupId(LocalCosmeticCatalogue.Entry entry) {
        return entry == null ? null : SybevexWardrobeRuntime.item(entry)
                .map(SybevexWardrobeRuntime.Item::variantGroupId).orElse(null);
    }

    /**
     * swatchSource must not be null. Two entries with no variant group only match when their paths
     * are equal.
     */
    static boolean actorPreviewAllowed(Path swatchSource,
                                               Path selectedSource,
                                               String swatchVariantGroupId,
                                               String selectedVariantGroupId) {
        if (selectedSource == null)
            return false;
        if (swatchSource.toAbsolutePath().normalize().equals(selectedSource.toAbsolutePath().normalize()))
            return true;
        return swatchVariantGroupId != null && swatchVariantGroupId.equals(selectedVariantGroupId);
    }

    private void previewSelectedItem() {
        if (selectedEntry == null) return;
        LocalCosmeticCatalogue.Entry requested = selectedEntry;
        applySelectedPreviewCamera(requested);
        status = "Loading " + requested.metadata().displayName()
                + (inGameOverlay ? " on your doll..." : " in the wardrobe...");
        statusError = false;

        String textureVariantId = selectedVariantId(cardKey(selectedCard, requested));
        WardrobeActorCosmeticPreviewRuntime.preview(requested, textureVariantId)
                .whenCompleteAsync((imported, failure) -> {
                    // Identity checks drop stale completions. They are ignored if the screen was
                    // closed or replaced, or if another entry was selected while loading.
                    if (field_22787.field_1755 != this || selectedEntry != requested) {
                        return;
                    }
                    if (failure == null) {
                        status = "Trying on " + requested.metadata().displayName()
                                + (inGameOverlay ? " on your doll" : " in the wardrobe");
                        statusError = false;
                    } else {
                        setCosmeticError("Could not try on cosmetic", cardReviewId(requested),
                                asException(rootCause(failure)));
                    }
                }, field_44944);

    }

    private void applySelectedPreviewCamera(LocalCosmeticCatalogue.Entry entry) {
        CosmeticPreviewCamera camera = previewCamera(entry);
        // Only the overlay doll uses the projected yaw. The world actor receives the camera's raw
        // yaw.
        double projectedYaw = CosmeticPreviewCameraProjection.entityYawDegrees(camera.yawDegrees());
        if (inGameOverlay) {
            dollYawDegrees = (float) projectedYaw;
        } else {
            WardrobeTemporaryWorld.orientPreviewActor(field_22787, camera.yawDegrees());
        }
    }

    /**
     * This changes only the current tab's list and only the first entry with a matching path. When
     * nothing matches, it returns false, and the lists and caches stay untouched.
     */
    private boolean replaceVariantCardEntry(LocalCosmeticCatalogue.Entry current,
                                            LocalCosmeticCatalogue.Entry replacement) {
        List<LocalCosmeticCatalogue.Entry> source = tab == WardrobeTab.MARKETPLACE
                ? marketplaceEntries : inventoryEntries;
        List<LocalCosmeticCatalogue.Entry> changed = new ArrayList<>(source.size());
        boolean replaced = false;
        for (LocalCosmeticCatalogue.Entry entry : source) {
            if (!replaced && sameSource(entry.source(), current.source())) {
                changed.add(replacement);
                replaced = true;
            } else {
                changed.add(entry);
            }
        }
        if (!replaced)
            return false;
        if (tab == WardrobeTab.MARKETPLACE)
            marketplaceEntries = List.copyOf(changed);
        else
            inventoryEntries = List.copyOf(changed);
        catalogueEntriesChanged();
        return true;
    }

    /**
     * True only when the newly selected variant is not equipped while some owned variant of the
     * previous entry is.
     */
    private static boolean equippedVariantSibling(LocalCosmeticCatalogue.Entry previous,
                                                  LocalCosmeticCatalogue.Entry selected) {
        String selectedId = SybevexWardrobeRuntime.cosmeticId(selected).orElse(null);
        if (selectedId == null
                || SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(selectedId))
            return false;
        return SybevexWardrobeRuntime.ownedVariants(previous).stream()
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .anyMatch(SybevexWardrobeRuntime.snapshot().equippedCosmeticIds()::contains);
    }

    /**
     * Unlike previewSelectedItem, this does not move the camera or change the status text.
     */
    private void restoreSelectedPreview() {
        if (selectedEntry == null) {
            WardrobeActorCosmeticPreviewRuntime.clear();
            return;
        }
        WardrobeActorCosmeticPreviewRuntime.preview(selectedEntry,
                selectedVariantId(cardKey(selectedCard, selectedEntry)),
                sameSource(equippedHover.source(), selectedEntry.source())
                        ? layout.equippedPanel().selectionColor() : 0);
    }
}
