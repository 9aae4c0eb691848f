package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.ViewportState;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleFunction;
import java.util.function.ToIntFunction;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private static final UiStyle SELECTED_RAIL_LABEL_STYLE = textStyle(
        "settings.rail.selected.content",
        "settings.header.label",
        1.0
    );
    private static final UiStyle IDLE_RAIL_LABEL_STYLE = textStyle(
        "settings.text.secondary",
        "settings.header.label",
        1.0
    );
    private static final UiStyle RAIL_ACTION_HIT_STYLE = new UiStyle(
        null,
        "color.text",
        "settings.header.label",
        null,
        null,
        true,
        0.0
    );
    private static final UiStyle SELECTED_RAIL_MARKER_STYLE = new UiStyle(
        "settings.rail.selected.marker",
        null,
        null,
        null,
        null,
        true,
        1.0
    );
    private static final UiStyle IDLE_RAIL_MARKER_STYLE = new UiStyle(
        null,
        null,
        null,
        null,
        null,
        true,
        0.0
    );
    private static final UiStyle RAIL_GROUP_STYLE = textStyle(
        "settings.rail.selected.content",
        "settings.rail.meta",
        1.0
    );
    /**
     * The initial tokens are resolved for a 960 by 540 viewport.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(
        960,
        540,
        uiLayout
    );

    record HeaderGeometry(
        double railWidth,
        double contentWidth,
        String visibleTitle,
        double visibleTitleWidth,
        double fullTitleWidth,
        double compactTitleWidth,
        double searchWidth,
        double searchMinimumWidth,
        double securityWidth,
        double lockWidth,
        double height,
        int rows
    ) {
        HeaderGeometry {
            visibleTitle = Objects.requireNonNull(visibleTitle, "visibleTitle");
            requireGeometryExtents(
                railWidth,
                contentWidth,
                visibleTitleWidth,
                fullTitleWidth,
                compactTitleWidth,
                searchWidth,
                searchMinimumWidth,
                securityWidth,
                lockWidth,
                height
            );
            // Layout supports only one or two header rows.
            if (rows != 1 && rows != 2) {
                throw new IllegalArgumentException("Header rows must be one or two");
            }
        }
    }

    record FooterGeometry(
        double railWidth,
        double contentWidth,
        double statusWidth,
        double resetWidth,
        double saveWidth,
        double resetMinimum,
        double saveMinimum,
        double height,
        double actionHeight,
        double gap,
        boolean stacked
    ) {
        FooterGeometry {
            requireGeometryExtents(
                railWidth,
                contentWidth,
                statusWidth,
                resetWidth,
                saveWidth,
                resetMinimum,
                saveMinimum,
                height,
                actionHeight,
                gap
            );
        }
    }

    record VisualCopy(String text, boolean emergency) {
        VisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible control copy must not be blank");
            }
        }
    }

    record SliderVisualCopy(
        String text,
        double textX,
        double renderedWidth,
        SettingsUiResponsiveTokens.SliderFreeSpan span,
        boolean emergency
    ) {
        /**
         * A slider copy is only valid when its span reports that the text fits. The emergency path
         * depends on this check.
         */
        SliderVisualCopy {
            text = Objects.requireNonNull(text, "text");
            if (text.isBlank()) {
                throw new IllegalArgumentException("Visible slider copy must not be blank");
            }
            requireGeometryExtents(textX, renderedWidth);
            span = Objects.requireNonNull(span, "span");
            if (!span.fits()) {
                throw new IllegalArgumentException("Visible slider copy must fit its free span");
            }
        }

        double textRight() {
            return textX + renderedWidth;
        }
    }

    record ScissorRect(int left, int top, int right, int bottom) {
        ScissorRect {
            if (right < left || bottom < top) {
                throw new IllegalArgumentException("Retained scissor must not be inverted");
            }
        }
    }

    record RailRowGeometry(
        double hitXOffset,
        double labelXOffset,
        double hitWidth,
        double hitHeight
    ) {
        RailRowGeometry {
            requireGeometryExtents(hitXOffset, labelXOffset, hitWidth, hitHeight);
        }
    }

    private static Map<String, SliderCopySpec> responsiveSliderCopySpecs() {
        final var specs = new LinkedHashMap<String, SliderCopySpec>();
        addSliderCopySpec(specs, "appearance.background_blur", 0.0, 10.0, 1.0,
            value -> {
                final var full = menuBackgroundBlurLabel(value);
                final var compact = menuBackgroundBlurStrength(value) == 0
                    ? "Off"
                    : menuBackgroundBlurStrength(value) + "/10";
                return controlCopy(
                    "appearance.background_blur",
                    "Background Blur: " + full,
                    "Blur \u00b7 " + full,
                    compact
                );
            });
        addSliderCopySpec(specs, "camera.default_zoom", 1.0, 16.0, 0.25,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(
                    "camera.default_zoom",
                    "Zoom: " + formatted + " blocks",
                    "Blocks: " + formatted,
                    formatted + "b"
                );
            });
        addSliderCopySpec(specs, "camera.minimum_pitch", -90.0, 90.0, 1.0,
            value -> angularSliderCopy("camera.minimum_pitch", "Lowest", "Low", value));
        addSliderCopySpec(specs, "camera.maximum_pitch", -90.0, 90.0, 1.0,
            value -> angularSliderCopy("camera.maximum_pitch", "Highest", "High", value));
        addOffsetSliderCopySpec(specs, "camera.offset_x", "Offset X", "X");
        addOffsetSliderCopySpec(specs, "camera.offset_y", "Offset Y", "Y");
        addOffsetSliderCopySpec(specs, "camera.offset_z", "Offset Z", "Z");
        addSliderCopySpec(specs, "animation.fade_duration", 0.0, 5_000.0, 50.0,
            value -> secondsSliderCopy("animation.fade_duration", "Fade", value));
        addSliderCopySpec(specs, "animation.state_buffer", 0.0, 1_000.0, 50.0,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(
                    "animation.state_buffer",
                    "Buffer: " + formatted + " ms",
                    "Buffer \u00b7 " + formatted + "ms",
                    formatted + "ms"
                );
            });
        addSliderCopySpec(specs, "animation.fall_delay", 0.0, 10_000.0, 100.0,
            value -> secondsSliderCopy("animation.fall_delay", "Delay", value));
        addSliderCopySpec(specs, "emotes.rotate_speed", 0.0, 3.0, 1.0,
            value -> {
                final var formatted = emoteRotateSpeedMultiplier(value) + "x";
                return controlCopy(
                    "emotes.rotate_speed",
                    "Rotate Speed: " + formatted,
                    "Speed \u00b7 " + formatted,
                    formatted
                );
            });
        addSliderCopySpec(specs, "emotes.actionbar", 0.0, 61.0, 1.0,
            value -> controlCopy(
                "emotes.actionbar",
                "Actionbar: " + formatActionbarTime(value),
                "Actionbar \u00b7 " + compactActionbarTime(value),
                compactActionbarTime(value)
            ));
        addSliderCopySpec(specs, "compatibility.female_gender_physics", 0.0, 3.0, 0.01,
            value -> {
                // The stored value is a fraction, so 0.25 is shown as formatNumber(25.0) followed
                // by "%".
                final var formatted = formatNumber(value * 100.0) + "%";
                return controlCopy(
                    "compatibility.female_gender_physics",
                    "Physics: " + formatted,
                    "Physics \u00b7 " + formatted,
                    formatted
                );
            });
        addCacheSliderCopySpec(
            specs,
            "compatibility.flashback_cache_warning",
            "Warning",
            "Warn"
        );
        addCacheSliderCopySpec(
            specs,
            "compatibility.flashback_cache_maximum",
            "Maximum",
            "Max"
        );
        // Every slider control must have exactly one copy spec. Adding or removing a slider key
        // without updating this registry fails when the specs are built.
        if (!specs.keySet().equals(RESPONSIVE_SLIDER_CONTROL_KEYS)) {
            throw new IllegalStateException(
                "Responsive slider copy registry must equal the canonical slider keys");
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so callers
        // must look specs up by key.
        return Map.copyOf(specs);
    }

    private static void addSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final double minimum,
        final double maximum,
        final double step,
        final DoubleFunction<ControlCopy> factory
    ) {
        // A duplicate key throws here even though put has already replaced the earlier spec.
        final var previous = specs.put(key, new SliderCopySpec(key, minimum, maximum, step, factory));
        if (previous != null) {
            throw new IllegalStateException("Duplicate responsive slider copy spec: " + key);
        }
    }

    private static void addOffsetSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final String fullLabel,
        final String axis
    ) {
        addSliderCopySpec(specs, key, -8.0, 8.0, 0.1,
            value -> {
                final var formatted = formatNumber(value);
                return controlCopy(key,
                    fullLabel + ": " + formatted + " blocks",
                    axis + " \u00b7 " + formatted + " blocks",
                    formatted + "b" + axis);
            });
    }

    private static void addCacheSliderCopySpec(
        final Map<String, SliderCopySpec> specs,
        final String key,
        final String fullLabel,
        final String conciseLabel
    ) {
        addSliderCopySpec(specs, key, 1.0, 1_024.0, 1.0,
            value -> controlCopy(key, fullLabel + ": " + formatCacheSize(value),
                conciseLabel + " \u00b7 " + formatCacheSize(value), compactCacheSize(value)));
    }

    private static ControlCopy angularSliderCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final double value
    ) {
        final var formatted = formatNumber(value);
        return controlCopy(key, fullLabel + ": " + formatted + " deg",
            conciseLabel + " \u00b7 " + formatted + "\u00b0", formatted + "\u00b0");
    }

    /**
     * Slider values are milliseconds, so 1500 is shown as formatNumber(1.5) followed by "s".
     */
    private static ControlCopy secondsSliderCopy(
        final String key,
        final String label,
        final double milliseconds
    ) {
        final var formatted = formatNumber(milliseconds / 1_000.0);
        return controlCopy(key, label + ": " + formatted + " seconds",
            label + " \u00b7 " + formatted + "s", formatted + "s");
    }

    /**
     * The value is rounded to whole mebibytes. Only exactly 1024 is shown as "1G", and every other
     * value is shown as megabytes.
     */
    private static String compactCacheSize(final double value) {
        final var mebibytes = (int) Math.round(value);
        return mebibytes == 1_024 ? "1G" : mebibytes + "M";
    }

    static ControlCopy toggleControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final boolean enabled
    ) {
        final var state = enabled ? "On" : "Off";
        return controlCopy(key, fullLabel + ": " + state, conciseLabel + " \u00b7 " + state, state);
    }

    static ControlCopy enabledControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final boolean enabled
    ) {
        final var state = enabled ? "Enabled" : "Disabled";
        return controlCopy(key, fullLabel + ": " + state, conciseLabel + " \u00b7 " + state, state);
    }

    /**
     * Depends on the full label starting with "Bend Smoothness: ", and substring throws if it is
     * shorter. The compact form drops the parentheses, turning "A (B)" into "A B".
     */
    static ControlCopy bendSmoothnessControlCopy(final int multiplier) {
        final var full = playerBendSmoothnessLabel(multiplier);
        final var state = full.substring("Bend Smoothness: ".length());
        return controlCopy("emotes.bend_smoothness", full,
            "Bend \u00b7 " + state, state.replace(" (", " ").replace(")", ""));
    }

    static ControlCopy warpingControlCopy(
        final String key,
        final String fullLabel,
        final String conciseLabel,
        final String compactLabel,
        final boolean enabled,
        final int multiplier
    ) {
        final var state = enabled ? multiplier + "x" : "Disabled";
        return controlCopy(key, fullLabel + ": " + state,
            conciseLabel + " \u00b7 " + state, state + " " + compactLabel);
    }

    /**
     * Seconds are rounded. 0 means disabled, and 61, the slider maximum, means always shown.
     */
    static String compactActionbarTime(final double value) {
        final var seconds = (int) Math.round(value);
        if (seconds == 0) {
            return "Disabled";
        }
        if (seconds >= 61) {
            return "Always";
        }
        return seconds + "s";
    }

    static VisualCopy buttonVisualCopy(
        final ControlCopy copy,
        final double controlWidth,
        final SettingsUiResponsiveTokens.Typography typography,
        final ToIntFunction<String> width
    ) {
        final var checkedCopy = Objects.requireNonNull(copy, "copy");
        final var checkedTypography = Objects.requireNonNull(typography, "typography");
        final var checkedWidth = Objects.requireNonNull(width, "width");
        final var candidates = checkedCopy.candidates();
        // Widths are measured at native size. The 9.0 passed below is the base size that
        // controlSize is scaled against, matching sliderVisualCopy.
        final var nativeWidths = candidates.stream().mapToDouble(checkedWidth::applyAsInt).toArray();
        final var selected = SettingsUiResponsiveTokens.firstFittingCandidate(
            controlWidth,
            checkedTypography.controlInsetX(),
            checkedTypography.controlSize(),
            9.0,
            nativeWidths
        );
        if (selected >= 0) {
            return new VisualCopy(candidates.get(selected), false);
        }
        // Only reached when no candidate fits. The compact copy is then ellipsized into the inset
        // budget and flagged as emergency.
        final var available = SettingsUiResponsiveTokens.backendAvailableTextWidth(
            SettingsUiResponsiveTokens.controlTextBudget(
                controlWidth,
                checkedTypography.controlInsetX()
            ),
            checkedTypography.controlSize(),
            9.0
        );
        return new VisualCopy(
            deterministicEndEllipsis(checkedCopy.compact(), available, checkedWidth),
            true
        );
    }

    static SliderVisualCopy sliderVisualCopy(
        final ControlCopy copy,
        final double controlWidth,
        final double normalizedValue,
        final SettingsUiResponsiveTokens.Typography typography,
        final ToIntFunction<String> width
    ) {
        final var checkedCopy = Objects.requireNonNull(copy, "copy");
        final var checkedTypography = Objects.requireNonNull(typography, "typography");
        final var checkedWidth = Objects.requireNonNull(width, "width");
        final var scale = SettingsUiResponsiveTokens.backendTextScale(
            checkedTypography.controlSize(),
            9.0
        );
        final var thumbCenter = SettingsUiResponsiveTokens.sliderThumbCenterX(
            controlWidth,
            normalizedValue,
            checkedTypography.sliderThumbSpanX()
        );
        final var candidates = checkedCopy.candidates();
        final var widths = candidates.stream().mapToInt(checkedWidth::applyAsInt).toArray();
        // Checked for every candidate before the loop, so a bad width is reported even when an
        // earlier candidate would have fitted.
        for (final var nativeWidth : widths) {
            if (nativeWidth < 0) {
                throw new IllegalArgumentException(
                    "Responsive slider candidate widths must be non-negative");
            }
        }
        // Candidates are tried in order, and the first whose scaled width fits the free span
        // beside the thumb wins. Emergency stays false for these.
        for (var index = 0; index < candidates.size(); index++) {
            final var candidate = candidates.get(index);
            final var renderedWidth = widths[index] * scale;
            final var span = SettingsUiResponsiveTokens.sliderFreeSpan(
                controlWidth,
                thumbCenter,
                checkedTypography.sliderThumbSpanX(),
                checkedTypography.sliderTextGapX(),
                checkedTypography.controlInsetX(),
                renderedWidth
            );
            if (span.fits()) {
                return sliderVisualCopy(
                    candidate,
                    renderedWidth,
                    span,
                    false
                );
            }
        }
        // No candidate fits beside the thumb. Measuring the span with zero text width gives the
        // most room, and dividing by the scale with floor turns it into a native width the
        // ellipsized text cannot exceed.
        final var fallbackSpan = SettingsUiResponsiveTokens.sliderFreeSpan(
            controlWidth,
            thumbCenter,
            checkedTypography.sliderThumbSpanX(),
            checkedTypography.sliderTextGapX(),
            checkedTypography.controlInsetX(),
            0.0
        );
        final var availableNativeWidth = Math.max(
            0,
            (int) Math.floor(fallbackSpan.width() / scale)
        );
        final var fitted = deterministicEndEllipsis(
            checkedCopy.compact(),
            availableNativeWidth,
            checkedWidth
        );
        final var renderedWidth = checkedWidth.applyAsInt(fitted) * scale;
        // The span is measured again with the fitted width because SliderVisualCopy rejects a span
        // that does not fit. If even a single code point is too wide, this construction throws.
        final var fittedSpan = SettingsUiResponsiveTokens.sliderFreeSpan(
            controlWidth,
            thumbCenter,
            checkedTypography.sliderThumbSpanX(),
            checkedTypography.sliderTextGapX(),
            checkedTypography.controlInsetX(),
            renderedWidth
        );
        return sliderVisualCopy(fitted, renderedWidth, fittedSpan, true);
    }

    private static SliderVisualCopy sliderVisualCopy(
        final String text,
        final double renderedWidth,
        final SettingsUiResponsiveTokens.SliderFreeSpan span,
        final boolean emergency
    ) {
        // Centers the text in its free span. Text wider than the span is pinned to the span's left
        // edge by the clamp. For example, span x 10 and width 50 with text 30 gives textX 20.
        return new SliderVisualCopy(
            text,
            span.x() + Math.max(0.0, (span.width() - renderedWidth) * 0.5),
            renderedWidth,
            span,
            emergency
        );
    }

    /**
     * Shortens text by whole code points so a surrogate pair is never split, and trailing spaces
     * are stripped before the ellipsis. The loop stops at the first prefix that overflows, which
     * assumes measured width never shrinks as the prefix grows. If even the ellipsis alone
     * overflows, the first code point is returned instead, so some state text always survives.
     * Otherwise, if no prefix fits next to the ellipsis, the ellipsis alone is returned.
     */
    static String deterministicEndEllipsis(
        final String value,
        final int availableNativeWidth,
        final ToIntFunction<String> width
    ) {
        final var checkedValue = Objects.requireNonNull(value, "value");
        if (checkedValue.isBlank()) {
            throw new IllegalArgumentException("Emergency copy must retain state text");
        }
        if (availableNativeWidth < 0) {
            throw new IllegalArgumentException("Available text width must be non-negative");
        }
        final var checkedWidth = Objects.requireNonNull(width, "width");
        if (checkedWidth.applyAsInt(checkedValue) <= availableNativeWidth) {
            return checkedValue;
        }
        final var ellipsis = "\u2026";
        if (checkedWidth.applyAsInt(ellipsis) > availableNativeWidth) {
            return checkedValue.substring(0, Character.charCount(checkedValue.codePointAt(0)));
        }
        var best = "";
        var end = 0;
        while (end < checkedValue.length()) {
            end += Character.charCount(checkedValue.codePointAt(end));
            final var prefix = checkedValue.substring(0, end).stripTrailing();
            if (checkedWidth.applyAsInt(prefix + ellipsis) > availableNativeWidth) {
                break;
            }
            best = prefix;
        }
        return best.isEmpty() ? ellipsis : best + ellipsis;
    }

    static double centeredControlTextInsetY(
        final double controlHeight,
        final double renderedTextHeight
    ) {
        requireNonNegativeFinite(controlHeight, "control height");
        requireNonNegativeFinite(renderedTextHeight, "rendered control text height");
        return Math.max(0.0, (controlHeight - renderedTextHeight) * 0.5);
    }

    /**
     * Left and top are floored and right and bottom are ceiled, so the integer scissor always
     * covers the fractional clip. For example, x 10.4 to right 20.2 becomes 10 to 21. A zero-size
     * clip is allowed.
     */
    static ScissorRect retainedScissor(final UiRect clip) {
        final var checked = Objects.requireNonNull(clip, "clip");
        return new ScissorRect(
            (int) Math.floor(checked.x()),
            (int) Math.floor(checked.y()),
            (int) Math.ceil(checked.right()),
            (int) Math.ceil(checked.bottom())
        );
    }

    static UiStyle railActionLabelStyle(final boolean selected) {
        return selected ? SELECTED_RAIL_LABEL_STYLE : IDLE_RAIL_LABEL_STYLE;
    }

    /**
     * Hover always uses the unselected styling.
     */
    static UiStyle railActionHoverStyle(final boolean hovered) {
        return railActionSurfaceStyle(false, hovered);
    }

    /**
     * An idle row that is not hovered has no background.
     */
    static UiStyle railActionSurfaceStyle(final boolean selected, final boolean hovered) {
        final var background = selected
            ? hovered ? "settings.rail.selected.hover" : "settings.rail.selected"
            : hovered ? "settings.rail.hover-overlay" : null;
        return new UiStyle(
            background,
            null,
            null,
            "metric.radius.small",
            null,
            true,
            1.0
        );
    }

    static Identifier railActionMarkerId(final String path) {
        final var checkedPath = Objects.requireNonNull(path, "path");
        if (checkedPath.isBlank()) {
            throw new IllegalArgumentException("Rail marker path cannot be blank");
        }
        return retainedId("nav/action/" + checkedPath + "/marker");
    }

    /**
     * The marker is 2 wide and 62.5% of the row tall, so a 24-high row gets a 15-high marker.
     */
    static LayoutSpec railActionMarkerLayout(final double rowHeight) {
        if (!Double.isFinite(rowHeight) || rowHeight <= 0.0) {
            throw new IllegalArgumentException("Rail marker row height must be positive");
        }
        return LayoutSpec.builder(LayoutDirection.COLUMN)
            .preferredSize(2.0, rowHeight * 0.625)
            .alignment(LayoutAlignment.START, LayoutAlignment.CENTER)
            .build();
    }

    static UiStyle railActionMarkerStyle(final boolean selected) {
        return selected ? SELECTED_RAIL_MARKER_STYLE : IDLE_RAIL_MARKER_STYLE;
    }

    static UiStyle railGroupLabelStyle() {
        return RAIL_GROUP_STYLE;
    }

    /**
     * Callers rely on this order: surface first, then marker, then content, with the semantic hit
     * node last.
     */
    static List<UiNode> orderedRailActionLayers(
        final UiNode surface,
        final UiNode marker,
        final UiNode content,
        final UiNode semanticHit
    ) {
        return List.of(surface, marker, content, semanticHit);
    }

    /**
     * Hover is read from the previous frame's layout, so it returns false when there is no
     * previous frame. Only the first entry with the id is checked. The pointer must fall inside
     * the bounds clipped by the entry's clip, so a row scrolled partly out of view only hovers on
     * its visible part.
     */
    static boolean railActionHovered(
        final UiFrame previousFrame,
        final Identifier hoverSurfaceId,
        final double pointerX,
        final double pointerY
    ) {
        Objects.requireNonNull(hoverSurfaceId, "hoverSurfaceId");
        if (previousFrame == null) {
            return false;
        }
        for (final var candidate : previousFrame.entries()) {
            if (!hoverSurfaceId.equals(candidate.node().id())) {
                continue;
            }
            if (candidate.viewportState() != ViewportState.VISIBLE) {
                return false;
            }
            final var visible = candidate.bounds().intersection(candidate.clip());
            return visible.width() > 0.0
                && visible.height() > 0.0
                && visible.contains(pointerX, pointerY);
        }
        return false;
    }

    static UiStyle railActionHitStyle() {
        return RAIL_ACTION_HIT_STYLE;
    }

    /**
     * Only the first group's label is hidden, and only when it repeats the screen title, compared
     * ignoring case.
     */
    static boolean shouldShowNavigationGroupLabel(final int groupIndex, final String label) {
        if (groupIndex < 0) {
            throw new IllegalArgumentException("Navigation group index must be non-negative");
        }
        final var checkedLabel = Objects.requireNonNull(label, "label");
        return groupIndex != 0 || !checkedLabel.equalsIgnoreCase("Sybevex Settings");
    }

    /**
     * A separator is only needed when at least one utility action is shown.
     */
    static boolean utilitySeparatorRequired(
        final boolean accountAvailable,
        final boolean reportBugAvailable
    ) {
        return accountAvailable || reportBugAvailable;
    }

    /**
     * Hit width clamps to 0 when the insets exceed the rail width. The label sits 4 units right of
     * the hit area. For example, rail 120 and inset 8 give hit width 104 and label offset 12.
     */
    static RailRowGeometry railRowGeometry(
        final double railWidth,
        final double railInsetX,
        final double itemHeight
    ) {
        requireNonNegativeFinite(railWidth, "rail width");
        requireNonNegativeFinite(railInsetX, "rail horizontal inset");
        requireNonNegativeFinite(itemHeight, "rail item height");
        final var hitWidth = Math.max(0.0, railWidth - 2.0 * railInsetX);
        return new RailRowGeometry(
            railInsetX,
            railInsetX + 4.0,
            hitWidth,
            itemHeight
        );
    }

    /**
     * The title widths are measured at an 11/9 scale and the security widths at 9/9, so the header
     * can choose between the full and compact titles.
     */
    private HeaderGeometry currentHeaderGeometry() {
        final var security = securityLabel();
        return headerGeometry(
            retainedViewport(),
            responsiveTokens,
            retainedRenderedWidth(field_22793.method_1727("Sybevex Settings"), 11.0 / 9.0),
            retainedRenderedWidth(field_22793.method_1727("Sybevex"), 11.0 / 9.0),
            retainedRenderedWidth(field_22793.method_1727("Security"), 9.0 / 9.0),
            retainedRenderedWidth(field_22793.method_1727(security), 9.0 / 9.0)
        );
    }

    private FooterGeometry currentFooterGeometry() {
        return footerGeometry(
            retainedViewport(),
            responsiveTokens,
            field_22793.method_1727("Reset Category"),
            field_22793.method_1727("Save & Done")
        );
    }

}
