package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.ColorRgba;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.Typography;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import dev.sybevex.ui.api.UiThemes;
import dev.sybevex.ui.engine.UiFrame;
import dev.sybevex.ui.engine.UiLayoutEntry;
import dev.sybevex.ui.engine.ViewportState;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.class_332;
import net.minecraft.class_339;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    /**
     * These durations are passed to statusOpacity for every status message, in milliseconds.
     */
    private static final int STATUS_VISIBLE_MS = 3_000;
    private static final int STATUS_FADE_MS = 600;
    private static final double MARQUEE_INITIAL_MS = 1_100L;
    private static final double MARQUEE_FINAL_MS = 1_100L;
    private static final double MARQUEE_PIXELS_PER_SECOND = 18.0;

    private static final String COLOR_BACKGROUND = "color.background";
    private static final String COLOR_SURFACE = "color.surface";
    private static final String COLOR_SURFACE_RAISED = "color.surface.raised";
    private static final String COLOR_ACCENT = "color.accent";
    private static final String COLOR_TEXT = "color.text";
    private static final String COLOR_TEXT_MUTED = "color.text.muted";
    private static final String COLOR_TEXT_SECONDARY = "settings.text.secondary";
    private static final String COLOR_TEXT_TERTIARY = "settings.text.tertiary";
    private static final String COLOR_OUTLINE = "color.outline";
    private static final String COLOR_ERROR = "settings.error";
    private static final String COLOR_PANEL_OUTLINE = "settings.panel.outline";
    private static final String COLOR_HEADER_BAND = "settings.header.band";
    private static final String COLOR_HEADER_ACTION = "settings.header.action";
    private static final String COLOR_HEADER_ACTION_OUTLINE = "settings.header.action.outline";
    private static final String COLOR_SEARCH_SURFACE = "settings.search.surface";
    private static final String COLOR_SEARCH_OUTLINE = "settings.search.outline";
    private static final String COLOR_SEARCH_HOVER = "settings.search.hover";
    private static final String COLOR_SEARCH_FOCUS = "settings.search.focus";
    private static final String COLOR_CARD_SURFACE = "settings.card.surface";
    private static final String COLOR_CARD_OUTLINE = "settings.card.outline";
    private static final String COLOR_DIVIDER = "settings.divider";
    private static final String COLOR_RAIL_HOVER_OVERLAY = "settings.rail.hover-overlay";
    private static final String COLOR_RAIL_SELECTED_FILL = "settings.rail.selected";
    private static final String COLOR_RAIL_SELECTED_HOVER = "settings.rail.selected.hover";
    private static final String COLOR_RAIL_SELECTED_CONTENT = "settings.rail.selected.content";
    private static final String COLOR_RAIL_SELECTED_MARKER = "settings.rail.selected.marker";
    private static final String TYPOGRAPHY_BODY = "typography.body";
    private static final String TYPOGRAPHY_CONTROL = "typography.label";
    private static final String TYPOGRAPHY_HEADING = "typography.heading";
    private static final String TYPOGRAPHY_HEADER_TITLE = "settings.header.title";
    private static final String TYPOGRAPHY_HEADER_LABEL = "settings.header.label";
    private static final String TYPOGRAPHY_RAIL_META = "settings.rail.meta";
    private static final String TYPOGRAPHY_CARD_TITLE = "settings.card.title";
    private static final String TYPOGRAPHY_CARD_BODY = "settings.card.body";
    private static final String TYPOGRAPHY_CARD_EXTRA = "settings.card.extra";
    private static final String DURATION_FAST = "duration.fast";
    private static final String DURATION_NORMAL = "duration.normal";

    private String status = "";
    private boolean statusError;
    private String displayedStatus = "";
    private boolean displayedStatusError;
    private long statusStartedNanos;
    private double retainedPointerX = Double.NEGATIVE_INFINITY;
    private double retainedPointerY = Double.NEGATIVE_INFINITY;

    record HeaderGeometry(
            double railWidth, double contentWidth, String visibleTitle, double visibleTitleWidth,
            double fullTitleWidth, double compactTitleWidth, double searchWidth,
            double searchMinimumWidth, double securityWidth, double lockWidth, double height, int rows) {

        HeaderGeometry {
            visibleTitle = Objects.requireNonNull(visibleTitle, "visibleTitle");
            requireGeometryExtents(railWidth, contentWidth, visibleTitleWidth, fullTitleWidth,
                    compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth, lockWidth, height);
            // A header has either one row or two rows.
            if (rows != 1 && rows != 2) {
                throw new IllegalArgumentException("Header rows must be one or two");
            }
        }
    }

    /**
     * Inset, search cue and input width inside the header search surface.
     */
    record SearchPresentationGeometry(double surfaceWidth, double surfaceHeight, double insetX,
            double cueSize, double cueGapX, double inputWidth) {
        SearchPresentationGeometry {
            requireGeometryExtents(surfaceWidth, surfaceHeight, insetX, cueSize, cueGapX, inputWidth);
        }
    }

    record NativeSearchTextGeometry(int hitY, int hitHeight, int textY, double textCenterY,
            double surfaceCenterY) {
        /**
         * This explicit canonical constructor also rejects text placed above the hit area and any
         * hit area with no height.
         */
        NativeSearchTextGeometry(int hitY, int hitHeight, int textY, double textCenterY,
                double surfaceCenterY) {
            if (hitY < 0 || hitHeight <= 0 || textY < hitY) {
                throw new IllegalArgumentException("Invalid native search text geometry");
            }
            requireGeometryExtents(textCenterY, surfaceCenterY);
            this.hitY = hitY;
            this.hitHeight = hitHeight;
            this.textY = textY;
            this.textCenterY = textCenterY;
            this.surfaceCenterY = surfaceCenterY;
        }
    }

    record FooterGeometry(
            double railWidth, double contentWidth, double statusWidth,
            double resetWidth, double saveWidth, double resetMinimum, double saveMinimum,
            double height, double actionHeight, double gap, boolean stacked) {

        FooterGeometry {
            requireGeometryExtents(railWidth, contentWidth, statusWidth, resetWidth, saveWidth,
                    resetMinimum, saveMinimum, height, actionHeight, gap);
        }
    }

    record MajorGridGeometry(
            double innerWidth, double innerHeight, double bodyHeight,
            double navigationWidth, double contentWidth, double navigationViewportHeight) {

        MajorGridGeometry {
            requireGeometryExtents(innerWidth, innerHeight, bodyHeight, navigationWidth,
                    contentWidth, navigationViewportHeight);
        }
    }

    static double retainedRenderedWidth(double nativeWidth, double renderScale) {
        requireNonNegativeFinite(nativeWidth, "native text width");
        if (!Double.isFinite(renderScale) || renderScale <= 0.0) {
            throw new IllegalArgumentException("Retained render scale must be positive");
        }
        // Adds 4 native units before scaling; for example, a native width of 50 at scale 1.5 gives
        // 81.
        return renderScale * (nativeWidth + 4.0);
    }

    static double headerActionVerticalInset(SettingsUiResponsiveTokens.Header header) {
        SettingsUiResponsiveTokens.Header checkedHeader = Objects.requireNonNull(header, "header");
        // Centers the action vertically in the header. For example, height 24 with action 18 gives
        // 3; an action taller than the header gives 0.
        return Math.max(0.0, (checkedHeader.heightY() - checkedHeader.actionHeightY()) * 0.5);
    }

    static SearchPresentationGeometry searchPresentationGeometry(
            double surfaceWidth, double surfaceHeight, SettingsUiResponsiveTokens.Header header) {
        requireNonNegativeFinite(surfaceWidth, "search surface width");
        requireNonNegativeFinite(surfaceHeight, "search surface height");
        SettingsUiResponsiveTokens.Header checkedHeader = Objects.requireNonNull(header, "header");
        // The inset is capped at half the surface width so the two side insets never exceed it.
        // Cue size and gap are then capped so the input width never goes negative.
        double inset = Math.min(checkedHeader.searchInsetX(), surfaceWidth * 0.5);
        double availableWidth = Math.max(0.0, surfaceWidth - 2.0 * inset);
        double cueSize = Math.min(Math.min(checkedHeader.searchCueSizeY(), surfaceHeight), availableWidth);
        // For example, a surface 100 wide with an inset of 8, a cue of 10 and a gap of 4 leaves 84
        // available and an input width of 70.
        double cueGap = Math.min(checkedHeader.searchCueGapX(), Math.max(0.0, availableWidth - cueSize));
        return new SearchPresentationGeometry(
                surfaceWidth, surfaceHeight, inset, cueSize, cueGap,
                Math.max(0.0, availableWidth - cueSize - cueGap));
    }

    static NativeSearchTextGeometry nativeSearchTextGeometry(
            double surfaceY, double surfaceHeight, int fontLineHeight) {
        requireNonNegativeFinite(surfaceY, "search surface y");
        requireNonNegativeFinite(surfaceHeight, "search surface height");
        if (fontLineHeight <= 0) {
            throw new IllegalArgumentException("Font line height must be positive");
        }
        // Coordinates are rounded to whole pixels for the native widget. The hit height is kept at
        // 1 or more because centeredNativeTextY rejects a zero height.
        int hitY = (int) Math.round(surfaceY);
        int hitHeight = Math.max(1, (int) Math.round(surfaceHeight));
        int textY = centeredNativeTextY(hitY, hitHeight, fontLineHeight);
        // For example, y 20.4 and height 17.6 with a line height of 9 give hitY 20, hitHeight 18,
        // textY 24, a text centre of 28.5 and a surface centre of 29.
        return new NativeSearchTextGeometry(
                hitY, hitHeight, textY, textY + fontLineHeight * 0.5, hitY + hitHeight * 0.5);
    }

    static int centeredNativeTextY(int hitY, int hitHeight, int fontLineHeight) {
        if (hitHeight <= 0 || fontLineHeight <= 0) {
            throw new IllegalArgumentException("Search hit height and font line height must be positive");
        }
        // Integer division rounds the offset down. When the font is taller than the hit area the
        // offset is 0, which keeps textY >= hitY.
        return hitY + Math.max(0, (hitHeight - fontLineHeight) / 2);
    }

    static String selectHeaderTitle(double fullTitleWidth, double compactTitleWidth, double railWidth) {
        requireNonNegativeFinite(fullTitleWidth, "full title width");
        requireNonNegativeFinite(compactTitleWidth, "compact title width");
        requireNonNegativeFinite(railWidth, "header rail width");
        // The full title is chosen only when it fits in the rail width. Otherwise the compact
        // title is used, whatever its width.
        return fullTitleWidth <= railWidth ? "Sybevex Settings" : "Sybevex";
    }

    static HeaderGeometry headerGeometry(UiRect frame, SettingsUiResponsiveTokens.Snapshot tokens,
            double fullTitleWidth, double compactTitleWidth, double securityRenderedWidth,
            double lockRenderedWidth) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        requireNonNegativeFinite(fullTitleWidth, "full title width");
        requireNonNegativeFinite(compactTitleWidth, "compact title width");
        requireNonNegativeFinite(securityRenderedWidth, "security rendered width");
        requireNonNegativeFinite(lockRenderedWidth, "lock rendered width");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Header header = checkedTokens.header();
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        // The rail takes a fixed fraction of the inner width, and the content gets what remains
        // after the body gap. footerGeometry and majorGridGeometry compute the same split.
        double railWidth = innerWidth * checkedTokens.rail().fraction();
        double contentWidth = Math.max(0.0, innerWidth - railWidth - shell.bodyGapX());
        double securityWidth = 0.0;
        double lockWidth = header.actionHeightY();
        double searchMinimumWidth = railWidth;
        double searchWidth = railWidth;
        // This is always two, so the header height below always includes a second action row plus
        // a row gap.
        int rows = 2;
        String visibleTitle = selectHeaderTitle(fullTitleWidth, compactTitleWidth, railWidth);
        // This compares against the literal returned by selectHeaderTitle, so the two strings must
        // stay identical or the compact width is always used.
        double visibleTitleWidth = visibleTitle.equals("Sybevex Settings")
                ? fullTitleWidth : compactTitleWidth;
        double height = rows == 1
                ? header.heightY()
                : header.heightY() + shell.rowGapY() + header.actionHeightY();
        return new HeaderGeometry(railWidth, contentWidth, visibleTitle, visibleTitleWidth,
                fullTitleWidth, compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth,
                lockWidth, height, rows);
    }

    static FooterGeometry footerGeometry(UiRect frame, SettingsUiResponsiveTokens.Snapshot tokens,
            double resetNativeWidth, double saveNativeWidth) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Footer footer = checkedTokens.footer();
        requireNonNegativeFinite(resetNativeWidth, "Reset native width");
        requireNonNegativeFinite(saveNativeWidth, "Save native width");
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        double railWidth = innerWidth * checkedTokens.rail().fraction();
        double contentWidth = Math.max(0.0, innerWidth - railWidth - shell.bodyGapX());
        double resetMinimum = resetNativeWidth + 2.0 * footer.actionInsetX();
        double saveMinimum = saveNativeWidth + 2.0 * footer.actionInsetX();
        // A footer in which even one action cannot fit at its intrinsic width is rejected instead
        // of being squeezed.
        if (contentWidth < Math.max(resetMinimum, saveMinimum)) {
            throw new IllegalArgumentException(
                    "Footer content track cannot contain its intrinsic action widths");
        }
        double availableButtons = Math.max(0.0, contentWidth - 2.0 * footer.actionGapX());
        // Actions stack when both minimum widths plus two gaps exceed the content width. For
        // example, content 200 with gap 4 leaves 192, and actions 52 + 42 = 94 stay side by side
        // with a status width of 200 - 94 - 8 = 98.
        boolean stacked = resetMinimum + saveMinimum > availableButtons;
        double resetWidth = resetMinimum;
        double saveWidth = saveMinimum;
        double statusWidth = stacked ? contentWidth
                : Math.max(0.0, contentWidth - resetWidth - saveWidth - 2.0 * footer.actionGapX());
        double height = stacked
                ? Math.max(footer.heightY(),
                        3.0 * footer.actionHeightY() + 2.0 * footer.actionGapX())
                : footer.heightY();
        return new FooterGeometry(railWidth, contentWidth, statusWidth, resetWidth, saveWidth,
                resetMinimum, saveMinimum, height, footer.actionHeightY(), footer.actionGapX(),
                stacked);
    }

    static MajorGridGeometry majorGridGeometry(UiRect frame,
            SettingsUiResponsiveTokens.Snapshot tokens, double headerHeight, double footerHeight) {
        Objects.requireNonNull(frame, "frame");
        SettingsUiResponsiveTokens.Snapshot checkedTokens = Objects.requireNonNull(tokens, "tokens");
        requireNonNegativeFinite(headerHeight, "header height");
        requireNonNegativeFinite(footerHeight, "footer height");
        SettingsUiResponsiveTokens.Shell shell = checkedTokens.shell();
        SettingsUiResponsiveTokens.Rail rail = checkedTokens.rail();
        double innerWidth = Math.max(0.0, frame.width() - 2.0 * shell.rootInsetX());
        double innerHeight = Math.max(0.0, frame.height() - 2.0 * shell.rootInsetY());
        // Two row gaps are removed: one between header and body, one between body and footer. All
        // extents are clamped at zero on small frames.
        double bodyHeight = Math.max(0.0,
                innerHeight - headerHeight - footerHeight - 2.0 * shell.rowGapY());
        double navigationWidth = innerWidth * rail.fraction();
        return new MajorGridGeometry(innerWidth, innerHeight, bodyHeight, navigationWidth,
                Math.max(0.0, innerWidth - shell.bodyGapX() - navigationWidth),
                Math.max(0.0, bodyHeight - 2.0 * rail.insetY()));
    }

    private static void requireNonNegativeFinite(double value, String name) {
        // This also rejects NaN and both infinities, which a plain "< 0" check would let through.
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
    }

    /**
     * Hold at the start for MARQUEE_INITIAL_MS, scroll left over travelMillis, hold at the end for
     * MARQUEE_FINAL_MS, then scroll back over travelMillis. For example, text 154 wide in 100
     * gives an overflow of 54, a travel of ceil(54 * 1000 / 18) = 3000 ms and a cycle of 2200 +
     * 6000 = 8200 ms.
     */
    static double marqueeOffset(double renderedTextWidth, double availableWidth, long elapsedMillis) {
        double overflow = Math.max(0.0, renderedTextWidth - availableWidth);
        if (overflow <= 0.0) return 0.0;
        // Clamped to at least 1 ms so the phase divisions below never divide by zero for a tiny
        // overflow.
        long travelMillis = Math.max(1L, (long) Math.ceil(overflow * 1_000.0
                / MARQUEE_PIXELS_PER_SECOND));
        long cycleMillis = (long) (MARQUEE_INITIAL_MS + MARQUEE_FINAL_MS) + travelMillis * 2L;
        // floorMod keeps the phase in [0, cycle) even for a negative elapsed time.
        long phase = Math.floorMod(elapsedMillis, cycleMillis);
        if (phase < MARQUEE_INITIAL_MS) return 0.0;
        phase -= (long) MARQUEE_INITIAL_MS;
        if (phase < travelMillis) return -overflow * phase / travelMillis;
        phase -= travelMillis;
        if (phase < MARQUEE_FINAL_MS) return -overflow;
        phase -= (long) MARQUEE_FINAL_MS;
        return -overflow + overflow * phase / travelMillis;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private String securityLabel() {
        SybevexWardrobeRuntime.SecurityState security = SybevexWardrobeRuntime.securityState();
        if (security.currentlyLocked()) return "Locked";
        if (!security.hasActiveUnlock()) return "Unlocked";
        long remaining = security.remainingSeconds();
        // Minutes are not capped at 59: 125 seconds gives "Unlocked 02:05", and 3725 gives
        // "Unlocked 62:05".
        return String.format(Locale.ROOT, "Unlocked %02d:%02d", remaining / 60L, remaining % 60L);
    }

    private String visibleStatus() {
        // A single space is returned for an empty status, never an empty string.
        if (status.isBlank()) return " ";
        // The fade timer restarts whenever either the text or the error flag changes, so an error
        // replacing the same plain message is shown for the full time again.
        if (!status.equals(displayedStatus) || statusError != displayedStatusError) {
            displayedStatus = status;
            displayedStatusError = statusError;
            statusStartedNanos = System.nanoTime();
        }
        long elapsed = Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
        // Once the fade has fully run out, the status is cleared and displayedStatus is reset, so
        // posting the same message again restarts the timer.
        if (statusOpacity(elapsed, STATUS_VISIBLE_MS, STATUS_FADE_MS) <= 0.0) {
            clearStatus();
            displayedStatus = "";
            return " ";
        }
        return status;
    }

    /**
     * This relies on visibleStatus having already set statusStartedNanos for the current message,
     * so visibleStatus must run first in a frame.
     */
    private UiStyle statusStyle() {
        long elapsed = displayedStatus.isBlank()
                ? 0L : Math.max(0L, (System.nanoTime() - statusStartedNanos) / 1_000_000L);
        double opacity = status.isBlank()
                ? 0.0 : statusOpacity(elapsed, STATUS_VISIBLE_MS, STATUS_FADE_MS);
        return textStyle(statusColorToken(statusError), TYPOGRAPHY_BODY, opacity);
    }

    static String statusColorToken(boolean error) {
        return error ? COLOR_ERROR : COLOR_TEXT_MUTED;
    }

    /**
     * Linear scan of the frame's entries. Returns null when no node has this id, and placeNative
     * treats that as hidden.
     */
    private static UiLayoutEntry entry(UiFrame frame, Identifier id) {
        for (UiLayoutEntry candidate : frame.entries()) {
            if (candidate.node().id().equals(id)) return candidate;
        }
        return null;
    }

    private static void placeNative(class_339 widget, UiLayoutEntry entry,
            boolean allowPartialVisibility) {
        if (widget == null) return;
        // Widgets with no layout entry, or an entry that is not fully in the viewport, are hidden
        // and keep their previous position and size.
        if (entry == null || entry.viewportState() != ViewportState.VISIBLE) {
            widget.field_22764 = false;
            return;
        }
        UiRect bounds = entry.bounds();
        UiRect clip = entry.clip();
        // && binds tighter than ||, so allowPartialVisibility alone makes the widget visible.
        // Otherwise both the top-left corner and the bottom-right corner must lie inside the clip.
        widget.field_22764 = allowPartialVisibility || clip.contains(bounds.x(), bounds.y())
                && clip.contains(Math.max(bounds.x(), bounds.right() - 0.01),
                        Math.max(bounds.y(), bounds.bottom() - 0.01));
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        // Native widgets get at least 1 pixel of width and height, even when the retained bounds
        // round to zero.
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private UiNode textNode(String path, String value, double height, UiStyle style) {
        return UiComponents.text(retainedId(path),
                !path.startsWith("setting/") && !path.startsWith("nav/group/") ? value : highlightedSearchText(value),
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1.0, height).build(), style);
    }

    private static UiNode slot(Identifier id, double height) {
        return slot(id, height, -1.0);
    }

    private static UiNode slot(Identifier id, double height, double width) {
        return UiComponents.panel(id,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(width, height).build(),
                UiStyle.none());
    }

    /**
     * Only colour, typography and opacity are set. Every other style field is null or false.
     */
    private static UiStyle textStyle(String color, String typography, double opacity) {
        return new UiStyle(null, color, typography, null, null, false, opacity);
    }

    static UiTheme settingsRetainedTheme(SettingsUiResponsiveTokens.Typography responsiveTypography) {
        SettingsUiResponsiveTokens.Typography checkedTypography = Objects.requireNonNull(
                responsiveTypography, "responsiveTypography");
        UiTheme base = UiThemes.developmentDark();
        Typography bodyFont = base.typography(TYPOGRAPHY_BODY);
        // Corner radii and the soft shadow are forced to 0. Presence colours, hairline stroke,
        // backdrop blur and durations are copied from the development dark theme.
        return UiTheme.builder()
                .color(COLOR_BACKGROUND, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_SURFACE, new ColorRgba(12, 12, 12, 255))
                .color(COLOR_SURFACE_RAISED, new ColorRgba(18, 18, 18, 255))
                .color(COLOR_ACCENT, new ColorRgba(155, 106, 221, 255))
                .color(COLOR_TEXT, new ColorRgba(244, 244, 245, 255))
                .color(COLOR_TEXT_MUTED, new ColorRgba(161, 161, 170, 255))
                .color(COLOR_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_TEXT_SECONDARY, new ColorRgba(161, 161, 170, 255))
                .color(COLOR_TEXT_TERTIARY, new ColorRgba(113, 113, 122, 255))
                .color(COLOR_ERROR, new ColorRgba(240, 124, 120, 255))
                .color(COLOR_PANEL_OUTLINE, new ColorRgba(48, 48, 48, 255))
                .color(COLOR_HEADER_BAND, new ColorRgba(9, 9, 11, 0))
                .color(COLOR_HEADER_ACTION, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_HEADER_ACTION_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_SURFACE, new ColorRgba(9, 9, 11, 255))
                .color(COLOR_SEARCH_OUTLINE, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_HOVER, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_SEARCH_FOCUS, new ColorRgba(155, 106, 221, 255))
                .color(COLOR_CARD_SURFACE, new ColorRgba(24, 24, 24, 255))
                .color(COLOR_CARD_OUTLINE, new ColorRgba(40, 40, 40, 255))
                .color(COLOR_DIVIDER, new ColorRgba(39, 39, 42, 255))
                .color(COLOR_RAIL_HOVER_OVERLAY, new ColorRgba(17, 17, 20, 255))
                .color(COLOR_RAIL_SELECTED_FILL, new ColorRgba(36, 36, 36, 255))
                .color(COLOR_RAIL_SELECTED_HOVER, new ColorRgba(48, 48, 48, 255))
                .color(COLOR_RAIL_SELECTED_CONTENT, new ColorRgba(196, 181, 253, 255))
                .color(COLOR_RAIL_SELECTED_MARKER, new ColorRgba(142, 81, 255, 255))
                .color("color.presence.online", base.color("color.presence.online"))
                .color("color.presence.idle", base.color("color.presence.idle"))
                .color("color.presence.dnd", base.color("color.presence.dnd"))
                .color("color.presence.offline", base.color("color.presence.offline"))
                .metric("metric.radius.small", 0.0)
                .metric("metric.radius.medium", 0.0)
                .metric("metric.radius.large", 0.0)
                .metric("metric.shadow.soft", 0.0)
                .metric("metric.stroke.hairline", base.metric("metric.stroke.hairline"))
                .metric("metric.backdrop.blur", base.metric("metric.backdrop.blur"))
                .typography(TYPOGRAPHY_BODY, resizedTypography(base.typography(TYPOGRAPHY_BODY),
                        10.0, 12.0))
                .typography(TYPOGRAPHY_CONTROL, resizedTypography(base.typography(TYPOGRAPHY_CONTROL),
                        10.0, 12.0))
                .typography(TYPOGRAPHY_HEADING, resizedTypography(base.typography(TYPOGRAPHY_HEADING),
                        14.0, 17.0))
                .typography(TYPOGRAPHY_HEADER_TITLE,
                        new Typography(base.typography(TYPOGRAPHY_BODY).fontRole(), 11.0, 400, 13.0, 0.0))
                .typography(TYPOGRAPHY_HEADER_LABEL,
                        new Typography(base.typography(TYPOGRAPHY_BODY).fontRole(), 9.0, 400, 11.0, 0.0))
                .typography(TYPOGRAPHY_RAIL_META,
                        new Typography(bodyFont.fontRole(), 8.0, 400, 10.0, 0.0))
                .typography(TYPOGRAPHY_CARD_TITLE,
                        resizedTypography(bodyFont, checkedTypography.titleSize(), checkedTypography.titleLineHeight()))
                .typography(TYPOGRAPHY_CARD_BODY,
                        resizedTypography(bodyFont, checkedTypography.bodySize(), checkedTypography.bodyLineHeight()))
                .typography(TYPOGRAPHY_CARD_EXTRA,
                        resizedTypography(bodyFont, checkedTypography.extraTextSize(), checkedTypography.extraTextLineHeight()))
                .duration(DURATION_FAST, base.durationMillis(DURATION_FAST))
                .duration(DURATION_NORMAL, base.durationMillis(DURATION_NORMAL))
                .build();
    }

    private static Typography resizedTypography(Typography base, double size, double lineHeight) {
        return new Typography(base.fontRole(), size, base.weight(), lineHeight, base.letterSpacing());
    }

    private static Identifier controlSlotId(String key) {
        // Dots in the key become path separators; for example, "a.b" becomes
        // sybevex:settings/control/a/b.
        return retainedId("control/" + key.replace('.', '/'));
    }

    private static Identifier retainedId(String path) {
        return Identifier.of("sybevex", "settings/" + path);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla screen background is not drawn.
    }

    @Override
    protected void beforeNativeWidgetExtraction(UiFrame frame, class_332 graphics) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The pointer is stored before the retained frame renders so that the frame sees this
        // call's position. Until the first render both coordinates are negative infinity.
        retainedPointerX = uiXCoordinate(mouseX);
        retainedPointerY = uiYCoordinate(mouseY);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
