package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.minecraft.compat.NativeBlit;
import dev.sybevex.editor.minecraft.compat.NativePipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Compact settings control for one of the canonical client-local audience modes.
 */
final class SybevexAudienceSelector extends net.minecraft.class_339 {
    private static final NativePipeline PIPELINE = NativePipeline.GUI_TEXTURED;
    /** Selection key for a state that is not one of the canonical audience modes. */
    private static final String CUSTOM_KEY = "custom";
    private static final String CUSTOM_LABEL = "Custom";
    /**
     * Segment index i always maps to MODES[i], so this order fixes the left-to-right segment
     * order.
     */
    private static final LocalClientSettingsStore.AudienceMode[] MODES = LocalClientSettingsStore.AudienceMode.values();
    private static final SelectorPalette SETTINGS_PALETTE = new SelectorPalette(
        0xFFF4F4F5, 0xFFA1A1AA, 0xFF9B6ADD,
        0xFF8054B7, 0xFF9E73D2, 0xFF27272A, 0xFF27272A);

    private final String label;
    private final int optionColumnWidth;
    private final Consumer<LocalClientSettingsStore.AudienceMode> change;
    private LocalClientSettingsStore.AudienceMode selected;
    /** Whether the stored preferences no longer match a canonical mode. */
    private boolean customSelected;

    SybevexAudienceSelector(int x, int y, int width, int height, int optionColumnWidth, String label,
            LocalClientSettingsStore.AudienceMode selected, Consumer<LocalClientSettingsStore.AudienceMode> change) {
        // Rejects a null mode before its key is read.
        this(x, y, width, height, optionColumnWidth, label,
            Objects.requireNonNull(selected, "selected").key(), change);
    }

    /**
     * Creates a selector whose stored preferences may match a canonical mode or require the custom key.
     *
     * @param x left coordinate used for geometry and mouse hit-testing
     * @param y top coordinate used for geometry and mouse hit-testing
     * @param width widget width; this constructor does not clamp it
     * @param height widget height; this constructor does not clamp it
     * @param optionColumnWidth caller-selected preferred option-column width; rendering may widen it
     *                          for readability
     * @param label setting label
     * @param selectionKey current canonical mode key, or {@code "custom"}
     * @param change notified only when a canonical segment changes
     */
    SybevexAudienceSelector(int x, int y, int width, int height, int optionColumnWidth, String label,
            String selectionKey, Consumer<LocalClientSettingsStore.AudienceMode> change) {
        super(x, y, width, height, net.minecraft.class_2561.method_43473());
        this.label = Objects.requireNonNull(label, "label");
        // Keeps the preferred width positive.
        this.optionColumnWidth = Math.max(1, optionColumnWidth);
        var checkedSelectionKey = Objects.requireNonNull(selectionKey, "selectionKey");
        // For the custom key this is null. It stays null only while customSelected is true, and
        // every use of selected checks that flag first.
        this.selected = modeForKey(checkedSelectionKey);
        this.customSelected = CUSTOM_KEY.equals(checkedSelectionKey);
        this.change = Objects.requireNonNull(change, "change");
        updateMessage();
    }

