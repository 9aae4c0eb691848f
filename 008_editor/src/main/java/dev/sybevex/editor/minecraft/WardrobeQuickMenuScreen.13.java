package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.LocalCosmeticCatalogue;
import dev.sybevex.editor.core.LocalEmoteWheelStore;
import dev.sybevex.editor.core.MarketplaceListing;
import dev.sybevex.editor.core.TextureVariantMetadata;
import dev.sybevex.editor.core.WardrobeUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final String[] CART_AMOUNT_SUFFIXES = {"K", "M", "B"};

    private record Hotspot(
            PixelRect rect,
            Action action,
            int index,
            java.nio.file.Path source,
            String value
    ) {
        /**
         * Source and value default to null.
         */
        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null, null);
        }

        private Hotspot(PixelRect rect, Action action, int index, java.nio.file.Path source) {
            this(rect, action, index, source, null);
        }
    }

    private record CardVariant(String id, String displayName, List<Integer> previewColors, java.nio.file.Path source) {
        private CardVariant(String id, String displayName, List<Integer> previewColors) {
            this(id, displayName, previewColors, null);
        }

        /**
         * Needs non-blank id and display text. The colors are copied, and exactly three are
         * required because each swatch draws three stripes.
         */
        private CardVariant {
            if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
                throw new IllegalArgumentException("Card variants require identity and display text");
            }
            previewColors = List.copyOf(previewColors);
            if (previewColors.size() != 3) {
                throw new IllegalArgumentException("Card variants require three preview colors");
            }
        }
    }

    /**
     * A change in catalogue revision, runtime revision, tab or normalized source path produces a
     * new key, so cached views are recomputed.
     */
    private record VariantViewKey(
            long catalogueRevision,
            long snapshotRevision,
            WardrobeTab tab,
            java.nio.file.Path source
    ) {
    }

    /**
     * A screen rectangle in pixels; right and bottom are exclusive.
     */
    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * Rects that do not overlap give zero width or height, never negative.
         */
        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int right = Math.min(right(), other.right());
            int bottom = Math.min(bottom(), other.bottom());
            return new PixelRect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    private final List<Hotspot> hotspots = new ArrayList<>();
    private final Map<String, MarketplaceListing> marketplaceListings = new LinkedHashMap<>();
    private final Map<String, String> selectedVariants = new LinkedHashMap<>();
    private final WardrobeVariantSelection variantSelection = new WardrobeVariantSelection();
    private final WardrobePreparedCache<VariantViewKey, List<CardVariant>> variantViews =
            new WardrobePreparedCache<>(1_024);
    private final WardrobePreparedCache<VariantViewKey, List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>>> capePresentationViews =
            new WardrobePreparedCache<>(1_024);
    private long catalogueRevision;
    private WardrobeUiLayoutStore.Layout layout;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private WardrobeTab tab;
    private boolean coreOperationBusy;
    private boolean editingLayout;
    private String expandedVariantCard = "";
    private float animationTicks;
    private boolean capeSelectionPending;

    private void renderSaleBadge(
            class_332 graphics,
            PixelRect canvas,
            int discount,
            boolean right,
            int requestedY
    ) {
        String label = discount + "% OFF";
        double scale = layout.cardLayout().discountScale();
        // The sine is mapped to 0..1 and rounded, so pulse is always 0 or 1, and the badge grows
        // by 2 pixels on each axis while it is 1.
        int pulse = (int) Math.round((Math.sin(animationTicks * 0.16D) + 1.0D) * 0.5D);
        int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        int width = labelWidth + scaledPixels(8, scale) + pulse * 2;
        int height = scaledPixels(13, scale) + pulse * 2;
        int x = right ? canvas.right() - width - 3 : canvas.x() + 3;
        // The floor of canvas.y() + 2 keeps the clamp range from inverting when the canvas is
        // shorter than the badge.
        int maximumY = Math.max(canvas.y() + 2, canvas.bottom() - height - 2);
        // Shifts the badge up by the pulse, so it grows around its requested position instead of
        // only downward.
        int y = Math.max(canvas.y() + 2, Math.min(maximumY, requestedY - pulse));
        PixelRect badge = new PixelRect(x, y, width, height);
        backgroundFill(graphics, badge, theme.error(), theme.genericSprite());
        scaledText(
                graphics,
                label,
                badge.x() + (badge.width() - labelWidth) / 2,
                badge.y() + Math.max(1, (badge.height() - scaledPixels(8, scale)) / 2),
                theme.text(),
                scale
        );
    }

    private void renderSaleStrip(class_332 graphics, PixelRect canvas, MarketplaceListing listing) {
        double scale = layout.cardLayout().discountScale();
        int pulse = (int) Math.round((Math.sin(animationTicks * 0.16D) + 1.0D) * 0.5D);
        // The strip takes the taller of the discount-scaled and price-scaled heights, so both
        // texts fit.
        int stripHeight = Math.max(scaledPixels(23, scale), scaledPixels(24, layout.cardLayout().priceScale()));
        PixelRect strip = new PixelRect(
                canvas.x() + 3,
                canvas.bottom() - stripHeight - 3,
                Math.max(20, canvas.width() - 6),
                stripHeight
        );
        backgroundFill(graphics, strip, theme.floatingSurface(), theme.floatingSurfaceSprite());
        String label = listing.sale().discountPercent() + "% OFF";
        int labelWidth = scaledPixels(field_22793.method_1727(label), scale);
        // The discount block is at least 28 pixels wide and leaves 18 pixels of the strip for the
        // price.
        int discountWidth = Math.min(
                strip.width() - 18,
                Math.max(28, labelWidth + scaledPixels(8, scale) + pulse * 2)
        );
        graphics.method_25294(strip.x(), strip.y() - pulse, strip.x() + discountWidth, strip.bottom() + pulse, theme.error());
        // fit works on unscaled text, so the available width is divided by the scale before
        // fitting.
        String fitted = fit(label, (int) ((discountWidth - 4) / scale));
        int fittedWidth = scaledPixels(field_22793.method_1727(fitted), scale);
        scaledText(
                graphics,
                fitted,
                strip.x() + (discountWidth - fittedWidth) / 2,
                strip.y() + Math.max(1, (strip.height() - scaledPixels(8, scale)) / 2),
                theme.text(),
                scale
        );
        renderPrice(graphics, new PixelRect(strip.x() + discountWidth, strip.y(), strip.width() - discountWidth, strip.height()), listing, true);
    }

    private int variantPaletteHeight(PixelRect canvas, List<CardVariant> variants, String cardKey) {
        if (variants.isEmpty()) {
            return 0;
        }
        // Repeats the sizing rules of renderVariantPalette, so the reserved height matches what
        // that method draws. Only cards with more than three variants can expand.
        boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        int visible = expanded ? variants.size() : Math.min(3, variants.size());
        int columns = expanded ? expandedVariantColumns(visible) : visible;
        int rows = expanded ? expandedVariantRows(visible) : 1;
        // Fits the columns into the card width minus 10, with a minimum of 6 pixels and a maximum
        // of the layout size. For example, a width of 100 with 3 columns gives 90 / 3 - 2 = 28.
        int swatch = Math.min(
                layout.cardLayout().variantSizePixels(),
                Math.max(6, (canvas.width() - 10) / Math.max(1, columns) - 2)
        );
        // For example, 8 expanded variants use 5 columns and 2 rows, giving 4 + 2 * swatch + 2.
        return Math.min(canvas.height() - 6, 4 + rows * swatch + Math.max(0, rows - 1) * 2);
    }

    /**
     * Formats an exact price, in Stars or with a generic currency sign.
     */
    static String priceLabel(MarketplaceListing.Price price) {
        // Zero is shown as free. Only the "sybevex:stars" currency is labeled Stars, and any other
        // currency gets the generic sign.
        if (price.units() == 0) {
            return "[FREE]";
        }
        return "sybevex:stars".equals(price.currencyId())
                ? price.formattedUnits() + " Stars"
                : "¤ " + price.formattedUnits();
    }

    /**
     * Presents cart totals with a compact amount.
     */
    static String cartPriceLabel(MarketplaceListing.Price price) {
        if (price.units() == 0) {
            return "[FREE]";
        }
        String amount = compactCartAmount(price.units());
        return "sybevex:stars".equals(price.currencyId()) ? amount + " Stars" : "¤ " + amount;
    }

    static String compactCartAmount(long units) {
        // Negative units are clamped to 0. Amounts up to 9_999 are shown exactly and never
        // abbreviated.
        long amount = Math.max(0L, units);
        if (amount <= 9_999L) {
            return exactCoinBalance(amount);
        }
        long divisor = 1_000L;
        int suffixIndex = 0;
        // Stops at the last suffix, so very large amounts stay in B with a long whole part. For
        // example, 5_000_000_000_000 prints as "5000B".
        while (amount / divisor >= 1_000L && suffixIndex < CART_AMOUNT_SUFFIXES.length - 1) {
            divisor *= 1_000L;
            suffixIndex++;
        }
        // Rounds to tenths of the chosen unit. For example, 12_345 gives 123 tenths with divisor
        // 1_000, which prints as "12.3K".
        long tenths = Math.round(amount * 10.0D / divisor);
        // Rounding can reach 1000 of the current unit, so the amount moves to the next suffix. For
        // example, 999_950 gives 10_000 tenths of K, which becomes 10 tenths of M and prints as
        // "1M".
        if (tenths >= 10_000L && suffixIndex < CART_AMOUNT_SUFFIXES.length - 1) {
            divisor *= 1_000L;
            suffixIndex++;
            tenths = Math.round(amount * 10.0D / divisor);
        }
        long fraction = tenths % 10L;
        // A zero tenth is dropped, so 2_000 thousand prints as "2M" rather than "2.0M".
        return tenths / 10L + (fraction == 0L ? "" : "." + fraction) + CART_AMOUNT_SUFFIXES[suffixIndex];
    }

    static String priceAmountLabel(MarketplaceListing.Price price) {
        if (price.units() == 0) {
            return "[FREE]";
        }
        return "sybevex:stars".equals(price.currencyId()) ? price.formattedUnits() : "¤ " + price.formattedUnits();
    }

    static boolean usesCoinIcon(MarketplaceListing.Price price) {
        // Only positive Stars prices show the coin icon.
        return price.units() > 0 && "sybevex:stars".equals(price.currencyId());
    }

    static String balanceLabel(MarketplaceListing.Price balance) {
        return balance.formattedUnits();
    }

    /**
     * Prefers the runtime item's listing and falls back to the cached marketplace listing.
     */
    private MarketplaceListing listingFor(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) {
            return null;
        }
        // The runtime listing wins over the cached one, which is looked up by project id. Returns
        // null when neither exists.
        MarketplaceListing authoritative = SybevexWardrobeRuntime.item(entry)
                .map(SybevexWardrobeRuntime.Item::listing)
                .orElse(null);
        return authoritative != null ? authoritative : marketplaceListings.get(entry.metadata().projectId());
    }

    /**
     * Checks the emote when one is given, otherwise the cosmetic.
     */
    private static boolean promoExclusive(LocalCosmeticCatalogue.Entry cosmetic, LocalEmoteWheelStore.Candidate emote) {
        // When an emote is given, the cosmetic is ignored. A missing runtime item counts as not
        // promo exclusive.
        if (emote != null) {
            return SybevexWardrobeRuntime.emoteItem(emote).map(SybevexWardrobeRuntime.EmoteItem::promoExclusive).orElse(false);
        }
        return SybevexWardrobeRuntime.item(cosmetic).map(SybevexWardrobeRuntime.Item::promoExclusive).orElse(false);
    }

    private static MarketplaceListing listingFor(LocalEmoteWheelStore.Candidate entry) {
        // An emote without a runtime item is shown with a listing of 75 Stars.
        return SybevexWardrobeRuntime.emoteItem(entry)
                .map(SybevexWardrobeRuntime.EmoteItem::listing)
                .orElseGet(() -> new MarketplaceListing(
                        MarketplaceListing.CosmeticType.EMOTE,
                        entry.projectId(),
                        new MarketplaceListing.Price("sybevex:stars", 75)
                ));
    }

    /**
     * Uses only the variants of the active tab, cached per catalogue and runtime revision.
     */
    private List<CardVariant> variantsFor(LocalCosmeticCatalogue.Entry entry) {
        if (entry == null) {
            return List.of();
        }
        return variantViews.getOrCompute(variantViewKey(entry), () -> computeVariantsFor(entry));
    }

    private VariantViewKey variantViewKey(LocalCosmeticCatalogue.Entry entry) {
        return new VariantViewKey(
                catalogueRevision,
                SybevexWardrobeRuntime.revision(),
                tab,
                entry.source().toAbsolutePath().normalize()
        );
    }

    /**
     * Prepares one sequence-capable presentation for every authorized cape revision in the current tab.
     */
    private List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> capePresentationsFor(LocalCosmeticCatalogue.Entry entry) {
        if (!isCapeEntry(entry)) {
            return List.of();
        }
        return capePresentationViews.getOrCompute(variantViewKey(entry), () -> computeCapePresentations(entry));
    }

    private List<WardrobeCapePresentation.Entry<LocalCosmeticCatalogue.Entry>> computeCapePresentations(
            LocalCosmeticCatalogue.Entry entry
    ) {
        List<SybevexWardrobeRuntime.Item> authorized = switch (tab) {
            case MARKETPLACE -> SybevexWardrobeRuntime.variants(entry);
            case INVENTORY -> SybevexWardrobeRuntime.ownedVariants(entry);
        };
        List<WardrobeCapePresentation.Product<LocalCosmeticCatalogue.Entry>> products = new ArrayList<>();
        for (SybevexWardrobeRuntime.Item item : authorized) {
            // Only cape items among the tab's authorized variants become presentations.
            if ("cape".equals(item.assetKind())) {
                products.add(capePresentationProduct(item.entry(), item.cosmeticId()));
            }
        }
        // With no cape items, the entry itself is used, identified by its cosmetic id or its
        // normalized path, so the sequence never starts empty.
        if (products.isEmpty()) {
            String identity = SybevexWardrobeRuntime.cosmeticId(entry)
                    .orElse(entry.source().toAbsolutePath().normalize().toString());
            products.add(capePresentationProduct(entry, identity));
        }
        return WardrobeCapePresentation.sequence(products);
    }

    private static WardrobeCapePresentation.Product<LocalCosmeticCatalogue.Entry> capePresentationProduct(
            LocalCosmeticCatalogue.Entry entry,
            String identity
    ) {
        List<WardrobeCapePresentation.Texture> textures = entry.metadata().textureVariants().stream()
                .map(variant -> new WardrobeCapePresentation.Texture(variant.id(), variant.displayName()))
                .toList();
        return new WardrobeCapePresentation.Product<>(
                identity,
                entry.metadata().displayName(),
                entry,
                textures
        );
    }

    private List<CardVariant> computeVariantsFor(LocalCosmeticCatalogue.Entry entry) {
        List<SybevexWardrobeRuntime.Item> grouped = switch (tab) {
            case MARKETPLACE -> SybevexWardrobeRuntime.variants(entry);
            case INVENTORY -> SybevexWardrobeRuntime.ownedVariants(entry);
        };
        // A single grouped item falls through to the entry's texture variants.
        if (grouped.size() > 1) {
            // Each grouped runtime item becomes its own variant, keyed by cosmetic id.
            List<CardVariant> variants = new ArrayList<>(grouped.size());
            for (SybevexWardrobeRuntime.Item item : grouped) {
                variants.add(new CardVariant(
                        item.cosmeticId(),
                        item.entry().metadata().displayName(),
                        WardrobeVariantPalette.colors(item, "default"),
                        item.entry().source()
                ));
            }
            return List.copyOf(variants);
        }
        List<TextureVariantMetadata> metadata = entry.metadata().textureVariants();
        List<CardVariant> variants = new ArrayList<>(metadata.size());
        for (int index = 0; index < metadata.size(); index++) {
            TextureVariantMetadata variant = metadata.get(index);
            // Described preview colors win. Otherwise the runtime palette is used, and without a
            // runtime item the index-based fallback.
            List<Integer> colors = variant.previewColors().isEmpty()
                    ? SybevexWardrobeRuntime.item(entry)
                    .map(item -> WardrobeVariantPalette.colors(item, variant.id()))
                    .orElse(fallbackVariantColors(index))
                    : variant.previewColors();
            variants.add(new CardVariant(
                    variant.id(),
                    variant.displayName(),
                    colors
            ));
        }
        return List.copyOf(variants);
    }

    static boolean showsVariantPalette(boolean cape, int count, int width, int height) {
        return !cape && count > 0 && width >= 24 && height >= 16;
    }

    private void renderVariantPalette(
            class_332 graphics,
            PixelRect canvas,
            List<CardVariant> variants,
            String cardKey,
            int cardIndex,
            java.nio.file.Path source,
            int mouseX,
            int mouseY
    ) {
        LocalCosmeticCatalogue.Entry entry = source == null ? null : entryForSource(source);
        if (!showsVariantPalette(isCapeEntry(entry), variants.size(), canvas.width(), canvas.height())) {
            // Capes, empty variant lists and small cards get no palette.
            return;
        }
        boolean expanded = expandedVariantCard.equals(cardKey) && variants.size() > 3;
        int visible = expanded ? variants.size() : Math.min(3, variants.size());
        int columns = expanded ? expandedVariantColumns(visible) : visible;
        int rows = expanded ? expandedVariantRows(visible) : 1;
        int swatch = Math.min(
                layout.cardLayout().variantSizePixels(),
                Math.max(6, (canvas.width() - 10) / Math.max(1, columns) - 2)
        );
        int gap = 2;
        int paletteWidth = 4 + columns * swatch + Math.max(0, columns - 1) * gap;
        // The "+N" toggle appears only while collapsed with more than three variants. It counts
        // the hidden ones.
        int toggleWidth = !expanded && variants.size() > 3 ? 18 : 0;
        paletteWidth += toggleWidth == 0 ? 0 : toggleWidth + gap;
        int paletteHeight = 4 + rows * swatch + Math.max(0, rows - 1) * gap;
        PixelRect palette = new PixelRect(
                canvas.x() + 3,
                canvas.y() + 3,
                Math.min(canvas.width() - 6, paletteWidth),
                Math.min(canvas.height() - 6, paletteHeight)
        );
        backgroundFill(graphics, palette, theme.floatingSurface(), theme.floatingSurfaceSprite());

        String selected = selectedVariantId(cardKey);
        // A variant with its own source marks the list as built from grouped runtime items.
        boolean grouped = variants.stream().anyMatch(variant -> variant.source() != null);
        // Grouped variants are selected by the entry's cosmetic id.
        if (grouped && entry != null) {
            selected = SybevexWardrobeRuntime.cosmeticId(entry).orElse(selected);
        }
        // Grouped and filler cards preview exactly what is selected. Only texture variants of a
        // real entry consult variantSelection.
        String previewed = grouped ? selected : source == null ? selected : variantSelection.previewed(source, selected);
        for (int index = 0; index < visible; index++) {
            int column = index % columns;
            int row = index / columns;
            PixelRect swatchRect = new PixelRect(
                    palette.x() + 2 + column * (swatch + gap),
                    palette.y() + 2 + row * (swatch + gap),
                    swatch,
                    swatch
            );
            CardVariant variant = variants.get(index);
            // Ownership comes from each variant's own runtime item when grouped. Otherwise it
            // comes from the filler or entry ownership checks.
            renderVariantSwatch(graphics, swatchRect, variant, variant.id().equals(selected), variant.id().equals(previewed), grouped
                    ? SybevexWardrobeRuntime.item(entryForSource(variant.source()))
                            .map(SybevexWardrobeRuntime.Item::owned)
                            .orElse(false)
                    : source == null ? ownsFillerVariant(cardIndex, variant.id()) : ownsVariant(entry, variant.id()));
            int padding = layout.cardLayout().variantPaddingPixels();
            // The clickable area extends the swatch by the layout padding on every side.
            PixelRect interaction = new PixelRect(
                    swatchRect.x() - padding,
                    swatchRect.y() - padding,
                    swatchRect.width() + padding * 2,
                    swatchRect.height() + padding * 2
            );
            // Grouped variants carry their own source with the value "default". Texture variants
            // carry the card source and the variant id.
            addHotspot(new Hotspot(
                    interaction,
                    Action.SELECT_VARIANT,
                    cardIndex,
                    variant.source() == null ? source : variant.source(),
                    variant.source() == null ? variant.id() : "default"
            ));
        }
        if (!expanded && variants.size() > 3) {
            // The toggle width is capped by the room left in the palette after the visible
            // swatches.
            PixelRect toggle = new PixelRect(
                    palette.x() + 2 + columns * (swatch + gap),
                    palette.y() + 2,
                    Math.min(toggleWidth, palette.right() - palette.x() - 2 - columns * (swatch + gap)),
                    swatch
            );
            boolean hovered = toggle.contains(mouseX, mouseY);
            backgroundFill(
                    graphics,
                    toggle,
                    hovered ? theme.cardHover() : theme.card(),
                    hovered ? theme.cardHoverSprite() : theme.cardSprite()
            );
            graphics.method_25300(
                    field_22793,
                    "+" + (variants.size() - 3),
                    toggle.x() + toggle.width() / 2,
                    toggle.y() + Math.max(1, (toggle.height() - 8) / 2),
                    theme.text()
            );
            addHotspot(new Hotspot(toggle, Action.TOGGLE_VARIANTS, cardIndex, source));
        }
    }

    private void renderVariantSwatch(
            class_332 graphics,
            PixelRect swatch,
            CardVariant variant,
            boolean selected,
            boolean previewed,
            boolean owned
    ) {
        // The border shows owned first, then selected, then previewed, then plain.
        roundedFill(
                graphics,
                swatch,
                owned ? theme.accent() : selected ? theme.text() : previewed ? theme.blue() : theme.border(),
                theme.borderSprite()
        );
        PixelRect colors = inset(swatch, 1);
        // The last stripe runs to the right edge to absorb the remainder. For example, an inner
        // width of 10 gives stripes of 3, 3 and 4. CardVariant guarantees the three colors.
        int stripeWidth = Math.max(1, colors.width() / 3);
        for (int index = 0; index < 3; index++) {
            int left = colors.x() + index * stripeWidth;
            int right = index == 2 ? colors.right() : Math.min(colors.right(), left + stripeWidth);
            graphics.method_25294(left, colors.y(), right, colors.bottom(), variant.previewColors().get(index));
        }
        if (owned) {
            roundedFill(graphics, swatch, theme.accent(), theme.borderSprite());
        }
    }

    /**
     * Fallback colors picked by variant index, used when no preview colors are described.
     */
    private static List<Integer> fallbackVariantColors(int index) {
        int[] colors = {
                0xFF8F6BFF, 0xFF4DB7FF, 0xFF54D6A0, 0xFFFFC857, 0xFFFF6B81,
                0xFFB28DFF, 0xFF4D7CFE, 0xFF8BC34A, 0xFFFF8A4C, 0xFFD65DB1
        };
        // floorMod cycles the ten bases and keeps negative indexes in range.
        int base = colors[Math.floorMod(index, colors.length)];
        // Each base yields a lighter shade at +24 and a darker one at -30 per channel.
        return List.of(base, adjustRgb(base, 24), adjustRgb(base, -30));
    }

    static int expandedVariantColumns(int variantCount) {
        // Throws outside 1..512, so expanding a card with more than 512 variants fails here.
        if (variantCount < 1 || variantCount > 512) {
            throw new IllegalArgumentException("variantCount is outside the cosmetic limit");
        }
        return Math.min(5, variantCount);
    }

    static int expandedVariantRows(int variantCount) {
        int columns = expandedVariantColumns(variantCount);
        // Ceiling division. For example, 12 variants over 5 columns give 3 rows.
        return (variantCount + columns - 1) / columns;
    }

    private static int adjustRgb(int color, int delta) {
        int red = Math.max(0, Math.min(255, (color >> 16 & 255) + delta));
        int green = Math.max(0, Math.min(255, (color >> 8 & 255) + delta));
        int blue = Math.max(0, Math.min(255, (color & 255) + delta));
        // Each channel is clamped to 0..255, and alpha is always forced opaque. For example,
        // 0xFFFFC857 with +24 gives 0xFFFFE06F.
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private String selectedVariantId(String cardKey) {
        // Cards with no recorded selection use "default".
        return selectedVariants.getOrDefault(cardKey, "default");
    }

    private String previewVariantId(String cardKey, java.nio.file.Path source) {
        return variantSelection.previewed(source, selectedVariantId(cardKey));
    }

    private static String cardKey(int index, LocalCosmeticCatalogue.Entry entry) {
        // Filler cards are keyed by index. Entries are keyed by normalized absolute path, so
        // different spellings of one file share selection state.
        return entry == null ? "filler:" + index : "cosmetic:" + entry.source().toAbsolutePath().normalize();
    }

    private boolean cardActionHovered(Action action, int mouseX, int mouseY) {
        if (coreOperationBusy || capeSelectionPending || editingLayout) {
            // No card action counts as hovered while busy, picking a cape or editing the layout.
            return false;
        }

        // Walks hotspots from the most recently added, the one drawn on top, downward.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (hotspot.rect().contains(mouseX, mouseY)) {
                // The first rect containing the point decides, so an overlapping hotspot with
                // another action hides the ones below it.
                return hotspot.action() == action;
            }
        }
        return false;
    }

    /**
     * Frame color from equip, ownership and hover state; 0 means no frame.
     */
    static int cardFrameColor(boolean equipped, boolean owned, boolean hovered) {
        // Equipped cards are always framed, with a separate hover color. Unequipped cards are
        // framed only when owned and hovered.
        if (equipped) {
            return hovered ? 0xFFEF6464 : 0xFFF4BE55;
        }
        return owned && hovered ? 0xFFB5BAC3 : 0;
    }

    static void renderCardFrame(
            class_332 graphics,
            PixelRect card,
            boolean equipped,
            boolean owned,
            boolean hovered
    ) {
        // A color of 0 leaves the card unframed.
        int color = cardFrameColor(equipped, owned, hovered);
        if (color == 0) {
            return;
        }
        for (PixelRect segment : equippedFrameSegments(card)) {
            graphics.method_25294(segment.x(), segment.y(), segment.right(), segment.bottom(), color);
        }
    }
}
