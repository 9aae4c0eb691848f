/*
 * Turns a GUI size and a layout's normalized rects and metrics into a Snapshot of Settings layout
 * measurements in GUI units. The public resolve overloads first pick a frame, either the layout's
 * panel rect scaled to the GUI or, for tall physical windows, a centered frame of fixed fraction.
 * The private resolve then derives scale factors and builds nested records, each of which checks
 * its own ranges in its compact constructor and throws IllegalArgumentException on a bad value.
 * Separate static helpers take a Card or font values to size cards, fit text and place slider
 * text. All state is in constants, including a reference panel read from the layout defaults once,
 * at class initialization.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.SettingsUiLayoutStore;

import java.util.Objects;

/**
 * Resolves responsive Settings layout tokens from the Settings layout contract,
 * using independent width and height factors for spacing and fixed reference
 * sizes for typography.
 */
final class SettingsUiResponsiveTokens {
    /**
     * Only physical heights strictly above this value take the centered-frame path; a height of
     * exactly 720 still uses the panel rect.
     */
    static final int LARGE_WINDOW_HEIGHT_THRESHOLD = 720;
    /**
     * Applied to both axes, so on a 960 by 540 GUI the centered frame is 576 by 324, placed at
     * 192, 108.
     */
    static final double LARGE_WINDOW_FRAME_FRACTION = 0.60;
    /**
     * At a GUI of exactly 960 by 540 the viewport factors used for content, card and some
     * typography values are both 1.
     */
    static final double REFERENCE_GUI_WIDTH = 960.0;
    static final double REFERENCE_GUI_HEIGHT = 540.0;

    /**
     * Read from the layout defaults at class initialization, not from the layout passed to
     * resolve, so the reference frame stays fixed whatever layout is supplied.
     */
    private static final SettingsUiLayoutStore.Rect REFERENCE_PANEL =
        SettingsUiLayoutStore.Layout.defaults().rect("panel");

    /**
     * The frame scale x is 1 when the resolved frame is exactly this wide, which happens when a
     * GUI 960 wide uses a panel width equal to the default one.
     */
    static final double REFERENCE_FRAME_WIDTH = REFERENCE_GUI_WIDTH * REFERENCE_PANEL.width();
    static final double REFERENCE_FRAME_HEIGHT = REFERENCE_GUI_HEIGHT * REFERENCE_PANEL.height();

    // Control heights scale with the frame but never drop below the hit floor.
    static final double DEFAULT_CONTROL_HEIGHT = 18.0;
    /**
     * Rail rejects item heights below this value, and hitControlHeight never returns less.
     */
    static final double MINIMUM_HIT_HEIGHT = 14.0;
    static final double HAIRLINE_GUI_UNITS = 1.0;

    // Reference font sizes and line heights in logical GUI units.
    static final double NATIVE_FONT_LINE_HEIGHT = 9.0;
    /**
     * Typography requires each line height to be at least its font size; these constants meet
     * that, 11 against 10.
     */
    static final double CARD_TITLE_FONT_SIZE = 10.0;
    static final double CARD_TITLE_LINE_HEIGHT = 11.0;
    static final double CARD_BODY_FONT_SIZE = 9.0;
    static final double CARD_BODY_LINE_HEIGHT = 9.0;
    static final double CARD_EXTRA_TEXT_FONT_SIZE = 9.0;
    static final double CARD_EXTRA_TEXT_LINE_HEIGHT = 9.0;
    static final double CONTROL_FONT_SIZE = 9.0;
    static final double CONTROL_LINE_HEIGHT = 9.0;

    // Width of the native slider thumb in logical GUI units.
    static final double NATIVE_SLIDER_THUMB_SPAN = 8.0;

    private SettingsUiResponsiveTokens() {
    }

