package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.IncrementalNumber;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobePurchaseBasket;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    /** Gates emote previews for the hovered marketplace card behind a short hover delay. */
    private final WardrobeHoverPreviewGate<MarketplaceEmoteHover> marketplaceEmoteHover =
            new WardrobeHoverPreviewGate<>(
                    200000000L,
                    350000000L
            );
    private final WardrobePurchaseBasket purchaseBasket = new WardrobePurchaseBasket();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();

    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private CreationOrder creationOrder = CreationOrder.NEWEST;
    private PriceOrder priceOrder = PriceOrder.ANY;
    private long testCoinBalance;
    private final IncrementalNumber coinBalanceAnimation = new IncrementalNumber(0L);
    private boolean coinBalanceInitialized;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollMaximum;
    private boolean editingLayout;
    private boolean fillerCosmetics;
    private PixelRect catalogueScrollTrackRect;
    private PixelRect catalogueScrollThumbRect;
    private WardrobeSettingsPopup settingsPopup;
    private double activeBackgroundOpacity = 1.0;
    private boolean promoCodeOpen;
    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel =
            new WardrobeSessionErrorLog.PanelState();
    private enum WardrobeTab { MARKETPLACE, INVENTORY }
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
            this.bodyGroup = bodyGroup; this.label = label; this.capes = capes;
        }
        boolean matches(String assetKind, String candidateBodyGroup) {
            // ALL excludes capes. CAPES matches on asset kind alone. The other scopes need a
            // non-cape asset whose body group equals theirs, so a null group never matches.
            if (this == ALL) return !"cape".equals(assetKind);
            if (capes) return "cape".equals(assetKind);
            return !"cape".equals(assetKind) && bodyGroup.equals(candidateBodyGroup);
        }
        String label() { return label; }
    }

    private enum CreationOrder {
        NEWEST("Date: New"), OLDEST("Date: Old");
        private final String label;
        CreationOrder(String label) { this.label = label; }
        String label() { return label; }
        /**
         * Cycles through the values and wraps from the last back to the first.
         */
        CreationOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private enum PriceOrder {
        ANY("Price: Any"),
        LOW_TO_HIGH("Price: Low"),
        HIGH_TO_LOW("Price: High");

        private final String label;
        PriceOrder(String label) { this.label = label; }
        String label() { return label; }

        /**
         * Long.MAX_VALUE always sorts last, even for HIGH_TO_LOW, and two such values compare
         * equal. ANY sorts ascending like LOW_TO_HIGH.
         */
        int compare(long left, long right) {
            if (left == Long.MAX_VALUE || right == Long.MAX_VALUE) {
                return left == right ? 0 : left == Long.MAX_VALUE ? 1 : -1;
            }
            int ascending = Long.compare(left, right);
            return this == HIGH_TO_LOW ? -ascending : ascending;
        }

        PriceOrder next() { return values()[(ordinal() + 1) % values().length]; }
    }

    /** Placeholder cosmetic shown in catalogue slots while filler cosmetics are enabled. */
    private record FillerCosmetic(
            String name,
            String creator,
            MarketplaceListing listing,
            List<CardVariant> variants,
            CosmeticPreviewCamera camera,
            boolean emote
    ) {
        private FillerCosmetic {
            // Copies the variants so the record holds an immutable list.
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    private record MarketplaceEmoteHover(int cardIndex, String cosmeticId) {
        private MarketplaceEmoteHover {
            if (cardIndex < 0) throw new IllegalArgumentException("Card index must be non-negative");
            Objects.requireNonNull(cosmeticId, "cosmeticId");
        }
    }

    /** Integer GUI bounds shared by hit tests and rendered fills. */
    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        boolean contains(double pointX, double pointY) {
            // Half-open bounds: a point at right() or bottom() lies outside.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        PixelRect intersection(PixelRect other) {
            // A disjoint rect yields zero width or height, not a negative one. (0,0,10,10) with
            // (20,0,5,5) gives (20,0,0,5).
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private void renderCatalogueCardBackgrounds(class_332 graphics, PixelRect rect, int contentTop, int availableHeight,
                                                int cardWidth, int cardHeight, int gap, CatalogueWindow window,
                                                boolean showGroupShops,
                                                List<LocalCosmeticCatalogue.Entry> cosmeticEntries,
                                                List<LocalEmoteWheelStore.Candidate> visibleEmotes,
                                                int mouseX, int mouseY, long nowNanos) {
        MarketplaceEmoteHover hoveredEmote = null;
        // Hover previews are off in filler mode, while editing the layout, and while any prompt,
        // popup, promo-code box or error panel is open.
        boolean hoverEnabled = tab == WardrobeTab.MARKETPLACE && !fillerCosmetics && !editingLayout
                && !promoCodeOpen && purchaseBasket.prompt() == null && settingsPopup == null
                && !sessionErrorPanel.open();
        for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
            // The grid has four columns, so localIndex 5 falls in row 1, column 1.
            int pageRow = localIndex / 4;
            int visualRow = WardrobeGroupCatalogue.visualRowForCatalogueRow(pageRow, showGroupShops);
            int index = window.startIndex() + localIndex;
            int column = localIndex % 4;
            PixelRect card = new PixelRect(
                    rect.x() + 8 + column * (cardWidth + gap),
                    contentTop + (int) Math.round((visualRow * (double) catalogueRowStride) - catalogueScrollOffset),
                    cardWidth,
                    cardHeight
            );
            // Skips cards that reach into the 11px right margin kept for the scrollbar, and cards
            // lying wholly above or below the viewport. Partly visible cards are still drawn.
            if (card.right() > rect.right() - 11 || card.bottom() <= contentTop
                    || card.y() >= contentTop + availableHeight) continue;
            boolean hovered = card.contains(mouseX, mouseY);
            backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(),
                    hovered ? theme.cardHoverSprite() : theme.cardSprite());
            FillerCosmetic filler = fillerCosmetics ? fillerAt(index) : null;
            LocalCosmeticCatalogue.Entry entry = !fillerCosmetics && index < cosmeticEntries.size()
                    ? cosmeticEntries.get(index) : null;
            // Emotes follow the cosmetic entries in one index space, so index
            // cosmeticEntries.size() + k is emote k. A negative emoteIndex means the slot is a
            // cosmetic entry.
            int emoteIndex = index - cosmeticEntries.size();
            LocalEmoteWheelStore.Candidate emoteEntry = !fillerCosmetics
                    && emoteIndex >= 0 && emoteIndex < visibleEmotes.size()
                    ? visibleEmotes.get(emoteIndex) : null;
            if (hoverEnabled && hovered && emoteEntry != null) {
                SybevexWardrobeRuntime.EmoteItem item = SybevexWardrobeRuntime
                        .emoteItem(emoteEntry).orElse(null);
                if (item != null) hoveredEmote = new MarketplaceEmoteHover(index, item.cosmeticId());
            }
            // Listings exist only on the marketplace tab. A filler slot takes priority, then an
            // emote, then a cosmetic entry.
            MarketplaceListing listing = tab == WardrobeTab.MARKETPLACE
                    ? filler != null ? fillerListing(index, filler)
                    : emoteEntry != null ? listingFor(emoteEntry) : listingFor(entry) : null;
            int detailsHeight = cardDetailsHeight(listing);
            PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
                    Math.max(10, card.height() - detailsHeight - 6));
            backgroundFill(graphics, canvas, hovered ? theme.previewCanvasHover() : theme.previewCanvas(),
                    hovered ? theme.previewCanvasHoverSprite() : theme.previewCanvasSprite());
        }
        // Runs on every call, including when nothing is hovered, so the gate also receives null
        // once the hover ends. When several hovered cards match, the last one wins.
        marketplaceEmoteHover.update(hoveredEmote, nowNanos);
    }

    private void resetCoinBalance(long balance) {
        testCoinBalance = activeCoinBalance(SybevexDevMode.enabled(), balance);
        coinBalanceAnimation.jumpTo(testCoinBalance);
        // Clears initialised so the next accepted balance also jumps instead of animating.
        coinBalanceInitialized = false;
    }

    /** Animates balance changes once initialised; the first accepted balance is shown immediately. */
    private void acceptCoinBalance(long balance) {
        long next = activeCoinBalance(SybevexDevMode.enabled(), balance);
        // A repeated balance only marks the animation initialised, so an animation already running
        // is not restarted.
        if (next == testCoinBalance && coinBalanceAnimation.target() == next) {
            coinBalanceInitialized = true;
            return;
        }
        testCoinBalance = next;
        // The first balance after a reset jumps straight to its value. Only later changes animate
        // from the currently shown value.
        if (coinBalanceInitialized) coinBalanceAnimation.animateTo(next, System.nanoTime());
        else coinBalanceAnimation.jumpTo(next);
        coinBalanceInitialized = true;
    }

    private void changeCoinBalance(long balance) {
        // Sets initialised first so that an explicit change animates even when no balance had been
        // accepted yet.
        coinBalanceInitialized = true;
        acceptCoinBalance(balance);
    }

    private long displayedCoinBalance() { return coinBalanceAnimation.value(System.nanoTime()); }

    /** Developer coin grant; saturates at {@link Long#MAX_VALUE} instead of overflowing. */
    static long developerCoinGrant(long balance) {
        // Negative balances count as 0, so -50 gives 1000. Any balance above Long.MAX_VALUE - 1000
        // gives Long.MAX_VALUE.
        long current = Math.max(0L, balance);
        return current > Long.MAX_VALUE - 1000L ? Long.MAX_VALUE : current + 1000L;
    }

    /** Purchases use the clamped balance regardless of developer mode. */
    static long availablePurchaseBalance(boolean developerMode, long balance) {
        return Math.max(0L, balance);
    }


    /** True once the tooltip delay has elapsed since the hover started. */
    static boolean coinTooltipReady(long startedNanos, long nowNanos, int delayMillis) {
        // Zero means no hover has started. The delay is widened to long before multiplying, so 500
        // ms becomes 500,000,000 ns without int overflow. Subtracting the timestamps keeps the
        // check correct across a nanoTime wraparound.
        return startedNanos != 0L && nowNanos - startedNanos >= delayMillis * 1_000_000L;
    }

    /** Groups every three digits with a comma using the root locale. */
    static String exactCoinBalance(long amount) {
        // Negative amounts print as 0. The root locale always gives comma grouping, so 1234567
        // becomes "1,234,567" in every locale.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private static String exactCoinBalance(long amount, boolean developerMode) {
        return exactCoinBalance(amount);
    }

    private static PixelRect catalogueElementBox(PixelRect catalogue, WardrobeCatalogueLayout.Element element) {
        // Element coordinates are fractions of the catalogue box. For example, width 200 and x
        // 0.25 place the element 50px from the left.
        int x = catalogue.x() + (int) Math.round(catalogue.width() * element.x());
        int y = catalogue.y() + (int) Math.round(catalogue.height() * element.y());
        int width = Math.max(4, (int) Math.round(catalogue.width() * element.width()));
        int height = Math.max(4, (int) Math.round(catalogue.height() * element.height()));
        // Clamps to the catalogue's right and bottom edges, but the 4px minimum still wins, so an
        // element that starts near the edge can overflow it.
        if (x + width > catalogue.right()) width = Math.max(4, catalogue.right() - x);
        if (y + height > catalogue.bottom()) height = Math.max(4, catalogue.bottom() - y);
        return new PixelRect(x, y, width, height);
    }

    static int catalogueContentTop(int catalogueY, int... headerBottoms) {
        // Content starts at least 55px below the catalogue top and 5px below the lowest header.
        // For example, catalogueY 10 with a header bottom of 70 gives 75.
        int contentTop = catalogueY + 55;
        for (int bottom : headerBottoms) {
            contentTop = Math.max(contentTop, bottom + 5);
        }
        return contentTop;
    }

    static List<PixelRect> accessoryScopeButtonRects(PixelRect catalogue, int headerBottom) {
        // One button per scope in values() order, the same order renderAccessoryScopeControls
        // draws them in.
        return catalogueControlRow(catalogue, headerBottom, AccessoryScope.values().length, 20);
    }

    /** Body-part row followed by the sorting row beneath it. */
    static List<PixelRect> catalogueFilterButtonRects(PixelRect catalogue, int headerBottom, boolean includePrice) {
        List<PixelRect> bodyParts = catalogueControlRow(catalogue, headerBottom, 6, 16);
        // The sorting row always has the date button and adds the price button only when
        // includePrice is set, giving at most 8 rects.
        List<PixelRect> sorting = catalogueControlRow(catalogue, bodyParts.getLast().bottom(),
                includePrice ? 2 : 1, 16);
        List<PixelRect> controls = new ArrayList<>(8);
        controls.addAll(bodyParts);
        controls.addAll(sorting);
        return List.copyOf(controls);
    }

    static List<PixelRect> skinBodyPartButtonRects(PixelRect catalogue, int headerBottom) {
        return catalogueControlRow(catalogue, headerBottom, 6, 16);
    }

    static List<PixelRect> catalogueSortButtonRects(PixelRect catalogue, int headerBottom, boolean includePrice) {
        return catalogueControlRow(catalogue, headerBottom, includePrice ? 2 : 1, 16);
    }

    /** Evenly spaced buttons across the catalogue width; the last one takes any leftover pixels. */
    private static List<PixelRect> catalogueControlRow(PixelRect catalogue, int headerBottom, int count, int height) {
        // Buttons are at least 7px wide, so a narrow catalogue can push them past the right edge.
        // For x 0, width 200 and count 6: left 7, right 193, available 171, width 28, and the last
        // button sits at x 162 with width 31.
        int gap = 3;
        int left = catalogue.x() + 7;
        int right = catalogue.right() - 7;
        // Keeps the row at least 36px below the catalogue top and 3px below the header.
        int top = Math.max(catalogue.y() + 36, headerBottom + 3);
        int available = Math.max(count * 7, right - left - gap * (count - 1));
        int width = Math.max(7, available / count);
        List<PixelRect> buttons = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int x = left + index * (width + gap);
            int buttonWidth = index == count - 1 ? Math.max(7, right - x) : width;
            buttons.add(new PixelRect(x, top, buttonWidth, height));
        }
        return List.copyOf(buttons);
    }

    private void renderAccessoryScopeControls(class_332 graphics, List<PixelRect> buttons, int mouseX, int mouseY) {
        AccessoryScope[] scopes = AccessoryScope.values();
        // Draws only as many scopes as there are rects.
        for (int index = 0; index < Math.min(scopes.length, buttons.size()); index++) {
            AccessoryScope scope = scopes[index];
            customButton(graphics, buttons.get(index), scope.label(), Action.FILTER_ACCESSORY_SCOPE, mouseX, mouseY,
                    accessoryScope == scope, false, scope.name());
        }
    }

    private void renderCatalogueFilterControls(class_332 graphics, List<PixelRect> buttons, int mouseX, int mouseY) {
        int offset = 0;
        // In the body section the first six rects are the body-part buttons, so the sort buttons
        // start at index 6. The rects must come from catalogueFilterButtonRects in the same order.
        if (section == WardrobeSection.BODY) {
            List<BodyPartFilter> bodyFilters = List.of(BodyPartFilter.ALL, BodyPartFilter.HEAD, BodyPartFilter.TORSO,
                    BodyPartFilter.ARMS, BodyPartFilter.LEGS, BodyPartFilter.SKINS);
            for (int index = 0; index < bodyFilters.size(); index++) {
                BodyPartFilter filter = bodyFilters.get(index);
                customButton(graphics, buttons.get(index), filter.shortLabel(), Action.SELECT_BODY_PART,
                        mouseX, mouseY, bodyPartFilter == filter, false, filter.token());
            }
            // Skins have no sorting controls.
            if (bodyPartFilter == BodyPartFilter.SKINS) return;
            offset = bodyFilters.size();
        }
        customButton(graphics, buttons.get(offset), creationOrder.label(), Action.FILTER_DATE, mouseX, mouseY,
                creationOrder != CreationOrder.NEWEST);
        // The price button reads buttons.get(offset + 1), so on the marketplace tab the caller
        // must have built the rects with includePrice set to true.
        if (tab != WardrobeTab.MARKETPLACE) return;
        customButton(graphics, buttons.get(offset + 1), priceOrder.label(), Action.FILTER_PRICE, mouseX, mouseY,
                priceOrder != PriceOrder.ANY);
    }

    private void renderCatalogueNavigation(class_332 graphics, PixelRect rect, CatalogueWindow window, int contentTop,
                                           int contentHeight, int mouseX, int mouseY) {
        int footerY = rect.bottom() - 20;
        // The page index is zero-based but shown one-based.
        String pageLabel = "Page " + (window.page() + 1) + " / " + window.pageCount();
        int labelWidth = field_22793.method_1727(pageLabel) + 10;
        int center = rect.x() + rect.width() / 2;
        // The arrow buttons, 20px wide, sit 4px outside the label's padded width on each side.
        customButton(graphics, new PixelRect(center - labelWidth / 2 - 24, footerY, 20, 17), "<",
                Action.PREVIOUS_PAGE, mouseX, mouseY, false);
        graphics.method_25300(field_22793, pageLabel, center, footerY + 5, theme.muted());
        customButton(graphics, new PixelRect(center + labelWidth / 2 + 4, footerY, 20, 17), ">",
                Action.NEXT_PAGE, mouseX, mouseY, false);
        renderCatalogueScrollbar(graphics, rect, contentTop, contentHeight);
    }

    /** Thumb size is proportional to the visible share of the scrollable content. */
    private void renderCatalogueScrollbar(class_332 graphics, PixelRect rect, int contentTop, int contentHeight) {
        int trackHeight = Math.max(8, contentHeight);
        PixelRect track = new PixelRect(rect.right() - 7, contentTop, 4, trackHeight);
        // The track and thumb rects are kept in fields for later hit tests against the drawn
        // positions.
        catalogueScrollTrackRect = track;
        backgroundFill(graphics, track, theme.card(), theme.cardSprite());
        // The thumb shares the track in proportion to the visible content. Track 100 with maximum
        // 300 gives a thumb of 100*100/400 = 25. Offset 150 then places it 38px down, from 75 *
        // 0.5 = 37.5 rounded.
        int thumbHeight = catalogueScrollMaximum <= 0.0 ? track.height()
                : Math.max(8, (int) Math.round(
                track.height() * track.height() / (track.height() + catalogueScrollMaximum)));
        int travel = track.height() - thumbHeight;
        int thumbY = track.y() + (catalogueScrollMaximum <= 0.0 ? 0
                : (int) Math.round(travel * catalogueScrollOffset / catalogueScrollMaximum));
        catalogueScrollThumbRect = new PixelRect(track.x(), thumbY, track.width(), thumbHeight);
        roundedFill(graphics, catalogueScrollThumbRect, theme.accent(), theme.accentSprite());
    }

    /** Fades the surface colour in or out line by line along the top or bottom edge of the viewport. */
    private void renderCatalogueFade(class_332 graphics, PixelRect viewport, boolean top) {
        // The fade is a quarter of the viewport height, clamped to 1 to 18 rows.
        int height = Math.min(18, Math.max(1, viewport.height() / 4));
        int base = theme.surface();
        int baseAlpha = base >>> 24 & 0xff;
        for (int offset = 0; offset < height; offset++) {
            double progress = (offset + 1.0) / height;
            // At the top edge the first row gets strength (height-1)/height and the last row 0. At
            // the bottom edge the last row gets full strength.
            double strength = top ? 1.0 - progress : progress;
            int alpha = (int) Math.round(baseAlpha * activeBackgroundOpacity * strength);
            int y = top ? viewport.y() + offset : viewport.bottom() - height + offset;
            // Keeps the surface RGB and replaces only its alpha byte.
            graphics.method_25294(viewport.x(), y, viewport.right(), y + 1, base & 0xffffff | alpha << 24);
        }
    }

    /**
     * These heights must match the branches of renderCardDetails. CREATOR_STACK is 35, or 45 with
     * a visible sale, plus whatever scaledPixels(22, priceScale) adds beyond 22.
     */
    private int cardDetailsHeight(MarketplaceListing listing) {
        if (listing == null) return 25;
        if (listing.sale() != null
                && layout.saleDisplayMode() == WardrobeUiLayoutStore.SaleDisplayMode.BOTTOM_STRIP) {
            return 25;
        }
        return switch (layout.priceDisplayMode()) {
            case IN_FRAME_RIGHT -> 25;
            case DETAILS_GRID -> 29;
            case CREATOR_STACK -> listing.sale() != null
                    && layout.saleDisplayMode() != WardrobeUiLayoutStore.SaleDisplayMode.HOVER_INFO
                    ? 45 + scaledPixels(22, layout.cardLayout().priceScale()) - 22
                    : 35 + scaledPixels(22, layout.cardLayout().priceScale()) - 22;
        };
    }

    private void renderCardDetails(class_332 graphics, PixelRect card, PixelRect canvas,
                                   String name, String creator,
                                   SybevexWardrobeRuntime.CreatorIdentity creatorIdentity,
                                   MarketplaceListing listing) {
        int x = card.x() + 4;
        int y = canvas.bottom() + 2;
        int width = card.width() - 8;
        if (listing == null) {
            graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
            renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            return;
        }
        if (listing.sale() != null
                && layout.saleDisplayMode() == WardrobeUiLayoutStore.SaleDisplayMode.BOTTOM_STRIP) {
            graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
            renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            return;
        }
        switch (layout.priceDisplayMode()) {
            case IN_FRAME_RIGHT -> {
                graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            }
            case CREATOR_STACK -> {
                graphics.method_51433(field_22793, fit(name, width), x, y, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, x, y + 10, width);
            }
            case DETAILS_GRID -> {
                double priceScale = layout.cardLayout().priceScale();
                // The price cell is at least 30px wide and at most half the width, but never below
                // 30. The name and creator cells take the rest, less a 3px gap.
                int priceWidth = Math.min(
                        Math.max(30, priceContentWidth(listing.price(), priceScale)
                                + scaledPixels(8, priceScale)),
                        Math.max(30, width / 2));
                int leftWidth = Math.max(8, width - priceWidth - 3);
                int gridHeight = Math.max(18, card.bottom() - y - 3);
                // Splits the grid into two rows with a 2px gap. The creator row takes any odd
                // leftover pixel.
                int rowHeight = Math.max(8, (gridHeight - 2) / 2);
                PixelRect nameCell = new PixelRect(x, y, leftWidth, rowHeight);
                PixelRect creatorCell = new PixelRect(x, y + rowHeight + 2,
                        leftWidth, Math.max(8, gridHeight - rowHeight - 2));
                PixelRect priceCell = new PixelRect(card.right() - priceWidth - 4, y,
                        priceWidth, gridHeight);
                backgroundFill(graphics, nameCell, theme.card(), theme.cardSprite());
                backgroundFill(graphics, creatorCell, theme.card(), theme.cardSprite());
                graphics.method_51433(field_22793, fit(name, nameCell.width() - 6),
                        nameCell.x() + 3, nameCell.y() + 2, theme.text(), false);
                renderCreatorName(graphics, creator, creatorIdentity, creatorCell.x() + 3,
                        creatorCell.y() + 2, creatorCell.width() - 6);
            }
        }
    }

    record CatalogueWindow(int startIndex, int itemCount, int page, int pageCount, int rows, int scrollRow) {
    }
}
