/*
 * Describes a wardrobe panel: card and button geometry, gap, opacity, selection colour, text and
 * slot flow. Two presets are provided, one for equipped cosmetics and one for an emote wheel. The
 * constructor checks every value, and each with-method returns a copy that is checked again.
 * withFlow also replaces the card rectangle with one that suits the chosen flow. CardFlow maps
 * eight slots to a column and a row and converts to and from a string token.
 */
package dev.sybevex.editor.core;

import dev.sybevex.editor.core.WardrobeCardLayout.WardrobeCardElement;
import java.util.Objects;

/** Geometry for the wardrobe panel cards and their buttons. */
public record WardrobePanelLayout(
        WardrobeCardElement card,
        WardrobeCardElement removeButton,
        WardrobeCardElement buyButton,
        int gapPixels,
        double cardOpacity,
        int selectionColorRgb,
        WardrobeSceneText text,
        CardFlow flow) {
    /**
     * The presets use the full constructor. The shorter constructors read this preset's buy
     * button, so they depend on it having been initialized first.
     */
    public static final WardrobePanelLayout EQUIPPED_COSMETICS = new WardrobePanelLayout(
            new WardrobeCardElement(0.020, 0.280, 0.070, 0.620, 10),
            new WardrobeCardElement(0.700, 0.040, 0.260, 0.130, 11),
            new WardrobeCardElement(0.700, 0.780, 0.280, 0.160, 12),
            4, 1.0, 0x995CFF,
            new WardrobeSceneText(true, true, "Your active cosmetic loadout"),
            CardFlow.HORIZONTAL);
    public static final WardrobePanelLayout EMOTE_WHEEL = new WardrobePanelLayout(
            new WardrobeCardElement(0.080, 0.140, 0.840, 0.070, 10),
            new WardrobeCardElement(0.400, 0.340, 0.200, 0.320, 11),
            new WardrobeCardElement(0.080, 0.910, 0.840, 0.060, 12),
            3, 1.0, 0x995CFF,
            new WardrobeSceneText(true, true, "Eight equipped emotes"),
            CardFlow.VERTICAL);

    /** Uses the default buy button and the horizontal card flow. */
    public WardrobePanelLayout(
            WardrobeCardElement card,
            WardrobeCardElement removeButton,
            int gapPixels,
            double cardOpacity,
            int selectionColorRgb,
            WardrobeSceneText text) {
        // The default buy button is EQUIPPED_COSMETICS's (0.700, 0.780), and the next constructor
        // uses it as well, even for a VERTICAL flow.
        this(card, removeButton, EQUIPPED_COSMETICS.buyButton(), gapPixels, cardOpacity, selectionColorRgb,
                text, CardFlow.HORIZONTAL);
    }

    /** Uses the default buy button. */
    public WardrobePanelLayout(
            WardrobeCardElement card,
            WardrobeCardElement removeButton,
            int gapPixels,
            double cardOpacity,
            int selectionColorRgb,
            WardrobeSceneText text,
            CardFlow flow) {
        this(card, removeButton, EQUIPPED_COSMETICS.buyButton(), gapPixels, cardOpacity, selectionColorRgb,
                text, flow);
    }

    public WardrobePanelLayout {
        Objects.requireNonNull(card, "card");
        Objects.requireNonNull(removeButton, "removeButton");
        Objects.requireNonNull(buyButton, "buyButton");
        Objects.requireNonNull(text, "text");
        // A null component throws NullPointerException, while an out-of-range number throws
        // IllegalArgumentException.
        flow = Objects.requireNonNull(flow, "flow");
        if (gapPixels < 0 || gapPixels > 24) {
            throw new IllegalArgumentException("Panel card gap must be from 0 through 24");
        }
        // isFinite comes first because NaN fails both comparisons and would otherwise pass.
        if (!Double.isFinite(cardOpacity) || cardOpacity < 0.0 || cardOpacity > 1.0) {
            throw new IllegalArgumentException("Panel card opacity must be from 0 through 1");
        }
        // Only 0x000000 through 0xFFFFFF pass, so a value carrying alpha bits is rejected.
        // selectionColor adds the alpha itself.
        if (selectionColorRgb < 0 || selectionColorRgb > 0xFFFFFF) {
            throw new IllegalArgumentException("Panel selection color must be a 24-bit RGB value");
        }
    }

    public WardrobePanelLayout withCard(WardrobeCardElement changed) {
        return new WardrobePanelLayout(changed, removeButton, buyButton, gapPixels, cardOpacity,
                selectionColorRgb, text, flow);
    }

    public WardrobePanelLayout withRemoveButton(WardrobeCardElement changed) {
        return new WardrobePanelLayout(card, changed, buyButton, gapPixels, cardOpacity, selectionColorRgb, text, flow);
    }

    public WardrobePanelLayout withBuyButton(WardrobeCardElement changed) {
        return new WardrobePanelLayout(card, removeButton, changed, gapPixels, cardOpacity, selectionColorRgb, text, flow);
    }

    public WardrobePanelLayout withText(WardrobeSceneText changed) {
        return new WardrobePanelLayout(card, removeButton, buyButton, gapPixels, cardOpacity, selectionColorRgb,
                changed, flow);
    }

    public WardrobePanelLayout withGap(int changed) {
        return new WardrobePanelLayout(card, removeButton, buyButton, changed, cardOpacity, selectionColorRgb,
                text, flow);
    }

    public WardrobePanelLayout withOpacity(double changed) {
        return new WardrobePanelLayout(card, removeButton, buyButton, gapPixels, changed, selectionColorRgb,
                text, flow);
    }

    public WardrobePanelLayout withSelectionColorRgb(int changed) {
        return new WardrobePanelLayout(card, removeButton, buyButton, gapPixels, cardOpacity, changed,
                text, flow);
    }

    public WardrobePanelLayout withFlow(CardFlow changed) {
        // Unlike the other with-methods, this drops the card's current position and size and uses
        // a preset rectangle for the new flow, keeping only z. The VERTICAL rectangle matches
        // EMOTE_WHEEL's card.
        WardrobeCardElement flowed = switch (Objects.requireNonNull(changed, "changed")) {
            case HORIZONTAL -> new WardrobeCardElement(0.050, 0.180, 0.105, 0.070, card.z());
            case VERTICAL -> new WardrobeCardElement(0.080, 0.140, 0.840, 0.070, card.z());
            case GRID_2X4 -> new WardrobeCardElement(0.050, 0.180, 0.210, 0.070, card.z());
        };
        return new WardrobePanelLayout(flowed, removeButton, buyButton, gapPixels, cardOpacity,
                selectionColorRgb, text, changed);
    }

    public int selectionColor() {
        // Sets the top eight bits to give an opaque ARGB value: 0x995CFF becomes 0xFF995CFF, which
        // is a negative Java int.
        return 0xFF000000 | selectionColorRgb;
    }

    /** Slot traversal order for the eight card slots. */
    public enum CardFlow {
        HORIZONTAL("horizontal", "Horizontal 1x8"),
        VERTICAL("vertical", "Vertical 8x1"),
        GRID_2X4("grid_2x4", "Grid 2x4");

        private final String token;
        private final String label;

        CardFlow(String token, String label) {
            this.token = token;
            this.label = label;
        }

        public String token() {
            return token;
        }

        public String label() {
            return label;
        }

        public CardFlow next() {
            // Cycles in declaration order and wraps: HORIZONTAL → VERTICAL → GRID_2X4 →
            // HORIZONTAL.
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * GRID_2X4 fills four columns per row, so slot 5 is column 1, row 1. HORIZONTAL puts all
         * eight slots in row 0, and VERTICAL puts them all in column 0.
         */
        public int column(int slot) {
            requireSlot(slot);
            return switch (this) {
                case HORIZONTAL -> slot;
                case VERTICAL -> 0;
                case GRID_2X4 -> slot % 4;
            };
        }

        public int row(int slot) {
            requireSlot(slot);
            return switch (this) {
                case HORIZONTAL -> 0;
                case VERTICAL -> slot;
                case GRID_2X4 -> slot / 4;
            };
        }

        /**
         * Accepts any Object and matches with String.equals. So null, a non-string, or a token
         * that differs only in case throws IllegalArgumentException.
         */
        public static CardFlow fromToken(Object token) {
            for (CardFlow flow : values()) {
                if (flow.token.equals(token)) {
                    return flow;
                }
            }
            throw new IllegalArgumentException("Unknown wardrobe panel card flow");
        }

        /**
         * Every flow accepts slots 0 through 7, the eight positions that the row and column
         * switches lay out.
         */
        private static void requireSlot(int slot) {
            if (slot < 0 || slot >= 8) {
                throw new IllegalArgumentException("Emote card slot must be from 0 through 7");
            }
        }
    }
}
