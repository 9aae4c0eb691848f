/*
 * Describes one marketplace listing as an immutable record, with nested Price, Sale and
 * CosmeticType types. discounted() derives the current price from an original price and a
 * percentage and keeps the original in a Sale. The canonical constructor insists that the sale and
 * the price share a currency. A null sale means full price, which the short constructor gives,
 * with nsfw false.
 */
package dev.sybevex.editor.core;

import java.util.Locale;
import java.util.Objects;

/**
 * A wardrobe item offered for sale: its type, content id, current price, and the sale it is part
 * of, if any. Prices are whole units of one currency.
 */
public record MarketplaceListing(CosmeticType cosmeticType, String contentId, Price price, Sale sale, boolean nsfw) {
    public MarketplaceListing {
        Objects.requireNonNull(cosmeticType, "cosmeticType");
        Objects.requireNonNull(contentId, "contentId");
        Objects.requireNonNull(price, "price");
        // Only the currency is compared; the sale's original units are not checked against the
        // current price.
        if (sale != null && !sale.originalPrice().currencyId().equals(price.currencyId())) {
            throw new IllegalArgumentException("A sale must be priced in the listing currency");
        }
    }

    public MarketplaceListing(CosmeticType cosmeticType, String contentId, Price price) {
        this(cosmeticType, contentId, price, null, false);
    }

    /**
     * A listing on sale: the price is the original cut by the percentage, rounded to the nearest
     * unit, and the sale keeps the original.
     */
    public static MarketplaceListing discounted(CosmeticType cosmeticType, String contentId, Price originalPrice,
                                                int discountPercent) {
        Sale sale = new Sale(originalPrice, discountPercent);
        // Sale is built first, so a discount outside 1 to 99 fails before any arithmetic; for
        // example, 1250 units at 15% gives 1250 × 85 / 100.0 = 1062.5, which Math.round turns into
        // 1063.
        long units = Math.round(originalPrice.units() * (100 - discountPercent) / 100.0);
        return new MarketplaceListing(cosmeticType, contentId, new Price(originalPrice.currencyId(), units), sale, false);
    }

    public enum CosmeticType {
        ACCESSORY,
        CAPE,
        EMOTE,
        MORPH;

        /** Maps the web service's asset kind ("accessory", "cape", "emote", "morph"). */
        public static CosmeticType fromAssetKind(String assetKind) {
            // Surrounding spaces and case are ignored, so " Cape " maps to CAPE; an empty or
            // unknown kind throws.
            String kind = Objects.requireNonNull(assetKind, "assetKind").strip().toUpperCase(Locale.ROOT);
            for (CosmeticType type : values()) {
                if (type.name().equals(kind)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown marketplace asset kind: " + assetKind);
        }
    }

    public record Price(String currencyId, long units) {
        public Price {
            Objects.requireNonNull(currencyId, "currencyId");
            if (units < 0L) {
                throw new IllegalArgumentException("Price units must be non-negative");
            }
        }

        /** Units with thousands separators, for example "12,500". */
        public String formattedUnits() {
            // Locale.ROOT always groups with commas, so 1000000 formats as "1,000,000" on any
            // machine.
            return String.format(Locale.ROOT, "%,d", units);
        }
    }

    public record Sale(Price originalPrice, int discountPercent) {
        public Sale {
            Objects.requireNonNull(originalPrice, "originalPrice");
            // Both 0 and 100 are outside the range, so a Sale always records a real partial
            // discount.
            if (discountPercent < 1 || discountPercent > 99) {
                throw new IllegalArgumentException("A sale discount must be from 1 through 99 percent");
            }
        }
    }
}