    /**
     * Treats the panel rect as fractions of the GUI size; for example, panel x 0.1 and width 0.8
     * at GUI width 1000 give a frame at x 100 that is 800 wide. Frame rejects a negative origin or
     * a non-positive size, so a panel rect with zero width throws.
     */
    static Snapshot resolve(int guiWidth, int guiHeight, SettingsUiLayoutStore.Layout layout) {
        Objects.requireNonNull(layout, "layout");
        if (guiWidth <= 0 || guiHeight <= 0) {
            throw new IllegalArgumentException("Settings GUI dimensions must be positive");
        }

        SettingsUiLayoutStore.Rect panel = layout.rect("panel");
        Frame frame = new Frame(
            panel.x() * guiWidth,
            panel.y() * guiHeight,
            panel.width() * guiWidth,
            panel.height() * guiHeight
        );
        // The panel rect is passed along with the frame because the footer height is computed from
        // the footer's share of the panel height.
        return resolve(guiWidth, guiHeight, layout, panel, frame);
    }

    /**
     * Above the large-window height threshold, centers a frame covering a
     * fixed fraction of the GUI; otherwise uses the layout's panel rect.
     */
    static Snapshot resolve(
        int guiWidth,
        int guiHeight,
        int physicalWindowHeight,
        SettingsUiLayoutStore.Layout layout
    ) {
        Objects.requireNonNull(layout, "layout");
        if (guiWidth <= 0 || guiHeight <= 0) {
            throw new IllegalArgumentException("Settings GUI dimensions must be positive");
        }
        if (physicalWindowHeight <= 0) {
            throw new IllegalArgumentException("Physical Settings window height must be positive");
        }
        // At or below the threshold this is the same as the three-argument resolve; the physical
        // height plays no other part.
        if (physicalWindowHeight <= LARGE_WINDOW_HEIGHT_THRESHOLD) {
            return resolve(guiWidth, guiHeight, layout);
        }
        SettingsUiLayoutStore.Rect panel = layout.rect("panel");
        // For a 1280 by 720 GUI, the frame is 768 by 432 at 256, 144. The panel rect no longer
        // sets the frame, but it is still passed on for the footer ratio.
        double frameWidth = guiWidth * LARGE_WINDOW_FRAME_FRACTION;
        double frameHeight = guiHeight * LARGE_WINDOW_FRAME_FRACTION;
        Frame frame = new Frame(
            (guiWidth - frameWidth) * 0.5,
            (guiHeight - frameHeight) * 0.5,
            frameWidth,
            frameHeight
        );
        return resolve(guiWidth, guiHeight, layout, panel, frame);
    }

