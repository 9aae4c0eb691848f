package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobePanelLayout;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final Map<String, CosmeticTryOn> cosmeticTryOns = new LinkedHashMap<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme =
            WardrobeUiThemeRuntime.current();
    private WardrobeDevState devState;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private Path selectedEquippedSource;
    private String selectedTryOnKey;
    private int selectedCard = -1;
    private boolean fillerCosmetics;
    private String selectedElement = "catalogue";
    private TextEdit textEdit;
    private int pendingTryOnLoads;
    private String status = "";
    private boolean statusError;
    private boolean capeSelectionPending;

    /** Clickable rectangle with the action used by pointer input. */
    private record Hotspot(
            PixelRect rect,
            Action action,
            int index,
            Path source,
            String value
    ) {
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CosmeticTryOn(
            String key,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId
    ) {
        private CosmeticTryOn {
            if (key == null || key.isBlank()) {
                throw new IllegalArgumentException("Try-on key must not be blank");
            }
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(textureVariantId, "textureVariantId");
        }
    }

    /** Placeholder cosmetic card with its sale variants and preview camera. */
    private record FillerCosmetic(
            String name,
            String creator,
            MarketplaceListing listing,
            List<CardVariant> variants,
            CosmeticPreviewCamera camera,
            boolean emote
    ) {
        private FillerCosmetic {
            // The variants are copied, so later changes to the caller's list do not reach the
            // card.
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    /** Integer rectangle used for deterministic layout and hit testing. */
    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Right and bottom edges are excluded, so rectangles that touch never both report a hit.
         * Example: x 10 and width 5 covers 10 up to but not including 15.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX < right()
                    && mouseY >= y
                    && mouseY < bottom();
        }

        /**
         * Disjoint rectangles give zero width or height instead of a negative size. Example:
         * (0,0,10,10) with (20,0,5,5) gives (20,0,0,5).
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x);
            int top = Math.max(y, other.y);
            int intersectionRight = Math.min(right(), other.right());
            int intersectionBottom = Math.min(bottom(), other.bottom());
            return new PixelRect(
                    left,
                    top,
                    Math.max(0, intersectionRight - left),
                    Math.max(0, intersectionBottom - top));
        }
    }

    /**
     * Selects a card and toggles its item (try-on, emote slot or use) in the same click.
     */
    private void selectCardAndToggle(int card) {
        // Card clicks are ignored while a cape selection is pending.
        if (capeSelectionPending) {
            return;
        }
        selectCard(card);
        FillerCosmetic filler = selectedFiller();
        if (selectedEmote != null) {
            WardrobeSounds.select(field_22787);
            SybevexWardrobeRuntime.EmoteItem server = SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .orElse(null);
            // An unowned server emote toggles as a try-on. Owned or local emotes toggle their
            // wheel slot instead.
            if (server != null && !server.owned()) {
                toggleSelectedEmoteTryOn(server);
                return;
            }
            LocalEmoteWheelStore.Snapshot snapshot = LocalEmoteWheelRuntime.instance()
                    .snapshot().orElse(null);
            // Without a wheel snapshot the emote counts as unassigned and is assigned.
            int assignedSlot = snapshot == null
                    ? -1 : assignedEmoteSlot(snapshot, selectedEmote.projectId());
            if (assignedSlot >= 0) {
                clearEmoteSlot(assignedSlot);
            } else {
                assignSelectedEmote();
            }
            return;
        }
        if (filler != null && filler.emote()) {
            WardrobeSounds.select(field_22787);
            int assignedSlot = fillerLoadout.assignedEmoteSlot(card);
            if (assignedSlot >= 0) {
                clearEmoteSlot(assignedSlot);
            } else {
                assignSelectedFillerEmote(filler);
            }
            return;
        }

        // Owned items are used directly. Unowned ones toggle between queued and taken off.
        String variantId = selectedVariantId(cardKey(card, selectedEntry));
        boolean owned = filler != null ? ownsFillerVariant(card, variantId)
                : ownsVariant(selectedEntry, variantId);
        if (owned) {
            useSelectedItem();
        } else {
            WardrobeSounds.select(field_22787);
            if (selectedPurchaseQueued()) {
                takeOffSelectedTryOn();
            } else {
                queueSelectedPurchase(filler, variantId);
            }
        }
    }

    private void changeSelectedPanel(String key, double value) {
        WardrobePanelLayout panel = selectedPanelLayout();
        WardrobeCardLayout.WardrobeCardElement card = panel.card();
        WardrobeCardLayout.WardrobeCardElement remove = panel.removeButton();
        WardrobeCardLayout.WardrobeCardElement buy = panel.buyButton();
        // Slider values are percentages mapped into 0..1. Example: 50 becomes 0.5, and with
        // card.x() at 0.2 the card moves by 0.3. moveBy and resizeBy take deltas, so the current
        // value is subtracted from the target.
        double unit = clamp(value / 100.0, 0.0, 1.0);
        WardrobePanelLayout changed = switch (key) {
            case "x" -> panel.withCard(card.moveBy(unit - card.x(), 0.0));
            case "y" -> panel.withCard(card.moveBy(0.0, unit - card.y()));
            case "w" -> panel.withCard(card.resizeBy(unit - card.width(), 0.0));
            case "h" -> panel.withCard(card.resizeBy(0.0, unit - card.height()));
            // Z values and the gap use the raw value, not the percentage, held to the bounds
            // passed to roundedInt.
            case "z" -> panel.withCard(card.changeZ(roundedInt(value, -20, 20) - card.z()));
            case "gap" -> panel.withGap(roundedInt(value, 0, 24));
            case "opacity" -> panel.withOpacity(unit);
            case "removeX" -> panel.withRemoveButton(remove.moveBy(unit - remove.x(), 0.0));
            case "removeY" -> panel.withRemoveButton(remove.moveBy(0.0, unit - remove.y()));
            case "removeW" -> panel.withRemoveButton(remove.resizeBy(unit - remove.width(), 0.0));
            case "removeH" -> panel.withRemoveButton(remove.resizeBy(0.0, unit - remove.height()));
            case "removeZ" -> panel.withRemoveButton(remove.changeZ(roundedInt(value, -20, 20) - remove.z()));
            case "buyX" -> panel.withBuyButton(buy.moveBy(unit - buy.x(), 0.0));
            case "buyY" -> panel.withBuyButton(buy.moveBy(0.0, unit - buy.y()));
            case "buyW" -> panel.withBuyButton(buy.resizeBy(unit - buy.width(), 0.0));
            case "buyH" -> panel.withBuyButton(buy.resizeBy(0.0, unit - buy.height()));
            case "buyZ" -> panel.withBuyButton(buy.changeZ(roundedInt(value, -20, 20) - buy.z()));
            case "colorR" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 16, value));
            case "colorG" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 8, value));
            case "colorB" -> panel.withSelectionColorRgb(replaceColorComponent(panel.selectionColorRgb(), 0, value));
            default -> panel;
        };
        // Any element other than the emote wheel writes into the equipped panel. Edits here stay
        // in memory, since this method does not call persistLayout.
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(changed)
                : layout.withEquippedPanel(changed);
        // The preview is restored only while an equipped source is selected and the equipped panel
        // is being edited.
        if (selectedEquippedSource != null && "equipped_cosmetics".equals(selectedElement)) {
            restoreSelectedPreview();
        }
    }

    /**
     * Replaces one 8-bit channel at the given shift. Example: rgb 0x123456, shift 8, value 200
     * gives 0x12C856.
     */
    static int replaceColorComponent(int rgb, int shift, double value) {
        int component = roundedInt(value, 0, 255);
        return (rgb & ~(0xFF << shift)) | (component << shift);
    }

    private void adjustPanelSetting(String action) {
        WardrobePanelLayout panel = selectedPanelLayout();
        WardrobePanelLayout changed = switch (action == null ? "" : action) {
            case "title" -> panel.withText(panel.text().withTitleVisible(!panel.text().titleVisible()));
            case "subtext" ->
                    panel.withText(panel.text().withSubTextVisible(!panel.text().subTextVisible()));
            // Flow only cycles for the emote wheel. For the equipped panel this action leaves the
            // panel unchanged.
            case "flow" -> "emote_wheel".equals(selectedElement) ? panel.withFlow(panel.flow().next()) : panel;
            // Reset replaces the whole panel with its default, including text, colours and
            // buttons.
            case "reset" -> "emote_wheel".equals(selectedElement)
                    ? WardrobePanelLayout.EMOTE_WHEEL
                    : WardrobePanelLayout.EQUIPPED_COSMETICS;
            default -> panel;
        };
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(changed)
                : layout.withEquippedPanel(changed);
        persistLayout("Panel settings saved");
    }

    /**
     * textEdit must be non-null here. It is cleared before saving so the caption editor closes
     * even if saving reports a problem.
     */
    private void commitPanelCaption() {
        WardrobePanelLayout panel = selectedPanelLayout().withText(
                selectedPanelLayout().text().withSubText(textEdit.text()));
        layout = "emote_wheel".equals(selectedElement)
                ? layout.withEmoteWheelPanel(panel)
                : layout.withEquippedPanel(panel);
        textEdit = null;
        persistLayout("Panel caption saved");
    }

    /**
     * Purchases queued without a mode also try the item on.
     */
    private String queueSelectedPurchase(FillerCosmetic filler, String variantId) {
        return queueSelectedPurchase(filler, variantId, true);
    }

    private String queueSelectedPurchase(
            FillerCosmetic filler, String variantId, boolean tryOn
    ) {
        MarketplaceListing listing;
        String purchaseKey;
        String name;
        if (filler != null) {
            listing = fillerListing(selectedCard, filler);
            purchaseKey = "filler:" + fillerVariantKey(selectedCard, variantId);
            name = filler.name();
        } else {
            if (selectedEntry == null) {
                return null;
            }
            listing = listingFor(selectedEntry);
            // Without a listing, only dev mode continues, using a local placeholder price of 125
            // sybevex:stars. Otherwise the status reports an error and nothing is queued.
            if (listing == null) {
                if (!SybevexDevMode.enabled()) {
                    status = "This Cosmetic is not currently purchasable.";
                    statusError = true;
                    return null;
                }
                listing = new MarketplaceListing(
                        MarketplaceListing.CosmeticType.ACCESSORY,
                        "sybevex:local-preview",
                        new MarketplaceListing.Price("sybevex:stars", 125L));
            }
            purchaseKey = purchaseKey(selectedEntry, variantId);
            name = selectedEntry.metadata().displayName();
        }
        try {
            // The filler accessory on this card is read before equipping replaces it. This lets a
            // switch to another variant drop the old variant's cart entry below.
            String previousFillerVariant = tryOn && filler != null && !filler.emote()
                    ? fillerLoadout.accessories().get(selectedCard) : null;
            // Capacity is checked before anything is put in the basket, so a refusal leaves the
            // cart unchanged. A key that is already tried on is not counted again. Example: with
            // capacity 3 and 3 applied, a new key fails but re-applying an existing key passes.
            if (tryOn && filler == null && selectedEntry != null
                    && !cosmeticTryOns.containsKey(purchaseKey)
                    && appliedCosmeticCount() >= LocalEquippedCosmeticRuntime.equippedCapacity()) {
                throw new IllegalStateException("All " + LocalEquippedCosmeticRuntime.equippedCapacity()
                        + " equipped cosmetic slots are occupied");
            }
            // The item is queued before the filler accessory is equipped. Line 292 undoes the
            // queueing when the loadout refuses it.
            purchaseBasket.put(new WardrobePurchaseBasket.Item(
                    purchaseKey, name, listing.price()));
            if (tryOn && filler != null && !filler.emote()
                    && !fillerLoadout.equipAccessory(selectedCard,
                    fillerVariantKey(selectedCard, variantId))) {
                purchaseBasket.remove(purchaseKey);
                throw new IllegalStateException("Equipped Cosmetics is full");
            }
            if (previousFillerVariant != null
                    && !previousFillerVariant.equals(fillerVariantKey(selectedCard, variantId))) {
                purchaseBasket.remove("filler:" + previousFillerVariant);
            }
            if (tryOn && filler == null && selectedEntry != null) {
                putCosmeticTryOn(purchaseKey, selectedEntry, variantId);
            }
            status = (tryOn ? "Try-on applied · " : "Added to cart · ")
                    + purchaseBasket.items().size()
                    + " unowned item(s) ready to buy";
            statusError = false;
            return purchaseKey;
        } catch (IllegalStateException full) {
            status = full.getMessage();
            statusError = true;
            return null;
        }
    }

    /**
     * A known cosmetic id gives a "core:" key that does not include variantId. Only entries
     * without an id get a variant-specific "market:" key.
     */
    private static String purchaseKey(
            LocalCosmeticCatalogue.Entry entry, String variantId) {
        String cosmeticId = SybevexWardrobeRuntime.cosmeticId(entry).orElse(null);
        return cosmeticId == null
                ? "market:" + marketplaceVariantKey(entry, variantId)
                : "core:" + cosmeticId;
    }

    /**
     * Sources are compared as normalized absolute paths. A tried-on cosmetic that is also equipped
     * therefore fills one slot, not two. Filler accessories are added only while filler cards are
     * shown.
     */
    private int appliedCosmeticCount() {
        Set<Path> sources = new LinkedHashSet<>();
        LocalEquippedCosmeticRuntime.equippedEntries().stream()
                .map(entry -> entry.source().toAbsolutePath().normalize())
                .forEach(sources::add);
        cosmeticTryOns.values().stream()
                .map(tryOn -> tryOn.entry().source().toAbsolutePath().normalize())
                .forEach(sources::add);
        return sources.size() + (fillerCosmetics ? fillerLoadout.accessories().size() : 0);
    }

    private void putCosmeticTryOn(
            String key,
            LocalCosmeticCatalogue.Entry entry,
            String textureVariantId
    ) {
        CosmeticTryOn requested = new CosmeticTryOn(key, entry, textureVariantId);
        cosmeticTryOns.put(key, requested);
        pendingTryOnLoads++;
        // The try-on is recorded and counted before the asynchronous load starts. The completion
        // runs on field_44944 and decrements pendingTryOnLoads whether the load succeeds or fails.
        WardrobeActorCosmeticPreviewRuntime.putTryOn(key, entry, textureVariantId)
                .whenCompleteAsync((imported, failure) -> {
                    pendingTryOnLoads--;
                    // The identity check makes a failure roll back only the request it belongs to.
                    // If the same key was tried on again while this load ran, the newer try-on and
                    // its basket entry stay.
                    if (failure != null && cosmeticTryOns.get(key) == requested) {
                        cosmeticTryOns.remove(key);
                        purchaseBasket.remove(key);
                        // The error is only reported while field_22787.field_1755 is still this
                        // screen. The rollback above happens either way.
                        if (field_22787.field_1755 == this) {
                            setCosmeticError("Could not keep "
                                    + entry.metadata().displayName() + " tried on",
                                    cardReviewId(entry), asException(rootCause(failure)));
                        }
                        return;
                    }
                }, field_44944);
    }

    private void removeQueuedTryOn(String key) {
        purchaseBasket.remove(key);
        CosmeticTryOn removed = cosmeticTryOns.remove(key);
        WardrobeActorCosmeticPreviewRuntime.removeTryOn(key);
        // The selection is cleared only when the removed try-on was the selected one.
        if (removed != null && removed.key().equals(selectedTryOnKey)) {
            selectedTryOnKey = null;
        }
    }

    /**
     * The lookup compares normalized paths. The first match in insertion order wins.
     */
    private CosmeticTryOn cosmeticTryOn(Path source) {
        if (source == null) {
            return null;
        }
        Path normalized = source.toAbsolutePath().normalize();
        return cosmeticTryOns.values().stream()
                .filter(tryOn -> tryOn.entry().source().toAbsolutePath().normalize().equals(normalized))
                .findFirst()
                .orElse(null);
    }

    private boolean cardPurchaseQueued(
            int index,
            LocalCosmeticCatalogue.Entry entry,
            LocalEmoteWheelStore.Candidate emote,
            FillerCosmetic filler
    ) {
        if (filler != null) {
            return purchaseBasket.contains("filler:" + fillerVariantKey(index,
                    selectedVariantId(cardKey(index, null))));
        }
        if (emote != null) {
            return SybevexWardrobeRuntime.emoteItem(emote)
                    .map(item -> purchaseBasket.contains("core:" + item.cosmeticId()))
                    .orElse(false);
        }
        return entry != null && queuedVariantFamily(entry, index);
    }

    private void renderCardTryOnRemove(
            class_332 graphics, PixelRect card, int index, int mouseX, int mouseY
    ) {
        PixelRect remove = cardTryOnRemoveBounds(card, mouseX, mouseY);
        if (remove == null) {
            return;
        }
        graphics.method_25300(field_22793, "X",
                remove.x() + remove.width() / 2,
                remove.y() + 3,
                theme.text());
        addHotspot(new Hotspot(remove, Action.REMOVE_CARD_TRY_ON, index));
    }

    /**
     * The 13 by 13 button appears only while the card is hovered, inset 2 pixels from the top and
     * right. Example: card (100,50,80,60) gives (165,52,13,13).
     */
    static PixelRect cardTryOnRemoveBounds(PixelRect card, int mouseX, int mouseY) {
        return card.contains(mouseX, mouseY)
                ? new PixelRect(card.right() - 15, card.y() + 2, 13, 13)
                : null;
    }

    private void removeCardTryOn(int index) {
        List<LocalCosmeticCatalogue.Entry> cosmetics = visibleCosmeticEntries();
        if (fillerCosmetics) {
            // In filler mode the index is bounded by devState.cosmeticCount() rather than the
            // visible catalogue.
            if (index < 0 || index >= devState.cosmeticCount()) {
                return;
            }
            FillerCosmetic filler = fillerAt(index);
            String variantId = selectedVariantId(cardKey(index, null));
            purchaseBasket.remove("filler:" + fillerVariantKey(index, variantId));
            if (!filler.emote()) {
                fillerLoadout.removeAccessory(index);
            }
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + filler.name() + " · removed from cart";
            statusError = false;
            return;
        }

        if (index >= 0 && index < cosmetics.size()) {
            LocalCosmeticCatalogue.Entry entry = cosmetics.get(index);
            removeQueuedVariantFamily(entry, index);
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + entry.metadata().displayName() + " · removed from cart";
            statusError = false;
            return;
        }
        // Card indices list cosmetics first, then emotes. Example: with 4 cosmetics, index 5 is
        // the second visible emote.
        int emoteIndex = index - cosmetics.size();
        List<LocalEmoteWheelStore.Candidate> visibleEmotes = visibleEmoteEntries();
        if (emoteIndex >= 0 && emoteIndex < visibleEmotes.size()) {
            LocalEmoteWheelStore.Candidate emote = visibleEmotes.get(emoteIndex);
            SybevexWardrobeRuntime.emoteItem(emote)
                    .ifPresent(item -> purchaseBasket.remove("core:" + item.cosmeticId()));
            if (selectedCard == index) {
                clearObjectSelection();
            }
            status = "Took off " + emote.emote().displayName()
                    + " · removed from cart";
            statusError = false;
        }
    }

    private boolean selectedPurchaseQueued() {
        if (selectedEmote != null) {
            return SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .map(item -> purchaseBasket.contains("core:" + item.cosmeticId()))
                    .orElse(false);
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            return purchaseBasket.contains("filler:"
                    + fillerVariantKey(selectedCard, selectedVariantId(
                    cardKey(selectedCard, null))));
        }
        if (selectedEntry == null) {
            return false;
        }
        return purchaseBasket.contains(purchaseKey(selectedEntry,
                selectedVariantId(cardKey(selectedCard, selectedEntry))));
    }

    /**
     * With several server variants, any variant in the cart marks the card as queued. Otherwise
     * only the currently selected variant is checked.
     */
    private boolean queuedVariantFamily(LocalCosmeticCatalogue.Entry entry, int cardIndex) {
        List<SybevexWardrobeRuntime.Item> variants = SybevexWardrobeRuntime.variants(entry);
        if (variants.size() > 1) {
            return variants.stream().anyMatch(item ->
                    purchaseBasket.contains("core:" + item.cosmeticId()));
        }
        return purchaseBasket.contains(purchaseKey(entry,
                selectedVariantId(cardKey(cardIndex, entry))));
    }

    /**
     * Every variant key of a multi-variant entry is removed, so taking the card off clears the
     * cart, the try-on map and the preview for all of its variants.
     */
    private void removeQueuedVariantFamily(
            LocalCosmeticCatalogue.Entry entry, int cardIndex
    ) {
        List<SybevexWardrobeRuntime.Item> variants = SybevexWardrobeRuntime.variants(entry);
        if (variants.size() > 1) {
            for (SybevexWardrobeRuntime.Item item : variants) {
                removeQueuedTryOn("core:" + item.cosmeticId());
            }
            return;
        }
        removeQueuedTryOn(purchaseKey(entry,
                selectedVariantId(cardKey(cardIndex, entry))));
    }

    private void takeOffSelectedTryOn() {
        if (selectedEmote != null) {
            // The name is captured before the selection is cleared, for the status message.
            String name = selectedEmote.emote().displayName();
            SybevexWardrobeRuntime.emoteItem(selectedEmote)
                    .ifPresent(item -> purchaseBasket.remove("core:" + item.cosmeticId()));
            clearObjectSelection();
            status = "Took off " + name + " · removed from cart";
            statusError = false;
            return;
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            String name = filler.name();
            // The key is built before clearObjectSelection, which would change what selectedCard
            // refers to.
            String key = fillerVariantKey(selectedCard,
                    selectedVariantId(cardKey(selectedCard, null)));
            purchaseBasket.remove("filler:" + key);
            if (!filler.emote()) {
                fillerLoadout.removeAccessory(selectedCard);
            }
            clearObjectSelection();
            status = "Took off " + name + " · removed from cart";
            statusError = false;
            return;
        }
        if (selectedEntry == null) {
            return;
        }
        String name = selectedEntry.metadata().displayName();
        removeQueuedVariantFamily(selectedEntry, selectedCard);
        clearObjectSelection();
        status = "Took off " + name + " · removed from cart";
        statusError = false;
    }
}
