package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.compat.NativeBackgroundScreen;
import dev.sybevex.editor.minecraft.compat.NativeScissor;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.UiRect;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8030;

/**
 * Screen part that draws the session error log (corner icon plus pop-up panel) and routes clicks
 * on it through a list of hotspots.
 */
public final class WardrobeQuickMenuScreen extends class_437 implements NativeBackgroundScreen {
    private static final WardrobeSessionErrorLog SESSION_ERROR_LOG = WardrobeSessionErrorLog.session();

    private final List<Hotspot> hotspots = new ArrayList<>();
    private WardrobeUiScale.Viewport viewport;
    private WardrobeUiThemeRuntime.Theme theme = WardrobeUiThemeRuntime.current();
    private boolean coreOperationBusy;
    private PixelRect hotspotClipRect;


    /**
     * Clickable area recorded while drawing. The error-log rows and buttons put the entry id, as a
     * decimal string, in value and use -1 for index.
     */
    private record Hotspot(PixelRect rect, Action action, int index, Path source, String value) {
        private Hotspot(PixelRect rect, Action action, int index, Path source) {
            this(rect, action, index, source, null);
        }

        private Hotspot(PixelRect rect, Action action, int index) {
            this(rect, action, index, null);
        }
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        /**
         * Half-open test: the right and bottom edges are excluded, so two rects that share an edge
         * never both claim a pixel.
         */
        boolean contains(double px, double py) { return px >= x && px < right() && py >= y && py < bottom(); }

        PixelRect intersection(PixelRect other) {
            int left = Math.max(x, other.x());
            int top = Math.max(y, other.y());
            int bright = Math.min(right(), other.right());
            int bbottom = Math.min(bottom(), other.bottom());
            // Disjoint rects give a zero-width or zero-height rect rather than null. Sizes are
            // never negative, and addHotspot drops such empty results.
            return new PixelRect(left, top, Math.max(0, bright - left), Math.max(0, bbottom - top));
        }
    }

    private final WardrobeSessionErrorLog.PanelState sessionErrorPanel = new WardrobeSessionErrorLog.PanelState();
    private List<WardrobeSessionErrorLog.Entry> sessionErrorEntries = List.of();
    /**
     * -1 marks that no snapshot has been compared yet, so the first refresh normally takes one.
     */
    private long observedSessionErrorRevision = -1L;
    private double sessionErrorScrollOffset;
    private double sessionErrorScrollTarget;
    private PixelRect sessionErrorIconRect;
    private PixelRect sessionErrorPanelRect;
    private PixelRect sessionErrorScrollRect;
    private int sessionErrorContentHeight;