    /**
     * Builds every Snapshot section from one frame. Because each record validates its values,
     * layout metrics that are out of range surface here as an IllegalArgumentException from the
     * matching constructor.
     */
    private static Snapshot resolve(
        int guiWidth,
        int guiHeight,
        SettingsUiLayoutStore.Layout layout,
        SettingsUiLayoutStore.Rect panel,
        Frame frame
    ) {
        // The frame scales x and y are 1 when the frame matches the reference frame. Shell,
        // header, rail and footer spacing multiply by these. Content, card and slider values use
        // the viewport factors instead, which compare the whole GUI with 960 by 540 and ignore the
        // frame.
        double x = frame.width / REFERENCE_FRAME_WIDTH;
        double y = frame.height / REFERENCE_FRAME_HEIGHT;
        double viewportX = guiWidth / REFERENCE_GUI_WIDTH;
        double viewportY = guiHeight / REFERENCE_GUI_HEIGHT;
        // u is the smaller frame scale and visual floors it at 0.72. This method only stores both
        // in Scales and uses neither itself.
        double u = Math.min(x, y);
        double visual = Math.max(u, 0.72);
        Scales scales = new Scales(x, y, u, visual);

        SettingsUiLayoutStore.Rect sidebar = layout.rect("sidebar");
        SettingsUiLayoutStore.Rect content = layout.rect("content");
        SettingsUiLayoutStore.Rect footer = layout.rect("footer");
        SettingsUiLayoutStore.Metrics metrics = layout.metrics();

        // The sidebar's share of the combined sidebar and content width, clamped to the range Rail
        // accepts. For example, widths 0.25 and 0.5 give 0.333. If both widths are zero the ratio
        // is NaN, Math.min and Math.max keep NaN, and Rail throws.
        double rawFraction = sidebar.width() / (sidebar.width() + content.width());
        double railFraction = Math.max(0.20, Math.min(0.42, rawFraction));
        // Scales a 24-unit action by y with the hit floor applied: at y 0.5 the result is 12,
        // raised to 14.
        double actionHeight = hitControlHeight(24.0, y);
        // hitControlHeight throws unless the button height metric is finite and positive.
        double footerActionHeight = hitControlHeight(metrics.buttonHeightPixels(), y);

        // The header height is at least the action height, and the search cue is capped at the
        // action height minus 2, so Header's containment checks pass; because the action height is
        // at least 14, that cap is at least 12. Each floor in Content and Card equals that
        // record's minimum. The footer height is the footer's share of the panel applied to the
        // frame height: footer 0.1, panel 0.8 and frame height 400 give 50, never less than the
        // footer action height.
        return new Snapshot(
            frame,
            scales,
            new Shell(12.0 * x, 12.0 * y, 8.0 * y, 10.0 * x),
            new Header(
                Math.max(30.0 * y, actionHeight),
                6.0 * x,
                actionHeight,
                72.0 * x,
                48.0 * x,
                metrics.controlWidth(),
                Math.max(4.0, 7.0 * x),
                Math.min(actionHeight - 2.0, Math.max(6.0, 8.0 * y)),
                Math.max(2.0, 4.0 * x)
            ),
            new Rail(
                railFraction,
                metrics.navigationWidth(),
                8.0 * x,
                8.0 * y,
                hitControlHeight(metrics.buttonHeightPixels(), y),
                metrics.buttonGapPixels() * y,
                16.0 * y,
                11.0 * y,
                metrics.scrollWheelPixels() * y
            ),
            new Content(
                Math.max(14.0, 24.0 * viewportY),
                Math.max(4.0, 10.0 * viewportX),
                Math.max(3.0, 6.0 * viewportY),
                Math.max(4.0, 11.0 * viewportY),
                Math.max(3.0, 6.0 * viewportY)
            ),
            new Card(
                22.0 * viewportX,
                19.0 * viewportY,
                Math.max(4.0, 16.0 * viewportX),
                Math.max(2.0, 3.0 * viewportY),
                Math.max(11.0, 18.0 * viewportY),
                Math.max(18.0, 24.0 * viewportY),
                Math.max(11.0, 14.0 * viewportY),
                Math.max(14.0, metrics.buttonHeightPixels() * viewportY),
                Math.max(2.0, metrics.buttonGapPixels() * viewportY),
                metrics.controlWidth()
            ),
            new Typography(
                CARD_TITLE_FONT_SIZE,
                CARD_TITLE_LINE_HEIGHT,
                CARD_BODY_FONT_SIZE,
                CARD_BODY_LINE_HEIGHT,
                CARD_EXTRA_TEXT_FONT_SIZE,
                CARD_EXTRA_TEXT_LINE_HEIGHT,
                CONTROL_FONT_SIZE,
                CONTROL_LINE_HEIGHT,
                Math.max(3.0, 6.0 * viewportX),
                NATIVE_SLIDER_THUMB_SPAN,
                Math.max(2.0, 3.0 * viewportX)
            ),
            new Footer(
                Math.max(footerActionHeight, frame.height * footer.height() / panel.height()),
                footerActionHeight,
                Math.max(4.0, 8.0 * x),
                8.0 * x
            )
        );
    }

    /**
     * Uses the 18-unit default: at y 0.7 the result is 12.6, raised to 14.
     */
    static double hitControlHeight(double yScale) {
        return hitControlHeight(DEFAULT_CONTROL_HEIGHT, yScale);
    }

    /**
     * Rejects NaN, infinite and non-positive inputs before scaling; 18 at y 1.5 gives 27.
     */
    static double hitControlHeight(double referenceHeight, double yScale) {
        if (!Double.isFinite(referenceHeight) || referenceHeight <= 0.0) {
            throw new IllegalArgumentException("Reference control height must be positive");
        }
        if (!Double.isFinite(yScale) || yScale <= 0.0) {
            throw new IllegalArgumentException("Settings y scale must be positive");
        }
        return Math.max(referenceHeight * yScale, MINIMUM_HIT_HEIGHT);
    }

