/*
 * Shows a list of Option values as rows with a primary label, an optional secondary label and an
 * optional right-aligned badge, and reports chosen values through a callback. replaceOptions wraps
 * each Option in an Entry that keeps a reference back to this list, so each entry can reach the
 * shared font, the trimming helper fit, the narration builder and activate. Choosing by value only
 * passes the entry to method_25313. Activating an entry, by left click, by a selection key or
 * through activateSelected, also hands its value to the callback. Value matching uses
 * Objects.equals and takes the first match.
 */
package dev.sybevex.editor.minecraft;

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

/** Selection list whose rows show a primary label, an optional secondary label and an optional badge. */
public final class EditorSelectionList<T> extends class_4280<EditorSelectionList.Entry<T>> {
    /**
     * Pixel inset between a row's edges and its text, applied on both the left and the right in
     * Entry.method_25343.
     */
    private static final int CONTENT_MARGIN = 4;
    /**
     * Used twice: subtracted from the list width in method_25322, and kept as the gap between the
     * labels and the badge.
     */
    private static final int ROW_SIDE_GAP = 8;
    private static final int PRIMARY_COLOR = 0xFFE7ECEF;
    private static final int SECONDARY_COLOR = 0xFFA7B2B9;
    private static final int BADGE_COLOR = 0xFFF2C46D;
    private static final int HOVER_COLOR = 0x332F3940;

    /**
     * Taken from the client at construction and read by every Entry and by fit to measure and draw
     * text.
     */
    private final class_327 font;

    /**
     * Receives the value of each activated entry after method_25313 has been given that entry;
     * setSelectedValue and replaceOptions never call it.
     */
    private final Consumer<T> selectionCallback;

    public EditorSelectionList(
            class_310 minecraft,
            class_2561 narrationLabel,
            int x,
            int y,
            int width,
            int height,
            int rowHeight,
            Collection<Option<T>> options,
            T selectedValue,
            Consumer<T> selectionCallback
    ) {
        // requirePositive runs while the super arguments are built, so a zero or negative width,
        // height or rowHeight throws IllegalArgumentException before the base class exists; x and
        // y are not checked.
        super(
                Objects.requireNonNull(minecraft, "minecraft"),
                requirePositive(width, "width"),
                requirePositive(height, "height"),
                y,
                requirePositive(rowHeight, "rowHeight")
        );
        this.font = minecraft.field_1772;
        this.selectionCallback = Objects.requireNonNull(selectionCallback, "selectionCallback");
        method_25355(Objects.requireNonNull(narrationLabel, "narrationLabel"));
        field_22744 = false;
        // The super call takes no x, so x goes in separately through method_46421 after
        // method_57714 receives width, height and y.
        method_57714(width, height, y);
        method_46421(x);
        // Runs last, after the font and callback are stored; a selectedValue matching no option
        // leaves no entry selected.
        replaceOptions(options, selectedValue);
    }

    /**
     * Rebuilds all rows from options in iteration order and selects the first one whose value
     * equals selectedValue, or none.
     */
    public void replaceOptions(Collection<Option<T>> options, T selectedValue) {
        Objects.requireNonNull(options, "options");
        List<Entry<T>> replacement = new ArrayList<>(options.size());
        Entry<T> selected = null;
        for (Option<T> option : options) {
            // A null option throws here, before method_25314 is reached, so the current rows stay
            // unchanged.
            Entry<T> entry = new Entry<>(this, Objects.requireNonNull(option, "option"));
            replacement.add(entry);
            // Only the first match counts, so with duplicate values the earliest row is chosen; a
            // null selectedValue never matches, because Option rejects null values.
            if (selected == null && Objects.equals(option.value(), selectedValue)) {
                selected = entry;
            }
        }
        // The new rows go to method_25314, then method_60322 runs, and only then is the found
        // entry or null passed to method_25313.
        method_25314(replacement);
        method_60322();
        method_25313(selected);
    }

