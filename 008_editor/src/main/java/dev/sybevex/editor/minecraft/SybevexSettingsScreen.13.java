package dev.sybevex.editor.minecraft;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.UiRect;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.ToIntFunction;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/** Settings screen for the Sybevex editor. */
public final class SybevexSettingsScreen extends FabricRetainedUiScreen {

    private Category category = Category.CAMERA;
    /**
     * The initial tokens are resolved for a 960 by 540 surface.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens =
        SettingsUiResponsiveTokens.resolve(960, 540, uiLayout);

    private interface ResponsivePresentation {
        void refreshPresentation(
            class_327 font,
            SettingsUiResponsiveTokens.Typography typography,
            UiRect retainedClip);
    }

    /** Settings button whose visible text is fitted to its measured width. */
    static final class ResponsiveControlButton extends class_4185 implements ResponsivePresentation {
        private final ControlCopy copy;
        private final class_2561 semanticMessage;
        private class_327 presentationFont;
        private UiRect retainedClip;

        ResponsiveControlButton(
            final int x, final int y, final int width, final int height,
            final ControlCopy copy, final class_4241 onPress
        ) {
            // The compact text is only the starting label; refreshPresentation replaces it with
            // the best fit for the measured width.
            super(
                x, y, width, height, class_2561.method_43470(
                    Objects.requireNonNull(copy, "copy").compact()
                ),
                Objects.requireNonNull(onPress, "onPress"), field_40754
            );
            this.copy = copy;
            this.semanticMessage = class_2561.method_43470(copy.full());
            // The tooltip always carries the full text, whatever shorter form is visible.
            method_47400(class_7919.method_47407(semanticMessage));
        }

        @Override
        protected void method_48579(
            final class_332 graphics, final int mouseX, final int mouseY, final float tickDelta
        ) {
            final ControlButtonPaint paint = responsiveControlPaint(
                copy.key(), field_22763, field_22763 && method_25367()
            );
            // A button without a clip draws unclipped. The finally block only disables the scissor
            // when this method enabled one.
            final ScissorRect scissor = retainedClip == null ? null : retainedScissor(retainedClip);
            if (scissor != null) {
                NativeScissor.enable(
                    graphics, scissor.left(), scissor.top(), scissor.right(), scissor.bottom()
                );
            }
            try {
                // Both colors take the widget's current alpha so the skin fades with it.
                final int outline = SybevexMenuButton.applyOpacity(paint.outlineArgb(), field_22765);
                final int fill = SybevexMenuButton.applyOpacity(paint.fillArgb(), field_22765);
                SybevexSettingsButtonSkin.button(
                    graphics, method_46426(), method_46427(), method_25368(), method_25364(), fill,
                    outline
                );
                // The font is null until refreshPresentation has run, and then the default client
                // font is used.
                if (presentationFont == null) {
                    method_48589(
                        graphics, class_310.method_1551().field_1772,
                        SybevexMenuButton.applyOpacity(paint.textArgb(), field_22765)
                    );
                } else {
                    // Text is centred vertically, and Math.max keeps a font taller than the button
                    // pinned to its top edge. For example, height 20 with font height 9 gives an
                    // offset of 5.
                    graphics.method_27534(
                        presentationFont, method_25369(), method_46426() + method_25368() / 2,
                        method_46427() + Math.max(0, (method_25364() - presentationFont.field_2000) / 2),
                        SybevexMenuButton.applyOpacity(paint.textArgb(), field_22765)
                    );
                }
            } finally {
                if (scissor != null) {
                    graphics.method_44380();
                }
            }
        }

        @Override
        protected class_5250 method_25360() {
            // Narration reads the full text, not the fitted visible label.
            return method_32602(semanticMessage);
        }

        @Override
        public void refreshPresentation(
            final class_327 font,
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip
        ) {
            // The font is stored before fitting, so rendering uses the same font whose widths
            // chose the text.
            presentationFont = Objects.requireNonNull(font, "font");
            refreshPresentation(
                typography, retainedClip, presentationFont::method_1727
            );
        }