    private void renderSessionErrorLog(class_332 graphics, int mouseX, int mouseY) {
        // Cleared so the error-log hotspots are not trimmed by a clip rect left over from earlier
        // drawing.
        hotspotClipRect = null;
        refreshSessionErrorEntries();
        int w = uiWidth();
        int h = uiHeight();
        int iconSize = 22;
        int margin = 8;
        // Icon is anchored to the bottom-right corner but kept at least 4 px from the top-left
        // edges on tiny screens.
        int iconX = Math.max(4, w - iconSize - margin);
        int iconY = Math.max(4, h - iconSize - margin);
        sessionErrorIconRect = new PixelRect(iconX, iconY, iconSize, iconSize);
        sessionErrorPanelRect = null;
        sessionErrorScrollRect = null;

        if (sessionErrorPanel.open()) {
            // Width is held between 150 and 320. For example, w = 200 gives 184.
            int panelWidth = Math.min(320, Math.max(150, w - 16));
            int headerHeight = 30;
            int footerHeight = 8;
            // Scroll area is 80 to 260 px tall. For example, h = 200 gives 200 - 30 - 42 = 128.
            int scrollHeight = Math.min(260, Math.max(80, h - headerHeight - 42));
            int panelHeight = headerHeight + scrollHeight + footerHeight;
            // Panel's right edge lines up with the icon's right edge, and the panel sits 6 px
            // above the icon.
            int panelX = Math.max(4, iconX + iconSize - panelWidth);
            int panelY = Math.max(4, iconY - panelHeight - 6);
            sessionErrorPanelRect = new PixelRect(panelX, panelY, panelWidth, panelHeight);
            sessionErrorScrollRect = new PixelRect(panelX + 6, panelY + headerHeight, Math.max(1, panelWidth - 12), scrollHeight);

            backgroundFill(graphics, sessionErrorPanelRect, theme.editorSurface(), theme.editorSurfaceSprite());
            graphics.method_51433(field_22793, "WARDROBE ERRORS  " + sessionErrorEntries.size(), panelX + 8, panelY + 8, theme.text(), false);
            graphics.method_51433(field_22793, "Newest first", panelX + 8, panelY + 19, theme.muted(), false);
            int headerButtonHeight = 17;
            customButton(graphics, new PixelRect(panelX + panelWidth - 25, panelY + 6, 18, headerButtonHeight), "X", Action.TOGGLE_ERROR_LOG, mouseX, mouseY, false);
            if (!sessionErrorEntries.isEmpty()) {
                customButton(graphics, new PixelRect(panelX + panelWidth - 82, panelY + 6, 52, headerButtonHeight), "Clear", Action.CLEAR_ERROR_LOG, mouseX, mouseY, false);
            }

            int rowGap = 4;
            sessionErrorContentHeight = 0;
            // Must add up heights exactly as the drawing loop below lays them out. Gaps come only
            // between rows, so two plain collapsed rows give 32 + 4 + 32 = 68.
            for (int index = sessionErrorEntries.size() - 1; index >= 0; index--) {
                sessionErrorContentHeight += sessionErrorRowHeight(sessionErrorEntries.get(index));
                if (index > 0) sessionErrorContentHeight += rowGap;
            }
            double maximumScroll = sessionErrorMaximumScroll();
            // Re-clamped every frame because content height shrinks when a row collapses or
            // entries are removed.
            sessionErrorScrollTarget = clamp(sessionErrorScrollTarget, 0.0D, maximumScroll);
            // Eases toward the target by 35% of the remaining distance each frame. With a target
            // of 100 from 0, the offset goes 35, then 57.75.
            sessionErrorScrollOffset += (sessionErrorScrollTarget - sessionErrorScrollOffset) * 0.35D;
            // Clamped again in case the maximum dropped below the current offset.
            sessionErrorScrollOffset = clamp(sessionErrorScrollOffset, 0.0D, maximumScroll);
            // The finally below ends this clip even if drawing a row throws.
            NativeScissor.enable(graphics, sessionErrorScrollRect.x(), sessionErrorScrollRect.y(), sessionErrorScrollRect.right(), sessionErrorScrollRect.bottom());
            try {
                int y = sessionErrorScrollRect.y() - (int) Math.round(sessionErrorScrollOffset);
                // Walks the snapshot from last to first, which is the order the "Newest first"
                // header promises.
                for (int index = sessionErrorEntries.size() - 1; index >= 0; index--) {
                    WardrobeSessionErrorLog.Entry entry = sessionErrorEntries.get(index);
                    int rowHeight = sessionErrorRowHeight(entry);
                    PixelRect row = new PixelRect(sessionErrorScrollRect.x(), y, sessionErrorScrollRect.width(), rowHeight);
                    // Rows wholly outside the scroll area are skipped, so they are neither drawn
                    // nor clickable.
                    if (row.bottom() > sessionErrorScrollRect.y() && row.y() < sessionErrorScrollRect.bottom()) {
                        boolean expanded = entry.id() == sessionErrorPanel.expandedId();
                        backgroundFill(graphics, row, expanded ? theme.cardHover() : theme.card(), expanded ? theme.cardHoverSprite() : theme.cardSprite());
                        // Row hotspot is added before its Copy and X buttons. Because clicks are
                        // scanned newest-first, those buttons take precedence over expanding the
                        // row.
                        addHotspot(new Hotspot(row, Action.EXPAND_ERROR, -1, null, Long.toString(entry.id())));
                        int deleteWidth = 18;
                        int copyWidth = 42;
                        customButton(graphics, new PixelRect(row.right() - deleteWidth - 4, row.y() + 4, deleteWidth, 17), "X", Action.DELETE_ERROR, mouseX, mouseY, false, false, Long.toString(entry.id()));
                        customButton(graphics, new PixelRect(row.right() - deleteWidth - copyWidth - 8, row.y() + 4, copyWidth, 17), "Copy", Action.COPY_ERROR, mouseX, mouseY, false, false, Long.toString(entry.id()));
                        // Leaves room for both buttons plus padding, with at least 24 px for the
                        // summary.
                        int textWidth = Math.max(24, row.width() - copyWidth - deleteWidth - 24);
                        String occurrences = entry.occurrenceCount() > 1 ? " x" + entry.occurrenceCount() : "";
                        graphics.method_51433(field_22793, fit(entry.summary() + occurrences, textWidth), row.x() + 6, row.y() + 7, theme.text(), false);
                        int detailY = row.y() + 19;
                        if (!entry.cosmeticId().isBlank()) {
                            graphics.method_51433(field_22793, fit("Cosmetic ID: " + entry.cosmeticId(), row.width() - 12), row.x() + 6, detailY, theme.muted(), false);
                            detailY += 10;
                        }
                        graphics.method_51433(field_22793, fit("Reason: " + entry.reason(), row.width() - 12), row.x() + 6, detailY, theme.muted(), false);
                        if (expanded) {
                            List<String> diagnostic = sessionErrorDiagnosticLines(entry);
                            // Expanded block starts 3 px below the collapsed part. The title takes
                            // 11 px and each line 9 px, matching the extra 17 + lines * 9 in
                            // sessionErrorRowHeight.
                            int contentY = row.y() + sessionErrorCollapsedRowHeight(entry) + 3;
                            graphics.method_51433(field_22793, "Full diagnostic:", row.x() + 6, contentY, theme.text(), false);
                            for (int line = 0; line < diagnostic.size(); line++) {
                                graphics.method_51433(field_22793, fit(diagnostic.get(line), row.width() - 12), row.x() + 6, contentY + 11 + line * 9, theme.muted(), false);
                            }
                        }
                    }
                    y += rowHeight + rowGap;
                }
            } finally {
                graphics.method_44380();
            }
            if (sessionErrorEntries.isEmpty()) {
                graphics.method_51433(field_22793, "No Wardrobe errors captured this session.", sessionErrorScrollRect.x() + 6, sessionErrorScrollRect.y() + 8, theme.muted(), false);
            } else if (maximumScroll > 0.0D) {
                graphics.method_51433(field_22793, "Scroll for older errors", sessionErrorPanelRect.x() + 8, sessionErrorPanelRect.bottom() - 11, theme.muted(), false);
            }
        }

        int errorCount = sessionErrorEntries.size();
        boolean hovered = sessionErrorIconRect.contains(mouseX, mouseY);
        roundedFill(graphics, sessionErrorIconRect, errorCount > 0 ? theme.error() : hovered ? theme.cardHover() : theme.card(), errorCount > 0 ? theme.dangerSprite() : hovered ? theme.cardHoverSprite() : theme.cardSprite());
        graphics.method_25300(field_22793, "!", sessionErrorIconRect.x() + sessionErrorIconRect.width() / 2, sessionErrorIconRect.y() + 6, theme.text());
        if (errorCount > 0) {
            // Badge widens once the count needs two digits.
            int badgeWidth = errorCount > 9 ? 16 : 11;
            PixelRect badge = new PixelRect(sessionErrorIconRect.right() - badgeWidth + 2, sessionErrorIconRect.y() - 4, badgeWidth, 11);
            roundedFill(graphics, badge, theme.accent(), theme.accentSprite());
            graphics.method_25300(field_22793, Integer.toString(errorCount), badge.x() + badge.width() / 2, badge.y() + 2, theme.text());
        }
        // Added after the panel hotspots, so it wins any overlap with them.
        addHotspot(new Hotspot(sessionErrorIconRect, Action.TOGGLE_ERROR_LOG, -1));
    }