    /**
     * Adds the title, one gap, the description, and then one gap plus one extent for each extra
     * text. With title 18, gap 3, description 24 and extent 14, two extra texts give 18 + 3 + 24 +
     * 2 × 17 = 79.
     */
    static double copyHeight(Card card, int extraTextCount) {
        Card checked = Objects.requireNonNull(card, "card");
        requireNonNegativeCount(extraTextCount, "Extra-text");
        return checked.titleExtentY()
            + checked.copyGapY()
            + checked.descriptionExtentY()
            + extraTextCount * (checked.copyGapY() + checked.extraTextExtentY());
    }

    /**
     * Places a gap only between controls, so zero controls return 0 rather than minus one gap.
     * Three controls of 20 with gap 4 give 60 + 8 = 68.
     */
    static double stackedControlHeight(Card card, int controlCount) {
        Card checked = Objects.requireNonNull(card, "card");
        requireNonNegativeCount(controlCount, "Control");
        return controlCount == 0
            ? 0.0
            : controlCount * checked.controlHeightY()
                + (controlCount - 1) * checked.controlGapY();
    }

    /**
     * Copy and controls share one height band, so the taller column counts, plus padding above and
     * below. With padding 19 and the columns above, the result is 38 + max(79, 68) = 117. Each
     * helper validates its own count.
     */
    static double totalCardHeight(Card card, int controlCount, int extraTextCount) {
        Card checked = Objects.requireNonNull(card, "card");
        return 2.0 * checked.paddingY()
            + Math.max(
                copyHeight(checked, extraTextCount),
                stackedControlHeight(checked, controlCount)
            );
    }

    /**
     * Converts a native text width, plus a 4-unit margin, into the width it
     * needs after the backend font scale is applied.
     */
    static double retainedTextNeed(
        double nativeTextWidth,
        double fontSize,
        double nativeFontLineHeight
    ) {
        // With width 50, font 10 and native line height 9, the scale is about 1.111 and the need
        // about 1.111 × 54, or 60.
        requireNonNegativeFinite(nativeTextWidth, "Native text width");
        return backendTextScale(fontSize, nativeFontLineHeight) * (nativeTextWidth + 4.0);
    }

    /**
     * Ratio of requested font size to native line height, clamped to 0.5 through 3. Font 9 on 9
     * gives 1; font 36 gives 4, clamped to 3.
     */
    static double backendTextScale(double fontSize, double nativeFontLineHeight) {
        requirePositive(fontSize, "fontSize");
        requirePositive(nativeFontLineHeight, "nativeFontLineHeight");
        return Math.max(0.5, Math.min(3.0, fontSize / nativeFontLineHeight));
    }

    /**
     * Converts logical text bounds into the largest unscaled text width that
     * still fits once the backend font scale is applied, less a 4-unit margin.
     */
    static int backendAvailableTextWidth(
        double boundsWidth,
        double fontSize,
        double nativeFontLineHeight
    ) {
        requireNonNegativeFinite(boundsWidth, "Text bounds width");
        double scale = backendTextScale(fontSize, nativeFontLineHeight);
        // Floors before subtracting the margin and never returns a negative value. Bounds 100 at
        // scale 2 give 50 − 4 = 46; bounds 6 at scale 2 give 3 − 4, which becomes 0.
        return Math.max(0, (int) Math.floor(boundsWidth / scale) - 4);
    }

    /**
     * Returns how many text rows fit into the given extent; at least one for a
     * non-empty extent.
     */
    static int lineCapacity(
        double extentY,
        double fontSize,
        double nativeFontLineHeight,
        double typographyLineHeight
    ) {
        requireNonNegativeFinite(extentY, "Text extent");
        requirePositive(typographyLineHeight, "typographyLineHeight");
        // The scale is computed before the zero check, so bad font values throw even when the
        // extent is zero.
        double scale = backendTextScale(fontSize, nativeFontLineHeight);
        if (extentY == 0.0) {
            return 0;
        }
        // A row advances by whichever is larger, the rendered glyph height or the typography line
        // height. Extent 30 with scale 1 and line height 11 fits floor(2.72) = 2 rows; extent 5
        // still reports 1 row.
        double renderedFontHeight = nativeFontLineHeight * scale;
        double lineAdvance = Math.max(renderedFontHeight, typographyLineHeight);
        return Math.max(1, (int) Math.floor(extentY / lineAdvance));
    }

