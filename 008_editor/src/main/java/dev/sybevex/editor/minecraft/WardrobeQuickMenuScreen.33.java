package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /**
     * Holds marketplaceVariantKey hashes, never raw paths, so lookups must build the key the same
     * way.
     */
    private final Set<String> purchasedMarketplaceVariants = new HashSet<>();
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();

    private List<LocalCosmeticCatalogue.Entry> inventoryEntries = List.of();
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private LocalEmoteWheelStore.Assignment selectedWheelEmote;
    private Path selectedEquippedSource;
    /**
     * -1 means no emote wheel slot is selected.
     */
    private int selectedEmoteWheelSlot = -1;
    /**
     * -1 means no card is selected. Cosmetic cards come first and emote cards follow them (see
     * restoreFavoriteSelection).
     */
    private int selectedCard = -1;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean coreOperationBusy;
    private WardrobeSettingsPopup settingsPopup;
    private boolean rotatingActor;
    private boolean draggingCatalogueScrollbar;
    private String status = "";
    private boolean statusError;

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing,
            List<CardVariant> variants, CosmeticPreviewCamera camera, boolean emote) {
        /**
         * The variants list is copied, so later changes to the caller's list do not reach this
         * record. List.copyOf throws on a null list or a null element.
         */
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds: a point on the right or bottom edge is outside, so touching rects
         * never both claim a point.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Width and height are clamped to 0 when the rects do not overlap. For example,
         * (0,0,10,10) with (20,0,5,5) gives left 20 and right 10, so the width is 0 rather than
         * -10.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    /**
     * Checks run in priority order: an equipped wheel emote is cleared first, then filler emotes,
     * then catalogue emotes, then filler accessories, and catalogue entries come last. Reordering
     * them changes which action a click performs.
     */
    private void useSelectedItem() {
        FillerCosmetic filler = selectedFiller();
        if (equippedEmoteSelection(selectedEmoteWheelSlot, selectedWheelEmote != null,
                filler != null && filler.emote())) {
            clearEmoteSlot(selectedEmoteWheelSlot);
            return;
        }
        // An unowned filler emote toggles between queued purchase and try-on, instead of being
        // equipped.
        if (filler != null && filler.emote() && !ownsFillerVariant(selectedCard)) {
            if (selectedPurchaseQueued()) {
                takeOffSelectedTryOn();
            } else {
                assignSelectedFillerEmote(filler);
            }
            return;
        }

        if (selectedEmote != null) {
            SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null);
            if (item != null && !item.owned()) {
                toggleSelectedEmoteTryOn(item);
                return;
            }
            String name = selectedEmote.emote().displayName();
            clearObjectSelection();
            status = "Took off " + name;
            statusError = false;
            return;
        }
        // Reaching the end of this method means a wheel emote or a filler emote is selected.
        if (selectedWheelEmote == null && (filler == null || !filler.emote())) {
            if (filler != null) {
                String key = fillerVariantKey(selectedCard);
                if (!ownsFillerVariant(selectedCard)) {
                    if (selectedPurchaseQueued()) {
                        takeOffSelectedTryOn();
                    } else {
                        queueSelectedPurchase(filler, selectedVariantId(cardKey(selectedCard, null)));
                    }
                    return;
                }
                // A true result from removeAccessory means the variant was equipped. Its basket
                // entry is dropped too, so it is not bought after being taken off. A false result
                // from equipAccessory is reported as the list being full, with no state change.
                if (fillerLoadout.removeAccessory(selectedCard)) {
                    purchaseBasket.remove("filler:" + key);
                    WardrobeSounds.destroy(field_22787);
                    status = "Unequipped " + filler.name() + " variant";
                } else if (fillerLoadout.equipAccessory(selectedCard, key)) {
                    WardrobeSounds.equip(field_22787);
                    status = "Equipped " + filler.name() + " variant";
                } else {
                    status = "Equipped Cosmetics is full";
                    statusError = true;
                    return;
                }
                statusError = false;
                return;
            }
            if (selectedEntry == null) {
                return;
            }
            String variantId = selectedVariantId(cardKey(selectedCard, selectedEntry));
            // Owned entries with an unowned variant and unowned entries take the same path:
            // preview, then queue, or take off if already queued. Equipped-source selections and
            // the inventory tab skip both branches.
            if (selectedEquippedSource == null && tab == WardrobeTab.MARKETPLACE && owns(selectedEntry)
                    && !ownsVariant(selectedEntry, variantId)) {
                if (selectedPurchaseQueued()) {
                    takeOffSelectedTryOn();
                } else {
                    previewSelectedItem();
                    queueSelectedPurchase(null, variantId);
                }
                return;
            }
            if (selectedEquippedSource == null && tab == WardrobeTab.MARKETPLACE && !owns(selectedEntry)) {
                if (selectedPurchaseQueued()) {
                    takeOffSelectedTryOn();
                } else {
                    previewSelectedItem();
                    queueSelectedPurchase(null, variantId);
                }
                return;
            }

            LocalCosmeticCatalogue.Entry requested = selectedEntry;
            SybevexWardrobeRuntime.Item requestedItem = SybevexWardrobeRuntime.item(requested).orElse(null);
            boolean packageAction = isBodyPackageView(requested);
            // In the body package view, equipped state comes from the whole morph package, not
            // from the single entry or its variant.
            boolean unequip = packageAction ? isBodyPackageEquipped(requested)
                    : isEquipped(requested, variantId);
            String coreCosmeticId = SybevexWardrobeRuntime.cosmeticId(requested).orElse(null);
            if (coreCosmeticId != null) {
                if (coreOperationBusy) {
                    status = "Wait for the current Core operation.";
                    statusError = false;
                    return;
                }
                // The flag is set before the call starts, so a second click cannot begin a
                // parallel Core operation. Every completion path clears it.
                coreOperationBusy = true;
                status = unequip ? "Unequipping..." : "Equipping...";
                String packageId = requestedItem == null ? null : requestedItem.morphPackageId();
                // Package and single-cosmetic operations must stay paired by the same unequip flag
                // that chose the status text.
                CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation = packageAction
                        ? unequip ? SybevexWardrobeRuntime.unequipMorphPackage(packageId)
                        : SybevexWardrobeRuntime.equipMorphPackage(packageId)
                        : unequip ? SybevexWardrobeRuntime.unequip(coreCosmeticId)
                        : SybevexWardrobeRuntime.equip(coreCosmeticId);
                operation.whenCompleteAsync((snapshot, failure) -> {
                    // Cleared before the screen check, so the flag does not stay set when the
                    // result arrives after this screen is replaced.
                    coreOperationBusy = false;
                    // The result is dropped if field_22787.field_1755 no longer refers to this
                    // screen. Its fields would then no longer be shown.
                    if (field_22787.field_1755 != this) {
                        return;
                    }
                    if (failure == null) {
                        if (unequip) {
                            WardrobeSounds.destroy(field_22787);
                        } else {
                            WardrobeSounds.equip(field_22787);
                        }
                        // Selection is cleared only when the unequipped item is the one selected
                        // from the equipped list. Otherwise just the actor preview is reset.
                        if (unequip && sameSource(selectedEquippedSource, requested.source())) {
                            clearObjectSelection();
                        } else {
                            WardrobeActorCosmeticPreviewRuntime.clear();
                        }
                        status = (unequip ? "Unequipped " : "Equipped ")
                                + requested.metadata().displayName();
                        statusError = false;
                    } else {
                        setCosmeticError(unequip ? "Could not unequip cosmetic" : "Could not equip cosmetic",
                                coreCosmeticId, asException(rootCause(failure)));
                    }
                }, field_44944);
                return;
            }
            // The local locker path has no flag on this screen. Overlap is prevented only by
            // LocalEquippedCosmeticRuntime.isBusy().
            if (LocalEquippedCosmeticRuntime.isBusy()) {
                status = "Wait for the current locker operation.";
                statusError = false;
                return;
            }
            // An already equipped source only switches its texture variant instead of being
            // equipped a second time.
            boolean switchVariant = !unequip && LocalEquippedCosmeticRuntime.isEquipped(requested.source());
            status = unequip ? "Unequipping..." : "Equipping...";
            CompletableFuture<?> operation = unequip ? LocalEquippedCosmeticRuntime.unequip(requested.source())
                    : switchVariant
                            ? LocalEquippedCosmeticRuntime.selectTextureVariant(requested.source(), variantId)
                            : LocalEquippedCosmeticRuntime.equip(requested, variantId);
            operation.whenCompleteAsync((ignored, failure) -> {
                if (field_22787.field_1755 != this) {
                    return;
                }
                if (failure == null) {
                    if (unequip) {
                        WardrobeSounds.destroy(field_22787);
                    } else {
                        WardrobeSounds.equip(field_22787);
                    }
                    if (unequip && sameSource(selectedEquippedSource, requested.source())) {
                        clearObjectSelection();
                    } else {
                        WardrobeActorCosmeticPreviewRuntime.clear();
                    }
                    status = unequip ? "Unequipped " + requested.metadata().displayName()
                            : "Equipped " + requested.metadata().displayName();
                    statusError = false;
                } else {
                    setCosmeticError(unequip ? "Could not unequip cosmetic" : "Could not equip cosmetic",
                            cardReviewId(requested), asException(rootCause(failure)));
                }
            }, field_44944);
            return;
        }
        // If selectedWheelEmote is null, the check above guarantees a filler emote, so filler is
        // non-null here.
        String name = selectedWheelEmote != null ? selectedWheelEmote.emote().displayName() : filler.name();
        clearObjectSelection();
        status = "Took off " + name;
        statusError = false;
    }

    private void configureSelectedSide(CosmeticSettings.Side side) {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        // Sides can be chosen only for an equipped cosmetic whose settings enable sides.
        if (item == null || !item.packageData().imported().settings().sideEnabled()
                || !SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip this cosmetic before selecting its side.";
            statusError = true;
            return;
        }
        coreOperationBusy = true;
        status = "Selecting " + side.name().toLowerCase(Locale.ROOT) + " side...";
        SybevexWardrobeRuntime.configureSide(item.cosmeticId(), side).whenCompleteAsync((snapshot, failure) -> {
            coreOperationBusy = false;
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                status = "Sword side: " + side.name().toLowerCase(Locale.ROOT);
                statusError = false;
            } else {
                setCosmeticError("Could not select cosmetic side", item.cosmeticId(), asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void openSelectedBackVisibility() {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        if (item == null || !item.owned() || !"back".equals(item.equipmentType())
                || !current.equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip this owned Back before changing collision visibility.";
            statusError = true;
            return;
        }
        CosmeticSettings.HideWith creatorDefault = item.packageData().imported().settings().hideWith();
        // The effective value is the player's override when one exists, else the creator default.
        // The last argument tells the popup whether an override is present.
        CosmeticSettings.HideWith effective = current.equippedHideWith().getOrDefault(item.cosmeticId(),
                creatorDefault);
        settingsPopup = new BackAccessoryVisibilityPopup(item.cosmeticId(), creatorDefault, effective,
                current.hideWithOverrides().contains(item.cosmeticId()));
        closeTransientMenus();
    }

    private void openSelectedAccessoryFit() {
        if (selectedEntry == null || coreOperationBusy) {
            return;
        }
        SybevexWardrobeRuntime.Item item = SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        if (item == null || !item.owned() || !item.placementAdjustable()
                || !SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Fit controls require an equipped, owned non-Morph Accessory.";
            statusError = true;
            return;
        }
        // Hover is cleared first, so a variant hover state does not stay visible under the popup.
        variantSelection.clearHover();
        PixelRect equipped = pixels("equipped_cosmetics");
        settingsPopup = new AccessoryFitPopup(item,
                new WardrobeSettingsPopup.Rect(equipped.x(), equipped.y(), equipped.width(), equipped.height()),
                pixels("catalogue").x());
        closeTransientMenus();
    }

    private void closeTransientMenus() {
        coinMenuOpen = false;
        pageSizeMenu = false;
        rotatingActor = false;
        draggingCatalogueScrollbar = false;
    }

    private void finishDismissedSettingsPopup() {
        if (settingsPopup == null || !settingsPopup.dismissed()) {
            return;
        }
        String completion = settingsPopup.completionStatus();
        boolean error = settingsPopup.completionError();
        // The popup is released before failAccessoryEdit runs. A blank completion leaves the
        // current status untouched.
        settingsPopup = null;
        if (error) {
            failAccessoryEdit();
        }
        if (!completion.isBlank()) {
            status = completion;
            statusError = error;
        }
    }

    private void toggleSelectedEmoteMirror() {
        // A wheel emote takes precedence over a catalogue emote candidate.
        ImportedEmote detail = selectedWheelEmote != null ? selectedWheelEmote.emote()
                : selectedEmote == null ? null : selectedEmote.emote();
        SybevexWardrobeRuntime.EmoteItem item = selectedCoreEmote(detail);
        SybevexWardrobeRuntime.Snapshot current = SybevexWardrobeRuntime.snapshot();
        if (coreOperationBusy || item == null || !item.owned()
                || !item.packageData().emote().emoteMirrorAllowed()
                || !current.equippedCosmeticIds().contains(item.cosmeticId())) {
            status = "Equip an author-enabled Emote before mirroring it.";
            statusError = true;
            return;
        }
        // An emote with no stored mirror setting counts as unmirrored, so the first toggle enables
        // it.
        boolean next = !current.equippedEmoteMirrors().getOrDefault(item.cosmeticId(), false);
        coreOperationBusy = true;
        status = next ? "Enabling mirrored performance..." : "Resetting performance mirror...";
        SybevexWardrobeRuntime.configureEmoteMirror(item.cosmeticId(), next).whenCompleteAsync((snapshot, failure) -> {
            coreOperationBusy = false;
            if (field_22787.field_1755 != this) {
                return;
            }
            if (failure == null) {
                WardrobeActorEmotePreviewRuntime.preview(item.packageData().emote());
                status = next ? "Mirrored performance enabled." : "Performance mirror reset.";
                statusError = false;
            } else {
                setCosmeticError("Could not change Emote mirror", item.cosmeticId(),
                        asException(rootCause(failure)));
            }
        }, field_44944);
    }

    private void toggleSelectedFavorite() {
        String cosmeticId = selectedFavoriteCosmeticId();
        if (cosmeticId == null) {
            status = "Only owned Sybevex cosmetics and emotes can be favorited.";
            statusError = true;
            return;
        }
        boolean favorite = LocalWardrobeFavoritesRuntime.instance().toggle(cosmeticId);
        // The catalogue is refreshed before the card is found again, because favoriting can change
        // the order of the visible entries.
        catalogueEntriesChanged();
        restoreFavoriteSelection(cosmeticId);
        status = favorite ? "Added to favorites" : "Removed from favorites";
        statusError = false;
    }

    private String selectedFavoriteCosmeticId() {
        ImportedEmote detail = selectedWheelEmote != null ? selectedWheelEmote.emote()
                : selectedEmote == null ? null : selectedEmote.emote();
        SybevexWardrobeRuntime.EmoteItem emote = selectedCoreEmote(detail);
        if (emote != null && emote.owned()) {
            return emote.cosmeticId();
        }
        SybevexWardrobeRuntime.Item item = selectedEntry == null ? null
                : SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
        return item != null && item.owned() ? item.cosmeticId() : null;
    }

    /**
     * Card indices put cosmetics first and emotes after them. With 3 visible cosmetics, the emote
     * at index 1 becomes card 4. If nothing matches, selectedCard keeps its old value.
     */
    private void restoreFavoriteSelection(String cosmeticId) {
        List<LocalCosmeticCatalogue.Entry> cosmetics = visibleCosmeticEntries();
        for (int index = 0; index < cosmetics.size(); index++) {
            if (SybevexWardrobeRuntime.cosmeticId(cosmetics.get(index))
                    .filter(cosmeticId::equals).isPresent()) {
                selectedCard = index;
                return;
            }
        }
        List<LocalEmoteWheelStore.Candidate> emotes = visibleEmoteEntries();
        for (int index = 0; index < emotes.size(); index++) {
            if (SybevexWardrobeRuntime.emoteItem(emotes.get(index))
                    .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId)
                    .filter(cosmeticId::equals).isPresent()) {
                selectedCard = cosmetics.size() + index;
                return;
            }
        }
    }

    private boolean owns(LocalCosmeticCatalogue.Entry candidate) {
        if (ServerVerifiedCosmeticRuntime.owns(candidate)) {
            return true;
        }
        // Outside dev mode, only server-verified ownership counts.
        if (!SybevexDevMode.enabled()) {
            return false;
        }
        String projectId = candidate.metadata().projectId();
        Path source = candidate.source().toAbsolutePath().normalize();
        // && binds tighter than ||, so a blank projectId skips only the id match. A matching
        // normalized source path still counts as owned.
        return inventoryEntries.stream().anyMatch(owned ->
                !projectId.isBlank() && projectId.equals(owned.metadata().projectId())
                        || source.equals(owned.source().toAbsolutePath().normalize()));
    }

    private PixelRect renderCardAngleSlider(class_332 graphics, int x, int y, int width,
            String label, double value, double minimum, double maximum) {
        graphics.method_51433(field_22793, label, x, y + 5, theme.text(), false);
        // The value chip starts at least 78 px in, or 6 px past a longer label. The track starts
        // at least 104 px in, with a minimum width of 24 px.
        int valueX = x + Math.max(78, field_22793.method_1727(label) + 6);
        renderNumberChip(graphics, valueX, y, "", "card." + (label.contains("yaw") ? "defaultYaw"
                : "defaultPitch"), value, "%.0f", "deg");
        String text = label + " " + (int) Math.round(value) + "deg";
        int trackX = x + Math.max(104, field_22793.method_1727(text) + 8);
        PixelRect slider = new PixelRect(trackX, y, Math.max(24, x + width - trackX), 18);
        PixelRect track = new PixelRect(slider.x(), slider.y() + 7, slider.width(), 4);
        backgroundFill(graphics, track, theme.card(), theme.cardSprite());
        // Maps value onto the track. With value 0, range -180..180 and a width of 101, normalized
        // is 0.5 and the handle centre is slider.x() + 50.
        double normalized = (value - minimum) / (maximum - minimum);
        int handleX = slider.x() + (int) Math.round(normalized * (slider.width() - 1));
        roundedFill(graphics, new PixelRect(handleX - 4, y + 3, 8, 12), theme.accent(), theme.accentSprite());
        return slider;
    }

    private boolean ownsVariant(LocalCosmeticCatalogue.Entry entry, String variantId) {
        if (entry == null || !owns(entry)) {
            return false;
        }
        // Server-verified entries rely only on the server's variant ownership. The local rules
        // below do not apply to them.
        if (ServerVerifiedCosmeticRuntime.owns(entry)) {
            return ServerVerifiedCosmeticRuntime.ownsVariant(entry, variantId);
        }
        // Locally owned entries always own "default", any purchased variant, and whichever variant
        // is currently equipped.
        if ("default".equals(variantId)) {
            return true;
        }
        if (purchasedMarketplaceVariants.contains(marketplaceVariantKey(entry, variantId))) {
            return true;
        }
        return LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source())
                .filter(variantId::equals).isPresent();
    }

    private boolean isEquipped(LocalCosmeticCatalogue.Entry entry, String variantId) {
        if (entry == null) {
            return false;
        }
        // Core cosmetics are matched by id alone, so variantId is ignored for them.
        String cosmeticId = SybevexWardrobeRuntime.cosmeticId(entry).orElse(null);
        if (cosmeticId != null) {
            return SybevexWardrobeRuntime.snapshot().equippedCosmeticIds().contains(cosmeticId);
        }
        return LocalEquippedCosmeticRuntime.isEquipped(entry.source())
                && LocalEquippedCosmeticRuntime.equippedTextureVariant(entry.source())
                        .filter(variantId::equals).isPresent();
    }

    /**
     * The package view applies only to owned items that have a morph package, in BODY with the ALL
     * filter. The thumbnail lookup below does not require ownership.
     */
    private boolean isBodyPackageView(LocalCosmeticCatalogue.Entry entry) {
        return section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.ALL && entry != null
                && SybevexWardrobeRuntime.item(entry).filter(SybevexWardrobeRuntime.Item::owned)
                        .map(SybevexWardrobeRuntime.Item::morphPackageId).isPresent();
    }

    private SybevexWardrobeRuntime.Item morphPackageThumbnailItem(LocalCosmeticCatalogue.Entry entry) {
        if (section != WardrobeSection.BODY || bodyPartFilter != BodyPartFilter.ALL || entry == null) {
            return null;
        }
        return SybevexWardrobeRuntime.item(entry)
                .filter(item -> item.morphPackageId() != null)
                .filter(item -> item.morphPackageThumbnailPath() != null)
                .orElse(null);
    }

    private boolean isBodyPackageEquipped(LocalCosmeticCatalogue.Entry entry) {
        String packageId = SybevexWardrobeRuntime.item(entry).map(SybevexWardrobeRuntime.Item::morphPackageId)
                .orElse(null);
        return packageId != null && SybevexWardrobeRuntime.morphPackageEquipped(
                SybevexWardrobeRuntime.snapshot(), packageId);
    }

    private static String marketplaceVariantKey(LocalCosmeticCatalogue.Entry entry, String variantId) {
        return marketplaceVariantKey(entry.source(), variantId);
    }

    /**
     * The key is the SHA-256 hex (64 characters) of "<absolute normalized path>#<stripped
     * variantId>". Variant ids "gold" and " gold " therefore give the same key. A null argument
     * throws NullPointerException.
     */
    static String marketplaceVariantKey(Path source, String variantId) {
        String identity = Objects.requireNonNull(source, "source").toAbsolutePath().normalize() + "#"
                + Objects.requireNonNull(variantId, "variantId").strip();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