    @Override
    protected void method_48579(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        var font = net.minecraft.class_310.method_1551().field_1772;
        var theme = WardrobeUiThemeRuntime.current();
        // The setting label shares its row with the segmented mode choice control.
        var palette = settingsPalette();
        var layout = layout(font);
        int labelColor = SybevexMenuButton.applyOpacity(palette.text(), field_22765);
        int dividerColor = SybevexMenuButton.applyOpacity(palette.muted(), field_22765);
        context.method_51433(font, renderedLabelForKey(label, currentSelectionKey()),
            layout.labelX(), layout.labelY(), labelColor, false);
        for (int index = 0; index < layout.segments().size(); index++) {
            var segment = layout.segments().get(index);
            var mode = MODES[index];
            // In the custom state selected is null, so no segment shows as selected.
            boolean segmentSelected = mode == selected;
            boolean segmentHovered = segment.contains(mouseX, mouseY);
            // A focused, selected segment is painted as hovered so keyboard focus stays visible.
            var paint = segmentPaint(segmentSelected,
                segmentHovered || segmentSelected && method_25370());
                // Unselected, unhovered segments draw only their text.
                if (paint.surfaceVisible()) {
                NativeBlit.blitSprite(context, PIPELINE,
                        segmentSelected ? theme.menuButtonHoverSprite() : theme.menuButtonSprite(),
                    segment.left(), segment.top(), segment.width(), segment.height(),
                    SybevexMenuButton.applyOpacity(paint.fillArgb(), field_22765));
                NativeBlit.blitSprite(context, PIPELINE, theme.borderSprite(),
                    segment.left(), segment.top(), segment.width(), segment.height(),
                    SybevexMenuButton.applyOpacity(paint.borderArgb(), field_22765));
            }
            context.method_25300(font, mode.label(), segment.left() + segment.width() / 2,
                segment.textY(), SybevexMenuButton.applyOpacity(paint.textArgb(),
                    field_22765));
            // Dividers sit at a segment's right edge inside the dividerSpan gap, so none follows
            // the last segment.
            if (index + 1 < layout.segments().size()) {
                context.method_51433(font, "|", segment.right(), segment.textY(), dividerColor, false);
            }
        }
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        var event = NativeInput.mouse(mouseX, mouseY, 0);
        NativeInput.doubleClick(this, event);
        // Hit-tests on x only. Clicks on the label or in a divider gap find no segment and are
        // ignored.
        var segment = layout(net.minecraft.class_310.method_1551().field_1772).segmentAt(event.x());
        if (segment != null) select(MODES[segment.index()]);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        var event = new NativeInput.KeyEvent(keyCode, scanCode, modifiers);
        // Keys are not consumed while the widget is inactive or hidden.
        if (!field_22763 || !field_22764) return false;
        LocalClientSettingsStore.AudienceMode next;
        // From custom, left leaves to DISABLED, and right or confirm leaves to ENABLED. Other keys
        // are not consumed.
        if (customSelected && event.isLeft()) {
            next = customKeyboardExit(true);
        } else if (customSelected && (event.isRight() || event.isConfirmation())) {
            next = customKeyboardExit(false);
        } else if (customSelected) {
            return false;
        } else if (event.isLeft()) {
            next = previous(selected);
        } else if (event.isRight() || event.isConfirmation()) {
            next = selected.next();
        } else {
            return false;
        }
        method_25354(net.minecraft.class_310.method_1551().method_1483());
        select(next);
        return true;
    }

    @Override
    protected void method_47399(net.minecraft.class_6382 output) {
        method_37021(output);
    }

    private void select(LocalClientSettingsStore.AudienceMode mode) {
        var checkedMode = Objects.requireNonNull(mode, "mode");
        // Choosing the current canonical mode again does nothing. Leaving custom always notifies.
        if (!customSelected && checkedMode == selected) return;
        selected = checkedMode;
        customSelected = false;
        updateMessage();
        // State and narration are updated before the callback runs.
        change.accept(checkedMode);
    }

    private void updateMessage() {
        method_25355(net.minecraft.class_2561.method_43470(selectionNarration(label,
            customSelected ? CUSTOM_KEY : selected.key())));
    }

    private SelectorLayout layout(net.minecraft.class_327 font) {
        int left = method_46426() + 3;
        int labelWidth = font.method_1727(renderedLabelForKey(label, currentSelectionKey()));
        int dividerWidth = font.method_1727("|");
        // Minimum width is two dividers plus 4px, plus each label with 4px padding. With a 1px
        // divider and labels of 20 and 30px, that is 2 + 4 + 24 + 34 = 64.
        int minimumColumnWidth = dividerWidth * 2 + 4;
        for (var mode : MODES) minimumColumnWidth += font.method_1727(mode.label()) + 4;
        // Space right of the label with a 4px gap, and at least 1px.
        int maximumColumnWidth = Math.max(1, method_55442() - left - labelWidth - 4);
        // The preferred width is widened to fit the labels but never beyond the room beside the
        // label, so a cramped row may clip its labels.
        int columnWidth = Math.min(maximumColumnWidth,
            Math.max(optionColumnWidth, minimumColumnWidth));
        // Segments end at the widget's right edge.
        int modeLeft = rightAlignedStart(method_55442(), columnWidth);
        int top = method_46427();
        int bottom = top + method_25364();
        int labelY = top + (bottom - top - font.field_2000) / 2;
        int textY = labelY;
        int dividerSpan = dividerWidth + 2;
        // Width left after the divider gaps, kept to at least one pixel per segment.
        int remainingWidth = Math.max(MODES.length,
            columnWidth - dividerSpan * (MODES.length - 1));
        int remainingColumnWidth = remainingWidth;
        int segmentLeft = modeLeft;
        var segments = new ArrayList<Segment>(MODES.length);
        for (int index = 0; index < MODES.length; index++) {
            // Splits what remains over the segments still to place, so later segments absorb the
            // remainder and the widths sum exactly. For example, 100 over 3 gives 33, 33, 34.
            int segmentWidth = remainingColumnWidth / (MODES.length - index);
            remainingColumnWidth -= segmentWidth;
            segments.add(new Segment(index, segmentLeft, method_46427(),
                    segmentWidth, method_25364(), textY));
            segmentLeft += segmentWidth;
            if (index + 1 < MODES.length) segmentLeft += dividerSpan;
        }
        return new SelectorLayout(left, labelY, List.copyOf(segments));
    }