        /**
         * Measuring through a width function lets the text be fitted without a font instance.
         */
        void refreshPresentation(
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip,
            final ToIntFunction<String> width
        ) {
            this.retainedClip = retainedClip;
            final VisualCopy visual = buttonVisualCopy(
                copy, method_25368(), typography, width
            );
            // Only the visible message changes; the tooltip and narration keep the full text.
            method_25355(class_2561.method_43470(visual.text()));
        }

        String controlKey() {
            return copy.key();
        }

        String semanticText() {
            return semanticMessage.getString();
        }

        String visualText() {
            return method_25369().getString();
        }

        UiRect retainedClip() {
            return retainedClip;
        }
    }

    /** Full, concise and compact text for one standard control. */
    record ControlCopy(
        String key, String full, String concise, String compact
    ) {

        ControlCopy {
            key = Objects.requireNonNull(key, "key");
            full = requireControlText(full, "full");
            concise = requireControlText(concise, "concise");
            compact = requireControlText(compact, "compact");
            // Every copy must belong to one of the known button or slider keys; unknown keys fail
            // at construction.
            if (!RESPONSIVE_BUTTON_CONTROL_KEYS.contains(key)
                && !RESPONSIVE_SLIDER_CONTROL_KEYS.contains(key)) {
                throw new IllegalArgumentException(
                    "Responsive control key is not a standard control: " + key
                );
            }
        }

        List<String> candidates() {
            final List<String> values = new ArrayList<>(3);
            // Duplicates are dropped while keeping the order full, concise, compact, so the list
            // holds one to three distinct strings from longest intent to shortest.
            for (String value : List.of(full, concise, compact)) {
                if (!values.contains(value)) {
                    values.add(value);
                }
            }
            return List.copyOf(values);
        }

        private static String requireControlText(
            final String value, final String role
        ) {
            final String checked = Objects.requireNonNull(value, role);
            // Text made only of whitespace counts as blank and is rejected.
            if (checked.isBlank()) {
                throw new IllegalArgumentException(
                    role + " control copy must not be blank"
                );
            }
            return checked;
        }
    }

    /** Value range and copy factory for one responsive slider, snapped to its steps. */
    record SliderCopySpec(
        String key, double minimum, double maximum, double step,
        DoubleFunction<ControlCopy> factory
    ) {

        SliderCopySpec {
            key = Objects.requireNonNull(key, "key");
            factory = Objects.requireNonNull(factory, "factory");
            if (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || !Double.isFinite(step)
                || step <= 0.0D || maximum < minimum) {
                throw new IllegalArgumentException(
                    "Responsive slider ranges must be finite, ordered, and positive-step"
                );
            }
            // The range must be a whole number of steps. For example, 0 to 1 with step 0.25 gives
            // 4 intervals and 5 snapped values, while step 0.3 gives 3.33 intervals and is
            // rejected.
            final double intervals = (maximum - minimum) / step;
            final long roundedIntervals = Math.round(intervals);
            // The exact interval count supports at most Integer.MAX_VALUE snapped values.
            if (roundedIntervals > Integer.MAX_VALUE - 1L
                || Math.abs(intervals - roundedIntervals) > 1.0E-7D) {
                throw new IllegalArgumentException(
                    "Responsive slider range must contain a finite snapped value set"
                );
            }
        }

        ControlCopy copy(final double value) {
            // A slack of 1.0E-7 beyond either end is accepted so snapped values that overshoot
            // through rounding still get copy. normalizedValue below allows no such slack.
            if (!Double.isFinite(value)
                || value < minimum - 1.0E-7D
                || value > maximum + 1.0E-7D) {
                throw new IllegalArgumentException(
                    "Responsive slider value is outside its production range: " + key
                );
            }
            final ControlCopy copy = Objects.requireNonNull(
                factory.apply(value), "slider copy"
            );
            // The factory must return copy for the same key this spec was built for.
            if (!copy.key().equals(key)) {
                throw new IllegalStateException(
                    "Responsive slider copy factory changed its canonical key"
                );
            }
            return copy;
        }

        int snappedValueCount() {
            // Both ends are included, so the count is intervals plus one. The constructor keeps
            // intervals at or below Integer.MAX_VALUE - 1, so toIntExact cannot overflow here.
            final long count = Math.round((maximum - minimum) / step) + 1L;
            return Math.toIntExact(count);
        }

        double snappedValue(final int index) {
            final int count = snappedValueCount();
            // Valid indexes run from 0 through count - 1.
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException(index);
            }
            // The last index returns maximum itself, because minimum + index * step can land a
            // rounding error away from it. This keeps the final snapped value exactly equal to the
            // top of the range.
            return index == count - 1 ? maximum : minimum + index * step;
        }

