/*
 * Immutable description of how a layout node is sized and arranged: preferred or percentage size,
 * minimum and maximum bounds, grow, direction, padding, gap and per-axis alignment. The two
 * constructors, the fill, fixed and percent factories, the with* copy methods and the Builder all
 * end in the 14-argument constructor, so every instance passes the same checks. The constructor
 * first validates each value on its own, then checks each axis for consistency. Null enums or
 * padding throw NullPointerException; bad numbers throw IllegalArgumentException.
 */
package dev.sybevex.ui.api;

import java.util.Objects;

public final class LayoutSpec {
    /**
     * Sentinel for "not set", matched exactly with Double.compare; minimums, grow and gap may not
     * use it, so -1.0 there is rejected like any other negative.
     */
    public static final double AUTO = -1.0D;

    private final double preferredWidth;
    private final double preferredHeight;
    /**
     * A fraction in 0..1 inclusive, or AUTO; validateAxis forbids setting it together with
     * preferredWidth.
     */
    private final double widthPercent;
    private final double heightPercent;
    private final double minimumWidth;
    private final double minimumHeight;
    private final double maximumWidth;
    private final double maximumHeight;
    private final double grow;
    private final LayoutDirection direction;
    private final Insets padding;
    private final double gap;
    private final LayoutAlignment horizontalAlignment;
    private final LayoutAlignment verticalAlignment;

    /**
     * Shorter form that leaves both percentages and both maximums AUTO and aligns STRETCH on both
     * axes, so only preferred sizes and minimums can be given here.
     */
    public LayoutSpec(
        double preferredWidth,
        double preferredHeight,
        double minimumWidth,
        double minimumHeight,
        double grow,
        LayoutDirection direction,
        Insets padding,
        double gap
    ) {
        this(
            preferredWidth,
            preferredHeight,
            AUTO,
            AUTO,
            minimumWidth,
            minimumHeight,
            AUTO,
            AUTO,
            grow,
            direction,
            padding,
            gap,
            LayoutAlignment.STRETCH,
            LayoutAlignment.STRETCH
        );
    }

    public LayoutSpec(
        double preferredWidth,
        double preferredHeight,
        double widthPercent,
        double heightPercent,
        double minimumWidth,
        double minimumHeight,
        double maximumWidth,
        double maximumHeight,
        double grow,
        LayoutDirection direction,
        Insets padding,
        double gap,
        LayoutAlignment horizontalAlignment,
        LayoutAlignment verticalAlignment
    ) {
        this.preferredWidth = dimension("preferredWidth", preferredWidth, true);
        this.preferredHeight = dimension("preferredHeight", preferredHeight, true);
        this.widthPercent = percentage("widthPercent", widthPercent);
        this.heightPercent = percentage("heightPercent", heightPercent);
        this.minimumWidth = dimension("minimumWidth", minimumWidth, false);
        this.minimumHeight = dimension("minimumHeight", minimumHeight, false);
        this.maximumWidth = dimension("maximumWidth", maximumWidth, true);
        this.maximumHeight = dimension("maximumHeight", maximumHeight, true);
        // Grow goes through the dimension check with AUTO disallowed, so it is any finite value of
        // zero or more.
        this.grow = dimension("grow", grow, false);
        this.direction = Objects.requireNonNull(direction, "direction");
        this.padding = Objects.requireNonNull(padding, "padding");
        this.gap = dimension("gap", gap, false);
        this.horizontalAlignment = Objects.requireNonNull(horizontalAlignment, "horizontalAlignment");
        this.verticalAlignment = Objects.requireNonNull(verticalAlignment, "verticalAlignment");
        // Cross-field checks run only after every single value has passed its own check; e.g.
        // preferredWidth 200 with widthPercent 0.5 passes dimension and percentage but fails here.
        validateAxis("width", this.preferredWidth, this.widthPercent, this.minimumWidth, this.maximumWidth);
        validateAxis("height", this.preferredHeight, this.heightPercent, this.minimumHeight, this.maximumHeight);
    }

