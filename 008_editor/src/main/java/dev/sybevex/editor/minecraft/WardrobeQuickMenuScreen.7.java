package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.WardrobeCardLayout;
import dev.sybevex.editor.core.WardrobeCatalogueLayout;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobeSceneText;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final List<Hotspot> cardCycleHotspots = new ArrayList<>();
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeUiLayoutStore.Layout layout;
    /**
     * Both durations are in nanoseconds, 200 ms and 350 ms, to match the System.nanoTime() values
     * passed to update.
     */
    private final WardrobeHoverPreviewGate<MarketplaceEmoteHover> marketplaceEmoteHover =
            new WardrobeHoverPreviewGate<>(200_000_000L, 350_000_000L);
    private final WardrobeFillerLoadout fillerLoadout = new WardrobeFillerLoadout();
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private final Set<String> failedHoveredEmotePreviews = new HashSet<>();
    private WardrobeDevState devState;
    private WardrobeTab tab;
    private WardrobeSection section = WardrobeSection.ACCESSORIES;
    private AccessoryScope accessoryScope = AccessoryScope.ALL;
    private BodyPartFilter bodyPartFilter = BodyPartFilter.ALL;
    private int selectedCard = -1;
    private int cataloguePage;
    private String giftTarget;
    private boolean giftLocationPending;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    private boolean groupViewOpen;
    private boolean inventoryScanning;
    private boolean emoteScanning;
    private boolean fillerCosmetics;
    private PixelRect hotspotClipRect;
    private String status = "";

    private enum PreviewBatchKind {
        SKIN_IMPORT,
        CATALOGUE,
        EQUIPPED,
        EMOTES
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

        AccessoryScope(final String bodyGroup, final String label, final boolean capes) {
            this.bodyGroup = bodyGroup;
            this.label = label;
            this.capes = capes;
        }

        /**
         * ALL excludes capes, CAPES ignores the body group, and every other scope needs a non-cape
         * asset with an equal body group. A null candidate group never matches those scopes.
         */
        boolean matches(final String assetKind, final String candidateBodyGroup) {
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

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        /**
         * Half-open bounds: a point on the right or bottom edge is outside, so adjacent rects
         * never both contain it.
         */
        boolean contains(final double pointX, final double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Disjoint rects give zero width or height instead of a negative size. For example,
         * (0,0,10,10) with (20,0,5,5) gives left 20 and width max(0, 10 - 20) = 0.
         */
        PixelRect intersection(final PixelRect other) {
            final int left = Math.max(x, other.x());
            final int top = Math.max(y, other.y());
            final int right = Math.min(right(), other.right());
            final int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(final PixelRect rect, final Action action, final int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(final PixelRect rect, final Action action, final int index, final Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(final String id, final String displayName, final List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        /**
         * The colors are copied before the size check, so later changes to the caller's list
         * cannot affect the variant. A variant always holds exactly three colors.
         */
        private CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
            this.id = id;
            this.displayName = displayName;
            this.previewColors = previewColors;
            this.source = source;
        }
    }

    private record FillerCosmetic(String name, String creator, MarketplaceListing listing, List<CardVariant> variants,
            CosmeticPreviewCamera camera, boolean emote) {
        /**
         * The variant list is copied on construction, and every filler must carry a camera.
         */
        private FillerCosmetic {
            variants = List.copyOf(variants);
            if (camera == null) {
                throw new IllegalArgumentException("Filler camera is required");
            }
        }
    }

    record CatalogueWindow(int startIndex, int itemCount, int page, int pageCount, int rows, int scrollRow) {}

    private record MarketplaceEmoteHover(int cardIndex, String cosmeticId) {
        private MarketplaceEmoteHover {
            if (cardIndex < 0) {
                throw new IllegalArgumentException("Card index must be non-negative");
            }
            Objects.requireNonNull(cosmeticId, "cosmeticId");
        }
    }

    /**
     * Draws the locker grid for the current tab and section: header, filters, optional group-shop
     * rows, cards and navigation. Page and scroll fields are updated as a side effect.
     */
    private void renderCatalogue(
            final class_332 graphics,
            final PixelRect rect,
            final int mouseX,
            final int mouseY,
            final float partialTick) {
        panel(graphics, rect, theme.surface(), theme.border(), theme.panelSprite());
        final WardrobeSceneText sceneText = tab == WardrobeTab.MARKETPLACE
                ? layout.marketplaceText() : layout.inventoryText();
        if (sceneText.titleVisible()) {
            final String title = section == WardrobeSection.EMOTES ? "EMOTE LOCKER" : "LOCKER";
            graphics.method_51433(field_22793, title, rect.x() + 10, rect.y() + 8, theme.text(), false);
        }
        if (sceneText.subTextVisible()) {
            graphics.method_51433(
                    field_22793,
                    fit(sceneText.subText(), rect.width() - 20),
                    rect.x() + 10,
                    rect.y() + 20,
                    theme.muted(),
                    false);
        }
        final WardrobeCardLayout cardLayout = layout.cardLayout();
        final LocalEmoteWheelRuntime wheelRuntime = LocalEmoteWheelRuntime.instance();
        // Loaded before taking the snapshot. With no snapshot, every local emote gets slot -1.
        wheelRuntime.ensureLoaded();
        final LocalEmoteWheelStore.Snapshot wheelSnapshot = wheelRuntime.snapshot().orElse(null);
        final WardrobeCatalogueLayout headerLayout = layout.catalogueLayout();
        final int headerBottom = Math.max(
                catalogueElementBox(rect, headerLayout.marketplaceTab()).bottom(),
                catalogueElementBox(rect, headerLayout.inventoryTab()).bottom());
        if (groupViewOpen) {
            // No emote card is hovered while the group view covers the grid.
            marketplaceEmoteHover.update(null, System.nanoTime());
            renderGroupCatalogue(
                    graphics,
                    rect,
                    headerBottom,
                    mouseX,
                    mouseY,
                    partialTick);
            return;
        }
        final List<PixelRect> accessoryButtons = section == WardrobeSection.ACCESSORIES
                ? accessoryScopeButtonRects(rect, headerBottom) : List.of();
        // Filter or sort buttons sit below the accessory scope buttons when those are shown, and
        // below the header otherwise.
        final int filterAnchor = accessoryButtons.isEmpty() ? headerBottom : accessoryButtons.getLast().bottom();
        final List<PixelRect> filterButtons = section == WardrobeSection.BODY
                ? bodyPartFilter == BodyPartFilter.SKINS
                    ? skinBodyPartButtonRects(rect, filterAnchor)
                    : catalogueFilterButtonRects(rect, filterAnchor, tab == WardrobeTab.MARKETPLACE)
                : catalogueSortButtonRects(rect, filterAnchor, tab == WardrobeTab.MARKETPLACE);
        // filterButtons.getLast() throws on an empty list, so each of the three button-rect
        // helpers must return at least one rect for every section and tab.
        final int contentTop = catalogueContentTop(
                rect.y(),
                headerBottom,
                accessoryButtons.isEmpty() ? headerBottom : accessoryButtons.getLast().bottom(),
                filterButtons.getLast().bottom());
        // The skin view returns early, but it still draws the filter and header controls after its
        // content.
        if (section == WardrobeSection.BODY && bodyPartFilter == BodyPartFilter.SKINS) {
            renderSkinCatalogue(graphics, rect, contentTop, mouseX, mouseY, partialTick);
            renderCatalogueFilterControls(graphics, filterButtons, mouseX, mouseY);
            renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
            return;
        }
        final int gap = cardLayout.gapPixels();
        // Four columns share the width after three gaps, with at least 96 px to split and at least
        // 22 px per card. For example, width 427 and gap 4 give (400 - 12) / 4 = 97.
        final int cardWidth = Math.max(22, (Math.max(96, rect.width() - 27) - gap * 3) / 4);
        // 27 px are kept below the viewport, where the Refresh and Review buttons sit (bottom - 20
        // to bottom - 3). The viewport is never shorter than 36 px.
        final int availableHeight = Math.max(36, rect.bottom() - contentTop - 27);
        final int cardHeight = catalogueCardHeight(availableHeight, gap);
        final List<LocalCosmeticCatalogue.Entry> cosmeticEntries = visibleCosmeticEntries();
        final List<LocalEmoteWheelStore.Candidate> visibleEmotes = visibleEmoteEntries();
        final List<MinecraftCapeService.Cape> minecraftCapes = visibleMinecraftCapes();
        // Locate the gifted card so the catalogue can jump to its page and row.
        int giftIndex = -1;
        if (giftLocationPending) {
            for (int i = 0; i < cosmeticEntries.size(); i++) {
                if (giftCard(cosmeticEntries.get(i), null)) {
                    giftIndex = i;
                    break;
                }
            }
            // Emotes are searched only when no cosmetic matched, and their index is offset past
            // the cosmetic entries. Minecraft capes are never searched.
            if (giftIndex < 0) {
                for (int i = 0; i < visibleEmotes.size(); i++) {
                    if (giftCard(null, visibleEmotes.get(i))) {
                        giftIndex = cosmeticEntries.size() + i;
                        break;
                    }
                }
            }
            if (giftIndex >= 0) {
                // Math.max keeps a zero page size from dividing by zero. For example, gift index
                // 37 with 16 per page lands on page 2.
                cataloguePage = giftIndex / Math.max(1, devState.cosmeticsPerPage());
            }
        }
        // Filler mode takes its count from the dev state and ignores the real lists.
        final int itemCount = fillerCosmetics
                ? devState.cosmeticCount()
                : cosmeticEntries.size() + visibleEmotes.size() + minecraftCapes.size();
        final CatalogueWindow window = catalogueWindow(itemCount, cataloguePage, devState.cosmeticsPerPage(), 0, 3);
        final List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> groupShops =
                tab == WardrobeTab.MARKETPLACE && !fillerCosmetics
                        ? WardrobeGroupCatalogue.shops(wardrobeGroups()) : List.of();
        final boolean showGroupShops = !groupShops.isEmpty();
        final int groupShopRows = WardrobeGroupCatalogue.shopRowCount(window.rows(), showGroupShops);
        final int visualRows = window.rows() + groupShopRows;
        // The page the window settled on is stored back.
        cataloguePage = window.page();
        // One stride, card height plus gap, places every row and sets the scroll range, so both
        // must be computed from the same value.
        catalogueRowStride = cardHeight + gap;
        catalogueScrollMaximum = catalogueMaximumScroll(visualRows, catalogueRowStride, gap, availableHeight);
        if (giftIndex >= 0) {
            // Row within the page, at four cards per row. For example, startIndex 16 and giftIndex
            // 37 give row (37 - 16) / 4 = 5, clamped to the scroll range.
            final int row = (giftIndex - window.startIndex()) / 4;
            // Target and offset are set to the same value, so the view lands on the gift row at
            // once.
            catalogueScrollTarget = catalogueScrollOffset = clamp(row * (double) catalogueRowStride, 0.0, catalogueScrollMaximum);
            // Cleared only when the gift card was found. If it is not found, the search runs again
            // on the next frame.
            giftLocationPending = false;
            // Only cosmetic entries can change variant. An emote gift just scrolls into view. The
            // variant switches to the wardrobe item's source only when it differs from the card's
            // current source.
            if (giftIndex < cosmeticEntries.size()) {
                final SybevexWardrobeRuntime.Item target = SybevexWardrobeRuntime.snapshot().items().stream()
                        .filter(item -> giftTarget.equals(item.cosmeticId()))
                        .findFirst()
                        .orElse(null);
                if (target != null && !target.entry().source().equals(cosmeticEntries.get(giftIndex).source())) {
                    selectVariant(giftIndex, target.entry().source(), "default");
                }
            }
        }
        // Clamped every frame because the maximum changes with the page, the group-shop rows and
        // the panel size.
        catalogueScrollTarget = clamp(catalogueScrollTarget, 0.0, catalogueScrollMaximum);
        catalogueScrollOffset = clamp(catalogueScrollOffset, 0.0, catalogueScrollMaximum);
        // The || binds after the &&, so filler mode never shows the loading text even while a scan
        // is running.
        if (!inventoryScanning && !emoteScanning || fillerCosmetics) {
            // The empty-locker text appears only on the inventory tab with no items, and only when
            // capes are not part of the view or the cape runtime is idle with no error. Otherwise
            // the cape status below explains the empty grid.
            if (tab == WardrobeTab.INVENTORY && itemCount == 0
                    && (!showsMinecraftCapes(true, fillerCosmetics, section, accessoryScope)
                    || (!MinecraftCapeRuntime.busy() && MinecraftCapeRuntime.error().isEmpty()))) {
                graphics.method_51433(
                        field_22793,
                        "No Owned " + (accessoryScope == AccessoryScope.CAPES
                                && section == WardrobeSection.ACCESSORIES ? "Capes" : section.label())
                                + " found.",
                        rect.x() + 10,
                        contentTop + 6,
                        theme.muted(),
                        false);
                graphics.method_51433(
                        field_22793,
                        SybevexDevMode.enabled()
                                ? "Add .sybevex files to sybevex/dev/cosmetics or sybevex/dev/capes."
                                : "Connect to Sybevex to sync ownership.",
                        rect.x() + 10,
                        contentTop + 18,
                        theme.muted(),
                        false);
            }
        } else {
            graphics.method_51433(
                    field_22793,
                    "Loading locker...",
                    rect.x() + 10,
                    contentTop + 6,
                    theme.muted(),
                    false);
        }
        // A cape error replaces the status text. The loading message appears only while no capes
        // have arrived.
        if (showsMinecraftCapes(tab == WardrobeTab.INVENTORY, fillerCosmetics, section, accessoryScope)) {
            final String capeStatus = MinecraftCapeRuntime.error();
            if (!capeStatus.isEmpty()) {
                status = capeStatus;
            } else if (MinecraftCapeRuntime.busy() && minecraftCapes.isEmpty()) {
                status = "Loading Minecraft capes...";
            }
        }
        final PixelRect contentViewport = new PixelRect(
                rect.x() + 7,
                contentTop,
                rect.width() - 15,
                availableHeight);
        PixelRect nsfwTooltipAnchor = null;
        // Set only while the scissor is active. The finally block clears it and ends the preview
        // batch even if a card throws.
        hotspotClipRect = contentViewport;
        NativeScissor.enable(
                graphics,
                contentViewport.x(),
                contentViewport.y(),
                contentViewport.right(),
                contentViewport.bottom());
        // One timestamp is shared by every card in this frame, so preview timing is consistent
        // across the grid.
        final long cardPreviewNanos = System.nanoTime();
        try {
            // Advances by one for every 16 indices the page starts at. For example, startIndex 32
            // gives base 2, so each page shows different promoted shops.
            final int promotionBase = window.startIndex() / 16;
            for (int shopRow = 0; shopRow < groupShopRows; shopRow++) {
                final int visualRow = WardrobeGroupCatalogue.visualRowForShopRow(shopRow);
                final int y = contentTop + (int) Math.round(visualRow * (double) catalogueRowStride - catalogueScrollOffset);
                final PixelRect promotion = new PixelRect(
                        rect.x() + 8,
                        y,
                        cardWidth * 4 + gap * 3,
                        cardHeight);
                // Only promotion rows that overlap the viewport are drawn.
                if (promotion.bottom() > contentTop && promotion.y() < contentTop + availableHeight) {
                    renderMarketplaceGroupShopRow(
                            graphics,
                            promotion,
                            WardrobeGroupCatalogue.promotedShops(groupShops, promotionBase + shopRow, 3),
                            mouseX,
                            mouseY);
                }
            }
            renderCatalogueCardBackgrounds(
                    graphics,
                    rect,
                    contentTop,
                    availableHeight,
                    cardWidth,
                    cardHeight,
                    gap,
                    window,
                    showGroupShops,
                    cosmeticEntries,
                    visibleEmotes,
                    mouseX,
                    mouseY,
                    cardPreviewNanos);
            beginPreviewBatch(PreviewBatchKind.CATALOGUE, contentViewport);
            for (int localIndex = 0; localIndex < window.itemCount(); localIndex++) {
                final int pageRow = localIndex / 4;
                final int visualRow =
                        WardrobeGroupCatalogue.visualRowForCatalogueRow(pageRow, showGroupShops);
                final int index = window.startIndex() + localIndex;
                final int column = localIndex % 4;
                final int x = rect.x() + 8 + column * (cardWidth + gap);
                final int y = contentTop + (int) Math.round(visualRow * (double) catalogueRowStride - catalogueScrollOffset);
                final PixelRect card = new PixelRect(x, y, cardWidth, cardHeight);
                // Previews are requested for cards up to one row stride above or below the
                // viewport, so they can load before scrolling brings the card into view. Cards
                // with a package thumbnail need no preview.
                final boolean nearViewport = card.bottom() > contentTop - catalogueRowStride
                        && card.y() < contentTop + availableHeight + catalogueRowStride;
                if (nearViewport && !fillerCosmetics && index < cosmeticEntries.size()) {
                    final LocalCosmeticCatalogue.Entry nearby = cosmeticEntries.get(index);
                    if (morphPackageThumbnailItem(nearby) == null) {
                        requestCardPreview(nearby);
                    }
                }
                // The preview request above has already run, so a card skipped here can still have
                // its preview loaded.
                if (card.right() > rect.right() - 11 || card.bottom() <= contentTop || card.y() >= contentTop + availableHeight) {
                    continue;
                }
                // Catalogue indices run cosmetics first, then emotes, then Minecraft capes, so the
                // cape index is negative for the first two groups and is only used when it falls
                // inside the cape list.
                final int minecraftCapeIndex = index - cosmeticEntries.size() - visibleEmotes.size();
                if (!fillerCosmetics && minecraftCapeIndex >= 0 && minecraftCapeIndex < minecraftCapes.size()) {
                    renderMinecraftCapeCard(
                            graphics,
                            card,
                            minecraftCapes.get(minecraftCapeIndex),
                            mouseX,
                            mouseY);
                    continue;
                }
                final boolean cardHovered = card.contains(mouseX, mouseY);
                final FillerCosmetic filler = fillerCosmetics ? fillerAt(index) : null;
                final LocalCosmeticCatalogue.Entry entry =
                        !fillerCosmetics && index < cosmeticEntries.size()
                        ? cosmeticEntries.get(index) : null;
                final int emoteIndex = index - cosmeticEntries.size();
                final LocalEmoteWheelStore.Candidate emoteEntry = !fillerCosmetics
                        && emoteIndex >= 0 && emoteIndex < visibleEmotes.size()
                        ? visibleEmotes.get(emoteIndex) : null;
                final boolean emote = filler != null ? filler.emote() : emoteEntry != null;
                // Emote cards never have variants.
                final List<CardVariant> variants = emote
                        ? List.of()
                        : filler == null ? variantsFor(entry) : filler.variants();
                // Only the marketplace tab has listings. Inventory cards pass a null listing.
                final MarketplaceListing listing = tab == WardrobeTab.MARKETPLACE
                        ? filler != null
                        ? fillerListing(index, filler)
                        : emoteEntry != null ? listingFor(emoteEntry) : listingFor(entry)
                        : null;
                final int detailsHeight = cardDetailsHeight(listing);
                final PixelRect canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6,
                        Math.max(10, card.height() - detailsHeight - 6));
                final SybevexWardrobeRuntime.Item packageThumbnailItem = morphPackageThumbnailItem(entry);
                final boolean hovered = card.contains(mouseX, mouseY);
                final boolean previewHovered = canvas.contains(mouseX, mouseY);
                if (filler != null && filler.emote()) {
                    renderEmoteThumbnailFallback(graphics, canvas);
                } else if (fillerCosmetics) {
                    extractFillerCardPreview(
                            graphics,
                            canvas,
                            filler.camera(),
                            previewHovered,
                            mouseX,
                            mouseY,
                            partialTick);
                } else if (emoteEntry != null) {
                    final SybevexWardrobeRuntime.EmoteItem item =
                            SybevexWardrobeRuntime.emoteItem(emoteEntry).orElse(null);
                    final MarketplaceEmoteHover hover =
                            item == null ? null : new MarketplaceEmoteHover(index, item.cosmeticId());
                    // The animated preview runs only while the gate holds this exact card index
                    // and cosmetic id, and never for ids whose preview already failed.
                    if (hover != null
                            && marketplaceEmoteHover.isActive(hover)
                            && !failedHoveredEmotePreviews.contains(item.cosmeticId())) {
                        retainEmoteThumbnail(item);
                        extractHoveredEmoteCardPreview(
                                graphics,
                                item.cosmeticId(),
                                item,
                                emoteEntry.emote(),
                                canvas,
                                mouseX,
                                mouseY,
                                true,
                                partialTick,
                                cardPreviewNanos,
                                marketplaceEmoteHover.activeSinceNanos());
                    } else {
                        renderEmoteCardThumbnail(graphics, item, canvas);
                    }
                } else if (entry == null) {
                    // A non-filler slot with no entry shows a plus sign.
                    graphics.method_25300(field_22793, "+", canvas.x() + canvas.width() / 2,
                            canvas.y() + Math.max(3, canvas.height() / 2 - 4), theme.muted());
                } else if (packageThumbnailItem != null) {
                    renderMorphPackageThumbnail(graphics, packageThumbnailItem, canvas);
                } else {
                    final CardPreviewSelection preview =
                            cardPreviewSelection(index, entry, cardPreviewNanos, cardHovered);
                    requestCardPreview(preview.entry());
                    extractCardPreview(
                            graphics,
                            preview,
                            canvas,
                            previewHovered,
                            mouseX,
                            mouseY,
                            partialTick);
                }
                String name = filler != null
                        ? fillerName(index, filler)
                        : emoteEntry != null ? emoteEntry.emote().displayName()
                        : entry == null ? "Preview " + (index + 1) : entry.metadata().displayName();
                final String bodySlot = entry == null ? null : bodyPartCardSlot(cosmeticEntries, index);
                if (bodySlot != null) {
                    name = name + " (" + bodySlotLabel(bodySlot) + ")";
                }
                final String creator = filler != null
                        ? filler.creator()
                        : emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(item -> item.packageData().creatorName())
                                .orElse("Local Emote")
                        : entry == null
                        ? "Catalogue pending" : entry.metadata().creatorName();
                final SybevexWardrobeRuntime.CreatorIdentity creatorIdentity = filler != null
                        ? null
                        : emoteEntry != null ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                        .map(SybevexWardrobeRuntime.EmoteItem::creator)
                        .orElse(null)
                                : entry == null ? null
                                        : SybevexWardrobeRuntime.item(entry)
                                                .map(SybevexWardrobeRuntime.Item::creator)
                                                .orElse(null);
                final String key = cardKey(index, entry);
                final String variantId = selectedVariantId(key);
                // An emote with no wardrobe item counts as owned.
                final boolean owned = emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(SybevexWardrobeRuntime.EmoteItem::owned).orElse(true)
                        : filler != null ? ownsFillerVariant(index, variantId) : ownsVariant(entry, variantId);
                // Only owned, non-filler cards can show a favorite icon.
                final String favoriteId = owned && filler == null
                        ? emoteEntry != null
                        ? SybevexWardrobeRuntime.emoteItem(emoteEntry)
                                .map(SybevexWardrobeRuntime.EmoteItem::cosmeticId).orElse(null)
                        : entry == null
                                ? null
                                : SybevexWardrobeRuntime.cosmeticId(entry).orElse(null)
                        : null;
                final int emoteSlot = !emote ? -1 : filler != null
                        ? fillerLoadout.assignedEmoteSlot(index)
                        : wheelSnapshot == null || emoteEntry == null ? -1
                                : assignedEmoteSlot(wheelSnapshot, emoteEntry.projectId());
                final boolean equipped = emote
                        ? emoteSlot >= 0 : filler != null
                        ? fillerLoadout.hasAccessory(index, fillerVariantKey(index, variantId))
                        : isBodyPackageView(entry) ? isBodyPackageEquipped(entry) : isEquipped(entry, variantId);
                final boolean promoExclusive =
                        filler == null && promoExclusive(entry, emoteEntry);
                addHotspot(new Hotspot(card, Action.SELECT_CARD, index));
                renderCardDetails(graphics, card, canvas, name, creator, creatorIdentity, listing);
                final WardrobeCardLayout.WardrobeCardElement markerElement =
                        promoExclusive ? layout.cardLayout().emoteFlagElement()
                                : layout.cardLayout().variantElement();
                PixelRect variantBox = cardElementBox(card, layout.cardLayout().variantElement());
                final PixelRect exclusiveBox = cardElementBox(card, layout.cardLayout().emoteFlagElement());
                // The variant palette moves aside only for exclusive cosmetics. Exclusive emotes
                // have no palette.
                if (promoExclusive && !emote) {
                    variantBox = avoidExclusiveBadge(variantBox, exclusiveBox);
                }
                // Price and marker are ordered by their layout z values, and the later one paints
                // over the earlier. On equal z the price is drawn first.
                final boolean priceFirst =
                        layout.cardLayout().priceElement().z() <= markerElement.z();
                if (priceFirst) {
                    renderCardPrice(graphics, card, canvas, listing, owned);
                }
                if (!emote) {
                    renderVariantPalette(
                            graphics,
                            variantBox,
                            variants,
                            key,
                            index,
                            entry == null ? null : entry.source(),
                            mouseX,
                            mouseY);
                }
                if (showExclusiveBadge(promoExclusive)) {
                    renderExclusiveFlag(graphics, exclusiveBox);
                }
                if (!priceFirst) {
                    renderCardPrice(graphics, card, canvas, listing, owned);
                }
                if (!equipped && !owned && selectedCard == index) {
                    roundedFill(graphics, card, owned ? theme.accent() : theme.text(), theme.borderSprite());
                }
                if (listing != null && listing.sale() != null && !owned) {
                    renderSalePresentation(
                            graphics,
                            card,
                            canvas,
                            listing,
                            variants,
                            key,
                            mouseX,
                            mouseY);
                }
                if (tab == WardrobeTab.MARKETPLACE
                        && !owned
                        && cardPurchaseQueued(index, entry, emoteEntry, filler)) {
                    renderCardTryOnRemove(graphics, card, index, mouseX, mouseY);
                }
                if (showNsfwBadge(listing)) {
                    final PixelRect badge = renderNsfwBadge(graphics, canvas);
                    // The badge must also be inside the viewport, because a badge on a partly
                    // scrolled card can be cut off by the scissor. The tooltip itself is drawn
                    // last, after the scissor is removed.
                    if (badge.contains(mouseX, mouseY) && contentViewport.contains(mouseX, mouseY)) {
                        nsfwTooltipAnchor = badge;
                    }
                }
                if (emoteSlot >= 0) {
                    renderEmoteSlotBadge(graphics, canvas, emoteSlot);
                }
                if (bodySlot != null) {
                    renderBodySlotBadge(graphics, canvas, bodySlot);
                }
                // The cape check comes first, so a cape card toggles its view instead of cycling
                // variants. Other cards cycle only with more than one variant.
                if (isCapeEntry(entry)) {
                     cardCycleHotspots.add(
                        new Hotspot(card, Action.TOGGLE_SYBEVEX_CAPE_VIEW, index, entry.source(), entry.source().toString()));
                } else if (variants.size() > 1) {
                    cardCycleHotspots.add(new Hotspot(card, Action.CYCLE_CARD_VARIANT, index,
                            entry == null ? null : entry.source()));
                }
                // Emote frames use the project id as the key, so the hover state follows the
                // emote, not the card slot.
                final String frameKey = emoteEntry == null ? key : "emote:" + emoteEntry.projectId();
                final boolean frameHovered = equippedHover.frameHover(frameKey, equipped, hovered);
                // The hover frame is suppressed on local emote cards while the wheel runtime is
                // busy.
                renderCardFrame(
                        graphics,
                        card,
                        equipped,
                        owned,
                        frameHovered
                                && (!emote || filler != null || !LocalEmoteWheelRuntime.instance().isBusy())
                                && cardActionHovered(Action.SELECT_CARD, mouseX, mouseY));
                if (giftCard(entry, emoteEntry)) {
                    renderGiftGlow(graphics, card, cardHovered && contentViewport.contains(mouseX, mouseY));
                }
                if (favoriteId != null && LocalWardrobeFavoritesRuntime.instance().isFavorite(favoriteId)) {
                    WardrobeFavoriteIcon.render(graphics, card);
                }
            }
        } finally {
            finishPreviewBatch();
            hotspotClipRect = null;
            graphics.method_44380();
        }
        // The 0.05 margin keeps fractional scroll offsets at either end from showing a fade.
        if (catalogueScrollOffset > 0.05) {
            renderCatalogueFade(graphics, contentViewport, true);
        }
        if (catalogueScrollOffset < catalogueScrollMaximum - 0.05) {
            renderCatalogueFade(graphics, contentViewport, false);
        }
        renderCatalogueNavigation(graphics, rect, window, contentTop, availableHeight, mouseX, mouseY);
        customButton(graphics, new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17),
                inventoryScanning || emoteScanning ? "Syncing..." : "Refresh", Action.REFRESH_WARDROBE,
                mouseX, mouseY, false);
        final int reviewCount = combinedReviewIssues().size();
        // The Review button appears only when there are issues to review.
        if (reviewCount > 0) {
            customButton(
                    graphics,
                    new PixelRect(rect.right() - 141, rect.bottom() - 20, 68, 17),
                    "Review (" + reviewCount + ")", Action.REVIEW_ISSUES, mouseX, mouseY, false);
        }
        // Controls are drawn after the scissor is removed, so they paint over cards and are not
        // clipped to the viewport.
        renderCatalogueFilterControls(graphics, filterButtons, mouseX, mouseY);
        if (!accessoryButtons.isEmpty()) {
            renderAccessoryScopeControls(graphics, accessoryButtons, mouseX, mouseY);
        }
        renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
        if (nsfwTooltipAnchor != null) {
            renderNsfwTooltip(graphics, nsfwTooltipAnchor, rect);
        }
    }
}