    /**
     * Returns true after passing the first row whose value equals value to method_25313; without a
     * match it passes null, clearing any earlier choice, and returns false.
     */
    public boolean setSelectedValue(T value) {
        for (Entry<T> entry : method_25396()) {
            if (Objects.equals(entry.option.value(), value)) {
                method_25313(entry);
                return true;
            }
        }
        method_25313(null);
        return false;
    }

    public void clearSelectedValue() {
        method_25313(null);
    }

    /**
     * Empty when method_25334 returns null, otherwise the value of that entry's Option.
     */
    public Optional<T> selectedValue() {
        Entry<T> selected = method_25334();
        return selected == null ? Optional.empty() : Optional.of(selected.option.value());
    }

    /**
     * Returns false and does nothing when no entry is current, otherwise activates it, which also
     * invokes the callback.
     */
    public boolean activateSelected() {
        Entry<T> selected = method_25334();
        if (selected == null) {
            return false;
        }
        activate(selected);
        return true;
    }

    @Override
    public int method_25322() {
        // Returns the list width from method_25368 minus 6 and ROW_SIDE_GAP, floored at 1. For
        // example, a width of 200 gives 186, and a width of 10 gives 1 instead of -4.
        return Math.max(1, method_25368() - 6 - ROW_SIDE_GAP);
    }

    @Override
    protected int method_25329() {
        // Returns method_55442 moved 6 pixels to the left.
        return method_55442() - 6;
    }

    /**
     * Passes the entry to method_25313 before the callback runs, so a callback that reads
     * selectedValue sees the new value.
     */
    private void activate(Entry<T> entry) {
        method_25313(entry);
        selectionCallback.accept(entry.option.value());
    }