    static double controlTextBudget(double controlWidth, double insetX) {
        requireNonNegativeFinite(controlWidth, "Control width");
        requireNonNegativeFinite(insetX, "Control text inset");
        // The inset is taken from both sides: width 100 with inset 6 leaves 88. Insets wider than
        // the control leave 0 instead of a negative budget.
        return Math.max(0.0, controlWidth - 2.0 * insetX);
    }

    /**
     * Returns the index of the first candidate text width that fits the
     * control's text budget at the resolved font scale, or -1 if none fits.
     */
    static int firstFittingCandidate(
        double controlWidth,
        double insetX,
        double fontSize,
        double nativeFontLineHeight,
        double... nativeCandidateWidths
    ) {
        // The budget and available width are computed before the candidates are checked, so bad
        // widths or font values throw first.
        double textBoundsWidth = controlTextBudget(controlWidth, insetX);
        int availableWidth = backendAvailableTextWidth(
            textBoundsWidth,
            fontSize,
            nativeFontLineHeight
        );
        // Catches an explicit null array as well as an empty argument list.
        if (nativeCandidateWidths == null || nativeCandidateWidths.length == 0) {
            throw new IllegalArgumentException("At least one text candidate is required");
        }
        // Every candidate is validated before any is compared, so a bad later entry throws even
        // when an earlier one would fit.
        for (double candidateWidth : nativeCandidateWidths) {
            requireNonNegativeFinite(candidateWidth, "Candidate text width");
        }
        // The order of candidates is the order of preference: the first that fits wins, not the
        // widest. Control 100, inset 6 and font 9 give 84 available, so candidates 120, 80 and 40
        // return index 1.
        for (int index = 0; index < nativeCandidateWidths.length; index++) {
            if (nativeCandidateWidths[index] <= availableWidth) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the thumb's horizontal center for a normalized slider value.
     */
    static double sliderThumbCenterX(
        double controlWidth,
        double normalizedValue,
        double thumbSpanX
    ) {
        requireNativeThumbGeometry(controlWidth, thumbSpanX);
        if (!Double.isFinite(normalizedValue)
            || normalizedValue < 0.0
            || normalizedValue > 1.0) {
            throw new IllegalArgumentException(
                "Slider normalized value must be from zero to one"
            );
        }
        // Maps values 0 through 1 so that the thumb stays inside the control. Width 100 with span
        // 8 gives a center of 4 at 0, 50 at 0.5 and 96 at 1.
        return thumbSpanX * 0.5 + normalizedValue * (controlWidth - thumbSpanX);
    }

    /**
     * Picks the free span on one side of the thumb for slider text: the side
     * where the text fits if only one does, otherwise the wider side (the
     * right one on a tie).
     */
    static SliderFreeSpan sliderFreeSpan(
        double controlWidth,
        double thumbCenterX,
        double thumbSpanX,
        double textGapX,
        double insetX,
        double requiredTextWidth
    ) {
        requireNativeThumbGeometry(controlWidth, thumbSpanX);
        requireNonNegativeFinite(thumbCenterX, "Slider thumb center");
        requireNonNegativeFinite(textGapX, "Slider text gap");
        requireNonNegativeFinite(insetX, "Slider text inset");
        requireNonNegativeFinite(requiredTextWidth, "Required slider text width");

        double thumbHalf = thumbSpanX * 0.5;
        // The accepted range is the same one sliderThumbCenterX produces.
        if (thumbCenterX < thumbHalf || thumbCenterX > controlWidth - thumbHalf) {
            throw new IllegalArgumentException("Slider thumb must remain completely inside the control");
        }

        // The inset is capped at half the width so that interiorRight never falls left of
        // interiorLeft.
        double interiorLeft = Math.min(insetX, controlWidth * 0.5);
        double interiorRight = Math.max(interiorLeft, controlWidth - interiorLeft);
        double thumbLeft = thumbCenterX - thumbHalf;
        double thumbRight = thumbCenterX + thumbHalf;
        // Right edge of the free span left of the thumb: the thumb's left edge less the gap,
        // clamped into the interior.
        double leftRight = Math.max(
            interiorLeft,
            Math.min(interiorRight, thumbLeft - textGapX)
        );
        // Left edge of the free span right of the thumb: the thumb's right edge plus the gap,
        // clamped into the interior.
        double rightLeft = Math.min(
            interiorRight,
            Math.max(interiorLeft, thumbRight + textGapX)
        );
        double leftWidth = Math.max(0.0, leftRight - interiorLeft);
        double rightWidth = Math.max(0.0, interiorRight - rightLeft);

        // Width 100, inset 6, center 50, span 8 and gap 3 give spans of 6 to 43 and 57 to 94, each
        // 37 wide. A required width of 30 fits both, the tie picks the right span at x 57, and
        // fits is true. A width of 40 fits neither, the right span is still chosen, and fits is
        // false.
        boolean leftFits = requiredTextWidth <= leftWidth;
        boolean rightFits = requiredTextWidth <= rightWidth;
        boolean afterThumb = leftFits == rightFits
            ? rightWidth >= leftWidth
            : rightFits;
        // The left span always starts at the interior's left edge.
        double selectedX = afterThumb ? rightLeft : interiorLeft;
        double selectedWidth = afterThumb ? rightWidth : leftWidth;
        return new SliderFreeSpan(
            selectedX,
            selectedWidth,
            afterThumb,
            requiredTextWidth <= selectedWidth
        );
    }

    /**
     * Allows a thumb exactly as wide as the control, which leaves a single valid center.
     */
    private static void requireNativeThumbGeometry(double controlWidth, double thumbSpanX) {
        requireNonNegativeFinite(controlWidth, "Slider width");
        requirePositive(thumbSpanX, "thumbSpanX");
        if (controlWidth < thumbSpanX) {
            throw new IllegalArgumentException("Slider width must contain the complete native thumb");
        }
    }

    private static void requireNonNegativeCount(int count, String label) {
        if (count < 0) {
            throw new IllegalArgumentException(label + " count must be non-negative");
        }
    }

    /**
     * Its constructor only rejects null sections; each section record checks its own ranges.
     */
    record Snapshot(
        Frame frame,
        Scales scales,
        Shell shell,
        Header header,
        Rail rail,
        Content content,
        Card card,
        Typography typography,
        Footer footer
    ) {
        Snapshot {
            frame = Objects.requireNonNull(frame, "frame");
            scales = Objects.requireNonNull(scales, "scales");
            shell = Objects.requireNonNull(shell, "shell");
            header = Objects.requireNonNull(header, "header");
            rail = Objects.requireNonNull(rail, "rail");
            content = Objects.requireNonNull(content, "content");
            card = Objects.requireNonNull(card, "card");
            typography = Objects.requireNonNull(typography, "typography");
            footer = Objects.requireNonNull(footer, "footer");
        }
    }

    /**
     * Resolve multiplies positive constants by the frame scales, and Scales guarantees those are
     * positive, so these checks hold for any frame that resolve accepts.
     */
    record Shell(double rootInsetX, double rootInsetY, double rowGapY, double bodyGapX) {
        Shell {
            requirePositive(rootInsetX, "rootInsetX");
            requirePositive(rootInsetY, "rootInsetY");
            requirePositive(rowGapY, "rowGapY");
            requirePositive(bodyGapX, "bodyGapX");
        }
    }

    /**
     * resolve fills searchMinimumWidthFraction from the metrics' controlWidth, so that metric must
     * lie above 0 and at most 1.
     */
    record Header(
        double heightY,
        double actionGapX,
        double actionHeightY,
        double securityActionTargetWidthX,
        double lockActionMinimumWidthX,
        double searchMinimumWidthFraction,
        double searchInsetX,
        double searchCueSizeY,
        double searchCueGapX
    ) {
        Header {
            requirePositive(heightY, "heightY");
            requirePositive(actionGapX, "actionGapX");
            requirePositive(actionHeightY, "actionHeightY");
            requirePositive(securityActionTargetWidthX, "securityActionTargetWidthX");
            requirePositive(lockActionMinimumWidthX, "lockActionMinimumWidthX");
            requirePositive(searchInsetX, "searchInsetX");
            requirePositive(searchCueSizeY, "searchCueSizeY");
            requirePositive(searchCueGapX, "searchCueGapX");
            if (!Double.isFinite(searchMinimumWidthFraction)
                || searchMinimumWidthFraction <= 0.0
                || searchMinimumWidthFraction > 1.0) {
                throw new IllegalArgumentException(
                    "Search minimum width fraction must be from zero to one"
                );
            }
            if (heightY < actionHeightY) {
                throw new IllegalArgumentException("Header height must contain its action");
            }
            if (searchCueSizeY > actionHeightY) {
                throw new IllegalArgumentException("Search action must contain its cue");
            }
        }
    }

    /**
     * The fraction range matches the clamp in resolve. navigationWidthFraction comes directly from
     * the metrics' navigationWidth.
     */
    record Rail(
        double fraction,
        double navigationWidthFraction,
        double insetX,
        double insetY,
        double itemHeightY,
        double itemGapY,
        double groupLabelExtentY,
        double runtimeLineExtentY,
        double wheelDistanceY
    ) {
        Rail {
            if (!Double.isFinite(fraction) || fraction < 0.20 || fraction > 0.42) {
                throw new IllegalArgumentException("Rail fraction must be from 0.20 through 0.42");
            }
            if (!Double.isFinite(navigationWidthFraction)
                || navigationWidthFraction <= 0.0
                || navigationWidthFraction > 1.0) {
                throw new IllegalArgumentException(
                    "Navigation width fraction must be from zero to one"
                );
            }
            requirePositive(insetX, "insetX");
            requirePositive(insetY, "insetY");
            requirePositive(itemHeightY, "itemHeightY");
            if (itemHeightY < MINIMUM_HIT_HEIGHT) {
                throw new IllegalArgumentException("Rail item height must meet the hit floor");
            }
            requirePositive(itemGapY, "itemGapY");
            requirePositive(groupLabelExtentY, "groupLabelExtentY");
            requirePositive(runtimeLineExtentY, "runtimeLineExtentY");
            requirePositive(wheelDistanceY, "wheelDistanceY");
        }
    }

    /**
     * Each minimum equals the floor that resolve applies, so small viewports clamp instead of
     * throwing.
     */
    record Content(
        double headingExtentY,
        double dividerLabelGapX,
        double headingCardsGapY,
        double cardGapY,
        double groupGapY
    ) {
        Content {
            requireMinimum(headingExtentY, 14.0, "headingExtentY");
            requireMinimum(dividerLabelGapX, 4.0, "dividerLabelGapX");
            requireMinimum(headingCardsGapY, 3.0, "headingCardsGapY");
            requireMinimum(cardGapY, 4.0, "cardGapY");
            requireMinimum(groupGapY, 3.0, "groupGapY");
        }
    }

    /**
     * The minimums mirror the floors in resolve; paddingX and paddingY have no floor and need only
     * be positive. controlWidthFraction comes from the metrics' controlWidth.
     */
    record Card(
        double paddingX,
        double paddingY,
        double columnGapX,
        double copyGapY,
        double titleExtentY,
        double descriptionExtentY,
        double extraTextExtentY,
        double controlHeightY,
        double controlGapY,
        double controlWidthFraction
    ) {
        Card {
            requirePositive(paddingX, "paddingX");
            requirePositive(paddingY, "paddingY");
            requireMinimum(columnGapX, 4.0, "columnGapX");
            requireMinimum(copyGapY, 2.0, "copyGapY");
            requireMinimum(titleExtentY, 11.0, "titleExtentY");
            requireMinimum(descriptionExtentY, 18.0, "descriptionExtentY");
            requireMinimum(extraTextExtentY, 11.0, "extraTextExtentY");
            requireMinimum(controlHeightY, 14.0, "controlHeightY");
            requireMinimum(controlGapY, 2.0, "controlGapY");
            if (!Double.isFinite(controlWidthFraction)
                || controlWidthFraction <= 0.0
                || controlWidthFraction > 1.0) {
                throw new IllegalArgumentException("controlWidthFraction must be from zero to one");
            }
        }
    }

    /**
     * Each line height must be at least its font size; the slider thumb span is the fixed native
     * width.
     */
    record Typography(
        double titleSize,
        double titleLineHeight,
        double bodySize,
        double bodyLineHeight,
        double extraTextSize,
        double extraTextLineHeight,
        double controlSize,
        double controlLineHeight,
        double controlInsetX,
        double sliderThumbSpanX,
        double sliderTextGapX
    ) {
        Typography {
            requirePositive(titleSize, "titleSize");
            requireMinimum(titleLineHeight, titleSize, "titleLineHeight");
            requirePositive(bodySize, "bodySize");
            requireMinimum(bodyLineHeight, bodySize, "bodyLineHeight");
            requirePositive(extraTextSize, "extraTextSize");
            requireMinimum(extraTextLineHeight, extraTextSize, "extraTextLineHeight");
            requirePositive(controlSize, "controlSize");
            requireMinimum(controlLineHeight, controlSize, "controlLineHeight");
            requirePositive(controlInsetX, "controlInsetX");
            requirePositive(sliderThumbSpanX, "sliderThumbSpanX");
            requirePositive(sliderTextGapX, "sliderTextGapX");
        }
    }

    /**
     * fits records whether the required width fits the chosen span; right() gives that span's end
     * coordinate.
     */
    record SliderFreeSpan(double x, double width, boolean afterThumb, boolean fits) {
        SliderFreeSpan {
            requireNonNegativeFinite(x, "Slider free-span x");
            requireNonNegativeFinite(width, "Slider free-span width");
        }

        double right() {
            return x + width;
        }
    }

    /**
     * Besides the positive checks, the height must be at least the action height; resolve meets
     * this through its Math.max.
     */
    record Footer(double heightY, double actionHeightY, double actionInsetX, double actionGapX) {
        Footer {
            requirePositive(heightY, "heightY");
            requirePositive(actionHeightY, "actionHeightY");
            requirePositive(actionInsetX, "actionInsetX");
            requirePositive(actionGapX, "actionGapX");
            if (heightY < actionHeightY) {
                throw new IllegalArgumentException("Footer height must contain its action");
            }
        }
    }

    /**
     * Double.isFinite is false for NaN and both infinities, so all three are rejected together
     * with zero and negatives.
     */
    private static void requirePositive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be finite and positive");
        }
    }

    private static void requireNonNegativeFinite(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * The message prints the minimum as a double, for example "at least 14.0".
     */
    private static void requireMinimum(double value, double minimum, String name) {
        if (!Double.isFinite(value) || value < minimum) {
            throw new IllegalArgumentException(name + " must be finite and at least " + minimum);
        }
    }

    /**
     * The origin may be zero but the size must be positive; any NaN or infinite value fails.
     */
    record Frame(double x, double y, double width, double height) {
        Frame {
            if (!Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(width)
                || !Double.isFinite(height)
                || x < 0.0
                || y < 0.0
                || width <= 0.0
                || height <= 0.0) {
                throw new IllegalArgumentException(
                    "Resolved settings frame must be finite and positive"
                );
            }
        }
    }

    /**
     * Every value is compared with zero, so a frame scale of zero or NaN fails here before any
     * section is built.
     */
    record Scales(double x, double y, double u, double visual) {
        Scales {
            if (!Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(u)
                || !Double.isFinite(visual)
                || x <= 0.0
                || y <= 0.0
                || u <= 0.0
                || visual <= 0.0) {
                throw new IllegalArgumentException("Resolved Settings scales must be finite and positive");
            }
        }
    }
}
