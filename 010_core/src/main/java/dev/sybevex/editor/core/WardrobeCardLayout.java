package dev.sybevex.editor.core;

/// Editable geometry and zoom configuration for a single wardrobe card.
///
/// @param widthFraction card width as a fraction of the available panel width
/// @param heightFraction card height as a fraction of the available panel height
/// @param gapPixels non-negative card spacing in GUI pixels
/// @param previewZoom positive preview zoom multiplier
/// @param defaultYawDegrees model yaw applied before cursor drag
/// @param defaultPitchDegrees model pitch applied before cursor drag
/// @param yawRangeDegrees maximum positive and negative drag yaw
/// @param pitchRangeDegrees maximum positive and negative drag pitch
/// @param variantSizePixels pixel size for each rendered variant swatch
/// @param variantPaddingPixels padding around the rendered variant swatch
/// @param pricePaddingPixels padding around the rendered price label
/// @param priceScale positive text scale for the price label
/// @param discountScale positive text scale for the percentage-off label
/// @param priceElement normalized editable location for price labels
/// @param variantElement normalized editable location for variant previews
/// @param emoteFlagElement normalized editable location for the emote flag
/// @param creatorHead editable creator-head geometry and side
/// @param previewYInverted whether vertical preview drag is inverted
/// @param previewXInverted whether horizontal preview drag is inverted
/// @param emotePreviewZoom positive preview zoom multiplier for emote cards
public record WardrobeCardLayout(
        double widthFraction,
        double heightFraction,
        int gapPixels,
        double previewZoom,
        double defaultYawDegrees,
        double defaultPitchDegrees,
        double yawRangeDegrees,
        double pitchRangeDegrees,
        int variantSizePixels,
        int variantPaddingPixels,
        int pricePaddingPixels,
        double priceScale,
        double discountScale,
        WardrobeCardElement priceElement,
        WardrobeCardElement variantElement,
        WardrobeCardElement emoteFlagElement,
        CreatorHeadLayout creatorHead,
        boolean previewYInverted,
        boolean previewXInverted,
        double emotePreviewZoom
) {
    /// Minimum supported card-size fraction.
    public static final double MINIMUM_SIZE_FRACTION = 0.18D;

    /// Maximum supported card-size fraction.
    public static final double MAXIMUM_SIZE_FRACTION = 0.65D;

    /// Creates card geometry after validating all editable dimensions.
    public WardrobeCardLayout {
        requireRange(widthFraction, MINIMUM_SIZE_FRACTION, MAXIMUM_SIZE_FRACTION, "width");
        requireRange(heightFraction, MINIMUM_SIZE_FRACTION, MAXIMUM_SIZE_FRACTION, "height");
        requireRange(gapPixels, 0D, 24D, "gap");
        requireRange(previewZoom, 0.5D, 2D, "preview zoom");
        requireRange(emotePreviewZoom, 0.5D, 2D, "emote preview zoom");
        // The default pitch is limited to ±45, which is narrower than the 0 to 90 drag range
        // below.
        requireRange(defaultYawDegrees, -180D, 180D, "default yaw");
        requireRange(defaultPitchDegrees, -45D, 45D, "default pitch");
        // The drag ranges are magnitudes applied in both directions, so they cannot be negative.
        requireRange(yawRangeDegrees, 0D, 180D, "yaw range");
        requireRange(pitchRangeDegrees, 0D, 90D, "pitch range");
        requireRange(variantSizePixels, 6D, 24D, "variant size");
        requireRange(variantPaddingPixels, 0D, 8D, "variant padding");
        requireRange(pricePaddingPixels, 0D, 16D, "price padding");
        requireRange(priceScale, 0.5D, 2D, "price scale");
        requireRange(discountScale, 0.5D, 2D, "discount scale");
        // Child elements are checked after every numeric field, so a layout that is wrong in both
        // ways reports the numeric range error.
        if (priceElement == null || variantElement == null || emoteFlagElement == null || creatorHead == null) {
            throw new IllegalArgumentException("Card child elements are required");
        }
    }

    /// Constructor defaulting the emote preview zoom to the preview zoom.
    public WardrobeCardLayout(double widthFraction, double heightFraction,
            int gapPixels, double previewZoom,
            double defaultYawDegrees, double defaultPitchDegrees,
            double yawRangeDegrees, double pitchRangeDegrees,
            int variantSizePixels, int variantPaddingPixels,
            int pricePaddingPixels, double priceScale, double discountScale,
            WardrobeCardElement priceElement, WardrobeCardElement variantElement,
            WardrobeCardElement emoteFlagElement, CreatorHeadLayout creatorHead,
            boolean previewYInverted, boolean previewXInverted) {
        // The emote zoom starts as a copy of previewZoom. Both fields share the 0.5 to 2 range, so
        // a previewZoom that passes validation also passes for the emote zoom.
        this(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, variantSizePixels, variantPaddingPixels,
                pricePaddingPixels, priceScale, discountScale, priceElement,
                variantElement, emoteFlagElement, creatorHead,
                previewYInverted, previewXInverted, previewZoom);
    }

    /// Medium-form constructor defaulting emote-flag and creator-head geometry
    /// and preview inversion.
    public WardrobeCardLayout(double widthFraction, double heightFraction,
            int gapPixels, double previewZoom, double defaultYawDegrees,
            double defaultPitchDegrees, double yawRangeDegrees,
            double pitchRangeDegrees, int variantSizePixels,
            int variantPaddingPixels, int pricePaddingPixels,
            double priceScale, double discountScale,
            WardrobeCardElement priceElement,
            WardrobeCardElement variantElement) {
        // Reads the emote flag and creator head from DEFAULT. DEFAULT must therefore be built with
        // the 19-argument constructor. Building it through this constructor or the 14-argument one
        // would read DEFAULT while it is still null during static initialization and throw a
        // NullPointerException.
        this(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, variantSizePixels, variantPaddingPixels,
                pricePaddingPixels, priceScale, discountScale, priceElement,
                variantElement, DEFAULT.emoteFlagElement, DEFAULT.creatorHead,
                true, false);
    }

    /// Constructor defaulting the price padding to two pixels.
    public WardrobeCardLayout(double widthFraction, double heightFraction,
            int gapPixels, double previewZoom,
            double defaultYawDegrees, double defaultPitchDegrees,
            double yawRangeDegrees, double pitchRangeDegrees,
            int variantSizePixels, int variantPaddingPixels,
            double priceScale, double discountScale,
            WardrobeCardElement priceElement,
            WardrobeCardElement variantElement) {
        // The fixed padding of 2 lies inside the 0 to 16 range. This call then passes through the
        // 15-argument form, so it also takes DEFAULT's emote flag and creator head, with Y
        // inversion on and X inversion off.
        this(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, variantSizePixels, variantPaddingPixels,
                2, priceScale, discountScale, priceElement, variantElement);
    }

    /// Default card layout.
    public static final WardrobeCardLayout DEFAULT = new WardrobeCardLayout(
            0.32D, 0.36D, 5, 1D, 0D, 0D, 180D, 60D, 9, 2, 2, 1D, 1D,
            new WardrobeCardElement(0.62D, 0.68D, 0.34D, 0.12D, 20),
            new WardrobeCardElement(0.02D, 0.02D, 0.52D, 0.16D, 10),
            new WardrobeCardElement(0.02D, 0.02D, 0.22D, 0.18D, 10),
            CreatorHeadLayout.DEFAULT, true, false);

    /// Returns a clamped copy after one resize operation.
    public WardrobeCardLayout resizeBy(double widthDelta, double heightDelta) {
        // Each axis is clamped on its own to the size-fraction limits. For example, 0.60 + 0.10
        // becomes 0.65 and 0.20 - 0.05 becomes 0.18.
        return changed(
                clamp(widthFraction + widthDelta, MINIMUM_SIZE_FRACTION, MAXIMUM_SIZE_FRACTION),
                clamp(heightFraction + heightDelta, MINIMUM_SIZE_FRACTION, MAXIMUM_SIZE_FRACTION),
                gapPixels,
                previewZoom,
                defaultYawDegrees,
                defaultPitchDegrees,
                yawRangeDegrees,
                pitchRangeDegrees,
                variantSizePixels,
                variantPaddingPixels);
    }

    /// Returns a clamped copy after one spacing change.
    public WardrobeCardLayout changeGap(int delta) {
        return changed(widthFraction, heightFraction,
                clamp(gapPixels + delta, 0, 24), previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, variantSizePixels, variantPaddingPixels);
    }

    /// Returns a clamped copy after one zoom change.
    public WardrobeCardLayout changeZoom(double delta) {
        return changed(widthFraction, heightFraction, gapPixels,
                clamp(previewZoom + delta, 0.5D, 2D), defaultYawDegrees,
                defaultPitchDegrees, yawRangeDegrees, pitchRangeDegrees,
                variantSizePixels, variantPaddingPixels);
    }

    /// Returns a clamped copy after changing the independent preview
    /// magnification used by the normalized emote card space.
    public WardrobeCardLayout changeEmoteZoom(double delta) {
        // Builds the record directly because the changed helper has no emote zoom parameter. Only
        // the emote zoom changes, and previewZoom is left as it is.
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, priceScale,
                discountScale, priceElement, variantElement,
                emoteFlagElement, creatorHead, previewYInverted,
                previewXInverted, clamp(emotePreviewZoom + delta, 0.5D, 2D));
    }

    /// Returns a clamped copy after one default-yaw edit.
    public WardrobeCardLayout changeDefaultYaw(double degrees) {
        // Unlike the other editors, the argument is the new absolute yaw, not a delta.
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                clamp(degrees, -180D, 180D), defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels);
    }

    /// Returns a clamped copy after one default-pitch edit.
    public WardrobeCardLayout changeDefaultPitch(double degrees) {
        // The argument is the new absolute pitch, clamped to ±45.
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, clamp(degrees, -45D, 45D),
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels);
    }

    /// Returns a copy with independently explicit vertical and horizontal
    /// preview-channel inversion.
    public WardrobeCardLayout changePreviewInversion(boolean yInverted,
            boolean xInverted) {
        // Both flags are set absolutely, and no clamping applies. Every other field is copied
        // through.
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, priceScale,
                discountScale, priceElement, variantElement,
                emoteFlagElement, creatorHead, yInverted, xInverted,
                emotePreviewZoom);
    }

    /// Returns a clamped copy after one yaw-limit edit.
    public WardrobeCardLayout changeYawRange(double delta) {
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees,
                clamp(yawRangeDegrees + delta, 0D, 180D), pitchRangeDegrees,
                variantSizePixels, variantPaddingPixels);
    }

    /// Returns a clamped copy after one pitch-limit edit.
    public WardrobeCardLayout changePitchRange(double delta) {
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                clamp(pitchRangeDegrees + delta, 0D, 90D), variantSizePixels,
                variantPaddingPixels);
    }

    /// Returns a clamped copy after one variant-swatch size edit.
    public WardrobeCardLayout changeVariantSize(int delta) {
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, clamp(variantSizePixels + delta, 6, 24),
                variantPaddingPixels);
    }

    /// Returns a clamped copy after one variant-padding edit.
    public WardrobeCardLayout changeVariantPadding(int delta) {
        return changed(widthFraction, heightFraction, gapPixels, previewZoom,
                defaultYawDegrees, defaultPitchDegrees, yawRangeDegrees,
                pitchRangeDegrees, variantSizePixels,
                clamp(variantPaddingPixels + delta, 0, 8));
    }

    /// Returns a clamped copy adjusting only the price label padding.
    public WardrobeCardLayout changePricePadding(int delta) {
        // Goes through repadded so the price scales and element positions are untouched.
        return repadded(clamp(pricePaddingPixels + delta, 0, 16));
    }

    /// Returns a clamped copy adjusting only the price label scale.
    public WardrobeCardLayout changePriceScale(double delta) {
        // Only the price scale changes. The current discount scale is passed back unchanged.
        return rescaled(clamp(priceScale + delta, 0.5D, 2D), discountScale);
    }

    /// Returns a clamped copy adjusting only the percentage-off scale.
    public WardrobeCardLayout changeDiscountScale(double delta) {
        return rescaled(priceScale, clamp(discountScale + delta, 0.5D, 2D));
    }

    /// Returns a copy with a replaced price element.
    public WardrobeCardLayout changePriceElement(WardrobeCardElement element) {
        // Swaps only the price element. The constructor rejects null, so the element must not be
        // null.
        return reflowed(element, variantElement);
    }

    /// Returns a copy with a replaced variant element.
    public WardrobeCardLayout changeVariantElement(
            WardrobeCardElement element) {
        return reflowed(priceElement, element);
    }

    /// Returns a copy with a replaced emote-flag element.
    public WardrobeCardLayout changeEmoteFlagElement(
            WardrobeCardElement element) {
        // A null element is rejected by the canonical constructor.
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, priceScale,
                discountScale, priceElement, variantElement, element,
                creatorHead, previewYInverted, previewXInverted,
                emotePreviewZoom);
    }

    /// Returns a copy with replaced creator-head geometry and side.
    public WardrobeCardLayout changeCreatorHead(CreatorHeadLayout changed) {
        // A null head layout is rejected by the canonical constructor.
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, priceScale,
                discountScale, priceElement, variantElement,
                emoteFlagElement, changed, previewYInverted,
                previewXInverted, emotePreviewZoom);
    }

    /**
     * Replaces both label scales together. Callers pass the current value for the one they keep.
     */
    private WardrobeCardLayout rescaled(double price, double discount) {
        return new WardrobeCardLayout(widthFraction, heightFraction, gapPixels,
                previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, price, discount,
                priceElement, variantElement, emoteFlagElement,
                creatorHead, previewYInverted, previewXInverted,
                emotePreviewZoom);
    }

    private WardrobeCardLayout repadded(int pricePadding) {
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePadding, priceScale, discountScale,
                priceElement, variantElement, emoteFlagElement,
                creatorHead, previewYInverted, previewXInverted,
                emotePreviewZoom);
    }

    /**
     * Replaces the price and variant elements together. Callers pass the current value for the one
     * they keep.
     */
    private WardrobeCardLayout reflowed(WardrobeCardElement price,
            WardrobeCardElement variant) {
        return new WardrobeCardLayout(widthFraction, heightFraction,
                gapPixels, previewZoom, defaultYawDegrees, defaultPitchDegrees,
                yawRangeDegrees, pitchRangeDegrees, variantSizePixels,
                variantPaddingPixels, pricePaddingPixels, priceScale,
                discountScale, price, variant, emoteFlagElement,
                creatorHead, previewYInverted, previewXInverted,
                emotePreviewZoom);
    }

    /**
     * Shared copy for the first ten fields. Price padding, scales, child elements, creator head,
     * inversion flags and emote zoom are carried over unchanged.
     */
    private WardrobeCardLayout changed(double width, double height,
            int gap, double zoom, double defaultYaw, double defaultPitch,
            double yawRange, double pitchRange, int variantSize,
            int variantPadding) {
        return new WardrobeCardLayout(width, height, gap, zoom, defaultYaw,
                defaultPitch, yawRange, pitchRange, variantSize,
                variantPadding, pricePaddingPixels, priceScale, discountScale,
                priceElement, variantElement, emoteFlagElement, creatorHead,
                previewYInverted, previewXInverted, emotePreviewZoom);
    }

    private static void requireRange(double value, double minimum,
            double maximum, String field) {
        // The isFinite test is needed because NaN fails both comparisons and would otherwise pass.
        // The bounds are inclusive. Integer fields arrive here widened to double.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException("Card " + field
                    + " is outside its supported range");
        }
    }

    /**
     * The caller adds the delta in int arithmetic before clamping. A delta near Integer.MAX_VALUE
     * wraps to a negative sum and clamps to the minimum, not the maximum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A NaN value or bound makes Math.min and Math.max return NaN. A NaN delta therefore
        // reaches the constructor unclamped and is rejected there with IllegalArgumentException.
        return Math.max(minimum, Math.min(maximum, value));
    }


    /// Persisted creator-head side token, in-card floating geometry, and
    /// percentage modifiers.
    ///
    /// @param side validated rendered side
    /// @param offsetX horizontal offset in card pixels
    /// @param offsetY vertical offset in card pixels
    /// @param width rendered width in card pixels
    /// @param height rendered height in card pixels
    /// @param offsetXPercent proportional horizontal attachment modifier
    /// @param offsetYPercent proportional vertical attachment modifier
    /// @param widthPercent proportional width modifier
    /// @param heightPercent proportional height modifier
    public record CreatorHeadLayout(
            CreatorHeadSide side,
            int offsetX,
            int offsetY,
            int width,
            int height,
            double offsetXPercent,
            double offsetYPercent,
            double widthPercent,
            double heightPercent
    ) {
        /// Default creator-head geometry.
        public static final CreatorHeadLayout DEFAULT = new CreatorHeadLayout(
                CreatorHeadSide.LEFT, 0, 0, 9, 9, 0D, 0D, 0D, 0D);

        /// Creates percentage-free geometry with zero modifiers.
        public CreatorHeadLayout(CreatorHeadSide side, int offsetX, int offsetY,
                int width, int height) {
            // With all percentages at zero, the resolved offsets and sizes equal the integer
            // fields.
            this(side, offsetX, offsetY, width, height, 0D, 0D, 0D, 0D);
        }

        /// Validates absolute and proportional geometry without clamping silently.
        public CreatorHeadLayout {
            // Rejects a missing side and any integer or percentage outside its range, and rejects
            // NaN or infinite percentages, instead of clamping them. The editing methods below
            // clamp first, so only direct construction can reach this throw.
            if (side == null | offsetX < -64 || offsetX > 64
                    || offsetY < -64 || offsetY > 64 || width < 4
                    || width > 32 || height < 4 || height > 32
                    || !Double.isFinite(offsetXPercent)
                    || !Double.isFinite(offsetYPercent)
                    || !Double.isFinite(widthPercent)
                    || !Double.isFinite(heightPercent)
                    || offsetXPercent < -100D || offsetXPercent > 100D
                    || offsetYPercent < -100D || offsetYPercent > 100D
                    || widthPercent < -75D || widthPercent > 200D
                    || heightPercent < -75D || heightPercent > 200D) {
                throw new IllegalArgumentException(
                        "Creator head geometry is outside its supported range");
            }
        }

        /// Returns a position-only clamped copy; size is modified separately.
        public CreatorHeadLayout moveBy(int x, int y) {
            // The int sum can wrap on extreme deltas before clamping. Width, height and the
            // percentage modifiers are kept as they are.
            return new CreatorHeadLayout(side,
                    clamp(offsetX + x, -64, 64),
                    clamp(offsetY + y, -64, 64), width, height,
                    offsetXPercent, offsetYPercent, widthPercent,
                    heightPercent);
        }

        /// Returns a size-only clamped copy; position is modified separately.
        public CreatorHeadLayout resizeBy(int widthDelta, int heightDelta) {
            return new CreatorHeadLayout(side, offsetX, offsetY,
                    clamp(width + widthDelta, 4, 32),
                    clamp(height + heightDelta, 4, 32),
                    offsetXPercent, offsetYPercent, widthPercent,
                    heightPercent);
        }

        /// Returns a copy with clamped percentage modifiers.
        public CreatorHeadLayout changePercentGeometry(double x, double y,
                double widthValue, double heightValue) {
            // The arguments are absolute percentages, not deltas. Each one is clamped to the same
            // range the constructor enforces.
            return new CreatorHeadLayout(side, offsetX, offsetY, width, height,
                    clamp(x, -100D, 100D), clamp(y, -100D, 100D),
                    clamp(widthValue, -75D, 200D),
                    clamp(heightValue, -75D, 200D));
        }

        /// Resolved horizontal attachment translation after the proportional
        /// modifier is applied in card-pixel space.
        public double resolvedOffsetX() {
            // The percentage scales with the head's own width. For example, offsetX 2, width 9 and
            // offsetXPercent 50 give 2 + 4.5 = 6.5.
            return offsetX + width * offsetXPercent / 100D;
        }

        /// Resolved vertical attachment translation.
        public double resolvedOffsetY() {
            // Example: offsetY -1, height 9 and offsetYPercent -100 give -1 - 9 = -10.
            return offsetY + height * offsetYPercent / 100D;
        }

        /// Resolved horizontal card-plane quad width after proportional modifier.
        public double resolvedWidth() {
            // At the -75 lower limit a width of 9 resolves to 2.25, and at the 200 upper limit to
            // 27. The result therefore stays positive.
            return width * (1D + widthPercent / 100D);
        }

        /// Resolved vertical card-plane quad height after proportional modifier.
        public double resolvedHeight() {
            // Works the same way as the width: height 9 with heightPercent 100 resolves to 18.
            return height * (1D + heightPercent / 100D);
        }

        /// Returns a copy with only the explicit persisted side switched.
        public CreatorHeadLayout toggleSide() {
            // Only the side flips. The offsets are not mirrored, so the same offsetX applies
            // relative to the new side.
            return new CreatorHeadLayout(side == CreatorHeadSide.LEFT
                    ? CreatorHeadSide.RIGHT : CreatorHeadSide.LEFT,
                    offsetX, offsetY, width, height,
                    offsetXPercent, offsetYPercent, widthPercent, heightPercent);
        }
    }

    /// Two fixed card-fit creator-head sides.
    public enum CreatorHeadSide {
        /**
         * These tokens are the persisted form that fromToken matches. Changing the strings stops
         * stored layouts from loading.
         */
        LEFT("left"),
        RIGHT("right");

        private final String token;

        CreatorHeadSide(String token) {
            this.token = token;
        }

        /// Stable payload representation.
        public String token() {
            return token;
        }

        /// Strict serializer helper.
        public static CreatorHeadSide fromToken(Object token) {
            for (CreatorHeadSide side : values()) {
                // The match uses String.equals, so it is case-sensitive. A null or non-String
                // argument never matches.
                if (side.token.equals(token)) {
                    return side;
                }
            }
            // An unknown token throws rather than falling back to a default side.
            throw new IllegalArgumentException("Unknown creator head side");
        }
    }

    /// Normalized screen bounds and z-order for one editable child element.
    ///
    /// @param x left edge in normalized card space
    /// @param y top edge in normalized card space
    /// @param width element width in normalized card space
    /// @param height element height in normalized card space
    /// @param z inclusive z-order
    public record WardrobeCardElement(
            double x,
            double y,
            double width,
            double height,
            int z
    ) {
        /// Minimum editable child width or height in normalized card space.
        public static final double MINIMUM_SIZE = 0.04D;

        /// Minimum editable z-order.
        public static final int MINIMUM_Z = -20;

        /// Maximum editable z-order.
        public static final int MAXIMUM_Z = 20;

        /**
         * Allows x + width or y + height to exceed 1 by floating-point rounding, so an element
         * moved or resized flush to the far edge is still accepted.
         */
        private static final double EPSILON = 0.000001D;

        /// Validates that the rectangle and z-order are editable and fully inside the card.
        public WardrobeCardElement {
            if (!Double.isFinite(x) || !Double.isFinite(y)
                    || !Double.isFinite(width) || !Double.isFinite(height)
                    || x < 0D || y < 0D || width < MINIMUM_SIZE || height < MINIMUM_SIZE
                    || x + width > 1D + EPSILON || y + height > 1D + EPSILON
                    || z < MINIMUM_Z || z > MAXIMUM_Z) {
                throw new IllegalArgumentException(
                        "Card child geometry must fit inside normalized card space");
            }
        }

        /// Returns a clamped copy after one movement change.
        public WardrobeCardElement moveBy(double deltaX, double deltaY) {
            // The upper bound 1 - width keeps the far edge inside the card. For an element with x
            // = 0 and width up to 1 + EPSILON, the bound is negative and the result is pinned to
            // 0.
            return new WardrobeCardElement(
                    clamp(x + deltaX, 0D, 1D - width),
                    clamp(y + deltaY, 0D, 1D - height),
                    width,
                    height,
                    z);
        }

        /// Returns a clamped top-left-stable copy after one resize change.
        public WardrobeCardElement resizeBy(double deltaWidth, double deltaHeight) {
            // The top-left corner stays fixed and only the far edge moves. If 1 - x is ever below
            // MINIMUM_SIZE, Math.max applies last, so the minimum wins and the constructor then
            // rejects the overflow.
            return new WardrobeCardElement(
                    x,
                    y,
                    clamp(width + deltaWidth, MINIMUM_SIZE, 1D - x),
                    clamp(height + deltaHeight, MINIMUM_SIZE, 1D - y),
                    z);
        }

        /// Returns a clamped copy after one z-order change.
        public WardrobeCardElement changeZ(int delta) {
            // The z-order is clamped to the ±20 editable range that the constructor enforces.
            return new WardrobeCardElement(x, y, width, height,
                    clamp(z + delta, MINIMUM_Z, MAXIMUM_Z));
        }
    }
}