    private void refreshSessionErrorEntries() {
        long revision = SESSION_ERROR_LOG.revision();
        // Skips re-snapshotting on frames where the log has not changed.
        if (revision == observedSessionErrorRevision) return;
        sessionErrorEntries = SESSION_ERROR_LOG.snapshot();
        observedSessionErrorRevision = revision;
        sessionErrorPanel.clearIfMissing(sessionErrorEntries);
        // An empty log resets scrolling so a later first entry appears at the top.
        if (sessionErrorEntries.isEmpty()) {
            sessionErrorScrollOffset = 0.0D;
            sessionErrorScrollTarget = 0.0D;
        }
    }

    private static class_8030 screenRectangle(PixelRect rect) {
        return new class_8030(rect.x(), rect.y(), rect.width(), rect.height());
    }

    private static class_8030 intersection(class_8030 first, class_8030 second) {
        int left = Math.max(first.method_49620(), second.method_49620());
        int top = Math.max(first.method_49618(), second.method_49618());
        int right = Math.min(first.method_49621(), second.method_49621());
        int bottom = Math.min(first.method_49619(), second.method_49619());
        // Unlike PixelRect.intersection, this returns null for no overlap, including rects that
        // only touch.
        return right <= left || bottom <= top ? null : new class_8030(left, top, right - left, bottom - top);
    }