    /** Returns the key represented by the persisted preferences. */
    private String currentSelectionKey() {
        return customSelected ? CUSTOM_KEY : selected.key();
    }

    private record Segment(int index, int left, int top, int width, int height, int textY) {
        private int right() {
            return left + width;
        }

        private boolean contains(int x, int y) {
            return x >= left && x < right() && y >= top && y < top + height;
        }
    }

    private record SelectorLayout(int labelX, int labelY, List<Segment> segments) {
        private Segment segmentAt(double x) {
            for (var segment : segments) {
                if (x >= segment.left() && x < segment.right()) return segment;
            }
            return null;
        }
    }

    static int rightAlignedStart(int contentRight, int columnWidth) {
        return contentRight - columnWidth;
    }

    /**
     * Colour contract for the active settings selector.
     */
    record SelectorPalette(int text, int muted, int accent, int selectedIdle,
            int selectedHover, int hover, int border) {
    }

    /**
     * Surface paint used by the shared selector renderer.
     *
     * @param fillArgb fill colour
     * @param borderArgb border colour
     * @param textArgb segment text colour
     * @param surfaceVisible whether a background and border should be drawn
     */
    record SegmentPaint(int fillArgb, int borderArgb, int textArgb,
            boolean surfaceVisible) {
    }

    /** Returns the fixed colours of the settings selector. */
    static SelectorPalette settingsPalette() {
        return SETTINGS_PALETTE;
    }

    /** Chooses segment colours from its selected and hovered state; idle segments draw no surface. */
    static SegmentPaint segmentPaint(boolean selected, boolean hovered) {
        var palette = settingsPalette();
        if (selected) {
            return new SegmentPaint(hovered ? palette.selectedHover() : palette.selectedIdle(),
                    palette.accent(), palette.text(), true);
        }
        return hovered ? new SegmentPaint(palette.hover(), palette.border(),
                palette.text(), true) : new SegmentPaint(0, 0,
                        palette.muted(), false);
    }

    /** Moves one canonical step backwards, wrapping from the first mode to the last. */
    static LocalClientSettingsStore.AudienceMode previous(LocalClientSettingsStore.AudienceMode mode) {
        // floorMod wraps the first mode to the last instead of producing index -1.
        int index = Math.floorMod(mode.ordinal() - 1, MODES.length);
        return MODES[index];
    }

    /** Parses a selection key, mapping {@code "custom"} to {@code null}. */
    static LocalClientSettingsStore.AudienceMode modeForKey(String selectionKey) {
        var checkedKey = Objects.requireNonNull(selectionKey, "selectionKey");
        return CUSTOM_KEY.equals(checkedKey) ? null
            : LocalClientSettingsStore.AudienceMode.fromKey(checkedKey);
    }

    /** Returns the label of a canonical mode, or the fixed {@code "Custom"} label. */
    static String displayLabelForKey(String selectionKey) {
        var checkedKey = Objects.requireNonNull(selectionKey, "selectionKey");
        return CUSTOM_KEY.equals(checkedKey) ? CUSTOM_LABEL
            : LocalClientSettingsStore.AudienceMode.fromKey(checkedKey).label();
    }

    /**
     * Builds the selector label drawn to the left of the segmented controls.
     *
     * <p>A canonical mode keeps its colon and value segments. A custom
     * state instead names itself in the label because no segment is active.</p>
     */
    static String renderedLabelForKey(String label, String selectionKey) {
        var checkedLabel = Objects.requireNonNull(label, "label");
        var checkedKey = Objects.requireNonNull(selectionKey, "selectionKey");
        var displayLabel = displayLabelForKey(checkedKey);
        // A canonical mode shows only "label:" because its segment is highlighted. Custom names
        // itself, since no segment is.
        return CUSTOM_KEY.equals(checkedKey) ? checkedLabel + ": " + displayLabel
            : checkedLabel + ":";
    }

    /** Tests whether a selection corresponds to the requested canonical mode. */
    static boolean selectionMatchesMode(String selectionKey, LocalClientSettingsStore.AudienceMode mode) {
        return modeForKey(selectionKey) == Objects.requireNonNull(mode, "mode");
    }

    /** Produces the narration text for the selector. */
    static String selectionNarration(String label, String selectionKey) {
        return Objects.requireNonNull(label, "label") + " visibility: "
            + displayLabelForKey(selectionKey);
    }

    /** Converts directional navigation from custom into a canonical mode. */
    static LocalClientSettingsStore.AudienceMode customKeyboardExit(boolean leftward) {
        return leftward ? LocalClientSettingsStore.AudienceMode.DISABLED
            : LocalClientSettingsStore.AudienceMode.ENABLED;
    }
}