    /**
     * Returns the value unchanged when valid; AUTO passes only when autoAllowed is true, and NaN,
     * infinities and negatives throw. -0.0 passes, since it is not less than 0.0.
     */
    private static double dimension(String label, double value, boolean autoAllowed) {
        if (autoAllowed && Double.compare(value, AUTO) == 0) {
            return value;
        }
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(label + " must be finite and non-negative");
        }
        return value;
    }

    /**
     * AUTO passes; anything else must be a finite fraction from 0 to 1 inclusive, so 0.5 passes
     * while 1.5 or 50 throws.
     */
    private static double percentage(String label, double value) {
        if (Double.compare(value, AUTO) == 0) {
            return value;
        }
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(label + " must be AUTO or between 0 and 1");
        }
        return value;
    }

    /**
     * A size on one axis is either fixed or a fraction, never both. A maximum of AUTO skips the
     * bound check, so max AUTO with min 120 passes, while max 100 with min 120 throws.
     */
    private static void validateAxis(
        String label,
        double preferred,
        double percent,
        double minimum,
        double maximum
    ) {
        if (Double.compare(preferred, AUTO) != 0 && Double.compare(percent, AUTO) != 0) {
            throw new IllegalArgumentException(label + " cannot have both preferred and percentage sizes");
        }
        // Minimum can never be AUTO here, so the comparison is always between real sizes.
        if (Double.compare(maximum, AUTO) != 0 && maximum < minimum) {
            throw new IllegalArgumentException(label + " maximum must be at least its minimum");
        }
    }

    /**
     * Auto preferred sizes, zero minimums, grow 1, no padding or gap, and STRETCH alignment on
     * both axes.
     */
    public static LayoutSpec fill(LayoutDirection direction) {
        return new LayoutSpec(
            AUTO,
            AUTO,
            0.0D,
            0.0D,
            1.0D,
            direction,
            Insets.ZERO,
            0.0D
        );
    }

    /**
     * Pins minimum, preferred and maximum to the same numbers on each axis with grow 0. Because
     * width and height are also used as minimums, AUTO or any negative argument throws.
     */
    public static LayoutSpec fixed(double width, double height) {
        return new LayoutSpec(
            width,
            height,
            AUTO,
            AUTO,
            width,
            height,
            width,
            height,
            0.0D,
            LayoutDirection.COLUMN,
            Insets.ZERO,
            0.0D,
            LayoutAlignment.STRETCH,
            LayoutAlignment.STRETCH
        );
    }

    /**
     * Uses COLUMN direction; every other setting keeps the Builder default.
     */
    public static LayoutSpec percent(double widthFraction, double heightFraction) {
        return builder(LayoutDirection.COLUMN)
            .percentSize(widthFraction, heightFraction)
            .build();
    }

    public static Builder builder(LayoutDirection direction) {
        return new Builder(direction);
    }

    /**
     * Clears both preferred sizes so the old fixed size cannot clash with the new fractions; the
     * fractions are checked by the constructor.
     */
    public LayoutSpec withPercentageSize(double widthFraction, double heightFraction) {
        return new LayoutSpec(
            AUTO,
            AUTO,
            widthFraction,
            heightFraction,
            this.minimumWidth,
            this.minimumHeight,
            this.maximumWidth,
            this.maximumHeight,
            this.grow,
            this.direction,
            this.padding,
            this.gap,
            this.horizontalAlignment,
            this.verticalAlignment
        );
    }

    /**
     * Replaces all four bounds at once while keeping preferred or percentage sizes; e.g.
     * withConstraints(0, 0, AUTO, AUTO) drops every limit, and a new maximum below the new minimum
     * throws.
     */
    public LayoutSpec withConstraints(
        double newMinimumWidth,
        double newMinimumHeight,
        double newMaximumWidth,
        double newMaximumHeight
    ) {
        return new LayoutSpec(
            this.preferredWidth,
            this.preferredHeight,
            this.widthPercent,
            this.heightPercent,
            newMinimumWidth,
            newMinimumHeight,
            newMaximumWidth,
            newMaximumHeight,
            this.grow,
            this.direction,
            this.padding,
            this.gap,
            this.horizontalAlignment,
            this.verticalAlignment
        );
    }

    /**
     * Null alignments throw NullPointerException from the constructor, not here.
     */
    public LayoutSpec withAlignment(LayoutAlignment newHorizontalAlignment, LayoutAlignment newVerticalAlignment) {
        return new LayoutSpec(
            this.preferredWidth,
            this.preferredHeight,
            this.widthPercent,
            this.heightPercent,
            this.minimumWidth,
            this.minimumHeight,
            this.maximumWidth,
            this.maximumHeight,
            this.grow,
            this.direction,
            this.padding,
            this.gap,
            newHorizontalAlignment,
            newVerticalAlignment
        );
    }

    public double preferredWidth() { return this.preferredWidth; }
    public double preferredHeight() { return this.preferredHeight; }
    public double widthPercent() { return this.widthPercent; }
    public double heightPercent() { return this.heightPercent; }
    public double minimumWidth() { return this.minimumWidth; }
    public double minimumHeight() { return this.minimumHeight; }
    public double maximumWidth() { return this.maximumWidth; }
    public double maximumHeight() { return this.maximumHeight; }
    public double grow() { return this.grow; }
    public LayoutDirection direction() { return this.direction; }
    public Insets padding() { return this.padding; }
    public double gap() { return this.gap; }
    public LayoutAlignment horizontalAlignment() { return this.horizontalAlignment; }
    public LayoutAlignment verticalAlignment() { return this.verticalAlignment; }

    /**
     * Mutable collector whose numeric setters store raw values; range and consistency errors
     * surface only in build(). Padding and alignments are null-checked at once.
     */
    public static final class Builder {
        private double preferredWidth = AUTO;
        private double preferredHeight = AUTO;
        private double widthPercent = AUTO;
        private double heightPercent = AUTO;
        /**
         * Java defaults of 0.0 apply to both minimums, grow and gap.
         */
        private double minimumWidth;
        private double minimumHeight;
        private double maximumWidth = AUTO;
        private double maximumHeight = AUTO;
        private double grow;
        private final LayoutDirection direction;
        private Insets padding = Insets.ZERO;
        private double gap;
        private LayoutAlignment horizontalAlignment = LayoutAlignment.STRETCH;
        private LayoutAlignment verticalAlignment = LayoutAlignment.STRETCH;

        private Builder(LayoutDirection direction) {
            this.direction = Objects.requireNonNull(direction, "direction");
        }

        /**
         * Resets the percentages, so the last call of preferredSize or percentSize wins; e.g.
         * percentSize(0.5, 0.5) then preferredSize(200, 100) leaves both percentages AUTO.
         */
        public Builder preferredSize(double width, double height) {
            this.preferredWidth = width;
            this.preferredHeight = height;
            this.widthPercent = AUTO;
            this.heightPercent = AUTO;
            return this;
        }

        /**
         * Mirror of preferredSize: clears the fixed sizes so build() cannot hit the both-set error
         * from earlier calls.
         */
        public Builder percentSize(double widthFraction, double heightFraction) {
            this.preferredWidth = AUTO;
            this.preferredHeight = AUTO;
            this.widthPercent = widthFraction;
            this.heightPercent = heightFraction;
            return this;
        }

        public Builder minimumSize(double width, double height) {
            this.minimumWidth = width;
            this.minimumHeight = height;
            return this;
        }

        /**
         * Checked against the minimum only at build(), so the order of minimumSize and maximumSize
         * calls does not matter.
         */
        public Builder maximumSize(double width, double height) {
            this.maximumWidth = width;
            this.maximumHeight = height;
            return this;
        }

        public Builder grow(double value) {
            this.grow = value;
            return this;
        }

        public Builder padding(Insets value) {
            this.padding = Objects.requireNonNull(value, "value");
            return this;
        }

        public Builder gap(double value) {
            this.gap = value;
            return this;
        }

        public Builder alignment(LayoutAlignment horizontal, LayoutAlignment vertical) {
            this.horizontalAlignment = Objects.requireNonNull(horizontal, "horizontal");
            this.verticalAlignment = Objects.requireNonNull(vertical, "vertical");
            return this;
        }

        /**
         * Each call creates a new spec from the current state, so the builder can be reused and
         * changed between calls.
         */
        public LayoutSpec build() {
            return new LayoutSpec(
                this.preferredWidth,
                this.preferredHeight,
                this.widthPercent,
                this.heightPercent,
                this.minimumWidth,
                this.minimumHeight,
                this.maximumWidth,
                this.maximumHeight,
                this.grow,
                this.direction,
                this.padding,
                this.gap,
                this.horizontalAlignment,
                this.verticalAlignment
            );
        }
    }
}