    private int sessionErrorRowHeight(WardrobeSessionErrorLog.Entry entry) {
        int collapsedHeight = sessionErrorCollapsedRowHeight(entry);
        if (entry.id() != sessionErrorPanel.expandedId()) {
            return collapsedHeight;
        }
        int diagnosticLines = sessionErrorDiagnosticLines(entry).size();
        // For example, a collapsed height of 32 with 2 diagnostic lines gives 32 + 17 + 18 = 67.
        return collapsedHeight + 17 + diagnosticLines * 9;
    }

    private static int sessionErrorCollapsedRowHeight(WardrobeSessionErrorLog.Entry entry) {
        // The extra 10 px fit the "Cosmetic ID" line drawn only when that id is not blank.
        return entry.cosmeticId().isBlank() ? 32 : 42;
    }

    private List<String> sessionErrorDiagnosticLines(WardrobeSessionErrorLog.Entry entry) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, and \R splits on any line-break style.
        for (String paragraph : entry.displayDiagnostic().split("\\R", -1)) {
            // Blank paragraphs become a single space so they still take one line instead of
            // vanishing.
            String remaining = paragraph.isBlank() ? " " : paragraph;
            // Hard-wraps every 56 characters, so a 120-character paragraph becomes 56, 56 and 8.
            for (int start = 0; start < remaining.length(); start += 56) {
                lines.add(remaining.substring(start, Math.min(remaining.length(), start + 56)));
            }
        }
        if (lines.isEmpty()) {
            lines.add("No further diagnostic was provided");
        }
        return lines;
    }

    private double sessionErrorMaximumScroll() {
        if (sessionErrorScrollRect == null) return 0.0D;
        return Math.max(0.0D, sessionErrorContentHeight - sessionErrorScrollRect.height());
    }

    /**
     * Full opacity up to and including visibleMillis, then a linear fade to 0 over fadeMillis.
     * With 1000/250, an elapsed time of 1125 gives 0.5.
     */
    static double toastOpacity(long elapsedMillis, int visibleMillis, int fadeMillis) {
        if (elapsedMillis < 0L || visibleMillis < 0 || fadeMillis < 0) {
            throw new IllegalArgumentException("Toast timing must be non-negative");
        }
        if (elapsedMillis <= visibleMillis) return 1.0D;
        // The long cast keeps visibleMillis + fadeMillis from overflowing int.
        if (fadeMillis == 0 || elapsedMillis >= (long) visibleMillis + fadeMillis) return 0.0D;
        return 1.0D - (double) (elapsedMillis - visibleMillis) / fadeMillis;
    }

    static double turnHintOpacity(long elapsedNanos) {
        // Negative elapsed time is treated as 0 rather than reaching the exception, then
        // nanoseconds are converted to milliseconds.
        return toastOpacity(Math.max(0L, elapsedNanos) / 1_000_000L, 1_000, 250);
    }

    static PixelRect accessoryFitIconBounds(PixelRect row) {
        // Square icon of 1 to 15 px, right-aligned and vertically centred. For example, a 100x20
        // row gives 15 px at y + 2.
        int size = Math.max(1, Math.min(15, Math.min(row.width(), row.height())));
        return new PixelRect(row.right() - size, row.y() + (row.height() - size) / 2, size, size);
    }

    private void renderFitIconButton(class_332 graphics, PixelRect natural, int mouseX, int mouseY, String region, Path source) {
        // Natural UI rect is scaled into screen space as the default for the authored region.
        UiRect authored = MenuUiRuntime.region("wardrobe", region, new UiRect(
                viewport().guiOffsetX() + natural.x() * uiRenderScale(),
                viewport().guiOffsetY() + natural.y() * uiRenderScale(),
                natural.width() * uiRenderScale(),
                natural.height() * uiRenderScale()), field_22789, field_22790);
        // Maps the authored screen rect back into UI pixels. Width and height never fall below 1
        // after rounding.
        PixelRect button = new PixelRect(
                (int) Math.round((authored.x() - viewport().guiOffsetX()) / uiRenderScale()),
                (int) Math.round((authored.y() - viewport().guiOffsetY()) / uiRenderScale()),
                Math.max(1, (int) Math.round(authored.width() / uiRenderScale())),
                Math.max(1, (int) Math.round(authored.height() / uiRenderScale())));
        boolean hovered = button.contains(mouseX, mouseY);
        try (MenuUiArtwork.Scope owner = MenuUiArtwork.element("sybevex:wardrobe/" + region)) {
            renderAccessoryFitIcon(graphics, button,
                    coreOperationBusy ? theme.muted() : theme.text(), theme.accent(), hovered);
        }
        addHotspot(new Hotspot(button, Action.ACCESSORY_FIT, -1, source));
    }

    static void renderAccessoryFitIcon(class_332 graphics, PixelRect button, int color, int outline, boolean hovered) {
        if (hovered) {
            // One-pixel outline. The side strips skip the top and bottom rows so the corners are
            // not drawn twice.
            graphics.method_25294(button.x(), button.y(), button.right(), button.y() + 1, outline);
            graphics.method_25294(button.x(), button.bottom() - 1, button.right(), button.bottom(), outline);
            graphics.method_25294(button.x(), button.y() + 1, button.x() + 1, button.bottom() - 1, outline);
            graphics.method_25294(button.right() - 1, button.y() + 1, button.right(), button.bottom() - 1, outline);
        }
        // Leaves a 2 px margin on each side and is capped at the pattern's native 11 px.
        int size = Math.max(1, Math.min(11, Math.min(button.width(), button.height()) - 4));
        int offsetX = button.x() + (button.width() - size) / 2;
        int offsetY = button.y() + (button.height() - size) / 2;
        // Scale the 11x11 pixel pattern into the available square.
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                if (ACCESSORY_ADJUST_PIXELS[y].charAt(x) != '#') continue;
                // Integer scaling. At size 7, column 0 maps to 0..0 and draws nothing, so some
                // pattern pixels drop out below 11 px.
                graphics.method_25294(offsetX + x * size / 11,
                        offsetY + y * size / 11,
                        offsetX + (x + 1) * size / 11,
                        offsetY + (y + 1) * size / 11, color);
            }
        }
    }

    private static final String[] ACCESSORY_ADJUST_PIXELS = {
            "......###..",
            "###########",
            "......###..",
            "...........",
            "..###......",
            "###########",
            "..###......",
            "...........",
            "......###..",
            "###########",
            "......###.."
    };

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active) {
        customButton(graphics, rect, label, action, mouseX, mouseY, active, false);
    }

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active, boolean element) {
        customButton(graphics, rect, label, action, mouseX, mouseY, active, element, null);
    }

    private void customButton(class_332 graphics, PixelRect rect, String label, Action action, int mouseX, int mouseY, boolean active, boolean element, String value) {
        // Colour priority is active, then hovered, then normal. The sprite choice below must
        // follow the same order.
        int fill = active ? theme.accent() : rect.contains(mouseX, mouseY) ? theme.cardHover() : theme.card();
        class_2960 sprite = active ? theme.accentSprite() : rect.contains(mouseX, mouseY) ? theme.cardHoverSprite() : theme.cardSprite();
        if (element) {
            elementBackgroundFill(graphics, rect, fill, sprite);
        } else {
            backgroundFill(graphics, rect, fill, sprite);
        }
        // Vertically centres an 8 px label, never closer than 3 px to the top.
        graphics.method_25300(field_22793, fit(label, rect.width() - 4), rect.x() + rect.width() / 2, rect.y() + Math.max(3, (rect.height() - 8) / 2), theme.text());
        addHotspot(new Hotspot(rect, action, -1, null, value));
    }

    private void addHotspot(Hotspot hotspot) {
        // While a clip rect is set, hotspots are trimmed to it, and ones that fall wholly outside
        // are dropped.
        if (hotspotClipRect != null) {
            PixelRect clipped = hotspot.rect().intersection(hotspotClipRect);
            if (clipped.width() <= 0 || clipped.height() <= 0) return;
            hotspot = new Hotspot(clipped, hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
        }
        hotspots.add(hotspot);
    }

    private boolean handleSessionErrorClick(int button, double pixelX, double pixelY) {
        if (button != 0) return false;
        // Scanned from last added to first so the topmost-drawn control wins.
        for (int index = hotspots.size() - 1; index >= 0; index--) {
            Hotspot hotspot = hotspots.get(index);
            if (sessionErrorAction(hotspot.action()) && hotspot.rect().contains(pixelX, pixelY)) {
                activate(hotspot.action(), hotspot.index(), hotspot.source(), hotspot.value());
                return true;
            }
        }
        // Clicks inside the open panel that miss every control are still consumed.
        return sessionErrorPanel.open() && sessionErrorPanelRect != null && sessionErrorPanelRect.contains(pixelX, pixelY);
    }

    private static boolean sessionErrorAction(Action action) {
        return action == Action.TOGGLE_ERROR_LOG || action == Action.CLEAR_ERROR_LOG || action == Action.EXPAND_ERROR || action == Action.COPY_ERROR || action == Action.DELETE_ERROR;
    }

}
