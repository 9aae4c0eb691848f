package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.UiRect;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

public final class SybevexSettingsScreen extends FabricRetainedUiScreen {
    private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
    /**
     * Tokens start out resolved for a 960x540 size with the default layout.
     */
    private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(960, 540,
            uiLayout);
    private final List<ScrollingWidget> scrollingWidgets = new ArrayList<>();
    private double calculatedContentHeight;
    private double scrollOffset;
    private double targetScrollOffset;
    private long lastScrollFrameNanos;
    private WardrobeUiScale.Viewport viewport;
    private Identifier widgetSlotUnderConstruction;
    private boolean securityPending;

    private int maximumScrollOffset() {
        // The maximum is floored to whole pixels, matching the rounded offset used to place
        // widgets.
        return (int) Math.floor(contentScrollMaximum(
                calculatedContentHeight,
                responsiveTokens.content().cardGapY(),
                currentContentTrack().height()));
    }

    private UiRect currentContentTrack() {
        UiRect frame = retainedViewport();
        SettingsUiResponsiveTokens.Shell shell = responsiveTokens.shell();
        HeaderGeometry header = currentHeaderGeometry();
        FooterGeometry footer = currentFooterGeometry();
        MajorGridGeometry grid = majorGridGeometry(frame, responsiveTokens, header.height(), footer.height());
        // The track starts to the right of the navigation column plus the body gap, and below the
        // header plus one row gap.
        return new UiRect(
                frame.x() + shell.rootInsetX() + grid.navigationWidth() + shell.bodyGapX(),
                frame.y() + shell.rootInsetY() + header.height() + shell.rowGapY(),
                grid.contentWidth(),
                grid.bodyHeight());
    }

    private int settingCardLeft() {
        return contentPaneLeft() + 9;
    }

    private int settingCardWidth() {
        // The card keeps at least 40 pixels of width even when the pane is narrower.
        return Math.max(40, contentPaneRight() - contentPaneLeft() - 22);
    }

    private <T extends class_339> T addContentWidget(T widget) {
        T added = (T) method_37063(widget);
        scrollingWidgets.add(new ScrollingWidget(
                added, added.method_46427() + (int) Math.round(scrollOffset), widgetSlotUnderConstruction));
        return added;
    }

    private int buttonHeight() {
        return uiLayout.metrics().buttonHeightPixels();
    }

    private int buttonGap() {
        return uiLayout.metrics().buttonGapPixels();
    }

    private int cardControlHeight() {
        return Math.max(1, (int) Math.round(responsiveTokens.card().controlHeightY()));
    }

    private int controlRowStep() {
        return buttonHeight() + buttonGap();
    }

    private int navigationWidth() {
        return Math.max(20, (int) Math.round(sidebarWidth() * uiLayout.metrics().navigationWidth()));
    }

    private int navigationLeft() {
        // The navigation column is centred in the sidebar. It never starts left of the sidebar,
        // even when it is wider.
        return sidebarLeft() + Math.max(0, (sidebarWidth() - navigationWidth()) / 2);
    }

    private int navigationRowStep() {
        return buttonHeight() + buttonGap();
    }

    private PixelRect layoutRect(String id) {
        return layoutRect(viewport(), uiLayout.rect(id));
    }

    static PixelRect layoutRect(WardrobeUiScale.Viewport viewport, SettingsUiLayoutStore.Rect rect) {
        int left = viewport.canvasEdgeX(rect.x());
        int top = viewport.canvasEdgeY(rect.y());
        int right = viewport.canvasEdgeX(rect.x() + rect.width());
        int bottom = viewport.canvasEdgeY(rect.y() + rect.height());
        // Each edge is mapped to the canvas separately and the size is their difference, so
        // adjacent rects share edges. Width and height are at least 1 even when both edges land on
        // the same pixel.
        return new PixelRect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    /**
     * Windows shorter than 720 physical pixels switch to a smaller 480x270 canvas so the
     * settings layout still fits.
     */
    static WardrobeUiScale.Viewport settingsViewport(int physicalWidth, int physicalHeight, int guiScale) {
        WardrobeUiScale.Viewport fitted = WardrobeUiScale.viewport(physicalWidth, physicalHeight, guiScale);
        return physicalHeight < 720 ? fitted.withCanvasSize(480, 270) : fitted;
    }

    private void refreshViewport() {
        viewport = settingsViewport(
                field_22787.method_22683().method_4489(),
                field_22787.method_22683().method_4506(),
                Math.max(1, (int) field_22787.method_22683().method_4495()));
    }

    private WardrobeUiScale.Viewport viewport() {
        // The viewport is computed lazily once and then cached. It changes only when
        // refreshViewport runs again.
        if (viewport == null) {
            refreshViewport();
        }
        return viewport;
    }

    private float uiRenderScale() {
        return viewport().renderScale();
    }

    /** Converts a Minecraft GUI coordinate into the settings canvas space. */
    private double uiXCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasXCoordinate(minecraftGuiCoordinate);
    }