    /**
     * Joins the list's own label from method_25369, the primary label, and the secondary label and
     * badge when they are not blank, then passes the joined text to the "narrator.select"
     * component.
     */
    private class_2561 narrationFor(Option<T> option) {
        // The capacity of 4 matches the most parts that can be added below.
        List<class_2561> parts = new ArrayList<>(4);
        if (hasText(method_25369())) {
            parts.add(method_25369());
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
     * Returns the full string when it measures at most availableWidth, an empty string for zero or
     * negative width, and otherwise a prefix trimmed by method_27523 followed by "...".
     */
    private String fit(class_2561 value, int availableWidth) {
        String text = value.getString();
        if (availableWidth <= 0) {
            return "";
        }
        if (font.method_1727(text) <= availableWidth) {
            return text;
        }

        String suffix = "...";
        // The prefix gets only the width the suffix leaves over. For example, 60 available pixels
        // and a 9-pixel suffix leave 51 for the prefix; the value is floored at 0 so it never goes
        // negative.
        int contentWidth = Math.max(0, availableWidth - font.method_1727(suffix));
        return font.method_27523(text, contentWidth) + suffix;
    }

    /**
     * A component whose text is empty or only whitespace counts as absent everywhere in this
     * class.
     */
    private static boolean hasText(class_2561 component) {
        return !component.getString().isBlank();
    }

    /**
     * Rejects zero and negative values; positive values pass through unchanged.
     */
    private static int requirePositive(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    @Override
    @Nullable
    public class_364 method_25399() {
        // Answers method_25399 with whatever super.method_25336 returns, which may be null.
        return super.method_25336();
    }

    /**
     * A row's data: the value reported on selection and three labels. None of the four may be
     * null, so absent labels must be passed as blank components.
     */
    public record Option<T>(
            T value,
            class_2561 primaryLabel,
            class_2561 secondaryLabel,
            class_2561 badge
    ) {
        public Option {
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(primaryLabel, "primaryLabel");
            Objects.requireNonNull(secondaryLabel, "secondaryLabel");
            Objects.requireNonNull(badge, "badge");
        }

        /**
         * Fills both the secondary label and the badge with class_5244.field_39003.
         */
        public Option(T value, class_2561 primaryLabel) {
            this(value, primaryLabel, class_5244.field_39003, class_5244.field_39003);
        }

        public Option(T value, class_2561 primaryLabel, class_2561 secondaryLabel) {
            this(value, primaryLabel, secondaryLabel, class_5244.field_39003);
        }
    }

    /**
     * One row, bound to its owning list for the font, the current selection, fit, narrationFor and
     * activate.
     */
    public static final class Entry<T> extends class_4280.class_4281<Entry<T>> {
        private final EditorSelectionList<T> owner;

        private final Option<T> option;

        private Entry(EditorSelectionList<T> owner, Option<T> option) {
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
                float deltaTicks
        ) {
            // The hover band is drawn only on a row that is not the current one, over a rectangle
            // 2 pixels wider than the row on every side.
            if (hovered && owner.method_25334() != this) {
                graphics.method_25294(
                        rowX - 2,
                        rowY - 2,
                        rowX - 2 + rowWidth + 4,
                        rowY - 2 + rowHeight + 4,
                        HOVER_COLOR
                );
            }

            class_327 font = owner.font;
            int textX = rowX + CONTENT_MARGIN;
            int contentRight = rowX + rowWidth - CONTENT_MARGIN;
            int badgeWidth = 0;
            String badge = "";
            if (hasText(option.badge())) {
                // A badge takes at most a third of the row. For example, a rowWidth of 180 caps it
                // at 60 pixels, and fit trims longer text.
                int maximumBadgeWidth = Math.max(0, rowWidth / 3);
                badge = owner.fit(option.badge(), maximumBadgeWidth);
                badgeWidth = font.method_1727(badge);
            }
            int badgeX = contentRight - badgeWidth;
            // Labels fill the space left of the badge, minus ROW_SIDE_GAP when a badge exists.
            // With rowX 10, rowWidth 180 and a 40-pixel badge: textX is 14, badgeX is 146 and
            // labelWidth is 124; without a badge it is 172.
            int labelWidth = Math.max(0, badgeX - textX - (badgeWidth == 0 ? 0 : ROW_SIDE_GAP));
            boolean hasSecondary = hasText(option.secondaryLabel());
            // Two lines are centred as a block with a 2-pixel gap, one line on its own. With
            // rowHeight 30 and font.field_2035 of 9, the block starts at rowY + 5; a single line
            // starts at rowY + 11.
            int primaryY = hasSecondary
                    ? rowY + Math.max(0, (rowHeight - font.field_2035 * 2 - 2) / 2)
                    : rowY + rowHeight / 2 - font.field_2035 / 2;

            graphics.method_51433(
                    font,
                    owner.fit(option.primaryLabel(), labelWidth),
                    textX,
                    primaryY,
                    PRIMARY_COLOR,
                    false
            );
            // The secondary line sits one font.field_2035 plus 2 pixels below the primary line,
            // matching the gap used when centring.
            if (hasSecondary) {
                graphics.method_51433(
                        font,
                        owner.fit(option.secondaryLabel(), labelWidth),
                        textX,
                        primaryY + font.field_2035 + 2,
                        SECONDARY_COLOR,
                        false
                );
            }
            // The badge is centred vertically on its own, whether there is one text line or two.
            if (badgeWidth > 0) {
                graphics.method_51433(
                        font,
                        badge,
                        badgeX,
                        rowY + rowHeight / 2 - font.field_2035 / 2,
                        BADGE_COLOR,
                        false
                );
            }
        }

        @Override
        public boolean method_25402(double x, double y, int button) {
            // NativeInput.doubleClick is called before the button check, so it sees every button;
            // only button 0 activates the row and consumes the click.
            NativeInput.MouseButtonEvent event = NativeInput.mouse(x, y, button);
            NativeInput.doubleClick(this, event);
            if (event.button() != 0) {
                return false;
            }
            owner.activate(this);
            return true;
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            NativeInput.KeyEvent event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
            // Selection keys activate this row; every other key is handed to the base class
            // unchanged.
            if (event.isSelection()) {
                owner.activate(this);
                return true;
            }
            return super.method_25404(event.key(), event.scancode(), event.modifiers());
        }

        /**
         * Narration is built by the owner, so it includes the list's label.
         */
        @Override
        public class_2561 method_37006() {
            return owner.narrationFor(option);
        }
    }
}