        double normalizedValue(final double value) {
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                throw new IllegalArgumentException(
                    "Responsive slider value is outside its normalized range"
                );
            }
            // A zero-width range maps every value to 0 instead of dividing by zero.
            return maximum == minimum ? 0.0D : (value - minimum) / (maximum - minimum);
        }
    }

    /** The visible button text chosen for a control, plus its emergency flag. */
    record VisualCopy(String text, boolean emergency) {

        VisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible control copy must not be blank");
            }
        }
    }

    /** The slider's visible text and the free span it is drawn in. */
    record SliderVisualCopy(
        String text, double textX, double renderedWidth,
        SettingsUiResponsiveTokens.SliderFreeSpan span,
        boolean emergency
    ) {

        SliderVisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible slider copy must not be blank");
            }
            requireGeometryExtents(textX, renderedWidth);
            span = Objects.requireNonNull(span, "span");
            // A slider copy can only be built once its text is known to fit the free span.
            if (!span.fits()) {
                throw new IllegalArgumentException(
                    "Visible slider copy must fit its free span"
                );
            }
        }

        double textRight() {
            return textX + renderedWidth;
        }
    }

    /** Integer scissor bounds for a retained UI rectangle. */
    record ScissorRect(int left, int top, int right, int bottom) {

        ScissorRect {
            // Zero-width or zero-height bounds are allowed; only inverted ones are rejected.
            if (right < left || bottom < top) {
                throw new IllegalArgumentException("Retained scissor must not be inverted");
            }
        }
    }

    /** Footer action colors with a flat one-pixel outline. */
    record FooterActionPaint(
        int fillArgb, int outlineArgb, int textArgb, int outlineWidth, int cornerRadius
    ) {

        FooterActionPaint {
            // Any other outline width or a rounded corner is rejected, so footer actions always
            // paint flat.
            if (outlineWidth != 1 || cornerRadius != 0) {
                throw new IllegalArgumentException(
                    "Footer actions require a flat one-pixel outline"
                );
            }
        }
    }

    /** Control button colors with a one-pixel outline. */
    record ControlButtonPaint(
        int fillArgb, int outlineArgb, int textArgb, int outlineWidth
    ) {

        ControlButtonPaint {
            if (outlineWidth != 1) {
                throw new IllegalArgumentException(
                    "Responsive controls require a one-pixel outline"
                );
            }
        }
    }

    /** Exact geometric centers for the two footer labels. */
    record FooterLabelGeometry(
        int centerX, int textY,
        double labelCenterX, double labelCenterY,
        double actionCenterX, double actionCenterY
    ) {

        FooterLabelGeometry {
            // The integer origin is checked here; the fractional centers go through the shared
            // extent check.
            if (centerX < 0 || textY < 0) {
                throw new IllegalArgumentException(
                    "Footer label origin cannot be negative"
                );
            }
            requireGeometryExtents(
                labelCenterX, labelCenterY, actionCenterX, actionCenterY
            );
        }
    }

    /** Positioned logical bounds for the card's text column and right-side control. */
    record CardColumnGeometry(
        double cardWidth, double paddingX, double interiorWidth,
        double copyWidth, double columnGap, double controlWidth,
        double copyX, double controlX
    ) {

        CardColumnGeometry {
            requireGeometryExtents(
                cardWidth, paddingX, interiorWidth, copyWidth,
                columnGap, controlWidth, copyX, controlX
            );
        }

        double controlRight() {
            return controlX + controlWidth;
        }

        double copyRight() {
            return copyX + copyWidth;
        }
    }

    /** Geometry of a section divider's rule and label. */
    record DividerGeometry(
        double width, double lineWidth, double labelWidth, double labelGap
    ) {

        DividerGeometry {
            requireGeometryExtents(width, lineWidth, labelWidth, labelGap);
        }

        double labelCenterX() {
            // The label sits after the rule and the gap. For example, lineWidth 40, labelGap 6 and
            // labelWidth 30 give a center of 61.
            return lineWidth + labelGap + labelWidth * 0.5D;
        }
    }

    /** Label and hitbox anchors for one rail row in panel-local coordinates. */
    record RailRowGeometry(
        double hitXOffset, double labelXOffset,
        double hitWidth, double hitHeight
    ) {

        RailRowGeometry {
            requireGeometryExtents(
                hitXOffset, labelXOffset, hitWidth, hitHeight
            );
        }
    }

    /**
     * Rejects NaN, infinities and negative values, but zero is accepted.
     */
    private static void requireGeometryExtents(final double... values) {
        for (double value : values) {
            if (!Double.isFinite(value) || value < 0.0D) {
                throw new IllegalArgumentException(
                    "Settings geometry extents must be finite and non-negative"
                );
            }
        }
    }

    private record RenderedSetting(
        SettingsUiLayoutStore.Setting setting, double baseY, double height
    ) {}

    private record RenderedSettingGroup(
        String id, String label, double baseY, List<RenderedSetting> settings
    ) {

        private RenderedSettingGroup {
            // An immutable copy is stored, so later changes to the caller's list do not reach this
            // group.
            settings = List.copyOf(settings);
        }
    }

    private static final class NavigationHitbox {
        private final SettingsUiLayoutStore.TabSection section;
        private final PixelRect rect;
        private String groupLabel;
        private int groupLabelY;

        private NavigationHitbox(final SettingsUiLayoutStore.TabSection section, final PixelRect rect) {
            this.section = section;
            this.rect = rect;
        }

        private SettingsUiLayoutStore.TabSection section() {
            return section;
        }

        private PixelRect rect() {
            return rect;
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }

        boolean contains(final double pointX, final double pointY) {
            // The right and bottom edges are excluded, so two touching rectangles never both claim
            // a point. For example, x 10 and width 20 covers 10 up to but not including 30.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    private enum Category {
        CAMERA("Camera", "CAMERA", "Adjust zoom, viewing angles, and preview offsets."),
        APPEARANCE("Appearance", "APPEARANCE", "Adjust the surfaces and background treatment used by Sybevex screens."),
        ANIMATION("Animation", "ANIMATION TIMING", "Blend clips, filter brief state glitches, and choose when Falling starts."),
        EMOTES("Emotes", "SYBEVEX & EMOTES", "Choose what you see, what you broadcast, and how emotes play."),
        BACKGROUNDS("Scenes", "ANIMATED PAGE BACKGROUNDS", "Choose a validated .bbmodel scene for each supported page."),
        COMPATIBILITY("Compatibility", "COMPATIBILITY", "Tune optional integrations without changing the other mod's normal behavior."),
        PREFERENCES("Preferences", "PREFERENCES", "Manage wardrobe controls and account-backed content preferences.");

        private final String navigationLabel;
        private final String heading;
        private final String description;

        Category(final String navigationLabel, final String heading, final String description) {
            this.navigationLabel = navigationLabel;
            this.heading = heading;
            this.description = description;
        }

        String navigationLabel() { return navigationLabel; }
        String heading() { return heading; }
        String description() { return description; }

        /**
         * Unknown ids give null, which callers must check. A null id throws, since a switch on a
         * null String does.
         */
        static Category fromId(final String id) {
            return switch (id) {
                case "camera" -> CAMERA;
                case "appearance" -> APPEARANCE;
                case "animation" -> ANIMATION;
                case "emotes" -> EMOTES;
                case "backgrounds" -> BACKGROUNDS;
                case "compatibility" -> COMPATIBILITY;
                case "preferences" -> PREFERENCES;
                default -> null;
            };
        }
    }

    /** Slider that snaps and clamps its value before passing it to its consumer. */
    private final class SettingSlider extends class_357 implements ResponsivePresentation {
        private final String controlKey;
        private final String label;
        private final double minimum;
        private final double maximum;
        private final double step;
        private final DoubleConsumer consumer;
        private final DoubleFunction<String> formatter;
        private final DoubleFunction<ControlCopy> copyFactory;
        private double current;
        private class_2561 semanticMessage;
        private ControlCopy responsiveCopy;
        private SliderVisualCopy visualCopy;
        private UiRect retainedClip;
        private boolean valueOnly;

        private SettingSlider(
            int x, int y, int width, String label, double initial, double minimum, double maximum,
            double step, DoubleConsumer consumer, DoubleFunction<String> formatter
        ) {
            this(
                x, y, width, null, label, initial, minimum, maximum, step, consumer,
                formatter, null
            );
        }

        private SettingSlider(
            int x, int y, int width, String controlKey, String label, double initial, double minimum,
            double maximum, double step, DoubleConsumer consumer, DoubleFunction<String> formatter,
            DoubleFunction<ControlCopy> copyFactory
        ) {
            // The slider starts with an empty message. The real text is set by the method_25346
            // call at the end of this constructor.
            super(x, y, width, cardControlHeight(), class_2561.method_43473(),
                normalize(initial, minimum, maximum));
            // Responsive metadata is either absent or one canonical, self-describing pair.
            if ((controlKey == null) != (copyFactory == null)) {
                throw new IllegalArgumentException(
                    "Responsive slider key and copy factory must be paired"
                );
            }
            if (controlKey != null
                && !RESPONSIVE_SLIDER_CONTROL_KEYS.contains(controlKey)) {
                throw new IllegalArgumentException(
                    "Responsive slider key is not canonical: " + controlKey
                );
            }
            this.controlKey = controlKey;
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.consumer = consumer;
            this.formatter = formatter;
            this.copyFactory = copyFactory;
            this.current = initial;
            method_25346();
        }

        private void setDisplayedValue(double next) {
            current = next;
            field_22753 = normalize(next, minimum, maximum);
            method_25346();
        }

        private void showValueOnly() {
            valueOnly = true;
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Nothing can be built until both label and formatter are set. The constructor calls
            // this again as its last step once they are.
            if (label == null || formatter == null) {
                return;
            }
            final String full = label + ": " + formatter.apply(current);
            if (copyFactory == null) {
                if (valueOnly) {
                    // Narration still announces the complete setting while only the value is shown.
                    semanticMessage = class_2561.method_43470(full);
                }
                // When only the value is shown, the visible text drops the label prefix.
                method_25355(class_2561.method_43470(
                    valueOnly ? formatter.apply(current) : full));
                return;
            }
            final ControlCopy nextCopy = Objects.requireNonNull(
                copyFactory.apply(current), "responsive slider copy");
            // The factory's full text must match exactly the label, a colon and space, and the
            // formatted value. Any drift between the responsive copy and the plain label fails
            // loudly here.
            if (!nextCopy.key().equals(controlKey)
                || !nextCopy.full().equals(full)) {
                throw new IllegalStateException(
                    "Responsive slider copy must preserve its canonical key and full value"
                );
            }
            responsiveCopy = nextCopy;
            // Keep tooltip and narration on the full value while the drawn label is fitted separately.
            semanticMessage = class_2561.method_43470(full);
            method_47400(class_7919.method_47407(semanticMessage));
            // The widget's own message is left empty because the fitted text is drawn separately
            // in the render method. Setting it here would show the label twice.
            method_25355(class_2561.method_43473());
            // Fitting needs a clip, so until refreshPresentation has supplied one only the
            // semantic text is updated.
            if (retainedClip != null) {
                refreshPresentation(
                    SybevexSettingsScreen.this.field_22793,
                    SybevexSettingsScreen.this.responsiveTokens.typography(),
                    retainedClip
                );
            }
        }

        @Override
        protected class_5250 method_25360() {
            return semanticMessage == null
                ? super.method_25360()
                : class_2561.method_43469("gui.narrate.slider", semanticMessage);
        }

        @Override
        public void method_48579(
            final class_332 graphics, final int mouseX, final int mouseY, final float tickDelta
        ) {
            super.method_48579(graphics, mouseX, mouseY, tickDelta);
            // Without a fitted copy or a clip there is nothing extra to draw beyond the base
            // slider.
            if (visualCopy == null || retainedClip == null) {
                return;
            }
            final ScissorRect scissor = retainedScissor(retainedClip);
            NativeScissor.enable(
                graphics, scissor.left(), scissor.top(), scissor.right(), scissor.bottom()
            );
            try {
                final SettingsUiResponsiveTokens.Typography typography =
                    SybevexSettingsScreen.this.responsiveTokens.typography();
                // The control size from the typography is converted into a scale on the font's own
                // line height, so the text is drawn at the token size rather than the font's
                // native size.
                final double scale = SettingsUiResponsiveTokens.backendTextScale(
                    typography.controlSize(),
                    SybevexSettingsScreen.this.field_22793.field_2000
                );
                // Centering uses the scaled text height, so the inset changes with the typography
                // tokens.
                final double textY = method_46427() + centeredControlTextInsetY(
                    method_25364(),
                    SybevexSettingsScreen.this.field_22793.field_2000 * scale
                );
                // The text is light while active and dimmer while inactive, scaled by the widget's
                // alpha.
                final int color = SybevexMenuButton.applyOpacity(
                    field_22763 ? 0xFFF4F4F5 : 0xFFA1A1AA, field_22765);
                // The translate and scale apply only inside this push; the pop in finally restores
                // the matrix even if drawing throws.
                graphics.method_51448().method_22903();
                try {
                    NativeGui.translate(graphics,
                        (float) (method_46426() + visualCopy.textX()), (float) textY);
                    NativeGui.scale(graphics, (float) scale);
                    graphics.method_51433(
                        SybevexSettingsScreen.this.field_22793,
                        visualCopy.text(), 0, 0, color, false
                    );
                } finally {
                    graphics.method_51448().method_22909();
                }
            } finally {
                graphics.method_44380();
            }
        }

        @Override
        public void refreshPresentation(
            final class_327 font,
            final SettingsUiResponsiveTokens.Typography typography,
            final UiRect retainedClip
        ) {
            this.retainedClip = retainedClip;
            // The visual copy exists only for responsive sliders that have a clip. It is refitted
            // against the current width and normalized position on every refresh.
            visualCopy = responsiveCopy == null || retainedClip == null ? null
                : sliderVisualCopy(
                    responsiveCopy, method_25368(), field_22753, typography,
                    Objects.requireNonNull(font, "font")::method_1727
                );
        }

        @Override
        protected void method_25344() {
            // The position is mapped back to the value range and rounded to a multiple of step.
            // For example, with minimum 0, maximum 2, step 0.25 and position 0.43, the raw value
            // is 0.86 and the snapped value is 0.75.
            double raw = minimum + field_22753 * (maximum - minimum);
            double snapped = Math.round(raw / step) * step;
            // The consumer only ever receives a value clamped to minimum..maximum, and the status
            // is cleared after it has been told.
            setCurrent(Math.max(minimum, Math.min(maximum, snapped)));
            consumer.accept(current);
            clearStatus();
        }

        private void setCurrent(double updated) {
            current = Math.max(minimum, Math.min(maximum, updated));
            field_22753 = normalize(current, minimum, maximum);
            method_25346();
        }

        private static double normalize(double value, double minimum, double maximum) {
            return (value - minimum) / (maximum - minimum);
        }

        String responsiveControlKey() { return controlKey; }

        String semanticText() {
            return semanticMessage == null ? method_25369().getString()
                : semanticMessage.getString();
        }

        SliderVisualCopy visualCopy() { return visualCopy; }

        UiRect retainedClip() { return retainedClip; }
    }
}
