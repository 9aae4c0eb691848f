/*
 * Holds the normalized positions of five wardrobe catalogue header elements, plus the coin hover
 * delay, compact-view text and compact-view opacity. It rejects any out-of-range combination when
 * the record is built. Every change method builds a new record through the full constructor, so
 * each edit is checked again and the text is normalized again. Element holds one rectangle in 0..1
 * catalogue space with a z value. Its move, resize and z methods clamp their results to the same
 * bounds that its constructor enforces.
 */
package dev.sybevex.editor.core;

import java.util.Objects;

/** Independently adjustable top header geometry for the wardrobe catalogue. */
public record WardrobeCatalogueLayout(
        Element marketplaceTab,
        Element inventoryTab,
        Element coinBalance,
        Element pageSizeButton,
        Element pageSizeMenu,
        int coinHoverDelayMillis,
        String coinCompactViewText,
        double coinCompactViewOpacity) {
    public static final int MAXIMUM_COIN_HOVER_DELAY_MILLIS = 10_000;
    public static final int MAXIMUM_COIN_COMPACT_VIEW_TEXT_LENGTH = 48;
    public static final String DEFAULT_COIN_COMPACT_VIEW_TEXT = "";
    /**
     * The two tabs and the coin balance sit side by side at y 0.047, spanning 0.020–0.405,
     * 0.415–0.800 and 0.810–0.980. The page-size button sits above them at y 0.010 and its menu
     * below from y 0.074. The hover delay is 2000 ms, the compact text is empty and the opacity is
     * full.
     */
    public static final WardrobeCatalogueLayout DEFAULT = new WardrobeCatalogueLayout(
            new Element(0.020, 0.047, 0.385, 0.027, 10),
            new Element(0.415, 0.047, 0.385, 0.027, 10),
            new Element(0.810, 0.047, 0.170, 0.027, 10),
            new Element(0.865, 0.010, 0.125, 0.025, 11),
            new Element(0.865, 0.074, 0.125, 0.080, 12),
            2_000,
            DEFAULT_COIN_COMPACT_VIEW_TEXT,
            1.0);

    /**
     * Every change method goes through this constructor, so a copy fails exactly as a fresh
     * instance would. Bad values throw IllegalArgumentException and null text throws
     * NullPointerException. The checks run top to bottom, so a missing element is reported before
     * a bad delay, text or opacity.
     */
    public WardrobeCatalogueLayout(
            Element marketplaceTab,
            Element inventoryTab,
            Element coinBalance,
            Element pageSizeButton,
            Element pageSizeMenu,
            int coinHoverDelayMillis,
            String coinCompactViewText,
            double coinCompactViewOpacity) {
        if (marketplaceTab == null || inventoryTab == null || coinBalance == null
                || pageSizeButton == null || pageSizeMenu == null) {
            throw new IllegalArgumentException("Catalogue header elements are required");
        }
        if (coinHoverDelayMillis < 0 || coinHoverDelayMillis > MAXIMUM_COIN_HOVER_DELAY_MILLIS) {
            throw new IllegalArgumentException("Star hover delay must be from 0 through "
                    + MAXIMUM_COIN_HOVER_DELAY_MILLIS + " ms");
        }
        // The text is stripped before the length and control-character checks. So "  abc  " is
        // stored as "abc", and surrounding whitespace never counts toward the 48-character limit.
        coinCompactViewText = Objects.requireNonNull(coinCompactViewText, "coinCompactViewText")
                .strip();
        // These two exact labels are compared after stripping and case-sensitively. Either one is
        // stored as the empty default instead, so neither ever appears in the record.
        if (coinCompactViewText.equals("COINS COMPACT VIEW")
                || coinCompactViewText.equals("STARS COMPACT VIEW")) {
            coinCompactViewText = DEFAULT_COIN_COMPACT_VIEW_TEXT;
        }
        if (coinCompactViewText.length() > MAXIMUM_COIN_COMPACT_VIEW_TEXT_LENGTH) {
            throw new IllegalArgumentException("Star menu text exceeds "
                    + MAXIMUM_COIN_COMPACT_VIEW_TEXT_LENGTH + " characters");
        }
        // Each char is tested. Strip has already removed tabs and newlines at the ends, but one
        // inside the text, or any other ISO control character, is rejected here.
        for (int index = 0; index < coinCompactViewText.length(); index++) {
            if (Character.isISOControl(coinCompactViewText.charAt(index))) {
                throw new IllegalArgumentException("Star menu text contains control characters");
            }
        }
        // isFinite is checked first because NaN compares false against both bounds and would
        // otherwise pass the range test.
        if (!Double.isFinite(coinCompactViewOpacity)
                || coinCompactViewOpacity < 0.0 || coinCompactViewOpacity > 1.0) {
            throw new IllegalArgumentException("Star menu opacity must be from 0 through 1");
        }
        this.marketplaceTab = marketplaceTab;
        this.inventoryTab = inventoryTab;
        this.coinBalance = coinBalance;
        this.pageSizeButton = pageSizeButton;
        this.pageSizeMenu = pageSizeMenu;
        this.coinHoverDelayMillis = coinHoverDelayMillis;
        this.coinCompactViewText = coinCompactViewText;
        this.coinCompactViewOpacity = coinCompactViewOpacity;
    }

    /**
     * Each change method replaces one component and copies the rest into a new record; this one is
     * left unchanged.
     */
    public WardrobeCatalogueLayout changeMarketplaceTab(Element element) {
        return new WardrobeCatalogueLayout(element, inventoryTab, coinBalance, pageSizeButton,
                pageSizeMenu, coinHoverDelayMillis, coinCompactViewText, coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changeInventoryTab(Element element) {
        return new WardrobeCatalogueLayout(marketplaceTab, element, coinBalance, pageSizeButton,
                pageSizeMenu, coinHoverDelayMillis, coinCompactViewText, coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changeCoinBalance(Element element) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, element, pageSizeButton,
                pageSizeMenu, coinHoverDelayMillis, coinCompactViewText, coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changePageSizeButton(Element element) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, coinBalance, element,
                pageSizeMenu, coinHoverDelayMillis, coinCompactViewText, coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changePageSizeMenu(Element element) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, coinBalance,
                pageSizeButton, element, coinHoverDelayMillis, coinCompactViewText,
                coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changeCoinHoverDelayMillis(int delayMillis) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, coinBalance,
                pageSizeButton, pageSizeMenu, delayMillis, coinCompactViewText,
                coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changeCoinCompactViewText(String text) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, coinBalance,
                pageSizeButton, pageSizeMenu, coinHoverDelayMillis, text,
                coinCompactViewOpacity);
    }

    public WardrobeCatalogueLayout changeCoinCompactViewOpacity(double opacity) {
        return new WardrobeCatalogueLayout(marketplaceTab, inventoryTab, coinBalance,
                pageSizeButton, pageSizeMenu, coinHoverDelayMillis, coinCompactViewText,
                opacity);
    }

    public record Element(double x, double y, double width, double height, int z) {
        public static final double MINIMUM_SIZE = 0.015;
        public static final int MINIMUM_Z = -20;
        public static final int MAXIMUM_Z = 20;
        private static final double EPSILON = 0.000001;

        /**
         * EPSILON lets an edge that lands on 1.0 only after floating-point rounding, such as 0.615
         * + 0.385, still pass. x and y must be zero or more, and each side must be at least
         * MINIMUM_SIZE.
         */
        public Element {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width)
                    || !Double.isFinite(height) || x < 0 || y < 0
                    || width < MINIMUM_SIZE || height < MINIMUM_SIZE
                    || x + width > 1.0 + EPSILON || y + height > 1.0 + EPSILON
                    || z < MINIMUM_Z || z > MAXIMUM_Z) {
                throw new IllegalArgumentException(
                        "Catalogue child geometry must fit inside normalized catalogue space");
            }
        }

        /**
         * The new origin is clamped so the whole rectangle stays inside. For example, moving the
         * default marketplace tab (x 0.020, width 0.385) by 0.7 gives 0.720, which is clamped to 1
         * − 0.385 = 0.615.
         */
        public Element moveBy(double deltaX, double deltaY) {
            return new Element(clamp(x + deltaX, 0, 1 - width), clamp(y + deltaY, 0, 1 - height),
                    width, height, z);
        }

        /**
         * The origin is kept, and the new size is clamped between MINIMUM_SIZE and the space left
         * to the right or below. Growing the default coin balance (x 0.810, width 0.170) by 0.1
         * gives 0.27, clamped to 0.19. A large shrink stops at 0.015.
         */
        public Element resizeBy(double deltaWidth, double deltaHeight) {
            return new Element(x, y, clamp(width + deltaWidth, MINIMUM_SIZE, 1 - x),
                    clamp(height + deltaHeight, MINIMUM_SIZE, 1 - y), z);
        }

        /**
         * The sum is clamped to -20 through 20, so changeZ(5) on z 18 gives 20.
         */
        public Element changeZ(int delta) {
            return new Element(x, y, width, height, clamp(z + delta, MINIMUM_Z, MAXIMUM_Z));
        }

        private static int clamp(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        private static double clamp(double value, double minimum, double maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }
}