    private double uiYCoordinate(double minecraftGuiCoordinate) {
        return viewport().canvasYCoordinate(minecraftGuiCoordinate);
    }

    private NativeInput.MouseButtonEvent canvasEvent(NativeInput.MouseButtonEvent event) {
        return new NativeInput.MouseButtonEvent(
                uiXCoordinate(event.x()), uiYCoordinate(event.y()), event.buttonInfo());
    }

    private void advanceSmoothScroll() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so it only records the time and places
        // widgets at the current offset without easing.
        if (lastScrollFrameNanos == 0L) {
            lastScrollFrameNanos = now;
            positionScrollingWidgets();
            return;
        }
        // Elapsed time is clamped to 0–0.1 s, so a long stall advances the easing by at most one
        // tenth of a second, and a backwards clock step counts as zero.
        double elapsedSeconds = Math.min(0.1, Math.max(0.0, (now - lastScrollFrameNanos) / 1_000_000_000.0));
        lastScrollFrameNanos = now;
        scrollOffset = smoothScrollOffset(
                scrollOffset,
                targetScrollOffset,
                uiLayout.metrics().scrollSmoothing(),
                elapsedSeconds);
        // Snapping once within 0.025 pixels ends the easing. Without it the offset would approach
        // the target forever and never settle.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.025) {
            scrollOffset = targetScrollOffset;
        }
        positionScrollingWidgets();
    }

    private void positionScrollingWidgets() {
        int offset = (int) Math.round(scrollOffset);
        for (ScrollingWidget positioned : scrollingWidgets) {
            // Only slots that use the legacy scroll position are moved here. Every other
            // registered widget keeps its own Y.
            if (!usesLegacyScrollPosition(positioned.slotId())) {
                continue;
            }
            class_339 widget = positioned.widget();
            widget.method_46419(positioned.baseY() - offset);
            // A widget is shown only when it lies wholly inside the content viewport. A widget cut
            // off at the top or bottom edge is hidden rather than clipped.
            widget.field_22764 = widget.method_46427() >= contentViewportTop()
                    && widget.method_46427() + widget.method_25364() <= contentViewportBottom();
        }
    }

    private String fit(String value, int availableWidth) {
        if (field_22793.method_1727(value) <= availableWidth) {
            return value;
        }
        String suffix = "...";
        // The ellipsis width is reserved first. If the space is narrower than the ellipsis, no
        // text is kept and the result "..." can still overflow.
        int content = Math.max(0, availableWidth - field_22793.method_1727(suffix));
        return field_22793.method_27523(value, content) + suffix;
    }

    private static String formatNumber(double value) {
        // Values within 1e-9 of a three-decimal step show as that step, so 0.30000000000000004
        // becomes "0.3". toPlainString after stripping zeros prints 10.0 as "10" rather than
        // "1E+1".
        double cleanStepValue = Math.rint(value * 1000.0) / 1000.0;
        double displayed = Math.abs(value - cleanStepValue) <= 0.000000001 ? cleanStepValue : value;
        return BigDecimal.valueOf(displayed).stripTrailingZeros().toPlainString();
    }

    private static class_2561 toggleLabel(String label, boolean enabled) {
        return class_2561.method_43470(label + ": " + (enabled ? "On" : "Off"));
    }

    private static String formatActionbarTime(double value) {
        int seconds = (int) Math.round(value);
        if (seconds == 0) return "Disabled";
        // The value is rounded first. 0.4 shows "Disabled", 1 shows "1 second", 60 shows "60
        // seconds", and anything from 61 up shows "Always".
        if (seconds >= 61) return "Always";
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    private static String formatCacheSize(double value) {
        int mebibytes = (int) Math.round(value);
        // Only exactly 1024 after rounding is written in GiB. 2048 shows as "2048 MiB".
        return mebibytes == 1024 ? "1 GiB" : mebibytes + " MiB";
    }

    record PixelRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            // Containment is half-open: the right and bottom edges fall outside the rect.
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    private final class SecurityLockButton extends class_4185 {
        private String previousLabel = "";
        private final SybevexMenuTextures.HoverUnderline hoverUnderline =
                new SybevexMenuTextures.HoverUnderline();

        SecurityLockButton() {
            super(0, 0, 20, 20, class_2561.method_43470("Protected actions"),
                    button -> toggleSecurityLock(), field_40754);
        }

        void refresh() {
            // Precedence is offline first, then a pending security check, then the lock state.
            String label = !SybevexOnlineControls.online()
                    ? "Currently Offline"
                    : securityPending
                    ? "Checking security..."
                    : securityLabel() + (SybevexWardrobeRuntime.securityState().currentlyLocked()
                            ? " \u00b7 Click to unlock"
                            : SybevexWardrobeRuntime.securityState().hasActiveUnlock()
                                    ? " \u00b7 Click to lock"
                                    : " \u00b7 Set up MFA or manage protection");
            // The button accepts clicks only when online and no security check is pending.
            field_22763 = !securityPending && SybevexOnlineControls.online();
            // The message and tooltip are rebuilt only when the label text changes, not on every
            // refresh.
            if (!label.equals(previousLabel)) {
                previousLabel = label;
                method_25355(class_2561.method_43470(label));
                method_47400(class_7919.method_47407(method_25369()));
            }
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            SybevexMenuTextures.drawButton(
                    graphics,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    field_22763,
                    method_49606(),
                    method_25370(),
                    field_22765,
                    hoverUnderline.update(field_22763, method_49606(), System.nanoTime()));

            boolean locked = SybevexWardrobeRuntime.securityState().currentlyLocked();
            // The lock icon is 9x11 pixels, centred in the button. The body fills the lower six
            // rows and the shackle the top five.
            int x = method_46426() + (method_25368() - 9) / 2;
            int y = method_46427() + (method_25364() - 11) / 2;
            // Inactive, locked and unlocked each get their own icon colour.
            int color = !field_22763 ? 0xFF71717A : locked ? 0xFFC4B5FD : 0xFFF4F4F5;
            graphics.method_25294(x, y + 5, x + 9, y + 11, color);
            graphics.method_25294(x + 1, y + 6, x + 8, y + 10, 0xFF16121D);
            // When unlocked the shackle shifts right past the body's edge. Its right leg stops at
            // row 3, which leaves it drawn open.
            int shackle = locked ? x + 2 : x + 5;
            graphics.method_25294(shackle + 1, y, shackle + 4, y + 1, color);
            graphics.method_25294(shackle, y + 1, shackle + 1, y + 5, color);
            graphics.method_25294(shackle + 4, y + 1, shackle + 5, y + (locked ? 5 : 3), color);
            // This is the keyhole, drawn over the dark body inset.
            graphics.method_25294(x + 4, y + 7, x + 5, y + 9, color);
        }
    }

    private record ScrollingWidget(class_339 widget, int baseY, Identifier slotId) {}

    /**
     * Draws the single-line text entry vertically centred inside its hit box while hit testing
     * keeps the original position.
     */
    private static final class VerticallyCenteredEditBox extends class_342 {
        private final int textLineHeight;

        private VerticallyCenteredEditBox(
                class_327 font, int x, int y, int width, int height, class_2561 narration) {
            super(font, x, y, width, height, narration);
            textLineHeight = font.field_2000;
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            int hitY = method_46427();
            int renderY = centeredNativeTextY(hitY, method_25364(), textLineHeight);
            // When the text is already centred, the widget renders at its own position and is not
            // moved.
            if (renderY == hitY) {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
                return;
            }

            // The Y is moved only for the draw call and restored in finally. Hit testing keeps the
            // original box even if rendering throws.
            method_46419(renderY);
            try {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
            } finally {
                method_46419(hitY);
            }
        }
    }

    record NativeSearchTextGeometry(
            int hitY, int hitHeight, int textY, double textCenterY, double surfaceCenterY) {
        NativeSearchTextGeometry {
            // The text line may not start above the hit box, and the hit box must have positive
            // height.
            if (hitY < 0 || hitHeight <= 0 || textY < hitY) {
                throw new IllegalArgumentException("Invalid native search text geometry");
            }
            requireGeometryExtents(textCenterY, surfaceCenterY);
        }
    }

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
            int rows) {
        HeaderGeometry {
            Objects.requireNonNull(visibleTitle, "visibleTitle");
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
                    height);
            // The header lays out in either one or two rows.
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
            boolean stacked) {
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
                    gap);
        }
    }

    record MajorGridGeometry(
            double innerWidth,
            double innerHeight,
            double bodyHeight,
            double navigationWidth,
            double contentWidth,
            double navigationViewportHeight) {
        MajorGridGeometry {
            requireGeometryExtents(
                    innerWidth,
                    innerHeight,
                    bodyHeight,
                    navigationWidth,
                    contentWidth,
                    navigationViewportHeight);
        }
    }

    record RuntimeRailGeometry(double textScale, double lineExtentY) {
        RuntimeRailGeometry {
            if (!Double.isFinite(textScale) || textScale <= 0.0 || !Double.isFinite(lineExtentY)
                    || lineExtentY <= 0.0) {
                throw new IllegalArgumentException("Runtime rail geometry must be finite and positive");
            }
        }

        double renderedTextHeight(double fontLineHeight) {
            requirePositiveFinite(fontLineHeight, "Runtime rail font line height");
            return fontLineHeight * textScale;
        }

        double centeredTextInsetY(double slotExtentY, double fontLineHeight) {
            requirePositiveFinite(slotExtentY, "Runtime rail slot extent");
            // The inset is never negative. A 20-pixel slot with a 9-pixel line at scale 1.0 gives
            // 5.5.
            return Math.max(0.0, (slotExtentY - renderedTextHeight(fontLineHeight)) * 0.5);
        }

        private static void requirePositiveFinite(double value, String label) {
            if (!Double.isFinite(value) || value <= 0.0) {
                throw new IllegalArgumentException(label + " must be finite and positive");
            }
        }
    }

    record SearchPresentationGeometry(
            double surfaceWidth,
            double surfaceHeight,
            double insetX,
            double cueSize,
            double cueGapX,
            double inputWidth) {
        SearchPresentationGeometry {
            requireGeometryExtents(
                    surfaceWidth, surfaceHeight, insetX, cueSize, cueGapX, inputWidth);
        }
    }

    private interface ResponsivePresentation {
        void refreshPresentation(
                class_327 font,
                SettingsUiResponsiveTokens.Typography typography,
                UiRect rect);
    }

    /** Footer action paint is flat, with a one-pixel outline and no rounded corners. */
    static FooterActionPaint footerActionPaint(boolean primary, boolean active, boolean highlighted) {
        int fill = !active
                ? 0xFF09090B
                : primary
                ? highlighted ? 0xFF9465C9 : 0xFF8054B7
                : highlighted ? 0xFF27272A : 0xFF18181B;
        int outline = !active ? 0xFF27272A : highlighted ? 0xFFCAA3FF : 0xFF85858F;
        int text = active ? 0xFFF4F4F5 : 0xFF71717A;
        return new FooterActionPaint(fill, outline, text, 1, 0);
    }

    record FooterActionPaint(int fillArgb, int outlineArgb, int textArgb, int outlineWidth, int cornerRadius) {
        FooterActionPaint {
            // Footer actions are always flat. Any other outline width or corner radius is
            // rejected.
            if (outlineWidth != 1 || cornerRadius != 0) {
                throw new IllegalArgumentException("Footer actions require a flat one-pixel outline");
            }
        }
    }

    static boolean isValueControlKey(String controlKey) {
        // A null key throws here instead of being looked up.
        return VALUE_BUTTON_CONTROL_KEYS.contains(Objects.requireNonNull(controlKey, "controlKey"));
    }

    static ControlButtonPaint responsiveControlPaint(
            String controlKey, boolean active, boolean highlighted) {
        boolean valueControl = isValueControlKey(controlKey);
        int fill = !active
                ? 0xFF09090B
                : valueControl
                ? highlighted ? 0xFF343434 : 0xFF242424
                : highlighted ? 0xFF27272A : 0xFF18181B;
        // Value controls get their own outline only while active. Inactive controls share one
        // look.
        int outline = !active ? 0xFF27272A : valueControl ? 0xFF9B6ADD : 0xFF27272A;
        return new ControlButtonPaint(fill, outline, active ? 0xFFF4F4F5 : 0xFF71717A, 1);
    }

    record ControlButtonPaint(int fillArgb, int outlineArgb, int textArgb, int outlineWidth) {
        ControlButtonPaint {
            if (outlineWidth != 1) {
                throw new IllegalArgumentException("Responsive controls require a one-pixel outline");
            }
        }
    }

    record FooterLabelGeometry(
            int centerX,
            int textY,
            double labelCenterX,
            double labelCenterY,
            double actionCenterX,
            double actionCenterY) {

        FooterLabelGeometry {
            if (centerX < 0 || textY < 0) {
                throw new IllegalArgumentException("Footer label origin cannot be negative");
            }
            requireGeometryExtents(labelCenterX, labelCenterY, actionCenterX, actionCenterY);
        }
    }

    static FooterLabelGeometry footerLabelGeometry(
            int actionWidth,
            int actionHeight,
            int nativeTextWidth,
            int nativeLineHeight) {
        if (actionWidth <= 0 || actionHeight <= 0 || nativeTextWidth < 0 || nativeLineHeight <= 0) {
            throw new IllegalArgumentException(
                    "Footer label geometry requires positive action and font extents");
        }
        // Rendering a footer button throws when its label is wider than the button, so labels must
        // be fitted to the width beforehand.
        if (nativeTextWidth > actionWidth) {
            throw new IllegalArgumentException("Footer label must fit its action width");
        }

        int centerX = actionWidth / 2;
        // Integer centring: a height of 20 with a 9-pixel line gives textY 5. A line taller than
        // the action clamps to 0.
        int textY = Math.max(0, (actionHeight - nativeLineHeight) / 2);
        return new FooterLabelGeometry(
                centerX,
                textY,
                centerX,
                textY + nativeLineHeight * 0.5,
                actionWidth * 0.5,
                actionHeight * 0.5);
    }

    static final class FooterActionButton extends class_4185 {
        private final class_327 font;
        private final boolean primary;

        FooterActionButton(
                int x, int y, int width, int height, class_327 font,
                class_2561 message, boolean primary,
                class_4185.class_4241 onPress) {
            super(x, y, width, height, Objects.requireNonNull(message, "message"), Objects.requireNonNull(onPress, "onPress"), field_40754);
            this.font = Objects.requireNonNull(font, "font");
            this.primary = primary;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float tickDelta) {
            FooterActionPaint paint = footerActionPaint(
                    primary, field_22763, field_22763 && method_25367());
            int outline = SybevexMenuButton.applyOpacity(paint.outlineArgb(), field_22765);
            int fill = SybevexMenuButton.applyOpacity(paint.fillArgb(), field_22765);
            SybevexSettingsButtonSkin.button(
                    graphics, method_46426(), method_46427(), method_25368(), method_25364(),
                    fill, outline);
            FooterLabelGeometry label = footerLabelGeometry(
                    method_25368(),
                    method_25364(),
                    font.method_27525(method_25369()),
                    9);
            graphics.method_27534(
                    font, method_25369(), method_46426() + label.centerX(),
                    method_46427() + label.textY(), SybevexMenuButton.applyOpacity(
                            paint.textArgb(), field_22765));
        }

        boolean primary() {
            return primary;
        }
    }
}
