package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final Set<String> purchasedFillerVariants = new HashSet<>();
    private final Set<String> purchasedMarketplaceVariants = new HashSet<>();
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    private LocalCosmeticCatalogue.Entry selectedEntry;
    private LocalEmoteWheelStore.Candidate selectedEmote;
    private long testCoinBalance;
    private int selectedCard = -1;
    private boolean inventoryScanStarted;
    private boolean coreOperationBusy;
    private PixelRect skinSourcePromptRect;
    private float animationTicks;
    private SkinSourceStep skinSourceStep = SkinSourceStep.NONE;
    private String skinSourceInput = "";
    private SkinImportDraft skinImportDraft;
    private String skinDraftSource = "";
    private boolean skinDraftLoading;
    private boolean skinImportResourcePacks;
    private UUID skinDraftAccount;
    private String skinImportModel = "wide";
    private Path pendingSkinFile;
    private boolean skinOperationBusy;
    private String status = "";
    private boolean statusError;

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    private enum SkinSourceStep {
        NONE,
        CHOOSE,
        FILE_MODEL,
        URL,
        USERNAME;

        /**
         * Only URL and username steps take typed input. needsModel also covers the file step.
         */
        boolean acceptsText() { return this == URL || this == USERNAME; }
        boolean needsModel() { return this == FILE_MODEL || acceptsText(); }
    }

    private record FillerCosmetic(
        String name,
        String creator,
        MarketplaceListing listing,
        List<CardVariant> variants,
        CosmeticPreviewCamera camera,
        boolean emote
    ) {
        /**
         * List.copyOf throws on a null list or null elements and keeps later changes to the
         * caller's list from reaching the record. A null camera is rejected here.
         */
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null) throw new IllegalArgumentException("Filler camera is required");
        }
    }

    /**
     * Integer rectangle measured in GUI units. The right and bottom edges are exclusive.
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * Half-open test, so a point exactly on right() or bottom() is outside the rectangle.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
        /**
         * If the rectangles do not overlap, width and height clamp to 0 and are never negative.
         * For example, (0,0,10,10) with (5,5,10,10) gives (5,5,5,5), and (0,0,10,10) with
         * (20,0,5,5) gives width 0.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderPurchaseItemCard(class_332 graphics, PixelRect card, WardrobePurchaseBasket.Item item,
                                        int mouseX, int mouseY, float partialTick) {
        backgroundFill(graphics, card, theme.card(), theme.cardSprite());
        // The canvas is inset 3 units from the card and leaves the bottom 29 units for the label
        // at -22 and the price at -11. Its height never drops below 12.
        PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
            Math.max(12, card.height() - 29));
        backgroundFill(graphics, canvas, theme.previewCanvas(), theme.previewCanvasSprite());
        FillerCosmetic filler = selectedFiller();
        if (filler != null) {
            if (filler.emote()) renderEmoteThumbnailFallback(graphics, canvas);
            else extractFillerCardPreview(graphics, canvas, filler.camera(), false, mouseX, mouseY, partialTick);
        } else if (selectedEntry != null) {
            requestCardPreview(selectedEntry);
            extractCardPreview(graphics, selectedEntry, selectedVariantId(cardKey(selectedCard, selectedEntry)),
                canvas, canvas.contains(mouseX, mouseY), mouseX, mouseY, partialTick);
        } else if (selectedEmote != null) {
            renderEmoteCardThumbnail(graphics, SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null), canvas);
        }
        graphics.method_25300(field_22793, fit(item.label(), card.width() - 6), card.x() + card.width() / 2,
            card.bottom() - 22, theme.text());
        int priceWidth = priceContentWidth(item.price(), 1.0);
        renderPriceValue(graphics, item.price(), card.x() + centeredContentOffset(card.width(), priceWidth),
            card.bottom() - 11, theme.muted(), 1.0);
    }

    /**
     * Basket errors come as IllegalStateException, and their message becomes the status text.
     */
    private void openPurchasePrompt() {
        try {
            purchaseBasket.open(availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance));
            status = "Review your purchase";
            statusError = false;
        } catch (IllegalStateException invalid) {
            status = invalid.getMessage();
            statusError = true;
        }
    }

    private void openSinglePurchase(String key) {
        if (key == null) return;
        try {
            purchaseBasket.openSingle(key, availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance));
            status = "Review this item";
            statusError = false;
        } catch (IllegalStateException invalid) {
            status = invalid.getMessage();
            statusError = true;
        }
    }

    private void openSelectedPurchasePrompt() {
        // Purchases open only from the marketplace tab and never while a Core operation is in
        // flight.
        if (tab != WardrobeTab.MARKETPLACE || coreOperationBusy) return;
        String key = selectedPurchaseKey();
        if (key == null) {
            status = "This item is not currently purchasable.";
            statusError = true;
            return;
        }
        if (!purchaseBasket.contains(key)) {
            if (selectedEmote != null) {
                SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime.emoteItem(selectedEmote).orElse(null);
                if (item == null || item.owned() || item.listing() == null) {
                    status = "This emote is not currently purchasable.";
                    statusError = true;
                    return;
                }
                purchaseBasket.put(new WardrobePurchaseBasket.Item(key, selectedEmote.emote().displayName(),
                    item.listing().price()));
            } else {
                SybevexWardrobeRuntime.Item selectedItem = selectedEntry == null ? null
                    : SybevexWardrobeRuntime.item(selectedEntry).orElse(null);
                // A Morph Package item puts every unowned, listed item of its package into the
                // basket and opens the full prompt. A package with fewer than two such items is
                // refused.
                if (selectedItem != null && selectedItem.morphPackageId() != null) {
                    List<SybevexWardrobeRuntime.Item> packageItems = SybevexWardrobeRuntime.snapshot().items().stream()
                        .filter(item -> selectedItem.morphPackageId().equals(item.morphPackageId()))
                        .filter(item -> !item.owned() && item.listing() != null)
                        .toList();
                    if (packageItems.size() < 2) {
                        status = "This Morph Package is not currently purchasable.";
                        statusError = true;
                        return;
                    }
                    for (SybevexWardrobeRuntime.Item packageItem : packageItems) {
                        purchaseBasket.put(new WardrobePurchaseBasket.Item("core:" + packageItem.cosmeticId(),
                            packageItem.entry().metadata().displayName(), packageItem.listing().price()));
                    }
                    openPurchasePrompt();
                    return;
                }
                // Returns null when the selection cannot be queued. That case ends here, so
                // openSinglePurchase is never called with a null key.
                key = queueSelectedPurchase(selectedFiller(),
                    selectedVariantId(cardKey(selectedCard, selectedEntry)), false);
                if (key == null) return;
            }
        }
        openSinglePurchase(key);
    }

    /**
     * Keys are "core:" followed by the cosmetic id for emotes, "filler:" followed by the filler
     * variant key for filler cards, or whatever purchaseKey returns for catalogue entries. Null
     * means the selection cannot be bought.
     */
    private String selectedPurchaseKey() {
        if (selectedEmote != null) {
            return SybevexWardrobeRuntime.emoteItem(selectedEmote)
                .filter(item -> !item.owned() && item.listing() != null)
                .map(item -> "core:" + item.cosmeticId())
                .orElse(null);
        }
        FillerCosmetic filler = selectedFiller();
        if (filler != null) return "filler:" + fillerVariantKey(selectedCard, selectedVariantId(cardKey(selectedCard, null)));
        if (selectedEntry == null) return null;
        return purchaseKey(selectedEntry, selectedVariantId(cardKey(selectedCard, selectedEntry)));
    }

    private void confirmPurchase() {
        confirmPurchase(false);
    }

    /**
     * Purchases take two calls: the first arms the confirm against the prompt's revision and
     * total, and a later call goes through only once confirmReady allows it. The securityChecked
     * flag is true only when this method re-enters itself after the security refresh below.
     */
    private void confirmPurchase(boolean securityChecked) {
        if (coreOperationBusy) return;
        WardrobePurchaseBasket.Prompt prompt = purchaseBasket.prompt();
        if (prompt == null) return;
        try {
            long now = class_156.method_658();
            if (!purchaseBasket.confirmArmed()) {
                purchaseBasket.armConfirm(now, prompt.revision(), prompt.total().units());
                status = "Confirm unlocks in 2 seconds";
                statusError = false;
                return;
            }
            // Calls made before the armed confirm is ready do nothing. The status text tells the
            // user this takes 2 seconds.
            if (!purchaseBasket.confirmReady(now)) return;
            // Only "core:" keys go to the Core purchase. distinct() folds repeated ids, so a
            // repeated id also fails the size check further down.
            List<String> cosmeticIds = prompt.items().stream()
                .map(WardrobePurchaseBasket.Item::key)
                .filter(key -> key.startsWith("core:"))
                .map(key -> key.substring("core:".length()))
                .distinct()
                .toList();
            // Set only when the ids are exactly the unowned, listed items of one Morph Package. In
            // that case the package is charged as one product priced at the prompt total, not as
            // one price per item.
            String morphPackageId = morphPackageForExactPurchase(cosmeticIds);
            long[] productPrices = morphPackageId == null
                ? prompt.items().stream().mapToLong(item -> item.price().units()).toArray()
                : new long[]{prompt.total().units()};
            // If any Core product costs more than 9999 units, security is refreshed once before
            // going on. The busy flag blocks other purchase actions while the refresh runs.
            if (!securityChecked && !cosmeticIds.isEmpty()
                    && Arrays.stream(productPrices).anyMatch(price -> price > 9999L)) {
                coreOperationBusy = true;
                SybevexWardrobeRuntime.refreshSecurity().whenCompleteAsync((security, failure) -> {
                    coreOperationBusy = false;
                    // Drops the result if the user left this screen or the basket now holds a
                    // different prompt, so a stale check never confirms a new prompt.
                    if (field_22787.field_1755 != this || purchaseBasket.prompt() != prompt) return;
                    if (failure != null) {
                        status = "Could not check security. Try again.";
                        statusError = true;
                        return;
                    }
                    confirmPurchase(true);
                }, field_44944);
                return;
            }
            // When an unlock is needed, the security screen calls back into the one-argument
            // confirmPurchase. That re-entry skips the price-triggered security refresh.
            if (SybevexWardrobeRuntime.paidPurchaseUnlockRequired(productPrices)) {
                field_22787.method_1507(new SybevexSecurityUnlockScreen(this, "Verification Required",
                    "Enter MFA to complete your purchase", this::confirmPurchase));
                return;
            }
            purchaseBasket.beginConfirm(availablePurchaseBalance(SybevexDevMode.enabled(), testCoinBalance),
                    prompt.revision(), prompt.total().units(), now);
            if (!cosmeticIds.isEmpty()) {
                // A basket that mixes Core items with filler or marketplace keys throws here. The
                // catch below then fails the basket that beginConfirm has just started.
                if (cosmeticIds.size() != prompt.items().size()) {
                    throw new IllegalStateException("Purchase contains an item outside the Core catalogue");
                }
                coreOperationBusy = true;
                CompletableFuture<SybevexWardrobeRuntime.Snapshot> operation =
                        morphPackageId == null ? SybevexWardrobeRuntime.purchaseMany(cosmeticIds)
                        : SybevexWardrobeRuntime.purchaseMorphPackage(morphPackageId);
                // On success, coreOperationBusy stays set until the equip step finishes, so no new
                // purchase can start during that step.
                operation.whenCompleteAsync((snapshot, failure) -> {
                    if (field_22787.field_1755 != this) return;
                    if (failure == null) {
                        changeCoinBalance(snapshot.balanceStars());
                        WardrobeSounds.purchase(field_22787, cosmeticIds.size());
                        WardrobeActorEmotePreviewRuntime.purchase();
                        purchaseBasket.complete();
                        List<String> wearableIds =
                                SybevexWardrobeRuntime.newlyPurchasedWearables(snapshot, cosmeticIds);
                        status = wearableIds.isEmpty() ? "Purchase complete" : "Purchase complete · equipping...";
                        statusError = false;
                        SybevexWardrobeRuntime.equipNewlyPurchasedWearables(cosmeticIds)
                            .whenCompleteAsync((equipped, equipFailure) -> {
                                // Cleared before the screen check, so the busy flag is released
                                // even if the user has left this screen.
                                coreOperationBusy = false;
                                if (field_22787.field_1755 != this) return;
                                inventoryScanStarted = false;
                                refreshInventory();
                                status = equipFailure == null
                                    ? (wearableIds.isEmpty() ? "Purchase complete" : "Purchase complete · equipped automatically")
                                    : "Purchase complete · select remaining items to Equip";
                                statusError = false;
                            }, field_44944);
                    } else {
                        coreOperationBusy = false;
                        purchaseBasket.fail();
                        setError("Purchase failed; " + purchaseBasket.items().size()
                            + " item(s) remain in your cart", asException(rootCause(failure)));
                    }
                }, field_44944);
                return;
            }
            // This path runs only when the prompt has no Core items. Nothing goes over the
            // network: filler variants are recorded locally, marketplace variants are recorded
            // only in dev mode, and the test coin balance is reduced by the total.
            for (WardrobePurchaseBasket.Item item : prompt.items()) {
                if (item.key().startsWith("filler:")) {
                    String key = item.key().substring("filler:".length());
                    purchasedFillerVariants.add(key);
                } else if (SybevexDevMode.enabled() && item.key().startsWith("market:")) {
                    purchasedMarketplaceVariants.add(item.key().substring("market:".length()));
                }
            }
            changeCoinBalance(testCoinBalance - prompt.total().units());
            WardrobeSounds.purchase(field_22787, prompt.items().size());
            WardrobeActorEmotePreviewRuntime.purchase();
            purchaseBasket.complete();
            status = "Purchase complete · items remain applied";
            statusError = false;
        } catch (IllegalStateException invalid) {
            purchaseBasket.fail();
            status = invalid.getMessage();
            statusError = true;
        }
    }

    /**
     * Returns a package id only if at least two distinct ids were requested, every id is in the
     * snapshot, all share one package, and the ids equal that package's unowned, listed items. Any
     * partial or mixed set returns null and is bought item by item.
     */
    private static String morphPackageForExactPurchase(List<String> cosmeticIds) {
        Set<String> requested = Set.copyOf(cosmeticIds);
        if (requested.size() < 2) return null;
        List<SybevexWardrobeRuntime.Item> requestedItems = SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> requested.contains(item.cosmeticId()))
                .toList();
        if (requestedItems.size() != requested.size()) return null;
        String packageId = requestedItems.getFirst().morphPackageId();
        if (packageId == null || requestedItems.stream().anyMatch(item -> !packageId.equals(item.morphPackageId()))) {
            return null;
        }
        Set<String> availablePackageItems = SybevexWardrobeRuntime.snapshot().items().stream()
                .filter(item -> packageId.equals(item.morphPackageId()))
                .filter(item -> !item.owned() && item.listing() != null)
                .map(SybevexWardrobeRuntime.Item::cosmeticId)
                .collect(Collectors.toSet());
        return requested.equals(availablePackageItems) ? packageId : null;
    }

    /**
     * Only the prompt is cancelled. The status says try-ons are kept.
     */
    private void cancelPurchase() {
        purchaseBasket.cancel();
        status = "Purchase cancelled · try-ons kept";
        statusError = false;
    }

    private void renderSkinSourcePopup(class_332 graphics, int mouseX, int mouseY) {
        // Width is uiWidth minus 40, kept between 220 and 310. For example, uiWidth 300 gives 260
        // and uiWidth 200 gives 220.
        int width = Math.min(310, Math.max(220, uiWidth() - 40));
        int height = skinSourceStep == SkinSourceStep.CHOOSE ? 142 : Math.min(340, uiHeight() - 24);
        PixelRect popup = new PixelRect((uiWidth() - width) / 2, (uiHeight() - height) / 2, width, height);
        skinSourcePromptRect = popup;
        // A loaded draft is dropped when the typed source or the signed-in account no longer
        // matches the one it was loaded for.
        if (!skinDraftSource.isEmpty() && (!skinDraftSource.equals(skinImportSourceKey())
                || !field_22787.method_1548().method_44717().equals(skinDraftAccount))) {
            discardSkinImportDraft();
        }
        graphics.method_25294(0, 0, uiWidth(), uiHeight(), 0x88000000);
        panel(graphics, popup, theme.surface(), theme.accent(), theme.panelSprite());
        graphics.method_25300(field_22793, "Add a new skin", popup.x() + popup.width() / 2, popup.y() + 14,
            theme.text());
        skinImportButton(graphics, "close", new PixelRect(popup.right() - 25, popup.y() + 7, 18, 18), "×",
            Action.CANCEL_SKIN_SOURCE, mouseX, mouseY, false, !skinOperationBusy);

        if (skinSourceStep == SkinSourceStep.CHOOSE) {
            graphics.method_25300(field_22793, "Get it from a file, URL, or Minecraft username.",
                popup.x() + popup.width() / 2, popup.y() + 32, theme.muted());
            int buttonWidth = popup.width() - 32;
            skinImportButton(graphics, "file", new PixelRect(popup.x() + 16, popup.y() + 52, buttonWidth, 22),
                "From file", Action.SKIN_FROM_FILE, mouseX, mouseY, false, true);
            skinImportButton(graphics, "url", new PixelRect(popup.x() + 16, popup.y() + 78, buttonWidth, 22),
                "From URL", Action.SKIN_FROM_URL, mouseX, mouseY, false, true);
            skinImportButton(graphics, "username",
                new PixelRect(popup.x() + 16, popup.y() + 104, buttonWidth, 22),
                "From username", Action.SKIN_FROM_USERNAME, mouseX, mouseY, false, true);
            return;
        }

        // An error status takes the hint's place, so errors show inside the popup.
        String hint = statusError ? status : switch (skinSourceStep) {
            case URL -> "Paste a public HTTPS URL for a raw 64x64 PNG.";
            case USERNAME -> "Enter a Minecraft Java username.";
            case FILE_MODEL -> "Preview your skin, then save it.";
            case NONE, CHOOSE -> "";
        };
        graphics.method_25300(field_22793, fit(hint, popup.width() - 24), popup.x() + popup.width() / 2,
            popup.y() + 32, statusError ? theme.error() : theme.muted());

        if (skinSourceStep == SkinSourceStep.FILE_MODEL) {
            PixelRect file = skinImportRegion("file-name",
                new PixelRect(popup.x() + 16, popup.y() + 50, popup.width() - 32, 22));
            backgroundFill(graphics, file, theme.previewCanvas(), theme.previewCanvasSprite());
            String fileName = pendingSkinFile == null ? "Minecraft skin PNG"
                : pendingSkinFile.getFileName().toString();
            graphics.method_25300(field_22793, fit(fileName, file.width() - 10), file.x() + file.width() / 2,
                file.y() + 7, pendingSkinFile == null ? theme.muted() : theme.text());
        } else {
            PixelRect input = skinImportRegion("input",
                new PixelRect(popup.x() + 16, popup.y() + 50, popup.width() - 96, 22));
            backgroundFill(graphics, input, theme.previewCanvas(), theme.previewCanvasSprite());
            String placeholder = skinSourceStep == SkinSourceStep.URL
                ? "https://example.com/skin.png" : "Minecraft username";
            String shown = skinSourceInput.isEmpty() ? placeholder : fit(skinSourceInput, input.width() - 10);
            graphics.method_51433(field_22793, shown, input.x() + 5, input.y() + 7,
                skinSourceInput.isEmpty() ? theme.muted() : theme.text(), false);
            // The cursor is shown for 10 ticks out of every 20, and it is hidden while saving.
            if (!skinOperationBusy && animationTicks % 20 < 10) {
                graphics.method_51433(field_22793, "|", input.x() + 5 + field_22793.method_1727(shown), input.y() + 7,
                    theme.text(), false);
            }
            skinImportButton(graphics, "load", new PixelRect(popup.right() - 76, input.y(), 60, input.height()),
                "Preview", Action.PREVIEW_SKIN_SOURCE, mouseX, mouseY, false,
                !skinDraftLoading && !skinOperationBusy);
        }

        PixelRect preview = skinImportRegion("preview", new PixelRect(popup.x() + 16, popup.y() + 78,
            popup.width() - 32, Math.max(40, popup.height() - 149)));
        backgroundFill(graphics, preview, theme.previewCanvas(), theme.previewCanvasSprite());
        renderSkinImportPreview(graphics, preview, mouseX, mouseY);

        boolean resourcePacksAvailable = EmfMixinPlugin.isInstalled();
        // With the ETF/EMF toggle, a 310-wide popup gives packsWidth 67 and bodyWidth 310 - 32 -
        // 75 = 203.
        int packsWidth = resourcePacksAvailable ? (popup.width() - 40) / 4 : 0;
        int bodyWidth = popup.width() - 32 - (resourcePacksAvailable ? packsWidth + 8 : 0);
        skinImportButton(graphics, "model", new PixelRect(popup.x() + 16, popup.bottom() - 59, bodyWidth, 22),
            "Body Type: " + (skinImportModel.equals("slim") ? "Slim" : "Wide"), Action.TOGGLE_SKIN_MODEL,
            mouseX, mouseY, false, !skinOperationBusy && skinImportDraft != null);
        if (resourcePacksAvailable) {
            skinImportButton(graphics, "resource-packs",
                new PixelRect(popup.right() - 16 - packsWidth, popup.bottom() - 59, packsWidth, 22),
                "ETF/EMF", Action.TOGGLE_SKIN_RESOURCE_PACKS, mouseX, mouseY,
                skinImportResourcePacks, !skinOperationBusy);
        }
        skinImportButton(graphics, "save", new PixelRect(popup.x() + 16, popup.bottom() - 29,
            popup.width() - 32, 22), skinOperationBusy ? "Saving..." : "Save Skin", Action.IMPORT_SKIN,
            mouseX, mouseY, true, !skinOperationBusy && !skinDraftLoading && skinImportDraft != null);
    }

    /**
     * Maps the GUI-unit rectangle to scaled screen pixels so MenuUiRuntime can replace it with an
     * authored region, then maps the result back. The result is clipped to the popup, which
     * renderSkinSourcePopup must set before calling this. The clip can bring a size that was held
     * at a minimum of 1 back down to 0.
     */
    private PixelRect skinImportRegion(String name, PixelRect natural) {
        UiRect authored = MenuUiRuntime.region("wardrobe", "skins/source-popup/" + name,
            new UiRect(
                viewport().guiOffsetX() + natural.x() * uiRenderScale(),
                viewport().guiOffsetY() + natural.y() * uiRenderScale(),
                natural.width() * uiRenderScale(),
                natural.height() * uiRenderScale()), field_22789, field_22790);
        return new PixelRect(
            (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
            (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
            Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
            Math.max(1, (int) Math.round(authored.height() / uiRenderScale()))).intersection(skinSourcePromptRect);
    }

}
