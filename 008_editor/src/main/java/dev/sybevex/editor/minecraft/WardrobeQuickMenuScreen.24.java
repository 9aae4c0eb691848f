package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.CosmeticSettings;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.EmfMixinPlugin;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_437;

/**
 * Wardrobe menu screen. All button and key input is routed through activateAction, which decides
 * whether an action may run before dispatching it.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final WardrobeCapeCycle<CapeCycleKey> capeCycles = new WardrobeCapeCycle<>(1024);
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeTab tab;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private CreationOrder creationOrder = CreationOrder.NEWEST;
    private PriceOrder priceOrder = PriceOrder.ANY;
    private long testCoinBalance;
    private int cataloguePage;
    private boolean pageSizeMenu;
    private boolean coinMenuOpen;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private CardEditorTab cardEditorTab = CardEditorTab.COSMETICS;
    private CatalogueEditorElement catalogueEditorElement = CatalogueEditorElement.MARKETPLACE;
    private String selectedElement = "catalogue";
    private DragMode dragMode = DragMode.NONE;
    private TextEdit textEdit;
    private boolean rotatingActor;
    private boolean promoCodeClaimed;
    private SybevexWardrobeRuntime.PromoPreview promoCodePreview;
    private boolean skinImportResourcePacks;
    private String skinImportModel = "wide";
    private String status = "";
    private boolean statusError;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private boolean closingRequested;
    private boolean previewCapeVisible = true;
    private boolean previewCapeElytra;
    private boolean previewCapeViewChanged;
    private final WardrobeCapeCycle<String> minecraftCapeCycles = new WardrobeCapeCycle<>(64);

    private enum DragMode {
        NONE,
        MOVE,
        RESIZE,
        OPACITY,
        DEFAULT_YAW,
        DEFAULT_PITCH
    }

    private enum WardrobeTab {
        MARKETPLACE,
        INVENTORY
    }

    enum AccessoryScope {
        ALL(null, "All", false),
        HEAD("head", "Head", false),
        TORSO("torso", "Torso", false),
        ARMS("arms", "Arms", false),
        LEGS("legs", "Legs", false),
        CAPES(null, "Capes", true);

        private final String bodyGroup;
        private final String label;
        private final boolean capes;

        AccessoryScope(String bodyGroup, String label, boolean capes) {
            this.bodyGroup = bodyGroup;
            this.label = label;
            this.capes = capes;
        }

        /**
         * ALL means every non-cape asset, and CAPES means only capes whatever their body group. A
         * body scope needs a non-cape asset whose body group matches exactly, so a null candidate
         * group never matches.
         */
        boolean matches(String assetKind, String candidateBodyGroup) {
            if (this == ALL) {
                return !"cape".equals(assetKind);
            }
            if (capes) {
                return "cape".equals(assetKind);
            }
            return !"cape".equals(assetKind) && bodyGroup.equals(candidateBodyGroup);
        }

        String label() {
            return label;
        }
    }

    private enum SkinSourceStep {
        NONE,
        CHOOSE,
        FILE_MODEL,
        URL,
        USERNAME;

        boolean acceptsText() {
            return this == URL || this == USERNAME;
        }

        /**
         * URL and username sources also ask for a model, not just file imports.
         */
        boolean needsModel() {
            return this == FILE_MODEL || acceptsText();
        }
    }

    /**
     * Immutable: withText returns a new edit and leaves this one unchanged.
     */
    private record TextEdit(String text) {
        TextEdit withText(String changed) {
            return new TextEdit(changed);
        }
    }

    private enum CardEditorTab {
        CATALOGUE,
        COSMETICS,
        EMOTES,
        CREATOR
    }

    private enum CatalogueEditorElement {
        MARKETPLACE("Marketplace tab"),
        INVENTORY("Inventory tab"),
        BALANCE("Star balance"),
        PAGE_BUTTON("Count / Page button"),
        PAGE_MENU("Count / Page menu");

        private final String label;

        CatalogueEditorElement(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /**
     * Cape cycles are tracked separately per tab for the same file.
     */
    private record CapeCycleKey(WardrobeTab tab, Path source) {
        /**
         * The path is normalized so that different spellings of one path map to the same key. A
         * null source throws here.
         */
        private CapeCycleKey {
            source = source.toAbsolutePath().normalize();
        }
    }

    /**
     * The gates run in a fixed order: the build-profile outfit gate, then the busy gate, then the
     * developer gate, then the click sound, then the dispatch. An action stopped by an earlier
     * gate sets its own status and never reaches the later steps.
     */
    private void activateAction(Action action, int index, Path source, String value) {
        // Outfit actions are only available in development builds
        if (!SybevexBuildProfile.development()) {
            // This check comes before the busy check, so in non-development builds outfit actions
            // always report "Coming soon", even while a Core operation is running.
            switch (action) {
                case SAVE_OUTFIT,
                        LOAD_OUTFIT,
                        EDIT_OUTFIT_NAME,
                        SELECT_OUTFIT_ACCESSORY,
                        WEAR_OUTFIT,
                        REMOVE_OUTFIT_ACCESSORY,
                        DELETE_OUTFIT -> {
                    status = "Coming soon";
                    statusError = false;
                    return;
                }
                default -> {
                }
            }
        }
        // While busy, only EXIT, session-error actions and skin-popup actions get through.
        // Everything else is refused with a non-error status.
        if (coreOperationBusy && action != Action.EXIT && !sessionErrorAction(action) && !skinPopupAction(action)) {
            status = "Wait for the current Core operation.";
            statusError = false;
            return;
        }
        // A refused developer action also leaves layout editing, so the editor does not stay open
        // once developer tools are off.
        if (developerOnly(action) && !SybevexDevMode.enabled()) {
            editingLayout = false;
            status = "Developer tools are disabled for this session";
            statusError = true;
            return;
        }
        // The listed actions get no generic click. TOGGLE_PREVIEW_CAPE plays its own equip or
        // destroy sound further down.
        switch (action) {
            case SELECT_MINECRAFT_CAPE,
                    LOAD_OUTFIT,
                    SELECT_OUTFIT_ACCESSORY,
                    WEAR_OUTFIT,
                    REMOVE_OUTFIT_ACCESSORY,
                    TOGGLE_PREVIEW_CAPE,
                    SELECT_VARIANT,
                    SELECT_CARD,
                    ITEM_ACTION,
                    UNEQUIP,
                    UNEQUIP_FILLER,
                    REMOVE_TRY_ON -> {}
            default -> WardrobeSounds.click(field_22787);
        }
        switch (action) {
            case TOGGLE_LAYOUT -> {
                // Any drag or actor rotation in progress is cancelled on both entering and
                // leaving. The layout is persisted only on leaving.
                editingLayout = !editingLayout;
                dragMode = DragMode.NONE;
                rotatingActor = false;
                if (!editingLayout) {
                    persistLayout("Layout saved");
                }
            }
            case CYCLE_PRICE_DISPLAY -> {
                // Each cycle is persisted at once, so the mode survives even if layout editing is
                // never toggled off.
                WardrobeUiLayoutStore.PriceDisplayMode mode = layout.priceDisplayMode().next();
                layout = layout.withPriceDisplayMode(mode);
                persistLayout("Price layout: " + mode.label());
            }
            case CYCLE_SALE_DISPLAY -> {
                WardrobeUiLayoutStore.SaleDisplayMode mode = layout.saleDisplayMode().next();
                layout = layout.withSaleDisplayMode(mode);
                persistLayout("Sale layout: " + mode.label());
            }
            case CARD_CATALOGUE -> cardEditorTab = CardEditorTab.CATALOGUE;
            case CARD_COSMETICS -> cardEditorTab = CardEditorTab.COSMETICS;
            case CARD_EMOTES -> cardEditorTab = CardEditorTab.EMOTES;
            case CARD_CREATOR -> cardEditorTab = CardEditorTab.CREATOR;
            case CARD_CREATOR_SIDE -> {
                layout = layout.withCardLayout(
                        layout.cardLayout().changeCreatorHead(layout.cardLayout().creatorHead().toggleSide()));
                persistLayout("Creator head side saved");
            }
            case CARD_SETTING -> adjustCardLayout(value);
            case PANEL_SETTING -> adjustPanelSetting(value);
            case PANEL_CAPTION -> {
                textEdit = new TextEdit(selectedPanelLayout().text().subText());
                status = "Type the panel caption, then press Enter";
                statusError = false;
            }
            case CATALOGUE_MARKETPLACE -> catalogueEditorElement = CatalogueEditorElement.MARKETPLACE;
            case CATALOGUE_INVENTORY -> catalogueEditorElement = CatalogueEditorElement.INVENTORY;
            case CATALOGUE_BALANCE -> catalogueEditorElement = CatalogueEditorElement.BALANCE;
            case CATALOGUE_PAGE_BUTTON -> catalogueEditorElement = CatalogueEditorElement.PAGE_BUTTON;
            case CATALOGUE_PAGE_MENU -> catalogueEditorElement = CatalogueEditorElement.PAGE_MENU;
            case OPEN_STARS_PAGE -> {
                coinMenuOpen = false;
                pageSizeMenu = false;
                try {
                    SybevexWardrobeRuntime.openStarsPage();
                    status = "Opening Stars in your browser";
                    statusError = false;
                } catch (SybevexWardrobeRuntime.UnavailableException unavailable) {
                    status = "The Sybevex Stars page is unavailable";
                    statusError = true;
                }
            }
            case BUY_COINS -> {
                if (SybevexDevMode.enabled()) {
                    changeCoinBalance(developerCoinGrant(testCoinBalance));
                    WardrobeSounds.currencyChange(field_22787);
                    status = "Added 1,000 development Stars";
                    statusError = false;
                } else {
                    // Re-enters activateAction, so the build, busy and developer gates and the
                    // click sound run again for OPEN_STARS_PAGE.
                    activateAction(Action.OPEN_STARS_PAGE, -1, null, null);
                }
            }
            case CONFIRM_PURCHASE -> confirmPurchase();
            case CANCEL_PURCHASE -> cancelPurchase();
            case VIEW_COIN_TRANSACTIONS -> {
                try {
                    SybevexWardrobeRuntime.openTransactionHistory();
                    status = "Opening transaction history in your browser";
                    statusError = false;
                } catch (SybevexWardrobeRuntime.UnavailableException unavailable) {
                    status = "Connect to Sybevex to view transaction history";
                    statusError = true;
                }
            }
            case OPEN_PROMO_CODE -> openPromoCode();
            case PASTE_PROMO_CODE -> pastePromoCode();
            case PREVIEW_PROMO_CODE -> previewPromoCode();
            case CHANGE_PROMO_CODE -> {
                promoCodePreview = null;
                promoCodeClaimed = false;
                status = "Enter another Promo Code";
                statusError = false;
            }
            case REDEEM_PROMO_CODE -> redeemPromoCode();
            case CLOSE_PROMO_CODE -> closePromoCode();
            case REFRESH_WARDROBE -> refreshWardrobe();
            case SELECT_MINECRAFT_CAPE -> selectMinecraftCape(value);
            case TOGGLE_MINECRAFT_CAPE_VIEW -> {
                // The value is a cape id. If no known cape has that id, nothing is toggled.
                MinecraftCapeService.Cape cape = MinecraftCapeRuntime.capes().stream()
                        .filter(item -> item.id().equals(value))
                        .findFirst()
                        .orElse(null);
                if (cape != null) {
                    minecraftCapeCycles.toggle(cape.id(), minecraftCapePresentations(cape).size(), System.nanoTime());
                }
            }
            case TOGGLE_SYBEVEX_CAPE_VIEW -> {
                // The value must be a path string, and a null value throws. Only cape entries with
                // at least one presentation are toggled.
                LocalCosmeticCatalogue.Entry entry = entryForSource(Path.of(value));
                if (isCapeEntry(entry)) {
                    List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> sequence =
                            capePresentationsFor(entry);
                    if (!sequence.isEmpty()) {
                        // The key pairs the current tab with the entry's source, so the same cape
                        // cycles independently in each tab.
                        capeCycles.toggle(new CapeCycleKey(tab, entry.source()), sequence.size(), System.nanoTime());
                    }
                }
            }
            case SAVE_OUTFIT -> saveCurrentOutfit();
            case LOAD_OUTFIT -> loadOutfit(value);
            case EDIT_OUTFIT_NAME -> beginOutfitNameEdit(value);
            case SELECT_OUTFIT_ACCESSORY -> selectLoadedOutfitAccessory(value);
            case WEAR_OUTFIT -> wearLoadedOutfit();
            case REMOVE_OUTFIT_ACCESSORY -> removeLoadedOutfitAccessory(value);
            case REVIEW_ISSUES -> reviewNextIssue();
            case TOGGLE_ERROR_LOG -> sessionErrorPanel.toggle();
            case CLEAR_ERROR_LOG -> clearSessionErrors();
            case EXPAND_ERROR -> toggleExpandedSessionError(value);
            case COPY_ERROR -> copySessionError(value);
            case DELETE_ERROR -> deleteSessionError(value);
            case FILTER_ACCESSORY_SCOPE -> {
                // The value must be an exact AccessoryScope constant name such as "HEAD". Any
                // other string throws IllegalArgumentException.
                accessoryScope = AccessoryScope.valueOf(value);
                filtersChanged();
            }
            case TOGGLE_PREVIEW_CAPE -> {
                // The preview is turned toward the cloak before the visibility flips. The sound
                // and status then describe the new state.
                faceCloakPreview();
                previewCapeVisible = !previewCapeVisible;
                if (previewCapeVisible) {
                    WardrobeSounds.equip(field_22787);
                } else {
                    WardrobeSounds.destroy(field_22787);
                }
                syncPreviewCapeVisibility();
                status = previewCapeVisible ? "Cape shown in the wardrobe preview" : "Cape hidden in the wardrobe preview";
                statusError = false;
            }
            case TOGGLE_PREVIEW_CAPE_VIEW -> {
                WardrobeSounds.select(field_22787);
                // previewCapeViewChanged is set and never cleared here. Here the sync runs before
                // facing, the reverse of TOGGLE_PREVIEW_CAPE.
                previewCapeElytra = !previewCapeElytra;
                previewCapeViewChanged = true;
                syncPreviewCapeVisibility();
                faceCloakPreview();
                status = previewCapeElytra ? "Previewing elytra" : "Previewing cape";
                statusError = false;
            }
            case ADD_SKIN -> openSkinSourcePopup();
            case PREVIEW_SKIN_SOURCE -> loadSkinImportDraft();
            // This can only become true while EmfMixinPlugin is installed. Without it the flag is
            // always reset to false.
            case TOGGLE_SKIN_RESOURCE_PACKS -> skinImportResourcePacks =
                    EmfMixinPlugin.isInstalled() && !skinImportResourcePacks;
            case SKIN_FROM_FILE -> chooseSkinFile();
            case SKIN_FROM_URL -> openSkinTextSource(SkinSourceStep.URL);
            case SKIN_FROM_USERNAME -> openSkinTextSource(SkinSourceStep.USERNAME);
            // Any model value other than "wide" flips to "wide".
            case TOGGLE_SKIN_MODEL -> skinImportModel = skinImportModel.equals("wide") ? "slim" : "wide";
            case PASTE_SKIN_SOURCE -> pasteSkinSource();
            case IMPORT_SKIN -> importEnteredSkinSource();
            case CANCEL_SKIN_SOURCE -> closeSkinSourcePopup();
            case SELECT_SKIN -> equipSkin(value);
            case DELETE_SKIN -> deleteStoredSkin(value);
            case DELETE_OUTFIT -> deleteSavedOutfit(value);
            case REFRESH_SKINS -> refreshSkins();
            case SELECT_BODY_PART -> selectBodyPart(BodyPartFilter.fromToken(value));
            case FILTER_DATE -> {
                creationOrder = creationOrder.next();
                filtersChanged();
            }
            case FILTER_PRICE -> {
                priceOrder = priceOrder.next();
                filtersChanged();
            }
            case TOGGLE_VARIANTS -> toggleVariants(index, source);
            case SELECT_VARIANT -> selectVariant(index, source, value);
            case CYCLE_CARD_VARIANT -> cycleCardVariant(index, source);
            case FREE_ROAM -> {
                if (freeRoamAvailable()) {
                    // Holding shift in a development build opens package import instead of free
                    // roam.
                    if (SybevexBuildProfile.development() && WardrobePackageImport.shiftDown(field_22787)) {
                        // Messages starting with "Scene rejected:" are shown as errors. The
                        // supplier reports false once closing has been requested.
                        WardrobePackageImport.choose(field_22787, message -> {
                            status = message;
                            statusError = message.startsWith("Scene rejected:");
                        }, () -> !closingRequested);
                    } else {
                        WardrobeTemporaryWorld.enterFreeRoamMode(field_22787);
                    }
                }
            }
            case SECTION_ACCESSORIES -> beginSectionTransition(WardrobeSection.ACCESSORIES);
            case SECTION_EMOTES -> beginSectionTransition(WardrobeSection.EMOTES);
            case SECTION_BODY -> beginSectionTransition(WardrobeSection.BODY);
            case SECTION_OUTFITS -> beginSectionTransition(WardrobeSection.OUTFITS);
            case EXIT -> method_25419();
            case MARKETPLACE -> switchTab(WardrobeTab.MARKETPLACE);
            case INVENTORY -> switchTab(WardrobeTab.INVENTORY);
            case GROUPS -> openGroupDirectory();
            case OPEN_GROUP -> openGroup(value);
            case BACK_TO_GROUPS -> backToGroupDirectory();
            case PREVIOUS_PAGE -> {
                // The page is clamped at 0 going back. No upper bound is applied when going
                // forward.
                cataloguePage = Math.max(0, cataloguePage - 1);
                resetCatalogueScroll();
            }
            case NEXT_PAGE -> {
                cataloguePage++;
                resetCatalogueScroll();
            }
            case TOGGLE_PAGE_SIZE -> {
                // The page-size menu and the coin menu are never open together: opening one closes
                // the other. OPEN_STARS_PAGE closes both.
                pageSizeMenu = !pageSizeMenu;
                coinMenuOpen = false;
            }
            // The value must be a decimal integer, for example "24". Anything else throws
            // NumberFormatException.
            case SET_PAGE_SIZE -> setPageSize(Integer.parseInt(value));
            case SELECT_CARD -> selectCardAndToggle(index);
            case REMOVE_CARD_TRY_ON -> removeCardTryOn(index);
            case OPEN_PURCHASE -> openPurchasePrompt();
            case OPEN_SINGLE_PURCHASE -> openSelectedPurchasePrompt();
            case SELECT_EMOTE_SLOT -> selectEmoteWheelSlot(index);
            case SELECT_EQUIPPED -> selectEquippedCosmetic(source);
            case SELECT_FILLER_EQUIPPED -> selectEquippedFiller(index);
            case SELECT_TRY_ON -> selectTryOnCosmetic(source);
            case ITEM_ACTION -> useSelectedItem();
            case TOGGLE_FAVORITE -> toggleSelectedFavorite();
            case SIDE_LEFT -> configureSelectedSide(CosmeticSettings.Side.LEFT);
            case SIDE_RIGHT -> configureSelectedSide(CosmeticSettings.Side.RIGHT);
            case BACK_VISIBILITY -> openSelectedBackVisibility();
            case ACCESSORY_FIT -> {
                // The given source is selected first so the fit dialog opens for it. A null source
                // keeps the current selection.
                if (source != null) {
                    selectEquippedCosmetic(source);
                }
                openSelectedAccessoryFit();
            }
            case EMOTE_MIRROR -> toggleSelectedEmoteMirror();
            case UNEQUIP -> unequipSource(source);
            case UNEQUIP_FILLER -> unequipFiller(index);
            case REMOVE_TRY_ON -> removeTryOnCosmetic(source);
            // Each press nudges the selected element by 0.005 in layout units, so ten presses move
            // it 0.05. Z changes by 1 per press.
            case LEFT -> adjust(layout.rect(selectedElement).moveBy(-0.005, 0));
            case RIGHT -> adjust(layout.rect(selectedElement).moveBy(0.005, 0));
            case UP -> adjust(layout.rect(selectedElement).moveBy(0, -0.005));
            case DOWN -> adjust(layout.rect(selectedElement).moveBy(0, 0.005));
            case NARROWER -> adjust(layout.rect(selectedElement).resizeBy(-0.005, 0));
            case WIDER -> adjust(layout.rect(selectedElement).resizeBy(0.005, 0));
            case SHORTER -> adjust(layout.rect(selectedElement).resizeBy(0, -0.005));
            case TALLER -> adjust(layout.rect(selectedElement).resizeBy(0, 0.005));
            case Z_LOWER -> adjust(layout.rect(selectedElement).changeZ(-1));
            case Z_RAISE -> adjust(layout.rect(selectedElement).changeZ(1));
            case IMPORT -> importLayout();
            case EXPORT -> exportLayout();
            case RESET -> resetLayout();
        }
    }

    /**
     * These are the only actions usable while editing the layout: editor controls, the error log,
     * exit, nudges, and import, export and reset. Every other action returns false.
     */
    private static boolean availableWhileEditing(Action action) {
        return switch (action) {
            case TOGGLE_LAYOUT,
                    CYCLE_PRICE_DISPLAY,
                    CYCLE_SALE_DISPLAY,
                    CARD_CATALOGUE,
                    CARD_COSMETICS,
                    CARD_EMOTES,
                    CARD_CREATOR,
                    CARD_CREATOR_SIDE,
                    CARD_SETTING,
                    PANEL_SETTING,
                    PANEL_CAPTION,
                    CATALOGUE_MARKETPLACE,
                    CATALOGUE_INVENTORY,
                    CATALOGUE_BALANCE,
                    CATALOGUE_PAGE_BUTTON,
                    CATALOGUE_PAGE_MENU,
                    TOGGLE_ERROR_LOG,
                    CLEAR_ERROR_LOG,
                    EXPAND_ERROR,
                    COPY_ERROR,
                    DELETE_ERROR,
                    EXIT,
                    LEFT,
                    RIGHT,
                    UP,
                    DOWN,
                    NARROWER,
                    WIDER,
                    SHORTER,
                    TALLER,
                    Z_LOWER,
                    Z_RAISE,
                    IMPORT,
                    EXPORT,
                    RESET -> true;
            default -> false;
        };
    }
}
