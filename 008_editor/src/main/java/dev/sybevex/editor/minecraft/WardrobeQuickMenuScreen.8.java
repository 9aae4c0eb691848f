package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.WardrobeGroupCatalogue;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Quick wardrobe menu; this part draws the group directory, a single group's storefront page and
 * the group-shops strip.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private final WardrobeEquippedHover equippedHover = new WardrobeEquippedHover();
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    /**
     * -1 means no card is selected; card indices are always 0 or more.
     */
    private int selectedCard = -1;
    private int cataloguePage;
    private int catalogueRowStride;
    private double catalogueScrollOffset;
    private double catalogueScrollTarget;
    private double catalogueScrollMaximum;
    /**
     * Null shows the group directory; otherwise the page for this group id is drawn.
     */
    private String selectedGroupId;
    private boolean inventoryScanning;
    private boolean emoteScanning;
    /**
     * Non-null only while a scissored catalogue viewport is being drawn; each draw method resets
     * it to null in a finally block.
     */
    private PixelRect hotspotClipRect;
    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index) { this(rect, action, index, null, null); }
        private Hotspot(PixelRect rect, Action action, int index, Path source) { this(rect, action, index, source, null); }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) { this(id, displayName, previewColors, null); }
        /**
         * Rejects null or blank id and name, stores its own copy of the colors and requires
         * exactly three of them.
         */
        private CardVariant { if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) throw new IllegalArgumentException("Card variants require identity and display text"); previewColors = List.copyOf(previewColors); if (previewColors.size() != 3) throw new IllegalArgumentException("Card variants require three preview colors"); }
    }
    /**
     * contains is half-open: x + width and y + height lie outside. intersection never yields a
     * negative size; disjoint rectangles give width or height 0.
     */
    record PixelRect(int x, int y, int width, int height) { int right() { return x + width; } int bottom() { return y + height; } boolean contains(double pointX, double pointY) { return pointX >= x && pointX < right() && pointY >= y && pointY < bottom(); } PixelRect intersection(PixelRect other) { var left = Math.max(x, other.x()); var top = Math.max(y, other.y()); var right = Math.min(right(), other.right()); var bottom = Math.min(bottom(), other.bottom()); return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top)); } }

    private void renderMarketplaceGroupShopRow(class_332 graphics, PixelRect row, List<WardrobeGroupCatalogue.Group<LocalCosmeticCatalogue.Entry>> shops, int mouseX, int mouseY) {
        backgroundFill(graphics, row, theme.floatingSurface(), theme.floatingSurfaceSprite());
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var labelWidth = Math.max(56, Math.min(120, row.width() / 5));
        var label = new PixelRect(row.x() + 4, row.y() + 4, Math.max(24, labelWidth - 8), Math.max(20, row.height() - 8));
        graphics.method_25300(field_22793, fit("GROUP SHOPS", label.width() - 4), label.x() + label.width() / 2, label.y() + Math.max(3, label.height() / 2 - 9), theme.accent());
        graphics.method_25300(field_22793, fit("Browse creators", label.width() - 4), label.x() + label.width() / 2, label.y() + Math.max(13, label.height() / 2 + 4), theme.muted());
        // The label hotspot is added before the empty check, so the groups link works even with no
        // shops.
        addHotspot(new Hotspot(label, Action.GROUPS, -1));
        if (shops.isEmpty()) return;
        var shopLeft = row.x() + labelWidth;
        var shopRight = row.right() - 4;
        // Show only as many shops as fit at roughly 80 pixels each.
        var visibleShops = Math.min(shops.size(), Math.max(1, (shopRight - shopLeft) / 80));
        // The last shop takes the pixels left over from integer division. Example: 400 px span,
        // gap 3, five or more shops gives 5 visible, available 388, width 77, and the fifth card
        // 80 wide.
        var available = Math.max(1, shopRight - shopLeft - gap * (visibleShops - 1));
        var shopWidth = Math.max(1, available / visibleShops);
        for (var index = 0; index < visibleShops; index++) {
            var shop = shops.get(index);
            var x = shopLeft + index * (shopWidth + gap);
            // The last card stretches to shopRight so rounding never leaves a gap at the right
            // edge.
            var width = index == visibleShops - 1 ? Math.max(1, shopRight - x) : shopWidth;
            var card = new PixelRect(x, row.y() + 4, width, Math.max(20, row.height() - 8));
            var hovered = card.contains(mouseX, mouseY);
            backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
            var identity = groupCreatorIdentity(shop);
            var iconSize = Math.max(12, Math.min(52, Math.min(card.height() - 10, card.width() / 3)));
            var iconX = card.x() + 6;
            var iconY = card.y() + (card.height() - iconSize) / 2;
            renderCreatorHead(graphics, shop.name(), identity, iconX, iconY, iconSize, iconSize);
            var textX = iconX + iconSize + 6;
            var textWidth = Math.max(4, card.right() - textX - 4);
            var centerY = card.y() + card.height() / 2;
            graphics.method_51433(field_22793, fit(shop.name(), textWidth), textX, centerY - 15, theme.text(), false);
            graphics.method_51433(field_22793, fit(shop.itemCount() + " shop item" + (shop.itemCount() == 1 ? "" : "s"), textWidth), textX, centerY - 2, theme.muted(), false);
            graphics.method_51433(field_22793, fit("Open Shop >", textWidth), textX, centerY + 11, theme.accent(), false);
            addHotspot(new Hotspot(card, Action.OPEN_GROUP, -1, null, shop.id()));
        }
    }

    private void renderGroupCatalogue(class_332 graphics, PixelRect rect, int headerBottom, int mouseX, int mouseY, float partialTick) {
        var contentTop = catalogueContentTop(rect.y(), headerBottom);
        // The bottom 27 pixels are kept for the Refresh button; the viewport is never shorter than
        // 36.
        var viewport = new PixelRect(rect.x() + 7, contentTop, rect.width() - 15, Math.max(36, rect.bottom() - contentTop - 27));
        if (selectedGroupId == null) renderGroupDirectory(graphics, viewport, mouseX, mouseY);
        else renderGroupPage(graphics, viewport, mouseX, mouseY, partialTick);
        // The 0.05 margin keeps a fade from showing when the offset sits within a fraction of a
        // pixel of either end.
        if (catalogueScrollOffset > 0.05) renderCatalogueFade(graphics, viewport, true);
        if (catalogueScrollOffset < catalogueScrollMaximum - 0.05) renderCatalogueFade(graphics, viewport, false);
        renderCatalogueScrollbar(graphics, rect, contentTop, viewport.height());
        customButton(graphics, new PixelRect(rect.right() - 67, rect.bottom() - 20, 60, 17), !inventoryScanning && !emoteScanning ? "Refresh" : "Syncing...", Action.REFRESH_WARDROBE, mouseX, mouseY, false);
        renderCatalogueHeaderControls(graphics, rect, mouseX, mouseY);
    }

    private void renderGroupDirectory(class_332 graphics, PixelRect viewport, int mouseX, int mouseY) {
        var groups = wardrobeGroups();
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var columns = 3;
        var cardWidth = Math.max(36, (viewport.width() - 4 - gap * (columns - 1)) / columns);
        var cardHeight = 66;
        var rowStride = cardHeight + gap;
        // Ceiling division. Example: 7 groups in 3 columns gives 3 rows.
        var rows = (groups.size() + columns - 1) / columns;
        var titleHeight = 30;
        // The trailing gap after the last row is not counted; the 18 pixel minimum leaves room for
        // the empty-list message.
        var contentHeight = titleHeight + Math.max(18, rows * rowStride - gap);
        // Must run before originY is computed so the offset is already clamped to the new content
        // height.
        prepareGroupScroll(contentHeight, rowStride, viewport.height());
        var originY = viewport.y() - (int) Math.round(catalogueScrollOffset);
        hotspotClipRect = viewport;
        NativeScissor.enable(graphics, viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            graphics.method_51433(field_22793, "GROUPS", viewport.x() + 3, originY + 2, theme.text(), false);
            graphics.method_51433(field_22793, fit("Browse creator storefronts and their published cosmetics.", viewport.width() - 6), viewport.x() + 3, originY + 14, theme.muted(), false);
            if (groups.isEmpty()) graphics.method_51433(field_22793, "No creator groups are available yet.", viewport.x() + 3, originY + titleHeight + 4, theme.muted(), false);
            for (var index = 0; index < groups.size(); index++) {
                var group = groups.get(index);
                var row = index / columns;
                var column = index % columns;
                var card = new PixelRect(viewport.x() + 2 + column * (cardWidth + gap), originY + titleHeight + row * rowStride, cardWidth, cardHeight);
                // Cards fully outside the viewport are skipped and so get no hotspot.
                if (card.bottom() <= viewport.y() || card.y() >= viewport.bottom()) continue;
                var hovered = card.contains(mouseX, mouseY);
                backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
                var identity = groupCreatorIdentity(group);
                var iconSize = Math.max(20, Math.min(48, card.height() - 12));
                var iconX = card.x() + 7;
                var iconY = card.y() + (card.height() - iconSize) / 2;
                renderCreatorHead(graphics, group.name(), identity, iconX, iconY, iconSize, iconSize);
                var textX = iconX + iconSize + 7;
                var textWidth = Math.max(4, card.right() - textX - 5);
                graphics.method_51433(field_22793, fit(group.name(), textWidth), textX, card.y() + 11, theme.text(), false);
                graphics.method_51433(field_22793, fit(group.itemCount() + " published", textWidth), textX, card.y() + 27, theme.muted(), false);
                var capeCount = group.capes().isEmpty() ? "No Capes" : group.capes().size() + " Cape" + (group.capes().size() == 1 ? "" : "s");
                graphics.method_51433(field_22793, fit(capeCount, textWidth), textX, card.y() + 40, group.capes().isEmpty() ? theme.muted() : theme.accent(), false);
                addHotspot(new Hotspot(card, Action.OPEN_GROUP, -1, null, group.id()));
            }
        } finally { hotspotClipRect = null; graphics.method_44380(); }
    }

    private void renderGroupPage(class_332 graphics, PixelRect viewport, int mouseX, int mouseY, float partialTick) {
        var group = wardrobeGroup(selectedGroupId).orElse(null);
        if (group == null) {
            // With no group, scrolling is reset to a short fixed content height.
            prepareGroupScroll(36, 36, viewport.height());
            graphics.method_51433(field_22793, "This group is no longer available.", viewport.x() + 4, viewport.y() + 5, theme.muted(), false);
            customButton(graphics, new PixelRect(viewport.x() + 4, viewport.y() + 20, 80, 16), "Back to Groups", Action.BACK_TO_GROUPS, mouseX, mouseY, false);
            return;
        }
        var gap = Math.max(3, layout.cardLayout().gapPixels());
        var columns = 4;
        var cardWidth = Math.max(22, (viewport.width() - 4 - gap * (columns - 1)) / columns);
        // Card height is held between 80 and 150 whatever catalogueCardHeight returns.
        var cardHeight = Math.max(80, Math.min(150, catalogueCardHeight(viewport.height(), gap)));
        var rowStride = cardHeight + gap;
        var capeRows = (group.capes().size() + columns - 1) / columns;
        var cosmeticRows = (group.cosmetics().size() + columns - 1) / columns;
        // Taken once so every card on this page uses the same preview time.
        var cardPreviewNanos = System.nanoTime();
        var infoHeight = 74;
        var contentHeight = infoHeight + gap;
        // Each non-empty section adds a 15 pixel header plus its rows. Example: 5 capes in 4
        // columns adds 15 + 2 row strides.
        if (capeRows > 0) contentHeight += 15 + capeRows * rowStride;
        if (cosmeticRows > 0) contentHeight += 15 + cosmeticRows * rowStride;
        // With both sections empty, 28 pixels are reserved for the no-cosmetics message.
        if (capeRows == 0 && cosmeticRows == 0) contentHeight += 28;
        prepareGroupScroll(contentHeight, rowStride, viewport.height());
        var originY = viewport.y() - (int) Math.round(catalogueScrollOffset);
        hotspotClipRect = viewport;
        NativeScissor.enable(graphics, viewport.x(), viewport.y(), viewport.right(), viewport.bottom());
        try {
            var info = new PixelRect(viewport.x() + 2, originY, viewport.width() - 5, infoHeight);
            backgroundFill(graphics, info, theme.card(), theme.cardSprite());
            var identity = groupCreatorIdentity(group);
            var iconSize = Math.min(54, info.height() - 12);
            renderCreatorHead(graphics, group.name(), identity, info.x() + 7, info.y() + 7, iconSize, iconSize);
            var textX = info.x() + iconSize + 15;
            var textWidth = Math.max(20, info.right() - textX - 100);
            graphics.method_51433(field_22793, fit(group.name(), textWidth), textX, info.y() + 10, theme.text(), false);
            graphics.method_51433(field_22793, fit("Group ID: " + group.id(), textWidth), textX, info.y() + 25, theme.muted(), false);
            graphics.method_51433(field_22793, fit(group.itemCount() + " published cosmetic" + (group.itemCount() == 1 ? "" : "s"), textWidth), textX, info.y() + 38, theme.muted(), false);
            graphics.method_51433(field_22793, fit("Creator storefront - More group information coming soon", textWidth), textX, info.y() + 51, theme.accent(), false);
            customButton(graphics, new PixelRect(info.right() - 91, info.y() + 8, 84, 17), "Back to Groups", Action.BACK_TO_GROUPS, mouseX, mouseY, false);
            var cursorY = info.bottom() + gap;
            // Cosmetic indices continue after the capes, so each card on the page gets a distinct
            // index for selection and hotspots.
            var selectedIndex = 0;
            if (!group.capes().isEmpty()) {
                graphics.method_51433(field_22793, "CAPES", viewport.x() + 3, cursorY + 2, theme.accent(), false);
                cursorY += 15;
                renderGroupCosmeticSection(graphics, group.capes(), selectedIndex, viewport, cursorY, cardWidth, cardHeight, rowStride, gap, columns, mouseX, mouseY, partialTick, cardPreviewNanos);
                cursorY += capeRows * rowStride;
                selectedIndex += group.capes().size();
            }
            if (!group.cosmetics().isEmpty()) {
                graphics.method_51433(field_22793, "COSMETICS", viewport.x() + 3, cursorY + 2, theme.text(), false);
                cursorY += 15;
                renderGroupCosmeticSection(graphics, group.cosmetics(), selectedIndex, viewport, cursorY, cardWidth, cardHeight, rowStride, gap, columns, mouseX, mouseY, partialTick, cardPreviewNanos);
            }
            // Uses itemCount rather than the two lists; when shown, the message sits just below
            // the last section drawn.
            if (group.itemCount() == 0) graphics.method_51433(field_22793, "This group has no published cosmetics yet.", viewport.x() + 3, cursorY + 6, theme.muted(), false);
        } finally { hotspotClipRect = null; graphics.method_44380(); }
    }

    private void renderGroupCosmeticSection(class_332 graphics, List<LocalCosmeticCatalogue.Entry> entries, int firstIndex, PixelRect viewport, int top, int cardWidth, int cardHeight, int rowStride, int gap, int columns, int mouseX, int mouseY, float partialTick, long cardPreviewNanos) {
        for (var localIndex = 0; localIndex < entries.size(); localIndex++) {
            var row = localIndex / columns;
            var column = localIndex % columns;
            // top is the section's first row in scrolled coordinates; cards are tested against the
            // viewport individually.
            var card = new PixelRect(viewport.x() + 2 + column * (cardWidth + gap), top + row * rowStride, cardWidth, cardHeight);
            if (card.bottom() <= viewport.y() || card.y() >= viewport.bottom()) continue;
            renderGroupCosmeticCard(graphics, entries.get(localIndex), firstIndex + localIndex, card, mouseX, mouseY, partialTick, cardPreviewNanos);
        }
    }

    private void renderGroupCosmeticCard(class_332 graphics, LocalCosmeticCatalogue.Entry entry, int index, PixelRect card, int mouseX, int mouseY, float partialTick, long cardPreviewNanos) {
        var hovered = card.contains(mouseX, mouseY);
        backgroundFill(graphics, card, hovered ? theme.cardHover() : theme.card(), hovered ? theme.cardHoverSprite() : theme.cardSprite());
        var listing = listingFor(entry);
        var detailsHeight = cardDetailsHeight(listing);
        var canvas = new PixelRect(card.x() + 3, card.y() + 3, card.width() - 6, Math.max(10, card.height() - detailsHeight - 6));
        var previewHovered = canvas.contains(mouseX, mouseY);
        backgroundFill(graphics, canvas, hovered ? theme.previewCanvasHover() : theme.previewCanvas(), hovered ? theme.previewCanvasHoverSprite() : theme.previewCanvasSprite());
        var variants = variantsFor(entry);
        // The preview is requested before it is drawn on the canvas.
        var preview = cardPreviewSelection(index, entry, cardPreviewNanos, hovered);
        requestCardPreview(preview.entry());
        extractCardPreview(graphics, preview, canvas, previewHovered, mouseX, mouseY, partialTick);
        var item = SybevexWardrobeRuntime.item(entry).orElse(null);
        var creatorIdentity = item == null ? null : item.creator();
        var creator = creatorIdentity == null ? entry.metadata().creatorName() : creatorIdentity.name();
        addHotspot(new Hotspot(card, Action.SELECT_CARD, index));
        renderCardDetails(graphics, card, canvas, entry.metadata().displayName(), creator, creatorIdentity, listing);
        // The card key and selected variant decide ownership, equipped state and the palette
        // shown.
        var key = cardKey(index, entry);
        var variantId = selectedVariantId(key);
        var owned = ownsVariant(entry, variantId);
        renderCardPrice(graphics, card, canvas, listing, owned);
        renderVariantPalette(graphics, cardElementBox(card, layout.cardLayout().variantElement()), variants, key, index, entry.source(), mouseX, mouseY);
        var equipped = isEquipped(entry, variantId);
        if (!equipped && !owned && selectedCard == index) roundedFill(graphics, card, owned ? theme.accent() : theme.text(), theme.borderSprite());
        // The try-on removal control only appears for items not owned.
        if (!owned && cardPurchaseQueued(index, entry, null, null)) renderCardTryOnRemove(graphics, card, index, mouseX, mouseY);
        // Sale styling needs a listing with a sale and an item not owned.
        if (listing != null && listing.sale() != null && !owned) renderSalePresentation(graphics, card, canvas, listing, variants, key, mouseX, mouseY);
        if (showNsfwBadge(listing)) renderNsfwBadge(graphics, canvas);
        var frameHovered = equippedHover.frameHover(key, equipped, hovered);
        renderCardFrame(graphics, card, equipped, owned, frameHovered && cardActionHovered(Action.SELECT_CARD, mouseX, mouseY));
    }

    private void prepareGroupScroll(int contentHeight, int rowStride, int viewportHeight) {
        // Group views are always shown as one scrolled page, so the page index is reset.
        cataloguePage = 0;
        // The stride is kept at 1 or more so it is never zero.
        catalogueRowStride = Math.max(1, rowStride);
        // Never negative. Example: content 300 in a 200 viewport allows 100 pixels of scroll.
        catalogueScrollMaximum = Math.max(0, contentHeight - viewportHeight);
        // Target and offset are both clamped so a shorter page does not leave either past the new
        // end.
        catalogueScrollTarget = clamp(catalogueScrollTarget, 0, catalogueScrollMaximum);
        catalogueScrollOffset = clamp(catalogueScrollOffset, 0, catalogueScrollMaximum);
    }

    private static SybevexWardrobeRuntime.CreatorIdentity groupCreatorIdentity(WardrobeGroupCatalogue.Group<?> group) {
        // Group creators use the "group" kind with the group's id, name and icon.
        return new SybevexWardrobeRuntime.CreatorIdentity("group", group.id(), group.name(), group.iconUri());
    }

    private PixelRect renderNsfwBadge(class_332 graphics, PixelRect canvas) {
        var label = "[NSFW]";
        // Badge width follows the label's text width plus 8 pixels of padding.
        var badge = new PixelRect(canvas.x() + 3, canvas.y() + 3, field_22793.method_1727(label) + 8, 13);
        backgroundFill(graphics, badge, theme.error(), theme.dangerSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2, badge.y() + 3, theme.text());
        return badge;
    }

    private void renderEmoteSlotBadge(class_332 graphics, PixelRect canvas, int slot) {
        var label = emoteSlotBadgeLabel(slot);
        // Nothing is drawn for slots with no label or on canvases under 10 pixels either way.
        if (label.isEmpty() || canvas.width() < 10 || canvas.height() < 10) return;
        // Badge side is held between 9 and 16 and stays 2 pixels inside the canvas where it can.
        var size = Math.max(9, Math.min(16, Math.min(canvas.width() - 2, canvas.height() - 2)));
        var badge = new PixelRect(canvas.right() - size - 1, canvas.bottom() - size - 1, size, size);
        backgroundFill(graphics, badge, equippedOutlineColor(theme.border()), theme.genericSprite());
        graphics.method_25300(field_22793, label, badge.x() + badge.width() / 2, badge.y() + Math.max(1, (badge.height() - 8) / 2), theme.text());
    }

    /**
     * Slots 0 to 6 show as "1" to "7"; any other slot gives an empty label.
     */
    static String emoteSlotBadgeLabel(int slot) { return slot >= 0 && slot < 7 ? Integer.toString(slot + 1) : "";
    }

    /**
     * Outline color is the theme border passed through adjustRgb with -40.
     */
    static int equippedOutlineColor(int themeBorder) { return adjustRgb(themeBorder, -40);
    }

}
