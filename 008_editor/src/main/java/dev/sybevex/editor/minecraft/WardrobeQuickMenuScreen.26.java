package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import net.minecraft.class_437;

/**
 * Quick menu screen for editing the wardrobe layout. Every step button or typed value replaces the
 * immutable layout and then saves it through persistLayout.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {

    private WardrobeUiLayoutStore.Layout layout;
    /**
     * The key of the layout rect that "element." edits change. It starts on the catalogue rect.
     */
    private String selectedElement = "catalogue";
    private NumberEdit numberEdit;
    private String status = "";
    /**
     * Tells whether status is an error message or a normal one.
     */
    private boolean statusError;

    /**
     * Applies one step button. Catalogue header controls also end in "+" or "-", so they are
     * routed first by prefix. Every other control changes the card layout. An unknown or null
     * control leaves it as it was but still saves.
     */
    private void adjustCardLayout(String control) {
        if (isCatalogueChildControl(control)) {
            layout = layout.withCatalogueLayout(changedCatalogueChild(control));
            persistLayout("Catalogue header layout saved");
            return;
        }
        WardrobeCardLayout variant = layout.cardLayout();
        // A string switch throws on null, so null is mapped to "" and falls through to default.
        variant = switch (control == null ? "" : control) {
            // Card geometry steps by 0.02, a fraction of the card. Gap, sizes and paddings step by
            // whole units. Zoom and scale step by 0.10. Yaw steps by 15 and pitch by 10.
            case "width-" -> variant.resizeBy(-0.02, 0.0);
            case "width+" -> variant.resizeBy(0.02, 0.0);
            case "height-" -> variant.resizeBy(0.0, -0.02);
            case "height+" -> variant.resizeBy(0.0, 0.02);
            case "gap-" -> variant.changeGap(-1);
            case "gap+" -> variant.changeGap(1);
            case "zoom-" -> variant.changeZoom(-0.10);
            case "zoom+" -> variant.changeZoom(0.10);
            case "emoteZoom-" -> variant.changeEmoteZoom(-0.10);
            case "emoteZoom+" -> variant.changeEmoteZoom(0.10);
            case "yaw-" -> variant.changeYawRange(-15.0);
            case "yaw+" -> variant.changeYawRange(15.0);
            case "pitch-" -> variant.changePitchRange(-10.0);
            case "pitch+" -> variant.changePitchRange(10.0);
            case "price-" -> variant.changePriceScale(-0.10);
            case "price+" -> variant.changePriceScale(0.10);
            case "discount-" -> variant.changeDiscountScale(-0.10);
            case "discount+" -> variant.changeDiscountScale(0.10);
            case "variant-" -> variant.changeVariantSize(-1);
            case "variant+" -> variant.changeVariantSize(1);
            case "padding-" -> variant.changeVariantPadding(-1);
            case "padding+" -> variant.changeVariantPadding(1);
            case "pricePadding-" -> variant.changePricePadding(-1);
            case "pricePadding+" -> variant.changePricePadding(1);
            case "priceBox.x-" -> variant.changePriceElement(variant.priceElement().moveBy(-0.02, 0.0));
            case "priceBox.x+" -> variant.changePriceElement(variant.priceElement().moveBy(0.02, 0.0));
            case "priceBox.y-" -> variant.changePriceElement(variant.priceElement().moveBy(0.0, -0.02));
            case "priceBox.y+" -> variant.changePriceElement(variant.priceElement().moveBy(0.0, 0.02));
            case "priceBox.w-" -> variant.changePriceElement(variant.priceElement().resizeBy(-0.02, 0.0));
            case "priceBox.w+" -> variant.changePriceElement(variant.priceElement().resizeBy(0.02, 0.0));
            case "priceBox.h-" -> variant.changePriceElement(variant.priceElement().resizeBy(0.0, -0.02));
            case "priceBox.h+" -> variant.changePriceElement(variant.priceElement().resizeBy(0.0, 0.02));
            case "priceBox.z-" -> variant.changePriceElement(variant.priceElement().changeZ(-1));
            case "priceBox.z+" -> variant.changePriceElement(variant.priceElement().changeZ(1));
            case "variantBox.x-" -> variant.changeVariantElement(variant.variantElement().moveBy(-0.02, 0.0));
            case "variantBox.x+" -> variant.changeVariantElement(variant.variantElement().moveBy(0.02, 0.0));
            case "variantBox.y-" -> variant.changeVariantElement(variant.variantElement().moveBy(0.0, -0.02));
            case "variantBox.y+" -> variant.changeVariantElement(variant.variantElement().moveBy(0.0, 0.02));
            case "variantBox.w-" -> variant.changeVariantElement(variant.variantElement().resizeBy(-0.02, 0.0));
            case "variantBox.w+" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.02, 0.0));
            case "variantBox.h-" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.0, -0.02));
            case "variantBox.h+" -> variant.changeVariantElement(variant.variantElement().resizeBy(0.0, 0.02));
            case "variantBox.z-" -> variant.changeVariantElement(variant.variantElement().changeZ(-1));
            case "variantBox.z+" -> variant.changeVariantElement(variant.variantElement().changeZ(1));
            case "flagBox.x-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(-0.02, 0.0));
            case "flagBox.x+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.02, 0.0));
            case "flagBox.y-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.0, -0.02));
            case "flagBox.y+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().moveBy(0.0, 0.02));
            case "flagBox.w-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(-0.02, 0.0));
            case "flagBox.w+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.02, 0.0));
            case "flagBox.h-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.0, -0.02));
            case "flagBox.h+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().resizeBy(0.0, 0.02));
            case "flagBox.z-" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().changeZ(-1));
            case "flagBox.z+" -> variant.changeEmoteFlagElement(variant.emoteFlagElement().changeZ(1));
            // Creator head offsets and sizes step by 1 here, and the typed path rounds them to
            // whole numbers.
            case "creatorHead.x-" -> variant.changeCreatorHead(variant.creatorHead().moveBy(-1, 0));
            case "creatorHead.x+" -> variant.changeCreatorHead(variant.creatorHead().moveBy(1, 0));
            case "creatorHead.y-" -> variant.changeCreatorHead(variant.creatorHead().moveBy(0, -1));
            case "creatorHead.y+" -> variant.changeCreatorHead(variant.creatorHead().moveBy(0, 1));
            case "creatorHead.w-" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(-1, 0));
            case "creatorHead.w+" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(1, 0));
            case "creatorHead.h-" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(0, -1));
            case "creatorHead.h+" -> variant.changeCreatorHead(variant.creatorHead().resizeBy(0, 1));
            // The percent geometry is rebuilt from all four current values with one of them moved
            // by 0.10. No clamp is applied on this path, unlike the typed path in
            // changedCreatorHead.
            case "creatorHead.xPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent() - 0.10, variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.xPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent() + 0.10, variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.yPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent() - 0.10,
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.yPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent() + 0.10,
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent()));
            case "creatorHead.widthPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent() - 0.10, variant.creatorHead().heightPercent()));
            case "creatorHead.widthPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent() + 0.10, variant.creatorHead().heightPercent()));
            case "creatorHead.heightPercent-" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent() - 0.10));
            case "creatorHead.heightPercent+" -> variant.changeCreatorHead(variant.creatorHead().changePercentGeometry(
                    variant.creatorHead().offsetXPercent(), variant.creatorHead().offsetYPercent(),
                    variant.creatorHead().widthPercent(), variant.creatorHead().heightPercent() + 0.10));
            default -> variant;
        };
        // The card layout is saved even when the switch hit default.
        layout = layout.withCardLayout(variant);
        persistLayout("Catalogue card layout saved");
    }

    private void beginNumberEdit(NumberHotspot hotspot) {
        // Replaces any open edit without committing it, so its text is lost.
        numberEdit = new NumberEdit(hotspot.control(), editableNumber(hotspot.value(), hotspot.format()));
        status = "Editing " + hotspot.control();
        statusError = false;
    }

    /**
     * Ends the open edit whether or not it succeeds. The field is cleared before parsing, so a bad
     * entry closes the editor and keeps the old value.
     */
    private void commitNumberEdit() {
        NumberEdit edit = numberEdit;
        if (edit == null) return;
        numberEdit = null;
        try {
            // The text is trimmed before parsing. Double.parseDouble also accepts forms such as
            // "NaN" and "Infinity", which pass on to applyNumberEdit.
            double value = Double.parseDouble(edit.text().trim());
            applyNumberEdit(edit.control(), value);
            // Saving happens only after the value applied without an exception. A failed apply
            // leaves layout unassigned and unsaved.
            persistLayout("Layout value saved");
        } catch (NumberFormatException error) {
            status = "Enter a number for " + edit.control();
            statusError = true;
        } catch (IllegalArgumentException error) {
            setError("Could not set value", error);
        }
    }

    /**
     * Prefixes are checked in this order and the first match wins. A control that matches none
     * changes nothing, yet commitNumberEdit still saves. Only "card." and "panel." have their
     * prefix stripped; the other branches get the full control.
     */
    private void applyNumberEdit(String control, double value) {
        if (control.startsWith("element.")) {
            layout = layout.withRect(selectedElement, changedElementRect(control, value));
        } else if (control.startsWith("card.")) {
            layout = layout.withCardLayout(changedCardLayout(control.substring("card.".length()), value));
        } else if (control.startsWith("priceBox.") || control.startsWith("variantBox.") || control.startsWith("flagBox.")) {
            layout = layout.withCardLayout(changedCardChild(control, value));
        } else if (control.startsWith("creatorHead.")) {
            layout = layout.withCardLayout(changedCreatorHead(control, value));
        } else if (control.startsWith("panel.")) {
            changeSelectedPanel(control.substring("panel.".length()), value);
        } else if (isCatalogueChildControl(control)) {
            layout = layout.withCatalogueLayout(changedCatalogueChild(control, value));
        }
    }
    /**
     * Actions listed here are for developers only. Any action not listed is treated as available
     * to everyone.
     */
    private static boolean developerOnly(Action action) {
        return switch (action) {
            case TOGGLE_LAYOUT, CYCLE_PRICE_DISPLAY, CYCLE_SALE_DISPLAY,
                    CARD_CATALOGUE, CARD_COSMETICS, CARD_EMOTES, CARD_CREATOR, CARD_CREATOR_SIDE, CARD_SETTING,
                    PANEL_SETTING, PANEL_CAPTION,
                    CATALOGUE_MARKETPLACE, CATALOGUE_INVENTORY, CATALOGUE_BALANCE,
                    CATALOGUE_PAGE_BUTTON, CATALOGUE_PAGE_MENU, LEFT, RIGHT, UP, DOWN, NARROWER, WIDER, SHORTER,
                    TALLER, Z_LOWER, Z_RAISE, IMPORT, EXPORT, RESET -> true;
            default -> false;
        };
    }

    /**
     * Typed values for creator head controls. Percent fields are clamped and stored as typed, with
     * no division by 100: offsets to -100..100 and sizes to -75..200. Pixel fields go through
     * roundedInt with bounds -64..64 for x and y and 4..32 for width and height.
     */
    private WardrobeCardLayout changedCreatorHead(String control, double value) {
        WardrobeCardLayout current = layout.cardLayout();
        WardrobeCardLayout.CreatorHeadLayout head = current.creatorHead();
        if (control.endsWith("Percent")) {
            // "creatorHead.xPercent" and "creatorHead.yPercent" end in "xPercent" or "yPercent".
            // "widthPercent" and "heightPercent" do not, so they get the size range.
            double minimum = control.endsWith("xPercent") || control.endsWith("yPercent") ? -100.0 : -75.0;
            double maximum = control.endsWith("xPercent") || control.endsWith("yPercent") ? 100.0 : 200.0;
            double changed = clamp(value, minimum, maximum);
            WardrobeCardLayout.CreatorHeadLayout result = switch (control) {
                case "creatorHead.xPercent" -> head.changePercentGeometry(
                        changed, head.offsetYPercent(), head.widthPercent(), head.heightPercent());
                case "creatorHead.yPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), changed, head.widthPercent(), head.heightPercent());
                case "creatorHead.widthPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), head.offsetYPercent(), changed, head.heightPercent());
                case "creatorHead.heightPercent" -> head.changePercentGeometry(
                        head.offsetXPercent(), head.offsetYPercent(), head.widthPercent(), changed);
                default -> head;
            };
            return current.changeCreatorHead(result);
        }
        int changed = roundedInt(value, control.endsWith(".x") || control.endsWith(".y") ? -64 : 4,
                control.endsWith(".x") || control.endsWith(".y") ? 64 : 32);
        WardrobeCardLayout.CreatorHeadLayout result = switch (control) {
            // All nine fields are copied by position, keeping side and the percent fields. A
            // change to the record's component order must be matched here.
            case "creatorHead.x" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), changed,
                    head.offsetY(), head.width(), head.height(), head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            case "creatorHead.y" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    changed, head.width(), head.height(), head.offsetXPercent(), head.offsetYPercent(),
                    head.widthPercent(), head.heightPercent());
            case "creatorHead.w" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    head.offsetY(), changed, head.height(), head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            case "creatorHead.h" -> new WardrobeCardLayout.CreatorHeadLayout(head.side(), head.offsetX(),
                    head.offsetY(), head.width(), changed, head.offsetXPercent(),
                    head.offsetYPercent(), head.widthPercent(), head.heightPercent());
            default -> head;
        };
        return current.changeCreatorHead(result);
    }

    /**
     * Accepts null, since adjustCardLayout passes its raw control.
     */
    private static boolean isCatalogueChildControl(String control) {
        return control != null && (control.startsWith("marketTab.") || control.startsWith("inventoryTab.")
                || control.startsWith("balance.") || control.startsWith("pageButton.")
                || control.startsWith("pageMenu."));
    }

    /**
     * Turns a step control such as "balance.x+" into a typed value. Its last character is taken as
     * the sign, and anything but "+" counts as a decrease. The step is added to
     * catalogueChildValue's result and then goes through the typed path, so 2 means 0.02 for
     * geometry after division by 100. z steps by 1.
     */
    private WardrobeCatalogueLayout changedCatalogueChild(String control) {
        boolean increase = control.endsWith("+");
        String valueControl = control.substring(0, control.length() - 1);
        String field = valueControl.substring(valueControl.indexOf('.') + 1);
        double current = catalogueChildValue(catalogueElement(valueControl), field);
        double step = "z".equals(field) ? 1.0 : 2.0;
        return changedCatalogueChild(valueControl, current + (increase ? step : -step));
    }

    /**
     * Any control without a market, inventory, page button or page menu prefix falls through to
     * the coin balance, including "balance.". The prefix order must match catalogueElement.
     */
    private WardrobeCatalogueLayout changedCatalogueChild(String control, double value) {
        WardrobeCatalogueLayout current = layout.catalogueLayout();
        String field = control.substring(control.indexOf('.') + 1);
        WardrobeCatalogueLayout.Element existing = catalogueElement(control);
        WardrobeCatalogueLayout.Element changed = changedCatalogueChildElement(existing, field, value);
        if (control.startsWith("marketTab.")) {
            return current.changeMarketplaceTab(changed);
        }
        if (control.startsWith("inventoryTab.")) {
            return current.changeInventoryTab(changed);
        }
        if (control.startsWith("pageButton.")) {
            return current.changePageSizeButton(changed);
        }
        if (control.startsWith("pageMenu.")) {
            return current.changePageSizeMenu(changed);
        }
        return current.changeCoinBalance(changed);
    }

    /**
     * Uses the same prefix order and the same coin balance fallback as changedCatalogueChild, so
     * that read and write reach the same element.
     */
    private WardrobeCatalogueLayout.Element catalogueElement(String control) {
        WardrobeCatalogueLayout current = layout.catalogueLayout();
        if (control.startsWith("marketTab.")) {
            return current.marketplaceTab();
        }
        if (control.startsWith("inventoryTab.")) {
            return current.inventoryTab();
        }
        if (control.startsWith("pageButton.")) {
            return current.pageSizeButton();
        }
        if (control.startsWith("pageMenu.")) {
            return current.pageSizeMenu();
        }
        return current.coinBalance();
    }

    /**
     * value is in percent, so it is divided by 100 and clamped to keep the element inside 0..1
     * using the other current fields. For example, with width 0.30 a typed x of 90 gives 0.90,
     * which is clamped to 0.70. Width and height never go below 0.015. z is the raw value rounded
     * into -20..20.
     */
    private static WardrobeCatalogueLayout.Element changedCatalogueChildElement(
            WardrobeCatalogueLayout.Element existing, String field, double value) {
        double percent = value / 100.0;
        return switch (field) {
            case "x" -> new WardrobeCatalogueLayout.Element(
                    clamp(percent, 0.0, 1.0 - existing.width()), existing.y(), existing.width(), existing.height(), existing.z());
            case "y" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), clamp(percent, 0.0, 1.0 - existing.height()), existing.width(), existing.height(), existing.z());
            case "w" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), clamp(percent, 0.015, 1.0 - existing.x()), existing.height(), existing.z());
            case "h" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), existing.width(), clamp(percent, 0.015, 1.0 - existing.y()), existing.z());
            case "z" -> new WardrobeCatalogueLayout.Element(
                    existing.x(), existing.y(), existing.width(), existing.height(), roundedInt(value, -20, 20));
            default -> existing;
        };
    }

    /**
     * Works like the catalogue elements, but for the selected rect: sizes never go below 0.04 and
     * z is bounded to -100..100. Opacity is divided by 100 and handed to withOpacity without a
     * clamp here. For example, with width 0.25 a typed x of 80 gives 0.75.
     */
    private WardrobeUiLayoutStore.Rect changedElementRect(String control, double value) {
        WardrobeUiLayoutStore.Rect rect = layout.rect(selectedElement);
        double percent = value / 100.0;
        return switch (control) {
            case "element.x" -> new WardrobeUiLayoutStore.Rect(clamp(percent, 0.0, 1.0 - rect.width()), rect.y(),
                    rect.width(), rect.height(), rect.z(), rect.opacity());
            case "element.y" -> new WardrobeUiLayoutStore.Rect(rect.x(), clamp(percent, 0.0, 1.0 - rect.height()),
                    rect.width(), rect.height(), rect.z(), rect.opacity());
            case "element.w" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(),
                    clamp(percent, 0.04, 1.0 - rect.x()), rect.height(), rect.z(), rect.opacity());
            case "element.h" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(), rect.width(),
                    clamp(percent, 0.04, 1.0 - rect.y()), rect.z(), rect.opacity());
            case "element.z" -> new WardrobeUiLayoutStore.Rect(rect.x(), rect.y(), rect.width(), rect.height(),
                    roundedInt(value, -100, 100), rect.opacity());
            case "element.opacity" -> rect.withOpacity(value / 100.0);
            default -> rect;
        };
    }

    /**
     * A clickable number on screen. value and format seed the edit text, and control picks the
     * branch in applyNumberEdit.
     */
    private record NumberHotspot(PixelRect rect, String control, double value, String format, String suffix) {}
    /**
     * Immutable. withText returns a copy that keeps the same control.
     */
    private record NumberEdit(String control, String text) {
        NumberEdit withText(String changed) { return new NumberEdit(this.control, changed); }
    }
}
