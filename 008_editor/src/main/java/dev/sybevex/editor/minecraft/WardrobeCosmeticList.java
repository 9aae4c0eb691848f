/*
 * Shows a scrolling list of cosmetic cards, one per Option. Each card is drawn as a bordered box
 * with a placeholder thumbnail square, a primary label, an optional secondary label and an
 * optional right-aligned badge. The list owns its CardEntry rows and tracks the selection by the
 * catalogue entry's source path, so replaceOptions can rebuild the rows and keep the same card
 * selected. A first-button click on a card, or a selection key, goes through activate, which
 * selects the card and then passes its entry to the selection callback. cardAt lets callers
 * hit-test a point and get back the card's entry with its thumbnail square.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalCosmeticCatalogue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;
import net.minecraft.class_5244;

import org.jetbrains.annotations.Nullable;

public final class WardrobeCosmeticList extends class_4280<WardrobeCosmeticList.CardEntry> {
    /**
     * Row height given to the base list; scrollByRows moves in multiples of it.
     */
    public static final int CARD_HEIGHT = 44;

    /**
     * Taken off each side of the list width in method_25322, so a 200-pixel list yields 188.
     */
    private static final int ROW_SIDE_GAP = 6;
    private static final int CARD_INSET = 1;
    private static final int CONTENT_GAP = 6;
    private static final int THUMBNAIL_SIZE = 32;

    private static final int CARD_COLOR = 0xB3252C31;
    private static final int HOVER_COLOR = 0xCC303A41;
    private static final int SELECTED_COLOR = 0xCC344650;
    private static final int CARD_BORDER = 0xCC56656D;
    private static final int SELECTED_BORDER = 0xFFE0B85F;
    private static final int THUMBNAIL_COLOR = 0xFF343D43;
    private static final int THUMBNAIL_INNER_COLOR = 0xFF273036;
    private static final int THUMBNAIL_BORDER = 0xFF718089;
    private static final int PRIMARY_COLOR = 0xFFE7ECEF;
    private static final int SECONDARY_COLOR = 0xFFA7B2B9;
    private static final int BADGE_COLOR = 0xFFF2C46D;

    private final class_327 font;
    private final Consumer<LocalCosmeticCatalogue.Entry> selectionCallback;

    public WardrobeCosmeticList(
        class_310 minecraft,
        class_2561 narrationLabel,
        int x,
        int y,
        int width,
        int height,
        Collection<Option> options,
        Path selectedSource,
        Consumer<LocalCosmeticCatalogue.Entry> selectionCallback
    ) {
        // Width and height are checked before the base constructor sees them. x is not passed
        // there, so the setter below applies it afterwards.
        super(
            Objects.requireNonNull(minecraft, "minecraft"),
            requirePositive(width, "width"),
            requirePositive(height, "height"),
            y,
            CARD_HEIGHT
        );
        this.font = minecraft.field_1772;
        this.selectionCallback = Objects.requireNonNull(selectionCallback, "selectionCallback");
        this.method_25355(Objects.requireNonNull(narrationLabel, "narrationLabel"));
        this.field_22744 = false;
        this.method_57714(width, height, y);
        this.method_46421(x);
        // Builds the first rows; a null or unmatched selectedSource leaves nothing selected.
        this.replaceOptions(options, selectedSource);
    }

    /**
     * Looks up the current card's source path among the new options and selects that card again,
     * or clears the selection if none matches.
     */
    public void replaceOptions(Collection<Option> options) {
        this.replaceOptions(options, this.selectedSource().orElse(null));
    }

    public void replaceOptions(Collection<Option> options, Path selectedSource) {
        Objects.requireNonNull(options, "options");
        // The scroll offset is read before the rows are swapped and restored afterwards, so
        // rebuilding the list does not move the view.
        double retainedScroll = this.method_25341();
        List<CardEntry> replacement = new ArrayList<>(options.size());
        CardEntry selected = null;
        for (Option option : options) {
            CardEntry entry = new CardEntry(this, Objects.requireNonNull(option, "option"));
            replacement.add(entry);
            // Only the first option with a matching source is chosen, so duplicate paths select
            // the earliest card.
            if (selected == null && sameSource(option.entry(), selectedSource)) {
                selected = entry;
            }
        }

        this.method_25314(replacement);
        this.method_60322();
        this.method_25307(retainedScroll);
        this.method_25313(selected);
    }

    /**
     * For example, rows = -2 shifts the scroll by -88. The double cast makes the product floating
     * point, so large counts cannot overflow int.
     */
    public void scrollByRows(int rows) {
        this.method_25307(this.method_25341() + rows * (double) CARD_HEIGHT);
    }

    /**
     * Selects the first card whose source equals source and returns true. Otherwise, including for
     * null, it clears the selection and returns false. Unlike activate, it never calls the
     * selection callback.
     */
    public boolean setSelectedSource(Path source) {
        for (CardEntry entry : this.method_25396()) {
            if (sameSource(entry.option.entry(), source)) {
                this.method_25313(entry);
                return true;
            }
        }
        this.method_25313(null);
        return false;
    }

    public Optional<Path> selectedSource() {
        CardEntry selected = this.method_25334();
        return selected == null ? Optional.empty() : Optional.of(selected.option.entry().source());
    }

    public Optional<LocalCosmeticCatalogue.Entry> selectedEntry() {
        CardEntry selected = this.method_25334();
        return selected == null ? Optional.empty() : Optional.of(selected.option.entry());
    }

    /**
     * Empty when the list's hit test rejects the point or no row lies under it. Otherwise the
     * thumbnail square is recomputed from the current scroll, matching where the card draws it.
     */
    public Optional<CardTarget> cardAt(double mouseX, double mouseY) {
        if (!this.method_25405(mouseX, mouseY)) {
            return Optional.empty();
        }
        CardEntry entry = this.method_25308(mouseX, mouseY);
        if (entry == null) {
            return Optional.empty();
        }
        ThumbnailBounds thumbnail = entry.thumbnailBounds();
        return Optional.of(new CardTarget(
            entry.option.entry(),
            thumbnail.x(),
            thumbnail.y(),
            thumbnail.width(),
            thumbnail.height()
        ));
    }

    /**
     * Never below 1, so a list narrower than 12 pixels still gives a positive width.
     */
    @Override
    public int method_25322() {
        return Math.max(1, this.method_25368() - ROW_SIDE_GAP - ROW_SIDE_GAP);
    }

    @Override
    protected int method_25329() {
        return this.method_55442() - 6;
    }

    /**
     * The selection is set before the callback runs, so a callback that reads selectedEntry
     * already sees this card.
     */
    private void activate(CardEntry entry) {
        this.method_25313(entry);
        this.selectionCallback.accept(entry.option.entry());
    }

    /**
     * Joins the list label, primary label, secondary label and badge, dropping blank ones except
     * the primary, and wraps the result in the narrator.select translation.
     */
    private class_2561 narrationFor(Option option) {
        List<class_2561> parts = new ArrayList<>(4);
        if (hasText(this.method_25369())) {
            parts.add(this.method_25369());
        }
        parts.add(option.primaryLabel());
        if (hasText(option.secondaryLabel())) {
            parts.add(option.secondaryLabel());
        }
        if (hasText(option.badge())) {
            parts.add(option.badge());
        }
        class_2561 details = class_5244.method_37111(parts.toArray(class_2561[]::new));
        return class_2561.method_43469("narrator.select", details);
    }

    /**
     * Returns the text unchanged when it fits; otherwise trims it to the width left after the
     * "..." suffix. For example, width 60 with a 6-pixel suffix trims the text to 54 pixels. A
     * width of zero or less gives an empty string, and a width narrower than the suffix gives the
     * suffix alone.
     */
    private String fit(class_2561 value, int availableWidth) {
        String text = value.getString();
        if (availableWidth <= 0) {
            return "";
        }
        if (this.font.method_1727(text) <= availableWidth) {
            return text;
        }
        String suffix = "...";
        int contentWidth = Math.max(0, availableWidth - this.font.method_1727(suffix));
        return this.font.method_27523(text, contentWidth) + suffix;
    }

    private static boolean sameSource(LocalCosmeticCatalogue.Entry entry, Path source) {
        return source != null && entry.source().equals(source);
    }

    /**
     * Whitespace-only text counts as empty, so such a secondary label or badge is neither drawn
     * nor narrated.
     */
    private static boolean hasText(class_2561 component) {
        return !component.getString().isBlank();
    }

    private static int requirePositive(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }

    public static final class CardEntry extends class_4280.class_4281<CardEntry> {
        private final WardrobeCosmeticList owner;
        private final Option option;

        private CardEntry(WardrobeCosmeticList owner, Option option) {
            this.owner = owner;
            this.option = option;
        }

        @Override
        public void method_25343(
            class_332 graphics,
            int index,
            int rowY,
            int rowX,
            int rowWidth,
            int rowHeight,
            int mouseX,
            int mouseY,
            boolean hovered,
            float partialTick
        ) {
            // The card extends one pixel outside its row on every side: left and top move back by
            // one, and width and height grow by two. For example, a 188 by 40 row gives a 190 by
            // 42 card.
            int cardLeft = rowX - CARD_INSET * 2 + CARD_INSET;
            int cardTop = rowY - CARD_INSET * 2 + CARD_INSET;
            int cardWidth = Math.max(1, rowWidth + 4 - CARD_INSET * 2);
            int cardHeight = Math.max(1, rowHeight + 4 - CARD_INSET * 2);
            // Selection is identity against the list's current entry, and selected colouring wins
            // over hover.
            boolean selected = this.owner.method_25334() == this;
            int cardColor = selected ? SELECTED_COLOR : hovered ? HOVER_COLOR : CARD_COLOR;
            graphics.method_25294(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight, cardColor);
            graphics.method_49601(
                cardLeft,
                cardTop,
                cardWidth,
                cardHeight,
                selected ? SELECTED_BORDER : CARD_BORDER
            );

            ThumbnailBounds thumbnail = thumbnailBounds(rowX, rowY, rowHeight);
            int tileX = thumbnail.x();
            int tileY = thumbnail.y();
            int tileWidth = thumbnail.width();
            int tileHeight = thumbnail.height();
            graphics.method_25294(tileX, tileY, tileX + tileWidth, tileY + tileHeight, THUMBNAIL_COLOR);
            graphics.method_49601(tileX, tileY, tileWidth, tileHeight, THUMBNAIL_BORDER);
            // Tiles under 14 pixels get no inner square. Otherwise the inset is a quarter of the
            // smaller side but at least 4, so a 32-pixel tile gets an 8-pixel inset and a 16 by 16
            // inner square.
            if (tileWidth >= 14 && tileHeight >= 14) {
                int innerInset = Math.max(4, Math.min(tileWidth, tileHeight) / 4);
                int innerLeft = tileX + innerInset;
                int innerTop = tileY + innerInset;
                int innerRight = tileX + tileWidth - innerInset;
                int innerBottom = tileY + tileHeight - innerInset;
                graphics.method_25294(innerLeft, innerTop, innerRight, innerBottom, THUMBNAIL_INNER_COLOR);
                graphics.method_49601(
                    innerLeft,
                    innerTop,
                    innerRight - innerLeft,
                    innerBottom - innerTop,
                    THUMBNAIL_BORDER
                );
            }

            class_327 font = this.owner.font;
            int textX = tileX + tileWidth + CONTENT_GAP;
            int contentRight = rowX + rowWidth - CONTENT_GAP;
            String badge = "";
            int badgeWidth = 0;
            if (hasText(this.option.badge())) {
                // The badge gets at most a third of the row width and is pinned to the right. The
                // labels get the space left between the thumbnail and the badge, less a gap.
                badge = this.owner.fit(this.option.badge(), Math.max(0, rowWidth / 3));
                badgeWidth = font.method_1727(badge);
            }
            int badgeX = contentRight - badgeWidth;
            int textRight = badgeWidth == 0 ? contentRight : badgeX - CONTENT_GAP;
            int textWidth = Math.max(0, textRight - textX);
            boolean hasSecondary = hasText(this.option.secondaryLabel());
            // With a secondary line, the primary starts one line height plus one pixel above the
            // middle, and the secondary starts two pixels below the primary's line, so the pair
            // straddles the centre. Alone, the primary is centred. For a 40-pixel row and a
            // 9-pixel line height, the two lines start at rowY + 10 and rowY + 21, or at rowY + 16
            // for the primary alone.
            int primaryY = hasSecondary
                ? rowY + rowHeight / 2 - font.field_2000 - 1
                : rowY + rowHeight / 2 - font.field_2000 / 2;
            graphics.method_51433(
                font,
                this.owner.fit(this.option.primaryLabel(), textWidth),
                textX,
                primaryY,
                PRIMARY_COLOR,
                false
            );
            if (hasSecondary) {
                String secondary = this.owner.fit(this.option.secondaryLabel(), textWidth);
                graphics.method_51433(
                    font,
                    secondary,
                    textX,
                    primaryY + font.field_2000 + 2,
                    SECONDARY_COLOR,
                    false
                );
            }
            if (badgeWidth > 0) {
                graphics.method_51433(
                    font,
                    badge,
                    badgeX,
                    rowY + rowHeight / 2 - font.field_2000 / 2,
                    BADGE_COLOR,
                    false
                );
            }
        }

        /**
         * Recomputes the square outside of drawing, for cardAt. It passes method_25342() as the
         * row x, the top of this entry's row by its index, and field_22741 less 4, which is the
         * same 4 that card drawing adds back. The indexOf call scans every row on each use.
         */
        private ThumbnailBounds thumbnailBounds() {
            int index = this.owner.method_25396().indexOf(this);
            return thumbnailBounds(
                this.owner.method_25342(),
                this.owner.method_25337(index),
                this.owner.field_22741 - 4
            );
        }

        private ThumbnailBounds thumbnailBounds(int rowX, int rowY, int rowHeight) {
            // The side is the row height minus 6, clamped to between 8 and 32, so a 40-pixel row
            // gives 32 and a 10-pixel row gives 8. The square sits one gap in from rowX and is
            // centred vertically.
            int tileSize = Math.min(THUMBNAIL_SIZE, Math.max(8, rowHeight - 6));
            return new ThumbnailBounds(
                rowX + CONTENT_GAP,
                rowY + rowHeight / 2 - tileSize / 2,
                tileSize,
                tileSize
            );
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            NativeInput.MouseButtonEvent event = NativeInput.mouse(mouseX, mouseY, button);
            NativeInput.doubleClick(this, event);
            if (event.button() != 0) {
                return false;
            }
            this.owner.activate(this);
            return true;
        }

        @Override
        public boolean method_25404(int key, int scancode, int modifiers) {
            NativeInput.KeyEvent event = new NativeInput.KeyEvent(key, scancode, modifiers);
            if (event.isSelection()) {
                this.owner.activate(this);
                return true;
            }
            return super.method_25404(event.key(), event.scancode(), event.modifiers());
        }

        @Override
        public class_2561 method_37006() {
            return this.owner.narrationFor(this.option);
        }
    }

    /**
     * All four parts are required. Blank text, not null, is how a secondary label or badge is left
     * out.
     */
    public record Option(
        LocalCosmeticCatalogue.Entry entry,
        class_2561 primaryLabel,
        class_2561 secondaryLabel,
        class_2561 badge
    ) {
        public Option {
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(primaryLabel, "primaryLabel");
            Objects.requireNonNull(secondaryLabel, "secondaryLabel");
            Objects.requireNonNull(badge, "badge");
        }

        /**
         * Fills badge with class_5244.field_39003; a badge whose text is blank is neither drawn
         * nor narrated.
         */
        public Option(
            LocalCosmeticCatalogue.Entry entry,
            class_2561 primaryLabel,
            class_2561 secondaryLabel
        ) {
            this(entry, primaryLabel, secondaryLabel, class_5244.field_39003);
        }
    }

    public record CardTarget(
        LocalCosmeticCatalogue.Entry entry,
        int thumbnailX,
        int thumbnailY,
        int thumbnailWidth,
        int thumbnailHeight
    ) {
        /**
         * Squares from cardAt are at least 8 pixels on a side, so they pass this check.
         */
        public CardTarget {
            Objects.requireNonNull(entry, "entry");
            if (thumbnailWidth <= 0 || thumbnailHeight <= 0) {
                throw new IllegalArgumentException("Thumbnail dimensions must be positive");
            }
        }
    }

    private record ThumbnailBounds(
        int x,
        int y,
        int width,
        int height
    ) {
    }
}
